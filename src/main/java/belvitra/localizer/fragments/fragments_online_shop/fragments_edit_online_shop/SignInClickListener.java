/*
 * Validates the sign-in form on click and, if it passes, posts the login and password to the
 * sign-in address stored in the activity's app preferences. The checks run in a fixed order and
 * stop at the first failure, which puts an error on one input and focuses it. A valid form starts
 * the loading animation, locks the dialog and hands a SignInCallback the final login and password.
 * The callback reads this listener's fields to update the same widgets. Without a connection, the
 * activity's timeout dialog is shown instead.
 */
package belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop;

import android.app.Dialog;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import belvitra.localizer.R;

import com.loopj.android.http.RequestParams;

import app.util.NetworkRequests;

class SignInClickListener implements View.OnClickListener {
    final OnlineShopDetailsActivity activity;
    final EditText emailInput, passwordInput;
    final Spinner phoneCodeSpinner;
    final LinearLayout formLayout;
    final Animation loadingAnimation, errorAnimation;
    final Dialog dialog;

    SignInClickListener(OnlineShopDetailsActivity activity,
                                final EditText emailInput, final EditText passwordInput,
                                final Spinner phoneCodeSpinner, final LinearLayout formLayout,
                                final Animation loadingAnimation, final Dialog dialog, final Animation errorAnimation) {

        this.activity = activity;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.phoneCodeSpinner = phoneCodeSpinner;
        this.formLayout = formLayout;
        this.loadingAnimation = loadingAnimation;
        this.dialog = dialog;
        this.errorAnimation = errorAnimation;

    }

    @Override
    public void onClick(View view) {

        boolean cancel = false;
        View focusView = null;

        // Errors from an earlier click are cleared so that only the current check's message shows.
        emailInput.setError(null);
        passwordInput.setError(null);

        // The login is trimmed, but the password is kept exactly as typed, so spaces in it count
        // toward its length and are sent.
        String userLogin = emailInput.getText().toString().trim();
        String userPassword = passwordInput.getText().toString();

        // Order matters: a password like "abc*" reports the forbidden character rather than
        // shortness, because the "*" check comes first. A password made only of spaces fails as
        // empty.
        if (userLogin.trim().equals("")) {

            emailInput.setError(activity.getString(R.string.error_empty_email));
            focusView = emailInput;
            cancel = true;

        } else if (userPassword.trim().equals("")) {

            passwordInput.setError(activity.getString(R.string.error_empty_password));
            focusView = passwordInput;
            cancel = true;

        } else if (userPassword.contains("*")) {

            passwordInput.setError(activity.getString(R.string.error_no_allowed_character));
            focusView = passwordInput;
            cancel = true;

        } else if (userPassword.length() < 8) {

            passwordInput.setError(activity.getString(R.string.error_too_short_password));
            focusView = passwordInput;
            cancel = true;

        }

        if (cancel) {

            // Every branch that sets cancel also sets focusView, so focusView is non-null here.
            focusView.requestFocus();

        } else {

            // Prefix the login with the spinner's selection while the spinner is shown
            if (phoneCodeSpinner.getVisibility() == View.VISIBLE && phoneCodeSpinner.getSelectedItem() != null)
                userLogin = phoneCodeSpinner.getSelectedItem().toString().trim() + userLogin;
            else if (phoneCodeSpinner.getVisibility() != View.GONE)
                userLogin = emailInput.getText().toString().trim();

            // The loading animation starts before the connection check, so it also plays when the
            // timeout dialog is shown.
            formLayout.startAnimation(loadingAnimation);

            RequestParams params = new RequestParams();
            params.put("locale", activity.locale);
            // 0 is sent when no user id has been stored.
            params.put("user_id", activity.userPreferences.getInt("user_id", 0));
            // Carries the possibly prefixed login; for example, spinner item "+1" and typed
            // "5550100" give "+15550100".
            params.put("user_login", userLogin);
            params.put("user_password", userPassword);

            if (activity.connectionChecker.isConnected()) {

                // The dialog stays non-cancelable while the request runs, and SignInCallback makes
                // it cancelable again only on a malformed reply.
                dialog.setCancelable(false);
                activity.beginRequest();
                // The address is read from appPreferences under the key held in R.string.sign_in_,
                // with an empty string as the fallback.
                NetworkRequests.postData(120000, activity.appPreferences.getString(activity.getString(R.string.sign_in_), ""), params, new SignInCallback(this, userLogin, userPassword));

            } else {

                activity.showTimeoutDialog();

            }

        }

    }
}
