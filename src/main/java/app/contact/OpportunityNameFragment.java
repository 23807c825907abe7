/*
 * Collects the opportunity name, capped at 50 characters with a live count of what remains, and
 * passes the trimmed text on to the description step. onCreateView applies the saved locale and
 * binds the views. onActivityCreated then wires the button and the watcher and refills the field
 * from AddOpportunityActivity.opportunityName, so it relies on the views bound earlier. Coming
 * back to this step shows the last accepted name.
 */
package app.contact;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * Name step. The trimmed name is stored in AddOpportunityActivity.opportunityName, which the next
 * visit reads back.
 */
public class OpportunityNameFragment extends Fragment
{
    private Button continueButton;
    private EditText nameInput;
    private TextView nameError;
    private TextView counter;

    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    private String locale = "";

    /**
     * Swaps whatever sits in R.id.container for the given fragment, with slide animations, and
     * records the step name in AddOpportunityActivity.currentStep. A null step leaves the recorded
     * step unchanged. The fragment must be attached, because getActivity() is dereferenced.
     */
    public void navigateTo(Fragment fragment, String currentStep)
    {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right)
                .replace(R.id.container, fragment);
        transaction.commit();
        if (currentStep != null) AddOpportunityActivity.currentStep = currentStep;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AddOpportunityActivity.setTitleText(getString(R.string.name_of_opportunity));

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String name = nameInput.getText().toString().trim();
                // Only a name with at least one non-space character is saved. Otherwise the error
                // view is shown, nothing is stored, and the previous value in opportunityName
                // stays.
                if (!name.trim().equals(""))
                {
                    // Kept in a static field of AddOpportunityActivity, so later steps, and a
                    // return to this one, read it without a bundle.
                    AddOpportunityActivity.opportunityName = name;
                    DescriptionFragment descriptionFragment = new DescriptionFragment();
                    navigateTo(descriptionFragment, "description");
                }
                else
                {
                    nameError.setVisibility(View.VISIBLE);
                }
            }
        });

        nameInput.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The counter shows how many of the 50 allowed characters remain. Past the limit,
                // the text is cut to its first 50 characters and setText runs this watcher again.
                // For example, 51 characters gives −1, the text is cut to 50, and the counter
                // shows 0.
                int length = 50 - nameInput.getText().toString().length();
                if (length < 0)
                {
                    nameInput.setText(nameInput.getText().toString().substring(0, 50));
                    nameInput.setSelection(nameInput.getText().length());
                }
                else
                {
                    counter.setText(length + "");
                }
            }
        });

        // Runs after the watcher is added, so the restored name also updates the counter and is
        // cut to 50 characters if it is longer.
        nameInput.setText(AddOpportunityActivity.opportunityName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();
        // Only "en" and "fr" change the resource locale. Any other saved value, including none,
        // leaves the resources as they are.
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

         View view = inflater.inflate(R.layout.fragment_name_opportunity, container, false);
        // Kept in fields for onActivityCreated, which attaches listeners to them.
        continueButton = view.findViewById(R.id.continu);
        nameInput = view.findViewById(R.id.name);
        nameError = view.findViewById(R.id.name_error);
        counter = view.findViewById(R.id.counter);
        return view;
    }
}
