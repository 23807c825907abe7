/*
 * Exercises SearchActivity, reached from the list screen of user me in Cameroon, over content that
 * add posts to the server on behalf of seller. openSearch opens the list, clicks its search button
 * or a menu entry, follows to SearchActivity and waits until the search field is enabled;
 * searchFor types the text and presses search, and each test then waits for the recycler views to
 * fill. Two tests point API links stored in the app_informations preferences at failing addresses
 * to check how the screen recovers.
 */
package belvitra.localizer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import belvitra.localizer.activities.EventDetails;
import belvitra.localizer.activities.SearchActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J42–J43: quick and filtered search from the list's search button, over what the stand-in stores. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final long WAIT = 15000;
    private ApiStandIn api;
    /**
     * seller owns the content added through add; me is the user who searches.
     */
    private int me, seller;
    private SearchActivity search;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        me = api.signedUpUser(1, "me@example.org", "password1", "Me");
        seller = api.signedUpUser(1, "seller@example.org", "password1", "Seller");
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void quickSearchShowsMatchesOfEveryCategoryInTheUsersCountryAndOpensOne() throws Exception {
        // Of these four, only Jazz night and Jazz bar are both in Cameroon and contain jazz; the
        // France event and the hotel must not appear.
        add("add_event_", "type", "Concert", "name", "Jazz night", "start_date", "2027-03-01 20:00:00", "end_date", "end_date_undefinite", "country_en", "Cameroon");
        add("add_location_", "type", "Restaurant", "name", "Jazz bar", "description", "Cocktails", "country_en", "Cameroon");
        add("add_event_", "type", "Concert", "name", "Jazz in Paris", "start_date", "2027-03-02 20:00:00", "end_date", "end_date_undefinite", "country_en", "France");
        add("add_location_", "type", "Hotel", "name", "Hotel Bel Air", "description", "Rooms", "country_en", "Cameroon");
        openSearch();

        searchFor("jazz");
        RecyclerView events = search.findViewById(R.id.horiz_event_recycler_view), places = search.findViewById(R.id.horiz_place_recycler_view);
        // One matching event row and one matching place row.
        Loopers.idleMainUntil(() -> events.getChildCount() == 1 && places.getChildCount() == 1, WAIT);
        assertTrue(Screens.texts(events).contains("Jazz night"));
        assertTrue(Screens.texts(places).contains("Jazz bar"));
        // No shop matches, so the shop row stays hidden.
        assertEquals(View.GONE, search.findViewById(R.id.horizontal_shop_area).getVisibility());

        events.getChildAt(0).performClick();
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals(EventDetails.class.getName(), details.getComponent().getClassName());
        // Jazz night is the only event listed for Cameroon, so its id is the first one.
        assertEquals(firstId("load_events_list_"), details.getIntExtra("id", 0));
    }

    @Test
    public void emptySearchTextIsRefused() throws Exception {
        openSearch();
        // Whitespace-only text counts as empty and puts an error on the field.
        searchFor("  ");
        assertNotNull(((EditText) search.findViewById(R.id.to_search)).getError());
    }

    @Test
    public void filteredSearchByCategoryAndCountryPagesOnScrollAndSearchesThoroughly() throws Exception {
        // Eleven places match jazz by name and Chez Mama only by its description, which lets the
        // ordinary and thorough searches be told apart.
        for (int i = 1; i <= 11; i++) add("add_location_", "type", "Restaurant", "name", "Jazz club " + i, "description", "Live music", "country_en", "Cameroon");
        add("add_location_", "type", "Restaurant", "name", "Chez Mama", "description", "Jazz on Fridays", "country_en", "Cameroon");
        add("add_event_", "type", "Concert", "name", "Jazz night", "start_date", "2027-03-01 20:00:00", "end_date", "end_date_undefinite", "country_en", "Cameroon");
        // Opening through the Places menu entry preselects position 1 of the type filter.
        openSearch("Places", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, ((Spinner) search.findViewById(R.id.type_filter)).getSelectedItemPosition());
        search.findViewById(R.id.filter).performClick();
        // Three categories mean the category list has arrived from the server.
        Loopers.idleMainUntil(() -> ((Spinner) search.findViewById(R.id.category_filter)).getCount() == 3, WAIT);

        searchFor("jazz");
        RecyclerView results = search.findViewById(R.id.recycler_view);
        // The first page holds 10 of the 11 name matches; scrolling to the end loads the 11th.
        Loopers.idleMainUntil(() -> results.getAdapter().getItemCount() == 10, WAIT);
        NestedScrollView scroller = search.findViewById(R.id.scroll_master);
        scrollToEnd(scroller);
        Loopers.idleMainUntil(() -> results.getAdapter().getItemCount() == 11, WAIT);

        // A thorough search starts again from the first page, and its second page also brings Chez
        // Mama, giving 12.
        search.findViewById(R.id.make_thorough_search).performClick();
        Loopers.idleMainUntil(() -> results.getAdapter().getItemCount() == 10, WAIT);
        scrollToEnd(scroller);
        Loopers.idleMainUntil(() -> results.getAdapter().getItemCount() == 12, WAIT);
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void zoneSearchTakesThePositionAndKeepsPlacesWithinTheDistance() throws Exception {
        // Static fields of the shadow registered by @Config, set before the screen opens.
        GeocoderStandIn.english = "Cameroon";
        GeocoderStandIn.french = "Cameroun";
        // Jazz bar lies a few hundredths of a degree from the simulated position and Jazz cave
        // about two degrees away, so only Jazz bar should be kept.
        add("add_location_", "type", "Restaurant", "name", "Jazz bar", "description", "Cocktails", "country_en", "Cameroon",
                "location_latitude", "3.87", "location_longitude", "11.52");
        add("add_location_", "type", "Restaurant", "name", "Jazz cave", "description", "Cellar", "country_en", "Cameroon",
                "location_latitude", "4.05", "location_longitude", "9.70");
        openSearch();
        search.findViewById(R.id.filter).performClick();
        ((Spinner) search.findViewById(R.id.type_filter)).setSelection(1);
        // The zone button asks for the position, which simulateLocation then delivers; around_me
        // is marked selected once it has arrived.
        search.findViewById(R.id.zone).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.86);
        here.setLongitude(11.50);
        shadowOf((LocationManager) search.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Loopers.idleMainUntil(() -> "selected".contentEquals(search.findViewById(R.id.around_me).getContentDescription()), WAIT);

        searchFor("jazz");
        RecyclerView results = search.findViewById(R.id.recycler_view);
        Loopers.idleMainUntil(() -> results.getAdapter().getItemCount() == 1, WAIT);
        assertTrue(Screens.texts(results).contains("Jazz bar"));
    }

    @Test
    public void ownSmallAdFoundIsDeletedFromItsMenu() throws Exception {
        // me's own ad, which gets a delete menu, and a second matching ad from seller.
        api.put("add_small_ad_", "user_id", String.valueOf(me), "type", "sale_ad", "description", "Bicycle for sale", "telephone", "1");
        add("add_small_ad_", "type", "sale_ad", "description", "Bicycle pump", "telephone", "2");
        openSearch();
        search.findViewById(R.id.filter).performClick();
        ((Spinner) search.findViewById(R.id.type_filter)).setSelection(5);
        searchFor("bicycle");
        RecyclerView results = search.findViewById(R.id.recycler_view);
        // The rows must also be laid out, because deleteFirstResult reads getChildAt(0).
        Loopers.idleMainUntil(() -> results.getAdapter().getItemCount() == 2 && results.getChildCount() > 0, WAIT);

        // The real delete link is kept so it can be put back after the failing attempt.
        String link = search.getSharedPreferences("app_informations", 0).getString("delete_small_ad_", "");
        // Pointing the delete at a call the server lacks makes the first attempt fail, and the ad
        // must still be shown afterwards.
        search.getSharedPreferences("app_informations", 0).edit().putString("delete_small_ad_", api.base + "/no_such_call_").commit();
        deleteFirstResult(results);
        // The progress dialog is taken before waiting, so the wait follows that same dialog until
        // it closes.
        android.app.Dialog progress = Screens.latestDialog();
        Loopers.idleMainUntil(() -> !progress.isShowing(), WAIT);
        assertTrue(Screens.texts(results).contains("Bicycle for sale"));
        search.getSharedPreferences("app_informations", 0).edit().putString("delete_small_ad_", link).commit();
        deleteFirstResult(results);
        Loopers.idleMainUntil(() -> results.getAdapter().getItemCount() == 1 && Screens.texts(results).contains("Bicycle pump"), WAIT);
        // The server side must also have lost the ad, not only the screen.
        JSONArray left = api.call("load_small_ads_list_", "user_id", String.valueOf(me), "start_id", "0");
        assertEquals(1, left.length());
        assertFalse(left.toString().contains("Bicycle for sale"));
    }

    @Test
    public void aCountryListThatLosesItsConnectionGivesTheInputsBack() throws Exception {
        ViewListActivityNew list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        // A country-list address that cannot be reached makes the country request fail.
        list.getSharedPreferences("app_informations", 0).edit().putString("get_countries_", "http://127.0.0.1:1/api/v1/get_countries_").commit();
        MessagingTest.click(list, "Search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        search = Screens.follow(list, SearchActivity.class);
        // Once the failure is handled, the search button and field are enabled again, the loader
        // is hidden and an error toast is shown.
        Loopers.idleMainUntil(() -> search.findViewById(R.id.search).isEnabled(), WAIT);
        assertTrue(search.findViewById(R.id.to_search).isEnabled());
        assertEquals(View.GONE, search.findViewById(R.id.loading).getVisibility());
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        search.findViewById(R.id.filter).performClick();
        searchFor("jazz");
        // The filter panel and the search button still work after the failure.
        assertTrue(search.findViewById(R.id.search).isEnabled());
    }

    /** The first result's menu, "Delete", then the confirmation's positive button. */
    private void deleteFirstResult(RecyclerView results) throws Exception {
        // The first row is my own ad, whose menu offers Delete; the popup must be shown before its
        // list can be clicked.
        results.getChildAt(0).findViewById(R.id.menu_ad).performClick();
        Loopers.idleMainUntil(() -> Screens.texts(Screens.topWindow()).contains("Delete"), WAIT);
        Screens.find(Screens.topWindow(), ListView.class).performItemClick(null, 1, 1);
        // The confirmation is built asynchronously, so wait until its positive button exists.
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.positive_button) != null, WAIT);
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
    }

    private void openSearch() throws Exception {
        openSearch("Search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    }

    /** The list, then its search button or an entry of its search menu. */
    private void openSearch(String view, int by) throws Exception {
        ViewListActivityNew list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        MessagingTest.click(list, view, by);
        search = Screens.follow(list, SearchActivity.class);
        Loopers.idleMainUntil(() -> search.findViewById(R.id.to_search).isEnabled(), WAIT);
    }

    private static void scrollToEnd(NestedScrollView scroller) {
        // Going to the top first makes the second scrollTo a real change, so the scroll listener
        // that loads the next page fires even when the view is already at its end.
        scroller.scrollTo(0, 0);
        scroller.scrollTo(0, scroller.getChildAt(0).getHeight());
    }

    private void searchFor(String text) {
        ((EditText) search.findViewById(R.id.to_search)).setText(text);
        search.findViewById(R.id.search).performClick();
    }

    private void add(String call, String... keyValues) throws Exception {
        // Prepends user_id set to seller, so every added item belongs to seller.
        String[] all = new String[keyValues.length + 2];
        all[0] = "user_id";
        all[1] = String.valueOf(seller);
        System.arraycopy(keyValues, 0, all, 2, keyValues.length);
        api.put(call, all);
    }

    private int firstId(String listCall) throws Exception {
        // Id of the first item a list call returns for Cameroon.
        return api.call(listCall, "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
    }
}
