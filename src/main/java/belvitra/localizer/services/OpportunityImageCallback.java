/*
 * Handles the retried image download for an opportunity notice. It saves the file as the
 * notifier's imageId + ".jpg" and shows a notification with an empty title whose text is
 * details[1] alone. Its empty onFailure means a second failed download posts nothing.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class OpportunityImageCallback extends FileAsyncHttpResponseHandler {

    final OpportunityNotifier notifier;

    OpportunityImageCallback(OpportunityNotifier notifier, Context applicationContext) {
        super(applicationContext);
        this.notifier = notifier;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(notifier.handler.service.getApplicationContext(), file, notifier.imageId + ".jpg");
        // Reads only details[1], so details needs at least two entries.
        notifier.handler.service.showNotification("", notifier.details[1], notifier.handler.service.getFileStreamPath(notifier.imageId + ".jpg").getPath(), "opportunity", -1);

    }
}
