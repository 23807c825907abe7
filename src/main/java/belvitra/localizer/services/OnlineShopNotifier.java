package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class OnlineShopNotifier extends FileAsyncHttpResponseHandler {

    final JobNotificationResponseHandler handler;
    final String imageId;
    final String fileBase;
    final String[] details;

    OnlineShopNotifier(JobNotificationResponseHandler handler, Context applicationContext, String imageId, String fileBase, String[] details) {
        super(applicationContext);
        this.handler = handler;
        this.imageId = imageId;
        this.fileBase = fileBase;
        this.details = details;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // Retry the image download without the "www." prefix
        NetworkRequests.getText(60000 * 2, handler.preferences.getString(handler.service.getString(R.string.get_image_online_shop_),
                "").replace("www.", "") + imageId + ".jpg", new OnlineShopNotifierImageCallback(this, handler.service.getApplicationContext()));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileBase + ".jpg");
        // Length 5 gives a fixed title with details[2] as text; length 7 builds the title from
        // details[1] and details[2] and shows details[4]; other lengths save the image but post
        // nothing.
        if (details.length == 5) {
            String title = handler.service.getString(R.string.an_online_shop_might_interest);
            String firstParagraphs = details[2];
            handler.service.showNotification(title, firstParagraphs, handler.service.getFileStreamPath(fileBase + ".jpg").
                    getPath(), "online_shop", -1);
        } else if (details.length == 7) {
            // E.g. "X", "Y" give "X Y " + has_added text + " 1 " + new_online_shop text.
            String title = details[1] + " " + details[2] + " " + handler.service.getString(R.string.has_added) +
                    " 1 " + handler.service.getString(R.string.new_online_shop);
            String firstParagraphs = details[4];
            handler.service.showNotification(title, firstParagraphs, handler.service.getFileStreamPath(fileBase + ".jpg")
                    .getPath(), "online_shop", -1);
        }
    }
}
