/*
 * Completes the retry download for a place whose listing is about to expire. It saves the image as
 * imageName.jpg and posts a "place" notification through the service held by the
 * PlaceImageResponseHandler. A failure of this download is ignored.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class PlaceExpireSoonImageSuccess extends FileAsyncHttpResponseHandler {
    final PlaceImageResponseHandler responseHandler;

    PlaceExpireSoonImageSuccess(PlaceImageResponseHandler responseHandler, Context context) {
        super(context);
        this.responseHandler = responseHandler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // The notification reads the image back through getFileStreamPath(imageName.jpg), so it
        // relies on this save having written that file first.
        ImageUtils.saveBitmapFile(responseHandler.handler.service.getApplicationContext(), file, responseHandler.imageName + ".jpg");
        // An empty title falls back to the app name. The message joins values[1], values[2] and
        // the expire-soon text, so values needs at least 3 entries.
        responseHandler.handler.service.showNotification("", responseHandler.values[1] + " " + responseHandler.values[2] + " " + responseHandler.handler.service.getString(R.string.expire_soon), responseHandler.handler.service.getFileStreamPath(responseHandler.imageName + ".jpg").getPath(), "place", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }
}
