/*
 * Handles the first image download for an expired place. On success it saves the file as
 * imageName.jpg and posts a "place" notification built from details[1], details[2] and the
 * has_expiried text. On failure it fetches the same name from the location image base URL in
 * preferences. PlaceExpiredImageSuccess then repeats this success path using this object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class PlaceImageCallback extends FileAsyncHttpResponseHandler {
    final NotificationResponseHandler handler;
    final String imageName;
    final String[] details;

    PlaceImageCallback(NotificationResponseHandler handler,
                               Context context,
                               String imageName,
                               String[] details) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, imageName + ".jpg");
        handler.service.showNotification("", details[1] + " " + details[2] + " " + handler.service.getString(R.string.has_expiried), handler.service.getFileStreamPath(imageName + ".jpg").getPath(), "place", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg", new PlaceExpiredImageSuccess(this, handler.service.getApplicationContext()));
    }
}
