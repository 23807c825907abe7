/*
 * Retries an advertising image after the first download by AdvertisingImageResponseHandler fails,
 * reading that parent's final handler, fileName and values instead of keeping its own copies. On
 * success it saves the file as fileName plus .jpg and posts the same advertising notification the
 * parent would have posted. A failed retry does nothing, so no notification appears when both
 * downloads fail.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class AdvertisingImageFallbackHandler extends FileAsyncHttpResponseHandler {

    /**
     * Supplies the saved file name, the values array and the owner used for strings and
     * notifications; it is set once in the constructor.
     */
    final AdvertisingImageResponseHandler parent;

    AdvertisingImageFallbackHandler(AdvertisingImageResponseHandler parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // The image is saved before notifying because the path given to showNotification is the
        // file-stream path of this same name.
        ImageUtils.saveBitmapFile(parent.handler.owner.getApplicationContext(), file, parent.fileName + ".jpg");
        if (parent.values.length == 5) {
            // A values[2] that is blank after trimming leaves the title empty and puts the
            // an_advertising_might_interest text in the body; otherwise that text is the title and
            // values[2] is the body.
            if (parent.values[2].trim().equals(""))
                parent.handler.owner.showNotification("",
                        parent.handler.owner.getString(R.string.an_advertising_might_interest),
                        parent.handler.owner.getFileStreamPath(parent.fileName + ".jpg").getPath(),
                        "advertisment_spot", -1);
            else
                parent.handler.owner.showNotification(
                        parent.handler.owner.getString(R.string.an_advertising_might_interest),
                        parent.values[2],
                        parent.handler.owner.getFileStreamPath(parent.fileName + ".jpg").getPath(),
                        "advertisment_spot", -1);
        } else if (parent.values.length == 7) {
            // The same blank test on values[4] chooses between an empty title and a title of
            // values[4] for the seven-value text.
            if (parent.values[4].trim().equals(""))
                parent.handler.owner.showNotification("",
                        parent.values[1] + " " + parent.values[2] + " " + parent.handler.owner.getString(R.string.has_added) + " 1 " + parent.handler.owner.getString(R.string.new_advertisment_spot),
                        parent.handler.owner.getFileStreamPath(parent.fileName + ".jpg").getPath(),
                        "advertisment_spot", -1);
            else
                parent.handler.owner.showNotification(
                        parent.values[1] + " " + parent.values[2] + " " + parent.handler.owner.getString(R.string.has_added) + " 1 " + parent.handler.owner.getString(R.string.new_advertisment_spot),
                        parent.values[4],
                        parent.handler.owner.getFileStreamPath(parent.fileName + ".jpg").getPath(),
                        "advertisment_spot", -1);

        }
    }
}
