/*
 * Validates a sign-in form shown in a dialog over the opportunity details screen, posts the
 * credentials to a sign-in URL read from app preferences, and applies the JSON reply. onClick
 * checks the fields, builds the login from an optional account spinner prefix plus the typed
 * email, starts a timeout owned by the fragment and sends the request. The response handler shares
 * the fragment's timedOut, requestPending and responseReceived flags with that timeout, and drops
 * any reply that arrives after timedOut is set. On success the user data is saved through the
 * fragment and the details screen is rebuilt as a new fragment.
 */
package app.opportunity.ui;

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
import belvitra.localizer.activities.OpportunityDetails;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views of one open login dialog, and the response handler reaches them through this
 * instance, so one listener belongs to one dialog.
 */
class LoginClickListener implements View.OnClickListener
{
    LoginClickListener(OpportunityDetailsFragment fragment, EditText emailField, EditText passwordField, Spinner accountSpinner, LinearLayout formLayout, Animation loginAnimation, Dialog dialog, Animation shakeAnimation)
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

        // Old errors are cleared first so that only the error from this click stays visible.
        this.emailField.setError(null);
        this.passwordField.setError(null);
        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        userLogin = this.emailField.getText().toString().trim();
        userPassword = this.passwordField.getText().toString();

        editText = null;
        errorFound = 0;
        // The checks run in order and the first failing one wins, so at most one field gets an
        // error and focus; an empty email with a short password marks only the email.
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
            // Length is counted on the untrimmed string, so "ab cd ef" (8 characters with its
            // spaces) passes.
            this.passwordField.setError(this.fragment.getString(R.string.error_too_short_password));
            editText = this.passwordField;
            errorFound = 1;
        }

        // editText is non-null here because every branch that sets errorFound also sets it.
        if (errorFound != 0)
            editText.requestFocus();
        else
        {
            // With the spinner visible and an item selected, the trimmed item goes in front of the
            // login, so item " EU " and email "user1" give "EUuser1". If the spinner is visible
            // with nothing selected, or INVISIBLE, the login becomes empty; only GONE keeps the
            // email alone.
            if (this.accountSpinner.getVisibility() == View.VISIBLE && this.accountSpinner.getSelectedItem() != null)
                userLogin = this.accountSpinner.getSelectedItem().toString().trim() + userLogin;
            else if (this.accountSpinner.getVisibility() != View.GONE)
                userLogin = "";

            // The animation starts before the connectivity check, so it also runs when the offline
            // dialog is shown instead.
            this.formLayout.startAnimation(this.loginAnimation);

            RequestParams requestParams = new RequestParams();
            requestParams.put("locale", this.fragment.locale);
            // The stored user_id is sent, or 0 when none is stored.
            requestParams.put("user_id", this.fragment.userPreferences.getInt("user_id", 0));
            requestParams.put("user_login", userLogin);
            requestParams.put("user_password", userPassword);

            // The anonymous handler can only capture effectively final locals.
            final String login = userLogin;
            final String password = userPassword;

            if (this.fragment.networkChecker.isConnected())
            {
                // The dialog cannot be dismissed while waiting; the failure path and the JSON
                // error path make it cancelable again.
                this.dialog.setCancelable(false);
                this.fragment.startTimeout();
                // The URL is the app preference keyed by the sign_in_ string resource, or "" when
                // that preference is absent.
                NetworkRequests.postData(120000, this.fragment.appPreferences.getString(this.fragment.getString(R.string.sign_in_), ""), requestParams, new JsonHttpResponseHandler()
                {
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        // Once the timeout has fired it owns the UI, so a late failure changes
                        // nothing.
                        if (LoginClickListener.this.fragment.timedOut) {
                            return;
                        }
                        LoginClickListener.this.fragment.timeoutThread.interrupt();
                        LoginClickListener.this.fragment.requestPending = false;
                        LoginClickListener.this.fragment.responseReceived = true;
                        LoginClickListener.this.dialog.setCancelable(true);
                        Toast.makeText(LoginClickListener.this.fragment.getActivity(), LoginClickListener.this.fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        // Both structured failure variants go through the string variant, so every
                        // failure shares the timeout check and the toast.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }

                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
                    {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }

                    public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                    {
                        if (LoginClickListener.this.fragment.timedOut) {
                            return;
                        }
                        LoginClickListener.this.fragment.timeoutThread.interrupt();
                        LoginClickListener.this.fragment.requestPending = false;
                        LoginClickListener.this.fragment.responseReceived = true;

                        // The bookkeeping above runs even when the user has left the details
                        // screen; the reply itself is applied only while "opportunity_details" is
                        // the current tag.
                        if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                            return;
                        }
                        try
                        {
                            // The reply must be an array whose first object has a "message" key;
                            // an empty array or a missing key ends in the catch below.
                            JSONObject jsonObject = response.getJSONObject(0);
                            String loginResultMessage = jsonObject.getString("message");

                            // A known failure message shakes the form and marks the matching
                            // field, keeping the dialog open for another try.
                            if (loginResultMessage.equals("account_not_exist"))
                            {
                                LoginClickListener.this.formLayout.startAnimation(LoginClickListener.this.shakeAnimation);
                                LoginClickListener.this.emailField.setError(LoginClickListener.this.fragment.getString(R.string.error_account_not_exist));
                                LoginClickListener.this.emailField.requestFocus();
                                return;
                            }
                            if (loginResultMessage.equals("wrong_password"))
                            {
                                LoginClickListener.this.formLayout.startAnimation(LoginClickListener.this.shakeAnimation);
                                LoginClickListener.this.passwordField.setError(LoginClickListener.this.fragment.getString(R.string.error_wrong_password));
                                LoginClickListener.this.passwordField.requestFocus();
                                return;
                            }
                            if (loginResultMessage.equals("success"))
                            {

                                // Values are written one at a time, so a key missing further down
                                // throws after the earlier ones are already saved.
                                LoginClickListener.this.fragment.putUserInt(jsonObject.getInt("user_id"), "user_id");
                                LoginClickListener.this.fragment.putUserString(login, "user_login");
                                LoginClickListener.this.fragment.putUserString(jsonObject.getString("user_identity"), "user_identity");
                                LoginClickListener.this.fragment.putUserString(jsonObject.getString("user_avatar"), "user_avatar");
                                LoginClickListener.this.fragment.putUserString(jsonObject.getString("user_photo"), "user_photo");

                                LoginClickListener.this.fragment.putUserString(jsonObject.getString("user_country_name"), "user_country_name");
                                LoginClickListener.this.fragment.putUserInt(jsonObject.getInt("user_country_id"), "user_country_id");

                                LoginClickListener.this.fragment.putUserInt(jsonObject.getInt("user_last_id_group_notification"), "user_last_id_group_notification");

                                // The password is stored only as the value PasswordHash.make
                                // returns, not as typed.
                                LoginClickListener.this.fragment.putUserString(PasswordHash.make(password), "user_password");
                                // currentUserId is read back from userPreferences, not from the
                                // response, so it matches what putUserInt stored.
                                LoginClickListener.this.fragment.currentUserId = LoginClickListener.this.fragment.userPreferences.getInt("user_id", 0);


                                LoginClickListener.this.dialog.dismiss();


                                // A fresh fragment is built with the same opportunity id plus the
                                // list position, message and suggestion held in
                                // OpportunityDetails, and is swapped in under the same tag.
                                Fragment detailsFragment = new OpportunityDetailsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("id", LoginClickListener.this.fragment.opportunityId);
                                bundle.putInt("position", OpportunityDetails.listPosition);
                                bundle.putString("message_for_user", OpportunityDetails.messageForUser);
                                bundle.putString("suggestion_for_user", OpportunityDetails.suggestionForUser);
                                detailsFragment.setArguments(bundle);
                                LoginClickListener.this.fragment.replaceFragment(detailsFragment, "opportunity_details");
                            }
                        } catch (JSONException ignored) {
                            // A malformed reply ends here: the dialog becomes cancelable again and
                            // the generic error is shown.
                            LoginClickListener.this.dialog.setCancelable(true);
                            Toast.makeText(LoginClickListener.this.fragment.getActivity(), LoginClickListener.this.fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }});
            }
            else
                this.fragment.showTimeoutDialog();
        }
    }

    final OpportunityDetailsFragment fragment;
    final EditText emailField;
    final EditText passwordField;
    final Spinner accountSpinner;
    final LinearLayout formLayout;
    final Animation loginAnimation;
    final Dialog dialog;
    final Animation shakeAnimation;
}
