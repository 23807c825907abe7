package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

/**
 * classe che estende FileAsyncHttpResponseHandler.
 * gestisce l'immagine della pubblicita' e mostra la notifica corrispondente
 */
class AdvertisementSpotCallback extends FileAsyncHttpResponseHandler {
    final JobNotificationResponseHandler handler;
    final String imageId;
    final String fileBaseName;
    /**
     * Split message fields; only lengths 5 and 7 lead to a notification, and any other length just
     * saves the image.
     */
    final String[] parts;

    AdvertisementSpotCallback(JobNotificationResponseHandler handler, Context context, String imageId, String fileBaseName, String[] parts) {
        super(context);
        this.handler = handler;
        this.imageId = imageId;
        this.fileBaseName = fileBaseName;
        this.parts = parts;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // download failed: retry with the address without "www."
        NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_advertising_), "").replace("www.", "") + imageId + ".jpg", new AdvertisingSpotFallbackImageCallback(this, handler.service.getApplicationContext()));

    }

    //save the downloaded image and show the notification
    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        // save the image
        ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file, fileBaseName + ".jpg");

        if (parts.length == 5) {
            // A blank parts[2] (after trim) gives an empty title and the generic advertising text
            // as body; otherwise that text is the title and parts[2] the body.
            if (parts[2].trim().equals(""))
                handler.service.showNotification("", handler.service.getString(R.string.an_advertising_might_interest), handler.service.getFileStreamPath(fileBaseName + ".jpg").getPath(), "advertisment_spot", -1);
            else
                handler.service.showNotification(handler.service.getString(R.string.an_advertising_might_interest), parts[2], handler.service.getFileStreamPath(fileBaseName + ".jpg").getPath(), "advertisment_spot", -1);

        } else if (parts.length == 7) {

            // Here parts[2] is put before the has-added sentence and parts[4] is the body; if
            // parts[4] is blank, that sentence becomes the body under an empty title.
            if (parts[4].trim().equals("")) {
                handler.service.showNotification("", parts[2] + " " + handler.service.getString(R.string.has_added) + " 1 " + handler.service.getString(R.string.new_advertisment_spot), handler.service.getFileStreamPath(fileBaseName + ".jpg").getPath(), "advertisment_spot", -1);
            } else
                handler.service.showNotification(parts[2] + " " + handler.service.getString(R.string.has_added) + " 1 " + handler.service.getString(R.string.new_advertisment_spot), parts[4], handler.service.getFileStreamPath(fileBaseName + ".jpg").getPath(), "advertisment_spot", -1);


        }


    }

}
