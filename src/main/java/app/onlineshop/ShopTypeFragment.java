/*
 * Loads the list of online-shop types from the server into a spinner and records the user's
 * choice, as the first step of AddOnlineShopActivity. onActivityCreated sends the request through
 * NetworkRequests.postData with the saved locale. It also starts a background thread that counts
 * down timeoutMillis, and the two race through requestPending, responseReceived and timedOut. If
 * the countdown finishes, timeoutHandler shows a dialog on its looper's thread. A reply stops the
 * countdown and, while this step is still current, fills the spinner. onDestroy stops a countdown
 * that is still running.
 */
package app.onlineshop;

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

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of adding an online shop (step "shop_online_type"), written from its caller
 * AddOnlineShopActivity and its twin app.contact.OpportunityTypeFragment. It clears the state of
 * an earlier attempt, loads the shop types and stores the chosen one in
 * AddOnlineShopActivity.shopType, which AddOnlineContactFragment sends as "type".
 */
public class ShopTypeFragment extends Fragment
{
    private Button continueButton;
    private Spinner typeSpinner;
    private TextView typeError;
    private ProgressBar loadingBar;

    private SharedPreferences appPreferences;
    private String locale = "";

    private NetworkChecker connectionChecker;
    /**
     * Two minutes. The countdown thread counts it in 20 ms steps (120000 / 20 = 6000 sleeps), and
     * the same value is passed to postData.
     */
    private int timeoutMillis = 120000;
    private Thread timeoutThread;
    /**
     * The timeout handler sets this so onSuccess ignores a reply that arrives after the timeout
     * dialog. startTimeout clears it for each new request.
     */
    private boolean responseReceived = false;
    /**
     * The handler is created when the fragment is constructed, so it is bound to that thread's
     * looper. Messages from the countdown thread are therefore handled there, where the dialog can
     * be shown.
     */
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // This marks the request as answered, so a reply that comes later returns early in
            // onSuccess.
            responseReceived = true;
            requestPending = false;
            showTimeoutDialog();
        }
    };
    /**
     * This flag lets startTimeout start only one countdown per pending request. It also tells
     * onDestroy whether there is a thread to stop.
     */
    private boolean requestPending = false;
    /**
     * It is volatile because the countdown thread reads it while onDestroy and the response
     * callbacks write it on another thread.
     */
    private volatile boolean timedOut = false;

    private void startTimeout()
    {
        if (!requestPending)
        {
            createTimeoutThread();
            // The flag is cleared before the thread starts, so the loop doesn't see a stop flag
            // left over from an earlier request.
            timedOut = false;
            timeoutThread.start();
            requestPending = true;
            responseReceived = false;
        }
    }

    @Override
    public void onDestroy()
    {
        // Stopping the countdown here keeps the timeout dialog from appearing after the screen is
        // gone. With timedOut true, the thread skips its remaining sleeps and its final message.
        if (requestPending)
        {
            timeoutThread.interrupt();
            requestPending = false;
            timedOut = true;
        }
        super.onDestroy();
    }

    public void createTimeoutThread()
    {
        // The thread is only built here, and startTimeout is what starts it.
        timeoutThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int tick = 20;
                int maxTickValue = timeoutMillis / tick;
                // The loop always runs all of its iterations. An interrupt only cuts the current
                // sleep short, and what ends the waiting is timedOut, which the callers set right
                // after interrupting. After that, each remaining pass only checks the flag.
                for (int i = 0; i < maxTickValue; i++)
                {
                    if (!timedOut)
                        try
                        {
                            Thread.sleep(tick);
                        }
                        catch (InterruptedException e) {}
                }
                // Only a countdown that ran to its end without being stopped posts the message.
                // The message carries no data, because its arrival alone means the request timed
                // out.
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
        // The dialog needs an activity, so once the fragment is detached the timeout passes
        // without any notice.
        if (getActivity() == null)
        {
            return;
        }
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = sheetView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(sheetView);
        // The dialog can't be cancelled, so only its positive button closes it.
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
        // Every field of the flow is reset each time this first step is created. Later steps
        // refill their inputs from these statics, so a new shop does not inherit values from an
        // earlier attempt.
        AddOnlineShopActivity.shopType = "";
        AddOnlineShopActivity.shopName = "";
        AddOnlineShopActivity.shopDescription = "";
        AddOnlineShopActivity.shopCountries = "";
        AddOnlineShopActivity.shopTelephones = "";
        AddOnlineShopActivity.shopEmails = "";
        AddOnlineShopActivity.shopWebSites = "";
        AddOnlineShopActivity.shopImage = null;
        AddOnlineShopActivity.setTitleText(getString(R.string.type_of_online_shop));

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Position 0 holds the "select" placeholder, so picking it counts as no choice.
                if (typeSpinner.getSelectedItemPosition() == 0)
                    typeError.setVisibility(View.VISIBLE);
                else
                {
                    // The stored type is the label shown in the spinner, which is the server's
                    // text for the current locale, not a position or an id.
                    AddOnlineShopActivity.shopType = typeSpinner.getSelectedItem().toString();
                    ((AddOnlineShopActivity) getActivity()).showFragment(new OnlineShopIconFragment(), "shop_online_icon");
                }
            }
        });

        connectionChecker = new NetworkChecker(getActivity());
        // Spinner and button stay disabled until the list has arrived, so nothing can be chosen
        // before the spinner is filled.
        loadingBar.setVisibility(View.VISIBLE);
        typeSpinner.setEnabled(false);
        continueButton.setEnabled(false);
        RequestParams params = new RequestParams();
        // The locale sent here is the same one whose "_" + locale key is read from each returned
        // item.
        params.put("locale", locale);
        // With no active network the request is not sent, and the timeout dialog is shown right
        // away.
        if (!connectionChecker.isConnected())
        {
            showTimeoutDialog();
        }
        else
        {
            // The countdown starts before the request, so it covers the whole wait.
            startTimeout();
            // The request URL is read from the preferences under the key named by
            // R.string.access_type_online_shop_.
            NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.access_type_online_shop_), ""), params, new JsonHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable)
                {
                    // A failure stops the countdown as a response does and hides the loading bar,
                    // unless the user has left the screen; the controls stay disabled.
                    timeoutThread.interrupt();
                    requestPending = false;
                    timedOut = true;
                    if (getActivity() == null)
                        return;
                    loadingBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(ShopTypeFragment.this.getActivity(), ShopTypeFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    // A JSON error body is turned into a string so that both failure forms go
                    // through the same handling.
                    onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                {
                    // If the timeout dialog has already been shown, the late list is dropped.
                    if (responseReceived)
                        return;

                    timeoutThread.interrupt();
                    requestPending = false;
                    timedOut = true;

                    // The reply can arrive after the user has moved on. currentStep tells whether
                    // this step is still the one in front, and the spinner is filled only then.
                    if (getActivity() == null || !AddOnlineShopActivity.currentStep.equals("shop_online_type"))
                        return;

                    ArrayList<String> types = new ArrayList<String>();
                    // The placeholder goes first, so position 0 is the no-choice entry that the
                    // continue button rejects. With an empty reply it is the only entry, and
                    // continuing always shows the error.
                    types.add(ShopTypeFragment.this.getString(R.string.select));
                    // Each label is read from the key "_" + locale, for example "_fr".
                    try
                    {
                        // Example: with locale "fr" and a reply of two objects, types becomes the
                        // "select" label followed by each object's "_fr" value.
                        for (int i = 0; i < response.length(); i++)
                            types.add(response.getJSONObject(i).getString("_" + locale));

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ShopTypeFragment.this.getActivity(), android.R.layout.simple_spinner_item, types);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        typeSpinner.setAdapter(adapter);

                        loadingBar.setVisibility(View.INVISIBLE);
                        typeSpinner.setEnabled(true);
                        continueButton.setEnabled(true);
                    }
                    catch (JSONException e)
                    {
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        // This stored locale both picks the resource language below and is sent with the type
        // request in onActivityCreated.
        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();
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
