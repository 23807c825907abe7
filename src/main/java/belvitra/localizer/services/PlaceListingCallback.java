/*
 * Handles the first image download for a place-listing notification. On success it saves the file
 * as fileName.jpg and chooses the notification by details length. On failure it fetches
 * imageName.jpg from the location image base URL in preferences. PlaceListingImageSuccess handles
 * that retry and reads handler, fileName and details from this object.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class PlaceListingCallback extends FileAsyncHttpResponseHandler {
    final NotificationResponseHandler handler;
    final String imageName, fileName;
    final String[] details;

    PlaceListingCallback(NotificationResponseHandler handler,
                                Context context,
                                String imageName,
                                String fileName,
                                String[] details) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.fileName = fileName;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileName + ".jpg");

        // Five entries give the a_place_might_interest title with message details[2]. Six give a
        // title from details[1], has_added, 1 and new_location, with message details[3]. Any other
        // count saves the image without notifying.
        if (details.length == 5) {
            handler.service.showNotification(handler.service.getString(R.string.a_place_might_interest), details[2], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "place", -1);
        } else if (details.length == 6) {
            String title = details[1] + " " + handler.service.getString(R.string.has_added) + " 1 " + handler.service.getString(R.string.new_location);
            handler.service.showNotification(title, details[3], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "place", -1);
        }

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg", new PlaceListingImageSuccess(this, handler.service.getApplicationContext()));
    }
}
