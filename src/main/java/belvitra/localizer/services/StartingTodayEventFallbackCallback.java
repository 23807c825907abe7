/*
 * Retry handler for StartingTodayEventCallback. If the second download succeeds, it builds the
 * same "starts today" text from the first callback's details and imageId.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class StartingTodayEventFallbackCallback extends FileAsyncHttpResponseHandler {

    final StartingTodayEventCallback callback;

    StartingTodayEventFallbackCallback(StartingTodayEventCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(callback.handler.manager.getApplicationContext(), file, callback.imageId+".jpg");
        // This needs details[4] to contain a "/", as the first attempt does; for example, "a/b"
        // contributes "b" after start_today_at.
        callback.handler.manager.showNotification("", callback.handler.manager.getString(R.string.the_event)+" "+callback.details[1]+" "+callback.handler.manager.getString(R.string.start_today_at)+" "+ callback.details[4].split("/")[1], callback.handler.manager.getFileStreamPath(callback.imageId+".jpg").getPath(), "event", -1);

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

}
