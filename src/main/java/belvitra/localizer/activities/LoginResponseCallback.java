/*
 * Handles the JSON reply to the sign-in request posted by LoginClickListener2, reaching the
 * dialog, views and activity through that listener. Every outcome first checks that the activity
 * is still open, stops its loading thread and marks the request as answered. Failures, malformed
 * replies and an empty array shake the form and show an error toast. Otherwise the server's
 * message either marks a field or, on success, stores the account, loads the avatar and opens the
 * screen named by the listener's action. The comment action may instead show a sheet whose choices
 * are handled by listeners given this callback.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;
import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;
import belvitra.localizer.fragments.fragments_small_ad.TalvaTecCommentsActivity;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.AppConfig;
import app.util.PasswordHash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginResponseCallback extends JsonHttpResponseHandler {

    /**
     * Gives access to the activity, the dialog views and the original request intent;
     * ContactMessageClickListener also reads them through this field.
     */
    final LoginClickListener2 loginClickListener;
    /**
     * The login as sent, possibly with a country prefix, saved on success as user_login.
     */
    final String email;
    /**
     * The password as typed; only the value from PasswordHash.make is stored.
     */
    final String password;

    LoginResponseCallback(LoginClickListener2 loginClickListener, String email, String password) {
        this.loginClickListener = loginClickListener;
        this.email=email;
        this.password=password;
    }

    // Failures end the loading state and let the user retry.
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // This overload receives replies whose body is not parsed as JSON.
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

    /**
     * Shared by all three onFailure overloads and by the JSONException path in onSuccess.
     */
    private void handleFailure() {
        // If the activity is already closed, nothing is touched, not even the loading thread.
        if (loginClickListener.viewListActivity.activityClosed) {
            return;
        }
        // The loading flags are reset before the isFinishing check, so the activity's state stays
        // consistent even when it is finishing and no UI is shown.
        loginClickListener.viewListActivity.loadingThread.interrupt();
        loginClickListener.viewListActivity.isRequestInProgress = false;
        loginClickListener.viewListActivity.responseReceived = true;
        if (loginClickListener.viewListActivity.isFinishing()) {
            return;
        }
        // Re-enables the cancelling that LoginClickListener2 turned off before posting, so the
        // user can close the dialog or retry.
        loginClickListener.loginDialog.setCancelable(true);
        loginClickListener.loginLayout.startAnimation(loginClickListener.shakeAnimation);
        Toast.makeText(loginClickListener.viewListActivity, loginClickListener.viewListActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

        // Same order as handleFailure: exit if the activity is closed, stop loading and set the
        // flags, then skip UI work if the activity is finishing.
        if (loginClickListener.viewListActivity.activityClosed) {
            return;
        }


        loginClickListener.viewListActivity.loadingThread.interrupt();
        loginClickListener.viewListActivity.isRequestInProgress = false;
        loginClickListener.viewListActivity.responseReceived = true;

        if (loginClickListener.viewListActivity.isFinishing()) {
            return;
        }
        try {


            // Only the first array element is read. An empty array or a missing message key throws
            // JSONException and ends in handleFailure.
            JSONObject jsonObject = response.getJSONObject(0);
            String message = jsonObject.getString("message");

            // Message values not matched below fall through every branch, so only the loading
            // flags change.
            if (message.equals("account_not_exist")) {

                // Rejected credentials shake the form and put the error on the field the server
                // blamed, leaving the dialog open for another try.
                loginClickListener.loginLayout.startAnimation(loginClickListener.shakeAnimation);
                loginClickListener.emailInput.setError(loginClickListener.viewListActivity.getString(R.string.error_account_not_exist));
                loginClickListener.emailInput.requestFocus();
            } else if (message.equals("wrong_password")) {

                loginClickListener.loginLayout.startAnimation(loginClickListener.shakeAnimation);
                loginClickListener.passwordInput.setError(loginClickListener.viewListActivity.getString(R.string.error_wrong_password));
                loginClickListener.passwordInput.requestFocus();
            } else if (message.equals("success")) {

                // A missing or wrongly typed key anywhere in this block throws JSONException
                // midway, so values saved before it stay saved and handleFailure runs.
                loginClickListener.viewListActivity.saveUserInt(jsonObject.getInt("user_id"), "user_id");
                loginClickListener.viewListActivity.saveUserString(email, "user_login");
                loginClickListener.viewListActivity.saveUserString(jsonObject.getString("user_identity"), "user_identity");
                loginClickListener.viewListActivity.saveUserString(jsonObject.getString("user_avatar"), "user_avatar");
                loginClickListener.viewListActivity.saveUserString(jsonObject.getString("user_photo"), "user_photo");
                loginClickListener.viewListActivity.saveUserString(jsonObject.getString("user_country_name"), "user_country_name");
                loginClickListener.viewListActivity.saveUserInt(jsonObject.getInt("user_country_id"), "user_country_id");
                loginClickListener.viewListActivity.saveUserInt(jsonObject.getInt("user_last_id_group_notification"), "user_last_id_group_notification");
                // The password is stored as the value returned by PasswordHash.make.
                loginClickListener.viewListActivity.saveUserString(PasswordHash.make(password), "user_password");

                // Read back from userPreferences under user_id, defaulting to 0, rather than taken
                // from jsonObject.
                loginClickListener.viewListActivity.currentUserId = loginClickListener.viewListActivity.userPreferences.getInt("user_id", 0);

                // The login dialog is dismissed only on this success path.
                loginClickListener.loginDialog.dismiss();

                // Also read back from preferences; this name plus ".jpg" is used in all three
                // lookups below.
                String userPhoto = loginClickListener.viewListActivity.userPreferences.getString("user_photo", "");

                // The avatar is reset to the bundled drawable before any load starts.
                loginClickListener.viewListActivity.avatarImageView.setImageResource(R.drawable.profil_vieg);
                // The lookup order is the app's private files, then AppConfig.DOWNLOAD_DIR_PATH,
                // then the network. For a photo name p, the remote URL is the preference base URL
                // followed by "p.jpg".
                if (!loginClickListener.viewListActivity.getFileStreamPath(userPhoto + ".jpg").exists()) {

                    if (!new File(AppConfig.DOWNLOAD_DIR_PATH, userPhoto + ".jpg").exists()) {

                        loginClickListener.viewListActivity.imageLoader.loadImageWithFallback(loginClickListener.viewListActivity.appPreferences.getString(loginClickListener.viewListActivity
                                .getString(R.string.get_image_profil_), "") + userPhoto + ".jpg", loginClickListener.viewListActivity.avatarImageView);
                    } else {
                        loginClickListener.viewListActivity.imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + userPhoto + ".jpg", loginClickListener.viewListActivity.avatarImageView);
                    }
                } else {

                    loginClickListener.viewListActivity.imageLoader.loadImage("file://" + loginClickListener.viewListActivity.getFileStreamPath(userPhoto + ".jpg").getPath(), loginClickListener.viewListActivity.avatarImageView);
                }

                // Notification counts are refreshed for the new user before any follow-up screen
                // is started.
                loginClickListener.viewListActivity.loadNotificationCounts();

                // The dashboard actions each pass an extra to DashboardActivity. my_notepad and
                // my_favorites_online_shop send extras that differ from the action string, so both
                // sides must keep these exact values.
                if (loginClickListener.action.equals("my_messages")) {

                    // ConversationsActivity uses conversationsRequestCode, while every
                    // DashboardActivity launch below shares activityRequestCode.
                    loginClickListener.viewListActivity.startActivityForResult(new Intent(loginClickListener.viewListActivity, ConversationsActivity.class), loginClickListener.viewListActivity.conversationsRequestCode);
                } else if (loginClickListener.action.equals("my_events")) {

                    Intent intent = new Intent(loginClickListener.viewListActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_events");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.activityRequestCode);
                } else if (loginClickListener.action.equals("my_places")) {

                    Intent intent = new Intent(loginClickListener.viewListActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_places");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.activityRequestCode);
                } else if (loginClickListener.action.equals("my_opportunities")) {

                    Intent intent = new Intent(loginClickListener.viewListActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_opportunities");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.activityRequestCode);
                } else if (loginClickListener.action.equals("my_online_shops")) {

                    Intent intent = new Intent(loginClickListener.viewListActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_online_shops");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.activityRequestCode);
                } else if (loginClickListener.action.equals("my_small_ads")) {

                    Intent intent = new Intent(loginClickListener.viewListActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_small_ads");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.activityRequestCode);
                } else if (loginClickListener.action.equals("my_diary")) {

                    Intent intent = new Intent(loginClickListener.viewListActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_diary");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.activityRequestCode);
                } else if (loginClickListener.action.equals("my_favorites_places")) {

                    Intent intent = new Intent(loginClickListener.viewListActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_favorites_places");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.activityRequestCode);

                }  else if (loginClickListener.action.equals("my_notepad")) {

                    Intent intent = new Intent(loginClickListener.viewListActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_notes");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.activityRequestCode);

                } else if (loginClickListener.action.equals("my_favorites_online_shop")) {

                    Intent intent = new Intent(loginClickListener.viewListActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_favories_onlie_shops");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.activityRequestCode);
                } else if (loginClickListener.action.equals("my_account")) {

                    Intent intent = new Intent(loginClickListener.viewListActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_account");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.activityRequestCode);
                }else if (loginClickListener.action.equals("comment")){

                    // Another user's item gets the sheet with a public and a private choice. A
                    // missing author_id reads as 0, so it also gets the sheet when the current
                    // user id is not 0. The user's own item opens its comments directly.
                    if(loginClickListener.requestIntent.getIntExtra("author_id",0)!=loginClickListener.viewListActivity.currentUserId){


                        View dialogView = loginClickListener.viewListActivity.getLayoutInflater().inflate(R.layout.dialog_comment, null);

                        final TextView publicComment = dialogView.findViewById(R.id.public_comment);
                        final TextView privateDiscussion = dialogView.findViewById(R.id.private_discussion);
                        // A full-width sheet sized to its content. Both choice listeners receive
                        // this callback and the dialog, and ContactMessageClickListener dismisses
                        // it before opening messages.
                        final Dialog dialog = new Dialog(loginClickListener.viewListActivity, R.style.MaterialDialogSheet);
                        dialog.setContentView(dialogView);
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dialog.show();

                        publicComment.setOnClickListener(new OpenCommentsClickListener(this,dialog));

                        privateDiscussion.setOnClickListener(new ContactMessageClickListener(this,dialog));

                    }else {
                        Intent intent = new Intent(loginClickListener.viewListActivity, TalvaTecCommentsActivity.class);

                        // The identifiers default to 0 and the description to null when the
                        // request intent lacks them.
                        intent.putExtra("author_id",loginClickListener.requestIntent.getIntExtra("author_id",0));
                        intent.putExtra("id",loginClickListener.requestIntent.getIntExtra("id",0));
                        intent.putExtra("description",loginClickListener.requestIntent.getStringExtra("description"));
                        loginClickListener.viewListActivity.startActivity(intent);
                    }

                }else if (loginClickListener.action.equals("signalize")){

                    // Reports the item through SignalizeActivity, tagged with the category
                    // small_ad.
                    Intent intent = new Intent(loginClickListener.viewListActivity, SignalizeActivity.class);

                    intent.putExtra("id",loginClickListener.requestIntent.getIntExtra("id",0));
                    intent.putExtra("category_of_element", "small_ad");
                    loginClickListener.viewListActivity.startActivity(intent);

                }else if (loginClickListener.action.equals("add_event")) {

                    // Each add action hides the reveal background before starting its editor, and
                    // each uses its own request code.
                    loginClickListener.viewListActivity.hideRevealBackground();
                    Intent intent = new Intent(loginClickListener.viewListActivity, AddEventActivity.class);
                    intent.putExtra("type_of_added_event", "simple_event");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.addEventRequestCode);

                } else if (loginClickListener.action.equals("add_place")) {

                    loginClickListener.viewListActivity.hideRevealBackground();
                    loginClickListener.viewListActivity.startActivityForResult(new Intent(loginClickListener.viewListActivity, AddLocationActivity.class), loginClickListener.viewListActivity.addPlaceRequestCode);

                } else if (loginClickListener.action.equals("add_opportunity")) {

                    loginClickListener.viewListActivity.hideRevealBackground();
                    Intent intent = new Intent(loginClickListener.viewListActivity, AddOpportunityActivity.class);
                    intent.putExtra("type_of_added_opportunity", "simple_opportunity");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.addOpportunityRequestCode);

                } else if (loginClickListener.action.equals("add_online_shop")) {

                    loginClickListener.viewListActivity.hideRevealBackground();
                    Intent intent = new Intent(loginClickListener.viewListActivity, AddOnlineShopActivity.class);
                    intent.putExtra("type_of_added_online_shop", "simple_online_shop");
                    loginClickListener.viewListActivity.startActivityForResult(intent, loginClickListener.viewListActivity.addOnlineShopRequestCode);

                } else if (loginClickListener.action.equals("add_small_add")) {

                    loginClickListener.viewListActivity.hideRevealBackground();

                    loginClickListener.viewListActivity.startActivityForResult(new Intent(loginClickListener.viewListActivity, AddTalvaTecActivity.class), loginClickListener.viewListActivity.addSmallAdRequestCode);
                }



            }
        } catch (JSONException ignored) {
            // A parse error after the flags were reset is treated like a network failure:
            // handleFailure resets them again and shows the error UI.
            handleFailure();
        }
    }

}
