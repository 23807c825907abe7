/*
 * Starts password recovery by phone. On creation it fetches the country calling codes into a
 * spinner, then builds the full number from the selected code and the typed digits. After the user
 * confirms the number in a dialog, checkLoginExists posts it with the locale. When the server
 * reports that the login exists, it opens RecoveryCodeActivity for a result with request code 0
 * and finishes. Both requests share one timeout scheme: startTimeoutTimer starts a background
 * thread counting about 120 seconds, responses interrupt it and set requestCancelled, and a timer
 * that expires posts to timeoutHandler on the main thread, which sets timedOut so later success
 * replies are ignored.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonePasswordRecoveryActivity extends AppCompatActivity {
    public NetworkRequests apiClient;
    private SharedPreferences appPreferences, userPreferences;
    private EditText phoneInput;
    private String localeCode = "";
    private Button continueButton;
    private NetworkChecker connectionChecker;
    /**
     * The timer thread turns this into 120000 / 20 = 6000 sleeps of 20 ms each.
     */
    private int timeoutMillis = 120000;
    private Thread timeoutThread;
    private boolean timedOut = false;
    /**
     * This Handler is bound to the main thread's Looper, so the timer thread reaches the UI only
     * by sending it a message.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handler code for the a timer (it is executed when the timer runs out)
            timedOut = true;
            // Clearing requestInProgress lets the next request start a new timer thread.
            requestInProgress = false;
            showTimeoutDialog();
        }
    };
    /**
     * requestPhoneCodes fills this list and the spinner adapter shares it; each successful load
     * appends to it rather than replacing it.
     */
    ArrayList<String> phoneCodes;
    /**
     * This first holds the trimmed input for the emptiness check, then the code plus the number,
     * which the confirmation dialog and checkLoginExists use.
     */
    private String phoneNumber = "";
    private Spinner countryCodeSpinner;
    /**
     * In the shown code this flag is only saved and restored across recreation under
     * key_verify_in_progress.
     */
    private boolean verifyInProgress = false;
    /**
     * These are volatile because the main thread writes them while the timer thread polls them.
     */
    private volatile boolean requestInProgress = false, requestCancelled = false;

    private void startTimeoutTimer() {
        // While a timer is running, another call is ignored, so only one timer thread runs at a
        // time.
        if(!requestInProgress) {
            // Start the timer that will check if the timeout occured every 20 milliseconds
            createTimeoutThread();
            // This is reset before start; if it were left true from the last request, the new
            // thread would finish without ever timing out.
            requestCancelled = false;
            timeoutThread.start();
            requestInProgress = true;
            timedOut = false;
        }
    }

    /**
     * This dialog serves both expired requests and the no-connection case, and only its positive
     * button closes it.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 is the one used when launching RecoveryCodeActivity; its RESULT_OK is
        // passed on to whoever started this activity.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
        else if(requestCode == 0 && resultCode != Activity.RESULT_OK)
        {
            // Any other result for code 0 also closes this screen without setting a result, so the
            // caller gets the default RESULT_CANCELED.
            finish();
        }
        // super is called for every request code, including ones not handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        localeCode = appPreferences.getString("locale", "");

        // The locale changes only for "en" or "fr", and it is applied before setContentView so the
        // inflated strings use it.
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

        setContentView(R.layout.phone_validation_pass_recover_activity);

        phoneInput = findViewById(R.id.phone);
        countryCodeSpinner = findViewById(R.id.country_code);
        continueButton = findViewById(R.id.continu);

        // Clearing the transformation method shows the typed characters exactly as entered.
        phoneInput.setTransformationMethod(null);

        // A network checker in order to check the internet connection and the server connection
        connectionChecker = new NetworkChecker(PhonePasswordRecoveryActivity.this);

        // Set up asynchronous HTTP client
        apiClient = new NetworkRequests();

        // Create a thread to put on timeout for accessing the server
        createTimeoutThread();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is checked first, so input made only of whitespace counts as
                // empty.
                phoneNumber = phoneInput.getText().toString().trim();

                if(phoneNumber.equals(""))
                {
                    phoneInput.setError(getString(R.string.enter_phone_number));
                }
                else {
                    // The parts are trimmed separately and joined with no space. For example,
                    // spinner item "+1" and input " 5550100 " give "+15550100".
                    phoneNumber = countryCodeSpinner.getSelectedItem().toString().trim() + phoneInput.getText().toString().trim();
                    showConfirmationDialog();
                }
            }
        });

        // The list must exist before the request so the success callback can add to it.
        phoneCodes = new ArrayList<String>();
        // The codes are requested during onCreate, and the spinner has no adapter until that
        // request succeeds.
        requestPhoneCodes();
    }

    // Check if request is in progress before destroying activity
    // If the request is in progress, interrupt the thread and cancel the request
    // Else do nothing because the thread and the request are both dead now
    @Override
    public void onDestroy() {
        // Interrupting and cancelling here keeps the timer from posting a timeout dialog to a
        // destroyed activity.
        if(requestInProgress) {
            // Interrupt the thread and cancel the ongoing request
            timeoutThread.interrupt();
            requestInProgress = false;
            requestCancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This reads back the flag written in onSaveInstanceState; a missing key yields false.
        verifyInProgress = savedInstanceState.getBoolean("key_verify_in_progress");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("key_verify_in_progress", verifyInProgress);
    }

    /**
     * The thread is created here but not started; onCreate calls this so timeoutThread is
     * non-null, and startTimeoutTimer makes a new one per request.
     */
    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Number of 20 millisecond waits
                int timeoutInSeconds = timeoutMillis / 20;
                // The loop makes 6000 passes for 120000 ms, sleeping only while requestCancelled
                // is false.
                for(int i = 0; i < timeoutInSeconds; i++){
                    // If we are requesting other than this, then don't make more waits
                    if(!requestCancelled) {
                        try {
                            // An interrupt only ends the current sleep early. The callers set
                            // requestCancelled right after interrupting, so the remaining passes
                            // skip sleeping and the check below sends nothing.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Check if the task is cancelled again or the timeout occurred then a message
                if(!requestCancelled)
                {
                    // This is reached only when the loop ended without cancellation; the handler
                    // then marks timedOut and shows the dialog on the main thread.
                    Message msg = new Message();
                    // Send the message (the thread is terminated now)
                    // This is done because the timer cannot modify the UI (neither timer nor timer task
                    // can refer to the renderer thread)
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * With no connection, this shows the timeout dialog and sends nothing. Otherwise it blocks the
     * screen with a progress dialog until one of the callbacks closes it.
     */
    public void requestPhoneCodes(){
        if(connectionChecker.isConnected())
        {
            // Display the dialog
            final LayoutInflater inflater = getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.progress_dialog, null);

            // Display the dialog
            final Dialog addImageDialog = new Dialog(this, R.style.MaterialDialogSheet);
            addImageDialog.setContentView(dialoglayout);
            addImageDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            addImageDialog.setCanceledOnTouchOutside(false);
            addImageDialog.setCancelable(false);
            addImageDialog.show();

            // The timer starts before the request, so the callbacks always have a running thread
            // to interrupt.
            startTimeoutTimer();
            // The URL is the app-preference value under the key named by the access_phone_code_
            // string resource, and it is empty when unset.
            NetworkRequests.getJson(120000, appPreferences.getString(getString(R.string.access_phone_code_), ""), new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int stausCode, Header[] headers, JSONArray response) {
                    // Process JSON data
                    // A) If the timeout has occured, then the timeout handler handles the failure of the request
                    // B) If the timeout did not occur, then cancel the timer and interrupt it
                    if (!timedOut) {
                        timeoutThread.interrupt();
                        requestInProgress = false;
                        requestCancelled = true;
                        if (isFinishing()) {
                            return;
                        }

                        try {
                            // Each element's phone_code is appended in response order. An empty
                            // array yields an empty spinner with the controls still enabled. A bad
                            // element midway throws, leaving the earlier codes in phoneCodes but
                            // attaching no adapter.
                            for(int i = 0; i < response.length(); i++) {
                                JSONObject jsonObj = response.getJSONObject(i);
                                phoneCodes.add(jsonObj.getString("phone_code"));
                            }
                            addImageDialog.dismiss();
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(PhonePasswordRecoveryActivity.this,
                                    android.R.layout.simple_spinner_item, phoneCodes);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            countryCodeSpinner.setAdapter(adapter);

                            // The controls are enabled only after the adapter is attached.
                            phoneInput.setEnabled(true);
                            countryCodeSpinner.setEnabled(true);
                            continueButton.setEnabled(true);
                        } catch (JSONException e) {
                            addImageDialog.dismiss();
                            Toast.makeText(PhonePasswordRecoveryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The timer is stopped only when it has not already fired.
                    if (!timedOut) {
                        timeoutThread.interrupt();
                        requestInProgress = false;
                        requestCancelled = true;
                    }
                    // When the activity is closing, this returns before touching the dialog.
                    if (isFinishing()) {
                        return;
                    }
                    addImageDialog.dismiss();
                    Toast.makeText(PhonePasswordRecoveryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure with a JSON body goes through the string overload with a null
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
     * This posts the assembled phone number as the login and acts on the first reply object.
     * Messages other than the two handled below leave the progress dialog showing.
     */
    public void checkLoginExists()
    {
        if(connectionChecker.isConnected())
        {
            // Display the dialog
            final LayoutInflater inflater = getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.progress_dialog, null);

            // Display the dialog
            final Dialog addImageDialog = new Dialog(this, R.style.MaterialDialogSheet);
            addImageDialog.setContentView(dialoglayout);
            addImageDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            addImageDialog.setCanceledOnTouchOutside(false);
            addImageDialog.setCancelable(false);
            addImageDialog.show();

            RequestParams params = new RequestParams();
            params.put("user_login", phoneNumber);
            // The current locale code is sent along with the login; it is empty when no locale was
            // stored.
            params.put("locale", localeCode);

            startTimeoutTimer();
            // The URL is read from app preferences under the key named by the
            // check_if_login_exist_ string resource, with the same 120000 ms timeout as
            // timeoutMillis.
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.check_if_login_exist_), ""), params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // When the timeout has already fired, the reply is dropped entirely.
                    if(!timedOut) {
                        // Process JSON data
                        // A) If the timeout has occured, then the timeout handler handles the failure of the request
                        // B) If the timeout did not occur, then cancel the timer and interrupt it
                        timeoutThread.interrupt();
                        requestInProgress = false;
                        requestCancelled = true;
                        if (isFinishing()) {
                            return;
                        }

                        try {
                            // An empty array throws JSONException here, which the catch turns into
                            // an error toast.
                            JSONObject jsonObj = response.getJSONObject(0);
                            String message = jsonObj.getString("message");
                            if(message.equals("login_not_exist")){
                                addImageDialog.dismiss();
                                phoneInput.setEnabled(true);
                                continueButton.setEnabled(true);
                                // An unknown number is reported on the phone field, with the field
                                // and button re-enabled for another try.
                                phoneInput.setError(getString(R.string.error_telephone_not_exist));
                            } else if(message.equals("login_already_exist")){
                                addImageDialog.dismiss();
                                // Send intent and finish this activity
                                Intent passwordRecoveryCodeIntent = new Intent(PhonePasswordRecoveryActivity.this, RecoveryCodeActivity.class);
                                passwordRecoveryCodeIntent.putExtra("user_login", phoneNumber);
                                // login_type "telephone" and the full number are what
                                // RecoveryCodeActivity receives.
                                passwordRecoveryCodeIntent.putExtra("login_type", "telephone");
                                // Request code 0 is the value that onActivityResult checks; finish
                                // is called right after the launch.
                                startActivityForResult(passwordRecoveryCodeIntent, 0);
                                finish();
                            }
                        } catch (JSONException e) {
                            addImageDialog.dismiss();
                            Toast.makeText(PhonePasswordRecoveryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (!timedOut) {
                        timeoutThread.interrupt();
                        requestInProgress = false;
                        requestCancelled = true;
                    }
                    // When the activity is closing, this returns before dismissing the dialog or
                    // showing a toast.
                    if (isFinishing()) {
                        return;
                    }
                    addImageDialog.dismiss();
                    Toast.makeText(PhonePasswordRecoveryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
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
     * This shows the assembled number for confirmation before any network call is made.
     */
    public void showConfirmationDialog(){
        final LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.login_confirmation_dialog, null);

        final TextView confirmationTitle = dialoglayout.findViewById(R.id.login_confirmation_title);
        final TextView confirmationMessage = dialoglayout.findViewById(R.id.message);
        final TextView changeButton = dialoglayout.findViewById(R.id.change_button);
        final TextView confirmButton = dialoglayout.findViewById(R.id.confirm_button);

        // Append the message to the dialog before displaying it
        confirmationTitle.setText(getString(R.string.confirm_phone_number));
        confirmationMessage.setText(getString(R.string.do_you_confirm_phone_login_for_recovery));
        confirmationMessage.append(" ");
        // Html.fromHtml renders the number in bold, appended after the localized question and a
        // space.
        confirmationMessage.append(Html.fromHtml("<strong>" + phoneNumber + "</strong>"));

        // Display the dialog
        final Dialog addImageDialog = new Dialog(this, R.style.MaterialDialogSheet);
        addImageDialog.setContentView(dialoglayout);
        // Because it is not cancelable, only the change and confirm buttons close this dialog.
        addImageDialog.setCancelable(false);
        addImageDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addImageDialog.show();

        // Dismiss the dialog
        changeButton.setOnClickListener(new View.OnClickListener() {
            // Change only closes the dialog and leaves the typed number in place for editing.
            @Override
            public void onClick(View v) {
                // Dismiss the dialog
                addImageDialog.dismiss();
            }
        });

        // Check that the phone number belongs to an account
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is closed first, so the progress dialog opened by checkLoginExists
                // is the only one on screen.
                addImageDialog.dismiss();
                checkLoginExists();
            }
        });
    }
}
