/*
 * Handles the JSON-array reply to the sign-in request that SignInClickListener posts, and reaches
 * the activity, dialog and form widgets through that listener. Once the activity is marked
 * cancelled, a reply is ignored. Otherwise the loading state is cleared first, and then the
 * "message" of the first array element picks an outcome. The account and password errors mark the
 * matching input. Success saves the user's profile through the activity, dismisses the dialog and
 * reopens OnlineShopDetailsActivity with the shop details. A malformed reply or a transport
 * failure shows the generic error toast.
 */
package belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop;

import android.content.Intent;
import android.widget.Toast;

import belvitra.localizer.R;
import belvitra.localizer.activities.OnlineShopDetails;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.PasswordHash;

class SignInCallback extends JsonHttpResponseHandler {
    final SignInClickListener clickListener;
    /**
     * The login as it was sent, with any phone-code prefix, and the password exactly as typed.
     */
    final String userLogin, userPassword;

    SignInCallback(SignInClickListener clickListener, String userLogin, String userPassword) {

        this.clickListener = clickListener;
        this.userLogin = userLogin;
        this.userPassword = userPassword;

    }

    /**
     * Any transport or HTTP failure only shows the generic error toast, and none of the activity
     * fields that onSuccess updates are touched here.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {

        Toast.makeText(clickListener.activity, clickListener.activity.getString(R.string.error), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

        // A cancelled activity gets no update at all, not even the loading reset below.
        if (clickListener.activity.cancelled)
            return;

        // The loading state is reset before the isFinishing check, so an activity that is closing
        // still records that the reply arrived.
        clickListener.activity.loadingThread.interrupt();
        clickListener.activity.loading = false;
        clickListener.activity.responseReceived = true;

        if (clickListener.activity.isFinishing())
            return;

        try {

            // Only element 0 is read. An empty array, a non-object element or a missing "message"
            // throws JSONException, which lands in the catch below.
            JSONObject responseObject = response.getJSONObject(0);
            String responseMessage = responseObject.getString("message");

            // A message other than the three handled here changes nothing on screen.
            if (responseMessage.equals("account_not_exist")) {

                clickListener.formLayout.startAnimation(clickListener.errorAnimation);
                clickListener.emailInput.setError(clickListener.activity.getString(R.string.error_account_not_exist));
                clickListener.emailInput.requestFocus();

            } else if (responseMessage.equals("wrong_password")) {

                clickListener.formLayout.startAnimation(clickListener.errorAnimation);
                clickListener.passwordInput.setError(clickListener.activity.getString(R.string.error_wrong_password));
                clickListener.passwordInput.requestFocus();

            } else if (responseMessage.equals("success")) {

                // Each field is read and saved in turn, so a missing key throws after the earlier
                // saves have already run, and the dialog then stays open.
                clickListener.activity.saveUserInt(responseObject.getInt("user_id"), "user_id");
                clickListener.activity.saveUserString(userLogin, "user_login");
                clickListener.activity.saveUserString(responseObject.getString("user_identity"), "user_identity");
                clickListener.activity.saveUserString(responseObject.getString("user_avatar"), "user_avatar");
                clickListener.activity.saveUserString(responseObject.getString("user_photo"), "user_photo");
                clickListener.activity.saveUserString(responseObject.getString("user_country_name"), "user_country_name");
                clickListener.activity.saveUserInt(responseObject.getInt("user_country_id"), "user_country_id");
                clickListener.activity.saveUserInt(responseObject.getInt("user_last_id_group_notification"), "user_last_id_group_notification");
                // What is saved under "user_password" is the value PasswordHash.make returns for
                // the typed password.
                clickListener.activity.saveUserString(PasswordHash.make(userPassword), "user_password");
                clickListener.activity.userRole = clickListener.activity.userPreferences.getInt("user_id", 0);

                clickListener.dialog.dismiss();

                // The extras come from static fields of OnlineShopDetails. The new screen is
                // started for result with request code 1000, and the current activity is finished
                // right after.
                Intent intent = new Intent(clickListener.activity, OnlineShopDetailsActivity.class);
                intent.putExtra("id", OnlineShopDetails.elementId);
                intent.putExtra("position", OnlineShopDetails.listPosition);
                intent.putExtra("message_for_user", OnlineShopDetails.messageForUser);
                intent.putExtra("suggestion_for_user", OnlineShopDetails.suggestionForUser);
                clickListener.activity.startActivityForResult(intent, 1000);
                clickListener.activity.finish();

            }

        } catch (JSONException ignored) {
            // The click listener made the dialog non-cancelable before sending, so it is made
            // cancelable again here to let the user leave it.
            clickListener.formLayout.startAnimation(clickListener.errorAnimation);
            clickListener.dialog.setCancelable(true);
            Toast.makeText(clickListener.activity, clickListener.activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

    }
}
