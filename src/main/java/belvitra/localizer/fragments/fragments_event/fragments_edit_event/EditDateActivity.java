/*
 * Lets the user pick a new start and then a new end date and time for an event, and posts both to
 * a server address stored in preferences. The continue button builds startDate from the first
 * pickers, copies it into the end pickers and swaps the visible layout. The finish button builds
 * endDate, checks with isBefore that it comes after startDate, locks the inputs and posts. A
 * background thread counts down timeoutMillis and, unless a response sets finished first, messages
 * timeoutHandler, which sets timedOut and shows a dialog; response callbacks return early once
 * timedOut is set. On a "success" reply the activity returns both strings as its result, sets
 * static flags on MapsActivity and ViewListActivityNew, and finishes.
 */
package belvitra.localizer.fragments.fragments_event.fragments_edit_event;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDateActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private Button finishButton;
    private Button continueButton;

    private DatePicker startDatePicker;
    private TimePicker startTimePicker;

    private DatePicker endDatePicker;
    private TimePicker endTimePicker;

    /**
     * Both hold "year-month-day hour:minute:00" with unpadded numbers, so 9:05 is written
     * "9:5:00"; startDate stays empty until the continue button has been pressed.
     */
    private String startDate = "";
    private String endDate = "";

    /**
     * "fr" or "en" picks the resource language and the clock style; any other value leaves the
     * system configuration and picker defaults as they are.
     */
    private String locale = "";

    private LinearLayout startDateLayout;
    private LinearLayout endDateLayout;

    public NetworkRequests apiClient;
    private NetworkChecker networkChecker;

    private ProgressBar progressBar;

    private SharedPreferences userPreferences;
    private SharedPreferences appPreferences;

    private Thread timeoutThread;
    /**
     * 120000 ms is counted as 6000 sleeps of 20 ms by the thread from createTimeoutThread.
     */
    private int timeoutMillis = 120000;
    /**
     * Set only by timeoutHandler; once true, the callbacks of the late request return without
     * touching the views, because the dialog has already unlocked them.
     */
    private boolean timedOut = false;

    // State of the request timeout thread
    private boolean timerRunning = false;
    /**
     * Volatile because the timeout thread reads it while the main thread writes it from the
     * callbacks and onDestroy.
     */
    private volatile boolean finished = false;

    /**
     * A Handler built without a Looper binds to the thread that builds it, here the main thread
     * creating the activity, so handleMessage may touch views even though the timeout thread sends
     * the message.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            timerRunning = false;

            showTimeoutDialog();
        }
    };
    /**
     * True while a post is in flight, and onBackPressed ignores back presses while it is set. Only
     * unlockInputs sets it back to false.
     */
    private boolean submitting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(R.style.EventTheme);

        super.onCreate(savedInstanceState);

        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");

        // The configuration is updated before setContentView so the layout and getString calls
        // resolve in the chosen language.
        Configuration config = new Configuration();

        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_edit_date);

        apiClient = new NetworkRequests();
        networkChecker = new NetworkChecker(EditDateActivity.this);

        // Creating a thread here leaves timeoutThread non-null before any request; startTimeout
        // builds a fresh one for each submission.
        createTimeoutThread();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.edit_event_date));

        finishButton = (Button) findViewById(R.id.finish);
        continueButton = (Button) findViewById(R.id.continu);

        startDatePicker = (DatePicker) findViewById(R.id.start_date);
        startTimePicker = (TimePicker) findViewById(R.id.start_time);

        endDatePicker = (DatePicker) findViewById(R.id.end_date);
        endTimePicker = (TimePicker) findViewById(R.id.end_time);

        if (locale.equals("fr")) {
            startTimePicker.setIs24HourView(true);
            endTimePicker.setIs24HourView(true);
        } else if (locale.equals("en")) {
            startTimePicker.setIs24HourView(false);
            endTimePicker.setIs24HourView(false);
        }

        startDateLayout = (LinearLayout) findViewById(R.id.start_date_layout);
        endDateLayout = (LinearLayout) findViewById(R.id.end_date_layout);

        progressBar = (ProgressBar) findViewById(R.id.loading);

        // Sent as the "id" parameter; 0 if the launching intent gave none.
        final int id = getIntent().getIntExtra("id", 0);

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getMonth is zero-based, hence the +1; minutes are not padded, so 14:05 becomes
                // "14:5:00", which isBefore parses back as numbers.
                endDate = endDatePicker.getYear() + "-" + (endDatePicker.getMonth() + 1)+ "-" + endDatePicker.getDayOfMonth()
                        + " " + endTimePicker.getCurrentHour() + ":" + endTimePicker.getCurrentMinute()
                        + ":" + "00";
                // check if endDate follows startDate

                if (isBefore(startDate, endDate)) {
                    // A stored user_id of 0 means no user is known, and only a generic error is
                    // shown.
                    int user_id = userPreferences.getInt("user_id", 0);
                    if (user_id != 0) {
                        // launch event edit
                        progressBar.setVisibility(View.VISIBLE);
                        // Inputs are locked before the connectivity check; without a connection
                        // showTimeoutDialog unlocks them again.
                        startDatePicker.setEnabled(false);
                        startTimePicker.setEnabled(false);
                        endDatePicker.setEnabled(false);
                        endTimePicker.setEnabled(false);
                        finishButton.setEnabled(false);
                        RequestParams params = new RequestParams();
                        params.put("id", id);
                        params.put("user_id", user_id);
                        params.put("start_date", startDate);
                        params.put("end_date", endDate);
                        if (networkChecker.isConnected()) {
                            // Set only once the request is really sent, so back presses are
                            // blocked just while it is in flight.
                            submitting = true;
                            startTimeout();
                            // The address comes from app preferences under the key named by a
                            // string resource; empty if it was never stored.
                            String url = appPreferences.getString(EditDateActivity.this.getString(R.string.edit_event_date_), "");

                            // The callbacks race the timeout thread: whichever runs first wins,
                            // because the callbacks check timedOut and set finished, which stops
                            // the timeout message.
                            NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                    // After a timeout the dialog has already unlocked the inputs,
                                    // so nothing more is done.
                                    if (timedOut)
                                        return;
                                    // interrupt wakes the thread from its current sleep, and
                                    // finished = true makes the remaining loop passes skip
                                    // sleeping and suppresses the timeout message.
                                    timeoutThread.interrupt();
                                    timerRunning = false;
                                    finished = true;
                                    unlockInputs();
                                    Toast.makeText(EditDateActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                                    // The JSON-body failure forwards to the string variant so both
                                    // share one teardown; a missing body is passed on as null.
                                    onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), t);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                                    if (timedOut)
                                        return;
                                    else {
                                        timeoutThread.interrupt();
                                        timerRunning = false;
                                        finished = true;
                                        // If the activity is already closing, the views and result
                                        // are left alone.
                                        if (EditDateActivity.this.isFinishing()) {
                                            return;
                                        }

                                        JSONObject response;
                                        try {
                                            // Expects an array whose first object has a "message"
                                            // field. A JSONException shows an error and unlocks the inputs.
                                            response = res.getJSONObject(0);
                                            String msg = response.getString("message");
                                            // On "success" both date strings go back to the caller
                                            // as extras with RESULT_OK; "failed" re-enables the
                                            // inputs so the user can try again.
                                            if (msg.equals("success")) {
                                                progressBar.setVisibility(View.GONE);
                                                Intent data = new Intent();
                                                data.putExtra("start_date", startDate);
                                                data.putExtra("end_date", endDate);
                                                setResult(RESULT_OK, data);
                                                Toast.makeText(EditDateActivity.this, getString(R.string.event_reported), Toast.LENGTH_SHORT).show();
                                                // These static flags are set before finish so they
                                                // are already in place when those screens next run.
                                                MapsActivity.keepCameraForEvent = true;
                                                MapsActivity.reloadOnReturn = true;
                                                ViewListActivityNew.eventRefreshPending = true;
                                                EditDateActivity.this.finish();
                                            } else if (msg.equals("failed")) {
                                                Toast.makeText(EditDateActivity.this, EditDateActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                                unlockInputs();
                                            }
                                        } catch (JSONException e) {
                                            unlockInputs();
                                            Toast.makeText(EditDateActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        } else {
                            showTimeoutDialog();
                        }
                    } else {
                        Toast.makeText(EditDateActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(EditDateActivity.this, getString(R.string.error_wrong_date), Toast.LENGTH_SHORT).show();
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same format as endDate, built from the first pair of pickers.
                startDate = startDatePicker.getYear() + "-" + (startDatePicker.getMonth() + 1)+ "-" + startDatePicker.getDayOfMonth()
                        + " " + startTimePicker.getCurrentHour() + ":" + startTimePicker.getCurrentMinute()
                        + ":" + "00";
                // The string is split back into numbers to seed the end pickers with the start
                // value, e.g. "2030-3-5 9:7:00" gives year 2030, month index 2, day 5, 9:07.
                String[] startDateTable = startDate.split(" ");
                String[] dateTable = startDateTable[0].split("-");
                String[] hourTable = startDateTable[1].split(":");
                // The month is turned back to zero-based for DatePicker.init; the null listener
                // means no change callback is attached.
                endDatePicker.init(Integer.parseInt(dateTable[0]), Integer.parseInt(dateTable[1]) - 1, Integer.parseInt(dateTable[2]), null);
                endTimePicker.setCurrentHour(Integer.parseInt(hourTable[0]));
                endTimePicker.setCurrentMinute(Integer.parseInt(hourTable[1]));
                startDateLayout.setVisibility(View.GONE);
                endDateLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Does nothing while a timer is running; otherwise a new thread is needed because a Java
     * Thread can be started only once, and finished is cleared first so it actually waits.
     */
    private void startTimeout() {
        if (!timerRunning) {
            createTimeoutThread();
            finished = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }
    /**
     * Only builds the thread; startTimeout starts it.
     */
    public void createTimeoutThread() {
        // Waits in 20 ms steps; posts a timeout message unless the request finished first
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 120000 / 20 = 6000 passes; an interrupt only ends the current sleep, and the
                // loop keeps running without sleeping once finished is true.
                int nb = timeoutMillis / 20;
                for (int i = 0; i < nb; i++) {
                    if (!finished) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // The message is sent only if no callback or onDestroy marked the request finished
                // during the wait.
                if (!finished) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    // Compares two "year-month-day hour:minute:second" strings; equal dates are not before
    public boolean isBefore(String startDate, String endDate) {
        // Precondition: both strings must hold a space-separated date and time as built by the
        // button listeners; the parts are compared as ints, so "10" counts as later than "9".
        String startD = startDate.split(" ")[0];
        String endD = endDate.split(" ")[0];
        String startH = startDate.split(" ")[1];
        String endH = endDate.split(" ")[1];
        String[] startDateTable = startD.split("-");
        String[] endDateTable = endD.split("-");
        String[] startHourTable = startH.split(":");
        String[] endHourTable = endH.split(":");

        // Fields are compared in order year, month, day, hour, minute; seconds are ignored, so
        // same-day 14:30 against 14:30 gives false and 14:30 against 14:31 gives true.
        if (Integer.parseInt(startDateTable[0]) > Integer.parseInt(endDateTable[0]))
            return false;
        else if (Integer.parseInt(startDateTable[0]) < Integer.parseInt(endDateTable[0]))
            return true;
        else if (Integer.parseInt(startDateTable[0]) == Integer.parseInt(endDateTable[0])) {
            if (Integer.parseInt(startDateTable[1]) > Integer.parseInt(endDateTable[1]))
                return false;
            else if (Integer.parseInt(startDateTable[1]) < Integer.parseInt(endDateTable[1]))
                return true;
            else if (Integer.parseInt(startDateTable[1]) == Integer.parseInt(endDateTable[1])) {
                if (Integer.parseInt(startDateTable[2]) > Integer.parseInt(endDateTable[2]))
                    return false;
                else if (Integer.parseInt(startDateTable[2]) < Integer.parseInt(endDateTable[2]))
                    return true;
                else if (Integer.parseInt(startDateTable[2]) == Integer.parseInt(endDateTable[2])) {
                    if (Integer.parseInt(startHourTable[0]) > Integer.parseInt(endHourTable[0]))
                        return false;
                    else if (Integer.parseInt(startHourTable[0]) < Integer.parseInt(endHourTable[0]))
                        return true;
                    else if (Integer.parseInt(startHourTable[0]) == Integer.parseInt(endHourTable[0])) {
                        if (Integer.parseInt(startHourTable[1]) > Integer.parseInt(endHourTable[1]))
                            return false;
                        else if (Integer.parseInt(startHourTable[1]) < Integer.parseInt(endHourTable[1]))
                            return true;
                        else if (Integer.parseInt(startHourTable[1]) == Integer.parseInt(endHourTable[1]))
                            return false;
                    }
                }
            }
        }

        return false;
    }
    /**
     * Used both after a timeout and when there is no connection; it unlocks the inputs first, and
     * the dialog cannot be cancelled, so only its button closes it.
     */
    public void showTimeoutDialog() {
        unlockInputs();
        View view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView btnYes = (TextView) view.findViewById(R.id.positive_button);

        final Dialog mBottomSheetDialog = new Dialog(this, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(false);
        mBottomSheetDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();

        // if button is clicked, close the custom dialog
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Reverses the locking done before posting and clears submitting so back navigation works
     * again; the continue button is never disabled.
     */
    private void unlockInputs() {
        submitting = false;
        progressBar.setVisibility(View.GONE);
        startDatePicker.setEnabled(true);
        startTimePicker.setEnabled(true);
        endDatePicker.setEnabled(true);
        endTimePicker.setEnabled(true);
        finishButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // While a post is in flight the press is dropped, keeping the activity alive to receive
        // the response.
        if (!submitting) {
            super.onBackPressed();
        } else {
            return;
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the timer here keeps a timeout message from reaching the dialog code after the
        // activity is gone.
        if (timerRunning) {
            timeoutThread.interrupt();
            timerRunning = false;
            finished = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow goes through onBackPressed so the submitting lock applies to it too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
