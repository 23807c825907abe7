/*
 * Starts the add-event flow. It clears the static event fields in AddEventActivity, requests the
 * list of event types from the server and fills a spinner whose first entry is a "select"
 * placeholder. While the request runs, a background thread counts down a two-minute timeout; if no
 * response has been flagged by then, it posts to a Handler that shows a timeout dialog. The
 * network callbacks, the timer thread and onDestroy share the flags requestRunning, timedOut and
 * responded to decide how the request ends. The continue button accepts only a real type and then
 * opens the name step.
 */
package app.addcontact;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of adding an event. It clears the shared event fields and loads the event types from
 * the server into the spinner. The chosen type goes into AddEventActivity.eventType.
 */
public class TypeEventFragment extends Fragment {

    private Button continueButton;
    private Spinner typeSpinner;
    private TextView errorView;
    private ProgressBar loadingBar;

    //preferences
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    private String locale = "";

    //timeout
    private Thread timeoutThread;
    public NetworkRequests httpClient;
    private NetworkChecker connectivity;
    /**
     * Timeout length in milliseconds; the timer thread turns it into 120000 / 20 = 6000 sleeps of
     * 20 ms.
     */
    private int timeoutMillis = 120000;
    private boolean timedOut = false;
    /**
     * The no-argument constructor ties messages to the looper of the thread that built the
     * fragment. handleMessage marks the request as timed out, so a late success is ignored, and
     * then shows the dialog.
     */
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            requestRunning = false;
            showTimeoutDialog();
        }
    };
    private boolean requestRunning = false;
    /**
     * The callbacks and onDestroy write this flag while the timer thread reads it, so it is
     * volatile to let the thread see the change.
     */
    private volatile boolean responded = false;

    /**
     * Only one timer runs at a time: a call while requestRunning is true does nothing. A new
     * Thread is built each time because a Thread object can be started only once, and the flags
     * are reset for the new request.
     */
    private void startTimeout(){

        if(!requestRunning){
            createTimeoutThread();
            timeoutThread.start();
            requestRunning = true;
            timedOut = false;
            responded = false;
        }

    }

    @Override
    public void onDestroy() {
        // Marking the request as answered and interrupting the sleep lets the timer finish without
        // posting the timeout message after the fragment is gone.
        if(requestRunning){
            timeoutThread.interrupt();
            requestRunning = false;
            responded = true;
        }
        super.onDestroy();
    }

    public TypeEventFragment(){
    }

    public void showFragment(Fragment fragment, String frag) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.container, fragment).commit();
        if(frag != null) {
            AddEventActivity.currentStep = frag;
        }
    }

    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Each pass sleeps 20 ms only while no response is flagged. Once responded is
                // true, the remaining passes return at once, so the thread ends soon after the
                // response. An interrupt only cuts the current sleep short.
                int iterations = timeoutMillis / 20;

                for (int i = 0; i < iterations; i++) {
                    if (!responded) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // interrupted once the response has arrived
                        }
                    }
                }
                // Only a request still unanswered after the full count triggers the Handler, which
                // shows the dialog on the Handler's thread rather than this background one.
                if (responded) {
                } else {
                    Message myMessage = new Message();
                    timeoutHandler.sendMessage(myMessage);
                }
            }
        });
    }

    public void showTimeoutDialog(){
        // The timer can fire after the fragment is detached, and with no activity there is nothing
        // to show the dialog in.
        if(getActivity() == null) {
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.timeout_dialog, null);
        final TextView okButton = view.findViewById(R.id.positive_button);
        final Dialog g = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        g.setContentView(view);
        // Because it is not cancelable, back presses and outside taps do not close it; only the OK
        // button dismisses it.
        g.setCancelable(false);
        g.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        g.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                g.dismiss();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AddEventActivity.setTitleText(getString(R.string.type_of_event));

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 holds the placeholder, so a selection equal to it means no type has
                // been chosen yet, and the error is shown.
                if (typeSpinner.getSelectedItem().toString().equals(typeSpinner.getItemAtPosition(0))) {
                    errorView.setVisibility(View.VISIBLE);

                } else {
                    AddEventActivity.eventType = typeSpinner.getSelectedItem().toString();

                    NameEventFragment nameEventFragment = new NameEventFragment();
                    showFragment(nameEventFragment, "name");

                }
            }
        });

        // Entering this step resets every value gathered by the later steps, so a new event never
        // carries over data from an earlier one; the coordinates go back to 0.
        AddEventActivity.eventType = "";
        AddEventActivity.eventName = "";
        AddEventActivity.eventDescription = "";
        AddEventActivity.eventCategory = "";
        AddEventActivity.eventWebsite = "";
        AddEventActivity.eventAddress = "";
        AddEventActivity.eventEndDate = "";
        AddEventActivity.eventStartDate = "";
        AddEventActivity.mainMediaPath = "";
        AddEventActivity.mainMediaType = "";
        AddEventActivity.moreImagePaths.clear();
        AddEventActivity.eventLatitude = 0;
        AddEventActivity.eventLongitude = 0;

        //initialize http object
        httpClient = new NetworkRequests();
        connectivity = new NetworkChecker(getActivity());
        createTimeoutThread();

        // The controls stay disabled so that no choice can be made before the list arrives.
        loadingBar.setVisibility(View.VISIBLE);
        typeSpinner.setEnabled(false);
        continueButton.setEnabled(false);

        //building parameters
        RequestParams params = new RequestParams();
        // The server receives the locale, and each returned object is read under the key "_" plus
        // that locale, so "_fr" for French.
        params.put("locale", locale);

        //checking internet connectivity
        if(connectivity.isConnected()) {

            startTimeout();

            // The request URL comes from the app preferences, under the key held in a string
            // resource, with an empty default.
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_type_event_), ""), params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int code, Header[] headers, JSONArray response) {

                    // After a timeout the Handler has already shown the dialog, so a late success
                    // is dropped.
                    if(timedOut)
                        return;

                    //tell thread that request has ended correctly
                    timeoutThread.interrupt();
                    requestRunning = false;
                    responded = true;

                    // If the user has already left this step or the screen, the list is not
                    // applied.
                    if(getActivity() == null || !AddEventActivity.currentStep.equals("type"))
                        return;

                    ArrayList<String> types_of_events = new ArrayList<>();
                    // The placeholder goes first, so the server's entries start at position 1.
                    types_of_events.add(getString(R.string.select));

                    try {
                        for(int i = 0 ; i < response.length() ; i ++){
                            JSONObject event = response.getJSONObject(i);
                            // A missing key throws JSONException, so one bad entry rejects the
                            // whole list.
                            types_of_events.add(event.getString("_"+locale));
                        }

                        ArrayAdapter spinnerAdapter = new ArrayAdapter(TypeEventFragment.this.getActivity(), android.R.layout.simple_spinner_item, types_of_events);
                        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        typeSpinner.setAdapter(spinnerAdapter);
                        loadingBar.setVisibility(View.INVISIBLE);
                        typeSpinner.setEnabled(true);
                        continueButton.setEnabled(true);
                    } catch (JSONException e) {
                        // unexpected response: the spinner stays disabled, with an error
                        loadingBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(TypeEventFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // A failed request stops the timer as a response does, hides the loading bar
                    // and shows a toast, unless the user has left the screen. The controls stay
                    // disabled, since the step cannot go on without the list.
                    timeoutThread.interrupt();
                    requestRunning = false;
                    responded = true;
                    if(getActivity() == null)
                        return;
                    loadingBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(TypeEventFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // Forwards a JSON error body to the string overload as text, and passes null
                    // when there is no body.
                    onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), t);
                }
            });
        }else{
            // Without a connection no request is sent: the same dialog is shown, and the loading
            // bar and disabled controls stay as they are.
            showTimeoutDialog();
        }

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Hides the error once a real type is picked; choosing the placeholder again
                // leaves it unchanged.
                if (!typeSpinner.getSelectedItem().toString().equals(typeSpinner.getItemAtPosition(0))) {
                    errorView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        //restore preferences
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // This locale is also sent with the request and used to pick each type's name field.
        locale = appPreferences.getString("locale", "");

        //change locale if it's necessary
        Configuration configuration = new Configuration();
        switch (locale) {
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        View view = inflater.inflate(R.layout.fragment_type_event, container, false);

        continueButton = view.findViewById(R.id.continu);
        typeSpinner = view.findViewById(R.id.type);
        errorView = view.findViewById(R.id.type_error);
        loadingBar = view.findViewById(R.id.loading);

        return view;
    }
}
