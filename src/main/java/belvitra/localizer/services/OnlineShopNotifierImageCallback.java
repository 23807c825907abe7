/*
 * Saves a downloaded online-shop image under the OnlineShopNotifier's fileBase and shows a
 * notification built from its details; a failed download is ignored and nothing is shown.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class OnlineShopNotifierImageCallback extends FileAsyncHttpResponseHandler {

    final OnlineShopNotifier notifier;

    OnlineShopNotifierImageCallback(OnlineShopNotifier notifier, Context applicationContext) {
        super(applicationContext);
        this.notifier = notifier;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // The image path passed below comes from getFileStreamPath of this same name.
        ImageUtils.saveBitmapFile(notifier.handler.service.getApplicationContext(), file, notifier.fileBase + ".jpg");
        // Five details give a fixed title resource and details[2] as the text.
        if (notifier.details.length == 5) {
            String title = notifier.handler.service.getString(R.string.an_online_shop_might_interest);
            String firstParagraphs = notifier.details[2];
            notifier.handler.service.showNotification(title, firstParagraphs, notifier.handler.service.getFileStreamPath(notifier.fileBase + ".jpg").
                    getPath(), "online_shop", -1);
        } else if (notifier.details.length == 7) {
            String title = notifier.details[1] + " " + notifier.details[2] + " " + notifier.handler.service.getString(R.string.has_added) +
                    " 1 " + notifier.handler.service.getString(R.string.new_online_shop);
            String firstParagraphs = notifier.details[4];
            notifier.handler.service.showNotification(title, firstParagraphs, notifier.handler.service.getFileStreamPath(notifier.fileBase + ".jpg")
                    .getPath(), "online_shop", -1);
        }
    }
}
