/*
 * Retry handler used by EventNotificationHandler.onFailure. On a successful second download it
 * saves the file as the handler's imageName.jpg and posts the same event notification the handler
 * would, reading every value through the handler reference. Unlike the long variant it expects six
 * entries rather than seven for the added-event case.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class EventNotificationFallback extends FileAsyncHttpResponseHandler {

    /**
     * Owner of imageName, details and responseHandler. It must be the handler whose download
     * failed, so that the saved name and texts match that request.
     */
    final EventNotificationHandler handler;

    EventNotificationFallback(EventNotificationHandler handler, Context context) {
        super(context);
        this.handler = handler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        ImageUtils.saveBitmapFile(handler.responseHandler.service.getApplicationContext(), file, handler.imageName + ".jpg");

        // Five entries give the an_event_might_interest title with details[2] as text. Six entries
        // give the title details[1] followed by has_added, 1 and new_event, with details[3] as
        // text. Other lengths only save the image.
        if (handler.details.length == 5) {  // an event might interest

            handler.responseHandler.service.showNotification(handler.responseHandler.service.
                            getString(R.string.an_event_might_interest),
                    handler.details[2],
                    handler.responseHandler.service.getFileStreamPath(handler.imageName + ".jpg").getPath(),"event", -1);
        } else if (handler.details.length == 6) {
            handler.responseHandler.service.showNotification(handler.details[1] + " " +
                            handler.responseHandler.service.getString(R.string.has_added) + " 1 " +
                            handler.responseHandler.service.getString(R.string.new_event),
                    handler.details[3],
                    handler.responseHandler.service.getFileStreamPath(handler.imageName + ".jpg").getPath(),"event", -1);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }
}
