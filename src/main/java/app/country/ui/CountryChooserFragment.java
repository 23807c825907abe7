/*
 * Loads a list of country names from a server into a spinner, takes a typed locality of up to 160
 * characters, and hands both to one of three add-activities (event, place or opportunity) before
 * replacing itself with that flow's next step. onCreateView must run first: it reads the
 * preferences and locale and finds the views that onActivityCreated then wires up. The request is
 * guarded by a background countdown thread, which posts to timeoutHandler when the time runs out.
 * The request callbacks stop that countdown by setting cancelled, so the timeout dialog and the
 * response never both apply. The three activities' static currentStep fields are shared state,
 * read here to drop responses that arrive after the user has moved on.
 */
package app.country.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.addcontact.AddContactFragment;
import app.contact2.BusinessHoursFragment;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryChooserFragment extends Fragment
{
    //This fragment gets the list of countries and lets the user choose a country
    //It also lets the user type a locality (a city or a village)

    //Shared Preferences
    private SharedPreferences appPrefs;
    /**
     * Supplies "user_id" for the countries request, defaulting to 0 when the key is absent.
     */
    private SharedPreferences userPrefs;
    //TextViews and spinner
    private TextView titleView;
    /**
     * All view fields are assigned in onCreateView, so they are null until it has run.
     */
    private Spinner countrySpinner;
    private TextView errorView;
    private TextView counterView;
    private EditText localityInput;
    private Button continueButton;
    private ProgressBar progressBar;

    //Locale
    private String locale = "";

    //Timeout of the countries request, in ms
    private int timeoutMs = 120000;
    /**
     * Set only by timeoutHandler; once true, onSuccess ignores the server response.
     */
    private boolean timedOut = false;

    //Thread that counts down the request timeout
    private Thread timeoutThread;

    //Handler which get timeout message and show timeout dialog
    private Handler timeoutHandler = new Handler()
    {

        // The no-argument Handler is bound to the looper of the thread that constructs the
        // fragment, so this runs there rather than on the countdown thread.
        @Override
        public void handleMessage(Message msg)
        {
            timedOut = true;
            showTimeoutDialog();
        }
    };

    // Kind of element being added: event, place or opportunity
    private String category = "";

    // true while the timeout countdown runs
    private boolean waiting = false;
    //break count down
    private volatile boolean cancelled = false;

    //Class constructor
    public CountryChooserFragment()
    {
        //nothing to do here
    }

    //When country request start, call this method to begin connect timeout
    private void startTimeout()
    {
        // The waiting flag keeps a second countdown from starting while one is already running.
        if (!waiting)
        {
            createTimeoutThread();
            timeoutThread.start();
            waiting = true;
        }
    }

    @Override
    public void onDestroy()
    {
        // Setting cancelled makes the countdown loop skip its remaining sleeps and send no
        // message, so no timeout dialog appears for a destroyed fragment.
        if (waiting)
        {
            timeoutThread.interrupt();
            waiting = false;
            cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Created in onActivityCreated; the countries request itself goes through the static
     * NetworkRequests.postData.
     */
    public NetworkRequests apiClient;

    //Replace this fragment with the next step and remember that step
    public void showNextFragment(Fragment nextFragment, String literral)
    {

        // Uses the activity's fragment manager, so the next step replaces whatever fills
        // R.id.container.
        FragmentTransaction childFragment = getActivity().getSupportFragmentManager().beginTransaction();

        childFragment
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, nextFragment);

        childFragment.commit();

        // A null step name leaves the activity's currentStep unchanged. Otherwise the new value
        // makes a still-pending countries response return early, because onSuccess only proceeds
        // while the step is "choose_country".
        if (literral != null)
        {
            if (category.equals("event"))
            {
                AddEventActivity.currentStep = literral;
            }
            else if (category.equals("place"))
            {
                AddLocationActivity.currentStep = literral;
            }
            else if (category.equals("opportunity"))
            {
                AddOpportunityActivity.currentStep = literral;
            }
        }

    }

    //Timeout thread creation
    public void createTimeoutThread()
    {

        timeoutThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The wait is split into 20 ms sleeps so cancelled is checked often. With 120000
                // ms that gives 6000 steps. Once cancelled is true, the remaining iterations pass
                // without sleeping. An interrupt is caught and only logged, so it is the cancelled
                // flag that ends the wait.
                int duration = timeoutMs;
                // number of 20 ms steps
                int timeout = duration / 20;
                for (int i = 0; i < timeout; i++)
                {
                    if (!cancelled)
                    {
                        try
                        {
                            Thread.sleep(20);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Posts to the handler only if neither a callback nor onDestroy has cancelled the
                // countdown.
                if (!cancelled)
                {
                    //tell the handler that the request timed out
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }

            }
        });
    }

    //Show android material timeout dialog
    public void showTimeoutDialog()
    {
        // The handler may fire after the fragment is detached; without an activity there is
        // nothing to inflate the dialog into.
        if (getActivity() == null)
        {
            return;
        }
        final View timeoutView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView send = timeoutView.findViewById(R.id.positive_button);

        final Dialog mBottomSheetDialog = new Dialog(getActivity(),
                R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(timeoutView);
        // The dialog is not cancelable, so its positive button is the only way to close it.
        mBottomSheetDialog.setCancelable(false);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mBottomSheetDialog.dismiss();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The arguments must carry this key with "event", "place" or "opportunity". Any other
        // value leaves the titles unset and makes the continue button do nothing, and a null would
        // throw at the equals calls.
        category = getArguments().getString("category_of_element");

        if (category.equals("event"))
        {
            AddEventActivity.setTitleText(getString(R.string.location_of_event));
            titleView.setText(getString(R.string.which_location_for_event));
            continueButton.setBackgroundResource(R.drawable.green_button);
        } else if (category.equals("place"))
        {
            AddLocationActivity.setTitleText(getString(R.string.location_of_place));
            titleView.setText(getString(R.string.which_location_for_place));
            continueButton.setBackgroundResource(R.drawable.blue_button);

        } else if (category.equals("opportunity"))
        {
            AddOpportunityActivity.setTitleText(getString(R.string.location_of_opportunity));
            titleView.setText(getString(R.string.which_location_for_opportunity));
            continueButton.setBackgroundResource(R.drawable.red_button);
        }

        continueButton.setOnClickListener(new View.OnClickListener() { // go to next fragment
            @Override
            public void onClick(View view) {
                String locality = localityInput.getText().toString().trim();
                // A blank or whitespace-only locality shows the error view and stores nothing.
                if (locality.equals("")) {
                    errorView.setVisibility(View.VISIBLE);
                } else {

                    if (category.equals("event")) {
                        // The same spinner text and locality are written to both the Fr and the En
                        // fields.
                        AddEventActivity.countryFr = countrySpinner.getSelectedItem().toString();
                        AddEventActivity.localityFr = locality;
                        AddEventActivity.countryEn = countrySpinner.getSelectedItem().toString();
                        AddEventActivity.localityEn = locality;
                        showNextFragment(new AddContactFragment(), "contact");
                    }
                    else if (category.equals("place"))
                    {
                        AddLocationActivity.countryFr = countrySpinner.getSelectedItem().toString();
                        AddLocationActivity.localityFr = locality;
                        AddLocationActivity.countryEn = countrySpinner.getSelectedItem().toString();
                        AddLocationActivity.localityEn = locality;
                        showNextFragment(new BusinessHoursFragment(), "business_hours");
                    }
                    else if(category.equals("opportunity"))
                    {
                        AddOpportunityActivity.opportunityCountry = countrySpinner.getSelectedItem().toString();
                        AddOpportunityActivity.opportunityLocalityFr = locality;
                        AddOpportunityActivity.opportunityCountryEn = countrySpinner.getSelectedItem().toString();
                        AddOpportunityActivity.opportunityLocalityEn = locality;
                        // The opportunity flow goes to app.contact.AddContactFragment, a different
                        // class from the imported app.addcontact.AddContactFragment used for
                        // events.
                        showNextFragment(new app.contact.AddContactFragment(), "contact");
                    }
                }
            }
        });

        //Locality edittext watcher

        localityInput.addTextChangedListener(new TextWatcher() { // add watcher to address
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //Remaining characters
                int localitySize = 160;
                // For example, 150 characters shows 10. A paste reaching 165 gives -5: the text is
                // cut to 160 and the cursor is moved to the end.
                int res = localitySize - localityInput.getText().toString().length();
                if (res < 0) {
                    // The text is cut to its first 160 characters, and setText runs this watcher
                    // again, which updates the counter.
                    localityInput.setText(localityInput.getText().toString().substring(0, localitySize));
                    localityInput.setSelection(localityInput.getText().length());
                } else {
                    //update counter view
                    counterView.setText("" + res);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        apiClient = new NetworkRequests();

        //Get connectivity state
        connectivityChecker = new NetworkChecker(getActivity());

        // With waiting still false, startTimeout below creates the countdown thread again before
        // starting it.
        createTimeoutThread();


        // The inputs stay disabled until onSuccess fills the spinner. The failure paths and a JSON
        // error only hide the progress bar.
        progressBar.setVisibility(View.VISIBLE);
        countrySpinner.setEnabled(false);
        localityInput.setEnabled(false);
        continueButton.setEnabled(false);

        RequestParams params = new RequestParams();
        params.put("locale",locale);
        // The same locale value is sent here and later used to pick the JSON key for each name.
        params.put("user_id",userPrefs.getInt("user_id",0));
        params.put("country_selector_setting","user_country_name");

        // When there is no connection, the timeout dialog is shown at once and neither the
        // countdown nor the request starts.
        if (connectivityChecker.isConnected())
        {
            startTimeout();
            // The endpoint URL is read from appPrefs under the key named by
            // R.string.get_countries_. The same timeoutMs is passed to the request.
            NetworkRequests.postData(timeoutMs,appPrefs.getString(getString(R.string.get_countries_),""), params,new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                {
                    // A response that arrives after the countdown has fired is dropped, because
                    // the timeout dialog is already shown.
                    if (!timedOut)
                    {
                        // Interrupting wakes the thread from its current sleep, and cancelled =
                        // true then ends the loop without posting a message.
                        timeoutThread.interrupt();//request is finished, no more need for timeout
                        waiting = false;
                        cancelled = true;
                        // If the user has already left the choose_country step or the screen, the
                        // response must not touch this fragment's views.
                        if (getActivity() == null)
                        {
                            return;
                        }
                        if (category.equals("event"))
                        {
                            // The step is checked per category, because each flow tracks its step
                            // in its own activity.
                            if (!AddEventActivity.currentStep.equals("choose_country"))
                            {
                                return;
                            }
                        } else if (category.equals("place"))
                        {
                            if (!AddLocationActivity.currentStep.equals("choose_country"))
                            {
                                return;
                            }
                        } else if (category.equals("opportunity"))
                        {
                            if (!AddOpportunityActivity.currentStep.equals("choose_country"))
                            {
                                return;
                            }
                        }

                        ArrayList<String> countriesList = new ArrayList<>();
                        try {
                            for (int i = 0; i < response.length(); i++)
                            {
                                // Each element must be an object keyed by "_" plus the locale,
                                // such as "_fr". A missing key throws JSONException, and the
                                // spinner then stays empty and disabled.
                                String myCountryName = response.getJSONObject(i).getString("_" + locale);
                                countriesList.add(myCountryName);
                            }

                            //Show the countries in the spinner
                            ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countriesList);
                            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            countrySpinner.setAdapter(countryAdapter);
                            progressBar.setVisibility(View.INVISIBLE);
                            countrySpinner.setEnabled(true);
                            localityInput.setEnabled(true);
                            continueButton.setEnabled(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }
                    }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    //No response of server
                    timeoutThread.interrupt();
                    waiting = false;
                    cancelled = true;
                    if (getActivity() == null)
                    {
                        return;
                    }
                    progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Sends the JSON-body failure through the string variant, passing the body as
                    // text or null, so both kinds of failure are handled in one place.
                    onFailure(i, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                }
            });
        } else
            {
            showTimeoutDialog();
        }

    }


    private NetworkChecker connectivityChecker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs before onActivityCreated, which relies on the preferences, locale and views
        // prepared here.
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations",Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale","");
        Configuration config = new Configuration();
        // Only "en" and "fr" change the resource configuration; any other value, including the
        // empty default, keeps the current one.
        switch (locale)
        {
            case "en":
            {
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            }
            case "fr":
            {
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            }
        }


        View view = inflater.inflate(R.layout.fragment_choose_country,container,false);
        titleView = view.findViewById(R.id.choose_location_title);
        continueButton = view.findViewById(R.id.continu);
        countrySpinner = view.findViewById(R.id.country);
        localityInput = view.findViewById(R.id.locality);
        errorView = view.findViewById(R.id.type_error);
        progressBar = view.findViewById(R.id.loading);
        counterView = view.findViewById(R.id.counter);


        return view;
    }
}
