/*
 * Turns one page of online shop JSON into OnlineShopItem rows in the activity's shop list, and
 * manages paging and retry for that list. onSuccess replaces or extends outer.onlineShopItems,
 * tags each item as "online_shop" in the shared categoryNames list and updates the adapter and
 * empty view. It then marks the list complete or advances onlineShopPage by 50. onFailure shows a
 * toast and starts an OnlineShopRetryTimer, which later calls loadOnlineShops with this handler's
 * refresh flag.
 */
package belvitra.localizer.activities;

import android.view.View;
import android.widget.Toast;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import models.OnlineShopItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OnlineShopListHandler extends JsonHttpResponseHandler {
    final ViewListActivityNew outer;

    /**
     * Read only by OnlineShopRetryTimer, so the retried load uses the same refresh mode.
     */
    final boolean refresh;

    OnlineShopListHandler(final ViewListActivityNew outer, final boolean refresh) {
        super();
        this.outer = outer;
        this.refresh = refresh;
    }

    @Override
    public void onFailure(final int statusCode,
            final Header[] headers, final String s,
            final Throwable throwable) {
        Toast.makeText(this.outer, this.outer.getString(R.string.please_wait_a_little), Toast.LENGTH_SHORT).show();
        // After 4000 ms the timer reloads the list. Every failure schedules one more attempt, so
        // retries continue for as long as the requests fail.
        new OnlineShopRetryTimer(this, 4000, 1000).start();
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers,
            final JSONArray array) {
        // A closed activity drops the response before any state is changed.
        if (outer.activityClosed) {
            return;
        }

        // Flags are cleared ahead of the isFinishing check, so a finishing activity does not keep
        // a request marked as in progress.
        outer.loadingThread.interrupt();
        outer.isRequestInProgress = false;
        outer.responseReceived = true;

        if (outer.isFinishing()) {
            return;
        }

        // Offset 0 marks a first load or refresh: the old shops are replaced and the list scrolls
        // back to the top.
        if (outer.onlineShopPage == 0) {
            outer.onlineShopRecycler.scrollToPosition(0);
            outer.onlineShopItems.clear();
        }

        try {

            for (int i = 0; i < array.length(); i++) {

                final JSONObject object = array.getJSONObject(i);

                final int id = object.getInt("id");
                final String countryCode = object.getString("country");
                final String type = object.getString("type");
                final String name = object.getString("name");
                final String image = object.getString("main_media");
                final String seen = object.getString("already_seen");

                outer.categoryNames.add("online_shop");
                final OnlineShopItem item = new OnlineShopItem(id, countryCode,
                        type, name, image, seen);
                outer.onlineShopItems.add(item);
            }

            outer.onlineShopAdapter.notifyDataSetChanged();
            outer.moreOnlineShopLoading.setVisibility(View.GONE);
            outer.contentLoading = false;
            outer.onlineShopRefresh.setRefreshing(false);

            if (outer.onlineShopAdapter.getItemCount() == 0) {
                outer.onlineShopEmptyView.setVisibility(View.VISIBLE);
            } else {
                outer.onlineShopEmptyView.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // A malformed entry stops the loop. Shops parsed before it are kept and the indicators
            // are reset, but the empty view is not updated.
            outer.onlineShopAdapter.notifyDataSetChanged();
            outer.moreOnlineShopLoading.setVisibility(View.GONE);
            outer.contentLoading = false;
            outer.onlineShopRefresh.setRefreshing(false);
        }

        // A page shorter than a multiple of 50 means the server has no more. For example, 20
        // entries set onlineShopAllLoaded, while exactly 50 moves the offset from 0 to 50.
        if ((array.length() == 0) || ((array.length() > 0) && (array.length() % 50 != 0))) {
            outer.onlineShopAllLoaded = true;
            return;
        }

        outer.onlineShopPage += 50;
    }
}
