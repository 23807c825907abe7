/*
 * Last download attempt for OpportunityImageAlt. On success it saves the image and posts the same
 * five- or seven-field notification, using the parent's fileName and parts. On failure it does
 * nothing, which ends the chain without a notification.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class OpportunityImageAltFallback extends FileAsyncHttpResponseHandler {
    final OpportunityImageAlt parent;

    OpportunityImageAltFallback(OpportunityImageAlt parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        // The name given here must match the one later passed to getFileStreamPath, because that
        // path is the picture the notification shows.
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        if (parent.parts.length == 5) {
            parent.handler.service.showNotification(parent.handler.service.getString(R.string.an_opportunity_might_interest), parent.parts[2], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "opportunity", -1);
        } else if (parent.parts.length == 7) {
            // Indexes 1, 2 and 4 are read only after the seven-field check, so shorter arrays
            // never reach them.
            parent.handler.service.showNotification(parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.has_added) + " " + 1 + " " + parent.handler.service.getString(R.string.new_opportunity), parent.parts[4], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "opportunity", -1);
        }
    }
}
