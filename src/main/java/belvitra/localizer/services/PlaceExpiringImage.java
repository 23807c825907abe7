/*
 * Saves a place picture and warns that the place expires soon. The notification has an empty
 * title, the text "parts[1] parts[2] <expire_soon>" and the "place" category. On a failed download
 * it retries once, passing this object to ExpireSoonFallbackCallback.
 */
package belvitra.localizer.services;

import android.content.Context;

import app.util.ImageUtils;
import app.util.NetworkRequests;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

class PlaceExpiringImage extends FileAsyncHttpResponseHandler {
    final JobNotificationResponseHandler handler;
    final String fileName;
    /**
     * Needs at least three entries, since parts[1] and parts[2] are read with no length check.
     */
    final String[] parts;

    PlaceExpiringImage(JobNotificationResponseHandler handler, Context context, String fileName, String[] parts) {
        super(context);
        this.handler = handler;
        this.fileName = fileName;
        this.parts = parts;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
        // Retry the download without the "www." prefix
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_location_), "").replace("www.","")+fileName+".jpg", new ExpireSoonFallbackCallback(this, handler.service.getApplicationContext()));

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileName + ".jpg");
        handler.service.showNotification("", parts[1] + " " + parts[2] + " " + handler.service.getString(R.string.expire_soon), handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "place", -1);
    }
}
