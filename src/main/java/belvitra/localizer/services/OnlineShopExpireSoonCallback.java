package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

/**
 * classe che estende FileAsyncHttpResponseHandler.
 *
 * Viene chiamata quando all'approssimarsi della scadenza di una shop.
 * gestisce l'immagine dell'avviso di scadenza
 *
 */

class OnlineShopExpireSoonCallback extends FileAsyncHttpResponseHandler {
    final JobNotificationResponseHandler handler;
    final String imageId;
    final String[] parts;

    OnlineShopExpireSoonCallback(JobNotificationResponseHandler handler, Context context, String imageId, String[] parts) {
        super(context);
        this.handler = handler;
        this.imageId = imageId;
        this.parts = parts;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // download failed: retry with the address without "www."
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_online_shop_), "").replace("www.", "") + imageId + ".jpg",
                new OnlineShopExpireSoonSaveCallback(this, handler.service.getApplicationContext()));

    }

    //save the downloaded image and show the notification
    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // save the image
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, imageId + ".jpg");

        // Needs at least 3 fields in parts, since parts[2] is the shop name. The path is read back
        // under the imageId name used when saving.
        handler.service.showNotification("", handler.service.getString(R.string.your_online_shop) + " " + parts[2] + " " + handler.service.getString(R.string.expire_soon), handler.service.getFileStreamPath(imageId + ".jpg").getPath(), "online_shop", -1);
    }
}
