/*
 * Loads country names from the server and lets the user build a list of distinct countries with a
 * spinner and an add button. It stores the joined list in AddOnlineShopActivity.shopCountries
 * before moving on. onCreateView reads preferences and the locale and finds the views.
 * onActivityCreated then sets listeners, disables the controls and calls loadCountries. A watchdog
 * thread waits out the timeout in 20 ms steps and, unless responseReceived was set, posts to
 * timeoutHandler, which marks timedOut and shows the timeout dialog. The response handlers check
 * timedOut first and otherwise stop the watchdog.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

/**
 * Country step of adding an online shop (step "shop_online_country"), written from its caller
 * AddOnlineShopActivity (its Back handler knows the step) and its twins
 * ManageOnlineShopCountriesActivity and app.country.ui.CountryChooserFragment. A place's shop may
 * choose among that place's countries, any other shop among all countries. The chosen countries,
 * joined by "#-/-#", go to AddOnlineShopActivity.shopCountries, which AddOnlineContactFragment
 * sends as "country"; that fragment is shown next.
 */
public class ShopCountryFragment extends Fragment
{
    private LinearLayout countriesLayout;
    private Spinner countriesSpinner;
    private TextView addMoreButton;
    private Button continueButton;
    private ProgressBar loadingBar;

    private SharedPreferences appPrefs;
    private SharedPreferences userPrefs;
    private String locale = "";
    private NetworkChecker networkChecker;

