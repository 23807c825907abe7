/*
 * Collects the shop's description as one step of the add-online-shop flow that
 * AddOnlineShopActivity holds. onCreateView applies the saved app language and binds the views.
 * onActivityCreated runs after it: it sets the title, wires the continue button and refills the
 * field from AddOnlineShopActivity.shopDescription, so coming back to this step shows the earlier
 * text. A blank entry only reveals the error text, while any other entry is stored and the country
 * step is shown.
 */
package app.onlineshop;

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

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;

import java.util.Locale;

/**
 * Description step of adding an online shop (step "shop_online_description"), written from its
 * caller AddOnlineShopActivity and its twin app.contact.DescriptionFragment. The trimmed text is
 * stored in AddOnlineShopActivity.shopDescription, which AddOnlineContactFragment sends as
 * "description"; the country step follows.
 */
public class ShopDescriptionFragment extends Fragment {
    private Button continueButton;
    private SharedPreferences appPrefs;
    private String locale = "";
    private EditText descriptionInput;
    private TextView descriptionError;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddOnlineShopActivity.setTitleText(getString(R.string.describe));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so "   " shows the error
                // instead of being stored, and surrounding spaces never reach the stored value.
                String description = descriptionInput.getText().toString().trim();
                if (!description.equals("")) {
                    AddOnlineShopActivity.shopDescription = description;
                    ((AddOnlineShopActivity) getActivity()).showFragment(new ShopCountryFragment(), "shop_online_country");
                } else {
                    descriptionError.setVisibility(View.VISIBLE);
                }
            }
        });
        // This runs after the listener is attached. The static value holds the text from an
        // earlier visit to this step, or the empty string that ShopTypeFragment resets it to at
        // the start of the flow.
        descriptionInput.setText(AddOnlineShopActivity.shopDescription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        // The "locale" preference picks the resource language, and only "en" and "fr" change it.
        // Any other value, including the empty default, leaves the resources as they are.
        locale = appPrefs.getString("locale", "");
        Configuration config = new Configuration();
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
        // The views are bound here because onActivityCreated uses them, and the fragment lifecycle
        // calls it only after this method has returned the inflated view.
        View view = inflater.inflate(R.layout.fragment_description_opportunity, container, false);
        continueButton = view.findViewById(R.id.continu);
        descriptionInput = view.findViewById(R.id.description);
        descriptionError = view.findViewById(R.id.description_error);
        return view;
    }
}
