package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class OpportunityNameOnlyHandler extends FileAsyncHttpResponseHandler {

    final NotificationResponseHandler responseHandler;
    final String imageId;
    /**
     * Only index 1 is read, so at least two entries are required.
     */
    final String[] details;


    OpportunityNameOnlyHandler(NotificationResponseHandler responseHandler, Context context, String imageId, String[] details) {
        super(context);
        this.responseHandler = responseHandler;
        this.imageId = imageId;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        // The file is saved first so that the path from getFileStreamPath for imageId.jpg names
        // the image just stored.
        ImageUtils.saveBitmapFile(responseHandler.service.getApplicationContext(), file, imageId+".jpg");
        responseHandler.service.showNotification("",
                details[1], responseHandler.service.getFileStreamPath(imageId+".jpg").getPath(), "opportunity", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        NetworkRequests.getText(120000,
                responseHandler.preferences.getString(responseHandler.service.getString(R.string.get_image_opportunity_), "").
                        replace("www.", "") + imageId + ".jpg", new OpportunityNameOnlyFallback(this, responseHandler.service.getApplicationContext()));
    }
}
