/*
 * Shows the description step of adding a location: a short description limited to 100 characters,
 * with a live counter of the characters left, and a full description that may stay empty. On
 * continue both texts are stored in AddLocationActivity's static fields, and the flow moves to
 * ServiceProductFragment, marking the step product_service. Coming back to this step refills the
 * fields from those same static fields.
 */
package app.contact2;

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
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;

import java.util.Locale;

public class DescriptionFragment extends Fragment {

    private Button continueButton;
    private EditText descriptionField;
    private EditText fullDescriptionField;
    private TextView counterButton;

    private String locale = "";
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;


    /**
     * Replaces the container fragment with a slide animation and records the new step name in
     * AddLocationActivity.currentStep when one is given.
     */
    public void switchFragment(Fragment fragment, String level) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, fragment);

        transaction.commit();

        if (level != null)
            AddLocationActivity.currentStep = level;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddLocationActivity.setTitleText(getString(R.string.describe));

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both texts are trimmed before they are stored, so leading and trailing spaces
                // are not saved. A description made only of spaces counts as empty and shows the
                // error instead.
                String desc = descriptionField.getText().toString().trim();
                String fullDesc = fullDescriptionField.getText().toString().trim();
                if (!desc.trim().equals("")) {
                    AddLocationActivity.description = desc;
                    AddLocationActivity.fullDescription = fullDesc;

                    Bundle args = new Bundle();
                    // tell the next step what kind of element is being added
                    args.putString("category_of_element", "location");

                    ServiceProductFragment mCurrentFragment = new ServiceProductFragment();
                    mCurrentFragment.setArguments(args);
                    switchFragment(mCurrentFragment, "product_service");
                } else
                    descriptionField.setError(getString(R.string.error_empty_description));

            }
        });

        // Restores earlier input when coming back to this step. This runs before the watcher is
        // added, so the counter is updated here for restored text.
        descriptionField.setText(AddLocationActivity.description);
        fullDescriptionField.setText(AddLocationActivity.fullDescription);
        // A restored 30-character description shows 70.
        counterButton.setText((100 - descriptionField.getText().length()) + "");

        descriptionField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Counts the characters, not the words, left of the 100 allowed.
                int wordLength = 100 - descriptionField.getText().toString().length();
                if (wordLength < 0) {
                    // Over the limit, the end of the newly entered text is cut so that 100
                    // characters remain and the existing text is kept.
                    String text = descriptionField.getText().toString();
                    // Example: with 98 characters, pasting 5 at start 98 gives wordLength -3 and
                    // cutStart = max(98, 100) = 100, so the first 100 characters are kept plus
                    // whatever followed the paste. If the text was already over 100 before the
                    // input, cutStart stays at start and all of the new input is dropped.
                    int cutStart = Math.max(start, start + count + wordLength);
                    // setText fires this watcher again. The re-entries stop once the text is at
                    // most 100 characters, and that last call updates the counter through the else
                    // branch.
                    descriptionField.setText(text.substring(0, cutStart)
                            + text.substring(start + count));
                    // setText resets the cursor, so this puts it back after the kept input.
                    descriptionField.setSelection(cutStart);
                } else {
                    counterButton.setText(wordLength + "");
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");


        Configuration config = new Configuration();

        // Only fr and en change the resource locale before inflating; other values leave the
        // resources as they are.
        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        View rootView = inflater.inflate(R.layout.fragment_description_location, container, false);

        // onActivityCreated runs after onCreateView and wires these views, so they must be found
        // here.
        continueButton = rootView.findViewById(R.id.continu);
        descriptionField = rootView.findViewById(R.id.description);
        fullDescriptionField = rootView.findViewById(R.id.full_description);
        counterButton = rootView.findViewById(R.id.counter);

        return rootView;
    }


}
