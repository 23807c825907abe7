/*
 * Handles the sign-in reply: it stops the activity's timeout timer, reads the first object of the
 * JSON array and acts on its "message". An account or password error is shown on the matching
 * field. On success it stores the user profile and a hashed form of the password through the
 * activity, closes the dialog, and opens the screen named by the listener's redirect target.
 * Dashboard targets open DashboardActivity with an extra naming the section; add targets close the
 * add menu and open their add screen.
 */
package belvitra.localizer.activities;

import android.content.Intent;
import android.widget.Toast;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;
import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.PasswordHash;

class SignInResponseHandler extends JsonHttpResponseHandler{

    final SignInClickListener signInClickListener;
    /**
     * The login as sent, including any country code prefix; it is saved as user_login on success.
     */
    final String login;
    /**
     * The password as typed in the form; here it is used only as input to PasswordHash.make on
     * success.
     */
    final String password;

    SignInResponseHandler(SignInClickListener signInClickListener, String login, String password){
        super();
        this.signInClickListener = signInClickListener;
        this.login = login;
        this.password = password;
    }

    /**
     * Only shows the generic error toast.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
        Toast.makeText(signInClickListener.mapsActivity, signInClickListener.mapsActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response){
        // A reply after the timeout is ignored. Otherwise the timer is stopped before the
        // finishing check, so it is halted even for a closing activity.
        if (signInClickListener.mapsActivity.timedOut) return;
        signInClickListener.mapsActivity.timeoutThread.interrupt();
        signInClickListener.mapsActivity.timerRunning = false;
        signInClickListener.mapsActivity.requestCompleted = true;
        if (signInClickListener.mapsActivity.isFinishing()) return;

        try{
            // Only the first array element is read. An empty array or a missing "message" throws
            // JSONException and leads to the error toast.
            JSONObject responseObject = response.getJSONObject(0);
            String responseValue = responseObject.getString("message");

            // A message that matches none of the three values gets no response here, and the
            // dialog stays open.
            if (responseValue.equals("account_not_exist")){
                // The error animation plays and the field shows the error. The dialog stays open,
                // so the user can edit and submit again.
                signInClickListener.formLayout.startAnimation(signInClickListener.errorAnimation);
                signInClickListener.emailField.setError(signInClickListener.mapsActivity.getString(R.string.error_account_not_exist));
                signInClickListener.emailField.requestFocus();
                return;
            }
            else if (responseValue.equals("wrong_password")){
                signInClickListener.formLayout.startAnimation(signInClickListener.errorAnimation);
                signInClickListener.passwordField.setError(signInClickListener.mapsActivity.getString(R.string.error_wrong_password));
                signInClickListener.passwordField.requestFocus();
                return;
            }
            else if (responseValue.equals("success")){
                // Every value is read before dismiss(), so a missing key throws after some values
                // are already saved, and the dialog stays open.
                signInClickListener.mapsActivity.saveUserInt(responseObject.getInt("user_id"), "user_id");
                signInClickListener.mapsActivity.saveUserString(login, "user_login");
                signInClickListener.mapsActivity.saveUserString(responseObject.getString("user_identity"), "user_identity");
                signInClickListener.mapsActivity.saveUserString(responseObject.getString("user_avatar"), "user_avatar");
                signInClickListener.mapsActivity.saveUserString(responseObject.getString("user_photo"), "user_photo");
                signInClickListener.mapsActivity.saveUserString(responseObject.getString("user_country_name"), "user_country_name");
                signInClickListener.mapsActivity.saveUserInt(responseObject.getInt("user_country_id"), "user_country_id");
                signInClickListener.mapsActivity.saveUserInt(responseObject.getInt("user_last_id_group_notification"), "user_last_id_group_notification");
                // The stored value is the result of PasswordHash.make, not the typed text.
                signInClickListener.mapsActivity.saveUserString(PasswordHash.make(password), "user_password");
                // The dialog closes before any redirect. A target that matches no branch only
                // closes it, and the user stays on the map.
                signInClickListener.signInDialog.dismiss();

                // my_messages opens ConversationsActivity under CONVERSATIONS_REQUEST_CODE. The
                // my_* targets that follow open DashboardActivity under the shared
                // dashboardRequestCode, with the section in the "extra" string.
                if (signInClickListener.redirectTarget.equals("my_messages")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, ConversationsActivity.class);
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.CONVERSATIONS_REQUEST_CODE);
                }
                else if (signInClickListener.redirectTarget.equals("my_events")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_events");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.dashboardRequestCode);
                }
                else if (signInClickListener.redirectTarget.equals("my_places")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_places");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.dashboardRequestCode);
                }
                else if (signInClickListener.redirectTarget.equals("my_opportunities")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_opportunities");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.dashboardRequestCode);
                }
                else if (signInClickListener.redirectTarget.equals("my_online_shops")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_online_shops");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.dashboardRequestCode);
                }
                else if (signInClickListener.redirectTarget.equals("my_small_ads")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_small_ads");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.dashboardRequestCode);
                }
                else if (signInClickListener.redirectTarget.equals("my_diary")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_diary");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.dashboardRequestCode);
                }
                else if (signInClickListener.redirectTarget.equals("my_favorites_places")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_favorites_places");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.dashboardRequestCode);
                }
                else if (signInClickListener.redirectTarget.equals("my_notepad")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_notes");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.dashboardRequestCode);
                }
                else if (signInClickListener.redirectTarget.equals("my_favorites_online_shop")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_favories_onlie_shops");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.dashboardRequestCode);
                }
                else if (signInClickListener.redirectTarget.equals("my_account")){
                    Intent intent = new Intent(signInClickListener.mapsActivity, DashboardActivity.class);
                    intent.putExtra("extra", "my_account");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.dashboardRequestCode);
                }
                else if (signInClickListener.redirectTarget.equals("add_event")){
                    signInClickListener.mapsActivity.closeAddMenu();
                    Intent intent = new Intent(signInClickListener.mapsActivity, AddEventActivity.class);
                    intent.putExtra("type_of_added_event", "simple_event");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.ADD_EVENT_REQUEST_CODE);
                }
                else if (signInClickListener.redirectTarget.equals("add_place")){
                    signInClickListener.mapsActivity.closeAddMenu();
                    Intent intent = new Intent(signInClickListener.mapsActivity, AddLocationActivity.class);
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.ADD_LOCATION_REQUEST_CODE);
                }
                else if (signInClickListener.redirectTarget.equals("add_opportunity")){
                    signInClickListener.mapsActivity.closeAddMenu();
                    Intent intent = new Intent(signInClickListener.mapsActivity, AddOpportunityActivity.class);
                    intent.putExtra("type_of_added_opportunity", "simple_opportunity");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.ADD_OPPORTUNITY_REQUEST_CODE);
                }
                else if (signInClickListener.redirectTarget.equals("add_online_shop")){
                    signInClickListener.mapsActivity.closeAddMenu();
                    Intent intent = new Intent(signInClickListener.mapsActivity, AddOnlineShopActivity.class);
                    intent.putExtra("type_of_added_online_shop", "simple_online_shop");
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.ADD_ONLINE_SHOP_REQUEST_CODE);
                }
                else if (signInClickListener.redirectTarget.equals("add_small_add")){
                    signInClickListener.mapsActivity.closeAddMenu();
                    Intent intent = new Intent(signInClickListener.mapsActivity, AddTalvaTecActivity.class);
                    signInClickListener.mapsActivity.startActivityForResult(intent, signInClickListener.mapsActivity.ADD_SMALL_AD_REQUEST_CODE);
                }
            }
        }
        catch (JSONException e){
            // A missing key, or a first element that is not an object, ends here; the error toast
            // shows and the dialog stays open.
            Toast.makeText(signInClickListener.mapsActivity, signInClickListener.mapsActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

}
