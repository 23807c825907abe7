package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class OnlineShopNotificationHandler extends FileAsyncHttpResponseHandler {

    final NotificationResponseHandler responseHandler;
    /**
     * Remote image name, used only when the retry address is built.
     */
    final String imageId;
    /**
     * Saved file name without extension. Both saving and getFileStreamPath add .jpg, so the
     * notification points at the copy saved here.
     */
    final String imageName;
    final String[] details;


    OnlineShopNotificationHandler(NotificationResponseHandler responseHandler, Context context, String imageId,
                                  String imageName, String[] details) {

        // The library uses the context for the temporary file the response is written to.
        super(context);
        this.responseHandler = responseHandler;
        this.imageId = imageId;
        this.imageName = imageName;
        this.details = details;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

        ImageUtils.saveBitmapFile(responseHandler.service.getApplicationContext(), file, imageName + ".jpg");

        // With five entries the title is fixed and only details[2] is read.
        if (details.length == 5) {
            responseHandler.service.showNotification(
                    responseHandler.service.getString(R.string.an_online_shop_might_interest),
                    details[2], responseHandler.service.getFileStreamPath(imageName + ".jpg").getPath(),
                    "online_shop", -1);
        }
        else if (details.length == 7) {
            // Example with seven entries where details[1] is A and details[2] is B: the title
            // reads A B, then has_added, then 1, then new_online_shop, and details[4] becomes the
            // text. Lengths other than 5 or 7 post nothing.
            responseHandler.service.showNotification(details[1] + " " + details[2] + " " + responseHandler.service.getString(R.string.has_added) +
                            " 1 "+ responseHandler.service.getString(R.string.new_online_shop),
                    details[4], responseHandler.service.getFileStreamPath(imageName + ".jpg").getPath(),
                    "online_shop", -1);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

        NetworkRequests.getText(120000,
                responseHandler.preferences.getString(responseHandler.service.getString(R.string.get_image_online_shop_), "").
                        replace("www.", "") + imageId + ".jpg", new OnlineShopNotificationFallback(this, responseHandler.service.getApplicationContext()));
    }
}
