/*
 * On click, checks the sign-in form and, if it passes, posts locale, login and password to the
 * sign-in URL stored in appSettings. Checking stops at the first rule that fails and focuses that
 * field. Sending starts the activity's timeout timer and makes the dialog non-cancelable. The
 * fields, dialog, animations and redirect target are kept here for SignInResponseHandler to read
 * back.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.util.NetworkRequests;

import belvitra.localizer.R;

import com.loopj.android.http.RequestParams;

class SignInClickListener implements View.OnClickListener{

    final MapsActivity mapsActivity;
    final EditText emailField;
    final EditText passwordField;
    final Spinner countryCodeSpinner;
    final LinearLayout formLayout;
    final Animation submitAnimation;
    final Dialog signInDialog;
    final Animation errorAnimation;
    final String redirectTarget;

    SignInClickListener(MapsActivity mapsActivity, EditText emailField, EditText passwordField,
        Spinner countryCodeSpinner, LinearLayout formLayout, Animation submitAnimation, Dialog signInDialog, Animation errorAnimation, String redirectTarget){

        this.mapsActivity = mapsActivity;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.countryCodeSpinner = countryCodeSpinner;
        this.formLayout = formLayout;
        this.submitAnimation = submitAnimation;
        this.signInDialog = signInDialog;
        this.errorAnimation = errorAnimation;
        this.redirectTarget = redirectTarget;

    }

    @Override
    public void onClick(View v){
        boolean cancel = false;
        View focusView = null;

        emailField.setError(null);
        passwordField.setError(null);

        // The login is trimmed but the password is kept as typed, so surrounding spaces count
        // toward the 8-character minimum. A password made only of spaces still fails the blank
        // check.
        String login = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        if (login.trim().equals("")){
            emailField.setError(mapsActivity.getString(R.string.error_empty_email));
            focusView = emailField;
            cancel = true;
        }
        else if (password.trim().equals("")){
            passwordField.setError(mapsActivity.getString(R.string.error_empty_password));
            focusView = passwordField;
            cancel = true;
        }
        else if (password.contains("*")){
            passwordField.setError(mapsActivity.getString(R.string.error_no_allowed_character));
            focusView = passwordField;
            cancel = true;
        }
        else if (password.length() < 8){
            passwordField.setError(mapsActivity.getString(R.string.error_too_short_password));
            focusView = passwordField;
            cancel = true;
        }

        if (cancel) focusView.requestFocus();
        else {
            // When the spinner is visible and has a selection, its text is prefixed: "33" and
            // "612" give "33612". When it is visible with no selection, or invisible, the login
            // becomes empty. Only GONE keeps the login as typed.
            if (countryCodeSpinner.getVisibility() == View.VISIBLE && countryCodeSpinner.getSelectedItem() != null) login = countryCodeSpinner.getSelectedItem().toString().trim() + login;
            else if (countryCodeSpinner.getVisibility() != View.GONE) login = "";

            formLayout.startAnimation(submitAnimation);

            RequestParams parameters = new RequestParams();
            parameters.put("locale", mapsActivity.localeCode);
            parameters.put("user_login", login);
            parameters.put("user_password", password);

            // When offline, no request is sent and the timeout dialog shows instead; the submit
            // animation has already started.
            if (mapsActivity.networkChecker.isConnected()){
                signInDialog.setCancelable(false);
                mapsActivity.startTimeoutTimer();
                NetworkRequests.postData(120000, mapsActivity.appSettings.getString(mapsActivity.getString(R.string.sign_in_), ""),
                    parameters, new SignInResponseHandler(this, login, password));
            }
            else mapsActivity.showTimeoutDialog();
        }

    }

}
