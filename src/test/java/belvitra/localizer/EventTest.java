/*
 * Robolectric tests that drive an event's details screen and the screens it opens, each checked
 * against the ApiStandIn server's answers. Before each test, setup signs up three users, adds a
 * place owned by one of them and adds one event with three JPEG parts tied to that place. It keeps
 * their ids in fields that every test reads. Most tests reach the screen through openEvent, which
 * taps the event's row on the main list. They then click views and poll with Loopers.idleMainUntil
 * until the UI or a fresh api.call answer shows the expected state. stopServer ends the server
 * after each test, so no state carries over between tests.
 */
package belvitra.localizer;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import belvitra.localizer.activities.EventDetails;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.MapViewer;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.SeenAndAddActivity;
import belvitra.localizer.activities.SignalizeActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_event.EventCommentsActivity;
import belvitra.localizer.fragments.fragments_event.EventMessageImageActivity;

import static belvitra.localizer.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of an event's screen, opened from its row on the main list, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {
    /**
     * Time limit passed to almost every Loopers.idleMainUntil wait; the one wait in
     * ownerTalksPrivatelyToACommenter passes 100 instead.
     */
    private static final long WAIT = 15000;
    private ApiStandIn api;
    /**
     * Filled anew by startServer before each test; admin, owner and viewer are the signed-up user
     * ids, and placeId and eventId are read back from the server's lists.
     */
    private int admin, owner, viewer, placeId, eventId;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        admin = api.signedUpUser(1, "admin@example.org", "password0", "Admin");
        owner = api.signedUpUser(1, "owner@example.org", "password1", "Owner");
        viewer = api.signedUpUser(1, "viewer@example.org", "password2", "Viewer");
        // The place is added as owner, so the event tied to it below shows "Chez Mama" as its
        // organiser.
        api.put("add_location_", "user_id", String.valueOf(owner), "type", "Restaurant", "name", "Chez Mama", "description", "Grilled fish", "country_en", "Cameroon");
        // Only one place exists in Cameroon at this point, so row 0 of the places list is the one
        // just added.
        placeId = api.call("load_places_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
        // Sends main_media plus more_image0 and more_image1; showsItsPicturesFullScreen counts on
        // exactly these two extra images. The trailing ';' on the telephone value is the form the
        // screen later shows with two trailing spaces.
        api.putFiles("add_event_", new String[]{"user_id", String.valueOf(owner), "type_of_added_event", "place_event", "id_of_place_adder", String.valueOf(placeId),
                "type", "Concert", "name", "Jazz night", "description", "Live jazz by the sea", "start_date", "2027-03-01 20:00:00", "end_date", "2027-03-01 23:30:00",
                "location_latitude", "3.86", "location_longitude", "11.52", "country_en", "Cameroon", "locality_en", "Yaounde", "telephone", "+237600000000;"},
                "main_media", ApiStandIn.jpeg(), "more_image0", ApiStandIn.jpeg(), "more_image1", ApiStandIn.jpeg());
        // The events list holds only this event here, so its first row gives the id that all
        // helpers and links use.
        eventId = events().getJSONObject(0).getInt("id");
    }

    @After
    public void stopServer() {
        // Runs after each test so the next test's setUp starts from an empty server.
        api.stop();
    }

    @Test
    public void viewsAnEventFromItsRowAndMarksItSeen() throws Exception {
        EventDetails event = openEvent(viewer, "viewer@example.org");
        // Screens.describe gathers the screen's texts, so each expected string only has to appear
        // somewhere in it.
        String shown = Screens.describe(event);
        // Worked example of formatting: start_date "2027-03-01 20:00:00" must read "March 01 2027
        // at 8:00 pm", and "+237600000000;" must read "+237600000000  ".
        for (String t : new String[]{"Concert", "Live jazz by the sea", "Chez Mama", "Yaounde", "+237600000000  ", "March 01 2027  at 8:00 pm", "Add to my calendar"})
            assertTrue(t, shown.contains(t));
        // The viewer is neither the owner nor the admin, so the edit control stays hidden.
        assertEquals(View.GONE, event.findViewById(R.id.edit).getVisibility());
        // Opening the screen records the view on the server in the background, so the test polls
        // the owner's view of the event until nb_seen reaches 1.
        Loopers.idleMainUntil(() -> info(owner).optInt("nb_seen") == 1, WAIT);
    }

    @Test
    public void opensAnEventFromASharedLink() throws Exception {
        // Opens the list as viewer first; the event screen below is then built straight from a
        // VIEW intent and never goes through the list row.
        api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.util.ImageUtils.buildShareLink("event", eventId)));
        EventDetails event = Robolectric.buildActivity(EventDetails.class, link).setup().get();
        // The link carries only the event id, so the name appears only after the screen has loaded
        // the event from the server.
        Loopers.idleMainUntil(() -> "Jazz night".contentEquals(text(event, R.id.name)), WAIT);
    }

    @Test
    public void showsItsPicturesFullScreen() throws Exception {
        EventDetails event = openEvent(viewer, "viewer@example.org");
        ((android.view.ViewGroup) event.findViewById(R.id.other_photo_layout)).getChildAt(1).findViewById(R.id.image_view).performClick();
        MediaViewer media = Screens.follow(event, MediaViewer.class);
        assertEquals("2 of 2", media.getTitle().toString());
    }

    @Test
    public void showsTheEventOnABigMap() throws Exception {
        EventDetails event = openEvent(viewer, "viewer@example.org");
        event.findViewById(R.id.map_clic).performClick();
        MapViewer map = Screens.follow(event, MapViewer.class);
        Loopers.idleMainUntil(() -> {
            java.util.ArrayList<View> markers = new java.util.ArrayList<>();
            // Markers are found by their content description, which must equal the event name;
            // exactly one match is required.
            map.getWindow().getDecorView().findViewsWithText(markers, "Jazz night", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return markers.size() == 1;
        }, WAIT);
    }

    @Test
    public void opensTheOrganisingPlace() throws Exception {
        EventDetails event = openEvent(viewer, "viewer@example.org");
        event.findViewById(R.id.author_name).performClick();
        LocationDetails place = Screens.follow(event, LocationDetails.class);
        Loopers.idleMainUntil(() -> "Chez Mama".contentEquals(text(place, R.id.name)), WAIT);
    }

    @Test
    public void addsAndRemovesItInMyCalendar() throws Exception {
        EventDetails event = openEvent(viewer, "viewer@example.org");
        event.findViewById(R.id.layout_diary).performClick();
        // Both the button label and the counter must change before the server's calendar for
        // viewer is read.
        Loopers.idleMainUntil(() -> "Remove from my calendar".contentEquals(text(event, R.id.diary)) && "1".contentEquals(text(event, R.id.diary_number)), WAIT);
        assertEquals("Jazz night", calendar().getJSONObject(0).getString("name"));
        event.findViewById(R.id.layout_diary).performClick();
        Loopers.idleMainUntil(() -> "Add to my calendar".contentEquals(text(event, R.id.diary)), WAIT);
        // A second tap on the same control removes the entry, leaving the viewer's calendar empty.
        assertEquals(0, calendar().length());
    }

    @Test
    public void signedOutCalendarCommentAndReportOpenTheLoginDialog() throws Exception {
        // This user is created without signing up, and openEvent then gets a null login, so the
        // screen runs signed out.
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        EventDetails event = openEvent(anonymous, null);
        for (int id : new int[]{R.id.layout_diary, R.id.comment, R.id.signalize}) {
            event.findViewById(id).performClick();
            // latestDialog may still be the one dismissed in the last pass, so the check also asks
            // for it to be showing with a visible sign_in_form.
            Loopers.idleMainUntil(() -> Screens.latestDialog().isShowing() && Screens.latestDialog().findViewById(R.id.sign_in_form) != null
                    && Screens.latestDialog().findViewById(R.id.sign_in_form).getVisibility() == View.VISIBLE, WAIT);
            Screens.latestDialog().dismiss();
        }
        // None of the three controls may start a screen while signed out, and the owner's view
        // must show nb_added still at 0.
        assertEquals(null, shadowOf(event).getNextStartedActivity());
        assertEquals(0, info(owner).getInt("nb_added"));
    }

    @Test
    public void showsWhoAddedItToTheirCalendar() throws Exception {
        // The calendar entry is made on the server directly, so only the owner's list of who added
        // it is driven through the UI.
        api.call("add_to_calendar_", "user_id", String.valueOf(viewer), "id", String.valueOf(eventId));
        EventDetails event = openEvent(owner, "owner@example.org");
        event.findViewById(R.id.add_to_calendar_layout).performClick();
        SeenAndAddActivity added = Screens.follow(event, SeenAndAddActivity.class);
        RecyclerView rows = added.findViewById(R.id.recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() == 1 && Screens.texts(rows).contains("Viewer"), WAIT);
    }

    @Test
    public void subscribesAndUnsubscribesToItsAuthor() throws Exception {
        EventDetails event = openEvent(viewer, "viewer@example.org");
        event.findViewById(R.id.subscribe).performClick();
        Loopers.idleMainUntil(() -> "Unsubscribe".contentEquals(text(event, R.id.subscribe)), WAIT);
        // The subscribed flag is read from the event info that the server answers to viewer.
        assertEquals("yes", info(viewer).getString("subscribed"));
        event.findViewById(R.id.subscribe).performClick();
        Loopers.idleMainUntil(() -> "Subscribe".contentEquals(text(event, R.id.subscribe)), WAIT);
        assertEquals("no", info(viewer).getString("subscribed"));
    }

    @Test
    public void readsAndPostsCommentsThatTheAuthorIsToldOf() throws Exception {
        // This comment is posted on the server by admin before the screen opens, so the counter
        // must already read 1.
        api.put("add_event_comment_", "id", String.valueOf(eventId), "user_id", String.valueOf(admin), "comment", "Who plays?");
        EventDetails event = openEvent(viewer, "viewer@example.org");
        assertEquals("1", text(event, R.id.comment_number).toString());
        EventCommentsActivity comments = openComments(event);
        Loopers.idleMainUntil(() -> rows(comments).contains("Who plays?") && rows(comments).contains("Admin"), WAIT);
        ((EditText) comments.findViewById(R.id.comment)).setText("See you there");
        comments.findViewById(R.id.send).performClick();
        // Polls the server until it holds the admin's comment plus the one just sent.
        Loopers.idleMainUntil(() -> comments().length() == 2, WAIT);
        // Index 0 is the comment just sent, so the server's comment list is expected newest first.
        assertEquals("See you there", comments().getJSONObject(0).getString("comment"));
        // After these comments, the owner's notification counter reads 1.
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(owner)).getJSONObject(0).getString("notification"));
    }

    @Test
    public void postsAPhotoComment() throws Exception {
        EventCommentsActivity comments = openComments(openEvent(viewer, "viewer@example.org"));
        comments.findViewById(R.id.select_photo).performClick();
        Screens.pickPhoto(comments);
        EventMessageImageActivity composer = Screens.follow(comments, EventMessageImageActivity.class);
        // The composer reads the comment endpoint from the app_informations preferences. The real
        // value is saved here so that it can be put back at 191.
        String link = composer.getSharedPreferences("app_informations", 0).getString("add_event_comment_", "");
        // Points the endpoint at a call the server does not have, so the first send must fail.
        composer.getSharedPreferences("app_informations", 0).edit().putString("add_event_comment_", api.base + "/no_such_call_").commit();
        composer.findViewById(R.id.send).performClick();
        // Waits for the uploading dialog to appear, keeps it, then waits for it to close, since
        // the failure toast follows that close.
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.uploading) != null, WAIT);
        Dialog upload = Screens.latestDialog();
        Loopers.idleMainUntil(() -> !upload.isShowing(), WAIT);
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        // A failed upload leaves the composer open, so the same screen can retry once the endpoint
        // is put back.
        assertFalse(composer.isFinishing());
        composer.getSharedPreferences("app_informations", 0).edit().putString("add_event_comment_", link).commit();
        ((EditText) composer.findViewById(R.id.comment_text)).setText("The stage");
        composer.findViewById(R.id.send).performClick();
        Loopers.idleMainUntil(composer::isFinishing, WAIT);
        // Success finishes the composer and stores the caption and a non-empty image reference as
        // the newest comment.
        assertEquals("The stage", comments().getJSONObject(0).getString("comment"));
        assertTrue(comments().getJSONObject(0).getString("image").length() > 0);
        // Hands the composer's result back to the comments screen; only after that does the new
        // comment show in its rows.
        shadowOf(comments).receiveResult(composer.getIntent(), shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
        assertTrue(rows(comments).contains("The stage"));
    }

    @Test
    public void ownerTalksPrivatelyToACommenter() throws Exception {
        // The comment is posted as viewer, so its private-message button must lead to viewer.
        api.put("add_event_comment_", "id", String.valueOf(eventId), "user_id", String.valueOf(viewer), "comment", "Is it free?");
        EventCommentsActivity comments = openComments(openEvent(owner, "owner@example.org"));
        Loopers.idleMainUntil(() -> rows(comments).contains("Is it free?"), WAIT);
        row(comments, 0).findViewById(R.id.send_private_msg).performClick();
        // The condition is already true, so this wait ends at its first check and only gives the
        // main looper a pass before the started screen is read.
        Loopers.idleMainUntil(() -> true, 100);
        MessagesActivity chat = Screens.follow(comments, MessagesActivity.class);
        assertEquals(viewer, chat.getIntent().getIntExtra("contact_id", 0));
    }

    @Test
    public void talksPrivatelyToTheAuthorInsteadOfCommenting() throws Exception {
        EventDetails event = openEvent(viewer, "viewer@example.org");
        event.findViewById(R.id.comment).performClick();
        // The viewer is not the author, so tapping comment opens a dialog offering a private
        // discussion with the owner.
        Screens.latestDialog().findViewById(R.id.private_discussion).performClick();
        MessagesActivity chat = Screens.follow(event, MessagesActivity.class);
        assertEquals(owner, chat.getIntent().getIntExtra("contact_id", 0));
    }

    @Test
    public void sharesItAndCopiesItsLink() throws Exception {
        EventDetails event = openEvent(viewer, "viewer@example.org");
        event.findViewById(R.id.layout_share).performClick();
        Screens.latestDialog().findViewById(R.id.copy_link).performClick();
        String link = ((ClipboardManager) event.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied link must end with "/event/" followed by nine digits and then the event id.
        assertTrue(link, link.matches(".*/event/\\d{9}" + eventId));
        // The share dialog must finish loading its image before its share button is pressed.
        Loopers.idleMainUntil(() -> event.findViewById(R.id.image_loading).getVisibility() == View.GONE, WAIT);
        Screens.latestDialog().findViewById(R.id.share).performClick();
        // The share goes out through a chooser, so the sent text sits in the intent stored under
        // EXTRA_INTENT.
        Intent share = shadowOf(event).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Concert: Jazz night"));
    }

    @Test
    public void sharesAnEventWithNoEndDate() throws Exception {
        // Added with the end_date value "end_date_undefinite"; the events list then has two rows,
        // and this event is opened at row 1.
        api.put("add_event_", "user_id", String.valueOf(owner), "type", "Cinema", "name", "Open-air film", "start_date", "2027-04-10 19:00:00", "end_date", "end_date_undefinite", "country_en", "Cameroon");
        EventDetails event = openEvent(viewer, "viewer@example.org", 1, "Open-air film");
        event.findViewById(R.id.layout_share).performClick();
        Screens.latestDialog().findViewById(R.id.share).performClick();
        String text = shadowOf(event).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // With no end date, the text has only a "From" part, where the start "2027-04-10 19:00:00"
        // reads "April 10 2027  at 7:00 pm".
        assertTrue(text, text.contains("*Cinema: Open-air film* From April 10 2027  at 7:00 pm\n"));
    }

    @Test
    public void sharesItWhenNoLocaleIsStored() throws Exception {
        api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        // Removes the stored locale before the screen is built, so sharing runs with no locale in
        // the preferences.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app_informations", 0).edit().remove("locale").commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.util.ImageUtils.buildShareLink("event", eventId)));
        EventDetails event = Robolectric.buildActivity(EventDetails.class, link).setup().get();
        Loopers.idleMainUntil(() -> "Jazz night".contentEquals(text(event, R.id.name)), WAIT);
        event.findViewById(R.id.layout_share).performClick();
        Loopers.idleMainUntil(() -> event.findViewById(R.id.image_loading).getVisibility() == View.GONE, WAIT);
        Screens.latestDialog().findViewById(R.id.share).performClick();
        Intent share = shadowOf(event).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Concert: Jazz night"));
    }

    @Test
    public void reportsIt() throws Exception {
        EventDetails event = openEvent(viewer, "viewer@example.org");
        event.findViewById(R.id.signalize).performClick();
        SignalizeActivity report = Screens.follow(event, SignalizeActivity.class);
        ListView reasons = report.findViewById(R.id.motif_list);
        // Waits until more than one reason is loaded, then checks the first one before sending.
        Loopers.idleMainUntil(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() > 1, WAIT);
        reasons.setItemChecked(0, true);
        report.findViewById(R.id.signalize).performClick();
        Loopers.idleMainUntil(report::isFinishing, WAIT);
        assertEquals("The report has been sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerCancelsTheEvent() throws Exception {
        EventDetails event = openEvent(owner, "owner@example.org");
        event.findViewById(R.id.edit).performClick();
        // For the owner the edit dialog hides the suggestion option. At 278 the cancel
        // confirmation has no message field either.
        assertEquals(View.GONE, Screens.latestDialog().findViewById(R.id.send_suggestion_layout).getVisibility());
        Screens.latestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains("Do you really want to cancel this event?"));
        assertNull(Screens.latestDialog().findViewById(R.id.message_for_user));
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(event::isFinishing, WAIT);
        // After cancelling, the event leaves the public list while its own info still answers with
        // state "canceled".
        assertEquals(0, events().length());
        assertEquals("canceled", info(owner).getString("state"));
    }

    @Test
    public void adminCancelsTheEventWithAMessageForTheOwner() throws Exception {
        EventDetails event = openEvent(admin, "admin@example.org");
        event.findViewById(R.id.edit).performClick();
        Screens.latestDialog().findViewById(R.id.cancel).performClick();
        Dialog confirm = Screens.latestDialog();
        ((EditText) confirm.findViewById(R.id.message_for_user)).setText("Venue closed");
        confirm.findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(event::isFinishing, WAIT);
        assertEquals(0, events().length());
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(owner)).getJSONObject(0).getString("notification"));
    }

    @Test
    public void adminSendsASuggestionToTheOwner() throws Exception {
        EventDetails event = openEvent(admin, "admin@example.org");
        event.findViewById(R.id.edit).performClick();
        // The suggestion option is visible to the admin, unlike the owner case above.
        Screens.latestDialog().findViewById(R.id.send_suggestion_layout).performClick();
        Dialog suggestion = Screens.latestDialog();
        ((EditText) suggestion.findViewById(R.id.title_for_suggestion)).setText("Poster");
        ((EditText) suggestion.findViewById(R.id.suggestion_for_user)).setText("Add the line-up");
        suggestion.findViewById(R.id.send_button).performClick();
        Loopers.idleMainUntil(() -> !suggestion.isShowing(), WAIT);
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(owner)).getJSONObject(0).getString("notification"));
    }

    /** The event's row on the main list, tapped, up to its details shown. */
    private EventDetails openEvent(int userId, String login) throws Exception {
        // Row 0 holds "Jazz night" whenever it is the only event, as in most tests.
        return openEvent(userId, login, 0, "Jazz night");
    }

    private EventDetails openEvent(int userId, String login, int row, String name) throws Exception {
        // Opens the main list as the given user; a null login gives the signed-out case.
        ViewListActivityNew list = api.openList(userId, 1, "Cameroon", login, true);
        list.findViewById(R.id.see_events).performClick();
        RecyclerView rows = list.findViewById(R.id.event_recycler_view);
        // The adapter must hold more than row items before a position can be scrolled to and
        // tapped.
        Loopers.idleMainUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > row, WAIT);
        // Scrolling binds a view holder for row, which findViewHolderForAdapterPosition needs
        // before the tap.
        rows.scrollToPosition(row);
        Loopers.idleMainUntil(() -> rows.findViewHolderForAdapterPosition(row) != null, WAIT);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        EventDetails event = Screens.follow(list, EventDetails.class);
        // The screen loads its content after it starts, so the wait ends only once the expected
        // name is shown.
        Loopers.idleMainUntil(() -> event.findViewById(R.id.name) != null && name.contentEquals(text(event, R.id.name)), WAIT);
        return event;
    }

    /** The comment button: its author goes straight to the comments, anyone else through the public-comment choice. */
    private EventCommentsActivity openComments(EventDetails event) {
        event.findViewById(R.id.comment).performClick();
        // A dialog from an earlier step may still be stored, so the choice is clicked only when a
        // showing dialog has public_comment.
        if (Screens.latestDialog() != null && Screens.latestDialog().isShowing() && Screens.latestDialog().findViewById(R.id.public_comment) != null)
            Screens.latestDialog().findViewById(R.id.public_comment).performClick();
        return Screens.follow(event, EventCommentsActivity.class);
    }

    private static View row(EventCommentsActivity comments, int position) {
        ListView list = comments.getListView();
        // Adds the header count so that position 0 means the first comment. The null convertView
        // makes the adapter build a fresh row.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static java.util.List<String> rows(EventCommentsActivity comments) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Joins every row's texts into one list, so checks need not know which row holds a
        // comment.
        for (int i = 0; i < comments.getListAdapter().getCount(); i++) out.addAll(Screens.texts(row(comments, i)));
        return out;
    }

    private JSONArray events() throws Exception {
        // The public events list for Cameroon; it shrinks to zero once the single event is
        // cancelled.
        return api.call("load_events_list_", "user_id", "0", "country", "Cameroon", "start_id", "0");
    }

    private JSONArray calendar() throws Exception {
        // Always reads viewer's calendar, the user who adds the event in
        // addsAndRemovesItInMyCalendar.
        return api.call("access_calendar_", "user_id", String.valueOf(viewer), "locale", "en", "start_id", "0");
    }

    private JSONArray comments() {
        // Checked exceptions are wrapped in AssertionError, so this can be called inside
        // idleMainUntil lambdas.
        try {
            return api.call("access_event_comments_", "id", String.valueOf(eventId), "start_id", "0");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The event as the stand-in now answers it to a user. */
    private JSONObject info(int userId) {
        try {
            // Fields such as nb_seen, subscribed and state depend on the event and the asking
            // user, so each check passes the user whose view it needs.
            return api.call("access_event_info_", "id", String.valueOf(eventId), "user_id", String.valueOf(userId), "locale", "en").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

}
