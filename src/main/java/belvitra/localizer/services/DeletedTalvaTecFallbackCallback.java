/*
 * Finishes the deleted small-ad flow after DeletedTalvaTecCallback's first download fails. The
 * handler, imageId and details are read through the stored callback rather than copied in.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

/**
 * Retry counterpart of DeletedTalvaTecCallback. It repeats the deletion message and uses the
 * "small_ad" tag, not "event".
 */
class DeletedTalvaTecFallbackCallback extends FileAsyncHttpResponseHandler {

    /**
     * This is shared with the first attempt. It is the only source of the file name and message
     * parts used here.
     */
    final DeletedTalvaTecCallback callback;

    DeletedTalvaTecFallbackCallback(DeletedTalvaTecCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // The file is saved as imageId.jpg, the same name the retry URL ended with.
        // getFileStreamPath then reads that name back to give the notification its image path.
        ImageUtils.saveBitmapFile(callback.handler.manager.getApplicationContext(), file, callback.imageId+".jpg");
        callback.handler.manager.showNotification("", callback.handler.manager.getString(R.string.the_small_ad)+" "+callback.details[1]+" "+callback.handler.manager.getString(R.string.have_been_deleted_by_localizer), callback.handler.manager.getFileStreamPath(callback.imageId+".jpg").getPath(), "small_ad", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

}
