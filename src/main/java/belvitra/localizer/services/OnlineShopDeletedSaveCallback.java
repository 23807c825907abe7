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
 * shop online cancellato
 */


class OnlineShopDeletedSaveCallback extends FileAsyncHttpResponseHandler {
    /**
     * Supplies handler, imageId and parts for the second download attempt.
     */
    final OnlineShopDeletedCallback parent;

    OnlineShopDeletedSaveCallback(OnlineShopDeletedCallback parent, Context context) {
        super(context);
        this.parent = parent;
    }

    /**
     * A failure here ends the chain: no further retry and no notification is shown.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {


    }

    //save the downloaded image and show the notification
    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.imageId + ".jpg");

        // Same text and image name as the first attempt, so either path yields the same
        // notification.
        parent.handler.service.showNotification("", parent.handler.service.getString(R.string.your_online_shop) + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.have_been_deleted_by_localizer), parent.handler.service.getFileStreamPath(parent.imageId + ".jpg").getPath(), "online_shop", -1);

    }
}
