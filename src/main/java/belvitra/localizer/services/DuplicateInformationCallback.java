package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class DuplicateInformationCallback extends FileAsyncHttpResponseHandler {

    final NotificationResponseHandler handler;
    /**
     * Needs at least four entries. Index 3 names the image, and indexes 1 and 2 form the body; for
     * example, {x, "Title", "Text", "9"} gives "Title : Text" with 9.jpg.
     */
    final String[] details;

    DuplicateInformationCallback(NotificationResponseHandler handler, Context context, String[] details) {
        super(context);
        this.handler = handler;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.manager.getApplicationContext(), file, details[3]+".jpg");
        handler.manager.showNotification("",details[1]+" : "+details[2], handler.manager.getFileStreamPath(details[3]+".jpg").getPath(), "information", -1);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // Retry the image download without the "www." prefix
        NetworkRequests.getText(120*1000, handler.preferences.getString(handler.manager.getString(R.string.get_image_information_),"").replace("www.","")+details[3]+".jpg", new DuplicateInformationFallbackCallback(this, handler.manager.getApplicationContext()));
    }

}
