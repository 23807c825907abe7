package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;
import app.util.NetworkRequests;

/**
 * Carries a new-place payload through the download and one further request. imageName names the
 * remote file and fileName the saved copy; the handler passes the same value for both.
 */
class PlaceCallback extends i_2 {
    final UpdateNotificationsServiceWithJobService.NotificationResponseHandler handler;
    final String imageName, fileName;
    final String[] parts;

    PlaceCallback(UpdateNotificationsServiceWithJobService.NotificationResponseHandler handler, Context context, String imageName, String fileName, String[] parts) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.fileName = fileName;
        this.parts = parts;
    }

    @Override
    public void K(int i, e_2[] headers, Throwable throwable, File file) {
        // Retry the download once
        NetworkRequests.getText(120000, handler.appPreferences.getString(handler.service.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg", new PlaceFallbackCallback(this, handler.service.getApplicationContext()));
    }

    @Override
    public void L(int i, e_2[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileName + ".jpg");
        // Five fields: a_place_might_interest as the title and parts[2] as content. Six fields:
        // parts[1], has_added, 1 and new_location joined by spaces as the title, with parts[3] as
        // content. Other lengths save the image without posting.
        if (parts.length == 5) {
            handler.service.showNotification(handler.service.getString(R.string.a_place_might_interest), parts[2], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "place", -1);
        } else if (parts.length == 6) {
            handler.service.showNotification(parts[1] + " " + handler.service.getString(R.string.has_added) + " 1 " + handler.service.getString(R.string.new_location), parts[3], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "place", -1);
        }
    }
}
