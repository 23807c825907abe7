package app.contact2;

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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the type step of adding a location. It loads location types into a spinner, and a
 * separate countdown thread shows a dialog if no response arrives within 120 seconds.
 */
public class TypeLocationFragment extends Fragment {

    private Button continueButton;
    private Spinner typeSpinner;
    private TextView typeError;

    private String locale = "";
    private ProgressBar loadingBar;

    private SharedPreferences appPrefs;
    private SharedPreferences userPrefs;

    private NetworkChecker networkChecker;
    public NetworkRequests apiClient;

    // Timeout variables
    private int timeoutMillis = 120000;
    private Thread timeoutThread;
    private boolean responseReceived = false;
    /**
     * Created without a Looper argument, so messages run on the thread that constructs the
     * fragment. Setting responseReceived makes a late success callback ignore its response.
     */
    private Handler timeoutHandler = new Handler(){
        public void handleMessage(Message m) {
            responseReceived = true;
            requestRunning = false;
            showTimeoutDialog();
        }
    };
    private boolean requestRunning = false;
    private volatile boolean cancelled = false;

    /**
     * A Thread can only be started once, so a fresh one is built on every start. The guard stops a
     * second call from launching a parallel countdown while one is already running.
     */
    private void startTimeout(){
        if (!requestRunning){
            createTimeoutThread();
            cancelled = false;
            timeoutThread.start();
            requestRunning = true;
            responseReceived = false;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so no timeout dialog appears after this call. Setting cancelled lets
        // the loop finish without sleeping and skip the message.
        if (requestRunning){
            timeoutThread.interrupt();
            requestRunning = false;
            cancelled = true;
        }
        super.onDestroy();
    }

    public TypeLocationFragment(){}

    /**
     * Replaces the container content with a slide animation. A null step leaves
     * AddLocationActivity.currentStep unchanged.
     */
    public void openFragment(Fragment newFragment, String step){
        // Open a new fragment.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Set slide transaction animation
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Replace current fragment
        transaction.replace(R.id.container,newFragment);
        // Confirm action
        transaction.commit();
        //Update current step
        if (step != null){
            AddLocationActivity.currentStep = step;
        }
    }

    public void createTimeoutThread(){
        // Timeout thread instantiation
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Timeout thread start if message is not received and app not in pause
                int sleep = 20;
                // 120000 / 20 gives 6000 sleeps of 20 ms each. An interrupt only cuts the current
                // sleep short, so the loop relies on cancelled to stop waiting.
                int num = timeoutMillis/sleep;
                for (int i = 0; i < num; i++) {
                    // Check for pause
                    if (!cancelled) {
                        try {
                            // Sleep this thread
                            timeoutThread.sleep(sleep);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Reached on either timeout or cancel; only the timeout case posts to the handler.
                if (!cancelled) {
                    // Send message to handler if thread is not in pause state
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }

    public void showTimeoutDialog(){
        if (getActivity() == null) {
            return;
        }
        //Show dialog warning that the request timed out
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.timeout_dialog, null);
        TextView ok = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);

        dialog.setContentView(dialogView);
        // Not cancelable, so the button is the only way to close it.
        dialog.setCancelable(false);

        // Full window width, with the height sized to the content.
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset new location informations
        AddLocationActivity.locationType = "";
        // These static fields carry the draft between steps. Each new type step starts from an
        // empty draft, including the shared item list and zero coordinates.
        AddLocationActivity.locationName = "";
        AddLocationActivity.localityFr = "";
        AddLocationActivity.locationPhone = "";
        AddLocationActivity.servicesProducts = "";
        AddLocationActivity.locationBusinessHours = "";
        AddLocationActivity.locationImage = "";
        AddLocationActivity.locationContactName = "";
        AddLocationActivity.locationPrice = "";
        AddLocationActivity.mainMediaPath = "";
        AddLocationActivity.mainMediaType = "";
        AddLocationActivity.moreImagePaths.clear();
        AddLocationActivity.latitude = 0;
        AddLocationActivity.longitude = 0;

        // Set title
        AddLocationActivity.setTitleText(getString(R.string.type_of_location));

        // Set listener for continue button
        continueButton.setOnClickListener(new View.OnClickListener() {
            // Position 0 holds the select prompt, so choosing it, or any type whose text equals
            // it, shows the error instead of moving on. The button is enabled only after the
            // adapter is set, so the spinner is never empty here.
            @Override
            public void onClick(View v) {
                // Check if a type was selected
                if(typeSpinner.getSelectedItem().toString().equals(typeSpinner.getItemAtPosition(0))){
                    typeError.setVisibility(View.VISIBLE);
                }else {
                    //Set new location name and open next fragment
                    AddLocationActivity.locationType = typeSpinner.getSelectedItem().toString();
                    DescriptionFragment descriptionFragment = new DescriptionFragment();
                    openFragment(descriptionFragment, "description");
                }
            }
        });

        // Create new network checker and network requests variables
        networkChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();

        // Create timeoutThread
        createTimeoutThread();

        // Show loading bar
        loadingBar.setVisibility(View.VISIBLE);

        // Disable spinner and button
        typeSpinner.setEnabled(false);
        // Both stay disabled until the type list arrives. A failure or an offline start leaves
        // them disabled.
        continueButton.setEnabled(false);

        // Add locale params
        RequestParams loginParams = new RequestParams();
        loginParams.put("locale", locale);

        // Perform a request if connected
        if (networkChecker.isConnected()) {

            // Start timeout
            startTimeout();

            // Perform a request to get the location types
            String locT = appPrefs.getString(getString(R.string.access_type_location_),"");
            // The request URL is read from app preferences. The countdown thread runs
            // independently of the request's own timeout and decides whether the timeout dialog
            // shows.
            NetworkRequests.postData((int)timeoutMillis, locT, loginParams, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // A failure stops the countdown as a response does, hides the loading bar and
                    // shows a short toast, unless the user has left the screen; it does not
                    // re-enable the controls.
                    timeoutThread.interrupt();
                    requestRunning = false;
                    cancelled = true;
                    if (getActivity() == null) {
                        return;
                    }
                    loadingBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(TypeLocationFragment.this.getActivity(), TypeLocationFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), t);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                    // Skipped when the timeout dialog has already fired, so a late response never
                    // fills the spinner.
                    if (!responseReceived) {

                        // Close thread
                        timeoutThread.interrupt();
                        // Setting both flags lets the thread end without posting the timeout
                        // message.
                        requestRunning = false;
                        cancelled = true;

                        // Only fill the spinner while the type step is still shown
                        if (getActivity() == null || !AddLocationActivity.currentStep.equals("type")) {
                            return;
                        }

                        // Create the spinner adapter and select a type of location
                        List<String> spinnerArray = new ArrayList<>();
                        // The prompt goes first so that index 0 is always the placeholder the
                        // checks compare against.
                        spinnerArray.add(TypeLocationFragment.this.getString(R.string.select));
                        try {
                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject el = responseArray.getJSONObject(i);
                                // Each type has one name per language under "_" plus the locale
                                // code, so locale "fr" reads key "_fr". A missing key throws and
                                // aborts the whole fill: the loading bar hides, an error shows and
                                // the controls stay disabled.
                                spinnerArray.add(el.getString("_" + locale));
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                    TypeLocationFragment.this.getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            typeSpinner.setAdapter(adapter);
                            loadingBar.setVisibility(View.INVISIBLE);

                            // Enable spinner and button
                            typeSpinner.setEnabled(true);
                            continueButton.setEnabled(true);
                        } catch (JSONException e) {
                            loadingBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(TypeLocationFragment.this.getActivity(), TypeLocationFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }else {
            // Offline: no request and no countdown start; the timeout dialog is shown right away.
            showTimeoutDialog();
        }

        // Set listener for spinner
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Hides the error only for a real type; picking the prompt again leaves it as it is.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Hide the error once a type is selected
                if(!typeSpinner.getSelectedItem().toString().equals(typeSpinner.getItemAtPosition(0))){
                    typeError.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Creates the fragment's view
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // Get app settings
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // Read once here. The same value selects the UI language and the JSON key used for type
        // names.
        locale = appPrefs.getString("locale", "");

        // Set app locale
        Configuration configuration = new Configuration();
        // Only "en" and "fr" change the resources' locale; any other value keeps the current
        // configuration.
        switch (locale) {
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration( configuration , null);
                break;
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration( configuration , null);
                break;
            default:
                break;
        }


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_type_location, container, false);

        // Set UI Components
        continueButton = view.findViewById(R.id.continu);
        // onActivityCreated dereferences these views and the preferences above, so it depends on
        // this method having run first.
        typeSpinner = view.findViewById(R.id.type);
        typeError = view.findViewById(R.id.type_error);
        loadingBar = view.findViewById(R.id.loading);

        return view;
    }

}
