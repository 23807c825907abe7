/*
 * Validates the login dialog's inputs, builds the sign-in request and posts it when the device is
 * online. onClick checks the fields in a fixed order, stops at the first failure, shows that error
 * on its field and focuses it. Otherwise it may rewrite the login using the prefix spinner and
 * starts the loading animation. It then sends locale, stored user id, login and password to the
 * sign-in URL held in appPreferences. The reply goes to a VlaLoginResponseHandler built from this
 * listener and the submitted credentials; with no connection, the activity's timeout dialog is
 * shown instead.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import belvitra.localizer.R;

import com.loopj.android.http.RequestParams;

import app.util.NetworkRequests;

class LoginClickListener implements View.OnClickListener {
    final ViewListActivityNew outer;

    final EditText emailInput;

    final EditText passwordInput;

    final Spinner prefixSpinner;

    final LinearLayout layout;

    final Animation loadingAnimation;

    final Dialog loginDialog;

    final Animation errorAnimation;

    LoginClickListener(final ViewListActivityNew outer,
                               final EditText emailInput, final EditText passwordInput, final Spinner prefixSpinner,
                               final LinearLayout layout, final Animation loadingAnimation,
                               final Dialog loginDialog, final Animation errorAnimation) {
        this.outer = outer;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.prefixSpinner = prefixSpinner;
        this.layout = layout;
        this.loadingAnimation = loadingAnimation;
        this.loginDialog = loginDialog;
        this.errorAnimation = errorAnimation;
    }

    @Override
    public void onClick(final View view) {

        View focusView = null;
        boolean cancel = false;

        // Errors from the previous click are cleared first, so only the rule that fails this time
        // is shown.
        this.emailInput.setError(null);
        this.passwordInput.setError(null);

        String username = this.emailInput.getText().toString().trim();
        // The password is not trimmed: surrounding spaces are sent and count toward the minimum
        // length, though a whitespace-only password still fails the empty check.
        final String password = this.passwordInput.getText().toString();

        // Only the first failing rule sets an error, checked in this order: empty login, blank
        // password, a '*' in the password, fewer than 8 characters. For example, "abc*defgh" fails
        // on the '*' rule before its length is checked.
        if (username.trim().equals("")) {
            this.emailInput.setError(this.outer.getString(R.string.error_empty_email));
            focusView = this.emailInput;
            cancel = true;
        } else if (password.trim().equals("")) {
            this.passwordInput.setError(this.outer.getString(R.string.error_empty_password));
            focusView = this.passwordInput;
            cancel = true;
        } else if (password.contains("*")) {
            this.passwordInput.setError(this.outer.getString(R.string.error_no_allowed_character));
            focusView = this.passwordInput;
            cancel = true;
        } else if (password.length() < 8) {
            this.passwordInput.setError(this.outer.getString(R.string.error_too_short_password));
            focusView = this.passwordInput;
            cancel = true;
        }

        // Exactly one branch above ran whenever cancel is true, so focusView is set here.
        if (cancel) {
            focusView.requestFocus();
            return;
        }

        // If the spinner is visible with a selection, its trimmed text is put in front of the
        // login, so "AB" and "123" give "AB123". If it is visible with nothing selected, or
        // INVISIBLE, the login becomes an empty string. If it is GONE, the trimmed input is kept.
        if (this.prefixSpinner.getVisibility() == View.VISIBLE && this.prefixSpinner.getSelectedItem() != null) {
            username = this.prefixSpinner.getSelectedItem().toString().trim() + username;
        } else if (this.prefixSpinner.getVisibility() != View.GONE) {
            username = "";
        }

        final String email = username;

        this.layout.startAnimation(this.loadingAnimation);

        final RequestParams parameters = new RequestParams();
        parameters.put("locale", this.outer.locale);
        parameters.put("user_id",
                this.outer.userPreferences.getInt("user_id", 0));
        parameters.put("user_login", email);
        parameters.put("user_password", password);

        if (this.outer.networkChecker.isConnected()) {
            // The dialog is made non-cancelable before the request starts, so back presses and
            // outside touches cannot dismiss it while the sign-in is in flight.
            this.loginDialog.setCancelable(false);
            this.outer.startLoading();

            NetworkRequests.postData(120000, this.outer.appPreferences
                    .getString(this.outer.getString(R.string.sign_in_), ""), parameters,
                    new VlaLoginResponseHandler(this, email, password));
        } else {
            this.outer.showTimeoutDialog();
        }

    }
}
