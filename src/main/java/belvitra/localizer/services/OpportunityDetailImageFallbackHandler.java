/*
 * Retries the download for OpportunityDetailImageResponseHandler, reading the parent's handler,
 * fileName and values. It saves the file as fileName plus .jpg and posts an opportunity
 * notification. A failed retry is ignored, so nothing is shown.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class OpportunityDetailImageFallbackHandler extends FileAsyncHttpResponseHandler {

    final OpportunityDetailImageResponseHandler parent;

    OpportunityDetailImageFallbackHandler(OpportunityDetailImageResponseHandler parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.owner.getApplicationContext(), file, parent.fileName + ".jpg");
        // There is no blank check here. Five values always give the title
        // an_opportunity_might_interest and the body values[2]. Seven values give a title of
        // values[1], values[2], has_added, " 1 " and new_opportunity, with values[4] as the body.
        // Any other length posts nothing.
        if (parent.values.length == 5)
            parent.handler.owner.showNotification(
                    parent.handler.owner.getString(R.string.an_opportunity_might_interest),
                    parent.values[2],
                    parent.handler.owner.getFileStreamPath(parent.fileName + ".jpg").getPath(),
                    "opportunity", -1);
        else if (parent.values.length == 7) {
            parent.handler.owner.showNotification(
                    parent.values[1] + " " + parent.values[2] + " " + parent.handler.owner.getString(R.string.has_added) + " 1 " + parent.handler.owner.getString(R.string.new_opportunity),
                    parent.values[4],
                    parent.handler.owner.getFileStreamPath(parent.fileName + ".jpg").getPath(),
                    "opportunity", -1);
        }
    }
}
