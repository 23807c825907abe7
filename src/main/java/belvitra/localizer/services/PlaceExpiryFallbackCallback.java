/*
 * Handles the repeated download started by PlaceExpiryCallback after its first attempt failed,
 * reading imageName, parts and the service from that parent. A success stores the image and posts
 * the same has-expired place notification the parent would have posted. A second failure is
 * dropped, so no notification is shown for that entry.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class PlaceExpiryFallbackCallback extends FileAsyncHttpResponseHandler {
    final PlaceExpiryCallback parent;
    PlaceExpiryFallbackCallback(PlaceExpiryCallback parent, Context context) {
        super(context);
        this.parent = parent;
    }
    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.imageName + ".jpg");
        parent.handler.service.showNotification("", parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.has_expiried), parent.handler.service.getFileStreamPath(parent.imageName + ".jpg").getPath(), "place", -1);
    }
}
