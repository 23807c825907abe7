package belvitra.localizer;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.ViewListActivityNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main list's jobs, for a user who has launched the app before, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {
    private static final long WAIT = 15000;
    private ApiStandIn api;
    /**
     * Assigned by each test from openList and read by the helpers text, shows, firstRow,
     * pullToRefresh and chooseLocality.
     */
    private ViewListActivityNew list;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void eachCategoryShowsItsCountAndItsItem() throws Exception {
        // The seller publishes one record per tab, and a different user views them below, so each
        // count is 1.
        int seller = api.signedUpUser(1, "seller@example.org", "password1", "Seller");
        String s = String.valueOf(seller);
        api.put("add_event_", "user_id", s, "type", "Concert", "name", "Jazz night", "start_date", "2027-03-01 20:00:00", "end_date", "end_date_undefinite", "country_en", "Cameroon");
        api.put("add_location_", "user_id", s, "type", "Restaurant", "name", "Chez Mama", "description", "Grilled fish", "country_en", "Cameroon");
        api.put("add_opportunity_", "user_id", s, "type", "Job", "name", "Cook wanted", "description", "Full time", "country_en", "Cameroon");
        api.put("add_online_shop_", "user_id", s, "type", "Clothing", "name", "Wax Shop", "description", "Fabrics");
        // A product needs its shop's id, so the shop is read back from the shop list before the
        // product is added.
        int shop = firstId("load_online_shops_list_", "Cameroon");
        api.put("add_product_", "id", String.valueOf(shop), "user_id", s, "name", "Wax fabric", "description", "6 yards", "price", "5000", "currency", "XAF");
        api.put("add_small_ad_", "user_id", s, "type", "sale_ad", "description", "Bicycle for sale", "telephone", "+237600000000");

        list = api.openList(api.signedUpUser(1, "viewer@example.org", "password2", "Viewer"), 1, "Cameroon", "viewer@example.org", true);
        int[] counts = {R.id.event_number_view, R.id.place_number_view, R.id.opportunity_number_view, R.id.online_shop_number_view, R.id.small_ad_number_view};
        // Five counters are polled; the products tab has no counter in this array.
        for (int id : counts) Loopers.idleMainUntil(() -> text(id).equals("(1)"), WAIT);

        // Each row holds the tab's button, the layout that must become visible, and the recycler
        // that holds the item; items follows the same order.
        int[][] tabs = {{R.id.see_events, R.id.layout1, R.id.event_recycler_view}, {R.id.see_places, R.id.layout2, R.id.place_recycler_view},
                {R.id.see_opportunities, R.id.layout3, R.id.opportunity_recycler_view}, {R.id.see_online_shops, R.id.layout4, R.id.online_shop_recycler_view},
                {R.id.see_products, R.id.layout5, R.id.online_product_recycler_view}, {R.id.see_small_ads, R.id.layout6, R.id.small_ad_recycler_view}};
        String[] items = {"Jazz night", "Chez Mama", "Cook wanted", "Wax Shop", "Wax fabric", "Bicycle for sale"};
        for (int i = 0; i < tabs.length; i++) {
            list.findViewById(tabs[i][0]).performClick();
            Loopers.idleMainUntil(() -> true, 100);
            assertEquals(View.VISIBLE, list.findViewById(tabs[i][1]).getVisibility());
            // Opening a tab hides the previous tab's recycler, so tabs replace each other rather
            // than stack.
            if (i > 0) assertFalse(list.findViewById(tabs[i - 1][2]).isShown());
            assertTrue(items[i], Screens.texts(list.findViewById(tabs[i][2])).contains(items[i]));
        }
    }

    @Test
    public void filtersByCountryFromTheFlagAndBySmallAdType() throws Exception {
        // Country id 1 is Cameroon; id 2 is the country that the sign-in test reads back as
        // France. This gives two ads in Cameroon and one sale elsewhere.
        int cameroon = api.signedUpUser(1, "a@example.org", "password1", "A");
        int france = api.signedUpUser(2, "b@example.org", "password1", "B");
        api.put("add_small_ad_", "user_id", String.valueOf(cameroon), "type", "sale_ad", "description", "Yaounde flat", "telephone", "1");
        api.put("add_small_ad_", "user_id", String.valueOf(cameroon), "type", "purchase_ad", "description", "Wanted: fridge", "telephone", "1");
        api.put("add_small_ad_", "user_id", String.valueOf(france), "type", "sale_ad", "description", "Paris bike", "telephone", "2");

        list = api.openList(cameroon, 1, "Cameroon", null, true);
        // The list opens on Cameroon, so only the two Cameroon ads count.
        Loopers.idleMainUntil(() -> text(R.id.small_ad_number_view).equals("(2)") && shows(R.id.small_ad_recycler_view, "Yaounde flat"), WAIT);

        list.findViewById(R.id.country_view).performClick();
        ListView countries = Screens.latestDialog().findViewById(R.id.countries);
        // Builds row 1 straight from the adapter, so the check does not depend on the dialog's
        // list being laid out. Its count of 1 is the single foreign ad.
        android.widget.TextView count = countries.getAdapter().getView(1, null, countries).findViewById(R.id.nb_elements);
        assertTrue(count.getVisibility() == View.VISIBLE && count.getText().toString().equals("1"));
        // Picking that country must swap the Cameroon ads for the Paris one.
        countries.performItemClick(countries.getAdapter().getView(1, null, countries), 1, 1);
        Loopers.idleMainUntil(() -> text(R.id.small_ad_number_view).equals("(1)") && shows(R.id.small_ad_recycler_view, "Paris bike")
                && !shows(R.id.small_ad_recycler_view, "Yaounde flat"), WAIT);

        list.findViewById(R.id.country_view).performClick();
        Screens.latestDialog().findViewById(R.id.all_countries).performClick();
        // All countries together gives 2 + 1 = 3 ads.
        Loopers.idleMainUntil(() -> text(R.id.small_ad_number_view).equals("(3)"), WAIT);

        list.findViewById(R.id.see_small_ads).performClick();
        Spinner types = list.findViewById(R.id.type_smal_ad);
        // Type position 2 keeps only the purchase ad, dropping both sales.
        types.setSelection(2);
        Loopers.idleMainUntil(() -> shows(R.id.small_ad_recycler_view, "Wanted: fridge") && !shows(R.id.small_ad_recycler_view, "Paris bike")
                && !shows(R.id.small_ad_recycler_view, "Yaounde flat"), WAIT);
    }

    @Test
    public void advertisingSpotAddedForAPlaceShowsInItsTab() throws Exception {
        int owner = api.signedUpUser(1, "owner@example.org", "password1", "Owner");
        api.put("add_location_", "user_id", String.valueOf(owner), "type", "Hotel", "name", "Hotel Bel Air", "description", "Rooms", "country_en", "Cameroon");
        // The spot is attached to this place as its adder, so the place's id is read back first.
        int place = firstId("load_places_list_", "Cameroon");
        api.put("add_advertising_spot_", "user_id", String.valueOf(owner), "adder", "place", "id_of_place_adder", String.valueOf(place),
                "media_type0", "photo", "advert_text0", "Half price this week");

        list = api.openList(owner, 1, "Cameroon", "owner@example.org", true);
        // The new-spot badge counts the one spot and hides once its tab is opened.
        Loopers.idleMainUntil(() -> text(R.id.new_advertisings_number).equals("1"), WAIT);
        list.findViewById(R.id.see_advertising_spots).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout0).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.new_advertisings_number).getVisibility());
        Loopers.idleMainUntil(() -> shows(R.id.advertisement_spot_recycler_view, "Hotel Bel Air"), WAIT);
    }

    @Test
    public void signsInFromTheListsLoginDialog() throws Exception {
        int account = api.signedUpUser(2, "member@example.org", "password9", "Member");
        // An account-less user made with a raw call, opened with a null login and a false flag, so
        // the list offers the login dialog.
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        list = api.openList(anonymous, 1, "Cameroon", null, false);
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.sign_in_form) != null
                && Screens.latestDialog().findViewById(R.id.sign_in_form).getVisibility() == View.VISIBLE, WAIT);
        Dialog login = Screens.latestDialog();
        EditText email = login.findViewById(R.id.email), password = login.findViewById(R.id.password);
        email.setText("member@example.org");
        password.setText("wrongpass1");
        login.findViewById(R.id.sign_in_button).performClick();
        // A wrong password leaves an error on the password field and keeps the dialog open.
        Loopers.idleMainUntil(() -> password.getError() != null, WAIT);
        assertTrue(login.isShowing());

        password.setText("password9");
        login.findViewById(R.id.sign_in_button).performClick();
        // Fetched before the wait, but the values are read only at the asserts.
        SharedPreferences user = list.getSharedPreferences("user_informations", 0);
        Loopers.idleMainUntil(() -> !login.isShowing(), WAIT);
        // After sign-in, the preferences hold the member's id, login and country 2 (France), not
        // the anonymous user's country 1.
        assertEquals(account, user.getInt("user_id", 0));
        assertEquals("member@example.org", user.getString("user_login", ""));
        assertEquals("France", user.getString("user_country_name", ""));
        assertEquals(2, user.getInt("user_country_id", 0));
    }

    @Test
    public void deletesOwnSmallAdFromItsRowMenu() throws Exception {
        int other = api.signedUpUser(1, "other@example.org", "password1", "Other");
        int me = api.signedUpUser(1, "me@example.org", "password1", "Me");
        api.put("add_small_ad_", "user_id", String.valueOf(me), "type", "sale_ad", "description", "Old sofa", "telephone", "2");
        api.put("add_small_ad_", "user_id", String.valueOf(other), "type", "sale_ad", "description", "Old radio", "telephone", "1");

        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        list.findViewById(R.id.see_small_ads).performClick();
        RecyclerView ads = list.findViewById(R.id.small_ad_recycler_view);
        Loopers.idleMainUntil(() -> ads.getAdapter().getItemCount() == 2 && shows(R.id.small_ad_recycler_view, "Old sofa"), WAIT);
        // Binds row 1 (the other user's radio) by hand, so it need not be on screen. Its hidden
        // menu shows that only one's own ads offer the menu.
        RecyclerView.ViewHolder theirs = ads.getAdapter().createViewHolder(ads, ads.getAdapter().getItemViewType(1));
        ads.getAdapter().bindViewHolder(theirs, 1);
        assertEquals(View.GONE, theirs.itemView.findViewById(R.id.menu_ad).getVisibility());
        SharedPreferences links = list.getSharedPreferences("app_informations", 0);
        String link = links.getString("delete_small_ad_", "");
        links.edit().putString("delete_small_ad_", api.base + "/no_such_call_").commit();
        deleteFirstRow(ads);
        android.app.Dialog progress = Screens.latestDialog();
        Loopers.idleMainUntil(() -> !progress.isShowing(), WAIT);
        assertTrue(shows(R.id.small_ad_recycler_view, "Old sofa"));
        links.edit().putString("delete_small_ad_", link).commit();
        deleteFirstRow(ads);

        Loopers.idleMainUntil(() -> !shows(R.id.small_ad_recycler_view, "Old sofa") && shows(R.id.small_ad_recycler_view, "Old radio"), WAIT);
        // The server side confirms that only the other user's ad remains.
        JSONArray left = api.call("load_small_ads_list_", "user_id", String.valueOf(me), "country", "Cameroon", "start_id", "0");
        assertEquals(1, left.length());
        assertEquals("Old radio", left.getJSONObject(0).getString("description"));
    }

    /** The first row's menu, "Delete", then the confirmation's positive button. */
    private void deleteFirstRow(RecyclerView rows) throws Exception {
        // Opens the row's popup menu and waits until its "Delete" entry is in the top window.
        rows.getChildAt(0).findViewById(R.id.menu_ad).performClick();
        Loopers.idleMainUntil(() -> Screens.texts(Screens.topWindow()).contains("Delete"), WAIT);
        // Delete is the popup's second entry, at position 1.
        Screens.find(Screens.topWindow(), ListView.class).performItemClick(null, 1, 1);
        // Waits for the confirmation dialog to be built before pressing its positive button.
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.positive_button) != null, WAIT);
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void messageBadgeCountsUnreadMessagesAndNotificationBadgeHidesAtZero() throws Exception {
        // The friend sends three messages to me and nothing else is seeded, so the message badge
        // reads "3" and the notification badge stays hidden at zero.
        int me = api.signedUpUser(1, "me@example.org", "password1", "Me");
        int friend = api.signedUpUser(1, "friend@example.org", "password1", "Friend");
        for (String m : new String[]{"Hello", "Are you there?", "Call me"})
            api.put("send_message_", "user_id", String.valueOf(friend), "contact_id", String.valueOf(me), "message", m);

        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        Loopers.idleMainUntil(() -> list.findViewById(R.id.message_number).getVisibility() == View.VISIBLE, WAIT);
        assertEquals("3", text(R.id.message_number));
        assertEquals(View.GONE, list.findViewById(R.id.notification_number).getVisibility());
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void showsWhatIsAroundMeNearestFirstAndRefusesAPositionInAnotherCountry() throws Exception {
        int owner = api.signedUpUser(1, "owner@example.org", "password1", "Owner");
        // Distances from the simulated fix (3.8600, 11.5100) give the order. Near is 0.012 by
        // 0.008 degrees away, Middle 0.36 by 0.51, and Far 0.19 by 1.74.
        String[][] places = {{"Far place", "4.0511", "9.7679"}, {"Middle place", "3.5000", "11.0000"}, {"Near place", "3.8480", "11.5021"}};
        for (String[] p : places)
            api.put("add_location_", "user_id", String.valueOf(owner), "type", "Hotel", "name", p[0], "description", "Rooms", "country_en", "Cameroon",
                    "location_latitude", p[1], "location_longitude", p[2]);
        list = api.openList(owner, 1, "Cameroon", "owner@example.org", true);
        list.findViewById(R.id.see_places).performClick();
        // Before a position is chosen, Far place is the first row.
        Loopers.idleMainUntil(() -> firstRow(R.id.place_recycler_view).contains("Far place"), WAIT);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(3.8600);
        position.setLongitude(11.5100);
        position.setTime(System.currentTimeMillis());
        shadowOf(list.getSystemService(LocationManager.class)).simulateLocation(position);

        // the phone's geocoder places it in another country than the chosen one
        GeocoderStandIn.english = GeocoderStandIn.french = "France";
        chooseLocality(0);
        Loopers.idleMainUntil(() -> list.getString(R.string.incorrect_location).equals(ShadowToast.getTextOfLatestToast()), WAIT);
        assertEquals(list.getString(R.string.everywhere), text(R.id.locality_view));

        GeocoderStandIn.english = "Cameroon";
        GeocoderStandIn.french = "Cameroun";
        chooseLocality(0);
        Loopers.idleMainUntil(() -> firstRow(R.id.place_recycler_view).contains("Near place"), WAIT);
        assertEquals(list.getString(R.string.around_me), text(R.id.locality_view));
        // A refresh must keep the nearest-first order once the spinner stops.
        SwipeRefreshLayout refresh = pullToRefresh(R.id.refresh_place_list);
        Loopers.idleMainUntil(() -> !refresh.isRefreshing() && firstRow(R.id.place_recycler_view).contains("Near place"), WAIT);
    }

    @Test
    public void anAdvertisingSpotShowsItsPagesWithTheirTextsAndOpensItsPlace() throws Exception {
        int owner = api.signedUpUser(1, "owner@example.org", "password1", "Owner");
        api.put("add_location_", "user_id", String.valueOf(owner), "type", "Hotel", "name", "Hotel Bel Air", "description", "Rooms", "country_en", "Cameroon");
        int place = firstId("load_places_list_", "Cameroon");
        // Two pages, each with a photo and its own text.
        api.putFiles("add_advertising_spot_", new String[]{"user_id", String.valueOf(owner), "adder", "place",
                "id_of_place_adder", String.valueOf(place), "media_type0", "photo", "advert_text0", "Half price this week", "media_type1", "photo",
                "advert_text1", "Free breakfast"}, "main_media0", ApiStandIn.jpeg(), "main_media1", ApiStandIn.jpeg());
        int viewer = api.signedUpUser(1, "viewer@example.org", "password2", "Viewer");

        list = api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        list.findViewById(R.id.see_advertising_spots).performClick();
        RecyclerView spots = list.findViewById(R.id.advertisement_spot_recycler_view);
        Loopers.idleMainUntil(() -> shows(R.id.advertisement_spot_recycler_view, "Hotel Bel Air"), WAIT);
        // The viewer is not the owner, so opening the spot below marks it seen on the server.
        spots.getChildAt(0).performClick();
        Dialog spot = Screens.latestDialog();
        // The dialog's first page shows the place's type, its name and the first page's text.
        assertTrue(Screens.texts(spot.getWindow().getDecorView()).containsAll(List.of("Hotel", "Hotel Bel Air", "Half price this week")));
        ((ViewPager) spot.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("Free breakfast", ((android.widget.TextView) spot.findViewById(R.id.advert_text)).getText().toString());
        // Opening the spot must make the server report already_seen as yes for this viewer.
        Loopers.idleMainUntil(() -> seen(viewer), WAIT);

        spot.findViewById(R.id.open).performClick();
        // The open button starts LocationDetails with the place's id as its id extra.
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(LocationDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(place, details.getIntExtra("id", 0));
    }

    @Test
    public void aNewerVersionOfTheAppShowsTheForcedUpdateNotice() throws Exception {
        System.setProperty("apistub.version_code", "529");
        list = api.openList(api.signedUpUser(1, "me@example.org", "password1", "Me"), 1, "Cameroon", "me@example.org", true);
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing(), WAIT);
        Dialog notice = Screens.latestDialog();
        assertTrue(Screens.texts(notice.getWindow().getDecorView()).contains(list.getString(R.string.app_expiried_notice)));
        // Not cancelable, so the notice cannot be dismissed without its button.
        assertFalse(shadowOf(notice).isCancelable());
        notice.findViewById(R.id.positive_button).performClick();
        Intent download = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The positive button opens the app's download link in a viewer.
        assertTrue(download.getDataString().endsWith("/app.apk"));
    }

    @Test
    public void eachTabLoadsItsNextPageAtTheEndAndItsFirstPageOnPullToRefresh() throws Exception {
        int seller = api.signedUpUser(1, "seller@example.org", "password1", "Seller");
        String s = String.valueOf(seller);
        api.put("add_location_", "user_id", s, "type", "Hotel", "name", "Hotel Bel Air", "description", "Rooms", "country_en", "Cameroon");
        api.put("add_online_shop_", "user_id", s, "type", "Clothing", "name", "Wax Shop", "description", "Fabrics");
        String place = String.valueOf(firstId("load_places_list_", "Cameroon")), shop = String.valueOf(firstId("load_online_shops_list_", "Cameroon"));
        // Up to the break, the first five calls run 51 times (i = 0 to 50), and the last two run
        // 50 times. With the place and shop seeded above, every tab has 51 records: one more than
        // a first page of 50.
        for (int i = 0; i < 51; i++) {
            api.put("add_advertising_spot_", "user_id", s, "adder", "place", "id_of_place_adder", place, "media_type0", "photo", "advert_text0", "Offer " + i);
            api.put("add_event_", "user_id", s, "type", "Concert", "name", "Event " + i, "start_date", "2099-03-01 20:00:00", "end_date", "end_date_undefinite", "country_en", "Cameroon");
            api.put("add_opportunity_", "user_id", s, "type", "Job", "name", "Job " + i, "description", "Full time", "country_en", "Cameroon");
            api.put("add_product_", "id", shop, "user_id", s, "name", "Product " + i, "description", "6 yards", "price", "5000", "currency", "XAF");
            api.put("add_small_ad_", "user_id", s, "type", "sale_ad", "description", "Ad " + i, "telephone", "1");
            if (i == 50) break;
            api.put("add_location_", "user_id", s, "type", "Hotel", "name", "Place " + i, "description", "Rooms", "country_en", "Cameroon");
            api.put("add_online_shop_", "user_id", s, "type", "Clothing", "name", "Shop " + i, "description", "Fabrics");
        }

        list = api.openList(seller, 1, "Cameroon", "seller@example.org", true);
        int[][] tabs = {{R.id.see_advertising_spots, R.id.advertisement_spot_recycler_view, R.id.refresh_advertising_spot_list},
                {R.id.see_events, R.id.event_recycler_view, R.id.refresh_event_list}, {R.id.see_places, R.id.place_recycler_view, R.id.refresh_place_list},
                {R.id.see_opportunities, R.id.opportunity_recycler_view, R.id.refresh_opportunity_list},
                {R.id.see_online_shops, R.id.online_shop_recycler_view, R.id.refresh_online_shop_list},
                {R.id.see_products, R.id.online_product_recycler_view, R.id.refresh_product_list}, {R.id.see_small_ads, R.id.small_ad_recycler_view, R.id.refresh_small_ad_list}};
        for (int[] tab : tabs) {
            RecyclerView rows = list.findViewById(tab[1]);
            // Every recycler fills its first page when the list opens, before its tab is shown.
            Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 50, WAIT);
            list.findViewById(tab[0]).performClick();
            scrollToEnd(rows);
            // Scrolling to the end fetches the second page, which holds the single 51st record.
            Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 51, WAIT);
            scrollToEnd(rows);
            // A full second lets any further page arrive, so the assert proves that an exhausted
            // list loads nothing more.
            Loopers.idleMainUntil(() -> true, 1000);
            assertEquals(51, rows.getAdapter().getItemCount());
            // A refresh reloads just the first page, 50 rows, and paging then works again from
            // there.
            pullToRefresh(tab[2]);
            Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 50, WAIT);
            scrollToEnd(rows);
            Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 51, WAIT);
        }
    }

    @Test
    public void aSmallAdTypeChangeAfterTheSecondPageStartsFromTheFirst() throws Exception {
        int seller = api.signedUpUser(1, "seller@example.org", "password1", "Seller");
        // Every third index, i = 0, 3, …, 48, is a purchase ad: 17 of the 51.
        for (int i = 0; i < 51; i++)
            api.put("add_small_ad_", "user_id", String.valueOf(seller), "type", i % 3 == 0 ? "purchase_ad" : "sale_ad", "description", "Ad " + i, "telephone", "1");
        list = api.openList(seller, 1, "Cameroon", "seller@example.org", true);
        list.findViewById(R.id.see_small_ads).performClick();
        RecyclerView ads = list.findViewById(R.id.small_ad_recycler_view);
        Loopers.idleMainUntil(() -> ads.getAdapter().getItemCount() == 50, WAIT);
        scrollToEnd(ads);
        Loopers.idleMainUntil(() -> ads.getAdapter().getItemCount() == 51, WAIT);

        ((Spinner) list.findViewById(R.id.type_smal_ad)).setSelection(2);
        // After two pages, switching to purchases must reload from the start: 17 rows, including
        // the oldest, "Ad 0".
        Loopers.idleMainUntil(() -> ads.getAdapter().getItemCount() == 17 && shows(R.id.small_ad_recycler_view, "Ad 0"), WAIT);
    }

    /** The user pulls the list down: the layout calls its refresh listener. */
    private SwipeRefreshLayout pullToRefresh(int layout) {
        // Calls the listener that the activity registered, read from the private field mListener,
        // directly, which runs the app's refresh code.
        SwipeRefreshLayout refresh = list.findViewById(layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        return refresh;
    }

    private void scrollToEnd(RecyclerView rows) throws InterruptedException {
        // Waits until a row is laid out, then scrolls to the adapter's last position so the list's
        // end-of-list loading can fire.
        Loopers.idleMainUntil(() -> rows.getChildCount() > 0, WAIT);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        Loopers.idleMainUntil(() -> true, 100);
    }

    /** Chooses an entry of the locality icon's menu ("around me", "everywhere"). */
    private void chooseLocality(int entry) {
        // Opens the locality menu and clicks the entry at the given position in the top window's
        // list; 0 is "around me".
        list.findViewById(R.id.locality_icon).performClick();
        Screens.find(Screens.topWindow(), ListView.class).performItemClick(null, entry, entry);
    }

    private List<String> firstRow(int recycler) {
        RecyclerView rows = list.findViewById(recycler);
        // Empty while no row is laid out, so polls may start before the first load without
        // throwing.
        return rows.getChildCount() == 0 ? List.of() : Screens.texts(rows.getChildAt(0));
    }

    private boolean seen(int user) {
        try {
            // Asks the spots list for this user and reads the first spot's already_seen flag.
            // Failures become AssertionError, so the check fits inside a polling lambda.
            return api.call("load_advertisment_spots_list_", "user_id", String.valueOf(user), "country", "Cameroon", "start_id", "0").getJSONObject(0)
                    .getString("already_seen").equals("yes");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int firstId(String listCall, String country) throws Exception {
        // Returns the first entry's id. Callers use it right after adding the only record of that
        // kind, so it is that record.
        return api.call(listCall, "user_id", "0", "country", country, "start_id", "0").getJSONObject(0).getInt("id");
    }

    private String text(int id) {
        // Reads the view's text; the id must name a TextView.
        return ((android.widget.TextView) list.findViewById(id)).getText().toString();
    }

    private boolean shows(int recycler, String text) {
        // True when one of the texts collected under the recycler equals the given text exactly.
        return Screens.texts(list.findViewById(recycler)).contains(text);
    }
}
