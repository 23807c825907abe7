/*
 * Handles the server's reply to the purchase request that LoginResponseCallback sends when a
 * sign-in finishes with the action "buy". It reaches the activity through
 * responseCallback.clickListener.activity. On either outcome it resets the activity's shared
 * request state (timeout thread, loading, responseReceived) and dismisses the progress dialog it
 * was given. It then shows an error toast or opens MessagesActivity with the product's author as
 * the contact.
 */
package belvitra.localizer.fragments.fragments_product;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import belvitra.localizer.R;
import belvitra.localizer.activities.MessagesActivity;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

class BuyResponseCallback extends JsonHttpResponseHandler {
    final LoginResponseCallback responseCallback;
    final ProgressDialog progressDialog;

    BuyResponseCallback(LoginResponseCallback loginResponseCallback, ProgressDialog progressDialogB) {
        this.responseCallback = loginResponseCallback;
        this.progressDialog = progressDialogB;
    }

    @Override
    public void onFailure(int statuseCode, Header[] headers, String res,
                               Throwable t) {
        /*a problem occured*/
        if (responseCallback.clickListener.activity.timedOut) return;
        // A reply that arrives after the timeout handler has fired is dropped, because the timeout
        // dialog is already showing. Otherwise the watcher thread is stopped and the flags are
        // cleared, so a later beginRequest can arm a fresh timeout.
        responseCallback.clickListener.activity.timeoutThread.interrupt();
        responseCallback.clickListener.activity.loading = false;
        responseCallback.clickListener.activity.responseReceived = true;
        // The flags are reset before the finishing check, so loading is cleared even for a closing
        // activity and a later beginRequest is not skipped.
        if (responseCallback.clickListener.activity.isFinishing()) return;
        progressDialog.dismiss();
        Toast.makeText(responseCallback.clickListener.activity, responseCallback.clickListener.activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(int statuseCode, Header[] headers, Throwable t, JSONObject res) {
        // The failure overloads that carry a JSON body drop it and forward to the string variant,
        // so all three failure paths take the same steps.
        onFailure(statuseCode, headers, (String) null, t);
    }

    @Override
    public void onFailure(int statuseCode, Header[] headers, Throwable t, JSONArray res) {
        onFailure(statuseCode, headers, (String) null, t);
    }

    @Override
    public void onSuccess(int statuseCode, Header[] headers,
                               JSONArray jsonArray) {
        /*checking for tha activity is active*/
        if (responseCallback.clickListener.activity.timedOut) return;
        responseCallback.clickListener.activity.timeoutThread.interrupt();
        responseCallback.clickListener.activity.loading = false;
        responseCallback.clickListener.activity.responseReceived = true;
        /*checking if the activity is destroyed*/
        if (responseCallback.clickListener.activity.isFinishing()) return;
        /*hide progress dialog*/
        progressDialog.dismiss();
        /*starting the message activity*/
        Intent messageActivity = new Intent(responseCallback.clickListener.activity, MessagesActivity.class);
        // The author's name goes under the contact_avatar key, the same way the activity's own buy
        // handler fills this intent.
        messageActivity.putExtra("contact_id", responseCallback.clickListener.activity.authorId);
        messageActivity.putExtra("contact_photo", responseCallback.clickListener.activity.authorPhoto);
        messageActivity.putExtra("contact_avatar", responseCallback.clickListener.activity.authorName);
        /*starting the messages activity*/
        responseCallback.clickListener.activity.startActivity(messageActivity);
    }
}
