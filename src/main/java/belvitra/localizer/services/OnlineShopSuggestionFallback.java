/*
 * Finishes the second download that OnlineShopSuggestionCallback.onFailure starts, reading the
 * handler, imageName and details from that callback instead of holding copies. On success the
 * image is saved and the same online_shop notification as the first attempt is posted, so either
 * path gives the user one identical result.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

/**
 * Retry result for OnlineShopSuggestionCallback. A failure here is ignored and nothing is shown.
 * Written from its creator.
 */
class OnlineShopSuggestionFallback extends FileAsyncHttpResponseHandler {
    /**
     * Every value used below comes through this reference, so the file name and text always match
     * the first attempt.
     */
    final OnlineShopSuggestionCallback callback;

    OnlineShopSuggestionFallback(OnlineShopSuggestionCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // Saving must come first: the notification below reads the image back from the app files
        // directory under this exact name.
        ImageUtils.saveBitmapFile(callback.handler.service.getApplicationContext(), file, callback.imageName + ".jpg");
        // Empty title with details[1] as the text; details needs at least two fields or this
        // throws.
        callback.handler.service.showNotification("", callback.details[1], callback.handler.service.getFileStreamPath(callback.imageName + ".jpg").getPath(), "online_shop", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }
}
