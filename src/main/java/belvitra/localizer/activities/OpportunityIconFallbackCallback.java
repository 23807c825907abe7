/*
 * Makes the last attempt at an opportunity icon, started when OpportunityIconCallback fails. It
 * reads all item data back through that callback. On success it saves the icon and adds the
 * opportunity marker. A failure is ignored, so the item stays off the map for this load.
 */
package belvitra.localizer.activities;

import android.content.Context;

import app.util.ImageUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import models.MapItem;

import java.io.File;

import cz.msebera.android.httpclient.Header;

class OpportunityIconFallbackCallback extends FileAsyncHttpResponseHandler{

    final OpportunityIconCallback opportunityIconCallback;

    OpportunityIconFallbackCallback(OpportunityIconCallback opportunityIconCallback, Context context){
        super(context);
        this.opportunityIconCallback = opportunityIconCallback;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file){
        return;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file){
        // Stops before saving anything when the activity is finishing.
        if (opportunityIconCallback.locationsHandler.mapsActivity.isFinishing()) return;
        ImageUtils.saveBitmapFile(opportunityIconCallback.locationsHandler.mapsActivity, file, opportunityIconCallback.iconName + ".jpg");
        // This builds the same marker as the first callback's success path, so either download
        // route yields an identical opportunity item.
        opportunityIconCallback.locationsHandler.mapsActivity.clusterManager.addItem(new MapItem("opportunity", opportunityIconCallback.itemId,
            opportunityIconCallback.locationsHandler.mapsActivity.parseLatLng(opportunityIconCallback.latLngText), opportunityIconCallback.itemType,
            opportunityIconCallback.itemName, opportunityIconCallback.locationsHandler.mapsActivity.getFileStreamPath(opportunityIconCallback.iconName + ".jpg").getPath()));
    }

}
