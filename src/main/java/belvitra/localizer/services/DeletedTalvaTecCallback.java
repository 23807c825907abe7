package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

/**
 * First attempt to fetch a small-ad image before notifying that the ad was deleted. Unlike
 * TalvaTecCallback, the file is saved under imageId, the same value used in the retry URL. details
 * needs at least two entries.
 */
class DeletedTalvaTecCallback extends FileAsyncHttpResponseHandler {

    final NotificationResponseHandler handler;
    final String imageId;
    final String[] details;

    DeletedTalvaTecCallback(NotificationResponseHandler handler, Context context, String imageId, String[] details) {
        super(context);
        this.handler = handler;
        this.imageId = imageId;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.manager.getApplicationContext(), file, imageId+".jpg");
        handler.manager.showNotification("", handler.manager.getString(R.string.the_small_ad)+" "+details[1]+" "+handler.manager.getString(R.string.have_been_deleted_by_localizer), handler.manager.getFileStreamPath(imageId+".jpg").getPath(), "small_ad", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // Retry the image download without the "www." prefix
        NetworkRequests.getText(120*1000, handler.preferences.getString(handler.manager.getString(R.string.get_image_small_ad_),"").replace("www.","")+imageId+".jpg", new DeletedTalvaTecFallbackCallback(this, handler.manager.getApplicationContext()));
    }

}
