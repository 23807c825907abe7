/*
 * Handles the retry for TomorrowEventCallback. If the second download succeeds, it shows the same
 * "takes place tomorrow" notification, using the first callback's handler, imageId and details.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class TomorrowEventFallbackCallback extends FileAsyncHttpResponseHandler {

    final TomorrowEventCallback callback;

    TomorrowEventFallbackCallback(TomorrowEventCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // The file is stored as imageId.jpg, and the same name is given to getFileStreamPath, so
        // the notification's image path refers to this download.
        ImageUtils.saveBitmapFile(callback.handler.manager.getApplicationContext(), file, callback.imageId+".jpg");
        callback.handler.manager.showNotification("", callback.handler.manager.getString(R.string.the_event)+" "+callback.details[1]+" "+callback.handler.manager.getString(R.string.take_place_tomorrow), callback.handler.manager.getFileStreamPath(callback.imageId+".jpg").getPath(), "event", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

}
