/*
 * Handles the server's answer to a login attempt started by a LoginClickListener, reaching the
 * activity's state through listener.outer. Unless the activity has been closed, each callback
 * first interrupts the activity's loading thread and marks the request as answered. A failure, or
 * a reply that can't be read, plays only the error animation. A first object with message
 * "account_not_exist" or "wrong_password" marks the matching field. "success" saves the user's
 * details and a hash of the password, closes the login dialog and loads the profile photo into the
 * avatar view.
 */
package belvitra.localizer.activities;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppConfig;
import app.util.PasswordHash;

/**
 * The handler keeps the typed login and password, so that they are saved only after the server has
 * accepted them.
 */
class VlaLoginResponseHandler extends JsonHttpResponseHandler {
    final LoginClickListener listener;

    final String login;

    /**
     * This password is written to the preferences only as the salted hash from PasswordHash.make.
     */
    final String password;

    VlaLoginResponseHandler(final LoginClickListener listener,
                                 final String login, final String password) {
        super();
        this.listener = listener;
        this.login = login;
        this.password = password;
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers,
            final String s, final Throwable throwable) {
        // Once the activity is closed, nothing is touched, not even its loading thread or request
        // flags.
        if (this.listener.outer.activityClosed) {
            return;
        }

        // The request state is cleared before the isFinishing check, so it is reset even while the
        // screen is closing. Only the visual feedback is skipped.
        this.listener.outer.loadingThread.interrupt();
        this.listener.outer.isRequestInProgress = false;
        this.listener.outer.responseReceived = true;
        if (this.listener.outer.isFinishing()) {
            return;
        }

        this.listener.layout.startAnimation(this.listener.errorAnimation);
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers,
            final Throwable throwable, final JSONObject errorResponse) {
        // The JSON failure form is passed on to the string form, so both share the same checks.
        onFailure(statusCode, headers, (String) null, throwable);
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final JSONArray array) {
        if (this.listener.outer.activityClosed) {
            return;
        }

        this.listener.outer.loadingThread.interrupt();
        this.listener.outer.isRequestInProgress = false;
        this.listener.outer.responseReceived = true;
        if (this.listener.outer.isFinishing()) {
            return;
        }

        try {

            // Only the first object of the array is read. An empty array, or an object without
            // "message", throws JSONException and ends in the error animation.
            final JSONObject object = array.getJSONObject(0);
            final String message = object.getString("message");

            // Any message other than the three handled here leaves the dialog open with no
            // feedback.
            if (message.equals("account_not_exist")) {
                this.listener.layout.startAnimation(this.listener.errorAnimation);
                this.listener.emailInput.setError(this.listener.outer
                        .getString(R.string.error_account_not_exist));
                this.listener.emailInput.requestFocus();
                return;
            }

            if (message.equals("wrong_password")) {
                this.listener.layout.startAnimation(this.listener.errorAnimation);
                this.listener.passwordInput.setError(this.listener.outer
                        .getString(R.string.error_wrong_password));
                this.listener.passwordInput.requestFocus();
                return;
            }

            if (message.equals("success")) {
                // Each value is saved under the same key name it has in the reply. The exceptions
                // are the login and the password, which come from what the user typed. The
                // password goes in as the hash that PasswordHash.matches can check later.
                this.listener.outer.saveUserInt(object.getInt("user_id"), "user_id");
                this.listener.outer.saveUserString(this.login, "user_login");
                this.listener.outer.saveUserString(object.getString("user_identity"), "user_identity");
                this.listener.outer.saveUserString(object.getString("user_avatar"), "user_avatar");
                this.listener.outer.saveUserString(object.getString("user_photo"), "user_photo");
                this.listener.outer.saveUserString(object.getString("user_country_name"), "user_country_name");
                this.listener.outer.saveUserInt(object.getInt("user_country_id"), "user_country_id");
                this.listener.outer.saveUserInt(object.getInt("user_last_id_group_notification"),
                        "user_last_id_group_notification");
                this.listener.outer.saveUserString(PasswordHash.make(this.password), "user_password");

                // currentUserId is read back from userPreferences under "user_id", with 0 as the
                // default.
                this.listener.outer.currentUserId =
                        this.listener.outer.userPreferences.getInt("user_id", 0);

                this.listener.loginDialog.dismiss();
                final String path = this.listener.outer.userPreferences.getString("user_photo", "");

                // The default picture is set first, so the avatar shows something while the photo
                // loads.
                this.listener.outer.avatarImageView.setImageResource(R.drawable.profil_vieg);

                // Three places are tried in order: the app's private files, then
                // AppConfig.DOWNLOAD_DIR_PATH, then the server. The server URL is the prefix
                // stored under R.string.get_image_profil_ plus the photo name. Example: for
                // user_photo "abc", the handler looks for abc.jpg privately, then in the download
                // directory, and otherwise requests prefix + "abc.jpg".
                if (!this.listener.outer.getFileStreamPath(path + ".jpg").exists()) {

                    if (!new File(AppConfig.DOWNLOAD_DIR_PATH, path + ".jpg").exists()) {
                        this.listener.outer.imageLoader.loadImageWithFallback(this.listener.outer
                                .appPreferences.getString(this.listener.outer
                                .getString(R.string.get_image_profil_), "") +
                                path + ".jpg", this.listener.outer.avatarImageView);
                        return;
                    }

                    this.listener.outer.imageLoader.loadImage("file://"
                                    + (AppConfig.DOWNLOAD_DIR_PATH + path + ".jpg"),
                            this.listener.outer.avatarImageView);
                    return;
                }

                this.listener.outer.imageLoader.loadImage("file://"
                        + this.listener.outer.getFileStreamPath(path + ".jpg").getPath(),
                        this.listener.outer.avatarImageView);
                return;
            }

        } catch (JSONException e) {
            // A JSONException at any step, including a missing field in a success reply, ends here
            // with the error animation, and the login dialog stays open.
            this.listener.layout.startAnimation(this.listener.errorAnimation);
        }
    }
}
