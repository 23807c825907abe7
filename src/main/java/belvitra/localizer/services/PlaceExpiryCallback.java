package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;
import app.util.NetworkRequests;

/**
 * Downloads the place image for an expired-place notification. The payload needs at least three
 * fields.
 */
class PlaceExpiryCallback extends i_2 {
    final UpdateNotificationsServiceWithJobService.NotificationResponseHandler handler;
    final String imageName;
    final String[] parts;

    PlaceExpiryCallback(UpdateNotificationsServiceWithJobService.NotificationResponseHandler handler, Context context, String imageName, String[] parts) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.parts = parts;
    }

    /**
     * The fallback has an empty first override, so no third request follows.
     */
    @Override
    public void K(int i, e_2[] headers, Throwable throwable, File file) {
        // Retry the download once
        NetworkRequests.getText(120000, handler.appPreferences.getString(handler.service.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg", new PlaceExpiryFallbackCallback(this, handler.service.getApplicationContext()));
    }

    @Override
    public void L(int i, e_2[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, imageName + ".jpg");
        // Content joins parts[1], parts[2] and has_expiried with spaces. The empty title falls
        // back to the app name.
        handler.service.showNotification("", parts[1] + " " + parts[2] + " " + handler.service.getString(R.string.has_expiried), handler.service.getFileStreamPath(imageName + ".jpg").getPath(), "place", -1);
    }
}
