/*
 * Downloads a place image, saves it under imageName plus .jpg and posts a place notification with
 * an empty title. Its body is values[1], values[2] and expire_soon joined by spaces. A failed
 * download is retried once with a PlaceExpireSoonImageSuccess that receives this handler.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class PlaceImageResponseHandler extends FileAsyncHttpResponseHandler {

    final String imageName;
    final String[] values;
    final NotificationResponseHandler handler;

    PlaceImageResponseHandler(NotificationResponseHandler handler, Context context, String imageName, String[] values) {
        super(context);
        this.handler = handler;
        this.imageName = imageName;
        this.values = values;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        String url = handler.preferences.getString(handler.owner.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg";
        NetworkRequests.getText(120000, url,
                new PlaceExpireSoonImageSuccess(this, handler.owner.getApplicationContext()));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(handler.owner.getApplicationContext(), file, imageName + ".jpg");
        // values must hold at least three entries because values[1] and values[2] are read.
        handler.owner.showNotification("",
                values[1] + " " + values[2] + " " + handler.owner.getString(R.string.expire_soon), handler.owner.getFileStreamPath(imageName + ".jpg").getPath(),
                "place", -1);
    }
}
