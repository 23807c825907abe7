package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;

/**
 * Second attempt for PlaceExpiringImageAlt. It reads the parent's fileName and parts, so parts
 * needs at least three entries here too.
 */
class PlaceExpiringImageAltFallback extends i_2 {
    final PlaceExpiringImageAlt parent;

    PlaceExpiringImageAltFallback(PlaceExpiringImageAlt parent, Context context) {
        super(context);
        this.parent = parent;
    }

    /**
     * Empty, so this attempt ends the chain without a notification.
     */
    @Override
    public void K(int i, e_2[] headers, Throwable throwable, File file) {

    }

    @Override
    public void L(int i, e_2[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        parent.handler.service.showNotification("", parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.expire_soon), parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "place", -1);
    }
}
