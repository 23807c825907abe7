/*
 * Receives the downloaded image for an online-shop notification prepared through
 * JobNotificationResponseHandler, along with the local file name and the split notification fields
 * it needs. On success the file is stored and an online_shop notification is posted. On failure
 * the same image is requested once more from the online-shop image address, and
 * OnlineShopCallbackFallback is given this object so it can read these fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class OnlineShopCallback extends FileAsyncHttpResponseHandler {
    final JobNotificationResponseHandler handler;
    final String imageName, fileName;
    final String[] parts;

    OnlineShopCallback(JobNotificationResponseHandler handler, Context context, String imageName, String fileName, String[] parts) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.fileName = fileName;
        this.parts = parts;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
        // Retry the download once
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_online_shop_), "").replace("www.", "") + imageName + ".jpg", new OnlineShopCallbackFallback(this, handler.service.getApplicationContext()));
    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        // The file is saved first because showNotification decodes the picture from the stored
        // file's path.
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileName + ".jpg");
        // Five fields give a generic suggestion title with parts[2] as the text. Six fields give
        // parts[1] plus the added-shop wording as the title, with parts[3] as the text. Any other
        // count stores the image and posts nothing.
        if (parts.length == 5) {
            handler.service.showNotification(handler.service.getString(R.string.an_online_shop_might_interest), parts[2], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "online_shop", -1);
        } else if (parts.length == 6) {
            handler.service.showNotification(parts[1] + " " + handler.service.getString(R.string.has_added) + " 1 " + handler.service.getString(R.string.new_online_shop), parts[3], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "online_shop", -1);
        }
    }
}
