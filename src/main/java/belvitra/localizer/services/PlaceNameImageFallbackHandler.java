/*
 * Retries the download for PlaceNameImageResponseHandler. On success it saves the file under the
 * parent's imageName plus .jpg and posts a place notification with an empty title and values[1] as
 * the body. A failed retry is ignored.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class PlaceNameImageFallbackHandler extends FileAsyncHttpResponseHandler {

    /**
     * Supplies imageName, values and the owner; it is set once.
     */
    final PlaceNameImageResponseHandler parent;

    PlaceNameImageFallbackHandler(PlaceNameImageResponseHandler parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.owner.getApplicationContext(), file, parent.imageName + ".jpg");
        parent.handler.owner.showNotification("", parent.values[1], parent.handler.owner.getFileStreamPath(parent.imageName + ".jpg").getPath(),
                "place", -1);
    }
}
