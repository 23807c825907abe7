/*
 * Lets the user change one service-product text for the record whose id arrives in the launching
 * intent, and sends it to a server URL read from the app preferences. A tap on the finish button
 * locks the form, starts a watchdog thread and sends a PUT request with the record id, the stored
 * user id and the trimmed text. The request callbacks and the watchdog share the waiting, finished
 * and timedOut flags: whichever side ends first stops the other. When the server's reply carries
 * "success", the new text goes back to the caller as the activity result and the screen closes.
 */
package belvitra.localizer.fragments.fragments_place.fragments_edit_place;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only this activity's own fields hold the edit and timeout state, so it is rebuilt with each new
 * instance.
 */
public class EditServiceProductActivity extends AppCompatActivity {

    /**
     * UI references.
     */
    private EditText serviceProductInput;
    private Button finishButton;
    private ProgressBar loadingBar;

    /**
     * used to store app preferences
     */
    private SharedPreferences appPrefs;

    /**
     * used to store user preferences
     */
    private SharedPreferences userPrefs;

    /**
     * Original service product passed with the intent
     */
    private String originalServiceProduct = null;

    /**
     * The selected locale for this activity
     */
    private String locale = "";

    private Toolbar toolbar;

    /**
     * This is replaced by a new unstarted thread before each submission, because a Java Thread can
     * be started only once.
     */
    private Thread timeoutThread;
    /**
     * The watchdog divides this by its 20 ms step, so 120000 gives 6000 sleeps, or about two
     * minutes.
     */
    private int timeoutMillis = 120000;
    /**
     * This is set only by the handler when the watchdog expires, and it makes later request
     * callbacks ignore the response.
     */
    private boolean timedOut = false;
    /**
     * The watchdog posts here instead of touching views from its background thread. The
     * no-argument Handler binds to the looper of the thread that constructs the activity.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            waiting = false;
            showTimeoutDialog();
        }
    };
    /**
     * This is true from the start of the watchdog until the request ends, the timeout fires or the
     * activity is destroyed. It stops startTimeout from launching a second watchdog.
     */
    private boolean waiting = false;
    /**
     * This is volatile because the watchdog thread reads it while the main thread writes it, and
     * it is the only thing that ends the watchdog loop early.
     */
    private volatile boolean finished = false;

    private void startTimeout(){
        // A repeated call while a watchdog is already running does nothing.
        if(!waiting){
            createTimeoutThread();
            // This is reset before start, or a new loop would see the previous run's true and end
            // at once.
            finished = false;
            timeoutThread.start();
            waiting = true;
            timedOut = false;
        }
    }

