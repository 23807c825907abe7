/*
 * Collects the event's name as one step of a fragment flow shown in AddEventActivity's container.
 * onCreateView applies the saved locale and binds the views. onActivityCreated runs after it,
 * wires the listeners and refills the field from the activity's static eventName, so coming back
 * to this step keeps the earlier text. A text watcher keeps a remaining-character counter. The
 * continue button either stores the trimmed name and swaps in the next step or shows an error.
 */
package app.addcontact;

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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;

import java.util.Locale;

/**
 * Step that takes the event name, capped at 50 characters. It stores the name in
 * AddEventActivity.eventName and then opens StartDateFragment.
 */
public class NameEventFragment extends Fragment {

    private Button continueButton;
    private EditText nameField;
    private TextView nameErrorView, counterView;

    //preferences
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    private String locale = "";

    public NameEventFragment(){

    }

    /**
     * Replaces whatever fragment sits in R.id.container with the given one, sliding it in from the
     * left. It records the step name in AddEventActivity.currentStep only when one is given, so
     * passing null changes the screen without changing the recorded step.
     */
    public void showFragment(Fragment fragment, String frag) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.container, fragment).commit();
        if(frag != null) {
            AddEventActivity.currentStep = frag;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddEventActivity.setTitleText(getString(R.string.name_of_event));

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leading and trailing spaces are dropped, so a name made only of spaces counts as
                // empty and shows the error instead of advancing.
                String name = nameField.getText().toString().trim();

                if(!name.trim().equals("")){
                    AddEventActivity.eventName = name;

                    StartDateFragment startDateFragment = new StartDateFragment();
                    showFragment(startDateFragment, "start_date");

                }else{
                    nameErrorView.setVisibility(View.VISIBLE);
                }
            }
        });

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Remaining characters are 50 minus the current length: 12 typed characters show
                // 38, while pasting 55 gives -5 and takes the truncating branch.
                int nameSize = 50 - nameField.getText().toString().length();

                // Past 50 characters the text is cut to its first 50. setText fires this listener
                // again, which refreshes the counter on that pass. setText also moves the cursor,
                // so it is put back at the end.
                if(nameSize < 0){
                    nameField.setText(nameField.getText().toString().substring(0, 50));
                    nameField.setSelection(nameField.getText().length());
                }else{
                    counterView.setText(nameSize+"");
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Refilling the field with the name kept in the activity also fires the watcher above,
        // which sets the counter on first display, so this has to come after the watcher is added.
        nameField.setText(AddEventActivity.eventName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        //restore preferences
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        //change locale if it's necessary
        Configuration configuration = new Configuration();
        // Only "fr" and "en" change the resources' locale; any other stored value, including the
        // empty default, leaves the configuration as it is. This runs before inflation so the
        // layout's strings come out in the chosen language.
        switch (locale) {
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        View view = inflater.inflate(R.layout.fragment_name_event, container, false);

        // The listeners set in onActivityCreated read these fields, and the fragment lifecycle
        // calls that method after onCreateView.
        continueButton = view.findViewById(R.id.continu);
        nameField = view.findViewById(R.id.name);
        nameErrorView = view.findViewById(R.id.name_error);
        counterView = view.findViewById(R.id.counter);

        return view;
    }
}
