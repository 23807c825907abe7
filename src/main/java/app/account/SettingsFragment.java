/*
 * Builds a settings screen with five drop-down choices and three links to other screens.
 * onCreateView reads the saved locale, applies it to the resources, inflates the layout and binds
 * the views. onActivityCreated then fills each spinner from a string array, preselects the stored
 * value and attaches a listener that writes the user's choice back to the "app_informations"
 * preferences. Changing the locale or the default display view swaps in a new SettingsFragment so
 * the screen is rebuilt. Changing the country selector raises a static flag on DashboardActivity,
 * and the three links replace this fragment through replaceFragment.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsFragment extends Fragment {

    /**
     * Bound in onCreateView and used in onActivityCreated. The framework calls onCreateView first,
     * so these fields are set before any adapter or listener is attached to them.
     */
    private Spinner localeSpinner;
    private Spinner displayViewSpinner;
    private Spinner eventLoadingSpinner;
    private Spinner countrySpinner;
    private Spinner mapPopulatingSpinner;
    /**
     * Clickable rows. Each one opens another screen through replaceFragment instead of editing a
     * setting.
     */
    private LinearLayout helpContactLayout;
    private LinearLayout cpuLayout;
    private LinearLayout aboutLayout;

    /**
     * Each list holds the same labels, in the same order, as its spinner's adapter. The position
     * passed to onItemSelected is used as an index into the matching list to read the chosen
     * label.
     */
    private ArrayList<String> localeItems = new ArrayList<>();
    private ArrayList<String> displayModeItems = new ArrayList<>();
    private ArrayList<String> countryItems = new ArrayList<>();
    private ArrayList<String> eventLoadingItems = new ArrayList<>();
    private ArrayList<String> mapPopulatingItems = new ArrayList<>();

    // Le premier appel de onItemSelected vient de l'initialisation du spinner et n'est pas pris en compte.
    private int localeChangeCount = 0;
    /**
     * Every counter belongs to one instance and starts at zero. A newly created SettingsFragment
     * therefore skips its own first callback again.
     */
    private int displayViewChangeCount = 0;
    private int eventChangeCount = 0;
    private int countryChangeCount = 0;
    private int mapChangeCount = 0;

    /**
     * Holds the five keys this screen reads and writes: locale, default_display_view_setting,
     * country_selector_setting, event_loading_setting and map_populating_setting.
     */
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    /**
     * Saved language code read in onCreateView. It stays "" when nothing has been stored yet, and
     * then no spinner entry is preselected.
     */
    private String locale = "";

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Remplace le fragment.
     *
     * @param fragment       représente le fragment spécifié.
     * @param fragmentItemId représente l'identifiant du fragment
     */
    public void replaceFragment(final Fragment fragment, final String fragmentItemId) {
        // getActivity() must return the host activity, so this only works while the fragment is
        // attached.
        final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment currently sits in R.id.container, this one included,
        // and adds the given fragment with a slide-in-from-left, slide-out-to-right animation.
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, fragment);
        fragmentTransaction.commit();
        // A null identifier leaves DashboardActivity.currentScreen unchanged. Otherwise the
        // dashboard records which screen is now showing.
        if (fragmentItemId != null) {
            DashboardActivity.currentScreen = fragmentItemId;
        }
    }

    /**
     * Remplit les spinners des réglages et enregistre les choix de l'utilisateur.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title comes from the resources after onCreateView may have changed their locale, so
        // it is shown in the chosen language.
        getActivity().setTitle(getString(R.string.settings));

        // spinner
        final String[] locales = getResources().getStringArray(R.array.locale);
        // A single loop index is reused by all five copy loops. Each array is copied in full into
        // the list of the same name.
        int i;
        for (i = 0; i < locales.length; i++) {
            localeItems.add(locales[i]);
        }

        final String[] displayModes = getResources().getStringArray(R.array.display_mode_setting);
        for (i = 0; i < displayModes.length; i++) {
            displayModeItems.add(displayModes[i]);
        }

        final String[] countrySelectors = getResources().getStringArray(R.array.country_selector_setting);
        for (i = 0; i < countrySelectors.length; i++) {
            countryItems.add(countrySelectors[i]);
        }

        final String[] eventLoadings = getResources().getStringArray(R.array.event_loading_setting);
        for (i = 0; i < eventLoadings.length; i++) {
            eventLoadingItems.add(eventLoadings[i]);
        }

        final String[] mapPopulatingFromSettings = getResources().getStringArray(R.array.map_populating_setting);
        for (i = 0; i < mapPopulatingFromSettings.length; i++) {
            mapPopulatingItems.add(mapPopulatingFromSettings[i]);
        }

        // All five adapters are built the same way: the closed spinner shows a simple text item,
        // and the open list shows single-choice rows with the current entry checked.
        final ArrayAdapter<String> localeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, localeItems);
        localeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        localeSpinner.setAdapter(localeAdapter);

        final ArrayAdapter<String> displayModeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, displayModeItems);
        displayModeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        displayViewSpinner.setAdapter(displayModeAdapter);

        final ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countryItems);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        countrySpinner.setAdapter(countryAdapter);

        final ArrayAdapter<String> eventLoadingAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, eventLoadingItems);
        eventLoadingAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        eventLoadingSpinner.setAdapter(eventLoadingAdapter);

        final ArrayAdapter<String> mapPopulatingAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mapPopulatingItems);
        mapPopulatingAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        mapPopulatingSpinner.setAdapter(mapPopulatingAdapter);

        // Preselection happens before the listener is attached. When locale is "" or any value
        // other than "fr" or "en", the spinner stays on its first item.
        if (locale.equals("fr")) {
            localeSpinner.setSelection(localeItems.indexOf(getString(R.string.french)));
        } else if (locale.equals("en")) {
            localeSpinner.setSelection(localeItems.indexOf(getString(R.string.english)));
        }
        localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The counter is raised on every callback, so only the second and later selections
                // are saved. For example, the first call after the layout is built brings the
                // count to 1 and is skipped, and the user's first real pick brings it to 2 and is
                // saved.
                localeChangeCount++;
                if (localeChangeCount > 1) {
                    final Editor editor = appPreferences.edit();
                    // Only the label that matches R.string.french stores "fr". Any other position
                    // stores "en". With the entries [French, English], picking position 1 saves
                    // "en".
                    if (localeItems.get(position).equals(getString(R.string.french))) {
                        editor.putString("locale", "fr");
                    } else {
                        editor.putString("locale", "en");
                    }
                    editor.apply();
                    DashboardActivity.localeChanged = true;
                    // A fresh fragment is swapped in so that onCreateView runs again, applies the
                    // new locale and rebuilds every label. apply() updates the in-memory
                    // preferences at once, so the new fragment already reads the new value even
                    // if the disk write is still pending.
                    final SettingsFragment settingsFragment = new SettingsFragment();
                    final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, settingsFragment);
                    fragmentTransaction.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Missing keys come back as "", which matches neither branch and leaves the first entry
        // showing.
        final String defaultDisplayViewSetting = appPreferences.getString("default_display_view_setting", "");
        if (defaultDisplayViewSetting.equals("list_view")) {
            displayViewSpinner.setSelection(displayModeItems.indexOf(getString(R.string.list_view)));
        } else if (defaultDisplayViewSetting.equals("map_view")) {
            displayViewSpinner.setSelection(displayModeItems.indexOf(getString(R.string.map_view)));
        }
        displayViewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                displayViewChangeCount++;
                // Same skip-first rule as the locale spinner, using its own counter.
                if (displayViewChangeCount > 1) {
                    final Editor editor = appPreferences.edit();
                    // Only the R.string.list_view label maps to "list_view". Every other entry is
                    // saved as "map_view".
                    if (displayModeItems.get(position).equals(getString(R.string.list_view))) {
                        editor.putString("default_display_view_setting", "list_view");
                    } else {
                        editor.putString("default_display_view_setting", "map_view");
                    }
                    editor.apply();
                    // The screen is rebuilt the same way as after a locale change, but no
                    // DashboardActivity flag is set for this setting.
                    final SettingsFragment settingsFragment = new SettingsFragment();
                    final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, settingsFragment);
                    fragmentTransaction.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The stored codes "user_country_name" and "current_country" differ from their labels, so
        // the mapping runs both ways: code to label here, and label to code in the listener.
        final String countrySetting = appPreferences.getString("country_selector_setting", "");
        if (countrySetting.equals("user_country_name")) {
            countrySpinner.setSelection(countryItems.indexOf(getString(R.string.my_country)));
        } else if (countrySetting.equals("current_country")) {
            countrySpinner.setSelection(countryItems.indexOf(getString(R.string.current_country)));
        }
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countryChangeCount++;
                if (countryChangeCount > 1) {
                    final Editor editor = appPreferences.edit();
                    // Only the R.string.my_country label stores "user_country_name". Any other
                    // entry stores "current_country".
                    if (countryItems.get(position).equals(getString(R.string.my_country))) {
                        editor.putString("country_selector_setting", "user_country_name");
                    } else {
                        editor.putString("country_selector_setting", "current_country");
                    }
                    editor.apply();
                    // The fragment is not recreated. Only the DashboardActivity.countrySelectorChanged flag is raised
                    // alongside the saved value.
                    DashboardActivity.countrySelectorChanged = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Event loading uses short codes: "nf" for the now-and-future label and "pnf" for the
        // past-now-future label.
        final String eventLoadingSetting = appPreferences.getString("event_loading_setting", "");
        if (eventLoadingSetting.equals("nf")) {
            eventLoadingSpinner.setSelection(eventLoadingItems.indexOf(getString(R.string.now_and_future)));
        } else if (eventLoadingSetting.equals("pnf")) {
            eventLoadingSpinner.setSelection(eventLoadingItems.indexOf(getString(R.string.past_now_future)));
        }
        eventLoadingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                eventChangeCount++;
                // After the first skipped callback the choice is only saved. The screen is neither
                // rebuilt nor reported to DashboardActivity.
                if (eventChangeCount > 1) {
                    final Editor editor = appPreferences.edit();
                    // Any entry other than the R.string.now_and_future label falls to "pnf". With
                    // two entries, picking position 1 saves "pnf".
                    if (eventLoadingItems.get(position).equals(getString(R.string.now_and_future))) {
                        editor.putString("event_loading_setting", "nf");
                    } else {
                        editor.putString("event_loading_setting", "pnf");
                    }
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Here the stored code is the same text as the resource name, "by_my_country" or
        // "whole_world".
        final String mapPopulatingSetting = appPreferences.getString("map_populating_setting", "");
        if (mapPopulatingSetting.equals("by_my_country")) {
            mapPopulatingSpinner.setSelection(mapPopulatingItems.indexOf(getString(R.string.by_my_country)));
        } else if (mapPopulatingSetting.equals("whole_world")) {
            mapPopulatingSpinner.setSelection(mapPopulatingItems.indexOf(getString(R.string.whole_world)));
        }
        mapPopulatingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mapChangeCount++;
                // Same skip-first rule. Like event loading, the value is stored without rebuilding
                // this screen.
                if (mapChangeCount > 1) {
                    final Editor editor = appPreferences.edit();
                    // Only the R.string.by_my_country label stores "by_my_country". Every other
                    // position stores "whole_world".
                    if (mapPopulatingItems.get(position).equals(getString(R.string.by_my_country))) {
                        editor.putString("map_populating_setting", "by_my_country");
                    } else {
                        editor.putString("map_populating_setting", "whole_world");
                    }
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Each row passes a screen identifier, so DashboardActivity.currentScreen is updated along
        // with the fragment swap.
        helpContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HelpContactFragment helpContactFragment = new HelpContactFragment();
                replaceFragment(helpContactFragment, "menu_help_contact");
            }
        });

        // Opens CpuFragment and records "cpu" as the current screen.
        cpuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CpuFragment cpuFragment = new CpuFragment();
                replaceFragment(cpuFragment, "cpu");
            }
        });

        // Opens AboutFragment and records "about" as the current screen.
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AboutFragment aboutFragment = new AboutFragment();
                replaceFragment(aboutFragment, "about");
            }
        });
    }

    /**
     * Est invoqué pour créer la hiérarchie de vues associée au fragment.
     *
     * @param inflater           représente le LayoutInflater à utiliser pour "gonfler" toutes les vues dans le fragment.
     * @param container          représente le ViewGroup parent (où la hiérarchie des vues du fragment doit être attachée, à condition que le paramètre attachToRoot soit défini sur true).
     * @param savedInstanceState représente si ce fragment est récréé à partir d'un état sauvegardé, cet état sera donné à savedInstanceState. Sinon, il est null.
     *                           <p>
     *                           L'enveloppe ViewGroup du fragment doit être retournée.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Both preference files are private to the app. They are opened here because
        // onActivityCreated reads appPreferences and must find it already set.
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        // Read before inflation so the switch below can apply the language to the layout and to
        // every string resource looked up afterwards.
        locale = appPreferences.getString("locale", "");

        final Configuration config = new Configuration();
        // The saved locale is pushed into the resources before the layout is inflated, so the
        // inflated views and the string arrays read in onActivityCreated use the chosen language.
        // An empty or unknown value matches no case and leaves the resources unchanged.
        switch (locale) {
            case "fr":
                // Locale.FRENCH and Locale.ENGLISH carry only a language, with no country.
                // updateConfiguration with null metrics keeps the current display metrics and
                // changes only the configuration.
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_menu_settings, container, false);

        // These lookups fill the fields that onActivityCreated uses. An id missing from
        // fragment_menu_settings would leave a field null and make that later step fail.
        localeSpinner = rootView.findViewById(R.id.locale);
        displayViewSpinner = rootView.findViewById(R.id.default_display_view);
        eventLoadingSpinner = rootView.findViewById(R.id.event_loading);
        countrySpinner = rootView.findViewById(R.id.country_selector);
        mapPopulatingSpinner = rootView.findViewById(R.id.map_populating);
        helpContactLayout = rootView.findViewById(R.id.help_contact);
        cpuLayout = rootView.findViewById(R.id.cpu);
        aboutLayout = rootView.findViewById(R.id.about);

        // The returned view becomes the fragment's root, and onActivityCreated runs after this
        // method returns.
        return rootView;
    }
}
