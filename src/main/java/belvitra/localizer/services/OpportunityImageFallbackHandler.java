/*
 * Retries the download for OpportunityImageResponseHandler, reading the parent's handler, fileName
 * and values. It saves the download as fileName plus .jpg and posts the parent's opportunity
 * notification. A failed retry posts nothing.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class OpportunityImageFallbackHandler extends FileAsyncHttpResponseHandler {

    final OpportunityImageResponseHandler parent;

    OpportunityImageFallbackHandler(OpportunityImageResponseHandler parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.owner.getApplicationContext(), file, parent.fileName + ".jpg");
        // The longer layout has six values, not seven: the title joins only values[1], has_added,
        // " 1 " and new_opportunity, and values[3] is the body. Five values use values[2] as the
        // body.
        if (parent.values.length == 5)
            parent.handler.owner.showNotification(
                    parent.handler.owner.getString(R.string.an_opportunity_might_interest),
                    parent.values[2],
                    parent.handler.owner.getFileStreamPath(parent.fileName + ".jpg").getPath(),
                    "opportunity", -1);
        else if (parent.values.length == 6) {
            parent.handler.owner.showNotification(
                    parent.values[1] + " " + parent.handler.owner.getString(R.string.has_added) + " 1 " + parent.handler.owner.getString(R.string.new_opportunity),
                    parent.values[3],
                    parent.handler.owner.getFileStreamPath(parent.fileName + ".jpg").getPath(),
                    "opportunity", -1);
        }
    }
}
