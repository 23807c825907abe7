package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class EventNotificationHandler extends FileAsyncHttpResponseHandler {

    final NotificationResponseHandler responseHandler;
    /**
     * Remote image name, used only when building the retry address.
     */
    final String imageId;
    /**
     * Local file name without .jpg. Saving and the notification's image path both derive from it,
     * so they stay in step.
     */
    final String imageName;
    final String[] details;


    EventNotificationHandler(NotificationResponseHandler responseHandler, Context context, String imageId,
                             String imageName, String[] details) {
        super(context);
        this.responseHandler = responseHandler;
        this.imageId = imageId;
        this.imageName = imageName;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        ImageUtils.saveBitmapFile(responseHandler.service.getApplicationContext(), file, imageName + ".jpg");

        // The five-entry form uses only details[2] as text and a fixed localized title, so entries
        // 0, 1, 3 and 4 are not read here.
        if (details.length == 5) {  // an event might interest

            responseHandler.service.showNotification(responseHandler.service.getString(R.string.an_event_might_interest),
                                                    details[2],
                    responseHandler.service.getFileStreamPath(imageName + ".jpg").getPath(), "event", -1);
        }

        else if (details.length == 6) {
            // Example with six entries where details[1] is A: the title becomes A, then has_added,
            // then 1, then new_event, and details[3] is the text.
            responseHandler.service.showNotification(details[1]+" " + responseHandler.service.getString(R.string.has_added) + " 1 "+
                                    responseHandler.service.getString(R.string.new_event),
                                    details[3],
                    responseHandler.service.getFileStreamPath(imageName + ".jpg").getPath(), "event", -1);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

        NetworkRequests.getText(120000,
                responseHandler.preferences.getString(responseHandler.service.getString(R.string.get_image_event_), "").
                        replace("www.", "") + imageId + ".jpg", new EventNotificationFallback(this, responseHandler.service.getApplicationContext()));
    }
}
