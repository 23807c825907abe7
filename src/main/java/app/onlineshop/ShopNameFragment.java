/*
 * Collects the shop's name for AddOnlineShopActivity and then moves on to the description step.
 * onCreateView applies the saved language and binds the views. onActivityCreated then sets the
 * title, wires the continue button, attaches a watcher that caps the name at 50 characters and
 * shows how many remain, and last refills the field from AddOnlineShopActivity.shopName. Because
 * the refill comes after the watcher is attached, the counter also reflects restored text. A
 * trimmed name that isn't empty is stored, and a blank one only shows the error.
 */
package app.onlineshop;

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

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;

import java.util.Locale;

/**
 * Name step of adding an online shop (step "shop_online_name"), written from its caller
 * AddOnlineShopActivity and its twin app.contact.OpportunityNameFragment. The trimmed name is
 * stored in AddOnlineShopActivity.shopName, which AddOnlineContactFragment sends as "name".
 */
public class ShopNameFragment extends Fragment
{
    private Button continueButton;
    private EditText nameInput;
    private TextView nameError;
    private TextView counter;

    private SharedPreferences appPreferences;
    private String locale = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AddOnlineShopActivity.setTitleText(getString(R.string.name_of_online_shop));

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimming rejects a name made only of spaces. The stored name is trimmed, while
                // the counter in the watcher counts the untrimmed text.
                String name = nameInput.getText().toString().trim();
                if (!name.equals(""))
                {
                    AddOnlineShopActivity.shopName = name;
                    ((AddOnlineShopActivity) getActivity()).showFragment(new ShopDescriptionFragment(), "shop_online_description");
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
                // Up to 50 characters, as in EditOnlineShopActivity; the counter shows what is left.
                int length = 50 - nameInput.getText().toString().length();
                // Example: pasting text that brings the field to 53 characters gives length -3.
                // The text is cut to its first 50 characters, and that setText fires this watcher
                // again with length 0, which then sets the counter to "0".
                if (length < 0)
                {
                    nameInput.setText(nameInput.getText().toString().substring(0, 50));
                    // This puts the cursor after the last kept character, so typing continues at
                    // the end of the shortened text.
                    nameInput.setSelection(nameInput.getText().length());
                }
                else
                {
                    // The label runs from "50" for an empty field down to "0" at the cap. The
                    // empty string is appended to turn the int into text.
                    counter.setText(length + "");
                }
            }
        });

        // Setting the text fires the watcher above, so the counter matches the restored name right
        // away. The value is the empty string when ShopTypeFragment has just reset the flow.
        nameInput.setText(AddOnlineShopActivity.shopName);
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

        View view = inflater.inflate(R.layout.fragment_name_opportunity, container, false);
        continueButton = view.findViewById(R.id.continu);
        nameInput = view.findViewById(R.id.name);
        nameError = view.findViewById(R.id.name_error);
        counter = view.findViewById(R.id.counter);
        return view;
    }
}
