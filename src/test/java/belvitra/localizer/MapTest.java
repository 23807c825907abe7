/*
 * Exercises MapsActivity under Robolectric against a fresh ApiStandIn that is started before each
 * test and stopped after it. Each test seeds users and elements through the api, then openMap
 * writes the first-launch preferences and follows InitActivity until MapsActivity is reached. The
 * test then drives the screen with simulated GPS fixes and clicks, waiting on the main looper with
 * Loopers.idleMainUntil. The helpers share the map field, so a test must assign it before calling
 * mapView, markers, titles, marker or iconsSaved. storeElements must run before iconsSaved because
 * it fills placeIcon and jobIcon.
 */
package belvitra.localizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import belvitra.localizer.activities.ConversationsActivity;
import belvitra.localizer.activities.DashboardActivity;
import belvitra.localizer.activities.InitActivity;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.NotificationsActivity;
import belvitra.localizer.activities.OpportunityDetails;
import belvitra.localizer.activities.SearchActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;
import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen's jobs against the API stand-in and the map and location stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The limit passed to every Loopers.idleMainUntil call in this class.
     */
    private static final long WAIT = 15000;
    /**
     * Replaced for each test in startServer, so users and elements stored by one test are gone in
     * the next.
     */
    private ApiStandIn api;
    private MapsActivity map;
    /**
     * Icon names that the api returns for the first Cameroon place and the first Cameroon
     * opportunity; iconsSaved looks for files named after them with ".jpg" added.
     */
    private String placeIcon, jobIcon;

    @Before
    public void startServer() throws Exception {
        // A new api per test keeps stored users and elements from carrying over between tests.
        api = new ApiStandIn();
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void opensInTheMapViewAndGroupsItsPlacesOpportunitiesAndEventsByDistance() throws Exception {
        int owner = storeElements();
        // This Bar has no map icon and sits 0.0005° north and 0.0004° east of Chez Mama, close
        // enough for the two to share one group marker.
        api.put("add_location_", "user_id", String.valueOf(owner), "type", "Bar", "name", "Snack bar", "description", "Drinks", "country_en", "Cameroon",
                "location_latitude", "3.8485", "location_longitude", "11.5025");
        map = openMap(owner, "owner@example.org");
        // the icons come from the icon bases
        Loopers.idleMainUntil(this::iconsSaved, WAIT);
        // The fix lands near the opportunity at 3.8667, 11.5167.
        moveTo(3.8600, 11.5100);
        // near the user, the two places a few metres apart make one group; the rest of the user's country stands alone
        Loopers.idleMainUntil(() -> markers().size() == 3 && titles().size() == 2, WAIT);
        // Title fields are joined by "#-/-#", and the event title keeps an empty second field;
        // titles() in the message shows the actual titles if the check fails.
        assertTrue(titles().toString(), titles().containsAll(List.of("opportunity#-/-#Job", "event#-/-##-/-#Concert#-/-#Jazz night")));
    }

    @Test
    public void anInfoWindowOpensTheElementsDetails() throws Exception {
        // Without the Bar there is no group, so all three Cameroon elements get titled markers of
        // their own.
        map = openMap(storeElements(), "owner@example.org");
        Loopers.idleMainUntil(this::iconsSaved, WAIT);
        moveTo(3.8600, 11.5100);
        Loopers.idleMainUntil(() -> titles().size() == 3, WAIT);
        marker("opportunity#-/-#Job").performClick();
        // markers() reads child 1 as the marker layer, and child 2 of the MapView holds the info
        // window opened by the click.
        ViewGroup window = (ViewGroup) mapView().getChildAt(2);
        assertTrue(Screens.texts(window).containsAll(List.of("Job", "Cook wanted")));
        window.getChildAt(0).performClick();
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(OpportunityDetails.class.getName(), details.getComponent().getClassName());
        // Cook wanted is the only Cameroon opportunity stored, so the first entry the api lists
        // carries the id that the details screen must receive.
        assertEquals(api.call("load_opportunities_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id"),
                details.getIntExtra("id", 0));

        marker("location#-/-#Chez Mama#-/-#Grilled fish").performClick();
        // window still points at the view captured for the first marker, so this click works only
        // if the info window view at child 2 is reused for the next marker.
        window.getChildAt(0).performClick();
        assertEquals(LocationDetails.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesBetweenListAndMapBothWays() throws Exception {
        int user = api.signedUpUser(1, "me@example.org", "password1", "Me");
        ViewListActivityNew list = api.openList(user, 1, "Cameroon", "me@example.org", true);
        // In the list, the map button opens a menu dialog, and its first item leads to the map.
        button(list, R.string.map_view).performClick();
        ListView menu = Screens.find(Screens.topWindow(), ListView.class);
        menu.performItemClick(null, 0, 0);
        map = Screens.follow(list, MapsActivity.class);
        button(map, R.string.list_view).performClick();
        // A map opened from the list returns by finishing itself rather than starting another
        // list.
        assertTrue(map.isFinishing());

        // Starting at the map checks the other direction: the list it opens must also finish on
        // its map button.
        map = openMap(user, "me@example.org");
        button(map, R.string.list_view).performClick();
        list = Screens.follow(map, ViewListActivityNew.class);
        button(list, R.string.map_view).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void turnsLocationOnFromTheGpsBanner() throws Exception {
        int owner = storeElements();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // GPS is turned off before the map opens, so the map raises its location dialog on start.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        map = openMap(owner, "owner@example.org");
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing(), WAIT);
        // Declining the dialog leaves the GPS banner visible.
        Screens.latestDialog().findViewById(R.id.negative_button).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.gps_state_layout).getVisibility());

        map.findViewById(R.id.gps_state_layout).performClick();
        Loopers.idleMainUntil(() -> shadowOf(map).peekNextStartedActivityForResult() != null, WAIT);
        Intent settings = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // the user turns location on in the settings screen and comes back
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is enabled before the result arrives, so the map sees GPS on and hides the
        // banner.
        shadowOf(map).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(View.GONE, map.findViewById(R.id.gps_state_layout).getVisibility());
        // the map now follows the phone's position
        moveTo(3.8600, 11.5100);
        // Reads MapsActivity's private GoogleMap field named "map" to check where the camera
        // points.
        GoogleMap google = ReflectionHelpers.getField(map, "map");
        // The camera target must equal the simulated fix exactly; 3.8600 and 3.86 are the same
        // double.
        Loopers.idleMainUntil(() -> google.getCameraPosition().target.latitude == 3.86 && google.getCameraPosition().target.longitude == 11.51, WAIT);
    }

    @Test
    public void signsInFromTheMapsDialogAndGoesOnToAddAnEvent() throws Exception {
        int account = api.signedUpUser(1, "member@example.org", "password9", "Member");
        // The id of the anonymous user comes from the first object of the array that
        // create_new_user_ returns.
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        // A null login opens the map as a user who is not signed in.
        map = openMap(anonymous, null);
        map.findViewById(R.id.fab_add).performClick();
        clickText(map.findViewById(R.id.add_layout), map.getString(R.string.add_event));
        // For a user who is not signed in, Add event shows a sign-in dialog instead of starting
        // AddEventActivity.
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.sign_in_form).getVisibility() == View.VISIBLE, WAIT);
        Dialog login = Screens.latestDialog();
        EditText email = login.findViewById(R.id.email), password = login.findViewById(R.id.password);
        email.setText("member@example.org");
        password.setText("wrongpass1");
        login.findViewById(R.id.sign_in_button).performClick();
        // A wrong password puts an error on the password field and keeps the dialog open.
        Loopers.idleMainUntil(() -> password.getError() != null, WAIT);
        assertTrue(login.isShowing());

        password.setText("password9");
        login.findViewById(R.id.sign_in_button).performClick();
        Loopers.idleMainUntil(() -> !login.isShowing(), WAIT);
        SharedPreferences user = map.getSharedPreferences("user_informations", 0);
        assertEquals(account, user.getInt("user_id", 0));
        assertEquals("member@example.org", user.getString("user_login", ""));
        // The default equals the real password, so the check also fails when no password was
        // stored at all.
        assertFalse(user.getString("user_password", "password9").contains("password9"));
        // After sign-in the map goes on to start the event screen for a result.
        Intent add = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(AddEventActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("simple_event", add.getStringExtra("type_of_added_event"));
    }

    @Test
    public void theAddMenuDashboardSearchMessagesAndNotificationsOpenTheirScreens() throws Exception {
        map = openMap(api.signedUpUser(1, "me@example.org", "password1", "Me"), "me@example.org");
        // Each row pairs an add-menu label resource with the activity that its entry must start.
        Object[][] entries = {{R.string.add_event, AddEventActivity.class}, {R.string.add_location, AddLocationActivity.class},
                {R.string.add_opportunity, AddOpportunityActivity.class}, {R.string.add_online_shop, AddOnlineShopActivity.class},
                {R.string.add_small_ad, AddTalvaTecActivity.class}};
        for (Object[] e : entries) {
            // The add menu is opened again on every pass before its entry is clicked.
            map.findViewById(R.id.fab_add).performClick();
            clickText(map.findViewById(R.id.add_layout), map.getString((Integer) e[0]));
            assertEquals(((Class<?>) e[1]).getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        }
        // dashboard and extras are paired by index, so both arrays must keep the same length and
        // order.
        int[] dashboard = {R.id.my_events, R.id.my_locations, R.id.my_opportunities, R.id.my_online_shops, R.id.my_small_ads, R.id.my_calendar,
                R.id.my_favorites_locations, R.id.my_notes, R.id.my_favorites_online_shop, R.id.my_account, R.id.settings};
        String[] extras = {"my_events", "my_places", "my_opportunities", "my_online_shops", "my_small_ads", "my_diary", "my_favorites_places",
                "my_notes", "my_favories_onlie_shops", "my_account", "settings"};
        for (int i = 0; i < dashboard.length; i++) {
            // The Dashboard button is found by its content description and reopened on each pass.
            button(map, "Dashboard").performClick();
            map.findViewById(dashboard[i]).performClick();
            Intent next = shadowOf(map).getNextStartedActivity();
            assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(extras[i], next.getStringExtra("extra"));
        }
        map.findViewById(R.id.search).performClick();
        // Searching by Places must start SearchActivity with the category "place".
        clickText(map.findViewById(R.id.search_layout), "Places");
        Intent search = shadowOf(map).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("place", search.getStringExtra("category_of_element"));
        button(map, map.getString(R.string.my_messages)).performClick();
        assertEquals(ConversationsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        button(map, "Notifications").performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionOfTheAppShowsTheForcedUpdateNotice() throws Exception {
        System.setProperty("apistub.version_code", "529");
        SharedPreferences app = RuntimeEnvironment.getApplication().getSharedPreferences("app_informations", 0);
        // The flag is set before the map opens, and the wait below expects the map to reset it to
        // false.
        app.edit().putBoolean("version_available", true).commit();
        map = openMap(api.signedUpUser(1, "me@example.org", "password1", "Me"), "me@example.org");
        // the notice comes with a fresh link table
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing() && !app.getBoolean("version_available", true), WAIT);
        Dialog notice = Screens.latestDialog();
        assertTrue(Screens.texts(notice.getWindow().getDecorView()).contains(map.getString(R.string.app_expiried_notice)));
        // A notice that cannot be cancelled leaves the download button as the only way out.
        assertFalse(shadowOf(notice).isCancelable());
        notice.findViewById(R.id.positive_button).performClick();
        Intent download = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download opens as an ACTION_VIEW intent on a URL ending in "/app.apk".
        assertTrue(download.getDataString().endsWith("/app.apk"));
    }

    /** A place and an opportunity with their own map icons and an event in Cameroon, and a place in France; returns their author. */
    private int storeElements() throws Exception {
        int owner = api.signedUpUser(1, "owner@example.org", "password1", "Owner");
        String o = String.valueOf(owner);
        // Only this place and the opportunity below are sent with a map_icon file; the event and
        // the France hotel carry none.
        api.putFiles("add_location_", new String[]{"user_id", o, "type", "Restaurant", "name", "Chez Mama", "description", "Grilled fish",
                "country_en", "Cameroon", "location_latitude", "3.8480", "location_longitude", "11.5021"}, "map_icon", ApiStandIn.jpeg());
        api.putFiles("add_opportunity_", new String[]{"user_id", o, "type", "Job", "name", "Cook wanted", "description", "Full time", "country_en", "Cameroon",
                "location_latitude", "3.8667", "location_longitude", "11.5167"}, "map_icon", ApiStandIn.jpeg());
        api.put("add_event_", "user_id", o, "type", "Concert", "name", "Jazz night", "start_date", "2099-03-01 20:00:00", "end_date", "end_date_undefinite",
                "country_en", "Cameroon", "location_latitude", "3.8700", "location_longitude", "11.4900");
        api.put("add_location_", "user_id", o, "type", "Hotel", "name", "Hotel du Louvre", "description", "Rooms", "country_en", "France",
                "location_latitude", "48.8630", "location_longitude", "2.3350");
        // Read before any test adds its Bar, so the first Cameroon place is Chez Mama.
        placeIcon = api.call("load_places_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getString("map_icon");
        jobIcon = api.call("load_opportunities_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getString("map_icon");
        return owner;
    }

    /** Whether the map has saved the icons of the place and the opportunity. */
    private boolean iconsSaved() {
        // Both icon files must exist in the app's private files directory.
        return map.getFileStreamPath(placeIcon + ".jpg").exists() && map.getFileStreamPath(jobIcon + ".jpg").exists();
    }

    /** The app after its first launch with the map as its default view, started from InitActivity up to the map. */
    private MapsActivity openMap(int userId, String login) throws Exception {
        api.storeFirstLaunch(userId, 1, "Cameroon", login, true);
        // commit writes synchronously, so InitActivity reads these settings as soon as it is built
        // on the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_informations", 0).edit().putString("app_configured", "yes").putString("locale", "en")
                .putString("default_display_view_setting", "map_view").putString("country_selector_setting", "user_country")
                .putString("event_loading_setting", "nf").putString("map_populating_setting", "by_my_country").commit();
        // setup runs the InitActivity lifecycle up to resume, and Screens.follow goes through the
        // activities it starts until MapsActivity is reached.
        return Screens.follow(Robolectric.buildActivity(InitActivity.class).setup().get(), MapsActivity.class);
    }

    /** The phone's position, as its GPS reports it. */
    private void moveTo(double latitude, double longitude) {
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        // Gives the fix the current time as its timestamp.
        position.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands the fix to the listeners the map registered.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(position);
    }

    private MapView mapView() {
        // The first MapView in the map screen's window.
        return Screens.find(map.getWindow().getDecorView(), MapView.class);
    }

    /** The marker views on the map placeholder. */
    private List<View> markers() {
        // Child 1 of the MapView is the marker layer; a new list is built on each call, so callers
        // always see the current markers.
        ViewGroup layer = (ViewGroup) mapView().getChildAt(1);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < layer.getChildCount(); i++) out.add(layer.getChildAt(i));
        return out;
    }

    /** The titles of the markers of single elements. */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (View m : markers()) if (m.getContentDescription() != null) out.add(m.getContentDescription().toString());
        return out;
    }

    private View marker(String title) {
        // String.valueOf turns a missing description into "null", so a group marker never matches
        // a real title.
        for (View m : markers()) if (title.equals(String.valueOf(m.getContentDescription()))) return m;
        throw new AssertionError("no marker " + title + " in " + titles());
    }

    private static View button(Activity a, int description) {
        return button(a, a.getString(description));
    }

    private static View button(Activity a, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Views are matched by content description, not by visible text; found.get(0) throws when
        // nothing matches.
        a.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches the visible text under root and clicks the first view found; that throws when
        // nothing matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
