/*
 * Lets the user set a place's location by picking a country and typing a locality, posts it to the
 * server, and returns the locality to the caller. onCreate first requests the country list and
 * fills the spinner, keeping the inputs disabled until it arrives; the finish button then posts
 * the selection. Both requests share one watchdog thread, started through startTimeoutThread and
 * stopped by the response callbacks or onDestroy through the requestRunning, cancelled and
 * timedOut flags. When the watchdog runs out it posts to timeoutHandler, which shows the timeout
 * dialog on the main thread.
 */
package belvitra.localizer.fragments.fragments_place.fragments_edit_place;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditCountryActivity extends AppCompatActivity {

    // Initialisation of application variable
    private Toolbar toolbar;
    private TextView titleText;
    private Button finishButton;
    private Spinner countrySpinner;
    private EditText localityInput;
    private TextView typeErrorText;
    private ProgressBar loadingBar;
    /**
     * Read from the launching intent's "id" extra (0 when absent) and sent as "id" with the update
     * request.
     */
    private int placeId;
    /**
     * Language code from app preferences; it selects the resource locale, is sent with both
     * requests, and picks the "_" + locale key read from each country object.
     */
    private String locale = "";
    private SharedPreferences appPreferences, userPreferences;
    private TextView counterText;
    /**
     * Watchdog duration in milliseconds, also passed to postData as the request timeout. The
     * watchdog loop runs timeoutMillis / 20 steps of 20 ms, so 120000 gives 6000 steps, about two
     * minutes.
     */
    private int timeoutMillis = 120000; // 2 minutes Timeout request
    /**
     * Set once the watchdog fires; both onSuccess handlers then drop the response.
     */
    private boolean timedOut = false;
    /**
     * Assigned near the end of onCreate; the finish button listener uses it, which works because
     * no click can arrive before onCreate returns.
     */
    private NetworkChecker connectionChecker;

    // Initialisation of client request
    public NetworkRequests apiClient;

    // Initialisation of dialog timeout thread
    private Thread timeoutThread;
    /**
     * Created on the main thread with no Looper argument, so it binds to the main Looper and
     * handleMessage runs there; the watchdog thread only has to send a message to trigger UI work.
     */
    private Handler timeoutHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            // Dialog shown
            timedOut = true;
            showTimeoutDialog();
        }
    };

    /**
     * True while a watchdog is started and not yet stopped; startTimeoutThread checks it so that a
     * second request never starts a second watchdog.
     */
    private boolean requestRunning = false;
    /**
     * volatile because the watchdog thread reads it while the main thread sets it; once true, the
     * loop stops sleeping and no timeout message is sent.
     */
    private volatile boolean cancelled = false;

    /**
     * Starts a fresh watchdog only when none is running; the thread is recreated each time because
     * a Java Thread can be started only once.
     */
    private void startTimeoutThread(){

        if (!requestRunning){

            // Let the new watchdog wait again
            cancelled = false;

            // Create thread
            createTimeoutThread();

            // Start thread
            timeoutThread.start();

            // Indicate request running
            requestRunning = true;
        }
    }

    /**
     * Builds, but does not start, the watchdog that sleeps in 20 ms slices for timeoutMillis in
     * total and then posts an empty message to timeoutHandler unless cancelled was set meanwhile.
     */
    public void createTimeoutThread(){

        // Initialisation of timeout thread
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Wait the defined time unless the request finished or the activity was destroyed
                int divideTime = timeoutMillis / 20;

                // When cancelled turns true the remaining iterations do nothing, so the loop ends
                // almost at once instead of sleeping out the rest.
                for (int i = 0; i < divideTime; i++) {

                    // Skip the wait once cancelled
                    if (!cancelled) {

                        // Wait
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // interrupt() from a callback or onDestroy lands here and ends only
                            // the current 20 ms sleep; the loop goes on, and the cancelled flag is
                            // what stops the waiting.
                            e.printStackTrace();
                        }
                    }
                }

                // Show timeout dialog
                if (!cancelled) {

                    // The message carries no data; its arrival alone signals the timeout.
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Shows the non-cancelable timeout dialog, used both when the watchdog fires and when no
     * network is available; only its positive button closes it.
     */
    public void showTimeoutDialog(){

        // Set the dialog
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.timeout_dialog, null);
        final TextView positiveButton = (TextView) view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Close dialog
                dialog.dismiss();
            }
        });
    }

    /**
     * Hides the loading view and enables user input again.
     */
    private void enableInputs(){

        // INVISIBLE keeps the bar's space in the layout, so the other views don't shift when it
        // hides.
        loadingBar.setVisibility(View.INVISIBLE);
        countrySpinner.setEnabled(true);
        localityInput.setEnabled(true);
        finishButton.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set theme
        this.setTheme(R.style.PlaceTheme);
        super.onCreate(savedInstanceState);

        // Get user preferences to get local id
        userPreferences = getSharedPreferences("user_informations", Activity.MODE_PRIVATE);

        // Get application preferences to get the locale
        appPreferences = getSharedPreferences("app_informations", Activity.MODE_PRIVATE);
        // Empty when no locale was saved; then neither case below matches and the device
        // configuration stays as it is.
        locale = appPreferences.getString("locale", "");

        // Apply the saved language to the resources
        Configuration config = new Configuration();
        switch (locale){
            case "fr":
                config.locale = Locale.FRENCH;
                // updateConfiguration runs before setContentView, so the layout inflates with
                // strings of the saved language.
                this.getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                this.getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_edit_country);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.location_of_place));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorBlue));

        titleText = findViewById(R.id.choose_location_title);
        finishButton = findViewById(R.id.finish);
        finishButton.setBackgroundResource(R.drawable.blue_button);
        countrySpinner = findViewById(R.id.country);
        localityInput = findViewById(R.id.locality);
        typeErrorText = findViewById(R.id.type_error);
        loadingBar = findViewById(R.id.loading);
        counterText = findViewById(R.id.counter);

        // Initialisation of web service client
        apiClient = new NetworkRequests();

        // Get place identification
        placeId = getIntent().getIntExtra("id", 0);

        // Put the text
        titleText.setText(getString(R.string.which_location_for_place));

        // Set click listener
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Get the indicated locality
                String locality = localityInput.getText().toString().trim();

                // The locality is trimmed first, so input made only of spaces also counts as empty
                // and shows the error text instead of sending.
                if (locality.equals("")){

                    // Show a text of error
                    typeErrorText.setVisibility(View.VISIBLE);
                }
                else{

                    // Show loading view and disable input element
                    loadingBar.setVisibility(View.VISIBLE);
                    // Inputs stay disabled while the request is pending, which keeps a second
                    // submit from starting another request.
                    countrySpinner.setEnabled(false);
                    localityInput.setEnabled(false);
                    finishButton.setEnabled(false);

                    // Initialisation of user local id
                    int userId = userPreferences.getInt("user_id", 0);

                    // With no saved user id nothing is sent, and the inputs are just enabled again
                    // with no message.
                    if (userId != 0) {

                        // Create request parameters
                        RequestParams locationParams = new RequestParams();
                        locationParams.put("locale", locale);
                        locationParams.put("id", placeId);
                        locationParams.put("user_id", userId);
                        // The coordinates are sent as 0, and the same spinner text and locality
                        // fill both the _fr and _en fields, so the place gets one text for both
                        // languages.
                        locationParams.put("location_latitude", 0);
                        locationParams.put("location_longitude", 0);
                        locationParams.put("country_fr", countrySpinner.getSelectedItem().toString());
                        locationParams.put("locality_fr", locality);
                        locationParams.put("country_en", countrySpinner.getSelectedItem().toString());
                        locationParams.put("locality_en", locality);

                        // Verify network connection
                        if (connectionChecker.isConnected()) {

                            // Send application request
                            startTimeoutThread();
                            // The endpoint URL is read from app preferences under a key held in
                            // string resources; postData gets timeoutMillis as its timeout.
                            apiClient.postData(timeoutMillis, appPreferences.getString(getString(R.string.edit_location_location_), ""), locationParams, new JsonHttpResponseHandler(){

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {

                                    // Ignore the response if the timeout has already fired
                                    if (!timedOut) {

                                        // Stop the timeout thread
                                        timeoutThread.interrupt();

                                        // Indicate request is not running
                                        requestRunning = false;

                                        // Indicate cancel
                                        cancelled = true;

                                        // isFinishing() guards against touching views or setting a
                                        // result after the activity has begun to close.
                                        if (!isFinishing()) {

                                            try {

                                                // Get the server message
                                                String message = responseArray.getJSONObject(0).getString("message");
                                                // Any message other than "success" is treated
                                                // as a failure. On success the trimmed locality
                                                // goes back to the caller under "locality".
                                                if (message.equals("success")) {

                                                    Intent intent = new Intent();
                                                    intent.putExtra("locality", locality);
                                                    setResult(RESULT_OK, intent);
                                                    // finish() hands the RESULT_OK intent back to the
                                                    // activity that started this one with
                                                    // startActivityForResult.
                                                    finish();
                                                } else {

                                                    // Show user information and enable input
                                                    Toast.makeText(EditCountryActivity.this, getString(R.string.error_changing), Toast.LENGTH_SHORT).show();
                                                    loadingBar.setVisibility(View.INVISIBLE);
                                                    countrySpinner.setEnabled(true);
                                                    localityInput.setEnabled(true);
                                                    finishButton.setEnabled(true);
                                                }
                                            } catch (JSONException e) {
                                                // A response without a "message" field at index 0
                                                // ends here, and the inputs then stay disabled.
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                }

                                // Unlike onSuccess, this does not check timedOut, so the error
                                // toast shows even after the timeout dialog.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                                    // Stop the timeout thread
                                    timeoutThread.interrupt();
                                    requestRunning = false;
                                    cancelled = true;

                                    // Show toast message
                                    Toast.makeText(EditCountryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    enableInputs();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                                    // Routes the JSON error variant to the string variant;
                                    // String.valueOf turns a null errorResponse into the text
                                    // "null".
                                    onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                                }
                            });
                        }
                        else{

                            // No connection: the timeout dialog doubles as the offline message,
                            // and the inputs come back at once with no watchdog started.
                            showTimeoutDialog();
                            enableInputs();
                        }
                    }
                    else{

                        enableInputs();
                    }
                }
            }
        });

        // Limit the locality length and update the counter on text change
        localityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Characters left out of 160; for example, 150 typed characters show 10.
                int counter = 160 - localityInput.getText().toString().length();
                if (counter < 0){

                    // Keeps the first 160 characters. setText calls this listener again, so for
                    // example 162 characters become 160, and the counter then shows 0.
                    localityInput.setText(localityInput.getText().toString().substring(0, 160));

                    // setText moves the cursor to the start, so it is put back at the end of the
                    // truncated text.
                    localityInput.setSelection(localityInput.getText().length());
                }
                else{

                    // Concatenating with "" turns the int into text; passing the int itself to
                    // setText would treat it as a resource id.
                    counterText.setText(counter + "");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Initialisation of web service client
        apiClient = new NetworkRequests();

        // Initialisation of network availability checker
        connectionChecker = new NetworkChecker(this);

        // Initialisation of web service client
        apiClient = new NetworkRequests();

        // Create timeout thread
        createTimeoutThread();

        // Show loading view
        loadingBar.setVisibility(View.VISIBLE);
        // Inputs stay disabled until the country list arrives, so the finish button cannot be used
        // while the spinner is empty.
        countrySpinner.setEnabled(false);
        localityInput.setEnabled(false);
        finishButton.setEnabled(false);

        // Create request parameters
        RequestParams params = new RequestParams();
        params.put("locale", locale);
        // Sent even when no user id is saved, in which case it is 0.
        params.put("user_id", userPreferences.getInt("user_id", 0));
        params.put("country_selector_setting", "user_country_name");

        // Verify network connection
        if (connectionChecker.isConnected()) {

            // Send request
            startTimeoutThread();
            // Fetches the country list with the same watchdog and timeout handling as the update
            // request.
            apiClient.postData(timeoutMillis, appPreferences.getString(getString(R.string.get_countries_), ""), params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                    // Ignore the response if the timeout has already fired
                    if (!timedOut) {

                        // Stop the timeout thread
                        timeoutThread.interrupt();

                        // Indicate request is not running
                        requestRunning = false;

                        // Indicate cancel
                        cancelled = true;

                        if (!isFinishing()) {

                            // Each array element must be an object with a "_" + locale key; for
                            // locale "fr" the key is "_fr", and its value becomes one spinner
                            // entry in array order.
                            List<String> resultList = new ArrayList<String>();
                            try {
                                for(int i = 0; i < response.length(); i++){
                                    resultList.add(response.getJSONObject(i).getString("_" + locale));
                                }

                                ArrayAdapter countryAdapter = new ArrayAdapter<>(EditCountryActivity.this, android.R.layout.simple_spinner_item, resultList);
                                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // Setting a non-empty adapter selects the first entry, which
                                // getSelectedItem returns if the user never changes it.
                                countrySpinner.setAdapter(countryAdapter);

                                // Stop loading view and enable user input
                                loadingBar.setVisibility(View.INVISIBLE);
                                countrySpinner.setEnabled(true);
                                localityInput.setEnabled(true);
                                finishButton.setEnabled(true);
                            } catch (JSONException e) {
                                // One malformed element aborts the whole list, and the inputs stay
                                // disabled.
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    // Stop the timeout thread
                    timeoutThread.interrupt();
                    requestRunning = false;
                    cancelled = true;

                    // Show toast message
                    Toast.makeText(EditCountryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    // Only the loading bar is hidden here; the spinner, locality field and finish
                    // button stay disabled.
                    loadingBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    // Same delegation to the string variant as in the update request.
                    onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                }
            });
        }
        else{

            // Offline at start: the dialog is shown, and the loading bar and the disabled inputs
            // stay as set above.
            showTimeoutDialog();
        }
    }

    /**
     * Stops a pending watchdog so that no timeout dialog is posted for a destroyed activity; the
     * network request itself is not cancelled here.
     */
    @Override
    public void onDestroy() {

        // Stop the thread
        if (requestRunning){

            // Stop the thread
            timeoutThread.interrupt();

            // Indicate request is not running
            requestRunning = false;

            // Indicate cancel
            cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow has id android.R.id.home and behaves like the back key; super is
        // still called afterwards.
        switch (item.getItemId()){

            case android.R.id.home:

                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
