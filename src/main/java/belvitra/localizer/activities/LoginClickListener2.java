/*
 * Validates the email and password typed into the login dialog, then posts a sign-in request whose
 * reply is handled by LoginResponseCallback. The callback reads this listener's fields (the
 * dialog, layout, animations, action and original request intent), so they must be the ones the
 * dialog was built with. A click only starts the request, and the results arrive later through the
 * callback.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import belvitra.localizer.R;

import com.loopj.android.http.RequestParams;

import app.util.NetworkRequests;

class LoginClickListener2 implements View.OnClickListener {

    final ViewListActivityNew viewListActivity;
    final EditText emailInput;
    final EditText passwordInput;
    final Spinner countryCodeSpinner;
    final LinearLayout loginLayout;
    final Animation loadingAnimation;
    final Dialog loginDialog;
    final Animation shakeAnimation;
    /**
     * Names what to open after a successful login. LoginResponseCallback compares it against fixed
     * strings, and an unmatched value opens nothing.
     */
    final String action;
    final Intent requestIntent;

    LoginClickListener2(ViewListActivityNew viewListActivity, EditText emailInput, EditText passwordInput, Spinner countryCodeSpinner, LinearLayout loginLayout, Animation loadingAnimation, Dialog loginDialog, Animation shakeAnimation, String action, Intent requestIntent) {
        this.viewListActivity = viewListActivity;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.countryCodeSpinner = countryCodeSpinner;
        this.loginLayout = loginLayout;
        this.loadingAnimation = loadingAnimation;
        this.loginDialog = loginDialog;
        this.shakeAnimation = shakeAnimation;
        this.action = action;
        this.requestIntent=requestIntent;
    }

    @Override
    public void onClick(View v) {

        // Clears errors left by an earlier attempt so that only the current checks show.
        emailInput.setError(null);
        passwordInput.setError(null);


        // Store values at the time of the login attempt.
        String email = emailInput.getText().toString().trim();
        // Unlike the email, the password is not trimmed, so surrounding spaces are sent; the blank
        // check below only tests a trimmed copy.
        String password = passwordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The checks form one chain, so only the first failure is reported. For example, with
        // email "a" and password "abc" the email passes and the password fails the length check
        // with the too-short message.
        if (email.trim().equals("")) {
            emailInput.setError(viewListActivity.getString(R.string.error_empty_email));
            focusView = emailInput;
            cancel = true;
        } else if (password.trim().equals("")) {
            passwordInput.setError(viewListActivity.getString(R.string.error_empty_password));
            focusView = passwordInput;
            cancel = true;
        } else if (password.contains("*")) {
            passwordInput.setError(viewListActivity.getString(R.string.error_no_allowed_character));
            focusView = passwordInput;
            cancel = true;
        } else if (password.length() < 8) {
            passwordInput.setError(viewListActivity.getString(R.string.error_too_short_password));
            focusView = passwordInput;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();

        } else {

            // A visible spinner with a selection prefixes its value to the login, so "+33" and
            // "612345678" give "+33612345678". A spinner that is not GONE but is INVISIBLE or has
            // no selection empties the login instead.
            if (countryCodeSpinner.getVisibility() == View.VISIBLE && countryCodeSpinner.getSelectedItem() != null) {

                email = countryCodeSpinner.getSelectedItem().toString().trim() + email;
            } else if (countryCodeSpinner.getVisibility() != View.GONE) {

                email = "";

            }

            loginLayout.startAnimation(loadingAnimation);

            RequestParams requestParams = new RequestParams();

            requestParams.put("locale", viewListActivity.locale);
            requestParams.put("user_id", viewListActivity.userPreferences.getInt("user_id", 0));
            requestParams.put("locale", viewListActivity.locale);
            requestParams.put("user_login", email);
            requestParams.put("user_password", password);


            // The callback stores this login, with any country prefix applied, and later saves it
            // as user_login.
            final String finalEmail = email;
            final String finalPassword = password;
            if (viewListActivity.networkChecker.isConnected()) {
                // The dialog cannot be dismissed while the request runs; the callback's failure
                // path makes it cancelable again.
                loginDialog.setCancelable(false);

                viewListActivity.startLoading();

                // The sign-in URL is read from appPreferences under a key taken from a string
                // resource, with an empty default if it is unset.
                NetworkRequests.postData(120000, viewListActivity.appPreferences.getString(viewListActivity
                        .getString(R.string.sign_in_), ""), requestParams, new LoginResponseCallback(this,finalEmail, finalPassword));
            } else {

                // With no connection the loading animation has already started, but no request is
                // made.
                viewListActivity.showTimeoutDialog();
            }
        }

    }
}
