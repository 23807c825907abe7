/*
 * Handles the JSON reply to the map data request. Unless the timeout has already fired, it stops
 * the activity's timer; it then clears the cluster manager and refills it from the location,
 * opportunity and event arrays. A location or opportunity icon is looked for in app file storage,
 * then in the download directory, and otherwise fetched; when fetched, the icon callback adds the
 * marker later. A by_my_country item, taken while the stored focus latitude is still 0.0, gives
 * the point the camera centres on when GPS is off. timedOut, timerRunning, requestCompleted and
 * timeoutThread are shared with the activity's timer.
 */
package belvitra.localizer.activities;

import android.content.Context;
import android.location.LocationManager;
import android.widget.Toast;

import app.util.AppConfig;
import app.util.NetworkRequests;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import models.MapItem;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocationsResponseHandler extends JsonHttpResponseHandler{

    final MapsActivity mapsActivity;

    LocationsResponseHandler(MapsActivity mapsActivity){
        super();
        this.mapsActivity = mapsActivity;
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize){
        super.onProgress(bytesWritten, totalSize);
    }

    /**
     * If the timer has not fired yet, this stops its thread and sets the shared flags to mark the
     * request as done. The error toast shows in both cases.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
        if (!mapsActivity.timedOut){
            mapsActivity.timeoutThread.interrupt();
            mapsActivity.timerRunning = false;
            mapsActivity.requestCompleted = true;
        }
        Toast.makeText(mapsActivity, mapsActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    /**
     * The JSON-object failure variant hands off to the string variant, so both kinds of failure
     * follow one path.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
        onFailure(statusCode, headers, (String) null, throwable);
    }

    /**
     * A reply that arrives after the timeout is dropped. Otherwise the timer is stopped and the
     * flags are set before the finishing check, so the timer is halted even when the activity is
     * closing.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response){
        if (mapsActivity.timedOut) return;
        mapsActivity.timeoutThread.interrupt();
        mapsActivity.timerRunning = false;
        mapsActivity.requestCompleted = true;
        if (mapsActivity.isFinishing()) return;

        // Clearing first means a reload replaces the markers from this reply instead of adding to
        // the old ones.
        mapsActivity.clusterManager.clearItems();

        try{
            JSONObject mapObject;
            JSONArray mapArray;
            // A latitude of 0.0 means "no focus point yet"; the focus check in all three loops
            // tests against it.
            double focusLatitude = 0.0;
            double focusLongitude = 0.0;
            int focusCount = 0;

            // If the location, opportunity or event array is missing, JSONException jumps to the
            // catch, and any markers already added stay.
            mapArray = response.getJSONArray("location");

            for (int counter2 = 0; counter2 < mapArray.length(); counter2++){
                mapObject = mapArray.getJSONObject(counter2);
                int itemId = mapObject.getInt("id");
                double itemLatitude = mapObject.getDouble("location_latitude");
                double itemLongitude = mapObject.getDouble("location_longitude");

                // An item at exactly 0.0/0.0 counts as having no position and gets no marker.
                if (itemLatitude == 0.0 && itemLongitude == 0.0) continue;

                // Coordinates travel as text such as "48.85/2.35", which parseLatLng turns back
                // into a point. The icon callbacks carry this same string.
                String itemLatLngString = itemLatitude + "/" + itemLongitude;
                String itemName = mapObject.getString("name");
                String itemDescription = mapObject.getString("description");
                String iconName = mapObject.getString("map_icon");
                String mapPopulatingSetting = mapObject.getString("map_populating_setting");

                // A blank icon name gives a marker whose icon path is the raw name. Otherwise
                // <name>.jpg is used from app file storage, or else from DOWNLOAD_DIR_PATH. If
                // neither exists, an async download starts and its callback adds the marker when
                // the file arrives.
                if (!iconName.trim().equals("")){
                    if (!mapsActivity.getFileStreamPath(iconName + ".jpg").exists()){
                        // The marker path below joins DOWNLOAD_DIR_PATH to the name by plain
                        // concatenation, so that path must end with a separator to match this
                        // File.
                        File file = new File(AppConfig.DOWNLOAD_DIR_PATH, iconName + ".jpg");
                        if (!file.exists()){
                            // The URL is the base read from appSettings under the location icon
                            // key, with the icon name appended.
                            NetworkRequests.getText(120000, mapsActivity.appSettings.getString(mapsActivity.getString(R.string.get_icon_type_location_), "") + iconName,
                                    new LocationIconCallback(this, mapsActivity, iconName, itemId, itemName, itemLatLngString, itemDescription));
                        }
                        else mapsActivity.clusterManager.addItem(new MapItem("location", itemId, itemName, mapsActivity.parseLatLng(itemLatLngString),
                            itemDescription, AppConfig.DOWNLOAD_DIR_PATH + iconName + ".jpg"));
                    }
                    else mapsActivity.clusterManager.addItem(new MapItem("location", itemId, itemName, mapsActivity.parseLatLng(itemLatLngString),
                            itemDescription, mapsActivity.getFileStreamPath(iconName + ".jpg").getPath()));
                }
                else mapsActivity.clusterManager.addItem(new MapItem("location", itemId, itemName, mapsActivity.parseLatLng(itemLatLngString),
                        itemDescription, iconName));

                // Remember the first item to center the map on
                if (mapPopulatingSetting.equals("by_my_country") && focusLatitude == 0.0){
                    // The test is latitude == 0.0, so a focus item on the equator does not fill
                    // the slot; a later by_my_country item replaces it and focusCount rises again.
                    focusCount++;
                    focusLatitude = itemLatitude;
                    focusLongitude = itemLongitude;
                }
            }

            // Opportunities follow the same skip, icon and focus rules as locations. They use the
            // opportunity icon key and a MapItem form that takes type before name and has no
            // description.
            mapArray = response.getJSONArray("opportunity");

            for (int counter2 = 0; counter2 < mapArray.length(); counter2++){
                mapObject = mapArray.getJSONObject(counter2);
                int itemId = mapObject.getInt("id");
                double itemLatitude = mapObject.getDouble("location_latitude");
                double itemLongitude = mapObject.getDouble("location_longitude");

                if (itemLatitude == 0.0 && itemLongitude == 0.0) continue;

                String itemLatLngString = itemLatitude + "/" + itemLongitude;
                String itemType = mapObject.getString("type");
                String itemName = mapObject.getString("name");
                String iconName = mapObject.getString("map_icon");
                String mapPopulatingSetting = mapObject.getString("map_populating_setting");

                if (!iconName.trim().equals("")){
                    if (!mapsActivity.getFileStreamPath(iconName + ".jpg").exists()){
                        File file = new File(AppConfig.DOWNLOAD_DIR_PATH, iconName + ".jpg");
                        if (!file.exists()){
                            NetworkRequests.getText(120000, mapsActivity.appSettings.getString(mapsActivity.getString(R.string.get_icon_tpe_opportunity_), "") + iconName,
                                    new OpportunityIconCallback(this, mapsActivity, iconName, itemId, itemLatLngString, itemType, itemName));
                        }
                        else mapsActivity.clusterManager.addItem(new MapItem("opportunity", itemId, mapsActivity.parseLatLng(itemLatLngString),
                            itemType, itemName, AppConfig.DOWNLOAD_DIR_PATH + iconName + ".jpg"));
                    }
                    else mapsActivity.clusterManager.addItem(new MapItem("opportunity", itemId, mapsActivity.parseLatLng(itemLatLngString),
                            itemType, itemName, mapsActivity.getFileStreamPath(iconName + ".jpg").getPath()));
                }
                else mapsActivity.clusterManager.addItem(new MapItem("opportunity", itemId, mapsActivity.parseLatLng(itemLatLngString),
                            itemType, itemName, iconName));

                if (mapPopulatingSetting.equals("by_my_country") && focusLatitude == 0.0){
                    focusCount++;
                    focusLatitude = itemLatitude;
                    focusLongitude = itemLongitude;
                }
            }

            // Events download no icon. Each marker carries the main media path, a colour and a
            // two-line day label.
            mapArray = response.getJSONArray("event");

            for (int counter2 = 0; counter2 < mapArray.length(); counter2++){
                mapObject = mapArray.getJSONObject(counter2);
                int itemId = mapObject.getInt("id");
                double itemLatitude = mapObject.getDouble("location_latitude");
                double itemLongitude = mapObject.getDouble("location_longitude");

                if (itemLatitude == 0.0 && itemLongitude == 0.0) continue;

                String itemLatLngString = itemLatitude + "/" + itemLongitude;
                String itemName = mapObject.getString("name");
                String itemType = mapObject.getString("type");
                String itemColor = mapObject.getString("color");
                String itemMediaPath = mapObject.getString("main_media");
                String date = mapObject.getString("start_date");
                // start_date is split on '-'. Part 1 is a month from 1 to 12 and indexes months at
                // month - 1; part 2 is the day. Example: parts "03" and "07" give months[2] and
                // "07".
                String[] components = date.split("-");
                String day;

                // With the "fr" locale the day comes first ("07" above months[2]); any other
                // locale puts the month first.
                if (mapsActivity.localeCode.equals("fr")) day = components[2] + "\n" + mapsActivity.months[Integer.parseInt(components[1]) - 1];
                else day = mapsActivity.months[Integer.parseInt(components[1]) - 1] + "\n" + components[2];

                String mapPopulatingSetting = mapObject.getString("map_populating_setting");

                mapsActivity.clusterManager.addItem(new MapItem("event", itemId, mapsActivity.parseLatLng(itemLatLngString),
                    itemType, itemName, itemMediaPath, day, itemColor));

                if (mapPopulatingSetting.equals("by_my_country") && focusLatitude == 0.0){
                    focusCount++;
                    focusLatitude = itemLatitude;
                    focusLongitude = itemLongitude;
                }
            }

            // This is reached only after all three arrays parse: the loading text slides away and
            // the location service is fetched for the GPS check.
            mapsActivity.loadingText.startAnimation(mapsActivity.translateDown);
            mapsActivity.locationManager = (LocationManager)mapsActivity.getSystemService(Context.LOCATION_SERVICE);

            // cluster() regroups the markers added above; icons still downloading appear later
            // through their callbacks.
            mapsActivity.clusterManager.cluster();

            // With GPS on, the camera goes to the user. Otherwise it goes to the focus point and
            // count, which stay at 0.0/0.0 and 0 when no by_my_country item was taken.
            if (mapsActivity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) mapsActivity.focusCameraOnUser();
            else mapsActivity.focusCameraOn(focusLatitude, focusLongitude, focusCount);
            mapsActivity.animateCamera = true;
        }
        catch (JSONException e){
            // On a parse error the loading text still slides away and the markers added so far are
            // clustered before the error toast.
            mapsActivity.loadingText.startAnimation(mapsActivity.translateDown);
            mapsActivity.clusterManager.cluster();
            Toast.makeText(mapsActivity, mapsActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

}
