package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class ExpireSoonOpportunityNotifier extends FileAsyncHttpResponseHandler {
    final JobNotificationResponseHandler handler;
    final String imageId;
    final String[] details;

    ExpireSoonOpportunityNotifier(JobNotificationResponseHandler handler, Context applicationContext, String imageId, String[] details) {
        super(applicationContext);
        this.handler = handler;
        this.imageId = imageId;
        this.details = details;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // Retry the image download without the "www." prefix
        NetworkRequests.getText(60000 * 2, handler.preferences.getString(handler.service.getString(R.string.get_image_opportunity_),
                "").replace("www.", "") + imageId + ".jpg", new ExpireSoonOpportunityImageCallback(this, handler.service.getApplicationContext()));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, imageId + ".jpg");
        // E.g. details[1]="X" and details[2]="Y" give "X Y " plus the expire_soon text; the
        // notification image path is built from the name just saved.
        handler.service.showNotification("", details[1] + " " + details[2] + " " +
                handler.service.getString(R.string.expire_soon), handler.service.getFileStreamPath(imageId + ".jpg").getPath(), "opportunity", -1);
    }
}
