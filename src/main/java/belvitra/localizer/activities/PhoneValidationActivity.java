/*
 * Collects a phone number with a country dial code, confirms it with the user, and asks the server
 * whether that login already exists before handing off to the activation code screen. onCreate
 * applies the stored language, reads the user extras and loads dial codes from the server into the
 * spinner. The continue button joins the selected code and the typed number and opens a
 * confirmation dialog, whose confirm button calls checkLoginExists. Both network requests share
 * one watchdog: startTimeout launches a thread that sleeps in 20 ms steps and, unless
 * verificationDone is set first, posts to timeoutHandler, which re-enables the form and shows the
 * timeout dialog. Response callbacks check timedOut and ignore replies that arrive after the
 * watchdog has fired.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneValidationActivity extends AppCompatActivity {

    /**
     * Stored language code; only "fr" and "en" change the resource configuration, and any other
     * value keeps the device default.
     */
    private String locale =  "";
    private EditText phoneField;
    private Spinner countryCodeSpinner;
    private Button continueButton;
    /**
     * 2 * 60 * 1000 = 120000 ms, the same value passed as the first argument of both postData
     * calls; the watchdog turns it into 120000 / 20 = 6000 sleep steps.
     */
    private int timeoutMillis = 2 * 60 * 1000;
    /**
     * A new thread is created for every watchdog run, because a Java Thread can be started only
     * once.
     */
    private Thread timeoutThread;
    /**
     * Set by the handler when the watchdog fires; response callbacks that arrive afterwards return
     * at once, because the handler has already reset the form.
     */
    private boolean timedOut = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so a
     * message posted from the watchdog thread is handled there and can touch views.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            timedOut = true;
            // Clearing verifying lets the next request start a fresh watchdog through
            // startTimeout.
            verifying = false;
            // Dismisses whichever progress dialog the latest request showed, since the handler has
            // no other reference to it.
            if (shownProgressDialog != null) shownProgressDialog.dismiss();
            phoneField.setEnabled(true);
            countryCodeSpinner.setEnabled(true);
            continueButton.setEnabled(true);
            showTimeoutDialog();
        }
    };
    /**
     * Holds the last progress dialog shown, so the timeout handler can close it; each request
     * overwrites it.
     */
    private Dialog shownProgressDialog;
    private SharedPreferences appPreferences, userPreferences;
    private String userIdentity = "", userAvatar = "";
    private int userCountryId = 0;
    private String userCountryName = "", phoneNumber = "";
    private NetworkChecker connectionChecker;
    /**
     * Filled from the dial code response and used directly as the spinner adapter's data.
     */
    ArrayList<String> phoneCodes;
    public NetworkRequests apiClient;
    private boolean verifyInProgress = false;
    /**
     * True while a watchdog thread is running; startTimeout uses it so two watchdogs never run at
     * once.
     */
    private boolean verifying = false;
    /**
     * Written on the main thread and read by the watchdog thread, hence volatile; once true, the
     * watchdog loop stops sleeping, runs out its remaining iterations at once and sends no
     * message.
     */
    private volatile boolean verificationDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        Configuration configuration = new Configuration();

        // The language is applied before setContentView, so the inflated layout and any getString
        // calls already use it.
        switch(locale){

            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;

            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        setContentView(R.layout.phone_validation_activity);

        /*****************************************initialisation des variables***********************************************************/
        phoneField = findViewById(R.id.phone);
        countryCodeSpinner = findViewById(R.id.country_code);
        continueButton = findViewById(R.id.continu);

        /*use normal password text*/
        phoneField.setTransformationMethod(null);

        //Récupération des paramètres de l'intent
        Intent intent = getIntent();
        // These extras are not used here except to be forwarded unchanged to
        // ActivationCodeActivity.
        userIdentity = intent.getStringExtra("user_identity");
        userAvatar = intent.getStringExtra("user_avatar");
        userCountryId = intent.getIntExtra("user_country_id", 0);
        userCountryName = intent.getStringExtra("user_country_name");

        //Checking internet connection
        connectionChecker = new NetworkChecker(this);

        //Initialisation du client pour la connexion au serveur
        apiClient = new NetworkRequests();
        
        // Gives timeoutThread a value before any request runs; startTimeout replaces it with a new
        // instance each time.
        createTimeoutThread();

        /******************************************Processus de login avec numero de téléphone sur le serveur******************/
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Récuperation du numero de téléphone
                phoneNumber = phoneField.getText().toString().trim();

                // An empty field only shows an error on the field and sends no request.
                if(phoneNumber.equals("")){
                    phoneField.setError(getString(R.string.enter_phone_number));
                }else if(countryCodeSpinner.getSelectedItem() == null){
                    // A null selection means the spinner has no codes, for example after a failed
                    // load, so the codes are requested again instead of building a number.
                    loadPhoneCodes();
                }else{
                    // The selected code is prefixed directly with no separator; for example code
                    // "237" and typed "690000000" give "237690000000".
                    phoneNumber = countryCodeSpinner.getSelectedItem().toString().trim() + phoneField.getText().toString().trim();
                    showConfirmationDialog();
                }
            }
        });

        /************************************Chargement de la liste des codes téléphoniques des pays************************************/
        phoneCodes = new ArrayList<>();
        loadPhoneCodes();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("key_verify_in_progress", verifyInProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        verifyInProgress = savedInstanceState.getBoolean("key_verify_in_progress");
    }

    @Override
    public void onDestroy(){

        // A request still pending at destroy stops the watchdog, and verificationDone keeps it
        // from posting a timeout message to a destroyed activity.
        if (verifying){
            this.timeoutThread.interrupt();
            verifying = false;
            verificationDone = true;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void startTimeout(){

        if (!verifying) {
            // A fresh thread is needed because the previous one may already have run.
            createTimeoutThread();
            // Reset before start, so the new thread does not see the true left by the previous
            // request.
            verificationDone = false;
            this.timeoutThread.start();
            verifying = true;
            // Reset so the callbacks of this new request are processed again.
            timedOut = false;
        }
    }

    public void createTimeoutThread() {

        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // number of 20 ms steps until the timeout is reached
                int timeout = timeoutMillis/20;
                for(int i = 0; i < timeout; i++){
                    // An interrupt from a response callback only ends the current sleep; the
                    // exception is swallowed and the loop relies on verificationDone to skip the
                    // remaining waits.
                    if(!verificationDone){
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ie) {
                        }
                    }
                }

                // Only a watchdog that ran all 6000 steps without a response posts the message,
                // and the handler then does the timeout work on the UI thread.
                if(!verificationDone){
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    public void loadPhoneCodes(){

        // Without a connection, no request is sent and the timeout dialog is shown instead.
        if(connectionChecker.isConnected()){

            //Setting up the progress dialog
            View progressDialogLayout = getLayoutInflater().inflate(R.layout.progress_dialog, null);
            Dialog progressDialog = new Dialog(this,R.style.MaterialDialogSheet);
            progressDialog.setContentView(progressDialogLayout);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to content.
            progressDialog.getWindow().setLayout(-1, -2);
            progressDialog.setCanceledOnTouchOutside(false);
            // The dialog cannot be cancelled by the user, so only a response callback or the
            // timeout handler closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            shownProgressDialog = progressDialog;

            // The form stays disabled until a callback or the timeout handler re-enables it.
            phoneField.setEnabled(false);
            countryCodeSpinner.setEnabled(false);
            continueButton.setEnabled(false);

            //Building the request
            RequestParams requestParams = new RequestParams();

            // The country comes from the user preferences, not from the user_country_name extra
            // read in onCreate.
            requestParams.put("country", this.userPreferences.getString("user_country_name", ""));

            startTimeout();

            // The endpoint URL is read from app preferences under a key held in a string resource.
            NetworkRequests.postData(120*1000, this.appPreferences.getString(getString(R.string.access_phone_code_), ""), requestParams, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable t) {
                    // After a timeout the handler has already reset the form and shown the dialog,
                    // so a late failure does nothing.
                    if (timedOut) return;
                    // Stops the watchdog so it posts no timeout message for a request that has
                    // already ended.
                    timeoutThread.interrupt();
                    verifying = false;
                    verificationDone = true;

                    // If the activity is closing, the dialog and views are left alone.
                    if (isFinishing()) return;

                    progressDialog.dismiss();
                    phoneField.setEnabled(true);
                    countryCodeSpinner.setEnabled(true);
                    continueButton.setEnabled(true);
                    Toast.makeText(PhoneValidationActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject errorResponse) {
                    // Failures carrying a JSON body are sent to the string overload, so both kinds
                    // of failure share one handling path.
                    onFailure(statusCode, headers, (String) null, t);
                }

                @Override
                public void onSuccess(int code, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArrayResponse) {

                    if (timedOut) return;
                    timeoutThread.interrupt();
                    verifying = false;
                    verificationDone = true;

                    if (isFinishing()) return;

                    try {
                        String phoneCode;

                        // Each element must hold a "phone_code" string; a missing key throws
                        // JSONException, which jumps to the catch and leaves the spinner
                        // unchanged.
                        for(int i = 0; i < jsonArrayResponse.length(); i++){
                            JSONObject jsonObjectResponse = jsonArrayResponse.getJSONObject(i);
                            phoneCode = jsonObjectResponse.getString("phone_code");
                            phoneCodes.add(phoneCode);
                        }

                        progressDialog.dismiss();

                        //Remplissage du spinner avec les données venant du serveur
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(PhoneValidationActivity.this,android.R.layout.simple_spinner_item, phoneCodes);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // The spinner now has items, so later taps on continue get a non-null
                        // selection.
                        countryCodeSpinner.setAdapter(adapter);

                        phoneField.setEnabled(true);
                        countryCodeSpinner.setEnabled(true);
                        continueButton.setEnabled(true);

                    } catch (JSONException je) {
                        progressDialog.dismiss();
                        phoneField.setEnabled(true);
                        countryCodeSpinner.setEnabled(true);
                        continueButton.setEnabled(true);
                        Toast.makeText(PhoneValidationActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else {
            showTimeoutDialog();
        }
    }

    /**
     * Posts the user id, the full phone number and the language, then reads a "message" from the
     * first object of the returned array.
     */
    public void checkLoginExists(){

        if(connectionChecker.isConnected()){

            //Setting up the progress dialog
            View progressDialogLayout = getLayoutInflater().inflate(R.layout.progress_dialog, null);
            Dialog progressDialog = new Dialog(this,R.style.MaterialDialogSheet);
            progressDialog.setContentView(progressDialogLayout);
            progressDialog.getWindow().setLayout(-1, -2);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            shownProgressDialog = progressDialog;

            RequestParams requestParams = new RequestParams();
            // The user id comes from preferences and defaults to 0 when absent.
            requestParams.put("user_id", userPreferences.getInt("user_id", 0));
            requestParams.put("user_login", phoneNumber);
            requestParams.put("locale", locale);

            startTimeout();

            NetworkRequests.postData(120*1000, appPreferences.getString(getString(R.string.check_if_login_exist_), ""), requestParams, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable t) {
                    if (timedOut) return;
                    timeoutThread.interrupt();
                    verifying = false;
                    verificationDone = true;

                    if (isFinishing()) return;

                    // The form was never disabled for this request, so failure only closes the
                    // dialog and shows an error.
                    progressDialog.dismiss();
                    Toast.makeText(PhoneValidationActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, t);
                }

                @Override
                public void onSuccess(int code, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArrayResponse) {

                    if (timedOut) return;
                    timeoutThread.interrupt();
                    verifying = false;
                    verificationDone = true;

                    if (isFinishing()) return;

                    try {
                        // An empty array makes getJSONObject(0) throw, which is handled by the
                        // catch below.
                        JSONObject jsonObjectMessage = jsonArrayResponse.getJSONObject(0);
                        String message = jsonObjectMessage.getString("message");

                        // A login already in use shows an error on the phone field and stays on
                        // this screen.
                        if(message.equals("login_already_exist")){
                            progressDialog.dismiss();
                            phoneField.setError(getString(R.string.error_telephone_already_exist));
                        }else if(message.equals("login_not_exist")){
                            progressDialog.dismiss();
                            Intent intent = new Intent(PhoneValidationActivity.this, ActivationCodeActivity.class);
                            intent.putExtra("user_identity", userIdentity);
                            intent.putExtra("user_avatar", userAvatar);
                            intent.putExtra("user_country_id", userCountryId);
                            intent.putExtra("user_country_name", userCountryName);
                            intent.putExtra("user_login", phoneNumber);
                            // Request code 0 is matched in onActivityResult to decide how this
                            // screen closes.
                            intent.putExtra("login_type", "telephone");
                            startActivityForResult(intent, 0);
                        }else if(message.equals("failed")){
                            progressDialog.dismiss();
                            Toast.makeText(PhoneValidationActivity.this, "error", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException je) {
                        progressDialog.dismiss();
                        Toast.makeText(PhoneValidationActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else {
            showTimeoutDialog();
        }
    }

    public void showConfirmationDialog() {

        //Setting up views
        final View confirmationDialogLayout = getLayoutInflater().inflate(R.layout.login_confirmation_dialog, null);
        TextView tv_title = confirmationDialogLayout.findViewById(R.id.login_confirmation_title);
        TextView tv_message = confirmationDialogLayout.findViewById(R.id.message);
        TextView tv_change_button = confirmationDialogLayout.findViewById(R.id.change_button);
        TextView tv_confirm_button = confirmationDialogLayout.findViewById(R.id.confirm_button);

        tv_title.setText(getString(R.string.confirm_phone_number));
        tv_message.setText(getString(R.string.do_you_confirm_phone_login_for_activation));
        tv_message.append(" ");
        // The number is wrapped in a strong tag and parsed as HTML, so it is shown in bold after
        // the message.
        tv_message.append(Html.fromHtml("<strong>"+phoneNumber+"</strong>"));

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(confirmationDialogLayout);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(-1, -2);
        dialog.show();

        /***************************Actions for Cancel button************************************/
        tv_change_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog only, leaving the number editable.
                dialog.dismiss();
            }
        });

        /***********************************Action for Confirm button****************************/
        tv_confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is closed before the request starts, so it does not sit over the
                // progress dialog.
                checkLoginExists();
            }
        });
    }

    /**
     * Shown both when there is no connection and when the watchdog fires; its button only closes
     * it.
     */
    public void showTimeoutDialog() {

        //Setting up views
        final View timeoutDialogLayout = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView tv_positive_buton = timeoutDialogLayout.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(timeoutDialogLayout);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(-1, -2);
        dialog.show();

        /***************************Actions for positive button************************************/
        tv_positive_buton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /** Handles the result of the activation code screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful activation passes RESULT_OK back to the caller and closes this screen; any
        // other result for request 0 closes it without setting a result.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();

        }else if(requestCode == 0 && resultCode != RESULT_OK){
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
