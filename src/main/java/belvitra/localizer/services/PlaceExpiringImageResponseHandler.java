/*
 * Handles the first download of a place image for an expiring-place notification. Success saves it
 * and notifies. Failure retries once through PlaceExpiringImageFallbackHandler, which reads this
 * object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class PlaceExpiringImageResponseHandler extends FileAsyncHttpResponseHandler {

    /**
     * Serves both in the retry URL and as the stored file name, unlike the opportunity handlers,
     * which keep a separate fileName.
     */
    final String imageName;
    final String[] values;
    final NotificationResponseHandler handler;

    PlaceExpiringImageResponseHandler(NotificationResponseHandler handler, Context context, String imageName, String[] values) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.values = values;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        String url = handler.preferences.getString(handler.owner.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg";
        NetworkRequests.getText(120000, url,
                new PlaceExpiringImageFallbackHandler(this, handler.owner.getApplicationContext()));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.owner.getApplicationContext(), file, imageName + ".jpg");
        // The title is empty, and the body reads like "Cafe Central <expire_soon>", built from
        // values[1] and values[2].
        handler.owner.showNotification("",
                values[1] + " " + values[2] + " " + handler.owner.getString(R.string.expire_soon), handler.owner.getFileStreamPath(imageName + ".jpg").getPath(),
                "place", -1);
    }
}
