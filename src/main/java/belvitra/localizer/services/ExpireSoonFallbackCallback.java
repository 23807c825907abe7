package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;

/**
 * Second request for an expiring-soon place image. Its empty first override means no further
 * request.
 */
class ExpireSoonFallbackCallback extends i_2 {
    final PlaceExpiringImage parent;
    ExpireSoonFallbackCallback(PlaceExpiringImage parent, Context context) {
        super(context);
        this.parent = parent;
    }
    @Override
    public void K(int i, e_2[] headers, Throwable throwable, File file) {
    }

    @Override
    public void L(int i, e_2[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.imageName + ".jpg");
        // The text is parts[1] and parts[2] followed by expire_soon, joined by spaces. The empty
        // title is replaced by the app name.
        parent.handler.service.showNotification("", parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.expire_soon), parent.handler.service.getFileStreamPath(parent.imageName + ".jpg").getPath(), "place", -1);
    }
}
