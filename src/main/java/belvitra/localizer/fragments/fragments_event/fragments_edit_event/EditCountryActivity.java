/*
 * Lets the user change an event's country and locality, and sends the change to a server. onCreate
 * applies the stored language and disables the form. It then posts a request whose response fills
 * the country spinner. The finish button posts the edit and, on success, returns the locality to
 * the caller. Both requests share one timeout mechanism: startTimeout runs a background thread
 * that, unless the cancelled flag is set first, sends a message to timeoutHandler after about 120
 * seconds. That handler sets timedOut and shows the timeout dialog. Response callbacks stop the
 * timer through the same flags, and enableForm restores the controls after errors.
 */
package belvitra.localizer.fragments.fragments_event.fragments_edit_event;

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

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

/**
 * Cette activité est appelée lorsque l'utilisateur veut changer la localité de l'évènement.
 */

public class EditCountryActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView counterText, chooseLocationTitle, typeErrorText;
    private ProgressBar loadingBar;

    private Spinner countrySpinner;
    private EditText localityEdit;

    private Button finishButton;

    /**
     * userPrefs supplies the user id, and appPrefs supplies the language and the request URLs.
     */
    private SharedPreferences userPrefs, appPrefs;

    private String locale = "";

    /**
     * The id of the place being edited, sent with the edit request.
     */
    private int placeId;

    public NetworkRequests httpClient;

    private Thread timeoutThread;
    /**
     * Milliseconds the timeout thread waits; the requests are given the same 120000 value.
     */
    private int timeoutMillis = 120000;
    private NetworkChecker networkChecker;
    private boolean timedOut = false;
    /**
     * The handler is created with the activity, on its main thread, so the dialog is shown from
     * that thread even though the timeout thread sends the message.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once set, timedOut is never cleared in this activity, so every later success
            // callback returns without acting.
            timedOut = true;
            showTimeoutDialog();
        }
    };
    private boolean timerStarted = false;
    /**
     * Volatile because the timeout thread reads it while the main thread's callbacks write it.
     */
    private volatile boolean cancelled = false;

    private void startTimeout() {
        // The guard keeps a single timer running. A new Thread object is made each time because a
        // Java thread cannot be started twice.
        if (!timerStarted) {
            cancelled = false;
            createTimeoutThread();
            timeoutThread.start();
            timerStarted = true;
        }
    }

    private void enableForm() {
        loadingBar.setVisibility(View.INVISIBLE);
        countrySpinner.setEnabled(true);
        localityEdit.setEnabled(true);
        finishButton.setEnabled(true);
    }

    /**
     * Création de fil d'exécution pour utiliser un Handler.
     * Le Handler permet d'afficher un dialogue de dépassement de temps d'attente quand le fil d'exécution
     * n'a pas été coupé après un temps défini si le téléphone est mal relié à Internet.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait is split into 20 ms sleeps so that cancelling takes effect quickly:
                // 120000 / 20 gives 6000 steps.
                int steps = timeoutMillis / 20;
                for (int i = 0; i < steps; i++) {
                    // After cancellation the loop runs through its remaining steps without
                    // sleeping.
                    if (!cancelled) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // An interrupt only ends the current sleep. The cancelled flag is what
                            // stops the message from being sent.
                            e.printStackTrace();
                        }
                    }
                }
                if (!cancelled) {
                    // The message's content is unused; its arrival alone triggers timedOut and the
                    // dialog.
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Cette méthode affiche un dialogue qui indique le dépassement de temps d'attente de connexion
     */
    public void showTimeoutDialog() {
        View bottomSheet = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        final TextView positiveButton = (TextView) bottomSheet.findViewById(R.id.positive_button);

        final Dialog mBottomSheetDialog = new Dialog(EditCountryActivity.this, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(bottomSheet);
        // The dialog cannot be dismissed by back or an outside tap, only by its positive button.
        mBottomSheetDialog.setCancelable(false);
        // Fills the screen width and takes only the height its content needs.
        mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Méthode de Android appelée à la création de la fenêtre
     * <p>
     * On définit ici la variable de thème à utiliser lors de la création de l'application et on défini les
     * visuels de l'activité
     *
     * @param savedInstanceState instance précédemment créée et sauvegardée
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.EventTheme);
        super.onCreate(savedInstanceState);

        userPrefs = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        appPrefs = getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        locale = appPrefs.getString("locale", "");
        Configuration conf = new Configuration();
        switch (locale) {
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
        }

        setContentView(R.layout.activity_edit_country);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.location_of_event));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorGreen));

        chooseLocationTitle = (TextView) findViewById(R.id.choose_location_title);
        finishButton = (Button) findViewById(R.id.finish);
        finishButton.setBackgroundResource(R.drawable.green_button);
        countrySpinner = (Spinner) findViewById(R.id.country);
        localityEdit = (EditText) findViewById(R.id.locality);
        typeErrorText = (TextView) findViewById(R.id.type_error);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        counterText = (TextView) findViewById(R.id.counter);

        Intent intent = getIntent();
        // A missing extra gives id 0.
        placeId = intent.getIntExtra("id", 0);

        chooseLocationTitle.setText(getString(R.string.which_location_for_event));

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String locality = localityEdit.getText().toString().trim();
                // A locality that is empty after trimming shows the error text and sends nothing.
                if (locality.equals("")) {
                    typeErrorText.setVisibility(View.VISIBLE);
                } else {
                    // The controls are locked while the edit request is pending, so it cannot be
                    // submitted twice.
                    loadingBar.setVisibility(View.VISIBLE);
                    countrySpinner.setEnabled(false);
                    localityEdit.setEnabled(false);
                    finishButton.setEnabled(false);

                    final int userId = userPrefs.getInt("user_id", 0);
                    // A stored id of 0 means no user is known, so the form is unlocked and no
                    // request is sent.
                    if (userId != 0) {
                        RequestParams requestParams = new RequestParams();
                        requestParams.put("locale", locale);
                        requestParams.put("id", placeId);
                        requestParams.put("user_id", userId);
                        requestParams.put("location_latitude", 0);
                        requestParams.put("location_longitude", 0);
                        // The same spinner text and locality are sent under both the French and
                        // English keys.
                        requestParams.put("country_fr", countrySpinner.getSelectedItem().toString());
                        requestParams.put("locality_fr", locality);
                        requestParams.put("country_en", countrySpinner.getSelectedItem().toString());
                        requestParams.put("locality_en", locality);

                        // The timer starts only when a request is actually sent. Without a
                        // connection, the timeout dialog is shown at once.
                        if (networkChecker.isConnected()) {
                            startTimeout();
                            // The URL is read from appPrefs under a key taken from a string
                            // resource, and is empty if never stored.
                            NetworkRequests.postData(120000, appPrefs.getString(getString(R.string.edit_event_location_), ""),
                                    requestParams, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                            // A response arriving after the timeout dialog has
                                            // appeared is ignored.
                                            if (timedOut) {
                                                return;
                                            }
                                            // Stops the timer: the interrupt wakes its sleep,
                                            // cancelled prevents the message, and clearing
                                            // timerStarted lets a later submission start a new
                                            // timer.
                                            timeoutThread.interrupt();
                                            timerStarted = false;
                                            cancelled = true;
                                            // If the activity is already closing, the views are
                                            // not updated.
                                            if (isFinishing()) {
                                                return;
                                            }
                                            try {
                                                // The response is read as an array whose first
                                                // object carries "message". "success" returns the
                                                // locality with RESULT_OK, and "failed" shows a
                                                // toast and unlocks the inputs.
                                                String message = response.getJSONObject(0).getString("message");
                                                if (message.equals("success")) {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("locality", locality);
                                                    setResult(Activity.RESULT_OK, intent);
                                                    finish();
                                                } else if (message.equals("failed")) {
                                                    Toast.makeText(EditCountryActivity.this, getString(R.string.error_changing), Toast.LENGTH_SHORT).show();
                                                    countrySpinner.setEnabled(true);
                                                    localityEdit.setEnabled(true);
                                                    finishButton.setEnabled(true);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // A malformed response is handled like a failed edit
                                                // and the whole form is restored.
                                                Toast.makeText(EditCountryActivity.this, getString(R.string.error_changing), Toast.LENGTH_SHORT).show();
                                                enableForm();
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                            // On failure the timer is stopped whether or not it
                                            // has already fired.
                                            timeoutThread.interrupt();
                                            timerStarted = false;
                                            cancelled = true;
                                            Toast.makeText(EditCountryActivity.this,
                                                    getString(R.string.error), Toast.LENGTH_SHORT).show();
                                            enableForm();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                                            // The JSON-object failure is routed to the string
                                            // variant so both share one handling path. A null body
                                            // is passed on as null.
                                            onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), t);
                                        }
                                    });
                        } else {
                            showTimeoutDialog();
                            enableForm();
                        }
                    } else {
                        enableForm();
                    }
                }
            }
        });

        localityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows the room left out of 160 characters. For example, 155
                // characters shows 5. Past 160, the text is cut to its first 160 characters.
                int characterNumber = 160 - localityEdit.getText().toString().length();
                if (characterNumber < 0) {
                    localityEdit.setText(localityEdit.getText().toString().substring(0, 160));
                    localityEdit.setSelection(localityEdit.getText().length());
                } else {
                    counterText.setText(characterNumber + "");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        httpClient = new NetworkRequests();
        networkChecker = new NetworkChecker(this);

        // timeoutThread is non-null from here on; startTimeout builds a fresh thread before
        // starting one.
        createTimeoutThread();
        // The form stays locked until the country list has loaded.
        loadingBar.setVisibility(View.VISIBLE);
        countrySpinner.setEnabled(false);
        localityEdit.setEnabled(false);
        finishButton.setEnabled(false);

        RequestParams params = new RequestParams();
        params.put("locale", locale);
        // A missing user id is sent as 0.
        params.put("user_id", userPrefs.getInt("user_id", 0));
        params.put("country_selector_setting", "user_country_name");

        if (networkChecker.isConnected()) {
            startTimeout();
            NetworkRequests.postData(120000, appPrefs.getString(getString(R.string.get_countries_), ""), params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            if (timedOut) {
                                return;
                            }
                            timeoutThread.interrupt();
                            timerStarted = false;
                            cancelled = true;
                            if (isFinishing()) {
                                return;
                            }
                            ArrayList<String> countries = new ArrayList<String>();
                            try {
                                for (int i = 0; i < response.length(); i++) {
                                    // Each country name is read from the key "_" followed by the
                                    // language, for example "_fr" when the stored language is
                                    // "fr".
                                    countries.add(response.getJSONObject(i).getString("_" + locale));
                                }
                                // The spinner's items are exactly the names from the response, in
                                // response order.
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditCountryActivity.this, android.R.layout.simple_spinner_item, countries);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                countrySpinner.setAdapter(adapter);
                                // Only a successful load unlocks the form here.
                                loadingBar.setVisibility(View.INVISIBLE);
                                countrySpinner.setEnabled(true);
                                localityEdit.setEnabled(true);
                                finishButton.setEnabled(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            // A failed country load only shows a toast.
                            Toast.makeText(EditCountryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();

                        }
                    });
        } else {
            // Without a connection, no request is sent and the timeout dialog is shown directly.
            showTimeoutDialog();
        }
    }


    @Override
    public void onDestroy() {
        // Cancelling a running timer here keeps its message from opening a dialog after the
        // activity is gone.
        if (timerStarted) {
            timeoutThread.interrupt();
            timerStarted = false;
            cancelled = true;
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Si appui sur la flèche retour
                // The up arrow behaves like back, finishing without setting a result.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
