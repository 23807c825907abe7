package belvitra.localizer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import belvitra.localizer.activities.DashboardActivity;
import belvitra.localizer.activities.EventDetails;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.OnlineShopDetails;
import belvitra.localizer.activities.OpportunityDetails;
import belvitra.localizer.activities.ViewListActivityNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the main list's dashboard menu (my lists, account, wallet, settings, help), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final long WAIT = 15000;
    private ApiStandIn api;
    private int me, other;
    private ViewListActivityNew list;
    private DashboardActivity dashboard;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        me = api.signedUpUser(1, "me@example.org", "password1", "Me");
        other = api.signedUpUser(1, "other@example.org", "password2", "Other");
    }

    @After
    public void stopServer() {
        api.stop();
    }

    // ------------------------------------------------------------------ my lists (LST-01..LST-09)

    @Test
    public void myEventsListsMineAndARowOpensItsDetails() throws Exception {
        add(me, "add_event_", "Jazz night");
        add(other, "add_event_", "Book fair");
        assertListOpens(R.id.my_events, R.id.event_recycler_view, "Jazz night", "Book fair", EventDetails.class, id("event", "Jazz night"));
    }

    @Test
    public void myEventsLoadsTheNextPageOnScroll() throws Exception {
        for (int i = 1; i <= 11; i++) add(me, "add_event_", "Event " + i);
        open(R.id.my_events);
        RecyclerView rows = dashboard.findViewById(R.id.event_recycler_view);
        Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 10, WAIT);
        rows.scrollToPosition(9);
        Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 11, WAIT);
    }

    @Test
    public void myCalendarListsTheEventsISaved() throws Exception {
        add(other, "add_event_", "Jazz night");
        add(other, "add_event_", "Book fair");
        api.server.saved.add(me + "/event/" + id("event", "Book fair"));
        assertListOpens(R.id.my_calendar, R.id.event_recycler_view, "Book fair", "Jazz night", EventDetails.class, id("event", "Book fair"));
    }

    @Test
    public void myPlacesListsMine() throws Exception {
        add(me, "add_location_", "Chez Mama");
        add(other, "add_location_", "Hotel Bel Air");
        assertListOpens(R.id.my_locations, R.id.place_recycler_view, "Chez Mama", "Hotel Bel Air", LocationDetails.class, id("location", "Chez Mama"));
    }

    @Test
    public void myFavouritePlacesListsThePlacesISaved() throws Exception {
        add(other, "add_location_", "Chez Mama");
        add(other, "add_location_", "Hotel Bel Air");
        api.server.saved.add(me + "/location/" + id("location", "Hotel Bel Air"));
        assertListOpens(R.id.my_favorites_locations, R.id.place_recycler_view, "Hotel Bel Air", "Chez Mama", LocationDetails.class, id("location", "Hotel Bel Air"));
    }

    @Test
    public void myOpportunitiesListsMine() throws Exception {
        add(me, "add_opportunity_", "Cook wanted");
        add(other, "add_opportunity_", "Driver wanted");
        assertListOpens(R.id.my_opportunities, R.id.opportunity_recycler_view, "Cook wanted", "Driver wanted", OpportunityDetails.class, id("opportunity", "Cook wanted"));
    }

    @Test
    public void myNotesListTheOpportunitiesISaved() throws Exception {
        add(other, "add_opportunity_", "Cook wanted");
        add(other, "add_opportunity_", "Driver wanted");
        api.server.saved.add(me + "/opportunity/" + id("opportunity", "Driver wanted"));
        assertListOpens(R.id.my_notes, R.id.opportunity_recycler_view, "Driver wanted", "Cook wanted", OpportunityDetails.class, id("opportunity", "Driver wanted"));
    }

    @Test
    public void myOnlineShopsListsMine() throws Exception {
        add(me, "add_online_shop_", "Wax Shop");
        add(other, "add_online_shop_", "Phone Shop");
        assertListOpens(R.id.my_online_shops, R.id.online_shop_recycler_view, "Wax Shop", "Phone Shop", OnlineShopDetails.class, id("online_shop", "Wax Shop"));
    }

    @Test
    public void myFavouriteOnlineShopsListsTheShopsISaved() throws Exception {
        add(other, "add_online_shop_", "Wax Shop");
        add(other, "add_online_shop_", "Phone Shop");
        api.server.saved.add(me + "/online_shop/" + id("online_shop", "Phone Shop"));
        assertListOpens(R.id.my_favorites_online_shop, R.id.online_shop_recycler_view, "Phone Shop", "Wax Shop", OnlineShopDetails.class, id("online_shop", "Phone Shop"));
    }

    @Test
    public void mySmallAdsListsMine() throws Exception {
        api.put("add_small_ad_", "user_id", String.valueOf(me), "type", "sale_ad", "description", "Old sofa", "telephone", "1");
        api.put("add_small_ad_", "user_id", String.valueOf(other), "type", "sale_ad", "description", "Old radio", "telephone", "2");
        open(R.id.my_small_ads);
        Loopers.idleMainUntil(() -> shows(R.id.small_ad_recycler_view, "Old sofa"), WAIT);
        assertFalse(shows(R.id.small_ad_recycler_view, "Old radio"));
    }

    @Test
    public void myListsAskASignedOutUserToSignIn() throws Exception {
        list = api.openList(me, 1, "Cameroon", null, true);
        menu(R.id.my_events);
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.sign_in_button) != null, WAIT);
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    /** The list opened from the dashboard menu shows mine and not theirs; a row opens its details with its id. */
    private void assertListOpens(int menuRow, int recycler, String mine, String theirs, Class<? extends Activity> details, int id) throws Exception {
        open(menuRow);
        Loopers.idleMainUntil(() -> shows(recycler, mine), WAIT);
        assertFalse(shows(recycler, theirs));
        RecyclerView rows = dashboard.findViewById(recycler);
        rows.getChildAt(0).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(details.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("id", 0));
    }

    /** Signed in, the main list, then the dashboard menu's row: the DashboardActivity it starts. */
    private void open(int menuRow) throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        menu(menuRow);
        dashboard = Screens.follow(list, DashboardActivity.class);
    }

    private void menu(int menuRow) {
        ArrayList<View> buttons = new ArrayList<>();
        list.getWindow().getDecorView().findViewsWithText(buttons, "Dashboard", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.dashboard_panel).getVisibility());
        list.findViewById(menuRow).performClick();
    }

    private void add(int user, String call, String name) throws Exception {
        api.put(call, "user_id", String.valueOf(user), "type", "Other", "name", name, "description", name, "start_date", "2027-03-01 20:00:00",
                "end_date", "end_date_undefinite", "country_en", "Cameroon");
    }

    private int id(String category, String name) throws Exception {
        String call = category.equals("event") ? "events" : category.equals("location") ? "places" : category.equals("opportunity") ? "opportunities" : "online_shops";
        org.json.JSONArray all = api.call("load_" + call + "_list_", "user_id", "0", "country", "Cameroon", "start_id", "0");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i).getInt("id");
        throw new AssertionError(name);
    }

    private boolean shows(int view, String text) {
        return Screens.texts(dashboard.findViewById(view)).contains(text);
    }
}
