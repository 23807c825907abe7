/*
 * Collects the location's name as one step of the add-location flow. onCreateView applies the
 * stored language and binds the views, then onActivityCreated attaches a watcher that caps the
 * text at 50 characters and keeps the counter and button label up to date. After that it restores
 * the earlier name from AddLocationActivity.locationName. Pressing the button hands over to
 * AddContactFragment and records the step as "contact".
 */
package app.contact2;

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

/**
 * Step where the user names the location. The trimmed name is stored in
 * AddLocationActivity.locationName.
 */
public class NameLocationFragment extends Fragment
{
    private Button continueButton;
    private EditText nameEditText;
    private TextView counterText;

    private SharedPreferences userPreferences, appPreferences;

    private String locale = "";

    /**
     * Swaps whatever is in R.id.container for frag with slide animations. commit only schedules
     * the transaction, so currentStep changes before the new fragment is on screen. A null newStep
     * leaves the step unchanged.
     */
    public void showFragment(Fragment frag, String newStep)
    {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, frag);

        transaction.commit();

        if (newStep != null)
            AddLocationActivity.currentStep = newStep;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AddLocationActivity.setTitleText(getString(R.string.name_of_location));

        nameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // Limit is 50 characters. Past 50, the inserted characters that do not fit are dropped.
                // setText fires this watcher again, which then takes the else branch and shows 0.
                // A longer paste keeps only as many of its characters as fit.
                int remains = 50 - nameEditText.getText().length();
                if (remains < 0)
                {
                    int end = start + count;
                    // With 48 characters, pasting 5 at start 10 gives 53, so remains is -3 and end
                    // is 15. cut is max(10, 12) = 12, so 2 pasted characters stay and the text is
                    // back to 50. Math.max keeps cut at or after start, so text before the
                    // insertion is never removed.
                    int cut = Math.max(start, end + remains);
                    String text = nameEditText.getText().toString();
                    nameEditText.setText(text.substring(0, cut) + text.substring(end));
                    // Places the cursor after the kept inserted characters.
                    nameEditText.setSelection(Math.min(cut, nameEditText.getText().length()));
                }
                else
                {
                    // Shows how many characters are left, e.g. 12 after typing 38.
                    counterText.setText(remains + "");
                    // Whitespace-only text counts as empty, so the button offers to skip, and the
                    // click then saves an empty string.
                    if (nameEditText.getText().toString().trim().equals(""))
                        continueButton.setText(getString(R.string.ignore));
                    else
                        continueButton.setText(getString(R.string.continu));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void afterTextChanged(Editable s){}
        });

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimming happens only here, so leading or trailing spaces still count against
                // the 50-character limit while typing.
                AddLocationActivity.locationName = nameEditText.getText().toString().trim();

                Fragment display = new AddContactFragment();
                showFragment(display, "contact");
            }
        });

        // Runs after the watcher is registered, so restoring the name fires it and brings the
        // counter and button label in line with the restored text.
        nameEditText.setText(AddLocationActivity.locationName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Set the language defined by user
        appPreferences = getActivity().getSharedPreferences(
                "app_informations", 0);
        userPreferences = getActivity().getSharedPreferences(
                "user_informations", 0);

        locale = appPreferences.getString("locale", "");

        // Only "fr" and "en" change the resources, and this happens before inflation so the layout
        // and later getString calls use that language. Any other value, including the empty
        // default, leaves the configuration as it was.
        Configuration config = new Configuration();

        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            default:
                break;
        }

        View view = inflater.inflate(R.layout.fragment_name_location, container, false);

        continueButton = view.findViewById(R.id.continu);
        nameEditText = view.findViewById(R.id.name);
        counterText = view.findViewById(R.id.counter);

        return view;
    }

}
