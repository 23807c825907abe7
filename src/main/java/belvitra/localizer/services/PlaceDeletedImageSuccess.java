/*
 * Completes the retry started by PlaceDeletedImageCallback.onFailure, the
 * NotificationResponseHandler path, reading handler, imageName and details from that callback. On
 * success the image is saved and a "place" notification is posted that matches the first attempt's
 * text. Despite its name, this handler also receives the failure of that retry.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

/**
 * Retry result for PlaceDeletedImageCallback. A failure here is ignored and nothing is shown.
 * Written from its creator.
 */
class PlaceDeletedImageSuccess extends FileAsyncHttpResponseHandler {
    final PlaceDeletedImageCallback callback;

    PlaceDeletedImageSuccess(PlaceDeletedImageCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // Must run before the notification, which loads the image from the files directory under
        // imageName + ".jpg".
        ImageUtils.saveBitmapFile(callback.handler.service.getApplicationContext(), file, callback.imageName + ".jpg");
        // Text is details[1], a space, details[2], a space, then the deleted string; details needs
        // three or more fields.
        callback.handler.service.showNotification("", callback.details[1] + " " + callback.details[2] + " " + callback.handler.service.getString(R.string.have_been_deleted_by_localizer), callback.handler.service.getFileStreamPath(callback.imageName + ".jpg").getPath(), "place", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }
}
