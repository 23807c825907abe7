/*
 * Last download attempt for PlaceImage. On success it saves the image and shows the parent's
 * parts[1] as the notification text. On failure it ends silently with no notification.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class PlaceImageFallback extends FileAsyncHttpResponseHandler {
    final PlaceImage parent;

    PlaceImageFallback(PlaceImage parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        // The picture path comes from getFileStreamPath with the same name just used for saving.
        parent.handler.service.showNotification("", parent.parts[1], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "place", -1);
    }
}
