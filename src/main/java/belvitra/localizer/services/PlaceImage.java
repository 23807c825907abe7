/*
 * Saves a place picture under fileName plus ".jpg" and posts a notification whose only text is
 * parts[1], with an empty title and the "place" category. A failed download is retried once by
 * PlaceImageFallback, which reads this object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class PlaceImage extends FileAsyncHttpResponseHandler {
    final JobNotificationResponseHandler handler;
    final String fileName;
    /**
     * Only parts[1] is used, so the array must hold at least two entries.
     */
    final String[] parts;

    PlaceImage(JobNotificationResponseHandler handler, Context context, String fileName, String[] parts) {
        super(context);
        this.handler = handler;
        this.fileName = fileName;
        this.parts = parts;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
        // Retry the download without the "www." prefix
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_location_), "").replace("www.", "") + fileName + ".jpg", new PlaceImageFallback(this, handler.service.getApplicationContext()));

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileName + ".jpg");
        handler.service.showNotification("", parts[1], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "place", -1);

    }
}
