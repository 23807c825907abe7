package belvitra.localizer;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import belvitra.localizer.activities.InformationActivity;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.NotificationDetailsActivity;
import belvitra.localizer.activities.NotificationsActivity;
import belvitra.localizer.activities.OnlineShopDetails;
import belvitra.localizer.activities.TalvaTecDetails;
import belvitra.localizer.activities.OpportunityDetails;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_event.EventCommentsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J50–J52: the notifications list from the bell, where each kind of row leads, grouped notifications, information pages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final long WAIT = 15000;
    private ApiStandIn api;
    private int me;
    private ViewListActivityNew list;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        me = api.signedUpUser(1, "me@example.org", "password1", "Me");
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void eachKindOfRowOpensItsScreenAndIsMarkedRead() throws Exception {
        api.server.notify(me, "id_of_element", "5", "author_id", me, "category_of_element", "event", "name_of_element", "Jazz night",
                "main_image_of_element", "m1", "motif_of_element", "commented", "extra_of_element", "Concert##2");
        api.server.notify(me, "id_of_element", "7", "category_of_element", "location", "name_of_element", "Chez Mama",
                "motif_of_element", "element_deleted_by_admin", "extra_of_element", "Chez Mama##Photos of people are not allowed");
        api.server.notify(me, "id_of_element", "9", "category_of_element", "online_shop", "name_of_element", "Wax Shop",
                "motif_of_element", "suggestion_by_admin", "extra_of_element", "Add a logo##Shops with a logo sell more");
        api.server.notify(me, "id_of_element", "12", "category_of_element", "location", "name_of_element", "Hotel Bel Air",
                "motif_of_element", "new_place_advertisment_spot_added", "extra_of_element", "The place##1##8");
        api.server.notify(me, "id_of_element", "15", "category_of_element", "small_ad", "name_of_element", "Bicycle for sale",
                "motif_of_element", "new_small_ad_added", "extra_of_element", "sale_ad##1");
        ListView rows = openNotifications(5);
        assertEquals("0", unseen());

        assertTrue(Screens.texts(rows.getAdapter().getView(4, null, rows)).toString().contains("Jazz night has 2"));
        Intent comments = tap(rows, 4, EventCommentsActivity.class);
        assertEquals(5, comments.getIntExtra("id", 0));
        assertEquals(me, comments.getIntExtra("author_id", 0));
        assertEquals("Jazz night", comments.getStringExtra("name"));
        assertEquals("Concert", comments.getStringExtra("type"));
        assertEquals("m1", comments.getStringExtra("main_media"));
        Intent deleted = tap(rows, 3, LocationDetails.class);
        assertEquals(7, deleted.getIntExtra("id", 0));
        assertEquals("Photos of people are not allowed", deleted.getStringExtra("message_for_user"));
        Intent suggestion = tap(rows, 2, OnlineShopDetails.class);
        assertEquals(9, suggestion.getIntExtra("id", 0));
        assertEquals("Add a logo##Shops with a logo sell more", suggestion.getStringExtra("suggestion_for_user"));
        assertEquals(8, tap(rows, 1, LocationDetails.class).getIntExtra("id", 0));
        assertEquals(15, tap(rows, 0, TalvaTecDetails.class).getIntExtra("id", 0));

        Loopers.idleMainUntil(() -> read().split("\"read_of_element\":\"yes\"", -1).length == 6, WAIT);
    }

    @Test
    public void groupedNotificationListsItsElements() throws Exception {
        int author = api.signedUpUser(1, "author@example.org", "password1", "Author");
        api.put("add_opportunity_", "user_id", String.valueOf(author), "type", "Job", "name", "Cook wanted", "description", "Full time");
        api.put("add_opportunity_", "user_id", String.valueOf(author), "type", "Job", "name", "Driver wanted", "description", "Nights");
        JSONArray added = api.call("load_opportunities_list_", "user_id", "0", "start_id", "0");
        String ids = added.getJSONObject(0).getInt("id") + "/" + added.getJSONObject(1).getInt("id");
        api.server.notify(me, "id_of_element", ids, "author_id", author, "category_of_element", "opportunity", "name_of_element", "no_subscribed",
                "motif_of_element", "new_opportunity_added", "extra_of_element", "x##2");
        ListView rows = openNotifications(1);

        Intent grouped = tap(rows, 0, NotificationDetailsActivity.class);
        assertEquals(ids, grouped.getStringExtra("id"));
        assertEquals("opportunity", grouped.getStringExtra("category_of_element"));
        NotificationDetailsActivity details = Robolectric.buildActivity(NotificationDetailsActivity.class, grouped).setup().get();
        RecyclerView elements = details.findViewById(R.id.recycler_view);
        Loopers.idleMainUntil(() -> elements.getChildCount() == 2, WAIT);
        assertEquals(details.getString(R.string.an_user), ((TextView) details.findViewById(R.id.identity)).getText().toString());
        assertTrue(Screens.texts(elements).containsAll(java.util.List.of("Cook wanted", "Driver wanted")));
        elements.getChildAt(1).performClick();
        Intent opened = shadowOf(details).getNextStartedActivity();
        assertEquals(OpportunityDetails.class.getName(), opened.getComponent().getClassName());
        assertEquals(added.getJSONObject(1).getInt("id"), opened.getIntExtra("id", 0));
    }

    @Test
    public void informationRowOpensItsPageInTheWebView() throws Exception {
        api.server.notify(me, "id_of_element", "1", "category_of_element", "information", "name_of_element", "New version",
                "motif_of_element", "information", "text", "What changed", "extra_of_element", api.base + "/information_locale_1");
        ListView rows = openNotifications(1);

        Intent page = tap(rows, 0, InformationActivity.class);
        assertEquals(api.base + "/information_locale_1", page.getStringExtra("detail_link"));
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class, page).setup().get();
        WebView web = information.findViewById(R.id.content_view);
        assertEquals(api.base + "/information_en_1", shadowOf(web).getLastLoadedUrl());
    }

    /** The list after its first launch, the bell, and the notifications screen with its rows. */
    private ListView openNotifications(int count) throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        Loopers.idleMainUntil(() -> list.findViewById(R.id.notification_number).getVisibility() == View.VISIBLE
                && ((TextView) list.findViewById(R.id.notification_number)).getText().toString().equals(String.valueOf(count)), WAIT);
        MessagingTest.click(list, "Notifications");
        NotificationsActivity notifications = Screens.follow(list, NotificationsActivity.class);
        ListView rows = notifications.getListView();
        Loopers.idleMainUntil(() -> rows.getAdapter().getCount() == count + 1, WAIT);
        return rows;
    }

    /** Taps a row: the screen the app starts for it, checked and returned. */
    private static Intent tap(ListView rows, int position, Class<?> expected) {
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        Intent next = shadowOf((NotificationsActivity) rows.getContext()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private String unseen() throws Exception {
        return api.call("access_number_notification_", "user_id", String.valueOf(me)).getJSONObject(0).getString("notification").split("#-/-#")[1];
    }

    private String read() {
        try {
            return api.call("access_notification_", "user_id", String.valueOf(me), "start_id", "0").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
