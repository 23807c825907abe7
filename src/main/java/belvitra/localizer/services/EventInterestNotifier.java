package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class EventInterestNotifier extends FileAsyncHttpResponseHandler {

    final JobNotificationResponseHandler handler;
    final String imageId;
    final String fileBase;
    final String[] details;

    EventInterestNotifier(JobNotificationResponseHandler handler, Context applicationContext, String imageId, String fileBase, String[] details) {
        super(applicationContext);
        this.handler = handler;
        this.imageId = imageId;
        this.fileBase = fileBase;
        this.details = details;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // Retry the image download without the "www." prefix
        NetworkRequests.getText(60000 * 2, handler.preferences.getString(handler.service.getString(R.string.get_image_event_),
                "").replace("www.", "") + imageId + ".jpg", new EventInterestImageCallback(this, handler.service.getApplicationContext()));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileBase + ".jpg");
        // Length 5 uses a fixed title and details[2]; length 6 puts details[1] in the title and
        // shows details[3]; any other length posts nothing.
        if (details.length == 5) {
            String title = handler.service.getString(R.string.an_event_might_interest);
            String firstParagraphs = details[2];
            handler.service.showNotification(title, firstParagraphs, handler.service.getFileStreamPath(fileBase + ".jpg").
                    getPath(), "event", -1);
        } else if (details.length == 6) {
            String title = details[1] + " " + handler.service.getString(R.string.has_added) +
                    " 1 " + handler.service.getString(R.string.new_event);
            String firstParagraphs = details[3];
            handler.service.showNotification(title, firstParagraphs, handler.service.getFileStreamPath(fileBase + ".jpg")
                    .getPath(), "event", -1);
        }
    }
}
