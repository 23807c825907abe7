/*
 * Second download attempt for OpportunityImage. After saving the file it repeats the parent's
 * notification rules, using the parent's fileName and parts. It does nothing on failure, so both
 * the image and the notification are dropped.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class OpportunityImageFallback extends FileAsyncHttpResponseHandler {
    final OpportunityImage parent;

    OpportunityImageFallback(OpportunityImage parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        if (parent.parts.length == 5) {
            parent.handler.service.showNotification(parent.handler.service.getString(R.string.an_opportunity_might_interest), parent.parts[2], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "opportunity", -1);
        } else if (parent.parts.length == 6) {
            // Six fields here, against seven in OpportunityImageAltFallback: the title uses
            // parts[1] alone before the has_added text, and the body is parts[3].
            parent.handler.service.showNotification(parent.parts[1] + " " + parent.handler.service.getString(R.string.has_added) + " " + 1 + " " + parent.handler.service.getString(R.string.new_opportunity), parent.parts[3], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "opportunity", -1);
        }
    }
}
