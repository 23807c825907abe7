package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

/**
 * classe che estende FileAsyncHttpResponseHandler.
 * Viene chiamata per il secondo tentativo di download dell'immagine di uno shop online scaduto
 */

class OnlineShopExpiredSaveCallback extends FileAsyncHttpResponseHandler {
    /**
     * Supplies handler, imageId and parts for the second download attempt.
     */
    final OnlineShopExpiredCallback parent;

    OnlineShopExpiredSaveCallback(OnlineShopExpiredCallback parent, Context context) {
        super(context);
        this.parent = parent;
    }

    /**
     * A failed second attempt ends the chain: there is no further retry and no notification.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

    //save the downloaded image and show the notification
    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // save the image
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.imageId + ".jpg");
        // Same text and image name as the first attempt, so either path gives the same
        // notification.
        parent.handler.service.showNotification("", parent.handler.service.getString(R.string.your_online_shop) + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.has_expiried), parent.handler.service.getFileStreamPath(parent.imageId + ".jpg").getPath(), "online_shop", -1);

    }
}
