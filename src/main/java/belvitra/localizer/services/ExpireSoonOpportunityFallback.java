/*
 * Retry handler for ExpireSoonOpportunityHandler. After a successful second download it saves the
 * file as imageId.jpg and posts the expire-soon notice built from details[1], details[2] and the
 * localized expire_soon string. If this retry fails as well, nothing is posted.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class ExpireSoonOpportunityFallback extends FileAsyncHttpResponseHandler {

    /**
     * Supplies responseHandler, imageId and details. The retry reuses imageId both for the remote
     * file and for the saved name.
     */
    final ExpireSoonOpportunityHandler handler;

    ExpireSoonOpportunityFallback(ExpireSoonOpportunityHandler handler, Context context) {
        super(context);
        this.handler = handler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        ImageUtils.saveBitmapFile(handler.responseHandler.service.getApplicationContext(), file, handler.imageId + ".jpg");
        handler.responseHandler.service.showNotification("",
                handler.details[1] + " " + handler.details[2] + " " + handler.responseHandler.service.getString(R.string.expire_soon),
                handler.responseHandler.service.getFileStreamPath(handler.imageId + ".jpg").getPath(), "opportunity", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }
}
