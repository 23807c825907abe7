/*
 * Handles the second image download for a canceled event, started only from
 * CanceledEventCallback.onFailure. It keeps no data of its own. The handler, imageId and details
 * come from the first callback, so the file name and notification text are the same as on the
 * first attempt.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class CanceledEventFallbackCallback extends FileAsyncHttpResponseHandler {

    final CanceledEventCallback callback;

    CanceledEventFallbackCallback(CanceledEventCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(callback.handler.manager.getApplicationContext(), file, callback.imageId+".jpg");
        // details needs at least two entries, because index 1 is the event text placed between the
        // two string resources.
        callback.handler.manager.showNotification("", callback.handler.manager.getString(R.string.the_event)+" "+callback.details[1]+" "+callback.handler.manager.getString(R.string.have_been_canceled_by_localizer), callback.handler.manager.getFileStreamPath(callback.imageId+".jpg").getPath(), "event", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

}
