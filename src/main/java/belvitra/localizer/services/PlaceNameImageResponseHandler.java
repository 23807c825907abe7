/*
 * Handles the first download of a place image for a notification that shows only the place text.
 * Success saves and notifies. Failure retries once through PlaceNameImageFallbackHandler, with
 * this object as its parent.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class PlaceNameImageResponseHandler extends FileAsyncHttpResponseHandler {

    final String imageName;
    final String[] values;
    final NotificationResponseHandler handler;

    PlaceNameImageResponseHandler(NotificationResponseHandler handler, Context context, String imageName, String[] values) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.values = values;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        String url = handler.preferences.getString(handler.owner.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg";
        NetworkRequests.getText(120000, url,
                new PlaceNameImageFallbackHandler(this, handler.owner.getApplicationContext()));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.owner.getApplicationContext(), file, imageName + ".jpg");
        // Only values[1] is read, so values needs at least two entries; the title stays empty.
        handler.owner.showNotification("", values[1], handler.owner.getFileStreamPath(imageName + ".jpg").getPath(),
                "place", -1);
    }
}
