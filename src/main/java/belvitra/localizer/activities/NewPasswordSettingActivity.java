/*
 * Lets a user set a new account password. It checks the two entered passwords, then posts the new
 * one with the login, the stored user id and the locale to a URL read from app preferences. On a
 * "success" reply it saves the returned profile fields and a hash of the password in the
 * user_informations preferences, then finishes. While a request runs, a background thread counts
 * down timeoutMillis and, unless cancelled, posts to timeoutHandler, which marks the request timed
 * out and shows the timeout dialog. The flags loading, cancelled and timedOut are shared by that
 * thread, the response callbacks and onDestroy; a reply that arrives after the timeout fired is
 * ignored.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import belvitra.localizer.R;

import app.util.AppConfig;
import app.util.NetworkChecker;
import app.util.NetworkRequests;
import app.util.PasswordHash;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPasswordSettingActivity extends AppCompatActivity {

    private EditText passwordField, confirmPasswordField;

    private Button submitButton;

    private NetworkChecker networkChecker;

    private String userLogin = "",
        placeholder = "",
        locale = "";

    private SharedPreferences userPrefs, appPrefs;

    // Network timeout
    private int timeoutMillis = 120000;

    /**
     * Set to true only by timeoutHandler and reset by startTimer. While it is true, both response
     * callbacks return at once, so a late reply cannot dismiss dialogs or finish the activity.
     */
    private boolean timedOut = false;

    private Thread timeoutThread;

    private Dialog progressDialog;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * that thread's Looper and handleMessage can touch views. It relies on progressDialog having
     * been set by submitNewPassword before the timer started.
     */
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            loading = false;
            progressDialog.dismiss();
            showTimeoutDialog();
        }
    };

    /**
     * True from startTimer until a reply, the timeout or onDestroy. startTimer does nothing while
     * it is true, so a second submit during a request starts no second countdown.
     */
    private boolean loading = false;

    /**
     * Volatile because the countdown thread reads it while the main thread writes it. Once it is
     * true, the remaining loop iterations skip their sleeps and no timeout message is sent.
     */
    private volatile boolean cancelled = false;

    public NetworkRequests apiClient;


    /**
     * A Thread can be started only once, so a fresh one is built on each call. cancelled is
     * cleared before start; otherwise a thread still marked cancelled by an earlier reply would
     * end at once without timing out.
     */
    private void startTimer() {
        if (!loading) {
            this.createTimeoutThread();
            cancelled = false;
            this.timeoutThread.start();
            loading = true;
            timedOut = false;
        }
    }

    /**
     * Checks run in order and only the first failing one sets an error: empty password, empty
     * confirmation, password under 8 characters, then mismatch. Both values are trimmed first, so
     * "  abcdefgh " passes as the 8-character "abcdefgh", and that trimmed value is what gets
     * sent.
     */
    public void validateAndSubmit() {

        String password = passwordField.getText().toString().trim(),
                confirmPassword = confirmPasswordField.getText().toString().trim();

        if (password.trim().equals("")) {

            passwordField.setError(this.getString(R.string.error_empty_password));

        } else if (confirmPassword.trim().equals("")) {

            confirmPasswordField.setError(this.getString(R.string.error_empty_password));

        } else if (password.length() < 8) {

            passwordField.setError(this.getString(R.string.error_too_short_password));

        } else if (!password.equals(confirmPassword)) {

            passwordField.setError(this.getString(R.string.error_confirm_password));

        } else {

            if (password.equals(confirmPassword)) {

                submitNewPassword(password);
            }
        }

    }

    /**
     * Empty override: the back key does nothing here, so the screen closes only through finish()
     * after a successful change.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        appPrefs = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        // Only "en" and "fr" change the resource locale; any other stored value, including the
        // empty default, keeps the system locale. This runs before setContentView so the layout
        // inflates with the chosen strings.
        locale = appPrefs.getString("locale", "");
        Configuration config = new Configuration();
        switch (locale) {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            default:
        }

        setContentView(R.layout.activity_account_new_password_setting);

        passwordField = this.findViewById(R.id.password);
        confirmPasswordField = this.findViewById(R.id.confirm_password);
        submitButton = this.findViewById(R.id.valid);

        networkChecker = new NetworkChecker(this);

        apiClient = new NetworkRequests();


        // startTimer builds its own thread before starting one. This instance only makes sure
        // timeoutThread is non-null before any request.
        this.createTimeoutThread();


        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        Intent intent = getIntent();
        // Is null if the launching intent has no "user_login" extra. It is sent as it stands and
        // saved on success.
        userLogin = intent.getStringExtra("user_login");

    }

    @Override
    public void onDestroy() {
        // Acts only while a request is pending. Setting cancelled keeps the countdown from posting
        // a timeout dialog onto a destroyed activity.
        if (loading) {
            timeoutThread.interrupt();
            loading = false;
            cancelled = true;
        }
        super.onDestroy();
    }


    public void createTimeoutThread() {

        this.timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // With 120000 ms this gives 6000 iterations of 20 ms. An interrupt ends only the
                // current sleep, because the exception is caught inside the loop. It is the
                // cancelled flag that makes the remaining iterations skip their sleeps and end
                // quickly.
                int n = timeoutMillis/20;

                for (int i = 0; i<n; i++) {
                    if (!cancelled) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }

                    }
                }

                // Checked again after the loop so that a cancellation during the last sleep still
                // suppresses the timeout message.
                if (!cancelled) {
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * With no connectivity, no request is made and the timeout dialog is shown right away.
     */
    public void submitNewPassword(final String userPassword) {

        if (networkChecker.isConnected()) {

            // ----------- Showing dialog to the user ------------- //

            final LayoutInflater dialogInflater = this.getLayoutInflater();
            final View dialogView = dialogInflater.inflate(R.layout.progress_dialog, null);
            final Dialog dialog = new Dialog(NewPasswordSettingActivity.this, R.style.MaterialDialogSheet);
            dialog.setContentView(dialogView);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            // Stored in a field so timeoutHandler can dismiss this dialog; the callbacks below
            // dismiss it through the local reference.
            progressDialog = dialog;


            // ---------- Requesting to the server ---------- //

            RequestParams params = new RequestParams();

            // user_id falls back to 0 when the preference is missing.
            params.put("user_id", userPrefs.getInt("user_id", 0));
            params.put("user_login", userLogin);
            params.put("user_password", userPassword);
            params.put("locale", locale);

            // The timer starts just before the post, so the countdown covers the whole request.
            this.startTimer();
            // The target URL is read from app preferences under a key taken from a string
            // resource; if it is absent, an empty URL is passed.
            NetworkRequests.postData(120000, appPrefs.getString(this.getString(R.string.set_account_new_password_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    // Once the timeout has fired, its dialog is already showing and the progress
                    // dialog is gone, so this failure is ignored.
                    if (timedOut) {
                        return;
                    }
                    timeoutThread.interrupt();
                    loading = false;
                    cancelled = true;
                    dialog.dismiss();
                    Toast.makeText(NewPasswordSettingActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int code, Header[] headers, JSONArray arr) {

                    if (timedOut) {
                        return;
                    }
                    timeoutThread.interrupt();
                    loading = false;
                    cancelled = true;

                    // Timer state is cleared before this check, so even a reply for a finishing
                    // activity stops the countdown.
                    if (isFinishing()) {
                        return;
                    }

                    try {

                        // Expects a JSON array whose first object has a "message" field. A missing
                        // element or field throws JSONException, which the catch below turns into
                        // a generic error toast.
                        JSONObject result = arr.getJSONObject(0);

                        String info = result.getString("message");

                        if (info.equals("success")) {

                            Toast.makeText(NewPasswordSettingActivity.this,
                                    getString(R.string.password_changed), Toast.LENGTH_LONG).show();

                            // ----------- Getting and saving user informations locally --------------- //

                            saveIntPreference(result.getInt("user_id"), "user_id");
                            // Every profile field must be present. A JSONException part way
                            // through leaves the earlier preferences saved and reaches the catch
                            // block instead of finish().
                            saveStringPreference(result.getString("user_identity"), "user_identity");
                            saveStringPreference(result.getString("user_avatar"), "user_avatar");
                            saveIntPreference(result.getInt("user_country_id"), "user_country_id");
                            saveStringPreference(result.getString("user_country_name"), "user_country_name");
                            saveStringPreference(result.getString("user_photo"), "user_photo");
                            saveStringPreference(userLogin, "user_login");
                            // Only the value from PasswordHash.make is stored, not the entered
                            // password.
                            saveStringPreference(PasswordHash.make(userPassword), "user_password");


                            AppConfig.gpsEnabled = true;
                            dialog.dismiss();
                            finish();

                        } else if (info.equals("failed")) {
                            dialog.dismiss();
                            // The inputs and button are enabled again so the user can enter
                            // another password.
                            passwordField.setEnabled(true);
                            confirmPasswordField.setEnabled(true);
                            submitButton.setEnabled(true);
                            passwordField.setError(getString(R.string.error_same_password));
                        }

                    } catch (JSONException e) {
                        dialog.dismiss();
                        Toast.makeText(NewPasswordSettingActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {

            // ------- No network available: showing the timeout dialog ------ //

            showTimeoutDialog();
        }

    }


    /**
     * Shown both when no network is available and when the countdown expires. It cannot be
     * cancelled with back; only its positive button closes it.
     */
    public void showTimeoutDialog() {

        final LayoutInflater dialogInflater = this.getLayoutInflater();
        final View dialogView = dialogInflater.inflate(R.layout.timeout_dialog, null);
        final TextView positiveButton = dialogView.findViewById(R.id.positive_button);

       final Dialog dialog = new Dialog(NewPasswordSettingActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }

    public void saveIntPreference(int value, String key) {

        // Opens user_informations afresh on each call. apply() writes asynchronously, so
        // successive saves queue up on the same file.
        SharedPreferences.Editor editor = getSharedPreferences("user_informations", MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void saveStringPreference(String value, String key) {

        // Points userPrefs at the same user_informations file it already refers to.
        userPrefs = getSharedPreferences("user_informations", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
