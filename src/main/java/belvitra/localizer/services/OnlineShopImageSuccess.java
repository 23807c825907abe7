/*
 * Completes the retry started by OnlineShopImageCallback.onFailure. It saves the downloaded file
 * under the callback's fileName and posts the same notification the callback would have, chosen by
 * details length: five gives a suggestion with details[2], and six gives an added-by title from
 * details[1] with message details[3]. Other lengths, and a failed retry, produce no notification.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class OnlineShopImageSuccess extends FileAsyncHttpResponseHandler {
    final OnlineShopImageCallback callback;

    OnlineShopImageSuccess(OnlineShopImageCallback callback,
                           Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(callback.handler.service.getApplicationContext(), file, callback.fileName + ".jpg");
        if (callback.details.length == 5) {
            callback.handler.service.showNotification(callback.handler.service.getString(R.string.an_online_shop_might_interest), callback.details[2], callback.handler.service.getFileStreamPath(callback.fileName + ".jpg").getPath(), "online_shop", -1);
        } else if (callback.details.length == 6) {
            // The title joins details[1], the has_added text, the literal count 1 and the
            // new_online_shop text, separated by spaces.
            String title = callback.details[1] + " " + callback.handler.service.getString(R.string.has_added) + " 1 " + callback.handler.service.getString(R.string.new_online_shop);
            callback.handler.service.showNotification(title, callback.details[3], callback.handler.service.getFileStreamPath(callback.fileName + ".jpg").getPath(), "online_shop", -1);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

}
