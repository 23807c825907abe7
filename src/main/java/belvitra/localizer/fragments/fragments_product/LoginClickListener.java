/*
 * Validates the sign-in form of the login-request dialog and, when the input passes, posts the
 * credentials to the sign-in address. The listener holds the dialog's widgets, both form
 * animations and the follow-up action. It hands itself to LoginResponseCallback, which reads those
 * fields back to show server errors, re-enable the form or start the buy or share request. The
 * activity's beginRequest runs before the post, so the shared timeout thread is armed by the time
 * the reply arrives.
 */
package belvitra.localizer.fragments.fragments_product;

import android.app.Dialog;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import belvitra.localizer.R;

import app.util.NetworkRequests;

import com.loopj.android.http.RequestParams;

class LoginClickListener implements View.OnClickListener {
    final ProductDetailsActivity activity;
    final EditText emailField;
    final EditText passwordField;
    final Spinner phoneCodeSpinner;
    final LinearLayout formLayout;
    final Animation formShrinkAnimation;
    final Dialog dialog;
    final Animation formExpandAnimation;
    /**
     * The follow-up to run after a successful login; LoginResponseCallback acts on "buy" and
     * "share" only.
     */
    final String action;

    LoginClickListener(ProductDetailsActivity activity, EditText username,
                       EditText password, Spinner spinner, LinearLayout formLayout,
                       Animation formShrinkAnimation, Dialog dialog,
                       Animation formExpandAnimation, String afterLoginAction){
        this.activity = activity;
        this.emailField = username;
        this.passwordField = password;
        this.phoneCodeSpinner = spinner;
        this.formLayout = formLayout;
        this.formShrinkAnimation = formShrinkAnimation;
        this.dialog = dialog;
        this.formExpandAnimation = formExpandAnimation;
        this.action = afterLoginAction;
    }

    @Override
    public void onClick(View view){
        /*clearing previous errors*/
        emailField.setError(null);
        passwordField.setError(null);
        /*acquire user information*/
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // Checks run in a fixed order and stop at the first failure: empty login, then empty
        // password, then a password containing '*', then a password shorter than 8 characters. For
        // example "abc*" is rejected for the '*' before its length is looked at, and only that
        // field gets an error.
        boolean cancel = false;
        View focusView = null;
        /*checking user email*/
        if (email.trim().equals("")){
            emailField.setError(activity.getString(R.string.error_empty_email));
            focusView = emailField;
            cancel = true;
        } else {
                /*checking password field*/
            if (password.trim().equals("")){
                passwordField.setError(activity.getString(R.string.error_empty_password));
                focusView = passwordField;
                cancel = true;
            }  else {
                if (password.contains("*")){
                    passwordField.setError(activity.getString(R.string.error_no_allowed_character));
                    focusView = passwordField;
                    cancel = true;
                }  else {
                    if (password.length() < 8) {
                        passwordField.setError(activity.getString(R.string.error_too_short_password));
                        focusView = passwordField;
                        cancel = true;
                    }
                }
            }
        }
        // Every branch that sets cancel also sets focusView, so focusView is never null here.
        if (cancel) {
                /*request focus to any view that has error*/
            focusView.requestFocus();
        } else {
                /*checking for phone code*/
            if (phoneCodeSpinner.getVisibility() == View.VISIBLE && phoneCodeSpinner.getSelectedItem() != null){
                // The spinner is visible only for an all-digit login, and then the chosen phone
                // code is prefixed after trimming. A selected code "12" and login "3456" give
                // "123456".
                email = phoneCodeSpinner.getSelectedItem().toString().trim() + email;
            } else {
                if (phoneCodeSpinner.getVisibility() == View.GONE){
                } else {
                    // A visible spinner with no selected item, as when its code list is empty or
                    // was never filled, sends an empty login instead of the bare digits.
                    email = "";
                }
            }
                /*hiding the form with animation*/
            formLayout.startAnimation(formShrinkAnimation);
                /*creating login parameters*/
            final RequestParams loginParameters = new RequestParams();
            loginParameters.put("locale", activity.locale);
            // user_id is whatever an earlier login stored, or 0 when nothing is stored.
            loginParameters.put("user_id", activity.userPreferences.getInt("user_id", 0));
            loginParameters.put("user_login", email);
            loginParameters.put("user_password", password);
                    	/*executing the login request*/
            if (activity.networkChecker.isConnected()){
                /*declare the dialog as non cancelable during the login*/
                dialog.setCancelable(false);
                /*launch time out thread*/
                activity.beginRequest();
                // beginRequest arms the activity's timeout thread, and LoginResponseCallback later
                // stops it and checks timedOut. The callback receives the already prefixed login
                // and the raw password; it stores the login as is and the password only hashed.
                NetworkRequests.postData(120000, activity.appPreferences.getString(
                        activity.getString(R.string.sign_in_), ""), loginParameters, new LoginResponseCallback(this, email, password));
            } else {
                    /*the request is canceled */
                activity.showTimeoutDialog();
            }
        }
    }
}
