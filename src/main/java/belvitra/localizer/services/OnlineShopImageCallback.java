/*
 * Downloads an online-shop image, saves it as fileName.jpg and posts a notification whose wording
 * depends on how many details entries came with it. When the download fails, onFailure asks again
 * at a base URL held in preferences, using imageName. OnlineShopImageSuccess then repeats this
 * success path with this object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class OnlineShopImageCallback extends FileAsyncHttpResponseHandler {
    final NotificationResponseHandler handler;
    final String imageName, fileName;
    final String[] details;

    OnlineShopImageCallback(NotificationResponseHandler handler,
                                   Context context,
                                   String imageName,
                                   String fileName,
                                   String[] details) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.fileName = fileName;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileName + ".jpg");
        // Five entries mean a suggestion: a fixed title with message details[2]. Six mean a shop
        // added by someone: a title built from details[1] with message details[3]. Any other count
        // saves the image but shows nothing.
        if (details.length == 5) {
            handler.service.showNotification(handler.service.getString(R.string.an_online_shop_might_interest), details[2], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "online_shop", -1);
        } else if (details.length == 6) {
            String title = details[1] + " " + handler.service.getString(R.string.has_added) + " 1 " + handler.service.getString(R.string.new_online_shop);
            handler.service.showNotification(title, details[3], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "online_shop", -1);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // The retry fetches imageName.jpg, while both success paths save the result under
        // fileName.jpg.
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_online_shop_), "").replace("www.", "") + imageName + ".jpg", new OnlineShopImageSuccess(this, handler.service.getApplicationContext()));
    }
}
