/*
 * Processes the server's reply to a sign-in sent from the login dialog, and reaches the host
 * activity and the dialog widgets through the LoginSubmitListener it is given. Each callback first
 * checks the activity's timedOut flag. It then stops the timeout thread and clears the request
 * flags before touching any view, so a reply that arrives after the timeout dialog is ignored. A
 * "success" message stores the account, then relaunches the activity on the same link. The two
 * known error messages mark the matching field, and a failed or unparsable reply re-expands the
 * form and shows a toast.
 */
package belvitra.localizer.activities;

import android.content.Intent;
import android.widget.Toast;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.PasswordHash;

class LoginResponseHandler extends JsonHttpResponseHandler {
    /**
     * Source of the host activity, the form fields, the dialog and the expand animation; the
     * handler holds no view references of its own.
     */
    final LoginSubmitListener listener;
    /**
     * The login as it was sent, including any country-code prefix the listener added; on success
     * it is stored as "user_login".
     */
    final String login;
    final String password;

    LoginResponseHandler(LoginSubmitListener listener, String login, String password) {
        this.listener = listener;
        this.login = login;
        this.password = password;
    }

    /**
     * The three failure overloads differ only in how the library parsed the error body; all of
     * them go to handleFailure so every error behaves alike.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        handleFailure();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        handleFailure();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        handleFailure();
    }

    private void handleFailure() {
        // Once the timer has fired, the timeout dialog has already informed the user, so this late
        // reply is dropped and the flags are left alone.
        if (listener.activity.timedOut)
            return;

        // Interrupting only cuts the timer's current short sleep. Setting requestFinished is what
        // ends its loop and keeps it from posting a timeout message.
        listener.activity.requestThread.interrupt();
        listener.activity.requestInProgress = false;
        listener.activity.requestFinished = true;

        // No toast or animation is started on an activity that is finishing.
        if (listener.activity.isFinishing())
            return;

        showError();
    }

    /**
     * Re-expanding the form re-enables its inputs when the animation ends, and making the dialog
     * cancelable undoes the lock set before the request was sent.
     */
    private void showError() {
        listener.loginForm.startAnimation(listener.expandFormAnimation);
        listener.loginDialog.setCancelable(true);
        Toast.makeText(listener.activity, listener.activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // Same order as handleFailure: drop late replies, release the timer, then skip UI work on
        // a finishing activity.
        if(listener.activity.timedOut)
            return;

        listener.activity.requestThread.interrupt();
        listener.activity.requestInProgress = false;
        listener.activity.requestFinished = true;

        if (listener.activity.isFinishing())
            return;

        try {
            // Only the first array element is read; an empty array throws JSONException and ends
            // in showError.
            JSONObject object = response.getJSONObject(0);
            String res = object.getString("message");

            // Each known error re-expands the form so the user can correct the field that now
            // carries the error and has focus.
            if (res.equals("account_not_exist")) {
                listener.loginForm.startAnimation(listener.expandFormAnimation);

                listener.emailField.setError(listener.activity.getString(R.string.error_account_not_exist));
                listener.emailField.requestFocus();
            } else if (res.equals("wrong_password")) {
                listener.loginForm.startAnimation(listener.expandFormAnimation);

                listener.passwordField.setError(listener.activity.getString(R.string.error_wrong_password));
                listener.passwordField.requestFocus();
            }
            else if (res.equals("success")) {
                // Each getInt or getString throws JSONException when its key is missing, so a
                // partial reply can leave the earlier keys already saved before showError runs.
                listener.activity.saveUserInt(object.getInt("user_id"), "user_id");
                listener.activity.saveUserString(login, "user_login");
                listener.activity.saveUserString(object.getString("user_identity"), "user_identity");
                listener.activity.saveUserString(object.getString("user_avatar"), "user_avatar");
                listener.activity.saveUserString(object.getString("user_photo"), "user_photo");
                listener.activity.saveUserString(object.getString("user_country_name"), "user_country_name");
                listener.activity.saveUserInt(object.getInt("user_country_id"), "user_country_id");
                listener.activity.saveUserInt(object.getInt("user_last_id_group_notification"), "user_last_id_group_notification");
                // The value stored is the result of PasswordHash.make, not the text typed into the
                // field.
                listener.activity.saveUserString(PasswordHash.make(password), "user_password");

                listener.loginDialog.dismiss();

                Intent intent = new Intent(listener.activity, SharedProductContentActivity.class);
                // The new instance gets the same data Uri, so its onStart parses the same product
                // link again, now sending the saved user_id.
                intent.setData(listener.activity.getIntent().getData());
                intent.putExtra("id", OnlineShopDetails.elementId);
                intent.putExtra("position", OnlineShopDetails.listPosition);
                intent.putExtra("message_for_user", OnlineShopDetails.messageForUser);
                intent.putExtra("suggestion_for_user", OnlineShopDetails.suggestionForUser);

                listener.activity.startActivityForResult(intent, 1000);
                // Finishing this instance leaves only the relaunched one, which requests the
                // product as the signed-in user.
                listener.activity.finish();
            }
        } catch (JSONException ex) {
            showError();
        }
    }
}
