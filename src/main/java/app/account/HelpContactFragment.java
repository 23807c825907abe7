/*
 * Shows the help and contact menu in the stored language and sets the activity title. Its FAQ row
 * replaces the container with QuestionResponseFragment and records "faq" as the current screen.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;

import java.util.Locale;

public class HelpContactFragment extends Fragment {
    private RelativeLayout faqButton;

    private SharedPreferences appPrefs, userPrefs;
    private String localeCode = "";

    /**
     * Sets DashboardActivity.currentScreen after committing the replacement.
     * QuestionResponseFragment shows its reply only while that value is "faq", so the name passed
     * here must match.
     */
    public void navigateTo(Fragment fragment, String name) {
        // Replace the container with the given fragment
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.container, fragment);
        transaction.commit();

        // Remember which screen is shown
        if (name != null) DashboardActivity.currentScreen = name;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so faqButton is already found when the listener is attached
        // below.
        getActivity().setTitle(getString(R.string.help_and_contact));

        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionResponseFragment questionResponseFragment = new QuestionResponseFragment();
                navigateTo(questionResponseFragment, "faq");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        localeCode = appPrefs.getString("locale", "");

        // Set the default locale
        Configuration configuration = new Configuration();

        // Only "en" and "fr" update the resources; any other stored value, including the ""
        // default, keeps the current configuration.
        switch (localeCode) {
            case "en":
                Locale english = Locale.ENGLISH;
                configuration.locale = english;
                getResources().updateConfiguration(configuration, null);
                break;

            case "fr":
                Locale french = Locale.FRENCH;
                configuration.locale = french;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        final View view = inflater.inflate(R.layout.fragment_menu_help_contact, container, false);

        faqButton = view.findViewById(R.id.question_response);

        return view;
    }
}
