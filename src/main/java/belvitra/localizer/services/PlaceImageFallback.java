package belvitra.localizer.services;

import android.content.Context;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;

/**
 * Second attempt for PlaceImage. It uses the parent's fileName and parts, so parts needs at least
 * two entries.
 */
class PlaceImageFallback extends i_2 {
    final PlaceImage parent;

    PlaceImageFallback(PlaceImage parent, Context context) {
        super(context);
        this.parent = parent;
    }

    /**
     * Empty, so this attempt ends the chain and shows nothing.
     */
    @Override
    public void K(int i, e_2[] headers, Throwable throwable, File file) {

    }

    @Override
    public void L(int i, e_2[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        parent.handler.service.showNotification("", parent.parts[1], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "place", -1);
    }
}
