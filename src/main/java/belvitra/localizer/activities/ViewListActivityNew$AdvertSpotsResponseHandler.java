package belvitra.localizer.activities;

import android.widget.Toast;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import models.Advertisement;

/**
 * Appends one page of advertisement spots. A start id of 0 marks the first page, which resets the
 * list before adding.
 */
class ViewListActivityNew$AdvertSpotsResponseHandler extends JsonHttpResponseHandler {

    final String filter;

    final double latitude;

    final double longitude;

    final ViewListActivityNew viewList;

    ViewListActivityNew$AdvertSpotsResponseHandler(ViewListActivityNew viewListActivityNew, String s, double d, double d1) {
        super();
        viewList = viewListActivityNew;
        filter = s;
        latitude = d;
        longitude = d1;
    }

    @Override
    public void onFailure(int i, Header aheader[], String s, Throwable throwable) {
        // Shows a short toast and retries the same filter and coordinates after 4000 ms. No
        // attempt limit is kept here.
        Toast.makeText(viewList, viewList.getString(R.string.please_wait_a_little), 0).show();
        (new ViewListActivityNew$AdvertSpotsResponseHandler$AdvertSpotsRetryTimer(this, 4000L, 1000L)).start();
    }

    @Override
    public void onSuccess(int i, Header aheader[], JSONArray jsonarray) {
        // A closed activity returns before loadingThread or the flags are touched. A finishing one
        // resets the flags but skips the list.
        if (viewList.activityClosed)
        {
            return;
        }
        viewList.loadingThread.interrupt();
        viewList.isRequestInProgress = false;
        viewList.responseReceived = true;
        if (viewList.isFinishing())
        {
            return;
        }
        // First page: reset the list before adding the results
        if (viewList.advertisementStartId == 0)
        {
            // Only the first page clears; later pages append to what is already in
            // advertisingSpots.
            viewList.advertisementList.scrollToPosition(0);
            viewList.advertisingSpots.clear();
        }
        try
        {
            for (int index = 0; index < jsonarray.length(); index++)
            {
                JSONObject item = jsonarray.getJSONObject(index);
                String adder = item.getString("adder");
                String country = item.getString("country");
                int id = item.getInt("id");
                String name = item.getString("name");
                String type = item.getString("type");
                String mainMedia = item.getString("main_media");
                String videoThumbnail = item.getString("video_thumbnail");
                String advertText = item.getString("advert_text");
                int idOfPlaceAdder = item.getInt("id_of_place_adder");
                String mapIcon = item.getString("map_icon");
                int nbSeen = item.getInt("nb_seen");
                String alreadySeen = item.getString("already_seen");
                viewList.categoryNames.add("advertisment_spot");
                Advertisement advertisement = new Advertisement(adder, country, id, name, type, mainMedia, videoThumbnail, advertText, idOfPlaceAdder, mapIcon, nbSeen, alreadySeen);
                viewList.advertisingSpots.add(advertisement);
            }
            // The views are updated only if every item parsed.
            viewList.categoryModel.notifyDataSetChanged();
            viewList.adModel.notifyDataSetChanged();
            viewList.horizontalMoreAdvertisingLoading.setVisibility(8);
            viewList.moreAdvertisingSpotLoading.setVisibility(8);
            viewList.contentLoading = false;
            viewList.advertisingSpotRefresh.setRefreshing(false);
            if (viewList.adModel.getItemCount() == 0)
            {
                viewList.advertisingSpotEmptyView.setVisibility(0);
            } else
            {
                viewList.advertisingSpotEmptyView.setVisibility(8);
            }
        }
        catch (JSONException e)
        {
        }
        // A full page of 50 items means more may follow; otherwise the list is complete
        if (jsonarray.length() != 0)
        {
            if (jsonarray.length() <= 0)
            {
                return;
            }
            // This runs after the catch, so even a response that failed to parse moves the page or
            // ends the list, based only on array length. For example, 50 items move the start id
            // from 50 to 100, while 37 or 0 items set advertisingSpotsEnd.
            if (jsonarray.length() % 50 == 0)
            {
                viewList.advertisementStartId = viewList.advertisementStartId + 50;
                return;
            }
        }
        viewList.advertisingSpotsEnd = true;
    }

}
