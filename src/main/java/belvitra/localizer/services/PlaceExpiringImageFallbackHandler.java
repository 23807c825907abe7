/*
 * Retries the download for PlaceExpiringImageResponseHandler. On success it saves the file under
 * the parent's imageName plus .jpg and posts a place notification with an empty title. A failed
 * retry shows nothing.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class PlaceExpiringImageFallbackHandler extends FileAsyncHttpResponseHandler {

    final PlaceExpiringImageResponseHandler parent;

    PlaceExpiringImageFallbackHandler(PlaceExpiringImageResponseHandler parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.owner.getApplicationContext(), file, parent.imageName + ".jpg");
        // The body joins values[1], values[2] and expire_soon with spaces, so values needs at
        // least three entries.
        parent.handler.owner.showNotification("",
                parent.values[1] + " " + parent.values[2] + " " + parent.handler.owner.getString(R.string.expire_soon),
                parent.handler.owner.getFileStreamPath(parent.imageName + ".jpg").getPath(),
                "place", -1);
    }
}
