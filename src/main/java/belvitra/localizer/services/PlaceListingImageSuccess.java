/*
 * Completes the retry started by PlaceListingCallback.onFailure and mirrors that callback's
 * success path: the image is saved as fileName.jpg and a "place" notification chosen by details
 * length is posted.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class PlaceListingImageSuccess extends FileAsyncHttpResponseHandler {
    final PlaceListingCallback callback;

    PlaceListingImageSuccess(PlaceListingCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(callback.handler.service.getApplicationContext(), file, callback.fileName + ".jpg");
        // Length 5 gives the a_place_might_interest title with details[2]. Length 6 gives a title
        // of details[1], has_added, 1 and new_location with details[3]. Any other length shows
        // nothing.
        if (callback.details.length == 5) {
            callback.handler.service.showNotification(callback.handler.service.getString(R.string.a_place_might_interest), callback.details[2], callback.handler.service.getFileStreamPath(callback.fileName + ".jpg").getPath(), "place", -1);
        } else if (callback.details.length == 6) {
            String title = callback.details[1] + " " + callback.handler.service.getString(R.string.has_added) + " 1 " + callback.handler.service.getString(R.string.new_location);
            callback.handler.service.showNotification(title, callback.details[3], callback.handler.service.getFileStreamPath(callback.fileName + ".jpg").getPath(), "place", -1);
        }
    }

    /**
     * A failed retry is dropped with no notification and no further attempt.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }
}
