/*
 * Receives the downloaded image for a place-expiry notification from
 * NotificationsArrayResponseHandler. It stores the file under imageName itself, and its message is
 * always parts[1], parts[2] and the has-expired string, so parts needs at least three fields. A
 * failed download is requested once more from the location image address, and
 * PlaceExpiryFallbackCallback handles the answer.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class PlaceExpiryCallback extends FileAsyncHttpResponseHandler {
    final NotificationsArrayResponseHandler handler;
    final String imageName;
    final String[] parts;

    PlaceExpiryCallback(NotificationsArrayResponseHandler handler, Context context, String imageName, String[] parts) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.parts = parts;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
        // Retry the download once
        NetworkRequests.getText(120000, handler.appPreferences.getString(handler.service.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg", new PlaceExpiryFallbackCallback(this, handler.service.getApplicationContext()));
    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        // The file is stored before notifying, since showNotification reads the picture back from
        // this saved path.
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, imageName + ".jpg");
        handler.service.showNotification("", parts[1] + " " + parts[2] + " " + handler.service.getString(R.string.has_expiried), handler.service.getFileStreamPath(imageName + ".jpg").getPath(), "place", -1);
    }
}
