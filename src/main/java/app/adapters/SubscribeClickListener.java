/*
 * Handles taps on an ad row's subscribe button. With no stored login it only broadcasts a request
 * to log in. Otherwise the button's content description says whether the row is subscribed, and a
 * POST with the user id and the ad's author id goes to the subscribe or unsubscribe URL read from
 * the adapter's app preferences. The reply is handled by SubscribeResponseHandler or
 * UnsubscribeResponseHandler, while the adapter's timeout watcher runs alongside the request.
 */
package app.adapters;

import android.content.Intent;
import android.view.View;

import belvitra.localizer.R;

import app.util.NetworkRequests;
import com.loopj.android.http.RequestParams;
import models.SmallAd;

/**
 * Keeps the adapter, the bound holder and the ad so the response handlers can reach the adapter's
 * context, preferences and timeout fields and update this row. A new instance is attached on each
 * bind, so it carries the ad bound to the holder at that moment.
 */
class SubscribeClickListener implements View.OnClickListener {
    final TalvaTecListAdapter adapter;
    final TalvaTecListAdapter.AdViewHolder holder;
    final SmallAd ad;

    SubscribeClickListener(TalvaTecListAdapter adapter, TalvaTecListAdapter.AdViewHolder holder, SmallAd talvaTec) {
        this.adapter = adapter;
        this.holder = holder;
        ad = talvaTec;
    }

    @Override
    public void onClick(View v) {
        // An empty or absent user_login means nobody is logged in. No request is sent; prompting
        // for login is left to whatever receives the broadcast.
        if (adapter.userPrefs.getString("user_login", "").equals("")) {
            Intent subscribeIntent = new Intent();
            subscribeIntent.setAction("small_ad_request_login_to_subscribe");
            adapter.context.sendBroadcast(subscribeIntent);
        } else {
            // The content description doubles as the row's state. The holder constructor,
            // onBindViewHolder and the response handlers set it; a value other than the two tested
            // here makes the tap do nothing.
            if (holder.subscribeButton.getContentDescription().toString().equals("subscribe")) {
                // Falls back to 0 when no user_id is stored.
                int user_id = adapter.userPrefs.getInt("user_id", 0);

                RequestParams params = new RequestParams();
                params.put("user_id", user_id);
                params.put("author_id", ad.getAuthorId());
                if (adapter.networkChecker.isConnected()) {
                    // Disabling first stops a second tap from sending a duplicate request while
                    // this one is pending.
                    holder.subscribeButton.setEnabled(false);
                    // Runs before the request is sent so the watcher is already counting when a
                    // fast reply arrives.
                    adapter.startTimeoutThread();
                    NetworkRequests.postData(120000, adapter.appPrefs.getString(adapter.context.getString(R.string.to_subscribe_), ""), params, new SubscribeResponseHandler(this));
                } else {
                    // Offline, nothing is sent and the adapter's timeout dialog appears at once.
                    adapter.showTimeoutDialog();
                }
            } else if (holder.subscribeButton.getContentDescription().toString().equals("subscribe_off")) {
                int user_id = adapter.userPrefs.getInt("user_id", 0);

                RequestParams params = new RequestParams();
                params.put("user_id", user_id);
                params.put("author_id", ad.getAuthorId());
                if (adapter.networkChecker.isConnected()) {
                    holder.subscribeButton.setEnabled(false);
                    adapter.startTimeoutThread();
                    NetworkRequests.postData(120000, adapter.appPrefs.getString(adapter.context.getString(R.string.to_subscribe_off_), ""), params, new UnsubscribeResponseHandler(this));
                } else {
                    adapter.showTimeoutDialog();
                }
            }
        }
    }
}
