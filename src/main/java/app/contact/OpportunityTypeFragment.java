/*
 * Resets the shared opportunity draft, loads the list of opportunity types from the server and
 * lets the user pick one before moving to the name step. onCreateView applies the saved locale and
 * binds the views. onActivityCreated clears every AddOpportunityActivity field, disables the
 * controls and posts the request with the locale. A background thread counts down timeoutMillis
 * and, through timeoutHandler, shows a timeout dialog unless a reply, a failure or onDestroy sets
 * timedOut first. The flags requestPending, responseReceived and timedOut are shared by the
 * thread, the handler and the network callbacks, and they decide which of these still acts.
 */
package app.contact;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpportunityTypeFragment extends Fragment
{
    private Button continueButton;
    private Spinner typeSpinner;
    private TextView typeError;
    private ProgressBar loadingBar;

    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    private String locale = "";

    public NetworkRequests apiClient;
    private NetworkChecker connectionChecker;
    /**
     * Total wait before the timeout dialog, in milliseconds. 120000 ms is two minutes, counted as
     * 6000 sleeps of 20 ms.
     */
    private int timeoutMillis = 120000;
    private Thread timeoutThread;
    private boolean responseReceived = false;
    /**
     * Built without a looper argument, so it is bound to the looper of the thread that creates the
     * fragment, and handleMessage runs there. Setting responseReceived makes onSuccess ignore a
     * reply that arrives after the dialog.
     */
    private Handler timeoutHandler= new Handler(){
        @Override public void handleMessage(Message message) {
            responseReceived = true;
            requestPending = false;
            showTimeoutDialog();
        }};
    /**
     * Set while a request is in flight. It stops startTimeout from launching a second timer and
     * tells onDestroy that there is a thread to stop.
     */
    private boolean requestPending = false;
    /**
     * Written on the main thread and read by the timer thread, hence volatile. Once it is true,
     * the timer loop stops sleeping and sends no message.
     */
    private volatile boolean timedOut = false;

    private void startTimeout()
    {
        // A fresh thread is built each time, because a Thread object can be started only once.
        // timedOut is cleared before start so that the new timer does not finish at once.
        if (!requestPending)
        {
            createTimeoutThread();
            timedOut = false;
            timeoutThread.start();
            requestPending = true;
            responseReceived = false;
        }
    }

    @Override
    public void onDestroy()
    {
        // Stops a running timer so that no timeout message reaches a destroyed fragment. The
        // interrupt cuts the current sleep short, and timedOut makes the rest of the loop skip its
        // sleeps.
        if (requestPending)
        {
            timeoutThread.interrupt();
            requestPending = false;
            timedOut = true;
        }
        super.onDestroy();
    }

    public void navigateTo(Fragment fragment, String currentStep)
    {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right)
                .replace(R.id.container, fragment);
        transaction.commit();
        if (currentStep != null)
            AddOpportunityActivity.currentStep = currentStep;
    }

    public void createTimeoutThread()
    {
        timeoutThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int tick = 20;
                int maxTickValue = timeoutMillis / tick;
                // Each pass sleeps 20 ms while timedOut is false. Once it turns true, the
                // remaining passes do nothing and the loop ends quickly. An interrupt only ends
                // the current sleep, because the exception is swallowed; timedOut is what stops
                // the timer.
                for (int i = 0; i < maxTickValue; i++)
                {
                    if (!timedOut)
                        try
                        {
                            Thread.sleep(tick);
                        }
                        catch (InterruptedException e) {}
                }
                // The message carries no data; its arrival alone triggers showTimeoutDialog.
                if (!timedOut)
                {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    public void showTimeoutDialog()
    {
        // Skips the dialog when the fragment is no longer attached, since both the inflater and
        // the Dialog need the activity.
        if (getActivity() == null)
        {
            return;
        }
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
         TextView positiveButton = sheetView.findViewById(R.id.positive_button);

         final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(sheetView);
        // Not cancelable, so only the positive button closes it. Closing it does not retry the
        // request.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Every field of the draft is cleared, so each visit to this step starts a new opportunity
        // and the later steps begin empty.
        AddOpportunityActivity.opportunityType = "";
        AddOpportunityActivity.opportunityName = "";
        AddOpportunityActivity.opportunityDescription = "";
        AddOpportunityActivity.opportunityTelephones = "";
        AddOpportunityActivity.opportunityEmails = "";
        AddOpportunityActivity.opportunityWebSites = "";
        AddOpportunityActivity.mainMediaPath = "";
        AddOpportunityActivity.mainMediaType = "";
        AddOpportunityActivity.moreImagePaths.clear();
        AddOpportunityActivity.opportunityLatitude = 0;
        AddOpportunityActivity.opportunityLongitude = 0;
        AddOpportunityActivity.setTitleText(getString(R.string.type_of_oppotunity));

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Position 0 holds the "select" placeholder added in onSuccess, so choosing it
                // shows the error instead of moving on. The stored type is the displayed label,
                // not an index.
                if (typeSpinner.getSelectedItem().toString().equals(typeSpinner.getItemAtPosition(0)))
                    typeError.setVisibility(View.VISIBLE);
                else
                {
                    AddOpportunityActivity.opportunityType = typeSpinner.getSelectedItem().toString();
                    OpportunityNameFragment nameFragment = new OpportunityNameFragment();
                    navigateTo(nameFragment, "name");
                }
            }
        });

        apiClient = new NetworkRequests();
        connectionChecker = new NetworkChecker(getActivity());
        createTimeoutThread();
        // The spinner and the button stay disabled until onSuccess has applied a type list.
        loadingBar.setVisibility(View.VISIBLE);
        typeSpinner.setEnabled(false);
        continueButton.setEnabled(false);
        // The request URL comes from the app preferences, under a key named by a string resource,
        // with an empty default.
        String url = appPreferences.getString(getString(R.string.access_type_opportunity_), "");
         RequestParams params = new RequestParams();
        params.put("locale", locale);
        // Without a connection no request is sent. The dialog appears at once, and the loading bar
        // and the disabled controls stay as they are.
        if (!connectionChecker.isConnected())
        {
            showTimeoutDialog();
        }
        else
        {
            // The timer starts before the request so that its flags are set before any callback
            // can run.
            startTimeout();
            NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable)
                {
                    // A failed request stops the timer as a reply does, hides the loading bar and
                    // shows a toast, unless the user has left the screen. The controls stay
                    // disabled, since the step cannot go on without the list.
                    timeoutThread.interrupt();
                    requestPending = false;
                    timedOut = true;
                    if (getActivity() == null)
                        return;
                    loadingBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(OpportunityTypeFragment.this.getActivity(), OpportunityTypeFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    // Routes the JSON form of the failure to the string form, so that both stop
                    // the timer and report the error the same way.
                    onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                {
                    // True once the timeout handler has fired, in which case the late list is
                    // dropped.
                    if (responseReceived)
                        return;

                    timeoutThread.interrupt();
                    requestPending = false;
                    timedOut = true;

                    // If the user has already moved past this step or left the screen, the list
                    // is not applied.
                    if (getActivity() == null || !AddOpportunityActivity.currentStep.equals("type"))
                        return;

                     ArrayList<String> types = new ArrayList<String>();
                    types.add(OpportunityTypeFragment.this.getString(R.string.select));
                    // Each label is read from the key "_" + locale, for example "_fr". A JSON
                    // error leaves the controls disabled and shows an error.
                    try
                    {
                        // For example, a response of three objects gives four spinner entries: the
                        // placeholder at index 0 and the labels at 1 to 3.
                        for (int i = 0; i < response.length(); i++)
                            types.add(response.getJSONObject(i).getString("_" + locale));

                         ArrayAdapter<String> adapter = new ArrayAdapter<String>(OpportunityTypeFragment.this.getActivity(), android.R.layout.simple_spinner_item, types);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        typeSpinner.setAdapter(adapter);

                        loadingBar.setVisibility(View.INVISIBLE);
                        typeSpinner.setEnabled(true);
                        continueButton.setEnabled(true);
                    }
                    catch (JSONException e)
                    {
                        loadingBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(OpportunityTypeFragment.this.getActivity(), OpportunityTypeFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();
        // Only "en" and "fr" switch the resource locale. The same value is also sent as the
        // request's locale parameter and picks the label key in onSuccess.
        switch (locale)
        {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

         View view = inflater.inflate(R.layout.fragment_type_opportunity, container, false);
        continueButton = view.findViewById(R.id.continu);
        typeSpinner = view.findViewById(R.id.type);
        typeError = view.findViewById(R.id.type_error);
        loadingBar = view.findViewById(R.id.loading);
        return view;
    }

}
