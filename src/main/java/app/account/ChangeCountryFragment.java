/*
 * Lets the user pick a new country from a server-supplied list and saves the choice. onCreateView
 * sets the views in the stored app language, and onActivityCreated wires the listeners and posts
 * for the country names. changeCountry then posts the chosen name and, on success, stores the name
 * and the returned id and opens the account screen. Both requests share one watchdog: startTimeout
 * launches a thread that polls responseReceived, and if no reply arrives in time it messages
 * timeoutHandler, which sets timedOut so a late reply is ignored. Each reply is also dropped
 * unless DashboardActivity.currentScreen still names this screen.
 */
package app.account;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeCountryFragment extends Fragment {

    private Spinner countrySpinner;
    private Button submitButton;
    private ProgressBar loadingBar;

    /**
     * Holds the endpoint addresses, read under keys taken from string resources, and the "locale"
     * value; assigned in onCreateView before any request uses it.
     */
    private SharedPreferences appPrefs;
    /**
     * Assigned only inside saveInt.
     */
    private SharedPreferences userPrefs;
    public NetworkRequests apiClient;

    private NetworkChecker networkChecker;

    /**
     * Read from appPrefs in onCreateView. It is sent with the list request and picks which name
     * field each country entry is read from.
     */
    private String locale = "";

    // Variables of timeout

    private Thread timeoutThread;
    /**
     * The watchdog splits this into 120000 / 20 = 6000 sleeps of 20 ms, about two minutes.
     */
    private int timeoutMillis = 120000;
    /**
     * Set by timeoutHandler when the watchdog fires. Success callbacks check it so a reply after
     * the timeout dialog changes nothing.
     */
    private boolean timedOut = false;
    /**
     * Built without a Looper argument, so messages run on the thread that constructs the fragment,
     * which lets handleMessage touch views. Submit is re-enabled only if the spinner already holds
     * a country list.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            timedOut = true;
            requestRunning = false;
            loadingBar.setVisibility(View.GONE);
            submitButton.setEnabled(countrySpinner.getAdapter() != null);
            showTimeoutDialog();
        }
    };

    /**
     * Taken from the fragment arguments and sent with both requests.
     */
    private int userId = 0;

    // Variables of timeout

    private boolean requestRunning = false;
    /**
     * Volatile because the watchdog thread reads it while response callbacks and onDestroy write
     * it. True tells the watchdog to stop sleeping and send nothing.
     */
    private volatile boolean responseReceived = false;

    public ChangeCountryFragment() {

        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.change_my_country));

        networkChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();

        // Creates but does not start a thread, so timeoutThread is non-null. startTimeout builds a
        // fresh one before each request.
        createTimeoutThread();

        // Bundle.getInt returns 0 when "user_id" is absent.
        userId = getArguments().getInt("user_id");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changeCountry();
            }
        });

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Selecting position 0 leaves the button as it was. Any other position enables
                // submit, and it is not disabled again by returning to position 0.
                if (position != 0) {

                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Runs last so the views, networkChecker and listeners exist before a reply can arrive.
        loadCountries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        locale = appPrefs.getString("locale", "");

        Configuration config = new Configuration();

        // Only "fr" and "en" change the resource configuration, and other values keep the current
        // one. This runs before inflate so the layout's strings load in that language.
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

        View rootView = inflater.inflate(R.layout.fragment_change_country, container, false);

        countrySpinner = rootView.findViewById(R.id.countries_list);

        submitButton = rootView.findViewById(R.id.valid);
        loadingBar = rootView.findViewById(R.id.loading);

        return rootView;
    }

    private void startTimeout() {

        // A call while a request is outstanding keeps the running watchdog, so overlapping
        // requests share one timeout.
        if (!requestRunning) {

            // A new Thread each time, because a Thread that has run cannot be started again.
            createTimeoutThread();

            // Cleared before the start so the new watchdog does not finish at once.
            responseReceived = false;
            timeoutThread.start();

            requestRunning = true;
            timedOut = false;
        }
    }

    @Override
    public void onDestroy() {

        if (requestRunning) {

            // The interrupt cuts the current 20 ms sleep short. Setting responseReceived keeps the
            // watchdog from messaging timeoutHandler after the fragment is destroyed.
            timeoutThread.interrupt();
            requestRunning = false;
            responseReceived = true; // We stop a running thread...
        }

        super.onDestroy();
    }

    /**
     * Swaps the fragment in R.id.container with the form animations and records the screen name.
     * The response callbacks compare that name to decide whether their result is still wanted.
     */
    public void showFragment(Fragment fragment, String screen) {

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.expand_form,
                R.anim.reduce_form
        );
        fragmentTransaction
                .replace(R.id.container, fragment);
        fragmentTransaction.commit();

        if(screen != null) {

            DashboardActivity.currentScreen = screen;
        }
    }

    public void loadCountries()  {

        // When offline no request is sent and the same dialog as a timeout is shown.
        if (networkChecker.isConnected()) {
            loadingBar.setVisibility(View.VISIBLE);

            // An empty string is the default when the key is missing.
            String url = appPrefs.getString(getString(R.string.get_countries_), "");

            RequestParams params = new RequestParams();

            params.put("locale", locale);
            params.put("user_id", userId);

            startTimeout();

            NetworkRequests.postData(timeoutMillis, url, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray array) {

                    // After a timeout the form was already reset and the dialog shown, so the late
                    // list is discarded.
                    if (timedOut) {

                        return;
                    }

                    // The interrupt wakes the watchdog, and responseReceived makes its remaining
                    // iterations skip sleeping and its final check send nothing.
                    timeoutThread.interrupt();
                    requestRunning = false;
                    responseReceived = true;

                    // The watchdog is stopped first, so leaving the screen still ends the wait.
                    // The list is simply not shown.
                    if (!DashboardActivity.currentScreen.equals("account_change_country")) {

                        return;
                    }

                    ArrayList<String> countriesList = new ArrayList<>();

                    try {

                        for (int i = 0; i < array.length(); i++) {

                            JSONObject mObject = array.getJSONObject(i);

                            // Each name comes from the key "_" plus the locale. For example,
                            // locale "fr" reads "_fr". A missing key throws JSONException, so the
                            // whole list is abandoned and the error toast is shown.
                            countriesList.add(mObject.getString("_" + locale));
                        }

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_item, countriesList);

                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // attaching data adapter to spinner
                        countrySpinner.setAdapter(dataAdapter);

                        loadingBar.setVisibility(View.GONE);
                    } catch (JSONException e) {

                        loadingBar.setVisibility(View.GONE);

                        Toast.makeText(
                                getActivity(),
                                getString(R.string.error),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

                    // Unlike the success path, a failure after the timeout still hides the bar and
                    // shows the error toast.
                    if (!timedOut) {

                        timeoutThread.interrupt();
                        requestRunning = false;
                        responseReceived = true;
                    }

                    loadingBar.setVisibility(View.GONE);

                    Toast.makeText(
                            getActivity(),
                            getString(R.string.error),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        } else {

            showTimeoutDialog();
        }
    }

    public void createTimeoutThread() {

        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // With 120000 ms this gives 6000 iterations. Once responseReceived is true the
                // remaining iterations skip the sleep, so the loop ends almost at once.
                int cycles = timeoutMillis / 20;

                for (int i = 0; i < cycles; i++) {

                    if (!responseReceived) {

                        try {

                            // An interrupt only ends the current sleep. The loop goes on and
                            // rechecks responseReceived, so interrupting without setting the flag
                            // does not end the wait.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }

                // The timeout message is sent only when no reply came during all the cycles.
                if (!responseReceived) {

                    Message completeMessage = new Message();
                    timeoutHandler.sendMessage(completeMessage);
                }
            }
        });
    }

    public void changeCountry() {

        RequestParams params = new RequestParams();

        params.put("user_id", userId);
        // The spinner's visible text is both the value sent and the value stored on success.
        final String countryName = countrySpinner.getSelectedItem().toString();
        params.put("user_country_name", countryName);

        // Disabled before the request so a second tap cannot submit twice. It is enabled again unless
        // the change succeeds.
        submitButton.setEnabled(false);

        loadingBar.setVisibility(View.VISIBLE);

        if (networkChecker.isConnected()) {
            startTimeout();

            // The same watchdog guards this request. Its URL is read from appPrefs under the
            // change_country_ resource key.
            NetworkRequests.postData(timeoutMillis, appPrefs.getString(getString(R.string.change_country_), ""), params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray array) {

                    if (timedOut) {

                        return;
                    }

                    timeoutThread.interrupt();
                    requestRunning = false;
                    responseReceived = true;

                    if (!DashboardActivity.currentScreen.equals("account_change_country")) {

                        return;
                    }

                    try {

                        // Only the first element is read. "success" stores and navigates, and
                        // "failed" re-enables the form.
                        JSONObject mObject = array.getJSONObject(0);

                        String message = mObject.getString("message");

                        if (message.equals("success")) {

                            // The stored name is the one that was submitted with the request.
                            saveString(countryName, "user_country_name");
                            // The stored id comes from the server reply, not from the spinner.
                            saveInt(mObject.getInt("user_country_id"), "user_country_id");

                            Toast.makeText(
                                    getActivity(),
                                    getString(R.string.country_changed),
                                    Toast.LENGTH_SHORT
                            ).show();

                            AccountFragment accountFragment = new AccountFragment();
                            // The fragment is replaced, so submit stays disabled here.
                            showFragment(accountFragment, "my_account");

                            // Static flag on DashboardActivity, set after the navigation.
                            DashboardActivity.countryChanged = true;
                        } else if (message.equals("failed")) {

                            loadingBar.setVisibility(View.GONE);
                            submitButton.setEnabled(true);

                            Toast.makeText(
                                    getActivity(),
                                    getString(R.string.country_cannot_changed),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    } catch (JSONException e) {

                        loadingBar.setVisibility(View.GONE);
                        submitButton.setEnabled(true);

                        Toast.makeText(
                                getActivity(),
                                getString(R.string.error),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

                    if (!timedOut) {

                        timeoutThread.interrupt();
                        requestRunning = false;
                        responseReceived = true;
                    }

                    loadingBar.setVisibility(View.GONE);
                    submitButton.setEnabled(true);

                    Toast.makeText(
                            getActivity(),
                            getString(R.string.error),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        } else {

            // When offline the form is reset at once, because no callback will run.
            loadingBar.setVisibility(View.GONE);
            submitButton.setEnabled(true);
            showTimeoutDialog();
        }
    }

    public void showTimeoutDialog() {

        // Returns when the fragment is detached, for example when the watchdog fires after the
        // user left, so no dialog is built.
        if (getActivity() == null) {

            return;
        }

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView okButton = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);

        dialog.setContentView(dialogView);
        // Not cancelable, so only the OK button closes it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Writes to the "user_informations" file. apply stores the value in memory at once and writes
     * it to disk in the background.
     */
    public void saveInt(int value, String key){

        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = userPrefs.edit();

        editor.putInt(key, value);

        editor.apply();
    }

    /**
     * Same file as saveInt, but through a local reference rather than userPrefs.
     */
    public void saveString(String value, String key){

        SharedPreferences prefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);

        editor.apply();
    }
}
