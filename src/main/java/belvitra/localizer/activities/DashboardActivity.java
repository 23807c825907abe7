/*
 * Shows one of several account-area fragments in R.id.container, chosen by the "extra" string of
 * the launching intent, and handles back navigation by screen name. Static fields are shared with
 * the fragments. currentScreen records the screen on display, three boolean flags mark settings
 * changes, and the static toolbar lets hideToolbar and showToolbar work without an activity
 * reference. onBackPressed maps currentScreen either to a parent fragment or to finishWithResult,
 * which reports the first change flag that is set to the caller.
 */
package belvitra.localizer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.account.AccountFragment;
import app.account.HelpContactFragment;
import app.account.MyCalendarFragment;
import app.account.MyEventsFragment;
import app.account.FavoriteShopsFragment;
import app.account.FavoritePlacesFragment;
import app.account.MyNotesFragment;
import app.account.MyOnlineShopsFragment;
import app.account.MyOpportunitiesFragment;
import app.account.MyPlacesFragment;
import app.account.MySmallAdsFragment;
import app.account.SettingsFragment;

import belvitra.localizer.R;

import java.util.Locale;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Static so fragments can toggle it through hideToolbar and showToolbar. It points at the
     * toolbar of the dashboard created most recently.
     */
    private static Toolbar toolbar;

    /**
     * Updated by showFragment and read by onBackPressed to pick the back target; finishWithResult
     * empties it.
     */
    public static String currentScreen = "";
    /**
     * finishWithResult checks these three flags in declaration order, and the first one set
     * decides the result message.
     */
    public static boolean localeChanged = false;
    public static boolean countrySelectorChanged = false;
    public static boolean countryChanged = false;

    /**
     * Does nothing when no dashboard has set the toolbar, or after onDestroy has cleared it.
     */
    public static void hideToolbar()
    {
        if (toolbar != null) {

            toolbar.setVisibility(View.GONE);
        }
    }

    public static void showToolbar()
    {
        if (toolbar != null) {

            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prf = this.getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        String currentLocale = prf.getString("locale", "");

        Configuration config = new Configuration();

        // Only "fr" and "en" override the resource locale, before the layout is loaded.
        switch (currentLocale) {

            case "fr" :

                config.locale = Locale.FRENCH;

                getResources().updateConfiguration(config, null);

                break;

            case "en" :

                config.locale = Locale.ENGLISH;

                getResources().updateConfiguration(config, null);

                break;
        }

        setContentView(R.layout.activity_dashboard);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String extra = getIntent().getStringExtra("extra");

        // Each known extra opens the matching fragment, using that same string as its screen key.
        // Any other value leaves the container empty and currentScreen unchanged.
        switch (extra) {

            case "my_account" :

                showFragment(new AccountFragment(), "my_account");

                break;

            case "settings" :

                showFragment(new SettingsFragment(), "settings");

                break;

            case "my_favories_onlie_shops" :

                showFragment(new FavoriteShopsFragment(), "my_favories_onlie_shops");

                break;

            case "my_opportunities" :

                showFragment(new MyOpportunitiesFragment(), "my_opportunities");

                break;

            case "my_small_ads" :

                showFragment(new MySmallAdsFragment(), "my_small_ads");

                break;

            case "my_notes" :

                showFragment(new MyNotesFragment(), "my_notes");

                break;

            case "my_diary" :

                showFragment(new MyCalendarFragment(), "my_diary");

                break;

            case "my_online_shops" :

                showFragment(new MyOnlineShopsFragment(), "my_online_shops");

                break;

            case "my_places" :

                showFragment(new MyPlacesFragment(), "my_places");

                break;

            case "my_favorites_places" :

                showFragment(new FavoritePlacesFragment(), "my_favorites_places");

                break;

            case "my_events" :

                showFragment(new MyEventsFragment(), "my_events");

                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Clears the static reference only if it still points at this activity's toolbar. A newer
        // dashboard's toolbar is kept, and a destroyed view is not held.
        if (toolbar != null && toolbar == findViewById(R.id.toolbar)) {

            toolbar = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces whatever fragment is in the container, with slide animations. A null fragmentName
     * keeps the previous screen key.
     */
    public void showFragment(Fragment fragment, String fragmentName)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.container, fragment);

        transaction.commit();

        if (fragmentName != null) {

            currentScreen = fragmentName;
        }
    }

    public void finishWithResult()
    {

        // Reset first so the next dashboard does not start with a leftover screen key.
        currentScreen = "";

        // Only the first flag set is reported. Example: with both localeChanged and countryChanged
        // true, the caller gets "locale_changed". The flags are not cleared here.
        if (localeChanged) {

            Intent intent = new Intent();

            intent.putExtra("message", "locale_changed");

            setResult(RESULT_OK, intent);

            finish();

        } else if (countrySelectorChanged) {

            Intent intent = new Intent();

            intent.putExtra("message", "country_selector_changed");

            setResult(RESULT_OK, intent);

            finish();

        } else if (countryChanged) {

            Intent intent = new Intent();

            intent.putExtra("message", "country_changed");

            setResult(RESULT_OK, intent);

            finish();

        } else {

            // With no change to report, this is a plain back that finishes without setting a
            // result.
            super.onBackPressed();
        }
    }

    public void showAccountFragment()
    {
        showFragment(new AccountFragment(), "my_account");
    }

    public void showSettingsFragment()
    {
        showFragment(new SettingsFragment(), "settings");
    }

    @Override
    public void onBackPressed()
    {
        // Top-level screens finish the activity, account sub-screens return to the account
        // fragment, and help or "cpu" return to settings. "faq" returns to help contact. Any other
        // name, including an empty one, leaves the back press with no effect.
        switch (currentScreen) {

            case "my_events" :
            case "my_places" :
            case "my_small_ads" :
            case "my_diary" :
            case "my_notes" :
            case "my_online_shops" :
            case "my_favorites_places" :
            case "my_opportunities" :
            case "my_favories_onlie_shops" :
            case "settings" :
            case "my_account" :
            case "dashboard_menu" :

                finishWithResult();

                break;

            case "account_change_identity" :
            case "account_change_password" :
            case "account_change_email_step1" :
            case "account_change_avatar" :
            case "account_change_photo" :
            case "account_change_country" :
            case "my_wallet" :

                showAccountFragment();

                break;

            case "menu_help_contact" :
            case "cpu" :

                showSettingsFragment();

                break;

            case "faq" :

                showFragment(new HelpContactFragment(), "menu_help_contact");

                break;

            case "about" :

                showSettingsFragment();

                // Makes the shared toolbar visible again when leaving "about".
                showToolbar();

                break;
        }
    }
}
