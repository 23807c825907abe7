/*
 * Builds notifications for user me by having other users act through server calls: comments on
 * me's event, an admin deleting a place or sending a suggestion, a favourite place adding an
 * advertising spot, a followed author adding a small ad or opportunities, calendar events, and a
 * direct api.server.notify. The list screen is then opened, and the test waits until the bell
 * shows the expected count. It then opens the notifications screen through the bell and taps rows.
 * Each tap is judged by the class and extras of the intent started. read() then counts how many
 * rows the server has marked read. Fixed clocks on api.server pin the day and hour for the
 * calendar cases.
 */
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

import belvitra.localizer.activities.EventDetails;
import belvitra.localizer.activities.InformationActivity;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.NotificationDetailsActivity;
import belvitra.localizer.activities.NotificationsActivity;
import belvitra.localizer.activities.TalvaTecDetails;
import belvitra.localizer.activities.OpportunityDetails;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_event.EventCommentsActivity;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J50–J52: the notifications list from the bell, its rows made by what other users do through the app's calls (a comment, the
 * admin, a followed author, a favourite place, the calendar), where each kind of row leads, grouped notifications, information pages.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Limit handed to the polling waits in this class.
     */
    private static final long WAIT = 15000;
    private ApiStandIn api;
    private int admin, me, friend;
    /**
     * Set by each openNotifications call.
     */
    private ViewListActivityNew list;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        // Signed up first, so admin has the lowest id of the three.
        admin = api.signedUpUser(1, "admin@example.org", "password0", "Admin");
        me = api.signedUpUser(1, "me@example.org", "password1", "Me");
        friend = api.signedUpUser(1, "friend@example.org", "password2", "Friend");
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void eachKindOfRowOpensItsScreenAndIsMarkedRead() throws Exception {
        // Rows are listed newest first, so this event's comment row, made first, ends up at
        // position 4 of five.
        int event = add(me, "add_event_", "type", "Concert", "name", "Jazz night", "start_date", "2027-03-01 20:00:00", "end_date", "end_date_undefinite");
        // Two comments from the same user are expected to come out as one row that counts them.
        for (String c : new String[]{"Great", "See you there"}) api.put("add_event_comment_", "user_id", "" + friend, "id", "" + event, "comment", c);
        int mine = add(me, "add_location_", "type", "Hotel", "name", "Auberge du Lac");
        // The admin's message travels with the deletion row and is checked on the intent at
        // position 3.
        api.call("delete_location_", "user_id", "" + admin, "id", "" + mine, "message_for_user", "Photos of people are not allowed");
        // The title and the text reach the event screen joined as Poster##Add the line-up.
        api.put("send_suggestion_", "user_id", "" + admin, "id", "" + event, "category_of_element", "events", "title_of_suggestion", "Poster",
                "suggestion_for_user", "Add the line-up");
        int place = add(friend, "add_location_", "type", "Restaurant", "name", "Chez Mama");
        // Adding the place to favourites is what makes its later advertising spot notify me.
        api.call("add_to_favorites_", "user_id", "" + me, "id", "" + place);
        api.put("add_advertising_spot_", "adder", "place", "id_of_place_adder", "" + place, "media_type0", "photo", "advert_text0", "Happy hour");
        // Subscribing to friend is what makes friend's small ad notify me.
        api.call("to_subscribe_", "user_id", "" + me, "author_id", "" + friend);
        int ad = add(friend, "add_small_ad_", "type", "sale_ad", "description", "Bicycle for sale", "telephone", "+237600000000");
        // Five rows are expected: comments, deletion, suggestion, advertising spot and small ad.
        ListView rows = openNotifications(5);
        // Once the list has loaded, the unseen part of element 0's count is 0.
        assertEquals("0", unseen());

        assertTrue(row(rows, 4).contains("Your event Jazz night has 2 new comments"));
        Intent comments = tap(rows, 4, EventCommentsActivity.class);
        assertEquals(event, comments.getIntExtra("id", 0));
        assertEquals(me, comments.getIntExtra("author_id", 0));
        assertEquals("Jazz night", comments.getStringExtra("name"));
        assertEquals("Concert", comments.getStringExtra("type"));
        assertTrue(row(rows, 3).contains("Hotel Auberge du Lac has been deleted by the moderators"));
        Intent deleted = tap(rows, 3, LocationDetails.class);
        assertEquals(mine, deleted.getIntExtra("id", 0));
        assertEquals("Photos of people are not allowed", deleted.getStringExtra("message_for_user"));
        Intent suggestion = tap(rows, 2, EventDetails.class);
        assertEquals(event, suggestion.getIntExtra("id", 0));
        assertEquals("Poster##Add the line-up", suggestion.getStringExtra("suggestion_for_user"));
        assertEquals(place, opens(rows, 1, "Restaurant Chez Mama has added 1 new advertising spot", LocationDetails.class));
        assertEquals(ad, opens(rows, 0, "Friend has added 1 new small ad", TalvaTecDetails.class));

        // With limit -1, split keeps trailing empty pieces, so a string holding the marker five
        // times splits into 6 pieces: all five tapped rows marked read.
        Loopers.idleMainUntil(() -> read().split("\"read_of_element\":\"yes\"", -1).length == 6, WAIT);
    }

    @Test
    public void savedPlaceAndCalendarTellWhatHappens() throws Exception {
        // Pinned to 09:00 UTC the day before the 20:00 event, so the calendar row reads tomorrow.
        api.server.clock = Clock.fixed(Instant.parse("2027-02-28T09:00:00Z"), ZoneOffset.UTC);
        int place = add(friend, "add_location_", "type", "Restaurant", "name", "Chez Mama");
        api.call("add_to_favorites_", "user_id", "" + me, "id", "" + place);
        int event = add(friend, "add_event_", "type", "Concert", "name", "Jazz night", "start_date", "2027-03-01 20:00:00", "end_date", "2027-03-01 23:00:00",
                "type_of_added_event", "place_event", "id_of_place_adder", "" + place);
        api.call("add_to_calendar_", "user_id", "" + me, "id", "" + event);
        api.call("edit_location_business_hours_", "user_id", "" + friend, "id", "" + place, "business_hours", "Mon-Sat 10:00-23:00");
        // Three rows: the calendar reminder at 0, the business hours change at 1, and the place's
        // new event at 2.
        ListView rows = openNotifications(3);

        assertEquals(event, opens(rows, 0, "The event Jazz night takes place tomorrow", EventDetails.class));
        assertEquals(place, opens(rows, 1, "Restaurant Chez Mama business hours have been changed", LocationDetails.class));
        assertEquals(event, opens(rows, 2, "Restaurant Chez Mama organizes 1 new event", EventDetails.class));
        // Four pieces from the split means three rows marked read.
        Loopers.idleMainUntil(() -> read().split("\"read_of_element\":\"yes\"", -1).length == 4, WAIT);
    }

    @Test
    public void calendarEventAfterMidnightTellsItsHourAsTwelveAm() throws Exception {
        // Ten past midnight, twenty minutes before an event starting at 00:30.
        api.server.clock = Clock.fixed(Instant.parse("2027-03-01T00:10:00Z"), ZoneOffset.UTC);
        int event = add(friend, "add_event_", "type", "Concert", "name", "Night market", "start_date", "2027-03-01 00:30:00", "end_date", "2027-03-01 03:00:00");
        api.call("add_to_calendar_", "user_id", "" + me, "id", "" + event);
        ListView rows = openNotifications(1);

        // Hour 0 is expected to show as 12:30 am. The row text is the failure message, so a wrong
        // hour shows up in the report.
        assertTrue(row(rows, 0), row(rows, 0).contains("12:30 am"));
    }

    @Test
    public void groupedNotificationListsItsElements() throws Exception {
        api.call("to_subscribe_", "user_id", "" + me, "author_id", "" + friend);
        // Two opportunities from one followed author are expected to make a single row.
        int cook = add(friend, "add_opportunity_", "type", "Job", "name", "Cook wanted", "description", "Full time");
        int driver = add(friend, "add_opportunity_", "type", "Job", "name", "Driver wanted", "description", "Nights");
        ListView rows = openNotifications(1);
        // With one row, position 1 is the footer.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);     // the loading bar's footer row opens nothing
        assertEquals(null, shadowOf((NotificationsActivity) rows.getContext()).getNextStartedActivity());

        assertTrue(row(rows, 0).contains("Friend has added 2 new opportunities"));
        Intent grouped = tap(rows, 0, NotificationDetailsActivity.class);
        // The grouped row passes both ids joined by a slash, in the order they were added.
        assertEquals(cook + "/" + driver, grouped.getStringExtra("id"));
        assertEquals("opportunity", grouped.getStringExtra("category_of_element"));
        // Built straight from the captured intent, since tap has already taken it from the queue.
        NotificationDetailsActivity details = Robolectric.buildActivity(NotificationDetailsActivity.class, grouped).setup().get();
        RecyclerView elements = details.findViewById(R.id.recycler_view);
        Loopers.idleMainUntil(() -> elements.getChildCount() == 2, WAIT);
        assertEquals("Friend", ((TextView) details.findViewById(R.id.identity)).getText().toString());
        assertTrue(Screens.texts(elements).containsAll(java.util.List.of("Cook wanted", "Driver wanted")));
        elements.getChildAt(1).performClick();
        Intent opened = shadowOf(details).getNextStartedActivity();
        assertEquals(OpportunityDetails.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void informationRowOpensItsPageInTheWebView() throws Exception {
        // Posts a notification directly on the server with its link in extra_of_element, without
        // any user action.
        api.server.notify(me, "id_of_element", "1", "category_of_element", "information", "name_of_element", "New version",
                "motif_of_element", "information", "text", "What changed", "extra_of_element", api.base + "/information_locale_1");
        ListView rows = openNotifications(1);

        Intent page = tap(rows, 0, InformationActivity.class);
        // The row hands the link on unchanged.
        assertEquals(api.base + "/information_locale_1", page.getStringExtra("detail_link"));
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class, page).setup().get();
        WebView web = information.findViewById(R.id.content_view);
        // The page loads the link with en where locale stood.
        assertEquals(api.base + "/information_en_1", shadowOf(web).getLastLoadedUrl());
    }

    /** The list after its first launch, the bell, and the notifications screen with its rows. */
    private ListView openNotifications(int count) throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        // Waits for the bell count to be visible and equal to the expected number, which shows the
        // list has fetched the counts.
        Loopers.idleMainUntil(() -> list.findViewById(R.id.notification_number).getVisibility() == View.VISIBLE
                && ((TextView) list.findViewById(R.id.notification_number)).getText().toString().equals(String.valueOf(count)), WAIT);
        // Finds the bell by its content description.
        MessagingTest.click(list, "Notifications");
        NotificationsActivity notifications = Screens.follow(list, NotificationsActivity.class);
        ListView rows = notifications.getListView();
        // The adapter holds one footer row beyond the notifications, hence count + 1.
        Loopers.idleMainUntil(() -> rows.getAdapter().getCount() == count + 1, WAIT);
        return rows;
    }

    /** An element that a user adds, as the app uploads it; its id, the last of its list. */
    private int add(int user, String call, String... keyValues) throws Exception {
        // copyOf pads the array with nulls up to keyValues.length + 2. arraycopy then fills slots
        // from index 2, so user_id and its value come first.
        String[] all = java.util.Arrays.copyOf(new String[]{"user_id", String.valueOf(user)}, keyValues.length + 2);
        System.arraycopy(keyValues, 0, all, 2, keyValues.length);
        api.put(call, all);
        // Derives the list name from the call. add_location_ gives places and add_opportunity_
        // gives opportunities. Any other call drops the add_ prefix and trailing underscore and
        // adds s, for example add_event_ becomes events and add_small_ad_ becomes small_ads.
        String list = call.equals("add_location_") ? "places" : call.equals("add_opportunity_") ? "opportunities" : call.substring(4, call.length() - 1) + "s";
        JSONArray added = api.call("load_" + list + "_list_", "user_id", "0", "start_id", "0");
        // Takes the last element of the list as the one just added.
        return added.getJSONObject(added.length() - 1).getInt("id");
    }

    /** What a row says. */
    private static String row(ListView rows, int position) {
        // Renders a fresh view for the position and turns its texts into one string, so callers
        // can test it with contains.
        return Screens.texts(rows.getAdapter().getView(position, null, rows)).toString();
    }

    /** A row that reads the text, tapped: the id the screen it opens is given. */
    private static int opens(ListView rows, int position, String text, Class<?> expected) {
        assertTrue(row(rows, position).contains(text));
        // The id extra reads as 0 when the started screen was given none.
        return tap(rows, position, expected).getIntExtra("id", 0);
    }

    /** Taps a row: the screen the app starts for it, checked and returned. */
    private static Intent tap(ListView rows, int position, Class<?> expected) {
        // The row's position is also passed as its id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // getNextStartedActivity takes the intent off the queue, so the next tap reads only its
        // own intent.
        Intent next = shadowOf((NotificationsActivity) rows.getContext()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private String unseen() throws Exception {
        // Element 0 of the count answer holds the unseen count, and the part after the separator
        // is returned as a string.
        return api.call("access_number_notification_", "user_id", String.valueOf(me)).getJSONObject(0).getString("notification").split("#-/-#")[1];
    }

    private String read() {
        try {
            // The whole notification list as JSON text, so read marks can be counted in it.
            // Checked exceptions become AssertionError so this can run inside polling lambdas.
            return api.call("access_notification_", "user_id", String.valueOf(me), "start_id", "0").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
