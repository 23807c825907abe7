/*
 * Follows the same download-and-notify flow as OpportunityImage, but the longer message form has
 * seven fields: the title comes from parts[1] and parts[2], and the body from parts[4]. A failure
 * leads to one retry via OpportunityImageAltFallback, which reads this object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class OpportunityImageAlt extends FileAsyncHttpResponseHandler {
    final JobNotificationResponseHandler handler;
    final String imageName;
    final String fileName;
    /**
     * Shared with the fallback; indexes 2 and 4 are read only after the length has been checked.
     */
    final String[] parts;

    OpportunityImageAlt(JobNotificationResponseHandler handler, Context context, String imageName, String fileName, String[] parts) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.fileName = fileName;
        this.parts = parts;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
        // Retry the download without the "www." prefix
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_opportunity_), "").replace("www.", "") + imageName + ".jpg", new OpportunityImageAltFallback(this, handler.service.getApplicationContext()));

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileName + ".jpg");
        if (parts.length == 5) {
            handler.service.showNotification(handler.service.getString(R.string.an_opportunity_might_interest), parts[2], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "opportunity", -1);
        } else if (parts.length == 7) {
            // Example with seven fields: parts[1]="A", parts[2]="B" and parts[4]="C" give the
            // title "A B <has_added> 1 <new_opportunity>" and the body "C". Lengths other than 5
            // and 7 post nothing.
            handler.service.showNotification(parts[1] + " " + parts[2] + " " + handler.service.getString(R.string.has_added) + " " + 1 + " " + handler.service.getString(R.string.new_opportunity), parts[4], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "opportunity", -1);
        }
    }
}
