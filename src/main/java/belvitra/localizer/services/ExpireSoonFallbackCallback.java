/*
 * Receives a downloaded image for the parent PlaceExpiringImage. On success it saves the file
 * under the parent's fileName plus .jpg and posts a place notification whose text is parts[1],
 * parts[2] and the expire-soon string, with the saved file as its picture. On failure it does
 * nothing, so no notification appears.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class ExpireSoonFallbackCallback extends FileAsyncHttpResponseHandler {
    final PlaceExpiringImage parent;
    ExpireSoonFallbackCallback(PlaceExpiringImage parent, Context context) {
        super(context);
        this.parent = parent;
    }
    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        parent.handler.service.showNotification("", parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.expire_soon), parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "place", -1);
    }
}
