/*
 * Saves a downloaded online-shop image and shows its notification, reading the file name, the
 * split fields and the handler's service from the OnlineShopCallback it was made for; a failed
 * download does nothing.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class OnlineShopCallbackFallback extends FileAsyncHttpResponseHandler {
    final OnlineShopCallback parent;
    OnlineShopCallbackFallback(OnlineShopCallback parent, Context context) {
        super(context);
        this.parent = parent;
    }
    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        // The same name is read back through getFileStreamPath to give the image path.
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        // Five fields give a fixed title resource and field 2 as text; six fields give the title
        // "field 1 has_added 1 new_online_shop" and field 3 as text; other counts only save the
        // file.
        if (parent.parts.length == 5) {
            parent.handler.service.showNotification(parent.handler.service.getString(R.string.an_online_shop_might_interest), parent.parts[2], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "online_shop", -1);
        } else if (parent.parts.length == 6) {
            parent.handler.service.showNotification(parent.parts[1] + " " + parent.handler.service.getString(R.string.has_added) + " 1 " + parent.handler.service.getString(R.string.new_online_shop), parent.parts[3], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "online_shop", -1);
        }
    }
}
