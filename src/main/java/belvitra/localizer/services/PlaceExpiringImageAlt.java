/*
 * Follows the same save-then-notify flow as PlaceExpiringImage, but is driven by a
 * NotificationResponseHandler, whose preferences and service fields are read the same way. A
 * failure triggers one retry through PlaceExpiringImageAltFallback, which reads this object's
 * handler, fileName and parts.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class PlaceExpiringImageAlt extends FileAsyncHttpResponseHandler {
    final NotificationResponseHandler handler;
    final String fileName;
    final String[] parts;

    PlaceExpiringImageAlt(NotificationResponseHandler handler, Context context, String fileName, String[] parts) {
        super(context);
        this.handler = handler;
        this.fileName = fileName;
        this.parts = parts;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
        // Retry the download without the "www." prefix
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_location_), "").replace("www.", "") + fileName + ".jpg", new PlaceExpiringImageAltFallback(this, handler.service.getApplicationContext()));

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileName + ".jpg");
        // Example: parts[1]="A" and parts[2]="B" give the text "A B " followed by the expire_soon
        // string, with an empty title.
        handler.service.showNotification("", parts[1] + " " + parts[2] + " " + handler.service.getString(R.string.expire_soon), handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "place", -1);
    }
}