    public void showTimeoutDialog(){
        // This lets the back button work again. The finish button and loading bar are left as they
        // are.
        submitting = false;
        final View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog,null);
        TextView button = dialogView.findViewById(R.id.positive_button);
        final Dialog dialogTimeout = new Dialog(EditServiceProductActivity.this, R.style.MaterialDialogSheet);
        dialogTimeout.setContentView(dialogView);
        // The dialog cannot be cancelled, so only its button closes it.
        dialogTimeout.setCancelable(false);
        dialogTimeout.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialogTimeout.show();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogTimeout.dismiss();
            }
        });
    }

    private void restoreSubmitState(){
        submitting = false;
        finishButton.setEnabled(true);
        loadingBar.setVisibility(View.GONE);
    }

    private NetworkChecker connectionChecker;
    public NetworkRequests apiClient;

    /**
     * While this is true, back and the toolbar home button are ignored so the screen stays open
     * until the request resolves.
     */
    private boolean submitting = false;

    @Override
    public void onBackPressed() {
        if(!submitting)
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any view is inflated, or it does
        // not apply.
        setTheme(R.style.PlaceTheme);
        super.onCreate(savedInstanceState);
        userPrefs = getSharedPreferences("user_informations",MODE_PRIVATE);
        appPrefs = getSharedPreferences("app_informations", MODE_PRIVATE);
        locale = appPrefs.getString("locale","");
        android.content.res.Configuration config = new android.content.res.Configuration();
        // Only "en" and "fr" change the resources. Any other value, including the default empty
        // string, keeps the device locale. This runs before setContentView so the layout is
        // inflated with the chosen language.
        switch (locale){
            case "en" : config.locale = java.util.Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr" : config.locale = java.util.Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_edit_service_product);
        connectionChecker = new NetworkChecker(EditServiceProductActivity.this);
        apiClient = new NetworkRequests();
        // This gives timeoutThread a value right away, although startTimeout replaces it before
        // use.
        createTimeoutThread();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.edit_service_product));
        // Set up the submit button
        finishButton = (Button) findViewById(R.id.finish);
        serviceProductInput = (EditText) findViewById(R.id.service_product);
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        Intent intent = getIntent();
        // A missing extra yields id 0 and a null original text.
        final int id = intent.getIntExtra("id",0);
        originalServiceProduct = intent.getStringExtra("service_product");

        serviceProductInput.setText(originalServiceProduct);

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parameters are built before the connection check, so the form is locked at
                // once even when it is offline.
                int userId = userPrefs.getInt("user_id",0);
                RequestParams params = new RequestParams();
                params.put("id",id);
                params.put("user_id",userId);
                params.put("service_product",serviceProductInput.getText().toString().trim());
                finishButton.setEnabled(false);
                loadingBar.setVisibility(View.VISIBLE);
                if(connectionChecker.isConnected()) {
                    submitting = true;
                    startTimeout();
                    NetworkRequests.putData(500000, appPrefs.getString(getString(R.string.edit_service_product_), ""), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // After a timeout the watchdog has already ended, so only the UI is
                            // restored. interrupt alone would not stop the loop, because the sleep
                            // swallows the exception; finished does.
                            if (!timedOut) {
                                timeoutThread.interrupt();
                                waiting = false;
                                finished = true;
                            }
                            restoreSubmitState();
                            Toast.makeText(EditServiceProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // Both JSON failure variants hand off to the string variant with a
                            // null body, so all failures share one cleanup path.
                            onFailure(statusCode, headers, (String) null, throwable);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            onFailure(statusCode, headers, (String) null, throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // A reply that arrives after the timeout dialog is dropped entirely.
                            if (!timedOut) {
                                timeoutThread.interrupt();
                                waiting = false;
                                finished = true;
                                // If the activity is already closing, the reply is not applied to
                                // its views.
                                if (isFinishing()) {
                                    return;
                                }
                                String message;
                                try {
                                    // Only the first element of the array is read. A missing
                                    // element or key throws JSONException and is handled as an
                                    // error below.
                                    JSONObject obj = response.getJSONObject(0);
                                    message = obj.getString("message");
                                    // Only "success" returns a result and closes the screen.
                                    // Any other message re-enables the screen, and "failed" also
                                    // shows an error.
                                    if (message.equals("success")) {
                                        Intent returnIntent = new Intent();
                                        // The trimmed text sent in the request is returned, not
                                        // originalServiceProduct.
                                        returnIntent.putExtra("service_product", serviceProductInput.getText().toString().trim());
                                        setResult(RESULT_OK, returnIntent);
                                        Toast.makeText(EditServiceProductActivity.this, getString(R.string.service_product_changed), Toast.LENGTH_LONG).show();
                                        finish();
                                    } else {
                                        restoreSubmitState();
                                        if (message.equals("failed")) {
                                            Toast.makeText(EditServiceProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    restoreSubmitState();
                                    Toast.makeText(EditServiceProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }else{
                    // With no connection, the form is unlocked and the same timeout dialog is
                    // shown without sending anything.
                    restoreSubmitState();
                    showTimeoutDialog();
                }
            }
        });
    }

    @Override
    public void onDestroy(){
        // This stops a running watchdog so it does not post a timeout message and open a dialog
        // for a destroyed activity.
        if(waiting){
            timeoutThread.interrupt();
            waiting = false;
            finished = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // This goes through onBackPressed so the submitting guard also blocks the toolbar
            // arrow.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeps in 20 ms steps until the request finishes or the timeout elapses
                int i = 0;
                int iterations = timeoutMillis/20;
                // With timeoutMillis below 20 the iteration count is 0, the loop is skipped and
                // the timeout message is sent at once unless finished is already true. Real time
                // can exceed timeoutMillis because sleep may overshoot each step.
                while(i!=iterations && !finished) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    i++;
                }
                // This is checked again because the loop also exits when the count runs out. Only
                // an unfinished request raises the timeout.
                if(!finished){
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }

}
