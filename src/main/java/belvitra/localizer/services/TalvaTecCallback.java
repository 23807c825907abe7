package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class TalvaTecCallback extends FileAsyncHttpResponseHandler {

    final NotificationResponseHandler handler;
    final String imageId;
    /**
     * fileName names the stored file and the notification image path, while imageId only builds
     * the retry URL. The two can differ.
     */
    final String fileName;
    final String[] details;

    TalvaTecCallback(NotificationResponseHandler handler, Context context, String imageId, String fileName, String[] details) {
        super(context);
        this.handler = handler;
        this.imageId = imageId;
        this.fileName = fileName;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.manager.getApplicationContext(), file, fileName+".jpg");
        // With 5 entries, the title is a_small_ad_might_interest and the body is details[2]. With
        // 6 entries, the title is details[1] + has_added + " 1 " + new_small_ad and the body is
        // details[3]. With any other length, the image is saved but no notification is shown.
        if(details.length == 5)
            handler.manager.showNotification(handler.manager.getString(R.string.a_small_ad_might_interest), details[2], handler.manager.getFileStreamPath(fileName+".jpg").getPath(), "small_ad", -1);
        else if(details.length == 6)
            handler.manager.showNotification(details[1]+" "+handler.manager.getString(R.string.has_added)+" 1 "+handler.manager.getString(R.string.new_small_ad), details[3], handler.manager.getFileStreamPath(fileName+".jpg").getPath(), "small_ad", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // Retry the image download without the "www." prefix
        NetworkRequests.getText(120*1000, handler.preferences.getString(handler.manager.getString(R.string.get_image_small_ad_),"").replace("www.","")+imageId+".jpg", new TalvaTecFallbackCallback(this, handler.manager.getApplicationContext()));
    }

}
