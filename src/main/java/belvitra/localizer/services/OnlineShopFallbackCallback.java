/*
 * Downloads for an online-shop notification end here. On success the file is saved as
 * imageName.jpg and shown as a notification whose message is details[1]. On failure a second
 * download of the same name is started from a base URL held in preferences, and
 * OnlineShopFallbackImageSuccess handles it by reading this object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class OnlineShopFallbackCallback extends FileAsyncHttpResponseHandler {
    final NotificationResponseHandler handler;
    final String imageName;
    final String[] details;

    OnlineShopFallbackCallback(NotificationResponseHandler handler,
                               Context context,
                               String imageName,
                               String[] details) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, imageName + ".jpg");
        // The empty title makes showNotification use the app name, and -1 makes it take the next
        // id from its own counter, so earlier notifications are kept rather than replaced.
        handler.service.showNotification("", details[1], handler.service.getFileStreamPath(imageName + ".jpg").getPath(), "online_shop", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_online_shop_), "").replace("www.", "") + imageName + ".jpg", new OnlineShopFallbackImageSuccess(this, handler.service.getApplicationContext()));
    }
}
