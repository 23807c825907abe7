package belvitra.localizer.activities;

import android.content.Context;

import app.util.ImageUtils;
import app.util.NetworkRequests;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import models.MapItem;

import java.io.File;

import cz.msebera.android.httpclient.Header;

class OpportunityIconCallback extends FileAsyncHttpResponseHandler{

    final LocationsResponseHandler locationsHandler;
    final String iconName;
    final int itemId;
    final String latLngText;
    final String itemType;
    final String itemName;

    OpportunityIconCallback(LocationsResponseHandler locationsHandler, Context context, String iconName, int itemId, String latLngText, String itemType, String itemName){
        super(context);
        this.locationsHandler = locationsHandler;
        this.iconName = iconName;
        this.itemId = itemId;
        this.latLngText = latLngText;
        this.itemType = itemType;
        this.itemName = itemName;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file){
        // Retry the download with "www." removed from the base URL
        NetworkRequests.getText(120000, locationsHandler.mapsActivity.appSettings.getString(locationsHandler.mapsActivity.getString(R.string.get_icon_tpe_opportunity_), "").replace("www.", "") + iconName,
                new OpportunityIconFallbackCallback(this, locationsHandler.mapsActivity));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file){
        // A finishing activity gets neither a saved file nor a new marker.
        if (locationsHandler.mapsActivity.isFinishing()) return;
        ImageUtils.saveBitmapFile(locationsHandler.mapsActivity, file, iconName + ".jpg");
        // The icon path comes from getFileStreamPath, using the same name that was just saved.
        locationsHandler.mapsActivity.clusterManager.addItem(new MapItem("opportunity", itemId,
                locationsHandler.mapsActivity.parseLatLng(latLngText), itemType, itemName, locationsHandler.mapsActivity.getFileStreamPath(iconName + ".jpg").getPath()));
    }

}
