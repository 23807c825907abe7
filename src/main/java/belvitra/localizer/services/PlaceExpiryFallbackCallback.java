package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;

/**
 * Second and last request for an expired-place image. Its empty first override means nothing
 * further is requested.
 */
class PlaceExpiryFallbackCallback extends i_2 {
    final PlaceExpiryCallback parent;
    PlaceExpiryFallbackCallback(PlaceExpiryCallback parent, Context context) {
        super(context);
        this.parent = parent;
    }
    @Override
    public void K(int i, e_2[] headers, Throwable throwable, File file) {
    }

    @Override
    public void L(int i, e_2[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.imageName + ".jpg");
        // The text is parts[1] and parts[2] followed by has_expiried, joined by spaces. The empty
        // title becomes the app name.
        parent.handler.service.showNotification("", parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.has_expiried), parent.handler.service.getFileStreamPath(parent.imageName + ".jpg").getPath(), "place", -1);
    }
}
