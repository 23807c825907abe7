/*
 * Second image attempt for PlainEventCallback. If it succeeds, it shows the same "event"
 * notification with details[1] as its body. The handler, imageId and details are read through the
 * first callback.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class PlainEventFallbackCallback extends FileAsyncHttpResponseHandler {

    final PlainEventCallback callback;

    PlainEventFallbackCallback(PlainEventCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // The file is saved as imageId.jpg and then located with getFileStreamPath under the same
        // name, so the notification's image path matches the stored file.
        ImageUtils.saveBitmapFile(callback.handler.manager.getApplicationContext(), file, callback.imageId+".jpg");
        callback.handler.manager.showNotification(
                "",
                callback.details[1],
                callback.handler.manager.getFileStreamPath(callback.imageId+".jpg").getPath(),
                "event", -1
        );
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

}
