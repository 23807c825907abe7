/*
 * Lets a user edit the list of countries attached to an online shop. onCreate reads the locale and
 * user id from shared preferences and applies English or French. It then fills the spinner from
 * either a place's countries, when the "id_of_place_adder" extra is nonzero, or from all
 * countries. Either load's success then calls loadShopCountries, which adds one row per country
 * the shop already has and enables the controls. Each request goes through startWaiting, which
 * arms a polling timeout thread; the thread, the response handlers and timeoutHandler coordinate
 * through requestInProgress, responseReceived and timedOut. The finish button joins the chosen
 * countries with "#-/-#", and saveCountries posts them, closing the activity when the server
 * reports "success".
 */
package belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

import belvitra.localizer.R;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageOnlineShopCountriesActivity extends AppCompatActivity {

    /**
     * Holds one row per chosen country; new rows go in before its last child, so that child stays
     * at the end.
     */
    private LinearLayout countriesLayout;
    private Spinner countriesSpinner;
    /**
     * Hidden until the spinner shows a country that is not yet chosen; clicking it turns the
     * spinner's choice into a row.
     */
    private TextView addMoreButton;
    private Button finishButton;

    private SharedPreferences appPrefs;
    private SharedPreferences userPrefs;
    private String locale = "";
    private ProgressBar loadingBar;
    private NetworkChecker networkChecker;
    public NetworkRequests networkRequests;
    /**
     * Request timeout in milliseconds, passed to every postData call and divided by 20 ms in the
     * timeout thread, giving 6000 polling cycles.
     */
    private int timeoutMs = 120000;
    /**
     * Rebuilt by each startWaiting call, because a Java Thread can be started only once.
     */
    private Thread timeoutThread;
    /**
     * Set when the timeout handler fires; the onSuccess handlers check it and ignore late
     * responses.
     */
    private boolean timedOut = false;
    /**
     * Created on the thread that builds the activity, so handleMessage runs there and can show the
     * dialog; the timeout thread only posts a message to it.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            requestInProgress = false;
            showTimeoutDialog();
        }
    };
    /**
     * Spinner entries; index 0 is the "select a country" placeholder, so spinner positions match
     * list indices.
     */
    private ArrayList<String> countryNames = null;
    /**
     * Names of the countries already chosen, in the order their rows were added.
     */
    private ArrayList<String> selectedCountries = null;
    private int userId = 0, shopId = 0;
    /**
     * Joined country string, built by the finish button and sent by saveCountries.
     */
    private String countryList = "";
    /**
     * Volatile because the timeout thread reads responseReceived while the main thread writes it.
     */
    private volatile boolean requestInProgress = false, responseReceived = false;

    /**
     * Arms a timeout watch only if no request is pending, so a second call during a request leaves
     * the running thread in charge. responseReceived is cleared before start so the new thread
     * cannot see a value left over from the last request.
     */
    private void startWaiting() {
        if (!requestInProgress) {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            requestInProgress = true;
            timedOut = false;
        }
    }

    /**
     * Fetches the countries already assigned to shopId and adds a row for each distinct localized
     * name, then enables the controls. It is the second step of loading and is called from the
     * onSuccess of both spinner loads.
     */
    public void loadShopCountries() {
        if (networkChecker.isConnected()) {
            loadingBar.setVisibility(View.VISIBLE);

            RequestParams params = new RequestParams();
            // The endpoint URL is stored in preferences under a key taken from string resources;
            // if the key is absent it defaults to an empty string.
            String backUrl = appPrefs.getString(getString(R.string.get_online_shop_countries_), "");


            params.put("locale", locale);
            params.put("user_id", userId);
            params.put("id", shopId);

            startWaiting();
            NetworkRequests.postData(
                    timeoutMs,
                    backUrl,
                    params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                            // A response that arrives after the timeout handler has run is
                            // dropped, because the dialog is already showing.
                            if (timedOut) {
                                return;
                            }
                            // The interrupt cuts short the thread's current sleep; once it sees
                            // responseReceived true, it runs its remaining cycles without sleeping
                            // and posts no message.
                            timeoutThread.interrupt();
                            requestInProgress = false;
                            responseReceived = true;
                            // If the activity is closing, the flags are still reset but no views
                            // are built.
                            if (isFinishing())
                                return;
                            selectedCountries = new ArrayList<String>();
                            try {
                                for (int i = 0; i < res.length(); i++) {
                                    JSONObject jsonOb = res.getJSONObject(i);
                                    // Each object carries its name under "_" + locale, such as
                                    // "_en" or "_fr"; a name seen before is skipped, so each name
                                    // gets one row.
                                    if (selectedCountries.contains(jsonOb.getString("_" + locale)))
                                        continue;
                                    selectedCountries.add(jsonOb.getString("_" + locale));
                                    View countryItem = getLayoutInflater().inflate(R.layout.online_shop_country_item, null);
                                    TextView countryName = (TextView) countryItem.findViewById(R.id.country_name);
                                    ImageButton deleteButton = (ImageButton) countryItem.findViewById(R.id.delete_country);
                                    countryName.setText(jsonOb.getString("_" + locale));
                                    deleteButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The row's current position in countriesLayout, read
                                            // at click time, is used as the index into
                                            // selectedCountries.
                                            selectedCountries.remove(countriesLayout.indexOfChild(countryItem));
                                            countriesLayout.removeView(countryItem);
                                        }
                                    });
                                    // Inserting at childCount - 1 keeps the layout's last child
                                    // last; with one child present, the row goes to index 0.
                                    countriesLayout.addView(countryItem, (countriesLayout.getChildCount() - 1));
                                }
                                loadingBar.setVisibility(View.GONE);
                                countriesSpinner.setEnabled(true);
                                addMoreButton.setEnabled(true);
                                // Stays hidden until a spinner pick makes a new country addable.
                                addMoreButton.setVisibility(View.GONE);
                                finishButton.setEnabled(true);
                            } catch (JSONException e) {
                                loadingBar.setVisibility(View.GONE);
                                showTimeoutDialog();
                            }
                        }
                    }
            );
        } else {
            // With no connection, no request is sent and only the dialog is shown.
            showTimeoutDialog();
        }

    }

    /**
     * Builds the spinner list from the countries of the place placeId, then chains to
     * loadShopCountries.
     */
    public void loadPlaceCountries(int placeId) {
        if (networkChecker.isConnected()) {
            loadingBar.setVisibility(View.VISIBLE);

            RequestParams params = new RequestParams();
            String backUrl = appPrefs.getString(getString(R.string.get_place_country_), "");

            params.put("locale", locale);
            params.put("id", placeId);

            startWaiting();
            NetworkRequests.postData(
                    timeoutMs,
                    backUrl,
                    params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                            if (timedOut) {
                                return;
                            }
                            timeoutThread.interrupt();
                            requestInProgress = false;
                            responseReceived = true;
                            if (isFinishing())
                                return;
                            countryNames = new ArrayList<String>();
                            // Placeholder goes first, so spinner position 0 means no country is
                            // picked.
                            countryNames.add(getString(R.string.select_a_country));
                            try {
                                for (int i = 0; i < res.length(); i++) {
                                    JSONObject jsonOb = res.getJSONObject(i);
                                    if (countryNames.contains(jsonOb.getString("_" + locale)))
                                        continue;
                                    countryNames.add(jsonOb.getString("_" + locale));
                                }

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ManageOnlineShopCountriesActivity.this, android.R.layout.simple_spinner_item, countryNames);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                countriesSpinner.setAdapter(dataAdapter);

                                // requestInProgress was cleared just above, so startWaiting inside
                                // loadShopCountries arms a fresh timeout thread.
                                loadShopCountries();
                            } catch (JSONException e) {
                                loadingBar.setVisibility(View.GONE);
                                showTimeoutDialog();
                            }
                        }
                    }
            );
        } else {
            showTimeoutDialog();
        }

    }

    /**
     * Works like loadPlaceCountries, but the list comes from every country returned for userId.
     */
    public void loadAllCountries() {
        if (networkChecker.isConnected()) {
            loadingBar.setVisibility(View.VISIBLE);

            RequestParams params = new RequestParams();
            String backUrl = appPrefs.getString(getString(R.string.get_countries_), "");

            params.put("locale", locale);
            params.put("user_id", userId);

            startWaiting();
            NetworkRequests.postData(
                    timeoutMs,
                    backUrl,
                    params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                            if (timedOut) {
                                return;
                            }
                            timeoutThread.interrupt();
                            requestInProgress = false;
                            responseReceived = true;
                            if (isFinishing())
                                return;
                            countryNames = new ArrayList<String>();
                            // On the empty list, add(0, ...) places the placeholder first, the
                            // same as a plain add.
                            countryNames.add(0, getString(R.string.select_a_country));
                            try {
                                for (int i = 0; i < res.length(); i++) {
                                    JSONObject jsonOb = res.getJSONObject(i);
                                    if (countryNames.contains(jsonOb.getString("_" + locale)))
                                        continue;
                                    countryNames.add(jsonOb.getString("_" + locale));
                                }

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ManageOnlineShopCountriesActivity.this, android.R.layout.simple_spinner_item, countryNames);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                countriesSpinner.setAdapter(dataAdapter);

                                // Runs after the adapter is set, so the shop's rows appear once
                                // the spinner already has its options.
                                loadShopCountries();
                            } catch (JSONException e) {
                                loadingBar.setVisibility(View.GONE);
                                showTimeoutDialog();
                            }
                        }
                    }
            );
        } else {
            showTimeoutDialog();
        }

    }

    /**
     * Builds, but does not start, a thread that polls for up to timeoutMs: 120000 / 20 gives 6000
     * cycles of 20 ms. It stops sleeping once responseReceived is true. If the flag is still false
     * after the last cycle, it posts an empty message to timeoutHandler.
     */
    public void createTimeoutThread() {
        final int millis = 20;
        timeoutThread = new Thread(new Runnable() {

            @Override
            public void run() {
                boolean conditionResult = false;
                int cycles = timeoutMs / millis;
                for (int i = 0; i < cycles; i++) {
                    if (!responseReceived) {
                        // An interrupt only ends the current sleep; the loop carries on, and
                        // responseReceived decides whether more sleeps follow.
                        try {
                            Thread.sleep(millis);
                        } catch (InterruptedException ie) {
                        }
                    }
                }

                if (responseReceived) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }

                if (!conditionResult) {
                    // The message carries no data; the handler only needs the signal.
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }

        });
    }

    /**
     * Shows a full-width dialog that cannot be cancelled; only its positive button closes it. It
     * is used for timeouts, a lost connection and bad responses alike.
     */
    public void showTimeoutDialog() {
        View view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView ok = (TextView) view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(ManageOnlineShopCountriesActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        // The layout is set after setContentView, giving the window full width and content height.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Disables the controls and posts countryList with shopId; a "success" reply shows a toast and
     * closes the activity.
     */
    public void saveCountries() {
        finishButton.setEnabled(false);
        countriesSpinner.setEnabled(false);
        addMoreButton.setEnabled(false);
        loadingBar.setVisibility(View.VISIBLE);
        // Reads the user id fresh from preferences into a local variable. When it is 0, the method
        // ends after disabling the controls, without sending a request.
        int userId = userPrefs.getInt("user_id", 0);
        if (userId != 0) {
            RequestParams params = new RequestParams();

            params.put("user_id", userId);
            params.put("country", countryList);
            params.put("id", shopId);
            params.put("locale", locale);

            if (networkChecker.isConnected()) {
                startWaiting();
                NetworkRequests.postData(
                        timeoutMs,
                        appPrefs.getString(getString(R.string.update_online_shop_countries_), ""),
                        params,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                // On failure, the flags are reset as in onSuccess and the controls
                                // are enabled again, without a dialog.
                                timeoutThread.interrupt();
                                requestInProgress = false;
                                responseReceived = true;
                                finishButton.setEnabled(true);
                                countriesSpinner.setEnabled(true);
                                addMoreButton.setEnabled(true);
                                loadingBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray res) {

                                if (timedOut) {
                                    return;
                                }
                                timeoutThread.interrupt();
                                requestInProgress = false;
                                responseReceived = true;
                                if (isFinishing())
                                    return;
                                try {
                                    // Success means the first array element's "message" equals
                                    // "success". An empty array makes getJSONObject(0) throw
                                    // JSONException, which leads to the catch below.
                                    if (res.getJSONObject(0).getString("message").equals("success")) {
                                        Toast.makeText(ManageOnlineShopCountriesActivity.this, getString(R.string.finished), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        restoreControls();
                                        showTimeoutDialog();
                                    }
                                } catch (JSONException e) {
                                    restoreControls();
                                    showTimeoutDialog();
                                }
                            }
                        }
                );
            } else {
                restoreControls();
                showTimeoutDialog();
            }
        }
    }

    /**
     * Undoes the disabling done at the start of saveCountries.
     */
    private void restoreControls() {
        finishButton.setEnabled(true);
        countriesSpinner.setEnabled(true);
        addMoreButton.setEnabled(true);
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Turns the spinner's current item into a row placed before the layout's last child and
     * records it in selectedCountries. It then binds a fresh adapter, which puts the spinner back
     * on position 0, the placeholder, so the add button is hidden again.
     */
    public void addMoreCountryClicked(View v) {
        View countryItem = getLayoutInflater().inflate(R.layout.online_shop_country_item, null);
        TextView countryName = (TextView) countryItem.findViewById(R.id.country_name);
        ImageButton deleteButton = (ImageButton) countryItem.findViewById(R.id.delete_country);
        countryName.setText(countriesSpinner.getSelectedItem().toString());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCountries.remove(countriesLayout.indexOfChild(countryItem));
                countriesLayout.removeView(countryItem);
            }
        });
        countriesLayout.addView(countryItem, (countriesLayout.getChildCount() - 1));
        selectedCountries.add(countriesSpinner.getSelectedItem().toString());
        // Re-adds the placeholder only if the first entry is something else, so it never appears
        // twice at the top.
        if (!countryNames.get(0).equals(getString(R.string.select_a_country)))
            countryNames.add(0, getString(R.string.select_a_country));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ManageOnlineShopCountriesActivity.this, android.R.layout.simple_spinner_item, countryNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countriesSpinner.setAdapter(dataAdapter);
        addMoreButton.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(R.style.OnlineShopTheme);

        super.onCreate(savedInstanceState);

        appPrefs = this.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = this.getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        locale = appPrefs.getString("locale", "");
        // Only "en" and "fr" change the resources' locale; any other stored value leaves the
        // configuration as it is.
        Configuration config = new Configuration();
        switch (locale) {
            case "en":
                config.locale = java.util.Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = java.util.Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_manage_shop_online_countries);

        countriesLayout = (LinearLayout) findViewById(R.id.countries);
        countriesSpinner = (Spinner) findViewById(R.id.countries_list);
        addMoreButton = (TextView) findViewById(R.id.add_more_country);
        finishButton = (Button) findViewById(R.id.finish);

        loadingBar = (ProgressBar) findViewById(R.id.loading);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.manage_countries));

        networkChecker = new NetworkChecker(this);
        networkRequests = new NetworkRequests();

        // Gives timeoutThread a value before any request; startWaiting replaces it when a request
        // begins.
        createTimeoutThread();

        userId = userPrefs.getInt("user_id", 0);

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no rows chosen, the spinner must show a real country, and that country
                // becomes the whole list.
                if (selectedCountries.size() == 0) {
                    if (countriesSpinner.getSelectedItemPosition() == 0) {
                        Toast.makeText(ManageOnlineShopCountriesActivity.this, getString(R.string.need_country_for_shop), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        countryList = countriesSpinner.getSelectedItem().toString();
                    }
                } else {
                    // Countries are sent as one string joined by "#-/-#"
                    countryList = "";
                    // Example: rows "A" and "B" with the spinner on "C" give "A#-/-#B#-/-#C"; with
                    // the spinner on the placeholder, the 5-character separator is cut from
                    // "A#-/-#B#-/-#", leaving "A#-/-#B".
                    for (int i = 0; i < selectedCountries.size(); i++) {
                        countryList += selectedCountries.get(i) + "#-/-#";
                    }
                    // A country shown in the spinner but never added as a row is still included.
                    if (countriesSpinner.getSelectedItemPosition() != 0) {
                        countryList += countriesSpinner.getSelectedItem().toString();
                    } else {
                        // Drop the trailing separator
                        countryList = countryList.substring(0, countryList.length() - 5);
                    }
                }
                saveCountries();
            }
        });


        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // On selecting a spinner item
                if (position != 0) {
                    // Picking a country that already has a row shows a toast and resets the
                    // spinner to the placeholder; picking a new one shows the add button. Position
                    // 0 changes nothing.
                    if (!selectedCountries.contains(countryNames.get(position)))
                        addMoreButton.setVisibility(View.VISIBLE);
                    else {
                        Toast.makeText(ManageOnlineShopCountriesActivity.this, getString(R.string.country_already_selected), Toast.LENGTH_SHORT).show();
                        countriesSpinner.setSelection(0);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        addMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMoreCountryClicked(v);
            }
        });


        // Set to an empty list before any load, so the listeners above can read it before the
        // shop's countries arrive.
        selectedCountries = new ArrayList<String>();

        // The controls stay disabled until loadShopCountries succeeds.
        countriesSpinner.setEnabled(false);
        addMoreButton.setEnabled(false);
        finishButton.setEnabled(false);

        Intent intent = this.getIntent();
        // A nonzero value selects the place-based country list; otherwise all countries are
        // loaded.
        int idOfPlaceAdder = intent.getIntExtra("id_of_place_adder", 0);
        shopId = intent.getIntExtra("id", 0);

        if (idOfPlaceAdder != 0) {
            loadPlaceCountries(idOfPlaceAdder);
        } else {
            loadAllCountries();
        }
    }

    @Override
    public void onDestroy() {
        // Marks the response as received so the running timeout thread will not post to the
        // handler after the activity is gone.
        if (requestInProgress) {
            timeoutThread.interrupt();
            requestInProgress = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow acts as the back button.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
