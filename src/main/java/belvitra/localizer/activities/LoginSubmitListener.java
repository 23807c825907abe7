/*
 * Validates the login dialog's fields when sign-in is pressed and, if they pass, sends the sign-in
 * request whose reply LoginResponseHandler processes. The constructor only captures the host
 * activity and the dialog's widgets. The handler later reaches them through these fields, so both
 * classes work on one set of views and on the activity's timeout flags.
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

class LoginSubmitListener implements View.OnClickListener {
    final SharedProductContentActivity activity;
    final EditText emailField;
    final EditText passwordField;
    final Spinner countryCodeSpinner;
    final LinearLayout loginForm;
    final Animation reduceFormAnimation;
    final Dialog loginDialog;
    final Animation expandFormAnimation;

    LoginSubmitListener(SharedProductContentActivity activity,
                        EditText emailField,
                        EditText passwordField,
                        Spinner countryCodeSpinner,
                        LinearLayout loginForm,
                        Animation reduceFormAnimation,
                        Dialog loginDialog,
                        Animation expandFormAnimation) {
        this.activity = activity;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.countryCodeSpinner = countryCodeSpinner;
        this.loginForm = loginForm;
        this.reduceFormAnimation = reduceFormAnimation;
        this.loginDialog = loginDialog;
        this.expandFormAnimation = expandFormAnimation;
    }

    @Override
    public void onClick(View view) {
        // Errors left from an earlier attempt are cleared first, so only the check failing now is
        // marked.
        emailField.setError(null);
        passwordField.setError(null);

        // The login is trimmed but the password is kept as typed, so the length check below counts
        // surrounding spaces: "  abcde " has 8 characters and passes.
        String login = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The checks run in this order and only the first failure is reported: empty login, blank
        // password, a '*' in the password, then fewer than 8 characters.
        if(login.trim().equals("")){
            cancel = true;
            emailField.setError(activity.getString(R.string.error_empty_email));
            focusView = emailField;
        }
        else if(password.trim().equals("")){
            cancel = true;
            passwordField.setError(activity.getString(R.string.error_empty_password));
            focusView = passwordField;
        }
        else if(password.contains("*")){
            cancel = true;
            passwordField.setError(activity.getString(R.string.error_no_allowed_character));
            focusView = passwordField;
        }
        else if(password.length() < 8){
            cancel = true;
            passwordField.setError(activity.getString(R.string.error_too_short_password));
            focusView = passwordField;
        }

        if(cancel)
            focusView.requestFocus();
        else{
            // The spinner is shown only while the login is all digits (see the text watcher in
            // showLoginDialog). With the selected code " 12 " and the login "345", the login sent
            // is "12345".
            if(countryCodeSpinner.getVisibility() == View.VISIBLE && countryCodeSpinner.getSelectedItem() != null){
                login = countryCodeSpinner.getSelectedItem().toString().trim()+login;
            }
            else if(countryCodeSpinner.getVisibility() != View.GONE){
                login = "";
            }

            final String userLogin = login;
            final String userPassword = password;

            // When this animation ends, the dialog's inputs are disabled and its progress bar is
            // shown.
            loginForm.startAnimation(reduceFormAnimation);

            //Request parameters
            RequestParams params = new RequestParams();

            params.put("locale", activity.locale);
            // Sends 0 when no user is stored.
            params.put("user_id", activity.userPreferences.getInt("user_id", 0));
            params.put("user_login", userLogin);
            params.put("user_password", userPassword);

            if (activity.networkChecker.isConnected()) {
                // The dialog cannot be dismissed while the request runs; LoginResponseHandler
                // makes it cancelable again on error.
                loginDialog.setCancelable(false);

                // The timer is armed before the request so the handler's flag checks refer to it;
                // if another request still holds the timer, startTimeout keeps that one.
                activity.startTimeout();
                // The endpoint address is read from appPreferences under the key named by
                // R.string.sign_in_, with an empty string when it is absent.
                NetworkRequests.postData(
                        120000,
                        activity.appPreferences.getString(activity.getString(R.string.sign_in_), ""),
                        params,
                        new LoginResponseHandler(this, userLogin, userPassword));
            } else {
                // Without a connection no request or timer is started; only the timeout dialog is
                // shown.
                activity.showTimeoutDialog();  // notify user in UI
            }
        }
    }
}
