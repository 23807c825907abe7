/*
 * Receives the downloaded photo for a shop notification from NotificationsArrayResponseHandler. It
 * stores the photo under imageName and posts an online_shop notification whose text is parts[1].
 * When the download fails, the same image name is requested from the online-shop image address
 * kept in preferences, and ShopPhotoFallbackCallback finishes the work through this object.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class ShopPhotoCallback extends FileAsyncHttpResponseHandler {
    final NotificationsArrayResponseHandler handler;
    final String imageName;
    final String[] parts;

    ShopPhotoCallback(NotificationsArrayResponseHandler handler, Context context, String imageName, String[] parts) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.parts = parts;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
        // Retry from the online shop image location
        NetworkRequests.getText(120000, handler.appPreferences.getString(handler.service.getString(R.string.get_image_online_shop_), "").replace("www.", "") + imageName + ".jpg", new ShopPhotoFallbackCallback(this, handler.service.getApplicationContext()));
    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, imageName + ".jpg");
        // An empty title makes showNotification use the app name instead, and the saved path
        // becomes the large icon.
        handler.service.showNotification("", parts[1], handler.service.getFileStreamPath(imageName + ".jpg").getPath(), "online_shop", -1);
    }
}
