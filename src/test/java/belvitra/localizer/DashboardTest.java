/*
 * Robolectric tests drive the dashboard menu of the main list (ViewListActivityNew) against an
 * ApiStandIn instance built fresh for each test. Each test seeds accounts and items through the
 * put and call methods of api, or writes straight into its server's saved, subscriptions and users
 * collections. It then opens the list signed in or out, clicks a menu row, takes the started
 * DashboardActivity with Screens.follow and waits on the main looper until views show the expected
 * text. The fields list and dashboard carry that state: open, openAccount, openWallet and
 * openSettings set them, while menu, text, shows and assertListOpens read them. So those readers
 * must run after one of the openers. Some tests rewrite a list's load link in the
 * "app_informations" preferences to force a lost connection or a server error.
 */
package belvitra.localizer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import belvitra.localizer.activities.DashboardActivity;
import belvitra.localizer.activities.EventDetails;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.InitActivity;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.SubscribersActivity;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.OnlineShopDetails;
import belvitra.localizer.activities.OpportunityDetails;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.activities.WithdrawnActivity;
import belvitra.localizer.activities.ProductDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the main list's dashboard menu (my lists, account, wallet, settings, help), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Limit passed to almost every Loopers.idleMainUntil wait here; only the pause between
     * settings spinners uses 100 instead.
     */
    private static final long WAIT = 15000;
    /**
     * Built in startServer before each test and stopped in stopServer after it, so no seeded data
     * survives into the next test.
     */
    private ApiStandIn api;
    /**
     * Account ids returned by signedUpUser: me is the account every screen is opened as, and other
     * owns the items that my lists must not show.
     */
    private int me, other;
    /**
     * Main list most recently opened by a helper or test; menu clicks inside it and returnToList
     * hands results back to it.
     */
    private ViewListActivityNew list;
    /**
     * Activity followed from list after a menu click; text, shows and assertListOpens read their
     * views from it, so it must be set first.
     */
    private DashboardActivity dashboard;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        // These flags are static on DashboardActivity, so a locale or country change made by an
        // earlier test in the same run would otherwise still be set when the next test's list
        // reads the dashboard's result.
        DashboardActivity.localeChanged = DashboardActivity.countrySelectorChanged = DashboardActivity.countryChanged = false;
        // The password given here is the one signInPrefs hashes and the password and withdrawal
        // checks type, so it must stay in step with them.
        me = api.signedUpUser(1, "me@example.org", "password1", "Me");
        other = api.signedUpUser(1, "other@example.org", "password2", "Other");
    }

    @After
    public void stopServer() {
        // Each test builds its own api, so each one is stopped here even when the test failed.
        api.stop();
    }

    // ------------------------------------------------------------------ my lists (LST-01..LST-09)

    @Test
    public void myEventsListsMineAndARowOpensItsDetails() throws Exception {
        // One event each for me and for other; the list must show mine only, and the other's title
        // serves as the negative check.
        add(me, "add_event_", "Jazz night");
        add(other, "add_event_", "Book fair");
        // The expected id comes from the server's public events list, so the details screen must
        // receive the server's id, not a row position.
        assertListOpens(R.id.my_events, R.id.event_recycler_view, "Jazz night", "Book fair", EventDetails.class, id("event", "Jazz night"));
    }

    @Test
    public void myEventsLoadsTheNextPageOnScroll() throws Exception {
        // Eleven events fill a first page of ten, scrolling adds the eleventh, and a refresh
        // reloads only the first page, so exactly ten rows are expected; 11 would mean the refresh
        // kept the old rows, 21 that it appended.
        assertEquals(10, countAfterASecondPageAndARefresh(R.id.my_events, "add_event_", null, R.id.event_recycler_view, R.id.refresh_event_list));
    }

    @Test
    public void myEventsPullToRefreshShowsOneAddedSince() throws Exception {
        add(me, "add_event_", "Jazz night");
        // Opened before the second event exists, so "Book fair" can only appear through the
        // refresh.
        open(R.id.my_events);
        Loopers.idleMainUntil(() -> shows(R.id.event_recycler_view, "Jazz night"), WAIT);
        add(me, "add_event_", "Book fair");
        // setRefreshing on a SwipeRefreshLayout does not call its listener, so the tests read the
        // private mListener field by reflection and call onRefresh themselves, as a pull would.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = dashboard.findViewById(R.id.refresh_event_list);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        Loopers.idleMainUntil(() -> shows(R.id.event_recycler_view, "Book fair"), WAIT);
        // a server error on the next refresh stops the spinner
        dashboard.getSharedPreferences("app_informations", 0).edit().putString("access_my_events_", api.base + "/no_such_call_").commit();
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // Only the spinner is checked here; the toast for the failure is checked in the test that
        // covers all the lists.
        Loopers.idleMainUntil(() -> !refresh.isRefreshing(), WAIT);
    }

    @Test
    public void myCalendarListsTheEventsISaved() throws Exception {
        add(other, "add_event_", "Jazz night");
        add(other, "add_event_", "Book fair");
        // Saved entries are strings of the form user/category/id; only "Book fair" is saved, so
        // "Jazz night", though not mine either, is the row that must stay hidden.
        api.server.saved.add(me + "/event/" + id("event", "Book fair"));
        assertListOpens(R.id.my_calendar, R.id.event_recycler_view, "Book fair", "Jazz night", EventDetails.class, id("event", "Book fair"));
    }

    @Test
    public void myCalendarRefreshAfterASecondPageShowsEachOnce() throws Exception {
        // Eleven distinct events are saved, so any duplicate row after the second page and the
        // refresh pushes the count above eleven; either ten or eleven rows passes.
        assertTrue(countAfterASecondPageAndARefresh(R.id.my_calendar, "add_event_", "events", R.id.event_recycler_view, R.id.refresh_event_list) <= 11);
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
        // Only the second place is saved, so the order of arguments below swaps relative to the
        // insert order.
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
    public void myOpportunitiesRefreshAfterASecondPageShowsEachOnce() throws Exception {
        // Same bound as the calendar: eleven opportunities of mine, so more than eleven rows means
        // one was shown twice.
        assertTrue(countAfterASecondPageAndARefresh(R.id.my_opportunities, "add_opportunity_", null, R.id.opportunity_recycler_view, R.id.refresh_opportunity_list) <= 11);
    }

    @Test
    public void myNotesListTheOpportunitiesISaved() throws Exception {
        add(other, "add_opportunity_", "Cook wanted");
        add(other, "add_opportunity_", "Driver wanted");
        // Saving the opportunity of other is what puts it in my notes; owning it is not required.
        api.server.saved.add(me + "/opportunity/" + id("opportunity", "Driver wanted"));
        assertListOpens(R.id.my_notes, R.id.opportunity_recycler_view, "Driver wanted", "Cook wanted", OpportunityDetails.class, id("opportunity", "Driver wanted"));
    }

    @Test
    public void myNotesRefreshAfterASecondPageShowsEachOnce() throws Exception {
        // With "opportunities" given, the helper saves all eleven items by reading both pages of
        // the public list before opening my notes.
        assertTrue(countAfterASecondPageAndARefresh(R.id.my_notes, "add_opportunity_", "opportunities", R.id.opportunity_recycler_view, R.id.refresh_opportunity_list) <= 11);
    }

    @Test
    public void myOnlineShopsListsMine() throws Exception {
        add(me, "add_online_shop_", "Wax Shop");
        add(other, "add_online_shop_", "Phone Shop");
        assertListOpens(R.id.my_online_shops, R.id.online_shop_recycler_view, "Wax Shop", "Phone Shop", OnlineShopDetails.class, id("online_shop", "Wax Shop"));
    }

    @Test
    public void myOnlineShopsRefreshAfterASecondPageShowsEachOnce() throws Exception {
        // The helper's closing note explains why the shops' grid may end with eleven rows after
        // the refresh, so only the upper bound is checked.
        assertTrue(countAfterASecondPageAndARefresh(R.id.my_online_shops, "add_online_shop_", null, R.id.online_shop_recycler_view, R.id.refresh_online_shop_list) <= 11);
    }

    @Test
    public void myListsStopTheirSpinnerWhenALoadFailsAndARefreshThenLoads() throws Exception {
        add(me, "add_event_", "Jazz night");
        add(me, "add_opportunity_", "Cook wanted");
        add(me, "add_online_shop_", "Wax Shop");
        api.server.saved.add(me + "/event/" + id("event", "Jazz night"));
        api.server.saved.add(me + "/opportunity/" + id("opportunity", "Cook wanted"));
        // Each row holds the menu row, the preference key of that list's load link, the refresh
        // layout, the recycler view and a title that should appear once loading works.
        Object[][] lists = {{R.id.my_calendar, "access_calendar_", R.id.refresh_event_list, R.id.event_recycler_view, "Jazz night"},
                {R.id.my_notes, "access_my_notes_", R.id.refresh_opportunity_list, R.id.opportunity_recycler_view, "Cook wanted"},
                {R.id.my_online_shops, "access_my_online_shops_", R.id.refresh_online_shop_list, R.id.online_shop_recycler_view, "Wax Shop"},
                {R.id.my_opportunities, "access_my_opportunities_", R.id.refresh_opportunity_list, R.id.opportunity_recycler_view, "Cook wanted"}};
        for (Object[] l : lists) {
            // A fresh main list per row, so each menu entry starts without a dashboard left over
            // from the previous row.
            list = api.openList(me, 1, "Cameroon", "me@example.org", true);
            android.content.SharedPreferences links = list.getSharedPreferences("app_informations", 0);
            // Link kept so the third step can restore it.
            String link = links.getString((String) l[1], "");
            // the first load loses its connection, a refresh gets a server error, then a refresh with the call back
            links.edit().putString((String) l[1], "http://127.0.0.1:1/api/v1/" + l[1]).commit();
            // Toast counts are read before each step so each wait needs a new toast and cannot
            // pass on one shown earlier.
            int lost = ShadowToast.shownToastCount();
            menu((int) l[0]);
            // The dashboard starts its first load as it opens, using the broken link written just
            // before.
            dashboard = Screens.follow(list, DashboardActivity.class);
            SwipeRefreshLayout refresh = dashboard.findViewById((int) l[2]);
            // Both a new toast and a stopped spinner are needed, so a failure that forgets to stop
            // the spinner still fails the test.
            Loopers.idleMainUntil(() -> ShadowToast.shownToastCount() > lost && !refresh.isRefreshing(), WAIT);
            SwipeRefreshLayout.OnRefreshListener pull = org.robolectric.util.ReflectionHelpers.getField(refresh, "mListener");
            // This link reaches the server but names no call it answers, so the refresh gets a
            // server error instead of a lost connection.
            links.edit().putString((String) l[1], api.base + "/no_such_call_").commit();
            int failed = ShadowToast.shownToastCount();
            pull.onRefresh();
            Loopers.idleMainUntil(() -> ShadowToast.shownToastCount() > failed && !refresh.isRefreshing(), WAIT);
            links.edit().putString((String) l[1], link).commit();
            // Same listener as before: the restored link must load the list on a plain refresh,
            // without reopening the screen.
            pull.onRefresh();
            Loopers.idleMainUntil(() -> shows((int) l[3], (String) l[4]) && !refresh.isRefreshing(), WAIT);
        }
    }

    @Test
    public void leavingAListOfMineBeforeItsLoadFailsDoesNotCrash() throws Exception {
        // Signed in with only what openList sets; the calendar load key below is the one
        // failsOnceLeft is told about.
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        // The dashboard is built from the intent the list started and run straight through to
        // destroy inside the block; the test makes no assertion and passes as long as nothing
        // throws.
        ApiStandIn.failsOnceLeft("access_calendar_", () -> {
            menu(R.id.my_calendar);
            org.robolectric.Robolectric.buildActivity(DashboardActivity.class, shadowOf(list).getNextStartedActivity()).setup().pause().stop().destroy();
        });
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
        // Small ads are put with their own fields (type, description, telephone), so the add
        // helper is not used here.
        api.put("add_small_ad_", "user_id", String.valueOf(me), "type", "sale_ad", "description", "Old sofa", "telephone", "1");
        api.put("add_small_ad_", "user_id", String.valueOf(other), "type", "sale_ad", "description", "Old radio", "telephone", "2");
        open(R.id.my_small_ads);
        Loopers.idleMainUntil(() -> shows(R.id.small_ad_recycler_view, "Old sofa"), WAIT);
        // Checked right after the wait with no delay, since the ad of other would arrive in the
        // same response as mine.
        assertFalse(shows(R.id.small_ad_recycler_view, "Old radio"));
    }

    @Test
    public void myListsAskASignedOutUserToSignIn() throws Exception {
        // A null login opens the list signed out.
        list = api.openList(me, 1, "Cameroon", null, true);
        menu(R.id.my_events);
        // The menu row must answer with a sign-in dialog instead of a dashboard, which the
        // following assertion checks by finding no started activity.
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.sign_in_button) != null, WAIT);
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }


    // ------------------------------------------------------------------ my account (ACC-08..ACC-18)

    @Test
    public void myAccountShowsMeAndMySubscribers() throws Exception {
        // Subscriptions read subscriber/subscribed: fan follows me, while me following other must
        // not count as a subscriber of mine.
        int fan = api.signedUpUser(2, "fan@example.org", "password3", "Fan");
        api.server.subscriptions.add(fan + "/" + me);
        api.server.subscriptions.add(me + "/" + other);
        openAccount();
        Loopers.idleMainUntil(() -> text(R.id.subscibed_number).equals("1 subscriber") && shows(R.id.subscriber_recycler_view, "Fan"), WAIT);
        assertEquals("Me (Me)", text(R.id.identity));
        assertEquals("me@example.org", text(R.id.email));
        // With a single subscriber the "see more" layout stays hidden; the next test shows it
        // appearing with four.
        assertEquals(View.GONE, dashboard.findViewById(R.id.layout_more_subscriber).getVisibility());
    }

    @Test
    public void allSubscribersOpenAndOneGetsAMessage() throws Exception {
        for (String name : new String[]{"Ann", "Bob", "Cid", "Dan"})
            api.server.subscriptions.add(api.signedUpUser(1, name + "@example.org", "password3", name) + "/" + me);
        openAccount();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.layout_more_subscriber).getVisibility() == View.VISIBLE, WAIT);
        dashboard.findViewById(R.id.see_more_subscriber).performClick();
        SubscribersActivity all = Screens.follow(dashboard, SubscribersActivity.class);
        RecyclerView rows = all.findViewById(R.id.subscriber_recycler_view);
        // Waits for all four rows and for one name, so both the count and the bound text are
        // ready.
        Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 4 && Screens.texts(rows).contains("Cid"), WAIT);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = all.findViewById(R.id.refresh_subscribers_list);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        Loopers.idleMainUntil(() -> !refresh.isRefreshing() && Screens.texts(rows).contains("Cid"), WAIT);
        // After the refresh the count must still be four, so reloading replaces the rows instead
        // of appending them.
        assertEquals(4, rows.getAdapter().getItemCount());
        // The third row is the one bound to Cid, and the chat it opens must carry that avatar.
        rows.getChildAt(2).performClick();
        Intent chat = shadowOf(all).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Cid", chat.getStringExtra("contact_avatar"));
    }

    @Test
    public void myPhotoOpensFullScreen() throws Exception {
        // The photo name goes to both the server record and the stored sign-in, so the account
        // screen has one to show.
        user(me).put("user_photo", "p1");
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        signInPrefs().putString("user_photo", "p1").commit();
        menu(R.id.my_account);
        dashboard = Screens.follow(list, DashboardActivity.class);
        dashboard.findViewById(R.id.photo).performClick();
        Intent viewer = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MediaViewer.class.getName(), viewer.getComponent().getClassName());
        // The viewer's first link ends in the photo name plus ".jpg", so the link is built from
        // the stored name.
        assertTrue(viewer.getStringArrayListExtra("links").get(0).endsWith("/p1.jpg"));
    }

    @Test
    public void changesMyPhotoFromTheGalleryWithASquareCrop() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.change_photo).performClick();
        Screens.latestDialog().findViewById(R.id.gallery).performClick();
        Intent gallery = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // An 800 by 600 JPEG in the cache directory stands in as the picked picture; the width
        // differs from the height so the crop has a square to cut.
        java.io.File picture = new java.io.File(dashboard.getCacheDir(), "picked.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The gallery's result carries the file path in its "path" extra, and the crop view must
        // appear from it.
        shadowOf(dashboard).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path", picture.getPath()));
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.crop_image_view) != null, WAIT);
        dashboard.findViewById(R.id.accept).performClick();
        // Accepting uploads the crop; the wait needs a photo name on the server and the account
        // screen back (its change_photo button).
        Loopers.idleMainUntil(() -> !user(me).getOrDefault("user_photo", "").equals("") && dashboard.findViewById(R.id.change_photo) != null, WAIT);
        // The stored sign-in must hold the same photo name the server recorded.
        assertEquals(user(me).get("user_photo"), dashboard.getSharedPreferences("user_informations", 0).getString("user_photo", ""));
    }

    @Test
    public void changesMyPhotoFromTheCamera() throws Exception {
        Intent capture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        openAccount();
        // Registered after openAccount and before the click, so the capture intent resolves to an
        // activity when the photo option builds it.
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(capture, camera);
        dashboard.findViewById(R.id.change_photo).performClick();
        Screens.latestDialog().findViewById(R.id.photo).performClick();
        Intent taken = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, taken.getAction());
        // The app has already created a file starting with "picked" in its pictures directory
        // before launching the camera; the test writes a 600 by 800 JPEG into it as a camera
        // would.
        java.io.File[] picked = dashboard.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles((d, n) -> n.startsWith("picked"));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked[0])) {
            android.graphics.Bitmap.createBitmap(600, 800, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty because the picture is in the file the app chose, not in the
        // result.
        shadowOf(dashboard).receiveResult(taken, Activity.RESULT_OK, new Intent());
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.crop_image_view) != null, WAIT);
        dashboard.findViewById(R.id.accept).performClick();
        Loopers.idleMainUntil(() -> !user(me).getOrDefault("user_photo", "").equals("") && dashboard.findViewById(R.id.change_photo) != null, WAIT);
    }

    @Test
    public void deletesMyPhoto() throws Exception {
        user(me).put("user_photo", "p1");
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        signInPrefs().putString("user_photo", "p1").commit();
        menu(R.id.my_account);
        dashboard = Screens.follow(list, DashboardActivity.class);
        dashboard.findViewById(R.id.change_photo).performClick();
        android.app.Dialog chooser = Screens.latestDialog();
        chooser.findViewById(R.id.delete).performClick();
        // Deleting closes the chooser dialog once the server answers, so its closing is the signal
        // to check both stores.
        Loopers.idleMainUntil(() -> !chooser.isShowing(), WAIT);
        assertEquals("", user(me).get("user_photo"));
        // The default "?" tells a cleared photo (empty) apart from a missing key.
        assertEquals("", dashboard.getSharedPreferences("user_informations", 0).getString("user_photo", "?"));
    }

    @Test
    public void changesMyAvatar() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.change_avatar).performClick();
        // The avatar form replaces the account view inside the same activity, so the field exists
        // only after the click is handled.
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.avatar) != null, WAIT);
        ((EditText) dashboard.findViewById(R.id.avatar)).setText("Bigboss");
        dashboard.findViewById(R.id.valid).performClick();
        // The identity line reads name then avatar in brackets, so "Me (Bigboss)" shows the new
        // avatar was saved and the account view is back.
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.identity) != null && text(R.id.identity).equals("Me (Bigboss)"), WAIT);
        assertEquals("Bigboss", user(me).get("user_avatar"));
    }

    @Test
    public void deletesMyAvatarAfterConfirming() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.change_avatar).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.delete_avatar) != null, WAIT);
        dashboard.findViewById(R.id.delete_avatar).performClick();
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        // With the avatar deleted the identity line drops the bracketed part and shows the name
        // alone.
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.identity) != null && text(R.id.identity).equals("Me"), WAIT);
        assertEquals("", user(me).get("user_avatar"));
    }

    @Test
    public void anAvatarWithAStarIsRefused() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.change_avatar).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.avatar) != null, WAIT);
        EditText avatar = dashboard.findViewById(R.id.avatar);
        avatar.setText("big*boss");
        dashboard.findViewById(R.id.valid).performClick();
        // The error is set during the click, so no wait is needed; the server avatar must still be
        // the one from sign-up.
        assertTrue(avatar.getError() != null);
        assertEquals("Me", user(me).get("user_avatar"));
    }

    @Test
    public void changesMyEmailAndSignsInWithIt() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.change_email).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.confirm_email) != null, WAIT);
        ((EditText) dashboard.findViewById(R.id.email)).setText("new@example.org");
        ((EditText) dashboard.findViewById(R.id.confirm_email)).setText("new@example.org");
        dashboard.findViewById(R.id.valid).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.identity) != null && text(R.id.email).equals("new@example.org"), WAIT);
        // The new login must work against the server with the unchanged password.
        assertEquals("success", api.call("sign_in_", "user_login", "new@example.org", "user_password", "password1").getJSONObject(0).getString("message"));
    }

    @Test
    public void anEmailTakenByAnotherAccountIsNotChanged() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.change_email).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.confirm_email) != null, WAIT);
        ((EditText) dashboard.findViewById(R.id.email)).setText("other@example.org");
        ((EditText) dashboard.findViewById(R.id.confirm_email)).setText("other@example.org");
        dashboard.findViewById(R.id.valid).performClick();
        // The button is enabled again once the refused request returns, and the login on the
        // server must be unchanged.
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.valid).isEnabled(), WAIT);
        assertEquals("me@example.org", user(me).get("login"));
    }

    @Test
    public void changesMyPasswordAfterCheckingTheOldOne() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.change_password).performClick();
        android.app.Dialog check = Screens.latestDialog();
        EditText old = check.findViewById(R.id.password);
        old.setText("password9");
        check.findViewById(R.id.ok_button).performClick();
        // A wrong old password is refused inside the dialog without any wait, before the form
        // opens.
        assertTrue(old.getError() != null);
        old.setText("password1");
        check.findViewById(R.id.ok_button).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.confirm_password) != null, WAIT);
        ((EditText) dashboard.findViewById(R.id.password)).setText("password7");
        ((EditText) dashboard.findViewById(R.id.confirm_password)).setText("password7");
        dashboard.findViewById(R.id.valid).performClick();
        // The server record keeps the password as given, so equality shows the change reached it.
        Loopers.idleMainUntil(() -> "password7".equals(user(me).get("password")), WAIT);
        assertEquals("success", api.call("sign_in_", "user_login", "me@example.org", "user_password", "password7").getJSONObject(0).getString("message"));
        // the new password is kept, not as its text, and the check before the form takes it
        Loopers.idleMainUntil(() -> DashboardActivity.currentScreen.equals("my_account"), WAIT);
        // signInPrefs stores a PasswordHash value, so what is kept after the change must be
        // non-empty and must not contain the new text.
        String kept = dashboard.getSharedPreferences("user_informations", 0).getString("user_password", "");
        assertTrue(kept, !kept.isEmpty() && !kept.contains("password7"));
        dashboard.findViewById(R.id.change_password).performClick();
        ((EditText) Screens.latestDialog().findViewById(R.id.password)).setText("password7");
        // The check dialog must accept the new password, which proves the kept value was updated
        // to match it.
        Screens.latestDialog().findViewById(R.id.ok_button).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.confirm_password) != null, WAIT);
    }

    @Test
    public void changesMyName() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.change_identity).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.firstname) != null, WAIT);
        ((EditText) dashboard.findViewById(R.id.firstname)).setText("Paul");
        ((EditText) dashboard.findViewById(R.id.surname)).setText("Biya");
        dashboard.findViewById(R.id.valid).performClick();
        // The identity line shows surname first, then first name, then the avatar in brackets.
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.identity) != null && text(R.id.identity).equals("Biya Paul (Me)"), WAIT);
        // The server's sign-in answer returns the identity in the same surname-first order.
        assertEquals("Biya Paul", api.call("sign_in_", "user_login", "me@example.org", "user_password", "password1").getJSONObject(0).getString("user_identity"));
    }

    @Test
    public void changesMyCountryAndTheListRestarts() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.change_country).performClick();
        // Four countries are loaded into the spinner; position 1 is France, whose server id is 2.
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.countries_list) != null
                && ((Spinner) dashboard.findViewById(R.id.countries_list)).getCount() == 4, WAIT);
        ((Spinner) dashboard.findViewById(R.id.countries_list)).setSelection(1);
        // The valid button is only enabled once the selection is taken, so the click waits for it.
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.valid).isEnabled(), WAIT);
        dashboard.findViewById(R.id.valid).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.country) != null && text(R.id.country).equals("France"), WAIT);
        assertEquals(2, user(me).get("user_country_id"));
        // Back finishes the dashboard with its result, and returnToList hands that result to the
        // list, which starts a new list and finishes itself.
        dashboard.onBackPressed();
        returnToList();
        Screens.follow(list, ViewListActivityNew.class);
        assertTrue(list.isFinishing());
    }

    @Test
    public void theCountryStoredIsTheOneSentEvenIfTheListMovesMeanwhile() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.change_country).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.countries_list) != null
                && ((Spinner) dashboard.findViewById(R.id.countries_list)).getCount() == 4, WAIT);
        Spinner countries = dashboard.findViewById(R.id.countries_list);
        countries.setSelection(1);
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.valid).isEnabled(), WAIT);
        dashboard.findViewById(R.id.valid).performClick();
        // The spinner moves to another country after the request is sent but before it answers;
        // the server and the stored name must both stay on France.
        countries.setSelection(2);
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.country) != null, WAIT);
        assertEquals(2, user(me).get("user_country_id"));
        assertEquals("France", dashboard.getSharedPreferences("user_informations", 0).getString("user_country_name", ""));
    }

    @Test
    public void logsOutBackToTheStartSignedOut() throws Exception {
        openAccount();
        dashboard.findViewById(R.id.logout).performClick();
        // The logout confirm finishes the dashboard at once, with no wait needed.
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(dashboard.isFinishing());
        returnToList();
        // Handling the result clears the stored login and then starts InitActivity.
        assertEquals("", list.getSharedPreferences("user_informations", 0).getString("user_login", ""));
        Screens.follow(list, InitActivity.class);
    }


    // ------------------------------------------------------------------ wallet (ACC-19, ACC-20)

    @Test
    public void myWalletShowsMyBalanceAndTheProductsIShared() throws Exception {
        // Must run before openWallet so the shared product and its one click are on the server
        // when the wallet loads.
        int product = sharedProduct();
        openWallet(5000);
        // "1 Clic(s)" comes from the single set_seen call made by other in sharedProduct.
        Loopers.idleMainUntil(() -> text(R.id.balance).equals("5000 Frs") && shows(R.id.shared_product_recycler_view, "1 Clic(s)"), WAIT);
        // With a shared product listed, the share-now prompt must not be shown.
        assertFalse(dashboard.findViewById(R.id.share_now).isShown());
        ((RecyclerView) dashboard.findViewById(R.id.shared_product_recycler_view)).getChildAt(0).performClick();
        Intent details = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ProductDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(product, details.getIntExtra("id", 0));
    }

    @Test
    public void withdrawsPartOfMyBalanceButNotMoreThanIt() throws Exception {
        WithdrawnActivity withdraw = openWithdrawal(5000);
        EditText amount = withdraw.findViewById(R.id.amount);
        ((EditText) withdraw.findViewById(R.id.phone_number)).setText("+22990000000");
        // 6000 is above the 5000 balance, so the amount field gets the not-enough-money error.
        amount.setText("6000");
        withdraw.findViewById(R.id.continu).performClick();
        assertEquals(withdraw.getString(R.string.not_enough_money), String.valueOf(amount.getError()));
        // 3000 passes the check and the confirm dialog sends the request.
        amount.setText("3000");
        withdraw.findViewById(R.id.continu).performClick();
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(() -> dialogShows(withdraw.getString(R.string.withdrawn_success)), WAIT);
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(withdraw.isFinishing());
        org.json.JSONObject wallet = api.call("get_wallet_", "user_id", String.valueOf(me)).getJSONObject(0);
        // 5000 less the 3000 withdrawn leaves 2000, and the 3000 is counted as withdrawn.
        assertEquals(2000, wallet.getInt("fund"));
        assertEquals(3000, wallet.getInt("fund_withdrawn"));
    }

    @Test
    public void aBalanceUnder1000CannotBeWithdrawn() throws Exception {
        // 900 is under the 1000 minimum, so the withdraw button shows a dialog instead of starting
        // WithdrawnActivity.
        openWallet(900);
        Loopers.idleMainUntil(() -> text(R.id.balance).equals("900 Frs"), WAIT);
        dashboard.findViewById(R.id.withdraw).performClick();
        assertTrue(dialogShows(dashboard.getString(R.string.withdrawn_impossible)));
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void aPendingWithdrawalRefusesASecondOne() throws Exception {
        user(me).put("fund", 5000);
        // A first request for 1000 is made straight through the api before the screen opens, so
        // the screen finds one pending.
        api.call("request_for_withdrawn_", "user_id", String.valueOf(me), "telephone", "+22990000000", "amount", "1000");
        WithdrawnActivity withdraw = openWithdrawal(5000);
        Loopers.idleMainUntil(() -> dialogShows(withdraw.getString(R.string.withdrawn_pending)), WAIT);
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(withdraw.isFinishing());
    }

    // ------------------------------------------------------------------ settings, terms, about, help (ACC-21, ACC-05, ACC-22, ACC-23)

    @Test
    public void changingTheLanguageRestartsTheListInIt() throws Exception {
        openSettings();
        ((Spinner) dashboard.findViewById(R.id.locale)).setSelection(1);
        Loopers.idleMainUntil(() -> "fr".equals(dashboard.getSharedPreferences("app_informations", 0).getString("locale", "")), WAIT);
        dashboard.onBackPressed();
        returnToList();
        // The list restarts itself in French, shown by its locality view reading the French for
        // "everywhere".
        ViewListActivityNew restarted = Screens.follow(list, ViewListActivityNew.class);
        assertTrue(list.isFinishing());
        assertEquals("fr", restarted.getResources().getConfiguration().locale.getLanguage());
        Loopers.idleMainUntil(() -> "Partout".contentEquals(Screens.text(restarted, R.id.locality_view)), WAIT);
    }

    @Test
    public void settingsSaveTheDefaultViewCountrySelectorEventsAndMap() throws Exception {
        openSettings();
        // Each spinner is flipped between positions 0 and 1, so whatever its start value the
        // chosen one differs and gets saved.
        int[] spinners = {R.id.default_display_view, R.id.country_selector, R.id.event_loading, R.id.map_populating};
        for (int id : spinners) {
            Loopers.idleMainUntil(() -> dashboard.findViewById(id) != null, WAIT);
            Spinner spinner = dashboard.findViewById(id);
            spinner.setSelection(spinner.getSelectedItemPosition() == 0 ? 1 : 0);
            // The condition is already true, so this only gives the main looper a short turn for
            // the selection callback before the next spinner.
            Loopers.idleMainUntil(() -> true, 100);
        }
        android.content.SharedPreferences app = dashboard.getSharedPreferences("app_informations", 0);
        // Expected values for the flipped positions: map view, current country, pnf and whole
        // world.
        assertEquals("map_view", app.getString("default_display_view_setting", ""));
        assertEquals("current_country", app.getString("country_selector_setting", ""));
        assertEquals("pnf", app.getString("event_loading_setting", ""));
        assertEquals("whole_world", app.getString("map_populating_setting", ""));
    }

    @Test
    public void termsOfUseShowInSettings() throws Exception {
        openSettings();
        dashboard.findViewById(R.id.cpu).performClick();
        // The terms are loaded into a WebView with loadDataWithBaseURL, so the check reads the
        // last data passed to it.
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.content) != null
                && shadowOf((android.webkit.WebView) dashboard.findViewById(R.id.content)).getLastLoadDataWithBaseURL() != null
                && shadowOf((android.webkit.WebView) dashboard.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("Terms of use"), WAIT);
    }

    @Test
    public void aboutSaysTheAppIsUpToDate() throws Exception {
        openSettings();
        dashboard.findViewById(R.id.about).performClick();
        // The update text must say the app is current, which the about screen decides after its
        // check.
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.update_text) != null
                && text(R.id.update_text).equals(dashboard.getString(R.string.your_app_is_updated)), WAIT);
    }

    @Test
    public void helpShowsTheFaqAndATapShowsTheAnswer() throws Exception {
        openSettings();
        dashboard.findViewById(R.id.help_contact).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.question_response) != null, WAIT);
        dashboard.findViewById(R.id.question_response).performClick();
        // The FAQ list loads its questions first; the first row must hold the question about
        // adding a place.
        Loopers.idleMainUntil(() -> dashboard.findViewById(android.R.id.list) != null && shows(android.R.id.list, "How do I add a place?"), WAIT);
        View row = ((android.widget.ListView) dashboard.findViewById(android.R.id.list)).getChildAt(0);
        // Answers start hidden and a tap on the question shows them during the click, with no
        // wait.
        assertEquals(View.GONE, row.findViewById(R.id.answer).getVisibility());
        row.findViewById(R.id.question).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.answer).getVisibility());
    }

    // ------------------------------------------------------------------ share the app (J21)

    @Test
    public void sharesTheAppsLink() throws Exception {
        // Sharing works signed out, since the share row starts the chooser straight from the list
        // without a dashboard.
        list = api.openList(me, 1, "Cameroon", null, true);
        menu(R.id.share);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the app_link string, whatever text comes before it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(list.getString(R.string.app_link)));
    }

    // ------------------------------------------------------------------ helpers

    /** A product another user sells, shared by me and seen by that user; returns its id. */
    private int sharedProduct() throws Exception {
        // The shop belongs to other; with a single shop on the server, the first row of the list
        // is that shop.
        api.put("add_online_shop_", "user_id", String.valueOf(other), "type", "Clothing", "name", "Wax Shop");
        int shop = api.call("load_online_shops_list_", "user_id", "0", "start_id", "0").getJSONObject(0).getInt("id");
        api.put("add_product_", "id", String.valueOf(shop), "user_id", String.valueOf(other), "name", "Wax fabric", "price", "5000", "currency", "XOF");
        // Likewise the only product is the first row, and its id is the one the wallet row must
        // open.
        int product = api.call("load_online_products_list_", "user_id", "0", "start_id", "0").getJSONObject(0).getInt("id");
        // Marking the product as shared by me is written straight into my server record.
        user(me).put("shared", java.util.List.of(product));
        // A view by other is what the wallet counts as the single click.
        api.call("set_seen_", "user_id", String.valueOf(other), "category_of_element", "product", "id", String.valueOf(product));
        return product;
    }

    /** I live in Benin, where the account has a wallet, credited with the given fund; the wallet from my account. */
    private void openWallet(int fund) throws Exception {
        // Fund and country 4 are set on the server before the list opens, so the wallet loads with
        // them.
        user(me).put("fund", fund);
        user(me).put("user_country_id", 4);
        list = api.openList(me, 4, "Benin", "me@example.org", true);
        // Committed as is, adding the fields a real sign-in stores to what openList set.
        signInPrefs().commit();
        menu(R.id.my_account);
        dashboard = Screens.follow(list, DashboardActivity.class);
        dashboard.findViewById(R.id.my_wallet).performClick();
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.balance) != null, WAIT);
    }

    /** The wallet's withdraw button, my password checked: the WithdrawnActivity it starts. */
    private WithdrawnActivity openWithdrawal(int fund) throws Exception {
        openWallet(fund);
        // Waiting for the balance text means the wallet has answered before the withdraw button is
        // pressed.
        Loopers.idleMainUntil(() -> text(R.id.balance).endsWith(" Frs"), WAIT);
        dashboard.findViewById(R.id.withdraw).performClick();
        android.app.Dialog check = Screens.latestDialog();
        ((EditText) check.findViewById(R.id.password)).setText("password1");
        check.findViewById(R.id.ok_button).performClick();
        return Screens.follow(dashboard, WithdrawnActivity.class);
    }

    private static boolean dialogShows(String text) {
        // The latest dialog may already be closed, so it must be showing as well as holding the
        // text.
        android.app.Dialog d = Screens.latestDialog();
        return d != null && d.isShowing() && Screens.texts(d.getWindow().getDecorView()).contains(text);
    }

    private void openSettings() throws Exception {
        // Settings need no sign-in, so the list opens signed out.
        list = api.openList(me, 1, "Cameroon", null, true);
        menu(R.id.settings);
        dashboard = Screens.follow(list, DashboardActivity.class);
        // The locale spinner marks the settings view as built.
        Loopers.idleMainUntil(() -> dashboard.findViewById(R.id.locale) != null, WAIT);
    }

    /** Signed in as the sign-in stores it, the main list, then "my account" from its dashboard menu. */
    private void openAccount() throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        // Without these fields the account screen would lack identity, avatar and the hashed
        // password its checks compare against.
        signInPrefs().commit();
        menu(R.id.my_account);
        dashboard = Screens.follow(list, DashboardActivity.class);
    }

    /** What the sign-in stores besides what openList sets. */
    private android.content.SharedPreferences.Editor signInPrefs() {
        // The password is kept through PasswordHash.make, as the password test expects of a real
        // change, so the check dialogs accept the sign-up password.
        return list.getSharedPreferences("user_informations", 0).edit().putString("user_identity", "Me").putString("user_avatar", "Me")
                .putString("user_password", app.util.PasswordHash.make("password1")).putString("user_photo", "");
    }

    /** The dashboard's result, handed back to the main list that started it. */
    private void returnToList() {
        // The dashboard and list are separate Robolectric activities, so the code and intent the
        // dashboard set are delivered to the list by hand, as if it had just closed.
        shadowOf(list).receiveResult(dashboard.getIntent(), shadowOf(dashboard).getResultCode(), shadowOf(dashboard).getResultIntent());
    }

    private java.util.Map<String, Object> user(int id) {
        // Ids are compared with equals against a boxed int, so the record's id must be an Integer;
        // get() throws if no user matches.
        return api.server.users.stream().filter(u -> u.get("id").equals(id)).findFirst().get();
    }

    private String text(int id) {
        // Fails with a null pointer if the view is absent, which is why the waits check
        // findViewById first.
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /** The list opened from the dashboard menu shows mine and not theirs; a row opens its details with its id. */
    private void assertListOpens(int menuRow, int recycler, String mine, String theirs, Class<? extends Activity> details, int id) throws Exception {
        open(menuRow);
        Loopers.idleMainUntil(() -> shows(recycler, mine), WAIT);
        // Checked right after mine appears, since both would come in the same load.
        assertFalse(shows(recycler, theirs));
        RecyclerView rows = dashboard.findViewById(recycler);
        // Theirs is absent, so the first row is mine.
        rows.getChildAt(0).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(details.getName(), next.getComponent().getClassName());
        // The extra defaults to 0, which no real id matches, so a missing extra fails the test.
        assertEquals(id, next.getIntExtra("id", 0));
    }

    /** Eleven of mine (saved too when the list's load call is given), the second page on scroll, then a refresh: the rows then. */
    private int countAfterASecondPageAndARefresh(int menuRow, String call, String savedList, int recycler, int refreshId) throws Exception {
        // Eleven items so the first page of ten leaves exactly one for the second page.
        for (int i = 1; i <= 11; i++) add(me, call, "Item " + i);
        for (String start : new String[]{"0", "10"}) {
            // With no saved list the array is empty and nothing is saved; otherwise pages at 0 and
            // 10 together cover all eleven.
            org.json.JSONArray page = savedList == null ? new org.json.JSONArray() : api.call("load_" + savedList + "_list_", "user_id", "0", "country", "Cameroon", "start_id", start);
            // The category is cut out of the call name: "add_online_shop_" keeps indexes 4 to
            // length - 1, giving "online_shop".
            for (int i = 0; i < page.length(); i++) api.server.saved.add(me + "/" + call.substring(4, call.length() - 1) + "/" + page.getJSONObject(i).getInt("id"));
        }
        open(menuRow);
        RecyclerView rows = dashboard.findViewById(recycler);
        // The first page must hold exactly ten rows before scrolling.
        Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 10, WAIT);
        // Scrolling to the tenth row asks for the next page, which brings the eleventh.
        rows.scrollToPosition(9);
        Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 11, WAIT);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = dashboard.findViewById(refreshId);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        Loopers.idleMainUntil(() -> !refresh.isRefreshing(), WAIT);
        // the first page again; the shops' grid, all of it in view, asks for the last one too
        return rows.getAdapter().getItemCount();
    }

    /** Signed in, the main list, then the dashboard menu's row: the DashboardActivity it starts. */
    private void open(int menuRow) throws Exception {
        // Only what openList sets is stored here, unlike openAccount, which adds the sign-in
        // fields.
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        menu(menuRow);
        dashboard = Screens.follow(list, DashboardActivity.class);
    }

    private void menu(int menuRow) {
        ArrayList<View> buttons = new ArrayList<>();
        // The dashboard button is found by its content description, and the first match is taken;
        // with none, get(0) throws.
        list.getWindow().getDecorView().findViewsWithText(buttons, "Dashboard", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        // The panel must be open before its row is clicked, so a closed panel fails here and not
        // later.
        assertEquals(View.VISIBLE, list.findViewById(R.id.dashboard_panel).getVisibility());
        list.findViewById(menuRow).performClick();
    }

    private void add(int user, String call, String name) throws Exception {
        // Every category gets the same fields, with name and description equal, so each list can
        // be checked by name alone.
        api.put(call, "user_id", String.valueOf(user), "type", "Other", "name", name, "description", name, "start_date", "2027-03-01 20:00:00",
                "end_date", "end_date_undefinite", "country_en", "Cameroon");
    }

    private int id(String category, String name) throws Exception {
        // Any category other than event, location or opportunity maps to the online shops list.
        String call = category.equals("event") ? "events" : category.equals("location") ? "places" : category.equals("opportunity") ? "opportunities" : "online_shops";
        org.json.JSONArray all = api.call("load_" + call + "_list_", "user_id", "0", "country", "Cameroon", "start_id", "0");
        // The first row with a matching name wins; none throws an AssertionError naming it.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i).getInt("id");
        throw new AssertionError(name);
    }

    private boolean shows(int view, String text) {
        // Reads from dashboard, so it must be called after dashboard is set.
        return Screens.texts(dashboard.findViewById(view)).contains(text);
    }

    @Test
    public void aWithdrawalWithNoAmountIsRefusedWithoutACrash() throws Exception {
        WithdrawnActivity withdraw = openWithdrawal(5000);
        ((EditText) withdraw.findViewById(R.id.phone_number)).setText("+22990000000");
        // Only the phone is filled, so the empty amount must be refused with an error on its field
        // and no crash.
        withdraw.findViewById(R.id.continu).performClick();
        assertTrue(((EditText) withdraw.findViewById(R.id.amount)).getError() != null);
    }
}
