/*
 * Tries to fetch the image for a canceled-event notification, then shows the notification.
 * onSuccess stores the received file as imageId.jpg and posts an "event" notification whose text
 * is the_event, details[1] and have_been_canceled_by_localizer. onFailure sends one second request
 * through NetworkRequests.getText, handled by CanceledEventFallbackCallback, which reads this
 * object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class CanceledEventCallback extends FileAsyncHttpResponseHandler {

    final NotificationResponseHandler handler;
    final String imageId;
    final String[] details;

    CanceledEventCallback(NotificationResponseHandler handler, Context context, String imageId, String[] details) {
        super(context);
        this.handler = handler;
        this.imageId = imageId;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // The same imageId.jpg name goes to getFileStreamPath, so the notification's image path
        // points where this save writes.
        ImageUtils.saveBitmapFile(handler.manager.getApplicationContext(), file, imageId+".jpg");
        handler.manager.showNotification("", handler.manager.getString(R.string.the_event)+" "+details[1]+" "+handler.manager.getString(R.string.have_been_canceled_by_localizer), handler.manager.getFileStreamPath(imageId+".jpg").getPath(), "event", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // Retry the image download without the "www." prefix
        NetworkRequests.getText(120*1000,handler.preferences.getString(handler.manager.getString(R.string.get_image_event_),"").replace("www.","")+imageId+".jpg", new CanceledEventFallbackCallback(this, handler.manager.getApplicationContext()));
    }

}
