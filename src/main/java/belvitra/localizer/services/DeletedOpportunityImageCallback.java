/*
 * Handles the retried download of a deleted opportunity's image. It saves the file and posts the
 * deletion notice, using the name, details and service held by the DeletedOpportunityNotifier that
 * started the retry. A failure here ends the chain with no notification.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class DeletedOpportunityImageCallback extends FileAsyncHttpResponseHandler {
    final DeletedOpportunityNotifier notifier;

    DeletedOpportunityImageCallback(DeletedOpportunityNotifier notifier, Context context) {
        super(context);
        this.notifier=notifier;
    }

    /**
     * Empty, so if the retry also fails nothing is saved or shown.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(notifier.handler.service.getApplicationContext(),file,notifier.imageId+".jpg");
        notifier.handler.service.showNotification("", notifier.details[1] + " " + notifier.details[2] + " " +
                notifier.handler.service.getString(R.string.have_been_deleted_by_localizer), notifier.handler.service.getFileStreamPath(notifier.imageId+".jpg").getPath(), "opportunity",-1);

    }
}
