/*
 * Handles the retry download started by OnlineShopFallbackCallback.onFailure by repeating that
 * callback's success path with its fields: the file is saved as imageName.jpg and a notification
 * with message details[1] is posted. A failure of this retry is ignored, so that item gets no
 * notification.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class OnlineShopFallbackImageSuccess extends FileAsyncHttpResponseHandler {
    final OnlineShopFallbackCallback callback;

    OnlineShopFallbackImageSuccess(OnlineShopFallbackCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(callback.handler.service.getApplicationContext(), file, callback.imageName + ".jpg");
        callback.handler.service.showNotification("", callback.details[1], callback.handler.service.getFileStreamPath(callback.imageName + ".jpg").getPath(), "online_shop", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }
}
