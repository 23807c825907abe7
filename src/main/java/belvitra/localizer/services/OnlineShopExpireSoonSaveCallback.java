package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

/**
 * classe che estende FileAsyncHttpResponseHandler.
 * Viene chiamata per il secondo tentativo di download dell'immagine di uno
 * shop online in scadenza
 */

class OnlineShopExpireSoonSaveCallback extends FileAsyncHttpResponseHandler {
    /**
     * Supplies handler, imageId and parts for the second download attempt.
     */
    final OnlineShopExpireSoonCallback parent;

    OnlineShopExpireSoonSaveCallback(OnlineShopExpireSoonCallback parent, Context context) {
        super(context);
        this.parent = parent;
    }

    /**
     * When the second attempt fails nothing follows: no more retries and no notification.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

    //save the downloaded image and show the notification
    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.imageId + ".jpg");

        // Same message and image name as the first attempt, so both paths show the same
        // notification.
        parent.handler.service.showNotification("", parent.handler.service.getString(R.string.your_online_shop) + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.expire_soon), parent.handler.service.getFileStreamPath(parent.imageId + ".jpg").getPath(), "online_shop", -1);
    }
}
