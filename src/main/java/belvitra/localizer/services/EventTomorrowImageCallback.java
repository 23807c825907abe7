/*
 * Handles the retried image download for an event taking place tomorrow. It saves the file as the
 * notifier's imageId + ".jpg" and posts a notice with an empty title whose text wraps details[1]
 * between the the_event and take_place_tomorrow strings. The empty onFailure means a second failed
 * download shows nothing.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class EventTomorrowImageCallback extends FileAsyncHttpResponseHandler {

    EventTomorrowImageCallback(EventTomorrowNotifier notifier, Context applicationContext) {
        super(applicationContext);
        this.notifier=notifier;
    }

    /**
     * Supplies the service, imageId and details; only details[1] is read.
     */
    final EventTomorrowNotifier notifier;

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(notifier.handler.service.getApplicationContext(), file, notifier.imageId + ".jpg");
        notifier.handler.service.showNotification("", notifier.handler.service.getString(R.string.the_event) + " " + notifier.details[1] + " " +
                notifier.handler.service.getString(R.string.take_place_tomorrow), notifier.handler.service.getFileStreamPath(notifier.imageId + ".jpg")
                .getPath(), "event",-1);
    }
}
