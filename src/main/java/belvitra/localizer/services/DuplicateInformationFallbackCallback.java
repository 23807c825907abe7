/*
 * Handles the retry download for DuplicateInformationCallback. If the second request succeeds, it
 * shows the same "information" notification, using the first callback's details.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class DuplicateInformationFallbackCallback extends FileAsyncHttpResponseHandler {

    final DuplicateInformationCallback callback;

    DuplicateInformationFallbackCallback(DuplicateInformationCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // details[3] both names the saved file and is passed again to getFileStreamPath. Both uses
        // must agree for the notification to find the image.
        ImageUtils.saveBitmapFile(callback.handler.manager.getApplicationContext(), file, callback.details[3]+".jpg");
        callback.handler.manager.showNotification("",callback.details[1]+" : "+callback.details[2], callback.handler.manager.getFileStreamPath(callback.details[3]+".jpg").getPath(), "information", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

}
