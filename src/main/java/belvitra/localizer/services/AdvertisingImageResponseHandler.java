/*
 * Handles the first download of an advertising image and turns it into a notification. On success
 * the file is saved as fileName plus .jpg, and values.length picks the notification layout. On
 * failure one retry starts with an AdvertisingImageFallbackHandler, which gets this object and
 * reuses its fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class AdvertisingImageResponseHandler extends FileAsyncHttpResponseHandler {

    /**
     * imageName only builds the retry URL, and fileName names the stored image, so the two may
     * differ.
     */
    final String imageName, fileName;
    final String[] values;
    final NotificationResponseHandler handler;

    AdvertisingImageResponseHandler(NotificationResponseHandler handler, Context context, String imageName, String fileName, String[] values) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.fileName = fileName;
        this.values = values;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        String url = handler.preferences.getString(handler.owner.getString(R.string.get_image_advertising_), "").replace("www.", "") + imageName + ".jpg";
        NetworkRequests.getText(120000, url,
                new AdvertisingImageFallbackHandler(this, handler.owner.getApplicationContext()));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.owner.getApplicationContext(), file, fileName + ".jpg");
        if (values.length == 5) {
            // Five values: a blank values[2] gives an empty title and the might-interest text as
            // the body; otherwise that text is the title and values[2] is the body.
            if (values[2].trim().equals(""))
                handler.owner.showNotification("",
                        handler.owner.getString(R.string.an_advertising_might_interest),
                        handler.owner.getFileStreamPath(fileName + ".jpg").getPath(),
                        "advertisment_spot", -1);
            else
                handler.owner.showNotification(
                        handler.owner.getString(R.string.an_advertising_might_interest),
                        values[2],
                        handler.owner.getFileStreamPath(fileName + ".jpg").getPath(),
                        "advertisment_spot", -1);
        } else if (values.length == 7) {
            // Seven values: the text joins values[1], values[2], has_added, " 1 " and
            // new_advertisment_spot, so "Cafe" and "Central" give "Cafe Central <has_added> 1
            // <new_advertisment_spot>". A blank values[4] empties the title, and otherwise
            // values[4] is the body. Any other length saves the image but posts nothing.
            if (values[4].trim().equals(""))
                handler.owner.showNotification("",
                        values[1] + " " + values[2] + " " + handler.owner.getString(R.string.has_added) + " 1 " + handler.owner.getString(R.string.new_advertisment_spot),
                        handler.owner.getFileStreamPath(fileName + ".jpg").getPath(),
                        "advertisment_spot", -1);
            else
                handler.owner.showNotification(
                        values[1] + " " + values[2] + " " + handler.owner.getString(R.string.has_added) + " 1 " + handler.owner.getString(R.string.new_advertisment_spot),
                        values[4],
                        handler.owner.getFileStreamPath(fileName + ".jpg").getPath(),
                        "advertisment_spot", -1);

        }
    }
}
