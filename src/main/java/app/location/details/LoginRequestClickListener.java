/*
 * Checks the login dialog's fields, builds the login (optionally prefixed from the account
 * spinner) and posts it with the locale and stored user_id to the sign-in URL kept in app
 * preferences. The response handler shares the fragment's loading state (timedOut, loadingThread,
 * loadingActive, responseReceived) with the fragment's loading timer, which is started just before
 * the post. A "success" reply stores the returned profile and a hash of the password in user
 * preferences, closes the dialog and reopens the details screen for the same place.
 * "account_not_exist" or "wrong_password" marks the matching field and shakes the form.
 */
package app.location.details;

/*
 * Sign-in button of LocationDetailsFragment's login dialog, written from its caller
 * (LocationDetailsFragment.showLoginRequest) and its twin app.opportunity.ui.LoginClickListener.
 */

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.NetworkRequests;
import app.util.PasswordHash;

import belvitra.localizer.R;
import belvitra.localizer.activities.LocationDetails;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginRequestClickListener implements View.OnClickListener
{
    /**
     * Keeps the dialog's views and animations; the click handler and the response callbacks below
     * read and mark these same views.
     */
    LoginRequestClickListener(LocationDetailsFragment fragment, EditText emailField, EditText passwordField, Spinner accountSpinner, LinearLayout formLayout, Animation loginAnimation, Dialog dialog, Animation shakeAnimation)
    {
        this.fragment = fragment;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.accountSpinner = accountSpinner;
        this.formLayout = formLayout;
        this.loginAnimation = loginAnimation;
        this.dialog = dialog;
        this.shakeAnimation = shakeAnimation;
    }

    public void onClick(View view)
    {
        String userLogin;
        String userPassword;

        EditText editText;
        int errorFound;

        // Errors from an earlier click are cleared first, so only what this click finds stays
        // shown.
        this.emailField.setError(null);
        this.passwordField.setError(null);
        // The login is trimmed but the password is not, so leading and trailing spaces belong to
        // the password and count towards its length.
        userLogin = this.emailField.getText().toString().trim();
        userPassword = this.passwordField.getText().toString();

        editText = null;
        errorFound = 0;
        // Checks run in order and stop at the first failure, so at most one field gets an error.
        // An empty login with a short password marks only the login. A password of "abc" plus five
        // spaces is eight characters and passes, because only the emptiness test trims it; any
        // seven characters fail the last check.
        if (userLogin.trim().equals(""))
        {
            this.emailField.setError(this.fragment.getString(R.string.error_empty_email));
            editText = this.emailField;
            errorFound = 1;
        }
        else if (userPassword.trim().equals(""))
        {
            this.passwordField.setError(this.fragment.getString(R.string.error_empty_password));
            editText = this.passwordField;
            errorFound = 1;
        }
        else if (userPassword.contains("*"))
        {
            this.passwordField.setError(this.fragment.getString(R.string.error_no_allowed_character));
            editText = this.passwordField;
            errorFound = 1;
        }
        else if (userPassword.length() < 8)
        {
            this.passwordField.setError(this.fragment.getString(R.string.error_too_short_password));
            editText = this.passwordField;
            errorFound = 1;
        }

        // editText is set whenever errorFound is 1, because each failing branch also picks the
        // field to focus.
        if (errorFound != 0)
            editText.requestFocus();
        else
        {
            // With the spinner visible and an item chosen, the item's trimmed text goes in front
            // of the login: item " ab " and login "cd" give "abcd". A visible spinner with nothing
            // chosen, or an invisible one, sends an empty login. Only a GONE spinner leaves the
            // typed login as it is.
            if (this.accountSpinner.getVisibility() == View.VISIBLE && this.accountSpinner.getSelectedItem() != null)
                userLogin = this.accountSpinner.getSelectedItem().toString().trim() + userLogin;
            else if (this.accountSpinner.getVisibility() != View.GONE)
                userLogin = "";

            // The animation starts before the connectivity check, so it also plays when no request
            // is sent.
            this.formLayout.startAnimation(this.loginAnimation);

            RequestParams requestParams = new RequestParams();
            requestParams.put("locale", this.fragment.locale);
            requestParams.put("user_id", this.fragment.userPreferences.getInt("user_id", 0));
            requestParams.put("user_login", userLogin);
            requestParams.put("user_password", userPassword);

            // Final copies let the anonymous handler use the values chosen above when the reply
            // arrives.
            final String login = userLogin;
            final String password = userPassword;

            if (this.fragment.networkChecker.isConnected())
            {
                // The dialog cannot be dismissed while the request is pending, and both handlers
                // make it cancelable again. The request timeout is 120000 ms, two minutes, and the
                // URL is empty if nothing is stored under the sign_in_ key.
                this.dialog.setCancelable(false);
                this.fragment.startLoadingTimer();
                NetworkRequests.postData(120000, this.fragment.appPreferences.getString(this.fragment.getString(R.string.sign_in_), ""), requestParams, new JsonHttpResponseHandler()
                {
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        LoginRequestClickListener.this.dialog.setCancelable(true);
                        Toast.makeText(LoginRequestClickListener.this.fragment.getActivity(), LoginRequestClickListener.this.fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                    {
                        LoginRequestClickListener.this.dialog.setCancelable(true);
                        // A reply that comes after the fragment has flagged a timeout is dropped.
                        // Otherwise the timer thread is interrupted and the flags are set so the
                        // fragment treats the request as answered.
                        if (LoginRequestClickListener.this.fragment.timedOut) {
                            return;
                        }
                        LoginRequestClickListener.this.fragment.loadingThread.interrupt();
                        LoginRequestClickListener.this.fragment.loadingActive = false;
                        LoginRequestClickListener.this.fragment.responseReceived = true;

                        // If the activity has moved to another screen, this one is not updated.
                        if (!LocationDetails.currentFragment.equals("location_details")) {
                            return;
                        }
                        try
                        {
                            // Only the first element of the reply is read; an empty array or a
                            // missing "message" ends in the JSONException branch.
                            JSONObject jsonObject = response.getJSONObject(0);
                            String loginResultMessage = jsonObject.getString("message");

                            // An unrecognised message changes nothing, and the dialog stays open
                            // and cancelable.
                            if (loginResultMessage.equals("account_not_exist"))
                            {
                                LoginRequestClickListener.this.formLayout.startAnimation(LoginRequestClickListener.this.shakeAnimation);
                                LoginRequestClickListener.this.emailField.setError(LoginRequestClickListener.this.fragment.getString(R.string.error_account_not_exist));
                                LoginRequestClickListener.this.emailField.requestFocus();
                                return;
                            }
                            if (loginResultMessage.equals("wrong_password"))
                            {
                                LoginRequestClickListener.this.formLayout.startAnimation(LoginRequestClickListener.this.shakeAnimation);
                                LoginRequestClickListener.this.passwordField.setError(LoginRequestClickListener.this.fragment.getString(R.string.error_wrong_password));
                                LoginRequestClickListener.this.passwordField.requestFocus();
                                return;
                            }
                            if (loginResultMessage.equals("success"))
                            {
                                LoginRequestClickListener.this.fragment.saveUserInt(jsonObject.getInt("user_id"), "user_id");
                                LoginRequestClickListener.this.fragment.saveUserString(login, "user_login");
                                LoginRequestClickListener.this.fragment.saveUserString(jsonObject.getString("user_identity"), "user_identity");
                                LoginRequestClickListener.this.fragment.saveUserString(jsonObject.getString("user_avatar"), "user_avatar");
                                LoginRequestClickListener.this.fragment.saveUserString(jsonObject.getString("user_photo"), "user_photo");

                                LoginRequestClickListener.this.fragment.saveUserString(jsonObject.getString("user_country_name"), "user_country_name");
                                LoginRequestClickListener.this.fragment.saveUserInt(jsonObject.getInt("user_country_id"), "user_country_id");

                                LoginRequestClickListener.this.fragment.saveUserInt(jsonObject.getInt("user_last_id_group_notification"), "user_last_id_group_notification");

                                // Only PasswordHash.make of the password is saved here, not the
                                // typed text; userId is then read back from the preference just
                                // written.
                                LoginRequestClickListener.this.fragment.saveUserString(PasswordHash.make(password), "user_password");
                                LoginRequestClickListener.this.fragment.userId = LoginRequestClickListener.this.fragment.userPreferences.getInt("user_id", 0);

                                LoginRequestClickListener.this.dialog.dismiss();

                                // The details screen is rebuilt for the same place id, with the
                                // activity's current user message and suggestion, so it reopens in
                                // the signed-in state.
                                Fragment detailsFragment = new LocationDetailsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("id", LoginRequestClickListener.this.fragment.placeId);
                                bundle.putString("message_for_user", LocationDetails.messageForUser);
                                bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                                detailsFragment.setArguments(bundle);
                                LoginRequestClickListener.this.fragment.openFragment(detailsFragment, "location_details");
                            }
                        } catch (JSONException ignored) {
                            // Any missing key in a success reply also ends here; saves already
                            // made before that key are not undone in this code.
                            LoginRequestClickListener.this.formLayout.startAnimation(LoginRequestClickListener.this.shakeAnimation);
                            Toast.makeText(LoginRequestClickListener.this.fragment.getActivity(), LoginRequestClickListener.this.fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }});
            }
            else
                this.fragment.showTimeoutDialog();
        }
    }

    /**
     * Set once in the constructor and reached by the response handler through
     * LoginRequestClickListener.this.
     */
    final LocationDetailsFragment fragment;
    final EditText emailField;
    final EditText passwordField;
    final Spinner accountSpinner;
    final LinearLayout formLayout;
    final Animation loginAnimation;
    final Dialog dialog;
    final Animation shakeAnimation;
}
