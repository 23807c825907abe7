package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

/**
 * Downloads the image of a place deleted by the administrators (UpdateNotificationsServiceWithJobService).
 * Written from its creator, like the handler's other image callbacks: on success the image is
 * saved as imageName + ".jpg" and shown; on failure the same URL without "www." is tried once
 * through PlaceDeletedImageFallback.
 */
class PlaceDeletedImage extends FileAsyncHttpResponseHandler {
    final JobNotificationResponseHandler handler;
    final String imageName;
    final String[] details;

    PlaceDeletedImage(JobNotificationResponseHandler handler, Context context, String imageName, String[] details) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, imageName + ".jpg");
        handler.service.showNotification("", details[1] + " " + details[2] + " " + handler.service.getString(R.string.have_been_deleted_by_localizer), handler.service.getFileStreamPath(imageName + ".jpg").getPath(), "place", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg", new PlaceDeletedImageFallback(this, handler.service.getApplicationContext()));
    }
}
