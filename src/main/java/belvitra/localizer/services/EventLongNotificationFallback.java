package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class EventLongNotificationFallback extends FileAsyncHttpResponseHandler {

    /**
     * Supplies responseHandler, imageName and details. imageId was already used by the handler to
     * build this retry's address.
     */
    final EventLongNotificationHandler handler;

    EventLongNotificationFallback(EventLongNotificationHandler handler, Context context) {
        super(context);
        this.handler = handler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        ImageUtils.saveBitmapFile(handler.responseHandler.service.getApplicationContext(), file, handler.imageName + ".jpg");

        // Five entries give the an_event_might_interest title with details[2] as text. Seven
        // entries give a title of details[1] and details[2] followed by has_added, 1 and
        // new_event, with details[4] as text. Any other length saves the image but posts nothing.
        if (handler.details.length == 5) {  // an event might interest

            handler.responseHandler.service.showNotification(handler.responseHandler.service.getString(R.string.an_event_might_interest),
                    handler.details[2],
                    handler.responseHandler.service.getFileStreamPath(handler.imageName + ".jpg").getPath(),"event", -1);
        } else if (handler.details.length == 7) {
            handler.responseHandler.service.showNotification(handler.details[1] + " " + handler.details[2] + " " +
                            handler.responseHandler.service.getString(R.string.has_added) + " 1 " +
                            handler.responseHandler.service.getString(R.string.new_event),
                    handler.details[4],
                    handler.responseHandler.service.getFileStreamPath(handler.imageName + ".jpg").getPath(),"event", -1);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

}
