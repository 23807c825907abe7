/*
 * Final download attempt for an expired opportunity picture. On success it saves the image and
 * posts the same notification as ExpiredOpportunityImage, using the parent's fileName and parts.
 * On failure it stops silently.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class ExpiredOpportunityImageFallback extends FileAsyncHttpResponseHandler {
    final ExpiredOpportunityImage parent;

    ExpiredOpportunityImageFallback(ExpiredOpportunityImage parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        // Example: parts[1]="A" and parts[2]="B" give the text "A B " followed by the has_expiried
        // string, under the "opportunity" category with an empty title.
        parent.handler.service.showNotification("", parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.has_expiried), parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "opportunity", -1);
    }
}
