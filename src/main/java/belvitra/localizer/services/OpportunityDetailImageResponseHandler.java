/*
 * Handles the first download of an opportunity detail image. Success saves the file as fileName
 * plus .jpg and posts a notification laid out by values.length. Failure starts one retry with
 * OpportunityDetailImageFallbackHandler, which reads this object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class OpportunityDetailImageResponseHandler extends FileAsyncHttpResponseHandler {

    /**
     * imageName feeds the retry URL, and fileName names the stored image.
     */
    final String imageName, fileName;
    final String[] values;
    final NotificationResponseHandler handler;

    OpportunityDetailImageResponseHandler(NotificationResponseHandler handler, Context context, String imageName, String fileName, String[] values) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.fileName = fileName;
        this.values = values;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        String url = handler.preferences.getString(handler.owner.getString(R.string.get_image_opportunity_), "").replace("www.", "") + imageName + ".jpg";
        NetworkRequests.getText(120000, url,
                new OpportunityDetailImageFallbackHandler(this, handler.owner.getApplicationContext()));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.owner.getApplicationContext(), file, fileName + ".jpg");
        // Five values give the title an_opportunity_might_interest and the body values[2]. Seven
        // values give a title such as "Cafe Central <has_added> 1 <new_opportunity>" from
        // values[1] and values[2], with values[4] as the body. Other lengths only save the image.
        if (values.length == 5)
            handler.owner.showNotification(
                    handler.owner.getString(R.string.an_opportunity_might_interest),
                    values[2],
                    handler.owner.getFileStreamPath(fileName + ".jpg").getPath(),
                    "opportunity", -1);
        else if (values.length == 7) {
            handler.owner.showNotification(
                    values[1] + " " + values[2] + " " + handler.owner.getString(R.string.has_added) + " 1 " + handler.owner.getString(R.string.new_opportunity),
                    values[4],
                    handler.owner.getFileStreamPath(fileName + ".jpg").getPath(),
                    "opportunity", -1);
        }
    }
}
