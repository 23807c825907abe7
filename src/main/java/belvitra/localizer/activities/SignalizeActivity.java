/*
 * Lets the user report an element (event, location, opportunity, online shop or small ad) named by
 * the "id" and "category_of_element" intent extras. onCreate applies the stored locale, sets the
 * notice text and toolbar colour for the category, then fetches the report motifs as a JSON array
 * and shows them as a check-box list. The send button joins the checked motifs and the typed
 * description into one message and puts it to the server with the element id, the category and the
 * stored user id. Each request starts a watch thread that, after 120 seconds without a response,
 * posts to the handler to show a timeout dialog. The response callbacks and onDestroy stop the
 * watch by setting responseReceived and interrupting the thread, and alreadyResponded makes a
 * success that comes after the timeout be ignored.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalizeActivity extends AppCompatActivity
{
    /**
     * Static, so every instance shares it and it outlives the activity that set it; each onCreate
     * reassigns it.
     */
    public static Toolbar toolbar;

    private ProgressBar progressBar;

    private TextView noticeText;

    private ListView motifList;

    private EditText descriptionField;

    private Button signalizeButton;

    private SharedPreferences appPreferences;

    private SharedPreferences userPreferences;

    private NetworkChecker checker;

    public NetworkRequests client;

    private String locale = "";

    private Thread thread;

    /**
     * Length of the watch before the timeout dialog; the watch thread divides it by 20 to get its
     * count of 20 ms sleeps.
     */
    private int waitMilliSeconds = 120000;

    /**
     * Set by the handler once the timeout dialog is shown; both success callbacks check it and
     * drop a response that arrives after the timeout. startWatchThread resets it.
     */
    private boolean alreadyResponded = false;

    /**
     * True while a watch thread is counting; startWatchThread checks it so a second request does
     * not start another thread, and the callbacks, the handler and onDestroy clear it.
     */
    private boolean watchRunning = false;

    /**
     * Volatile because the watch thread reads it while the main thread writes it; once it is true
     * the loop stops sleeping and no timeout message is sent.
     */
    private volatile boolean responseReceived = false;

    /**
     * Built with no Looper, so it is tied to the thread that creates the activity, the main
     * thread, where handleMessage can safely touch views; the message content is never read.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message message)
        {
            alreadyResponded = true;

            watchRunning = false;

            showDialog();
        }
    };

    /**
     * Builds a new Thread each time because a Java Thread can be started only once; the one built
     * in onCreate is replaced here. When a watch is already running nothing happens, so the
     * running timer keeps counting from the earlier request.
     */
    private void startWatchThread()
    {
        if(!watchRunning)
        {
            createWatchThread();

            thread.start();

            watchRunning = true;

            alreadyResponded = false;

            responseReceived = false;
        }
    }

    /**
     * Inflates the timeout layout into a full-width, non-cancelable dialog, so back presses and
     * outside touches are ignored and only the positive button closes it.
     */
    public void showDialog()
    {
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);

        dialog.setContentView(view);

        dialog.setCancelable(false);

        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        dialog.show();

        positiveButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * The locale is applied before setContentView so that the inflated layout and every getString
     * call use that language's resources.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");

        Configuration configuration = new Configuration();

        // Only "en" and "fr" change the configuration; any other stored value, or none, leaves the
        // system language in place.
        switch(locale)
        {
            case "en":

                configuration.locale = Locale.ENGLISH;

                getResources().updateConfiguration(configuration, null);

                break;

            case "fr":

                configuration.locale = Locale.FRENCH;

                getResources().updateConfiguration(configuration, null);
        }

        setContentView(R.layout.activity_signalize);

        checker = new NetworkChecker(this);

        client = new NetworkRequests();

        // Gives thread a value from the start, so the callbacks can interrupt it; startWatchThread
        // swaps in a fresh one before each request.
        createWatchThread();

        setTitle(getString(R.string.signalize));

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.loading);

        noticeText = findViewById(R.id.signalize_notice);

        motifList = findViewById(R.id.motif_list);

        descriptionField = findViewById(R.id.description);

        signalizeButton = findViewById(R.id.signalize);

        Intent intent = getIntent();

        // Falls back to 0 when the caller passes no id.
        final int id = intent.getIntExtra("id", 0);

        // The caller must pass this extra: getStringExtra returns null when it is absent, and the
        // equals call below would then throw.
        final String category = intent.getStringExtra("category_of_element");

        // Each known category sets its own notice text and toolbar colour; any other value keeps
        // the layout defaults but is still sent to the server.
        if(category.equals("event"))
        {
            noticeText.setText(getString(R.string.why_signalize_event));

            toolbar.setBackgroundColor(ContextCompat.getColor(SignalizeActivity.this, R.color.colorGreen));
        }

        else if(category.equals("location"))
        {
            noticeText.setText(getString(R.string.why_signalize_location));

            toolbar.setBackgroundColor(ContextCompat.getColor(SignalizeActivity.this, R.color.colorBlue));
        }

        else if(category.equals("opportunity"))
        {
            noticeText.setText(getString(R.string.why_signalize_opportunity));

            toolbar.setBackgroundColor(ContextCompat.getColor(SignalizeActivity.this, R.color.colorRed));
        }

        else if(category.equals("online_shop"))
        {
            noticeText.setText(getString(R.string.why_signalize_online_shop));

            toolbar.setBackgroundColor(ContextCompat.getColor(SignalizeActivity.this, R.color.colorRedVin));
        }

        else if(category.equals("small_ad"))
        {
            noticeText.setText(getString(R.string.why_signalize_ad));

            toolbar.setBackgroundColor(ContextCompat.getColor(SignalizeActivity.this, R.color.colorYellow));
        }

        // The motif request carries only the category and the locale, so the server picks motifs
        // per category and language.
        RequestParams params = new RequestParams();

        params.put("category_of_element", category);

        params.put("locale", locale);

        progressBar.setVisibility(View.VISIBLE);

        if(checker.isConnected())
        {
            startWatchThread();

            // The endpoint URL is kept in app preferences under a key taken from a string
            // resource, with an empty default.
            String url = appPreferences.getString(getString(R.string.access_signalize_motifs_), "");

            NetworkRequests.getJson(120000, url, params, new JsonHttpResponseHandler()
            {
                @Override
                public void onFailure(int code, Header[] headers, String responseString, Throwable throwable)
                {
                    Toast.makeText(SignalizeActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int code, Header[] headers, JSONArray response)
                {
                    // A response that comes after the timeout dialog is dropped; otherwise the
                    // watch is stopped first, and the isFinishing check keeps a closing screen
                    // from being updated.
                    if(alreadyResponded)
                    {
                        return;
                    }

                    thread.interrupt();

                    watchRunning = false;

                    responseReceived = true;

                    if(isFinishing())
                    {
                        return;
                    }

                    ArrayList<String> motifNames = new ArrayList<>();

                    try
                    {
                        for(int i = 0; i < response.length(); i++)
                        {
                            JSONObject json = response.getJSONObject(i);

                            // Each motif object holds its name under a key built from the locale,
                            // for example "_fr" when the locale is "fr".
                            String motname = json.getString("_" + locale);

                            motifNames.add(motname);
                        }

                        // Rows use the platform multiple-choice layout, which gives each motif a
                        // check box whose state the send button reads back by position.
                        ArrayAdapter<String> motifNameAdapter = new ArrayAdapter<>(SignalizeActivity.this, android.R.layout.simple_list_item_multiple_choice, motifNames);

                        motifNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        motifList.setAdapter(motifNameAdapter);

                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    catch (JSONException e)
                    {
                    }
                }
            });
        }

        else
        {
            // Offline, no request is made and the same timeout dialog is shown at once.
            showDialog();
        }

        signalizeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String description = descriptionField.getText().toString().trim();

                // Maps each list position to whether its row is checked; a position that was never
                // touched reads as false.
                SparseBooleanArray positions = motifList.getCheckedItemPositions();

                String signalizeMessage = "";

                // The list counts 0 items while it has no adapter (motifs not loaded yet, or their
                // load failed), so then only the description is sent.
                for(int i = 0; i < motifList.getCount(); i++)
                {
                    if(positions.get(i))
                    {
                        String item = motifList.getItemAtPosition(i).toString();

                        // Each checked motif is followed by ": ", so checking "Spam" and "Fake"
                        // and typing "wrong date" gives "Spam: Fake: wrong date".
                        signalizeMessage += item;

                        signalizeMessage += ": ";
                    }
                }

                if( ! description.trim().equals(""))
                {
                    signalizeMessage += description;
                }

                // With no motif checked and a blank description nothing is sent and no message is
                // shown.
                if(signalizeMessage.trim().equals(""))
                {
                    return;
                }

                // The inputs are locked while the request is in flight so the same report cannot
                // be sent twice; the failure paths unlock them.
                progressBar.setVisibility(View.VISIBLE);

                descriptionField.setEnabled(false);

                signalizeButton.setEnabled(false);

                motifList.setEnabled(false);

                signalizeButton.setEnabled(false);

                // Falls back to 0 when no user id is stored.
                int userId = userPreferences.getInt("user_id", 0);

                RequestParams params = new RequestParams();

                params.put("id_of_element", id);

                params.put("category_of_element", category);

                params.put("user_id", userId);

                params.put("signalize_message", signalizeMessage);

                // Starts a new watch only if the motif watch has ended; otherwise this request
                // shares the running timer.
                startWatchThread();

                String url = appPreferences.getString(getString(R.string.signalize_), "");

                NetworkRequests.putData(500000, url, params, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onFailure(int code, Header[] headers, String responseString, Throwable throwable)
                    {
                        // Unlike onSuccess this path does not check alreadyResponded, so a failure
                        // after the timeout dialog still restores the inputs and shows the error
                        // toast.
                        thread.interrupt();

                        watchRunning = false;

                        responseReceived = true;

                        // Gives the inputs back, so the report can be sent again.
                        progressBar.setVisibility(View.INVISIBLE);

                        descriptionField.setEnabled(true);

                        motifList.setEnabled(true);

                        signalizeButton.setEnabled(true);

                        Toast.makeText(SignalizeActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        // Routes failures that carry a JSON object to the string overload, so both
                        // end with the same cleanup; a missing body becomes null.
                        onFailure(code, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                    }

                    @Override
                    public void onSuccess(int code, Header[] headers, JSONArray response)
                    {
                        // Same guard as the motif request: a late response is dropped, otherwise
                        // the watch is stopped before the views are touched.
                        if(alreadyResponded)
                        {
                            return;
                        }

                        thread.interrupt();

                        watchRunning = false;

                        responseReceived = true;

                        if(isFinishing())
                        {
                            return;
                        }

                        try
                        {
                            // Expects an array whose first object has "message". Only "success"
                            // closes the screen, "failed" shows an error and gives the inputs back,
                            // and any other value does nothing.
                            JSONObject json = response.getJSONObject(0);

                            String message = json.getString("message");

                            if(message.equals("success"))
                            {
                                progressBar.setVisibility(View.INVISIBLE);

                                Toast.makeText(SignalizeActivity.this, getString(R.string.signalized), Toast.LENGTH_LONG).show();

                                // Closing the screen returns the user to the activity that opened
                                // it.
                                finish();
                            }

                            else if(message.equals("failed"))
                            {
                                progressBar.setVisibility(View.INVISIBLE);

                                descriptionField.setEnabled(true);

                                motifList.setEnabled(true);

                                signalizeButton.setEnabled(true);

                                Toast.makeText(SignalizeActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                            }
                        }

                        catch(JSONException exception)
                        {
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Stops the watch only while one is running, so no timeout message is posted for a screen
        // that is gone.
        if(watchRunning)
        {
            thread.interrupt();

            watchRunning = false;

            responseReceived = true;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Maps the toolbar Up arrow to a back press; the result still comes from the superclass.
        switch(item.getItemId())
        {
            case android.R.id.home:

                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    // Shows the timeout dialog unless a response arrives first
    public void createWatchThread()
    {
        // Only builds the thread; startWatchThread starts it. An interrupt ends only the current
        // sleep and the exception is swallowed, so the loop goes on, but once responseReceived is
        // true it no longer sleeps and runs through its remaining iterations at once.
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // With waitMilliSeconds at 120000, this is 120000 / 20 = 6,000
                // iterations. At 20 ms each, the dialog comes after 120 seconds without a
                // response.
                int timedOutTime = waitMilliSeconds / 20;

                for(int i = 0; i < timedOutTime; i++)
                {
                    if( ! responseReceived)
                    {
                        try
                        {
                            Thread.sleep(20);
                        }

                        catch (InterruptedException e)
                        {
                        }
                    }
                }

                if( ! responseReceived)
                {
                    // An empty message is enough, since the handler reacts to any message by
                    // showing the timeout dialog on the main thread.
                    Message message = new Message();

                    handler.sendMessage(message);
                }
            }
        });
    }
}
