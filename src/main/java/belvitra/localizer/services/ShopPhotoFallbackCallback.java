package belvitra.localizer.services;

import android.content.Context;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;

/**
 * Last request for an advertisement image. Its empty first override ends the chain.
 */
class ShopPhotoFallbackCallback extends i_2 {
    final ShopPhotoCallback parent;
    ShopPhotoFallbackCallback(ShopPhotoCallback parent, Context context) {
        super(context);
        this.parent = parent;
    }
    @Override
    public void K(int i, e_2[] headers, Throwable throwable, File file) {
    }

    @Override
    public void L(int i, e_2[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.imageName + ".jpg");
        // An empty title makes showNotification use the app name.
        parent.handler.service.showNotification("", parent.parts[1], parent.handler.service.getFileStreamPath(parent.imageName + ".jpg").getPath(), "online_shop", -1);
    }
}
