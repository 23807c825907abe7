/*
 * Handles the repeated photo download started by ShopPhotoCallback. A success stores the image
 * under the parent's imageName and posts the same online_shop notification, with parts[1] as the
 * text and the saved file as the picture. A failure ends the attempt without any notification.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class ShopPhotoFallbackCallback extends FileAsyncHttpResponseHandler {
    final ShopPhotoCallback parent;
    ShopPhotoFallbackCallback(ShopPhotoCallback parent, Context context) {
        super(context);
        this.parent = parent;
    }
    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.imageName + ".jpg");
        parent.handler.service.showNotification("", parent.parts[1], parent.handler.service.getFileStreamPath(parent.imageName + ".jpg").getPath(), "online_shop", -1);
    }
}
