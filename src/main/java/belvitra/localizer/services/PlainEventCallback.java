package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class PlainEventCallback extends FileAsyncHttpResponseHandler {

    final NotificationResponseHandler handler;
    final String imageId;
    /**
     * Only index 1 is read, so at least two entries are needed.
     */
    final String[] details;

    PlainEventCallback(NotificationResponseHandler handler, Context context, String imageId, String[] details) {
        super(context);
        this.handler = handler;
        this.imageId = imageId;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.manager.getApplicationContext(), file, imageId+".jpg");
        handler.manager.showNotification("", details[1], handler.manager.getFileStreamPath(imageId + ".jpg").getPath(), "event", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // Retry the image download without the "www." prefix
        NetworkRequests.getText(
                120*1000,
                handler.preferences.getString(handler.manager.getString(R.string.get_image_event_),"").replace("www.","")+imageId+".jpg",
                new PlainEventFallbackCallback(this, handler.manager.getApplicationContext())
        );
    }

}
