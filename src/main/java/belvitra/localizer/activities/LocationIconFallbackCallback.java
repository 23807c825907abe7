/*
 * Makes the second and last attempt at a location icon, after LocationIconCallback fails. It reads
 * every item field back through that first callback. On success it saves the icon and adds the
 * same location marker. A failure is ignored, so that item gets no marker in this load.
 */
package belvitra.localizer.activities;

import android.content.Context;

import app.util.ImageUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import models.MapItem;

import java.io.File;

import cz.msebera.android.httpclient.Header;

class LocationIconFallbackCallback extends FileAsyncHttpResponseHandler{

    final LocationIconCallback locationIconCallback;

    LocationIconFallbackCallback(LocationIconCallback locationIconCallback, Context context){
        super(context);
        this.locationIconCallback = locationIconCallback;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file){
        return;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file){
        // Nothing is saved or added once the activity is finishing.
        if (locationIconCallback.locationsHandler.mapsActivity.isFinishing()) return;
        // The icon is saved under the same name that the locations handler checks with
        // getFileStreamPath, so a later load finds it locally.
        ImageUtils.saveBitmapFile(locationIconCallback.locationsHandler.mapsActivity, file, locationIconCallback.iconName + ".jpg");
        locationIconCallback.locationsHandler.mapsActivity.clusterManager.addItem(new MapItem("location", locationIconCallback.itemId,
            locationIconCallback.itemName, locationIconCallback.locationsHandler.mapsActivity.parseLatLng(locationIconCallback.latLngText),
            locationIconCallback.itemDescription, locationIconCallback.locationsHandler.mapsActivity.getFileStreamPath(locationIconCallback.iconName + ".jpg").getPath()));
    }

}
