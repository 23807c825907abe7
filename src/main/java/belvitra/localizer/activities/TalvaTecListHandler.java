/*
 * Turns one page of small-ad JSON into SmallAd rows in the activity's small-ad list, and manages
 * paging and retry for that list. onSuccess replaces or extends outer.smallAds, tags each item as
 * "small_ads" in the shared categoryNames list and updates the adapter and empty view. It then
 * marks the list complete or advances smallAdPage by 50. onFailure shows a toast and starts a
 * TalvaTecRetryTimer, which reloads the ads with this handler's refresh flag.
 */
package belvitra.localizer.activities;

import android.view.View;
import android.widget.Toast;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import models.SmallAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TalvaTecListHandler extends JsonHttpResponseHandler {
    final ViewListActivityNew outer;

    /**
     * Read only by TalvaTecRetryTimer, so the retried load keeps the same refresh mode.
     */
    final boolean refresh;

    TalvaTecListHandler(final ViewListActivityNew outer, final boolean refresh) {
        super();
        this.outer = outer;
        this.refresh = refresh;
    }

    @Override
    public void onFailure(final int statusCode,
            final Header[] headers, final String s,
            final Throwable throwable) {
        Toast.makeText(outer, this.outer.getString(R.string.please_wait_a_little), Toast.LENGTH_SHORT).show();
        // Retries after 4000 ms. Each failure starts another timer, so attempts repeat for as long
        // as requests fail.
        new TalvaTecRetryTimer(this, 4000, 1000).start();
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final JSONArray array) {
        // A closed activity drops the response before anything shared is modified.
        if (outer.activityClosed) {
            return;
        }

        // The in-flight flags are reset before the isFinishing check, so they are cleared even
        // when the UI is not updated.
        outer.loadingThread.interrupt();
        outer.isRequestInProgress = false;
        outer.responseReceived = true;

        if (outer.isFinishing()) {
            return;
        }

        // Offset 0 means a first load or refresh: old ads are removed and the list scrolls back to
        // the top.
        if (outer.smallAdPage == 0) {
            outer.talvaTecRecycler.scrollToPosition(0);
            outer.smallAds.clear();
        }

        try {

            for (int i = 0; i < array.length(); i++) {

                final JSONObject object = array.getJSONObject(i);

                final int id = object.getInt("id");
                final String country = object.getString("country");
                // author_id is read as an int, so a value that cannot be converted ends the loop
                // through the catch below.
                final int authorId = object.getInt("author_id");
                final String authorPhoto = object.getString("author_photo");
                final String displayName = object.getString("author_name");
                final String type = object.getString("type");
                final String description = object.getString("description");
                final String image = object.getString("image");
                final String thumbnail = object.getString("video_thumbnail");
                final String phone = object.getString("telephone");
                final String subscribed = object.getString("subscribed");
                final String seen = object.getString("already_seen");

                outer.categoryNames.add("small_ads");
                // The constructor takes phone before image and thumbnail, unlike the order in
                // which the fields are read above.
                final SmallAd item = new SmallAd(id, country,
                        authorId, authorPhoto, displayName,
                        type, description, phone, image, thumbnail, subscribed, seen);
                outer.smallAds.add(item);
            }

            outer.smallAdAdapter.notifyDataSetChanged();
            outer.moreTalvaTecLoading.setVisibility(View.GONE);
            outer.contentLoading = false;
            outer.smallAdRefresh.setRefreshing(false);

            if (outer.smallAdAdapter.getItemCount() == 0) {
                outer.smallAdEmptyView.setVisibility(View.VISIBLE);
            } else {
                outer.smallAdEmptyView.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // A malformed entry stops the loop. Earlier ads are kept and the indicators are reset,
            // but the empty view is not updated.
            outer.smallAdAdapter.notifyDataSetChanged();
            outer.moreTalvaTecLoading.setVisibility(View.GONE);
            outer.contentLoading = false;
            outer.smallAdRefresh.setRefreshing(false);
        }

        // A page that is not a multiple of 50 ends paging. For example, 49 entries set
        // smallAdAllLoaded, while exactly 50 moves smallAdPage from 0 to 50.
        if ((array.length() == 0) || (array.length() > 0) && (array.length() % 50 != 0)) {
            outer.smallAdAllLoaded = true;
            return;
        }

        outer.smallAdPage += 50;
    }
}
