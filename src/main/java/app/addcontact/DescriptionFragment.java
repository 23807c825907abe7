/*
 * Collects the event's text description as one step of the add-event flow, passing results on
 * through static fields of AddEventActivity. onCreateView applies the saved interface language,
 * inflates the layout and binds the views. onActivityCreated then sets the title, fills the field
 * from AddEventActivity.eventDescription and wires the continue button. A non-blank description is
 * stored and the container switches to MediaFragment with category "event", while a blank one only
 * reveals the error text.
 */
package app.addcontact;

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
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;

import java.util.Locale;

public class DescriptionFragment extends Fragment {
    private EditText descriptionField;
    private Button continueButton;
    private TextView errorText;
    private String locale="";

    private SharedPreferences appPrefs, userPrefs;
    public DescriptionFragment() {
        // Required empty public constructor
    }

    /**
     * Replaces whatever fragment is in R.id.container with f, sliding in from the left, and does
     * not add the transaction to the back stack. A non-null label is written to
     * AddEventActivity.currentStep, so passing null changes the screen without recording a step.
     */
    public void showFragment(Fragment f, String label){
        FragmentTransaction tr= getActivity().getSupportFragmentManager().beginTransaction();
        tr.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        tr.replace(R.id.container, f);
        tr.commit();
        if (label!=null){
            AddEventActivity.currentStep = label;
        }
    }

    /**
     * Uses the views assigned in onCreateView, so onCreateView must have run before this.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AddEventActivity.setTitleText(getString(R.string.describe));

        /**
         * when continue button is clicked
         * */
        continueButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Trimmed so that input made only of spaces or newlines counts as empty and takes
                // the error branch.
                String description = descriptionField.getText().toString().trim();

                if (!description.trim().equals("")) {
                    AddEventActivity.eventDescription = description;

                    Fragment frag = new MediaFragment();
                    Bundle bund = new Bundle();
                    bund.putString("category_of_element", "event");
                    frag.setArguments(bund);;
                    showFragment(frag, "image");
                }else {
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Filling the field from the shared static field keeps text typed earlier when this step
        // is shown again.
        descriptionField.setText(AddEventActivity.eventDescription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        /** get user informations*/
        appPrefs = getActivity().getSharedPreferences("app_informations",
                Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // Only "en" and "fr" change the resource locale. The empty default or any other stored
        // value leaves the current configuration as it is. This runs before inflate so the
        // layout's strings resolve in the chosen language.
        locale = appPrefs.getString("locale", "");

        /**to translate the interface*/
        Configuration config = new Configuration();

        /**set locale*/
        switch (locale){
            case "en":
                locale = "en";
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                locale = "fr";
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

        View view = inflater.inflate(R.layout.fragment_description_event, container, false);

        //retrieve all views
        continueButton = view.findViewById(R.id.continu);
        descriptionField = view.findViewById(R.id.description);
        errorText = view.findViewById(R.id.description_error);

        return view;
    }
}
