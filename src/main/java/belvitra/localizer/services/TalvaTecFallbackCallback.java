package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

/**
 * Retry counterpart of TalvaTecCallback. It saves under callback.fileName, not imageId, which only
 * fed the retry URL.
 */
class TalvaTecFallbackCallback extends FileAsyncHttpResponseHandler {

    final TalvaTecCallback callback;

    TalvaTecFallbackCallback(TalvaTecCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(callback.handler.manager.getApplicationContext(), file, callback.fileName+".jpg");
        // This branches on details.length the same way as TalvaTecCallback. With 5 or 6 entries it
        // notifies; any other length saves the image and shows nothing.
        if(callback.details.length == 5)
            callback.handler.manager.showNotification(callback.handler.manager.getString(R.string.a_small_ad_might_interest), callback.details[2], callback.handler.manager.getFileStreamPath(callback.fileName+".jpg").getPath(), "small_ad", -1);
        else if(callback.details.length == 6)
            callback.handler.manager.showNotification(callback.details[1]+" "+callback.handler.manager.getString(R.string.has_added)+" 1 "+callback.handler.manager.getString(R.string.new_small_ad), callback.details[3], callback.handler.manager.getFileStreamPath(callback.fileName+".jpg").getPath(), "small_ad", -1);
    }

    /**
     * A failure here ends the chain.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

    }

}
