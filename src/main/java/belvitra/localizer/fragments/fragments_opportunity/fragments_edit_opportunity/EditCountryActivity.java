/*
 * Lets the user set the country and locality of an opportunity. On opening, it fetches the country
 * names for the current language into a spinner; the finish button then sends the chosen country
 * and the typed locality for the opportunity ID from the intent. On success the locality is
 * returned to the caller with RESULT_OK and the screen closes. Both requests share one timeout
 * thread and its flags, started through startTimer and stopped in each callback; if no reply comes
 * in two minutes, timeoutHandler shows the timeout dialog. The controls stay disabled while either
 * request is pending, so the two never overlap.
 */
package belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import belvitra.localizer.R;

import java.util.ArrayList;
import java.util.Locale;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditCountryActivity extends AppCompatActivity {

    /**
	 * Toolbar
	 */
    private Toolbar toolbar;

    /**
     * Title of page
     */
    private TextView titleView;

    /**
     * Finish button
     */
    private Button finishButton;

    /**
     * Country spinner
     */
    private Spinner countrySpinner;

    /**
     * Locality input
     */
    private EditText localityInput;

    /**
     * Loading progress bar
     */
    private ProgressBar loadingBar;

    /**
     * Type error message
     */
    private TextView errorView;

    /**
     * Counter for locality character limit
     */
    private TextView counterView;

    /**
     * ID of opportunity
     */
    private int opportunityId;

    /**
     * Shared preference for user
     */
    private SharedPreferences userPreferences;

    /**
     * Shared preference for app
     */
    private SharedPreferences appPreferences;

    /**
     * API client
     */
    public NetworkRequests apiClient;

    /**
     * Network helper object
     */
    private NetworkChecker networkHelper;

    /**
     * Language of the app
     */
    private String locale = "";

    /**
     * Thread for timing out the request
     */
    private Thread timeoutThread;

    /**
     * Time before a request times out
     */
    private int timeoutMillis = 120000;

    /**
     * Request timed out flag
     */
    private boolean timedOut = false;

    /**
     * Handler for timeout
     */
    private Handler timeoutHandler = new Handler() {
        // Runs on the thread that created the activity, so the dialog can be shown here; once
        // timedOut is set, late success callbacks return without acting.
        public void handleMessage(Message msg) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * Check if timer is running or exit
     */
    private boolean timerRunning = false;

    /**
     * Check if response was received
     */
    private volatile boolean responseReceived = false;

    /**
     * Starts the timeout thread
     */
    private void startTimer() {

        // A Thread can run only once, so each start builds a new one. The flags are reset before
        // it starts, so the new thread does not see the previous request's reply and exit at once.
        if (!timerRunning) {
            responseReceived = false;
            timedOut = false;
            createTimeoutThread();
            timeoutThread.start();
            timerRunning = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // uses it.
        setTheme(R.style.OpportunityTheme);

        super.onCreate(savedInstanceState);

        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        // The stored locale also picks the country name field and is sent with both requests; only
        // "en" and "fr" change the resource language.
        locale = appPreferences.getString("locale", "");
        Configuration config = new Configuration();
        switch (locale)
        {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_edit_country);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.location_of_opportunity));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorRed));

        titleView = findViewById(R.id.choose_location_title);
        finishButton = findViewById(R.id.finish);
        finishButton.setBackgroundResource(R.drawable.red_button);
        countrySpinner = findViewById(R.id.country);
        localityInput = findViewById(R.id.locality);
        errorView = findViewById(R.id.type_error);
        loadingBar = findViewById(R.id.loading);
        counterView = findViewById(R.id.counter);

        Intent intent = getIntent();
        opportunityId = intent.getIntExtra("id", 0);

        /**
         * Title of page
         */
        titleView.setText(getString(R.string.which_location_for_opportunity));


        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is trimmed, so a locality made only of spaces shows the error and is
                // not sent.
                final String locality = localityInput.getText().toString().trim();

                if (locality.equals("")) {
                    errorView.setVisibility(View.VISIBLE);
                } else {

                    // Controls are disabled while the request runs to prevent a second submit.
                    // They are re-enabled on a "failed" message, a failed request or no connection.
                    loadingBar.setVisibility(View.VISIBLE);
                    countrySpinner.setEnabled(false);
                    localityInput.setEnabled(false);
                    finishButton.setEnabled(false);

                    int userId = userPreferences.getInt("user_id", 0);
                    // If no user ID is stored, the default 0 is read and nothing is sent.
                    if (userId != 0) {

                        RequestParams params = new RequestParams();

                        params.put("locale", locale);
                        params.put("id", opportunityId);
                        params.put("user_id", userId);
                        // The coordinates are sent as 0, and the same spinner text and locality
                        // fill both the French and the English fields.
                        params.put("location_latitude", 0);
                        params.put("location_longitude", 0);
                        params.put("country_fr", countrySpinner.getSelectedItem().toString());
                        params.put("locality_fr", locality);
                        params.put("country_en", countrySpinner.getSelectedItem().toString());
                        params.put("locality_en", locality);
                        
                        if (networkHelper.isConnected()) {

                            // The country request has already stopped the timer by now, because
                            // the form is only enabled after that request succeeds.
                            startTimer();

                            NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.edit_opportunity_location_), ""), params, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                                    // A reply that arrives after the timeout dialog has been shown
                                    // is ignored.
                                    if (timedOut) {
                                        return;
                                    }

                                    timeoutThread.interrupt();
                                    timerRunning = false;
                                    responseReceived = true;

                                    if (isFinishing()) {
                                        return;
                                    }

                                    try {

                                        // The reply is read as a JSON array whose first object
                                        // carries "message". On "success" the trimmed locality
                                        // goes back to the caller in the "locality" extra.
                                        JSONObject jsonObject = response.getJSONObject(0);
                                        String result = jsonObject.getString("message");

                                        if (result.equals("success")) {
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("locality", locality);
                                            setResult(Activity.RESULT_OK,returnIntent);
                                            finish();
                                        } else if (result.equals("failed")) {

                                            Toast.makeText(EditCountryActivity.this, getString(R.string.error_changing), Toast.LENGTH_SHORT).show();

                                            countrySpinner.setEnabled(true);
                                            localityInput.setEnabled(true);
                                            finishButton.setEnabled(true);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {

                                    // The timer is stopped and the form restored so the user can
                                    // try again.
                                    timeoutThread.interrupt();
                                    timerRunning = false;
                                    responseReceived = true;

                                    Toast.makeText(EditCountryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();

                                    loadingBar.setVisibility(View.INVISIBLE);
                                    countrySpinner.setEnabled(true);
                                    localityInput.setEnabled(true);
                                    finishButton.setEnabled(true);
                                }

                                @Override
                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject errorResponse) {
                                    // The JSON-object failure form is routed to the string form
                                    // with a null body, so both share one recovery path.
                                    onFailure(statusCode, headers, (String) null, t);
                                }
                            });
                            
                        } else {
                            // Without a connection, neither the request nor the timer is started,
                            // and the timeout dialog is shown in place of a request.
                            showTimeoutDialog();
                            loadingBar.setVisibility(View.INVISIBLE);
                            countrySpinner.setEnabled(true);
                            localityInput.setEnabled(true);
                            finishButton.setEnabled(true);
                        }
                    }
                }
            }
        });

        localityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Caps locality at 160 characters and shows how many remain, e.g. 150 typed shows
                // "10". A paste past the limit is cut to the first 160 characters of the whole
                // text, not around the part just inserted, and setText re-enters this listener.
                int length = 160 - localityInput.getText().toString().length();
                if (length < 0) {
                    localityInput.setText(localityInput.getText().toString().substring(0,160));
                    localityInput.setSelection(localityInput.getText().length());
                } else {
                    // The count is joined to a String because setText(int) would read the number
                    // as a resource ID.
                    counterView.setText(length + "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // networkHelper is created before the country request below checks the connection; the
        // finish listener uses it only later, because the form is disabled until then.
        apiClient = new NetworkRequests();
        networkHelper = new NetworkChecker(this);

        // An unstarted thread is created so that timeoutThread is already set when a callback
        // interrupts it.
        createTimeoutThread();

        // The form stays disabled until the country list loads. After a failed request or an
        // unreadable reply, only the loading bar is hidden and the controls stay disabled.
        loadingBar.setVisibility(View.VISIBLE);
        countrySpinner.setEnabled(false);
        localityInput.setEnabled(false);
        finishButton.setEnabled(false);

        RequestParams paramsCountry = new RequestParams();

        paramsCountry.put("locale", locale);
        paramsCountry.put("user_id", userPreferences.getInt("user_id", 0));
        paramsCountry.put("country_selector_setting", "user_country_name");

        if (networkHelper.isConnected()) {

            startTimer();

            // The reply is read as a JSON array with one object per country.
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.get_countries_), ""), paramsCountry, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                    // A reply that arrives after the timeout dialog has been shown is ignored.
                    if (timedOut) {
                        return;
                    }

                    timeoutThread.interrupt();
                    timerRunning = false;
                    responseReceived = true;

                    if (isFinishing()) {
                        return;
                    }

                    ArrayList<String> countryList = new ArrayList<>();

                    try {

                        for (int index = 0; index < response.length(); index++) {

                            JSONObject object = response.getJSONObject(index);
                            // Each name is read from the key "_" plus the locale, for example
                            // "_fr" when the locale is "fr", and the list keeps the server's
                            // order.
                            countryList.add(object.getString("_" + locale));
                        }

                        // The names use the platform's simple spinner layouts, and the spinner
                        // selects the first entry by default.
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(EditCountryActivity.this, android.R.layout.simple_spinner_item, countryList);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        countrySpinner.setAdapter(dataAdapter);

                        loadingBar.setVisibility(View.INVISIBLE);
                        countrySpinner.setEnabled(true);
                        localityInput.setEnabled(true);
                        finishButton.setEnabled(true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(EditCountryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                    // The timer is stopped so no timeout dialog follows the error toast.
                    timeoutThread.interrupt();
                    timerRunning = false;
                    responseReceived = true;
                    loadingBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(EditCountryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, t);
                }
            });
            
        } else {
            showTimeoutDialog();
        }
    }

    /**
     * Create a thread to time out the request
     */
    public void createTimeoutThread() {

        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The thread polls in 20 ms steps, so 120000 / 20 = 6000 steps make two minutes.
                // Once responseReceived is true the remaining steps pass without sleeping, and an
                // interrupt only cuts the current sleep short. So responseReceived alone decides
                // whether the timeout message is sent.
                int iterNum = timeoutMillis / 20;
                for (int i = 0; i < iterNum; i++) {
                    if (!responseReceived) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!responseReceived) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Shows the timeout dialog
     */
    public void showTimeoutDialog() {

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.timeout_dialog, null);

        TextView dialogPositiveButton = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(EditCountryActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        // Back presses and outside taps do not close the dialog; only its positive button does.
        // The same dialog is used both for a timeout and for a missing connection.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {

        // Stopping the thread here keeps it from posting the timeout message after the activity is
        // gone.
        if (timerRunning) {

            timeoutThread.interrupt();
            timerRunning = false;
            responseReceived = true;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow is routed to onBackPressed, so it closes the screen like the back
        // key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
