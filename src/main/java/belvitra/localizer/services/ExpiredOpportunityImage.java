/*
 * Saves the picture of an expired opportunity under fileName plus ".jpg" and posts a notification
 * with an empty title and the text "parts[1] parts[2] <has_expiried>". On failure it retries once
 * through ExpiredOpportunityImageFallback, which reuses this object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class ExpiredOpportunityImage extends FileAsyncHttpResponseHandler {
    final JobNotificationResponseHandler handler;
    final String fileName;
    /**
     * Only parts[1] and parts[2] are read, and there is no length check, so the array needs at
     * least three entries.
     */
    final String[] parts;

    ExpiredOpportunityImage(JobNotificationResponseHandler handler, Context context, String fileName, String[] parts) {
        super(context);
        this.handler = handler;
        this.fileName = fileName;
        this.parts = parts;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
        // Retry the download without the "www." prefix
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_opportunity_), "").replace("www.", "") + fileName + ".jpg", new ExpiredOpportunityImageFallback(this, handler.service.getApplicationContext()));

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileName + ".jpg");
        handler.service.showNotification("", parts[1] + " " + parts[2] + " " + handler.service.getString(R.string.has_expiried), handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "opportunity", -1);
    }
}
