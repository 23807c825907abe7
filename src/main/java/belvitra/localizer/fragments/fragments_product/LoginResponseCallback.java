/*
 * Interprets the sign-in reply for the login-request dialog and, on success, saves the account and
 * runs the follow-up action. The first array element carries a message. "account_not_exist" and
 * "wrong_password" re-expand the form with a field error. "success" saves the user fields to the
 * activity's user preferences, closes the dialog and, for "buy" or "share", starts a second
 * request answered by BuyResponseCallback or ShareResponseCallback. Those handlers reach the
 * activity through this object's clickListener, so both requests share the activity's single
 * timeout thread and loading flags.
 */
package belvitra.localizer.fragments.fragments_product;

import android.app.ProgressDialog;
import android.widget.Toast;

import belvitra.localizer.R;

import app.util.NetworkRequests;
import app.util.PasswordHash;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginResponseCallback extends JsonHttpResponseHandler {
    final LoginClickListener clickListener;
    final String email;
    /**
     * The raw text typed in the form; only its PasswordHash.make result is written to preferences.
     */
    final String password;

    LoginResponseCallback(LoginClickListener loginClickListener, String email, String password) {
        this.clickListener = loginClickListener;
        this.email = email;
        this.password = password;
    }

    /**
     * Failures only show a toast; the loading flags, the timeout thread and the shrunk form are
     * left as they are.
     */
    @Override
    public void onFailure(int statuseCode, Header[] headers, String res,
                               Throwable t) {
        /*a problem occured*/
        Toast.makeText(clickListener.activity, clickListener.activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(int statuseCode, Header[] headers,
                               JSONArray jsonArray) {
        /*checking for tha activity is active*/
        if (clickListener.activity.timedOut) return;
        // The flags must be cleared here, because beginRequest ignores calls while loading is
        // true. Without this reset, the buy or share request below would not arm its own timeout.
        clickListener.activity.timeoutThread.interrupt();
        clickListener.activity.loading = false;
        clickListener.activity.responseReceived = true;
        /*checking if the activity is destroyed*/
        if (clickListener.activity.isFinishing()) return;
        try {
            // Only element 0 is read. An empty array or a missing key throws JSONException, which
            // the catch at the bottom handles.
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String message = jsonObject.getString("message");
            // A message other than the three known values does nothing: the form stays shrunk and
            // disabled, and the dialog stays open.
            if (message.equals("account_not_exist")){
                    /*print enter login again*/
                clickListener.formLayout.startAnimation(clickListener.formExpandAnimation);
                // Starting the expand animation re-enables the inputs through its end listener in
                // the activity, so the user can correct the field.
                clickListener.emailField.setError(clickListener.activity.getString(R.string.error_account_not_exist));
                clickListener.emailField.requestFocus();
            } else {
                if (message.equals("wrong_password")){
                    /*wrong password*/
                    clickListener.formLayout.startAnimation(clickListener.formExpandAnimation);
                    clickListener.passwordField.setError(clickListener.activity.getString(R.string.error_wrong_password));
                    clickListener.passwordField.requestFocus();
                } else {
                    // Each save call writes and applies one key on its own. If any of the fields
                    // below is missing, the JSONException comes partway through: the keys saved
                    // before it stay saved and the dialog stays open with the form re-expanded.
                    if (message.equals("success")){
                        /*the user is connected then we save informations*/
                        clickListener.activity.saveUserInt(jsonObject.getInt("user_id"), "user_id");
                        /*saving user login*/
                        clickListener.activity.saveUserString(email, "user_login");
                        /*saving user identity*/
                        clickListener.activity.saveUserString(jsonObject.getString("user_identity"), "user_identity");
                        /*saving user avatar*/
                        clickListener.activity.saveUserString(jsonObject.getString("user_avatar"), "user_avatar");
                        /*saving user photo*/
                        clickListener.activity.saveUserString(jsonObject.getString("user_photo"), "user_photo");
                        /*saving user country*/
                        clickListener.activity.saveUserString(jsonObject.getString("user_country_name"),
                                "user_country_name");
                        clickListener.activity.saveUserInt(jsonObject.getInt("user_country_id"),
                                "user_country_id");
                        clickListener.activity.saveUserInt(jsonObject.getInt("user_last_id_group_notification"),
                                "user_last_id_group_notification");
                        // The stored password is the PasswordHash.make result of the raw form
                        // text, not the text itself.
                        clickListener.activity.saveUserString(PasswordHash.make(password), "user_password");
                        /*closing the login dialog*/
                        clickListener.dialog.dismiss();
                        /*managing the after login actions*/
                        if (clickListener.action.equals("buy")) {
                            /*create progress dialog*/
                            final ProgressDialog progressDialogB = new ProgressDialog(clickListener.activity);
                            /*set dialog message*/
                            progressDialogB.setMessage(clickListener.activity.getString(R.string.please_wait));
                            /*disabling the possibility to cancel the dialog*/
                            progressDialogB.setCanceledOnTouchOutside(false);
                            /*show dialog*/
                            progressDialogB.show();
                            /*start loading*/
                            clickListener.activity.beginRequest();
                            /*set parameters*/
                            RequestParams buyParams = new RequestParams();
                            // These are the same parameters as the activity's own buy handler, but
                            // sent with putData. user_id is read back from the value saved just
                            // above; apply makes it visible through the same preferences object at
                            // once.
                            buyParams.put("contact_id", clickListener.activity.authorId);
                            buyParams.put("user_id", clickListener.activity.userPreferences.getInt("user_id", 0));
                            buyParams.put("id", clickListener.activity.productId);
                            buyParams.put("locale", clickListener.activity.locale);
                            /*executing request*/
                            NetworkRequests.putData(500000, clickListener.activity.appPreferences.getString(clickListener.activity.getString(R.string.buy_product_), ""),
                                            buyParams, new BuyResponseCallback(this, progressDialogB));
                        } else {
                            // Any other action ends once the login is saved and the dialog is
                            // closed.
                            if (clickListener.action.equals("share")){
                                /*create progress dialog*/
                                final ProgressDialog progressDialogS = new ProgressDialog(clickListener.activity);
                                /*set dialog message*/
                                progressDialogS.setMessage(clickListener.activity.getString(R.string.please_wait));
                                /*disabling the possibility to cancel the dialog*/
                                progressDialogS.setCanceledOnTouchOutside(false);
                                /*show dialog*/
                                progressDialogS.show();
                                /*start loading*/
                                clickListener.activity.beginRequest();
                                /*set parameters*/
                                final RequestParams shareParams = new RequestParams();
                                // The share request sends only the product and user ids, under the
                                // keys id_post and id_user. The reply supplies the link that
                                // ShareResponseCallback puts into the shared text.
                                shareParams.put("id_post", clickListener.activity.productId);
                                shareParams.put("id_user", clickListener.activity.userPreferences.getInt("user_id", 0));
                                /*executing background request*/
                                NetworkRequests.putData(500000, clickListener.activity.appPreferences.getString(clickListener.activity.getString(R.string.get_link_to_share_), ""), shareParams, new ShareResponseCallback(this, progressDialogS));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // On a malformed or incomplete reply the form is expanded, which re-enables it, and
            // the dialog is made cancelable again. This undoes what LoginClickListener set before
            // sending the request.
            clickListener.formLayout.startAnimation(clickListener.formExpandAnimation);
            clickListener.dialog.setCancelable(true);
            Toast.makeText(clickListener.activity, clickListener.activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }
}
