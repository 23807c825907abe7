/*
 * Takes an email address and asks the server whether it belongs to an account before moving on to
 * the recovery-code step. The continue button calls checkEmailExists, which shows a blocking
 * progress dialog, posts the login with the user id and locale, and starts a watcher thread. The
 * server's "message" decides whether to show a field error or open RecoveryCodeActivity. The
 * watcher and the HTTP callbacks share the requesting, cancelled and timedOut flags, and whichever
 * finishes first sets its flag so the other side does nothing. After 120 s without a response, the
 * progress dialog is dismissed through activeProgressDialog and a timeout dialog is shown.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import belvitra.localizer.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailPasswordRecoveryActivity extends AppCompatActivity {

    private EditText emailField;

    private Button continueButton;

    private String email = "";

    private SharedPreferences appPreferences;

    private SharedPreferences userPreferences;

    private NetworkChecker apiHelper;

    private Thread timeoutThread;

    /**
     * Kept in a field so timeoutHandler can dismiss the dialog, which is otherwise local to
     * checkEmailExists.
     */
    private Dialog activeProgressDialog;

    private String locale = "";

    private int timeoutMillis = 120000;

    private boolean timedOut = false;

    /**
     * Runs on the looper of the thread that constructed the activity. It dismisses the progress
     * dialog before showing the timeout dialog so the two never stack.
     */
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            timedOut = true;
            requesting = false;

            if (activeProgressDialog != null && activeProgressDialog.isShowing()) {

                activeProgressDialog.dismiss();
            }

            showTimeoutDialog();
        }
    };

    private boolean requesting = false;

    /**
     * Volatile because the watcher reads it across threads. It is set when a response arrives or
     * the activity is destroyed; the watcher then stops sleeping and sends no message.
     */
    private volatile boolean cancelled = false;

    public NetworkRequests httpClient;

    /**
     * Starts a watcher only when none is running, and clears cancelled first so the new thread
     * does not inherit a true value from the previous response.
     */
    private void startTimeout()
    {
        if (!requesting) {

            createTimeoutThread();

            cancelled = false;
            timeoutThread.start();

            requesting = true;
            timedOut = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();

        switch (locale) {

            case "fr" :

                config.locale = Locale.FRENCH;

                getResources().updateConfiguration(config, null);

                break;

            case "en" :

                config.locale = Locale.ENGLISH;

                getResources().updateConfiguration(config, null);

                break;
        }

        setContentView(R.layout.email_validation_activity);

        emailField = findViewById(R.id.email);

        continueButton = findViewById(R.id.continu);

        // Removes any transformation the layout may set, so the address shows exactly as typed.
        emailField.setTransformationMethod(null);

        apiHelper = new NetworkChecker(this);

        httpClient = new NetworkRequests();

        createTimeoutThread();

        continueButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // The value is trimmed, so input made only of spaces gets the field error and no
                // request is sent.
                email = emailField.getText().toString().trim();

                if (email.trim().equals("")) {

                    emailField.setError(getString(R.string.enter_email_address) );

                } else {

                    checkEmailExists();
                }
            }
        }
    );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 0 is the recovery-code screen. On RESULT_OK the result is passed on to this
        // screen's caller; any other result finishes without setting one.
        if (requestCode == 0 && resultCode == RESULT_OK) {

            setResult(RESULT_OK);

            finish();

        } else if (requestCode == 0 && resultCode != RESULT_OK) {

            finish();
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy()
    {
        // Stops a running watcher and marks it cancelled, so no timeout dialog appears for a
        // destroyed activity.
        if (requesting) {

            timeoutThread.interrupt();

            requesting = false;
            cancelled = true;
        }

        super.onDestroy();
    }

    // Waits for the request timeout in 20 ms steps and reports a timeout unless the request was cancelled
    public void createTimeoutThread()
    {
        timeoutThread = new Thread( new Runnable() {

            @Override
            public void run()
            {
                // With the default 120000 ms this gives 6000 steps of 20 ms.
                int totalLength = timeoutMillis / 20;

                for (int i = 0; i < totalLength; i++) {

                    if (!cancelled) {

                        try {

                            Thread.sleep(20);

                        } catch (InterruptedException e) {

                        }
                    }
                }

                // Reports a timeout only when neither a response nor onDestroy has cancelled the
                // wait.
                if (!cancelled) {

                    Message message = new Message();

                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    public void checkEmailExists()
    {
        // Without a connection no dialog or watcher starts; the timeout dialog is shown instead.
        if (apiHelper.isConnected()) {

            View progressView = getLayoutInflater().inflate(R.layout.progress_dialog, null);

            final Dialog progressDialog = new Dialog(this, R.style.MaterialDialogSheet);

            progressDialog.setContentView(progressView);
            progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Neither a touch outside nor back closes it; only a response handler or
            // timeoutHandler dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            activeProgressDialog = progressDialog;

            RequestParams prm = new RequestParams();

            prm.put("user_id", userPreferences.getInt("user_id", 0));
            prm.put("user_login", email);
            // The stored locale is sent as is, and may be empty.
            prm.put("locale", locale);

            startTimeout();

            NetworkRequests.postData(
                120000,
                appPreferences.getString(this.getString(R.string.check_if_login_exist_), ""),
                prm,
                new JsonHttpResponseHandler()
                {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                    {
                        // Ignored after a timeout, because the handler has already closed the
                        // dialog and informed the user.
                        if (!timedOut) {

                            timeoutThread.interrupt();

                            requesting = false;
                            cancelled = true;

                            if (isFinishing()) {

                                return;
                            }

                            try {

                                // Only the first array element is read.
                                JSONObject jsonObject = response.getJSONObject(0);

                                String responseMessage = jsonObject.getString("message");

                                // "login_not_exist" keeps the user here with an error on the
                                // field. "login_already_exist" moves on to the code step with
                                // login_type "email".
                                if (responseMessage.equals("login_not_exist")) {

                                    progressDialog.dismiss();

                                    emailField.setEnabled(true);
                                    continueButton.setEnabled(true);

                                    emailField.setError(getString(R.string.error_email_address_not_exist));

                                } else if (responseMessage.equals("login_already_exist")) {

                                    progressDialog.dismiss();

                                    Intent intent = new Intent(EmailPasswordRecoveryActivity.this, RecoveryCodeActivity.class);

                                    intent.putExtra("user_login", email);
                                    intent.putExtra("login_type", "email");

                                    startActivityForResult(intent, 0);

                                    // Finishes right after starting the next screen, so the
                                    // recovery screen takes this one's place.
                                    finish();
                                }

                            } catch (JSONException e) {

                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        if (!timedOut) {

                            timeoutThread.interrupt();

                            requesting = false;
                            cancelled = true;

                            progressDialog.dismiss();
                        }

                        // The toast shows on every failure, whether or not the request had already
                        // timed out.
                        Toast.makeText(EmailPasswordRecoveryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            );

        } else {

            showTimeoutDialog();
        }
    }

    public void showTimeoutDialog()
    {
        // Cannot be cancelled; only its button closes it. Shown both on timeout and when there is
        // no connection.
        View view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();

        positiveButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }
}
