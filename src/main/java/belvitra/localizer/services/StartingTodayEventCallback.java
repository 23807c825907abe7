package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class StartingTodayEventCallback extends FileAsyncHttpResponseHandler {

    final NotificationResponseHandler handler;
    final String imageId;
    /**
     * At least five entries are needed, because indexes 1 and 4 are read.
     */
    final String[] details;

    StartingTodayEventCallback(NotificationResponseHandler handler, Context context, String imageId, String[] details) {
        super(context);
        this.handler = handler;
        this.imageId = imageId;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.manager.getApplicationContext(), file, imageId+".jpg");
        // split("/")[1] takes the second "/"-separated piece, so "a/b/c" yields "b". A details[4]
        // with no "/" has no index 1 and throws when the text is built.
        handler.manager.showNotification("", handler.manager.getString(R.string.the_event)+" "+details[1]+" "+handler.manager.getString(R.string.start_today_at)+" "+ details[4].split("/")[1], handler.manager.getFileStreamPath(imageId+".jpg").getPath(), "event", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // Retry the image download without the "www." prefix
        NetworkRequests.getText(120*1000, handler.preferences.getString(handler.manager.getString(R.string.get_image_event_),"").replace("www.","")+imageId+".jpg", new StartingTodayEventFallbackCallback(this, handler.manager.getApplicationContext()));
    }

}
