/*
 * Validates a sign-in form when its button is clicked and, if the input passes, posts the
 * credentials to the sign-in endpoint, with SignInResponseHandler handling the reply. The listener
 * holds the form views, dialog and animations, and the handler reads them back through this
 * instance. Before posting, it makes the dialog non-cancelable and starts the fragment's timeout,
 * so the handler can tell whether the reply arrived in time.
 */
package app.login;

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

    final EventDetailsFragment fragment;
    final EditText emailInput, passwordInput;
    final Spinner spinner;
    final LinearLayout layout;
    final Animation loadingAnimation, errorAnimation;
    final Dialog dialog;

    SignInClickListener(EventDetailsFragment fragment, EditText emailInput, EditText passwordInput, Spinner spinner, LinearLayout layout, Animation loadingAnimation, Dialog dialog, Animation errorAnimation) {
        this.fragment = fragment;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.spinner = spinner;
        this.layout = layout;
        this.loadingAnimation = loadingAnimation;
        this.dialog = dialog;
        this.errorAnimation = errorAnimation;
    }

    @Override
    public void onClick(View v) {
        // Clears errors left from an earlier attempt so that only this attempt's first problem
        // shows.
        emailInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        final String email = emailInput.getText().toString().trim();
        // The password is not trimmed, so surrounding spaces count toward its length and are sent
        // as typed.
        final String password = passwordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Checks run in order and stop at the first failure, so only one field gets an error; for
        // example, an empty email with a bad password flags just the email.
        if (email.trim().equals("")) {
            emailInput.setError(fragment.getString(R.string.error_empty_email));
            focusView = emailInput;
            cancel = true;
        } else if (password.trim().equals("")) {
            passwordInput.setError(fragment.getString(R.string.error_empty_password));
            focusView = passwordInput;
            cancel = true;
        } else if (password.contains("*")) {
            passwordInput.setError(fragment.getString(R.string.error_no_allowed_character));
            focusView = passwordInput;
            cancel = true;
        } else if (password.length() < 8) {
            passwordInput.setError(fragment.getString(R.string.error_too_short_password));
            focusView = passwordInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt to sign in and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            String login = email;

            // A visible spinner prefixes the login with its selection
            if (spinner.getVisibility() == View.VISIBLE && spinner.getSelectedItem() != null) {
                login = spinner.getSelectedItem().toString().trim() + email;
            } else if (spinner.getVisibility() != View.GONE) {
                login = "";
            }

            // Start the loading animation
            layout.startAnimation(loadingAnimation);

            RequestParams params = new RequestParams();
            // A user id of 0 is sent when none is stored.
            params.put("user_id", fragment.userPreferences.getInt("user_id", 0));
            params.put("locale", fragment.locale);
            params.put("user_login", login);
            params.put("user_password", password);

            // Without a connection, no request is made and the timeout dialog is shown directly.
            if (fragment.connectionChecker.isConnected()) {
                dialog.setCancelable(false);
                fragment.startTimeout();

                NetworkRequests.postData(
                        120000,
                        fragment.appPreferences.getString(fragment.getString(R.string.sign_in_), ""),
                        params,
                        new SignInResponseHandler(this, login, password)
                );
            } else {
                fragment.showTimeoutDialog();
            }
        }
    }
}
