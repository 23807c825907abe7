/*
 * Receives a downloaded advertisement picture, stores it under fileName plus ".jpg", and posts a
 * notification whose wording depends on the length of parts. If the download fails, onFailure
 * makes one more request and passes in an AdvertisementImageFallback that holds this object. That
 * fallback repeats the same success logic by reading this object's handler, fileName and parts
 * fields. These fields are therefore shared state, and their meaning must stay the same in both
 * classes.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class AdvertisementImage extends FileAsyncHttpResponseHandler {
    /**
     * Supplies both the service used for strings, storage and notifications and the preferences
     * that hold the retry URL prefix.
     */
    final JobNotificationResponseHandler handler;
    /**
     * Only used to build the retry URL; the saved file is named from fileName instead.
     */
    final String imageName;
    /**
     * Base name for both the saved file and the getFileStreamPath lookup, so the notification
     * picture path matches what was saved; ".jpg" is appended at every use.
     */
    final String fileName;
    /**
     * Split message fields. Only arrays of length 5 or 7 lead to a notification; any other length
     * just saves the image.
     */
    final String[] parts;

    AdvertisementImage(JobNotificationResponseHandler handler, Context context, String imageName, String fileName, String[] parts) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.fileName = fileName;
        this.parts = parts;
    }

    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
        // Retry the download without the "www." prefix
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_advertising_), "").replace("www.", "") + imageName + ".jpg", new AdvertisementImageFallback(this, handler.service.getApplicationContext()));

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileName + ".jpg");
        // Five fields: parts[2] is the message text. If it is blank after trim, the localized line
        // moves into the body and the title is left empty.
        if (parts.length == 5) {
            if (parts[2].trim().equals("")) {
                handler.service.showNotification("", handler.service.getString(R.string.an_advertising_might_interest), handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "advertisment_spot", -1);
            } else
                handler.service.showNotification(handler.service.getString(R.string.an_advertising_might_interest), parts[2], handler.service.getFileStreamPath(fileName + ".jpg").getPath(), "advertisment_spot", -1);

        } else if (parts.length == 7) {
            String title;
            String description;
            String smallPicPath = handler.service.getFileStreamPath(fileName + ".jpg").getPath();

            // Seven fields: with parts[1]="A" and parts[2]="B", the code builds "A B <has_added> 1
            // <new_advertisment_spot>". That line becomes the body when parts[4] is blank, and
            // otherwise the title with parts[4] as the body.
            if (parts[4].trim().equals("")) {
                title = "";
                description = parts[1] + " " + parts[2] + " " + handler.service.getString(R.string.has_added) + " " + 1 + " " + handler.service.getString(R.string.new_advertisment_spot);
            } else {
                title = parts[1] + " " + parts[2] + " " + handler.service.getString(R.string.has_added) + " " + 1 + " " + handler.service.getString(R.string.new_advertisment_spot);
                description = parts[4];
            }
            handler.service.showNotification(title, description, smallPicPath, "advertisment_spot", -1);
        }

    }
}
