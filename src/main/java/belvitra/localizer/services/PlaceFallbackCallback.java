/*
 * Handles the repeated download started by PlaceCallback after its first attempt failed, using the
 * parent's file name, fields and service. A success stores the image and posts the same place
 * notification the parent would have posted. A second failure ends quietly, with nothing shown.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class PlaceFallbackCallback extends FileAsyncHttpResponseHandler {
    final PlaceCallback parent;
    PlaceFallbackCallback(PlaceCallback parent, Context context) {
        super(context);
        this.parent = parent;
    }
    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        // This follows the same rule as the parent. Five fields post the suggestion message with
        // parts[2], and six fields post the added-location message built from parts[1] and
        // parts[3]. Other counts post nothing.
        if (parent.parts.length == 5) {
            parent.handler.service.showNotification(parent.handler.service.getString(R.string.a_place_might_interest), parent.parts[2], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "place", -1);
        } else if (parent.parts.length == 6) {
            parent.handler.service.showNotification(parent.parts[1] + " " + parent.handler.service.getString(R.string.has_added) + " 1 " + parent.handler.service.getString(R.string.new_location), parent.parts[3], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "place", -1);
        }
    }
}
