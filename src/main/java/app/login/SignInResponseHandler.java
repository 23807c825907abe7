/*
 * Handles the JSON array returned by the sign-in request that SignInClickListener starts, reaching
 * the form, dialog and fragment through that listener. A reply is acted on only if the fragment's
 * timeout has not fired. It then stops the timer and, if the event details screen is still
 * current, reads the message in the first object. Error messages mark the matching field, while
 * success stores the account data and reopens the event details screen with a new fragment.
 */
package app.login;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import belvitra.localizer.R;
import belvitra.localizer.activities.EventDetails;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.PasswordHash;

class SignInResponseHandler extends JsonHttpResponseHandler {

    final SignInClickListener clickListener;
    /**
     * The login and password sent with the request, kept so that the saved account matches what
     * was submitted.
     */
    final String login, password;

    SignInResponseHandler(SignInClickListener clickListener, String login, String password) {
        this.clickListener = clickListener;
        this.login = login;
        this.password = password;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        Toast.makeText(clickListener.fragment.getActivity(), clickListener.fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        if (clickListener.fragment.timedOut) {
            // The timeout has already occurred, ignore the response
            return;
        }

        // Interrupt the timeout thread to stop it
        clickListener.fragment.timeoutThread.interrupt();
        clickListener.fragment.timerRunning = false;
        clickListener.fragment.timerStopped = true;

        // The timer has already been stopped when the user has moved to another screen; only the
        // UI work is skipped.
        if (!EventDetails.currentFragment.equals("event_details")) {
            return;
        }

        try {
            // An empty array or a missing key makes these getters throw JSONException, which is
            // handled below.
            JSONObject result = response.getJSONObject(0);

            String message = result.getString("message");

            // A message matching none of the three values leaves the form unchanged.
            if (message.equals("account_not_exist")) {
                clickListener.layout.startAnimation(clickListener.errorAnimation);
                clickListener.emailInput.setError(clickListener.fragment.getString(R.string.error_account_not_exist));
                clickListener.emailInput.requestFocus();
            } else if (message.equals("wrong_password")) {
                clickListener.layout.startAnimation(clickListener.errorAnimation);
                clickListener.passwordInput.setError(clickListener.fragment.getString(R.string.error_wrong_password));
                clickListener.passwordInput.requestFocus();
            } else if (message.equals("success")) {
                // We log the user
                clickListener.fragment.saveUserInt(result.getInt("user_id"), "user_id");
                // The stored login is the one that was sent, including any spinner prefix.
                clickListener.fragment.saveUserString(login, "user_login");
                clickListener.fragment.saveUserString(result.getString("user_identity"), "user_identity");
                clickListener.fragment.saveUserString(result.getString("user_avatar"), "user_avatar");
                clickListener.fragment.saveUserString(result.getString("user_photo"), "user_photo");
                clickListener.fragment.saveUserString(result.getString("user_country_name"), "user_country_name");
                clickListener.fragment.saveUserInt(result.getInt("user_country_id"), "user_country_id");
                clickListener.fragment.saveUserInt(result.getInt("user_last_id_group_notification"), "user_last_id_group_notification");
                // The password is saved only after passing through PasswordHash.make, not as
                // typed.
                clickListener.fragment.saveUserString(PasswordHash.make(password), "user_password");

                // userId is read back from userPreferences, defaulting to 0, rather than taken
                // from the reply.
                clickListener.fragment.userId = clickListener.fragment.userPreferences.getInt("user_id", 0);

                clickListener.dialog.dismiss();

                // A new fragment, built from the id and messages held in EventDetails, is opened
                // under the event_details tag.
                Fragment detailsFragment = new EventDetailsFragment();

                Bundle args = new Bundle();
                args.putInt("id", EventDetails.elementId);
                args.putString("message_for_user", EventDetails.messageForUser);
                args.putString("suggestion_for_user", EventDetails.suggestionForUser);

                detailsFragment.setArguments(args);

                clickListener.fragment.openFragment(detailsFragment, "event_details");
            }
        } catch (JSONException e) {
            // The click listener made the dialog non-cancelable before posting, so it is released
            // here before the error toast.
            clickListener.dialog.setCancelable(true);
            Toast.makeText(clickListener.fragment.getActivity(), clickListener.fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }
}
