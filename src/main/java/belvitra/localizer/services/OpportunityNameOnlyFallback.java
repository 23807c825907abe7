/*
 * Retry handler for OpportunityNameOnlyHandler. On a successful second download it saves the file
 * as imageId.jpg and posts a notification with an empty title whose text is details[1] alone. No
 * localized string is added, which is why this file needs no R import.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class OpportunityNameOnlyFallback extends FileAsyncHttpResponseHandler {

    /**
     * Supplies responseHandler, imageId and details for the retry's success path.
     */
    final OpportunityNameOnlyHandler handler;

    OpportunityNameOnlyFallback(OpportunityNameOnlyHandler handler, Context context) {
        super(context);
        this.handler = handler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        ImageUtils.saveBitmapFile(handler.responseHandler.service.getApplicationContext(), file, handler.imageId + ".jpg");
        handler.responseHandler.service.showNotification("",
                handler.details[1], handler.responseHandler.service.getFileStreamPath(handler.imageId + ".jpg").getPath(), "opportunity", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }
}
