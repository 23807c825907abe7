/*
 * Lets the user pick the kind of small ad as the first step of AddTalvaTecActivity, with no
 * network request. onCreateView applies the saved language and binds the views of the layout it
 * shares with the shop type step. onActivityCreated fills the spinner from local resources, hides
 * the loading bar and wires the continue button. The button maps the chosen label to a fixed key
 * by comparing it with four prompt strings, and passes that key to a new TalvaTecContentFragment
 * in its arguments.
 */
package app.talvatec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * First step of adding a small ad (step "type"), written from its caller AddTalvaTecActivity, the
 * next step TalvaTecContentFragment and its twin app.contact.OpportunityTypeFragment. The four
 * types are the local R.array.type_small_ad labels, mapped to their keys as in
 * ViewListActivityNew.loadSmallAds; the key goes to TalvaTecContentFragment as Bundle
 * "small_ad_type" with step "small_ad_content".
 */
public class TalvaTecTypeFragment extends Fragment
{
    private Button continueButton;
    private Spinner typeSpinner;
    private TextView typeError;
    private ProgressBar loadingBar;

    private SharedPreferences appPreferences;
    private String locale = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A new ad starts unsaved, so Back from the content step leads here again.
        AddTalvaTecActivity.adContentSaved = false;
        AddTalvaTecActivity.setTitleText(getString(R.string.type_of_small_ad));

        // The placeholder sits at position 0, followed by the R.array.type_small_ad labels in
        // resource order.
        ArrayList<String> types = new ArrayList<String>();
        types.add(getString(R.string.select));
        types.addAll(Arrays.asList(getResources().getStringArray(R.array.type_small_ad)));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        // Nothing is fetched here, so the loading bar of the shared layout is hidden at once.
        loadingBar.setVisibility(View.INVISIBLE);

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The key is found by the displayed text. A label is matched only if it equals one
                // of the four prompt strings in the active language. Any label that matches none
                // of them, such as the placeholder, falls to the error branch.
                String label = typeSpinner.getSelectedItem().toString();
                String type;
                // Example: choosing the label equal to R.string.prompt_exchange gives the key
                // "exchange_ad". The same comparison order holds for the other three keys.
                if (label.equals(getString(R.string.prompt_sale)))
                    type = "sale_ad";
                else if (label.equals(getString(R.string.prompt_purchase)))
                    type = "purchase_ad";
                else if (label.equals(getString(R.string.prompt_exchange)))
                    type = "exchange_ad";
                else if (label.equals(getString(R.string.prompt_service_provision)))
                    type = "service_provision_ad";
                else
                {
                    // Position 0 holds the "select" placeholder, so picking it counts as no choice.
                    typeError.setVisibility(View.VISIBLE);
                    return;
                }
                // The key travels in the new fragment's arguments instead of a static field, so it
                // stays with that fragment instance.
                TalvaTecContentFragment fragment = new TalvaTecContentFragment();
                Bundle bundle = new Bundle();
                bundle.putString("small_ad_type", type);
                fragment.setArguments(bundle);
                ((AddTalvaTecActivity) getActivity()).showFragment(fragment, "small_ad_content");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        // Only "en" and "fr" switch the resource language. Any other stored value, or the empty
        // default, keeps the current one.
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

        // This is the layout the shop type step also inflates, which is why the same view ids are
        // looked up below.
        View view = inflater.inflate(R.layout.fragment_type_opportunity, container, false);
        continueButton = view.findViewById(R.id.continu);
        typeSpinner = view.findViewById(R.id.type);
        typeError = view.findViewById(R.id.type_error);
        loadingBar = view.findViewById(R.id.loading);
        return view;
    }
}
