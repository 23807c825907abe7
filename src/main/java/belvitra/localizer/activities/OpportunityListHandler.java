/*
 * Turns one page of opportunity JSON into OpportunityItem rows in the activity's opportunity list,
 * and manages paging and retry for it. Unlike the other list handlers, it parses each entry inside
 * its own try, so one bad entry is skipped rather than ending the page. After parsing, it
 * refreshes the adapter and empty view, then marks the list complete or advances opportunityPage
 * by 50. onFailure shows a toast and starts an OpportunityRetryTimer, which reuses this handler's
 * filter, coordinates and refresh flag for the next request.
 */
package belvitra.localizer.activities;

import android.view.View;
import android.widget.Toast;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import models.OpportunityItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OpportunityListHandler extends JsonHttpResponseHandler {
    final ViewListActivityNew outer;

    /**
     * Filter, coordinates and refresh are not read here. OpportunityRetryTimer reads them to
     * repeat the same query.
     */
    final String filter;

    final double latitude;

    final double longitude;

    final boolean refresh;

    OpportunityListHandler(final ViewListActivityNew outer, final String filter,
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
            final Header[] headers, final String s,
            final Throwable throwable) {
        Toast.makeText(this.outer, this.outer.getString(R.string.please_wait_a_little), Toast.LENGTH_SHORT).show();
        // Retries after 4000 ms. Each failure starts one further timer.
        new OpportunityRetryTimer(this, 4000, 1000).start();
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final JSONArray array) {
        // A closed activity drops the response before any shared state is touched.
        if (outer.activityClosed) {
            return;
        }
        // Loading flags are reset before isFinishing is checked, so they are cleared even when no
        // UI update follows.
        outer.loadingThread.interrupt();
        outer.isRequestInProgress = false;
        outer.responseReceived = true;

        if (outer.isFinishing()) {
            return;
        }

        // Offset 0 means a first load or refresh, so the old items are replaced and the list
        // returns to the top.
        if (outer.opportunityPage == 0) {
            outer.opportunityRecycler.scrollToPosition(0);
            outer.opportunities.clear();
        }

        try {

            for (int i = 0; i < array.length(); i++) {

                final JSONObject object = array.getJSONObject(i);

                // A missing or ill-typed field skips only this entry, and the loop continues. Only
                // a non-object entry, raised by getJSONObject above, reaches the outer catch and
                // ends the loop.
                try {
                final int id = object.getInt("id");
                final String countryCode = object.getString("country");
                final String displayName = object.getString("name");
                final String type = object.getString("type");
                final String description = object.getString("description");
                final String image = object.getString("main_media");
                final String video = object.getString("video_thumbnail");
                final String mapIcon = object.getString("map_icon");
                final String seen = object.getString("already_seen");

                // The "opportunity" tag is added only after all fields parse, so skipped entries
                // add no tag.
                outer.categoryNames.add("opportunity");
                final OpportunityItem item = new OpportunityItem(id, countryCode,
                        type, displayName, description, image, video, mapIcon, seen);
                outer.opportunities.add(item);
                } catch (JSONException itemException) {
                }
            }

            outer.opportunityAdapter.notifyDataSetChanged();
            outer.moreOpportunityLoading.setVisibility(View.GONE);
            outer.contentLoading = false;
            outer.opportunityRefresh.setRefreshing(false);

            if (outer.opportunityAdapter.getItemCount() == 0) {
                outer.opportunityEmptyView.setVisibility(View.VISIBLE);
            } else {
                outer.opportunityEmptyView.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // Reached only for a non-object entry. Items before it are kept and the indicators are
            // reset, but the empty view is not updated.
            outer.opportunityAdapter.notifyDataSetChanged();
            outer.moreOpportunityLoading.setVisibility(View.GONE);
            outer.contentLoading = false;
            outer.opportunityRefresh.setRefreshing(false);
        }

        // The length counts raw entries, including skipped ones. So a page of 50 with 3 bad
        // entries shows 47 new items and still moves opportunityPage from 0 to 50, while a page of
        // 30 sets opportunityAllLoaded.
        if ((array.length() == 0) || ((array.length() > 0) && (array.length() % 50 != 0))) {
            outer.opportunityAllLoaded = true;
            return;
        }

        outer.opportunityPage += 50;
    }
}
