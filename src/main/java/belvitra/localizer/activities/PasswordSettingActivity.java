/*
 * Collects and confirms a new password for an account whose details arrive as intent extras, then
 * posts them with the stored user id to a sign-up URL read from app preferences. Before the
 * request, startTimeoutTimer launches a background thread that counts down about 120 seconds. The
 * response callbacks interrupt that thread and set requestCancelled. A timer that runs out first
 * posts to timeoutHandler on the main thread, which sets timedOut so that a late success reply is
 * ignored. On a "success" reply the account fields are written to the user_informations
 * preferences and the activity finishes with RESULT_OK.
 */
package belvitra.localizer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import app.util.NetworkChecker;
import app.util.NetworkRequests;
import app.util.PasswordHash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordSettingActivity extends AppCompatActivity {
    public NetworkRequests apiClient;
    private SharedPreferences appPreferences, userPreferences;
    /**
     * These empty defaults are replaced in onCreate by intent extras, and a missing string extra
     * comes back as null.
     */
    private String userIdentity = "", userAvatar = "", userLogin = "", userCountryName = "", localeCode = "";
    private int userCountryId = 0;
    private Button validButton;
    private NetworkChecker networkChecker;
    private EditText passwordInput, confirmPasswordInput;
    private int userId;
    /**
     * The timer thread divides this by 20 to get its count of 20 ms sleeps: 120000 / 20 = 6000
     * sleeps, about 120 seconds.
     */
    private int timeoutMillis = 120000;
    private Thread timeoutThread;
    /**
     * Only timeoutHandler sets this to true, and startTimeoutTimer resets it; while it is true,
     * the success callback drops the response.
     */
    private boolean timedOut = false;
    /**
     * Handler() binds to the Looper of the thread that builds the activity, which is the main
     * thread, so handleMessage may touch views; the timer thread only sends it a message.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handler code for the a timer (it is executed when the timer runs out)
            timedOut = true;
            // Clearing requestInProgress lets the next startTimeoutTimer call create and start a
            // fresh thread.
            requestInProgress = false;
            showTimeoutDialog();
        }
    };
    /**
     * These are volatile because the main thread writes them while the timer thread reads them in
     * its loop; once requestCancelled is true, the loop stops sleeping and no timeout message is
     * sent.
     */
    private volatile boolean requestInProgress = false, requestCancelled = false;

    private void startTimeoutTimer() {
        // While a timer is already running, a second call does nothing, so each request has at
        // most one timer thread.
        if(!requestInProgress) {
            // Start the timer that will check if the timeout occured every 20 milliseconds
            createTimeoutThread();
            // This must be false before start, or the new thread would skip every sleep and end at
            // once without reporting.
            requestCancelled = false;
            // A Thread object can be started only once, which is why a fresh one is created just
            // above on every start.
            timeoutThread.start();
            requestInProgress = true;
            timedOut = false;
        }
    }

    /**
     * This is shown both when the timer expires and when signUp finds no connection; because it is
     * not cancelable, only the positive button closes it.
     */
    public void showTimeoutDialog(){
        final LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.timeout_dialog, null);

        final TextView positiveButton = dialoglayout.findViewById(R.id.positive_button);

        // Display the dialog
        final Dialog addImageDialog = new Dialog(this, R.style.MaterialDialogSheet);
        addImageDialog.setContentView(dialoglayout);
        addImageDialog.setCancelable(false);
        addImageDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addImageDialog.show();

        // Dismiss the dialog
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss the dialog
                addImageDialog.dismiss();
            }
        });
    }

    public void saveIntPreference(int item, String string)
    {
        // The preferences are reopened on each save; apply() updates the in-memory values at once
        // and writes them to disk in the background.
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putInt(string, item);
        editor.apply();
    }

    public void saveStringPreference(String item, String string)
    {
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putString(string, item);
        editor.apply();
    }

    /**
     * With no connection, no request is sent and the timeout dialog is shown instead. Otherwise a
     * blocking progress dialog stays up until a callback dismisses it.
     */
    public void signUp(final String password){
        if(networkChecker.isConnected())
        {
            // Display the dialog
            final LayoutInflater inflater = getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.progress_dialog, null);

            // Display the dialog
            final Dialog addImageDialog = new Dialog(this, R.style.MaterialDialogSheet);
            addImageDialog.setContentView(dialoglayout);
            addImageDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            addImageDialog.setCanceledOnTouchOutside(false);
            // Neither Back nor an outside touch can close the progress dialog, so the callbacks
            // below are the only code that dismisses it.
            addImageDialog.setCancelable(false);
            addImageDialog.show();

            RequestParams params = new RequestParams();
            // userId comes from the user_informations preferences and is 0 when no id has been
            // stored.
            params.put("user_id", userId);
            params.put("user_identity", userIdentity);
            params.put("user_avatar", userAvatar);
            params.put("user_country_name", userCountryName);
            params.put("user_country_id", userCountryId);
            params.put("user_login", userLogin);
            params.put("user_password", password);

            // The timer starts before the post, so a response always finds a thread to interrupt.
            startTimeoutTimer();

            // The endpoint is the app-preference value stored under the key named by the sign_up_
            // string resource, and it is empty when unset; the call passes the same 120000 ms as
            // timeoutMillis.
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.sign_up_), ""), params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if(!timedOut) {
                        // Process JSON data
                        // A) If the timeout has occured, then the timeout handler handles the failure of the request
                        // B) If the timeout did not occur, then cancel the timer and interrupt it
                        timeoutThread.interrupt();
                        requestInProgress = false;
                        requestCancelled = true;
                        // When the activity is already closing, this returns before touching the
                        // dialog or any views.
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            // Only the first element is read; an empty array throws JSONException,
                            // which the catch below turns into an error toast.
                            JSONObject jsonObj = response.getJSONObject(0);
                            String message = jsonObj.getString("message");
                            // A message other than "success" or "failed" matches neither branch,
                            // and the progress dialog stays on screen.
                            if (message.equals("success")) {
                                Toast.makeText(PasswordSettingActivity.this, getString(R.string.account_activated), Toast.LENGTH_LONG).show();
                                saveStringPreference(userLogin, "user_login");
                                saveStringPreference(userIdentity, "user_identity");
                                saveStringPreference(userAvatar, "user_avatar");
                                saveStringPreference("", "user_photo");
                                saveStringPreference(userCountryName, "user_country_name");
                                saveIntPreference(userCountryId, "user_country_id");
                                // getInt throws JSONException when the field is absent. In that
                                // case the six saves above are already kept, the dialog closes
                                // with an error toast, and the activity stays open.
                                saveIntPreference(jsonObj.getInt("user_last_id_group_notification"), "user_last_id_group_notification");
                                // The value stored is the result of PasswordHash.make, not the
                                // typed password.
                                saveStringPreference(PasswordHash.make(password), "user_password");
                                addImageDialog.dismiss();
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else if (message.equals("failed")) {
                                passwordInput.setEnabled(true);
                                confirmPasswordInput.setEnabled(true);
                                validButton.setEnabled(true);
                                // A refusal is reported on the confirmation field, and the inputs
                                // are re-enabled so the user can try again.
                                confirmPasswordInput.setError(getString(R.string.error_changing));
                                addImageDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            addImageDialog.dismiss();
                            Toast.makeText(PasswordSettingActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Unlike onSuccess, this runs its dismiss and toast even after a timeout, so
                    // the progress dialog is always closed on failure.
                    if (!timedOut) {
                        timeoutThread.interrupt();
                        requestInProgress = false;
                        requestCancelled = true;
                    }
                    addImageDialog.dismiss();
                    Toast.makeText(PasswordSettingActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure with a JSON body is delegated to the string overload with a null
                    // body, so both share one cleanup path.
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        }
        else
        {
            showTimeoutDialog();
        }
    }

    /**
     * The empty body swallows the Back key, so this screen is not closed by Back.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        localeCode = appPreferences.getString("locale", "");

        // Only "en" and "fr" change the locale; any other value, including the empty default,
        // leaves the resources as they are.
        Configuration configuration = new Configuration();
        switch (localeCode) {
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        // The layout is inflated after the locale update, so its strings come out in the chosen
        // language.
        setContentView(R.layout.activity_account_password_setting);

        passwordInput = findViewById(R.id.password);
        confirmPasswordInput = findViewById(R.id.confirm_password);
        validButton = findViewById(R.id.valid);

        Intent intent = getIntent();
        userIdentity = intent.getStringExtra("user_identity");
        userAvatar = intent.getStringExtra("user_avatar");
        userLogin = intent.getStringExtra("user_login");
        // A missing country id defaults to 0.
        userCountryId = intent.getIntExtra("user_country_id", 0);
        userCountryName = intent.getStringExtra("user_country_name");

        // A network checker in order to check the internet connection and the server connection
        networkChecker = new NetworkChecker(PasswordSettingActivity.this);

        // Set up asynchronous HTTP client
        apiClient = new NetworkRequests();

        // Create a thread to put on timeout for accessing the server
        createTimeoutThread();

        // Retrieve data from SharedPreferences on the user information
        userId = userPreferences.getInt("user_id", 0);

        // Valid the account
        validButton.setOnClickListener(new View.OnClickListener() {
            // The checks run in order and report only the first rule that fails. For example, "
            // " trims to empty and gets the empty-password error, "abc1234" (7 characters) gets
            // the too-short error, and "abcd1234" passes the length check.
            @Override
            public void onClick(View v) {

                // Verify the information completed by the user
                String userPassword = passwordInput.getText().toString().trim();
                String userConfirmPassword = confirmPasswordInput.getText().toString().trim();

                if (userPassword.trim().equals("")){
                    passwordInput.setError(getString(R.string.error_empty_password));
                }
                else if(userConfirmPassword.trim().equals("")){
                    confirmPasswordInput.setError(getString(R.string.error_empty_password));
                }
                else if(userPassword.length() < 8)
                {
                    passwordInput.setError(getString(R.string.error_too_short_password));
                }
                else
                {
                    if(userPassword.equals(userConfirmPassword))
                    {
                        if(userPassword.equals(userConfirmPassword))
                            signUp(userPassword);
                    }
                    else
                    {
                        // A mismatch is reported on the first password field, not on the
                        // confirmation field.
                        passwordInput.setError(getString(R.string.error_confirm_password));
                    }
                }

            }
        });
    }

    // Check if request is in progress before destroying activity
    // If the request is in progress, interrupt the thread and cancel the request
    // Else do nothing because the thread and the request are both dead now
    @Override
    public void onDestroy() {
        // Interrupting the timer and setting requestCancelled keeps a timeout message from
        // arriving after the activity is gone.
        if(requestInProgress) {
            // Interrupt the thread and cancel the ongoing request
            timeoutThread.interrupt();
            requestInProgress = false;
            requestCancelled = true;
        }
        super.onDestroy();
    }

    /**
     * onCreate calls this without starting the thread, so timeoutThread is non-null before the
     * first interrupt; startTimeoutTimer replaces it with a fresh thread for each request.
     */
    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Number of 20 millisecond waits
                int timeoutInSeconds = timeoutMillis / 20;
                // The loop sleeps 20 ms per pass; once requestCancelled turns true, the remaining
                // passes do nothing.
                for(int i = 0; i < timeoutInSeconds; i++){
                    // If we are requesting other than this, then don't make more waits
                    if(!requestCancelled) {
                        try {
                            // An interrupt from a callback or onDestroy lands here and ends the
                            // thread at once.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // The request was completed or cancelled, so no timeout is reported
                            return;
                        }
                    }
                }
                // Check if the task is cancelled again or the timeout occurred then a message
                if(!requestCancelled)
                {
                    // The message is sent only when the full wait ended without cancellation;
                    // handleMessage then runs on the main thread.
                    Message msg = new Message();
                    // Send the message (the thread is terminated now)
                    // This is done because the timer cannot modify the UI (neither timer nor timer task
                    // can refer to the renderer thread)
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }
}
