/*
 * Turns one page of place JSON into PlaceItem rows in the activity's place list, and manages
 * paging and retry for that list. onSuccess replaces or extends outer.places, tags each item as
 * "place" in the shared categoryNames list and updates the adapter and empty view. It then marks
 * the list complete or advances placePage by 50. onFailure shows a toast and starts a
 * PlaceRetryTimer, which reuses this handler's filter, coordinates and refresh flag to repeat the
 * request.
 */
package belvitra.localizer.activities;

import android.view.View;
import android.widget.Toast;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import models.PlaceItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlaceListHandler extends JsonHttpResponseHandler {
    final ViewListActivityNew outer;

    /**
     * These four fields are not read here; PlaceRetryTimer reads them to issue the same query
     * again.
     */
    final String filter;

    final double latitude;

    final double longitude;

    final boolean refresh;

    PlaceListHandler(final ViewListActivityNew outer, final String filter,
                            final double latitude, final double longitude, final boolean refresh) {
        super();
        this.outer = outer;

        this.filter = filter;
        this.latitude = latitude;
        this.longitude = longitude;
        this.refresh = refresh;
    }

    @Override
    public void onFailure(final int statusCode,
            final Header[] headers, final String responseString,
            final Throwable throwable) {
        Toast.makeText(this.outer, this.outer.getString(R.string.please_wait_a_little), Toast.LENGTH_SHORT).show();
        // Retries after 4000 ms. Every failed attempt schedules one more.
        new PlaceRetryTimer(this, 4000, 1000).start();
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final JSONArray array) {
        // If the activity is closed, the response is discarded before any state changes.
        if (outer.activityClosed) {
            return;
        }
        // Flags are cleared ahead of the isFinishing check, so a finishing activity is not left
        // with a request marked as running.
        outer.loadingThread.interrupt();
        outer.isRequestInProgress = false;
        outer.responseReceived = true;

        if (outer.isFinishing()) {
            return;
        }

        // Offset 0 marks a first load or refresh: the old places are replaced and the list scrolls
        // to the top.
        if (outer.placePage == 0) {
            outer.placeRecycler.scrollToPosition(0);
            outer.places.clear();
        }

        try {

            for (int i = 0; i < array.length(); i++) {

                final JSONObject object = array.getJSONObject(i);

                final int id = object.getInt("id");
                final String countryCode = object.getString("country");
                final String displayName = object.getString("name");
                final String type = object.getString("type");
                final String description = object.getString("description");
                final String image = object.getString("main_media");
                final String video = object.getString("video_thumbnail");
                final String mapIcon = object.getString("map_icon");
                final String seen = object.getString("already_seen");

                // One "place" tag is appended per parsed item, in the list that the other handlers
                // also append to.
                outer.categoryNames.add("place");
                final PlaceItem item = new PlaceItem(id, countryCode,
                        type, displayName, description, image, video, mapIcon, seen);
                outer.places.add(item);
            }

            outer.placeAdapter.notifyDataSetChanged();
            outer.morePlaceLoading.setVisibility(View.GONE);
            outer.contentLoading = false;
            outer.placeRefresh.setRefreshing(false);

            if (outer.placeAdapter.getItemCount() == 0) {
                outer.placeEmptyView.setVisibility(View.VISIBLE);
            } else {
                outer.placeEmptyView.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // A malformed entry ends the loop. Earlier places stay in the list and the indicators
            // are reset, but the empty view is not updated.
            outer.placeAdapter.notifyDataSetChanged();
            outer.morePlaceLoading.setVisibility(View.GONE);
            outer.contentLoading = false;
            outer.placeRefresh.setRefreshing(false);
        }

        // A short page ends paging. For example, 0 or 12 entries set placeAllLoaded, while exactly
        // 50 moves placePage from 0 to 50 for the next request.
        if ((array.length() == 0) || ((array.length() > 0) && (array.length() % 50 != 0))) {
            outer.placeAllLoaded = true;
            return;
        }

        outer.placePage += 50;
    }
}
