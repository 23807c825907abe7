package belvitra.localizer;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belvitra.localizer.activities.InitActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: InitActivity with the API stand-in, as the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Made anew for each test; its constructor also empties the app's download folder and resets
     * the map screen's static flags, so one test's state does not reach the next.
     */
    private ApiStandIn api;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        // the user grants what the app asks for on its first start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        // Besides stopping the server, this clears the apistub.version_code system property.
        api.stop();
    }

    @Test
    public void firstLaunchChoosesCountryCreatesUserAndShowsTheList() throws Exception {
        int seller = api.signedUpUser(1, "seller@example.org", "password1", "Seller");
        api.call("add_small_ad_", "user_id", String.valueOf(seller), "type", "sale_ad", "description", "Bicycle for sale", "telephone", "+237600000000");

        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        SharedPreferences app = init.getSharedPreferences("app_informations", 0);
        // InitActivity's setup has already stored the default display setting by the time setup()
        // returns.
        assertEquals("list_view", app.getString("default_display_view_setting", ""));
        ViewListActivityNew list = Screens.follow(init, ViewListActivityNew.class);

        // With no user stored yet, the list opens with the country chooser, so the test waits
        // until a dialog is showing.
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing(), 10000);
        System.out.println(Screens.describe(list));
        // By now the link table is stored under names from string resources; the sign-in link's
        // URL must end in its link name.
        assertTrue(app.getString(list.getString(R.string.sign_in_), "").endsWith("/sign_in_"));
        Dialog countries = Screens.latestDialog();
        ListView rows = countries.findViewById(R.id.countries);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Screens.latestDialog().findViewById(R.id.confirm_button).performClick();

        SharedPreferences user = list.getSharedPreferences("user_informations", 0);
        // The user id reads 0 until the app stores the new user's id after the country is
        // confirmed.
        Loopers.idleMainUntil(() -> user.getInt("user_id", 0) != 0, 10000);
        // "(1)" is the count of the single ad added at the start.
        Loopers.idleMainUntil(() -> Screens.texts(list.findViewById(R.id.small_ad_number_view)).contains("(1)"), 10000);
        list.findViewById(R.id.see_small_ads).performClick();
        Loopers.idleMainUntil(() -> Screens.texts(list.getWindow().getDecorView()).contains("Bicycle for sale"), 10000);
        System.out.println(Screens.describe(list));
    }

    @Test
    public void aFirstLaunchThatCannotReachTheServerOffersTheRetry() throws Exception {
        // The server is stopped before InitActivity starts, so its first request fails; the test
        // only waits for a dialog with a positive button.
        api.stop();
        Screens.follow(Robolectric.buildActivity(InitActivity.class).setup().get(), ViewListActivityNew.class);
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.positive_button) != null, 10000);
    }

    @Test
    public void aCountryListThatFailsOnFirstLaunchOffersTheRetryAtOnce() throws Exception {
        // Stores the link table but no user (id 0, country 0, no login), and leaves launch_state
        // unset, so the app still treats this as a first launch.
        api.storeFirstLaunch(0, 0, "", null, false);
        SharedPreferences app = RuntimeEnvironment.getApplication().getSharedPreferences("app_informations", 0);
        String countries = app.getString("get_countries_", "");
        app.edit().putString("get_countries_", "http://127.0.0.1:1/api/v1/get_countries_").commit();
        ViewListActivityNew list = Screens.follow(Robolectric.buildActivity(InitActivity.class).setup().get(), ViewListActivityNew.class);
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.positive_button) != null, 10000);
        // The real link is restored before the retry is pressed, so the retried request can
        // succeed.
        app.edit().putString("get_countries_", countries).commit();
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        // After the retry a snackbar with an action appears; pressing it must bring up the dialog
        // holding the countries list.
        Loopers.idleMainUntil(() -> list.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action) != null, 10000);
        list.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Loopers.idleMainUntil(() -> Screens.latestDialog().findViewById(R.id.countries) != null, 10000);
    }
}
