/*
 * Turns one page of event JSON from the server into EventItem rows in the activity's event list,
 * and drives paging and retry for that list. onSuccess adds the page to outer.events and tags each
 * item in the activity's shared categoryNames list. It then refreshes the adapter and empty view,
 * and either marks the list complete or advances eventPage by 50. onFailure shows a toast and
 * starts a DelayedRetryTimer that is given this handler.
 */
package belvitra.localizer.activities;

import android.view.View;
import android.widget.Toast;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import models.EventItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventListHandler extends JsonHttpResponseHandler {
    final ViewListActivityNew outer;

    /**
     * None of these four fields is read in this class; they travel with the handler into the retry
     * timer that onFailure starts.
     */
    final String filter;

    final double latitude;

    final double longitude;

    final boolean refresh;

    EventListHandler(final ViewListActivityNew outer, final String filter,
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
        // Starts a DelayedRetryTimer with a 4000 ms span and a 1000 ms tick. Each failure starts a
        // new timer of its own.
        Toast.makeText(this.outer, this.outer.getString(R.string.please_wait_a_little), Toast.LENGTH_SHORT).show();
        new DelayedRetryTimer(this, 4000, 1000).start();
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final JSONArray array) {
        // Once the activity is closed, the response is dropped before any shared flag or list is
        // touched.
        if (outer.activityClosed) {
            return;
        }
        // The in-flight flags are reset before the isFinishing check, so they are cleared even
        // when the activity is finishing and no UI update follows.
        outer.loadingThread.interrupt();
        outer.isRequestInProgress = false;
        outer.responseReceived = true;
        if (outer.isFinishing()) {
            return;
        }

        // Offset 0 means a first load or a refresh, so the old items are replaced rather than
        // appended, and the list scrolls back to the top.
        if (outer.eventPage == 0) {
            outer.eventRecycler.scrollToPosition(0);
            outer.events.clear();
        }

        try {

            for (int i = 0; i < array.length(); i++) {

                final JSONObject object = array.getJSONObject(i);

                final int id = object.getInt("id");
                final String countryId = object.getString("country");
                final String date = object.getString("start_date");
                final String type = object.getString("type");
                final String title = object.getString("name");
                final String image = object.getString("main_media");
                final String thumbnail = object.getString("video_thumbnail");
                final String seen = object.getString("already_seen");

                // One "event" tag is appended for each parsed item, in the same categoryNames list
                // the other list handlers append to.
                outer.categoryNames.add("event");
                final EventItem item = new EventItem(id, countryId,
                        outer.formatEventDate(date), type, title, image, thumbnail, seen);
                outer.events.add(item);
            }

            outer.eventAdapter.notifyDataSetChanged();
            outer.moreEventLoading.setVisibility(View.GONE);
            outer.contentLoading = false;
            outer.eventRefresh.setRefreshing(false);

            if (outer.eventAdapter.getItemCount() == 0) {
                outer.eventEmptyView.setVisibility(View.VISIBLE);
            } else {
                outer.eventEmptyView.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // A malformed entry ends the loop early. Items parsed before it stay in the list and
            // later ones are dropped. The indicators are still reset, but the empty view is left
            // as it was.
            outer.eventAdapter.notifyDataSetChanged();
            outer.moreEventLoading.setVisibility(View.GONE);
            outer.contentLoading = false;
            outer.eventRefresh.setRefreshing(false);
        }

        // A page that is not a full multiple of 50 ends paging. For example, 37 or 0 entries set
        // eventAllLoaded, while 50 moves eventPage from 0 to 50 for the next request. && binds
        // tighter than ||, so this reads as "empty, or not a multiple of 50".
        if ((array.length() == 0) || (array.length() > 0) && (array.length() % 50 != 0)) {
            outer.eventAllLoaded = true;
            return;
        }

        outer.eventPage += 50;
    }
}
