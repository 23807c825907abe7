/*
 * Lets the user change the description and telephone number of an existing small ad and send the
 * change to a server. onCreate applies the stored language, fills the inputs from intent extras
 * and wires the publish button, whose valid click calls submitEdit. submitEdit shows a blocking
 * progress dialog, starts a countdown thread and sends the request through
 * NetworkRequests.putData. If the countdown ends without being cancelled it posts to
 * timeoutHandler, which shows the timeout dialog on the main thread. The response callbacks and
 * onDestroy stop the countdown through the shared timerRunning and timerCancelled flags, and a
 * "success" reply broadcasts "ad_edited", returns RESULT_OK and finishes.
 */
package belvitra.localizer.fragments.fragments_small_ad.fragments_edit_small_ad;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import belvitra.localizer.R;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditTalvaTecActivity extends AppCompatActivity {

    public NetworkRequests httpClient;
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    private EditText descriptionField;
    private EditText telephoneField;
    private Toolbar toolbar;
    private TextView publishButton;
    private NetworkChecker networkChecker;
    private String locale = "";
    /**
     * The countdown thread and the HTTP call both use 500000 ms; the thread counts it down in 20
     * ms steps, which is 25000 sleeps, about 500 seconds.
     */
    private int timeoutMillis = 500000;
    private boolean timedOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //apply theme
        setTheme(R.style.TalvaTecTheme);
        super.onCreate(savedInstanceState);

        //getSharedPreferences
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);

        //getting language from shared preferences
        locale = appPreferences.getString("locale", "");
        Configuration config = new Configuration();
        // Only "en" and "fr" change the resource configuration; any other stored value, including
        // an absent one, keeps the current resources. This runs before setContentView so the
        // layout inflates in the chosen language.
        switch (locale) {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

        //setting view
        setContentView(R.layout.activity_edit_small_ad);

        //getting toolbar
        toolbar = findViewById(R.id.toolbar);
        //setting toolbar
        setSupportActionBar(toolbar);
        //display back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //getting Views
        telephoneField = findViewById(R.id.telephone_number);
        descriptionField = findViewById(R.id.description);
        publishButton = findViewById(R.id.publish);

        //initialising HTTP client
        httpClient = new NetworkRequests();

        //network availability checker
        networkChecker = new NetworkChecker(this);

        //creating thread 1
        createTimerThread();

        //getting transmitted data form intent
        Intent intent = getIntent();
        // adId defaults to 0 when no "id" extra is sent, and it is the value later sent to the
        // server as the ad to edit.
        adId = intent.getIntExtra("id", 0);
        adType = intent.getStringExtra("type");
        adDescription = intent.getStringExtra("description");
        adTelephone = intent.getStringExtra("telephone");

        //publish listener
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The telephone is checked before the description, so an empty telephone shows
                // only its field error; both checks trim whitespace, and the trimmed values are
                // what gets submitted.
                if (telephoneField.getText().toString().trim().equals("")) {
                    telephoneField.setError(getString(R.string.contact_advise));
                } else if (descriptionField.getText().toString().trim().equals("")) {
                    Toast.makeText(EditTalvaTecActivity.this, getString(R.string.toast_small_ad_description_missing), Toast.LENGTH_SHORT).show();
                } else {
                    //On désactive les éditeurs de texte
                    descriptionField.setEnabled(false);
                    // Disabling the button stops repeated submits while a request is in flight;
                    // both response callbacks enable it again.
                    publishButton.setEnabled(false);
                    submitEdit(descriptionField.getText().toString().trim(), telephoneField.getText().toString().trim());
                }
            }
        });

        //setting title with ad type
        if (adType.equals("sale_ad")) {
            setTitle(getString(R.string.prompt_sale));
        } else if (adType.equals("purchase_ad")) {
            setTitle(getString(R.string.prompt_purchase));
        } else if (adType.equals("exchange_ad")) {
            setTitle(getString(R.string.prompt_exchange));
        } else if (adType.equals("service_provision_ad")) {
            setTitle(getString(R.string.prompt_service_provision));
        }

        //display ad data
        telephoneField.setText(adTelephone);
        descriptionField.setText(adDescription);
    }

    //thread 1
    private Thread timerThread;
    /**
     * A Thread can be started only once, so each start builds a fresh one; the timerRunning guard
     * keeps a second submit from starting a parallel countdown.
     */
    private void startTimer() {
        if (!timerRunning) {
            createTimerThread();
            timerCancelled = false;
            timerThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    @Override
    public void onDestroy() {
        // Setting timerCancelled as well as interrupting makes the countdown skip its timeout
        // message, so no dialog is posted once the activity is gone.
        if (timerRunning) {
            timerThread.interrupt();
            timerRunning = false;
            timerCancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs a stored user id and a network connection: without an id a generic error toast
     * appears, and without a connection the timeout dialog is shown and no request is made.
     */
    public void submitEdit(String description, String telephone) {

        //get user id from shared preferences
        int userId = userPreferences.getInt("user_id", 0);
        //check whether a user id is stored
        if (userId != 0) {

            //preparing request parameters
            RequestParams params = new RequestParams();
            params.put("id", adId);
            params.put("user_id", userId);
            params.put("description", description);
            params.put("telephone", telephone);

            // Show progress dialog
            if (networkChecker.isConnected()) {
                View viewDialogProgress = getLayoutInflater().inflate(R.layout.progress_dialog, null);
                final Dialog dialogProgress = new Dialog(this, R.style.MaterialDialogSheet);
                dialogProgress.setContentView(viewDialogProgress);
                dialogProgress.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // The progress dialog ignores outside touches and the back key, so it stays until
                // a response callback closes it.
                dialogProgress.setCanceledOnTouchOutside(false);
                dialogProgress.setCancelable(false);
                dialogProgress.show();

                //start the timer
                startTimer();

                //making HTTP request
                NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.edit_small_ad_), ""), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                        //interrupting timer
                        timerThread.interrupt();
                        // Each callback stops the countdown first, so a late timeout message
                        // cannot follow a real response.
                        timerRunning = false;
                        timerCancelled = true;
                        dialogProgress.dismiss();
                        descriptionField.setEnabled(true);
                        publishButton.setEnabled(true);
                        // The cleanup above runs before this check so the countdown is stopped
                        // even when the activity is already closing.
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            // The reply is read as a JSON array whose first object carries a
                            // "message"; a value other than "success" or "failed", or malformed
                            // JSON, changes nothing beyond the reset above.
                            JSONObject serverResponse = response.getJSONObject(0);
                            String status = serverResponse.getString("message");

                            if (status.equals("success")) {
                                //notify that the ad was edited
                                Intent mBroadcastIntent = new Intent();
                                // The same intent is broadcast and set as the result, so both a
                                // listening receiver and the calling activity learn of the edit.
                                mBroadcastIntent.setAction("ad_edited");
                                sendBroadcast(mBroadcastIntent);
                                setResult(RESULT_OK, mBroadcastIntent);
                                Toast.makeText(EditTalvaTecActivity.this, getString(R.string.small_ad_edited), Toast.LENGTH_SHORT).show();
                                finish();
                            } else if (status.equals("failed")) {
                                Toast.makeText(EditTalvaTecActivity.this, getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        timerThread.interrupt();
                        timerRunning = false;
                        timerCancelled = true;
                        dialogProgress.dismiss();
                        descriptionField.setEnabled(true);
                        publishButton.setEnabled(true);
                        Toast.makeText(EditTalvaTecActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Routes the JSON-body failure into the string overload so both failure
                        // kinds share one cleanup path.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });

            } else {
                showTimeoutDialog();
            }
        } else {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * handleMessage runs there and may show a dialog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            timedOut = true;
            // Clearing timerRunning lets the next submit start a new countdown.
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    //attributes
    int adId = 0;
    String adType = "";
    String adDescription = "";
    String adTelephone = "";

    private boolean timerRunning = false;
    /**
     * Volatile because the countdown thread reads it while the main thread writes it.
     */
    private volatile boolean timerCancelled = false;
    public void createTimerThread() {

        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // With 500000 ms this gives 25000 steps of 20 ms. Once timerCancelled is set, the
                // remaining steps pass without sleeping and the message is skipped; an interrupt
                // only ends the current sleep early, so cancellation comes from the flag.
                int range = (timeoutMillis / 20);
                for (int i = 0; i < range; ++i) {
                    if(!timerCancelled) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if(!timerCancelled) {
                    //sending message to the main thread
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * The dialog can't be cancelled with the back key, so it closes only through its positive
     * button.
     */
    public void showTimeoutDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView confirm = dialogView.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.show();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
