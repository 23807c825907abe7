package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class EventTomorrowNotifier extends FileAsyncHttpResponseHandler {

    final JobNotificationResponseHandler handler;
    final String imageId;
    /**
     * Only details[1] is read, so it needs at least two entries.
     */
    final String[] details;

    EventTomorrowNotifier(JobNotificationResponseHandler handler, Context applicationContext, String imageId, String[] details) {
        super(applicationContext);
        this.handler = handler;
        this.imageId = imageId;
        this.details = details;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
        // Retry the image download without the "www." prefix
        NetworkRequests.getText(60000 * 2, handler.preferences.getString(handler.service.getString(R.string.get_image_event_),
                "").replace("www.", "") + imageId + ".jpg", new EventTomorrowImageCallback(this, handler.service.getApplicationContext()));
    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, imageId + ".jpg");
        // E.g. details[1]="X" gives the the_event text + " X " + the take_place_tomorrow text.
        handler.service.showNotification("", handler.service.getString(R.string.the_event) + " " + details[1] + " " +
                handler.service.getString(R.string.take_place_tomorrow), handler.service.getFileStreamPath(imageId + ".jpg")
                .getPath(), "event", -1);
    }
}
