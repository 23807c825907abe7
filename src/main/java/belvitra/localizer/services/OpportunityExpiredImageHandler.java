package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class OpportunityExpiredImageHandler extends FileAsyncHttpResponseHandler {

    final NotificationResponseHandler responseHandler;
    final String imageId;
    /**
     * Read only at indexes 1 and 2, so it needs at least three entries.
     */
    final String[] details;


    OpportunityExpiredImageHandler(NotificationResponseHandler responseHandler, Context context, String imageId, String[] details) {
        super(context);
        this.responseHandler = responseHandler;
        this.imageId = imageId;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        // Saving precedes the notification because its image path comes from getFileStreamPath
        // with the same imageId.jpg name.
        ImageUtils.saveBitmapFile(responseHandler.service.getApplicationContext(), file, imageId+".jpg");
        responseHandler.service.showNotification("",
                details[1]+" "+details[2]+" "+responseHandler.service.getString(R.string.has_expiried),
                responseHandler.service.getFileStreamPath(imageId+".jpg").getPath(), "opportunity", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        NetworkRequests.getText(120000,
                responseHandler.preferences.getString(responseHandler.service.getString(R.string.get_image_opportunity_), "").
                        replace("www.", "") + imageId + ".jpg", new ExpiredOpportunityImageFallbackHandler(this, responseHandler.service.getApplicationContext()));
    }
}
