/*
 * Handles the description step of adding an opportunity. onCreateView applies the stored locale
 * and finds the views, and onActivityCreated fills the input from
 * AddOpportunityActivity.opportunityDescription and wires the continue button. A non-blank
 * description is trimmed and stored in that static field, and SelectMediaFragment replaces this
 * screen with step "image"; blank or whitespace-only input shows the error view instead.
 */
package app.contact;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;

import java.util.Locale;

public class DescriptionFragment extends Fragment {
    private Button continueButton;
    private SharedPreferences appPrefs;
    private SharedPreferences userPrefs;
    private String locale = "";
    private EditText descriptionInput;
    private TextView descriptionError;

    /**
     * Swaps the fragment in R.id.container with slide animations and records a non-null step in
     * AddOpportunityActivity.currentStep.
     */
    public void openFragment(Fragment fragment, String step) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, fragment);
        transaction.commit();
        if(step!=null){
            AddOpportunityActivity.currentStep=step;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddOpportunityActivity.setTitleText(getString(R.string.describe));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before it is stored, so "  shop  " is saved as "shop", and
                // input made only of spaces counts as empty.
                String description=descriptionInput.getText().toString().trim();
                if(!description.trim().equals("")) {
                    AddOpportunityActivity.opportunityDescription = description;
                    SelectMediaFragment selectMediaFragment = new SelectMediaFragment();
                    openFragment(selectMediaFragment, "image");
                }else
                {
                    descriptionError.setVisibility(View.VISIBLE);
                }
            }
        });
        // Prefills the input so that returning to this step shows the description entered earlier.
        descriptionInput.setText(AddOpportunityActivity.opportunityDescription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");
        Configuration config = new Configuration();
        // The locale is applied before inflation so that the layout's strings use it; any value
        // other than "en" or "fr" changes nothing.
        switch (locale) {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }
        View view = inflater.inflate(R.layout.fragment_description_opportunity, container, false);
        continueButton = view.findViewById(R.id.continu);
        descriptionInput = view.findViewById(R.id.description);
        descriptionError = view.findViewById(R.id.description_error);
        return view;
    }
}