    /**
     * Used for both the request and the watchdog: 120000 ms gives 6000 sleeps of 20 ms.
     */
    private int timeoutMs = 120000;
    private Thread timeoutThread;
    private boolean timedOut = false;
    /**
     * responseReceived is read by the watchdog thread while the UI thread sets it, hence volatile.
     */
    private volatile boolean requestInProgress = false, responseReceived = false;
    /**
     * Runs only when the watchdog saw no response; it is tied to the looper of the thread that
     * builds the fragment, so it may touch views there.
     */
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            timedOut = true;
            requestInProgress = false;
            showTimeoutDialog();
        }
    };

    /**
     * countryNames backs the spinner, with index 0 the placeholder; selectedCountries holds the
     * names added as rows, in the order they were added.
     */
    private ArrayList<String> countryNames = new ArrayList<String>();
    private ArrayList<String> selectedCountries = new ArrayList<String>();

    /**
     * The requestInProgress guard stops a second call from starting another watchdog; a fresh
     * Thread is created each time because a Thread can be started only once.
     */
    private void startWaiting()
    {
        if (!requestInProgress)
        {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            requestInProgress = true;
            timedOut = false;
        }
    }

    @Override
    public void onDestroy()
    {
        // Setting responseReceived here means a running watchdog will not post a timeout after the
        // fragment is destroyed.
        if (requestInProgress)
        {
            timeoutThread.interrupt();
            requestInProgress = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    public void createTimeoutThread()
    {
        timeoutThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The loop always runs all cycles; once responseReceived is true it just skips the
                // sleep. An interrupt only cuts the current sleep short, so it is responseReceived
                // that ends the waiting.
                int cycles = timeoutMs / 20;
                for (int i = 0; i < cycles; i++)
                {
                    if (!responseReceived)
                    {
                        try
                        {
                            Thread.sleep(20);
                        }
                        catch (InterruptedException ie) {}
                    }
                }
                // A timeout is posted only if no handler set responseReceived before the last
                // cycle.
                if (!responseReceived)
                {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    public void showTimeoutDialog()
    {
        // Returns without a dialog when the fragment is no longer attached to an activity.
        if (getActivity() == null)
            return;
        View view = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView ok = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        // Not cancelable, so only the OK button closes it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    public void loadCountries()
    {
        RequestParams params = new RequestParams();
        params.put("locale", locale);
        String url;
        // A place's shop asks for that place's countries by its id; any other shop asks for all
        // countries with the stored user_id, 0 if none is saved.
        if (AddOnlineShopActivity.onlineShopType.equals("place_online_shop"))
        {
            url = appPrefs.getString(getString(R.string.get_place_country_), "");
            params.put("id", AddOnlineShopActivity.placeOnlineShopId);
        }
        else
        {
            url = appPrefs.getString(getString(R.string.get_countries_), "");
            params.put("user_id", userPrefs.getInt("user_id", 0));
        }

        // Offline, the timeout dialog appears at once and the controls stay disabled.
        if (!networkChecker.isConnected())
        {
            showTimeoutDialog();
            return;
        }
        loadingBar.setVisibility(View.VISIBLE);
        startWaiting();
        NetworkRequests.postData(timeoutMs, url, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t)
            {
                // A reply after the watchdog has fired is ignored.
                if (timedOut)
                    return;
                timeoutThread.interrupt();
                requestInProgress = false;
                responseReceived = true;
                loadingBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray res)
            {
                if (timedOut)
                    return;
                timeoutThread.interrupt();
                requestInProgress = false;
                responseReceived = true;
                // The list is built only if the activity is still on this step.
                if (!AddOnlineShopActivity.currentStep.equals("shop_online_country"))
                    return;
                countryNames = new ArrayList<String>();
                // Index 0 is the placeholder; position 0 counts as "nothing chosen".
                countryNames.add(getString(R.string.select_a_country));
                try
                {
                    for (int i = 0; i < res.length(); i++)
                    {
                        // Names are read from the key "_" plus the locale, e.g. "_fr" for locale
                        // "fr"; a name returned twice is listed once.
                        String name = res.getJSONObject(i).getString("_" + locale);
                        if (!countryNames.contains(name))
                            countryNames.add(name);
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countryNames);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countriesSpinner.setAdapter(dataAdapter);

                    // The controls are enabled only after the adapter is set, so the spinner
                    // starts on the placeholder.
                    loadingBar.setVisibility(View.GONE);
                    countriesSpinner.setEnabled(true);
                    addMoreButton.setEnabled(true);
                    continueButton.setEnabled(true);
                }
                catch (JSONException e)
                {
                }
            }
        });
    }

    /**
     * Reachable only while the add button is visible, which onItemSelected allows just for a
     * chosen name that is not yet listed. It moves that name into a new row and into
     * selectedCountries, returns the spinner to the placeholder and hides the button.
     */
    public void addMoreCountryClicked()
    {
        final View countryItem = getActivity().getLayoutInflater().inflate(R.layout.online_shop_country_item, null);
        TextView countryName = countryItem.findViewById(R.id.country_name);
        ImageButton deleteButton = countryItem.findViewById(R.id.delete_country);
        countryName.setText(countriesSpinner.getSelectedItem().toString());
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The row index is its index in selectedCountries; read it before removing the row.
                selectedCountries.remove(countriesLayout.indexOfChild(countryItem));
                countriesLayout.removeView(countryItem);
            }
        });
        countriesLayout.addView(countryItem);
        selectedCountries.add(countriesSpinner.getSelectedItem().toString());
        countriesSpinner.setSelection(0);
        addMoreButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AddOnlineShopActivity.setTitleText(getString(R.string.countries_of_online_shop));
        // Created before loadCountries runs below, which needs it.
        networkChecker = new NetworkChecker(getActivity());

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // As in ManageOnlineShopCountriesActivity: the listed rows plus the spinner choice,
                // joined by "#-/-#"; at least one country is needed.
                String countryList = "";
                for (int i = 0; i < selectedCountries.size(); i++)
                {
                    countryList += selectedCountries.get(i) + "#-/-#";
                }
                // Example: rows A and B with the spinner on C give "A#-/-#B#-/-#C". With the
                // spinner on the placeholder, the trailing five-character separator is cut, giving
                // "A#-/-#B". With no rows and the placeholder, a toast is shown and the step does
                // not advance.
                if (countriesSpinner.getSelectedItemPosition() != 0)
                {
                    // The spinner's choice cannot repeat a listed row, since onItemSelected turns
                    // such a choice back to the placeholder.
                    countryList += countriesSpinner.getSelectedItem().toString();
                }
                else if (selectedCountries.size() == 0)
                {
                    Toast.makeText(getActivity(), getString(R.string.need_country_for_shop), Toast.LENGTH_SHORT).show();
                    return;
                }
                else
                {
                    countryList = countryList.substring(0, countryList.length() - 5);
                }
                AddOnlineShopActivity.shopCountries = countryList;
                ((AddOnlineShopActivity) getActivity()).showFragment(new AddOnlineContactFragment(), "shop_online_contact");
            }
        });

        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // A name already listed is refused with a toast and the spinner goes back to the
                // placeholder, so no country is listed twice.
                if (position != 0)
                {
                    if (!selectedCountries.contains(countryNames.get(position)))
                        addMoreButton.setVisibility(View.VISIBLE);
                    else
                    {
                        Toast.makeText(getActivity(), getString(R.string.country_already_selected), Toast.LENGTH_SHORT).show();
                        countriesSpinner.setSelection(0);
                    }
                }
                else
                    addMoreButton.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        addMoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addMoreCountryClicked();
            }
        });

        // The controls stay disabled until the country list has loaded.
        countriesSpinner.setEnabled(false);
        addMoreButton.setEnabled(false);
        addMoreButton.setVisibility(View.GONE);
        continueButton.setEnabled(false);
        // Runs after the listeners are set, using the views and preferences prepared in
        // onCreateView.
        loadCountries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // Besides the resource language, this locale picks the JSON key that loadCountries reads
        // names from.
        locale = appPrefs.getString("locale", "");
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

        View view = inflater.inflate(R.layout.fragment_shop_online_country, container, false);
        countriesLayout = view.findViewById(R.id.countries);
        countriesSpinner = view.findViewById(R.id.countries_list);
        addMoreButton = view.findViewById(R.id.add_more_country);
        continueButton = view.findViewById(R.id.continu);
        loadingBar = view.findViewById(R.id.loading);
        return view;
    }
}
