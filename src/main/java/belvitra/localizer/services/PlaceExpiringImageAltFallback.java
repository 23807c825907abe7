/*
 * Final download attempt for PlaceExpiringImageAlt. On success it saves the image under the
 * parent's fileName and shows the expire-soon notification built from the parent's parts. On
 * failure it does nothing.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class PlaceExpiringImageAltFallback extends FileAsyncHttpResponseHandler {
    final PlaceExpiringImageAlt parent;

    PlaceExpiringImageAltFallback(PlaceExpiringImageAlt parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        // Saving happens before showNotification so that the path passed as the picture already
        // holds the new file.
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        parent.handler.service.showNotification("", parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.expire_soon), parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "place", -1);
    }
}
