/*
 * Exercises the opportunity details screen, and the screens it leads to, under Robolectric. Setup
 * signs up admin, owner and viewer. Owner adds a restaurant, then uploads one opportunity for it
 * with a main picture and two more, and its id is read back from the list call. Most tests open
 * the opportunity as a user would, through openOpportunity (list screen, opportunities tab, first
 * row). They then click a control and check both the screen and what the server now answers
 * through info, notes, comments or opportunities. Some tests point a call's URL in the
 * app_informations preferences at a failing address, or use ApiStandIn.failsOnceLeft, to check
 * that leaving the screen mid-request does not crash.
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


import app.util.ImageUtils;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.MapViewer;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.OpportunityDetails;
import belvitra.localizer.activities.SeenAndAddActivity;
import belvitra.localizer.activities.SignalizeActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_opportunity.OpportunityCommentsActivity;
import belvitra.localizer.fragments.fragments_opportunity.OpportunityMessageImageActivity;

import static belvitra.localizer.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of an opportunity's screen, opened from its row on the main list, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpportunityTest {
    /**
     * Limit handed to the polling waits in this class.
     */
    private static final long WAIT = 15000;
    private ApiStandIn api;
    /**
     * Ids filled in by setup before each test.
     */
    private int admin, owner, viewer, placeId, opportunityId;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        admin = api.signedUpUser(1, "admin@example.org", "password0", "Admin");
        owner = api.signedUpUser(1, "owner@example.org", "password1", "Owner");
        viewer = api.signedUpUser(1, "viewer@example.org", "password2", "Viewer");
        // The restaurant the opportunity is published for. Its id is read back as element 0 of the
        // Cameroon places list.
        api.put("add_location_", "user_id", String.valueOf(owner), "type", "Restaurant", "name", "Chez Mama", "description", "Grilled fish", "country_en", "Cameroon");
        placeId = api.call("load_places_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
        // Text fields go with three files: the main picture and two more. The email is stored with
        // a trailing semicolon.
        api.putFiles("add_opportunity_", new String[]{"user_id", String.valueOf(owner), "type_of_added_opportunity", "place_opportunity", "id_of_place_adder", String.valueOf(placeId),
                "type", "Job", "name", "Cook wanted", "description", "Full time, evenings", "location_latitude", "3.86", "location_longitude", "11.52",
                "country_en", "Cameroon", "locality_en", "Yaounde", "email", "jobs@example.org;"},
                "main_media", ApiStandIn.jpeg(), "more_image0", ApiStandIn.jpeg(), "more_image1", ApiStandIn.jpeg());
        // Element 0 of the opportunities list is the one opportunity just uploaded.
        opportunityId = opportunities().getJSONObject(0).getInt("id");
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void viewsAnOpportunityFromItsRowAndMarksItSeen() throws Exception {
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        String shown = Screens.describe(opportunity);
        for (String t : new String[]{"Job", "Full time, evenings", "Chez Mama", "Yaounde", "jobs@example.org  ", "Add to my notes"})
            assertTrue(t, shown.contains(t));
        // The edit control stays hidden for a user who is neither owner nor admin.
        assertEquals(View.GONE, opportunity.findViewById(R.id.edit).getVisibility());
        // The owner's view of the opportunity counts the viewer's visit once.
        Loopers.idleMainUntil(() -> info(owner).optInt("nb_seen") == 1, WAIT);
    }

    @Test
    public void leavingAnOpportunityWhoseLoadFailedBeforeItsRetryDoesNotCrash() throws Exception {
        ViewListActivityNew list = api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        // Points the info call at a path the server does not serve, so the load fails.
        list.getSharedPreferences("app_informations", 0).edit().putString("access_opportunity_info_", api.base + "/no_such_call_").commit();
        list.findViewById(R.id.see_opportunities).performClick();
        RecyclerView rows = list.findViewById(R.id.opportunity_recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() > 0, WAIT);
        rows.getChildAt(0).performClick();
        org.robolectric.android.controller.ActivityController<OpportunityDetails> opportunity =
                Robolectric.buildActivity(OpportunityDetails.class, shadowOf(list).getNextStartedActivity()).setup();
        // The toast shows that the failure has been handled and the screen is waiting to try
        // again.
        Loopers.idleMainUntil(() -> "Please wait a little".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        opportunity.get().onBackPressed();
        opportunity.pause().stop().destroy();
        // Runs five seconds of main-thread work after the screen is destroyed, so any posted retry
        // fires with no screen left. The test passes if nothing throws.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    }

    @Test
    public void leavingAnOpportunityBeforeItsLoadFailsDoesNotCrash() throws Exception {
        ViewListActivityNew list = api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        // Builds and tears down the screen inside failsOnceLeft for access_opportunity_info_. The
        // test passes if no exception escapes.
        ApiStandIn.failsOnceLeft("access_opportunity_info_", () -> Robolectric.buildActivity(OpportunityDetails.class, new Intent(list, OpportunityDetails.class).putExtra("id", opportunityId)).setup().pause().stop().destroy());
    }

    @Test
    public void opensAnOpportunityFromASharedLink() throws Exception {
        api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        // The link is built the way the app shares it, so the screen must find the id inside it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(ImageUtils.buildShareLink("opportunity", opportunityId)));
        OpportunityDetails opportunity = Robolectric.buildActivity(OpportunityDetails.class, link).setup().get();
        Loopers.idleMainUntil(() -> "Cook wanted".contentEquals(text(opportunity, R.id.name)), WAIT);
    }

    @Test
    public void showsItsPicturesFullScreen() throws Exception {
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        ((android.view.ViewGroup) opportunity.findViewById(R.id.other_photo_layout)).getChildAt(1).findViewById(R.id.image_view).performClick();
        MediaViewer media = Screens.follow(opportunity, MediaViewer.class);
        assertEquals("2 of 2", media.getTitle().toString());
    }

    @Test
    public void showsTheOpportunityOnABigMap() throws Exception {
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        opportunity.findViewById(R.id.map_clic).performClick();
        MapViewer map = Screens.follow(opportunity, MapViewer.class);
        // Markers are matched by content description. Exactly one must carry the opportunity's
        // name.
        Loopers.idleMainUntil(() -> {
            java.util.ArrayList<View> markers = new java.util.ArrayList<>();
            map.getWindow().getDecorView().findViewsWithText(markers, "Cook wanted", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return markers.size() == 1;
        }, WAIT);
    }

    @Test
    public void opensThePlaceThatPublishedIt() throws Exception {
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        // The author shown is the restaurant, so clicking it opens the place's screen.
        opportunity.findViewById(R.id.author_name).performClick();
        LocationDetails place = Screens.follow(opportunity, LocationDetails.class);
        Loopers.idleMainUntil(() -> "Chez Mama".contentEquals(text(place, R.id.name)), WAIT);
    }

    @Test
    public void addsAndRemovesItInMyNotes() throws Exception {
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        opportunity.findViewById(R.id.layout_notepad).performClick();
        // The label flips, and the server's notes list gains the opportunity. The second click
        // reverses both.
        Loopers.idleMainUntil(() -> "Remove from my notes".contentEquals(text(opportunity, R.id.notes)), WAIT);
        assertEquals("Cook wanted", notes().getJSONObject(0).getString("name"));
        opportunity.findViewById(R.id.layout_notepad).performClick();
        Loopers.idleMainUntil(() -> "Add to my notes".contentEquals(text(opportunity, R.id.notes)), WAIT);
        assertEquals(0, notes().length());
    }

    @Test
    public void signedOutNotesCommentAndReportOpenTheLoginDialog() throws Exception {
        // An account made by create_new_user_ has no login, and openOpportunity passes a null
        // login.
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        OpportunityDetails opportunity = openOpportunity(anonymous, null);
        // Notes, comment and report should each show a dialog with its sign-in form visible, which
        // is dismissed before the next button is tried.
        for (int id : new int[]{R.id.layout_notepad, R.id.comment, R.id.signalize}) {
            opportunity.findViewById(id).performClick();
            Loopers.idleMainUntil(() -> Screens.latestDialog().isShowing() && Screens.latestDialog().findViewById(R.id.sign_in_form) != null
                    && Screens.latestDialog().findViewById(R.id.sign_in_form).getVisibility() == View.VISIBLE, WAIT);
            Screens.latestDialog().dismiss();
        }
        // None of the three buttons starts a screen, and nb_added stays 0 because the note was
        // never saved.
        assertEquals(null, shadowOf(opportunity).getNextStartedActivity());
        assertEquals(0, info(owner).getInt("nb_added"));
    }

    @Test
    public void showsWhoSavedIt() throws Exception {
        // The viewer saves the opportunity through the server, so the owner's screen has one saver
        // to list.
        api.call("add_to_notes_", "user_id", String.valueOf(viewer), "id", String.valueOf(opportunityId));
        OpportunityDetails opportunity = openOpportunity(owner, "owner@example.org");
        opportunity.findViewById(R.id.add_to_note_layout).performClick();
        SeenAndAddActivity added = Screens.follow(opportunity, SeenAndAddActivity.class);
        RecyclerView rows = added.findViewById(R.id.recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() == 1 && Screens.texts(rows).contains("Viewer"), WAIT);
    }

    @Test
    public void subscribesAndUnsubscribesToItsAuthor() throws Exception {
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        opportunity.findViewById(R.id.subscribe).performClick();
        Loopers.idleMainUntil(() -> "Unsubscribe".contentEquals(text(opportunity, R.id.subscribe)), WAIT);
        // Checked from the server, which answers subscribed for the viewer.
        assertEquals("yes", info(viewer).getString("subscribed"));
        opportunity.findViewById(R.id.subscribe).performClick();
        Loopers.idleMainUntil(() -> "Subscribe".contentEquals(text(opportunity, R.id.subscribe)), WAIT);
        assertEquals("no", info(viewer).getString("subscribed"));
    }

    @Test
    public void aSubscribeThatLosesItsConnectionShowsAnErrorAndStopsItsTimer() throws Exception {
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        // Port 1 on the loopback address is expected to refuse the connection, so the request
        // fails at once.
        opportunity.getSharedPreferences("app_informations", 0).edit().putString("to_subscribe_", "http://127.0.0.1:1/api/v1/to_subscribe_").commit();
        // Threads alive before the click, so only threads the request started are looked at below.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        opportunity.findViewById(R.id.subscribe).performClick();
        // The button comes back enabled together with the error toast.
        Loopers.idleMainUntil(() -> opportunity.findViewById(R.id.subscribe).isEnabled() && "An error occurred".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        // the request's timeout timer ends with it, so no timeout dialog follows two minutes later
        Loopers.idleMainUntil(() -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(t -> !before.contains(t.getKey()) && java.util.Arrays.toString(t.getValue()).contains("OpportunityDetailsFragment")), WAIT);
    }

    @Test
    public void aLinkOfAnotherShapeOrNoneClosesTheScreen() throws Exception {
        api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        // A link whose last segment is the bare id, with no nine-digit prefix, and an intent with
        // no data both make the screen finish during setup.
        for (Intent intent : new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/opportunity/" + opportunityId)), new Intent()})
            assertTrue(Robolectric.buildActivity(OpportunityDetails.class, intent).setup().get().isFinishing());
    }

    @Test
    public void readsAndPostsCommentsThatTheAuthorIsToldOf() throws Exception {
        // One existing comment, from admin, so the counter reads 1 and the list has a row to show.
        api.put("add_opportunity_comment_", "id", String.valueOf(opportunityId), "user_id", String.valueOf(admin), "comment", "Which hours?");
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        assertEquals("1", text(opportunity, R.id.comment_number).toString());
        OpportunityCommentsActivity comments = openComments(opportunity);
        Loopers.idleMainUntil(() -> rows(comments).contains("Which hours?") && rows(comments).contains("Admin"), WAIT);
        ((EditText) comments.findViewById(R.id.comment)).setText("I can start Monday");
        comments.findViewById(R.id.send).performClick();
        // Element 0 of the comments answer is the newest, hence the check on the posted text.
        Loopers.idleMainUntil(() -> comments().length() == 2, WAIT);
        assertEquals("I can start Monday", comments().getJSONObject(0).getString("comment"));
        // The owner's unread count string shows the new comment reached them.
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(owner)).getJSONObject(0).getString("notification"));
    }

    @Test
    public void postsAPhotoComment() throws Exception {
        OpportunityCommentsActivity comments = openComments(openOpportunity(viewer, "viewer@example.org"));
        comments.findViewById(R.id.select_photo).performClick();
        // Screens.pickPhoto supplies the picture, and the app then starts the composer.
        Screens.pickPhoto(comments);
        OpportunityMessageImageActivity composer = Screens.follow(comments, OpportunityMessageImageActivity.class);
        ((EditText) composer.findViewById(R.id.comment_text)).setText("My diploma");
        composer.findViewById(R.id.send).performClick();
        // The composer finishes once the upload is done.
        Loopers.idleMainUntil(composer::isFinishing, WAIT);
        assertEquals("My diploma", comments().getJSONObject(0).getString("comment"));
        // The comment carries an image name as well as its text.
        assertTrue(comments().getJSONObject(0).getString("image").length() > 0);
        // The composer's own intent serves as the request, so the comments screen gets its result
        // and adds the row.
        shadowOf(comments).receiveResult(composer.getIntent(), shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
        assertTrue(rows(comments).contains("My diploma"));
    }

    @Test
    public void ownerTalksPrivatelyToACommenter() throws Exception {
        api.put("add_opportunity_comment_", "id", String.valueOf(opportunityId), "user_id", String.valueOf(viewer), "comment", "Is it paid?");
        OpportunityCommentsActivity comments = openComments(openOpportunity(owner, "owner@example.org"));
        Loopers.idleMainUntil(() -> rows(comments).contains("Is it paid?"), WAIT);
        // Row 0 is the viewer's comment. Its private-message button starts a chat with the
        // commenter.
        row(comments, 0).findViewById(R.id.send_private_msg).performClick();
        // The condition holds at once, so only work already queued on the main looper runs before
        // the chat is followed.
        Loopers.idleMainUntil(() -> true, 100);
        MessagesActivity chat = Screens.follow(comments, MessagesActivity.class);
        assertEquals(viewer, chat.getIntent().getIntExtra("contact_id", 0));
    }

    @Test
    public void talksPrivatelyToTheAuthorInsteadOfCommenting() throws Exception {
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        opportunity.findViewById(R.id.comment).performClick();
        // A non-author's comment click opens a choice dialog. Its private option leads to a chat
        // with the owner.
        Screens.latestDialog().findViewById(R.id.private_discussion).performClick();
        MessagesActivity chat = Screens.follow(opportunity, MessagesActivity.class);
        assertEquals(owner, chat.getIntent().getIntExtra("contact_id", 0));
    }

    @Test
    public void sharesItAndCopiesItsLink() throws Exception {
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        opportunity.findViewById(R.id.layout_share).performClick();
        Screens.latestDialog().findViewById(R.id.copy_link).performClick();
        String link = ((ClipboardManager) opportunity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied link ends with /opportunity/, nine digits and then the id. For id 5, that
        // means nine digits followed by 5.
        assertTrue(link, link.matches(".*/opportunity/\\d{9}" + opportunityId));
        // Waits for the picture to finish loading before sharing.
        Loopers.idleMainUntil(() -> opportunity.findViewById(R.id.image_loading).getVisibility() == View.GONE, WAIT);
        Screens.latestDialog().findViewById(R.id.share).performClick();
        // Sharing starts a chooser, and the send intent is carried in its EXTRA_INTENT.
        Intent share = shadowOf(opportunity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Job: Cook wanted* (Full time, evenings)"));
    }

    @Test
    public void reportsIt() throws Exception {
        OpportunityDetails opportunity = openOpportunity(viewer, "viewer@example.org");
        opportunity.findViewById(R.id.signalize).performClick();
        SignalizeActivity report = Screens.follow(opportunity, SignalizeActivity.class);
        ListView reasons = report.findViewById(R.id.motif_list);
        Loopers.idleMainUntil(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() > 1, WAIT);
        // Checks the third reason. Any reason beyond the first is enough for sending.
        reasons.setItemChecked(2, true);
        report.findViewById(R.id.signalize).performClick();
        // The screen finishes once the report is sent, and then the toast confirms it.
        Loopers.idleMainUntil(report::isFinishing, WAIT);
        assertEquals("The report has been sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerDeletesTheOpportunity() throws Exception {
        OpportunityDetails opportunity = openOpportunity(owner, "owner@example.org");
        opportunity.findViewById(R.id.edit).performClick();
        Screens.latestDialog().findViewById(R.id.delete).performClick();
        // The owner's confirmation dialog has no message field, unlike the admin's.
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(opportunity::isFinishing, WAIT);
        // After deletion, the server's opportunities list is empty.
        assertEquals(0, opportunities().length());
    }

    @Test
    public void adminDeletesTheOpportunityWithAMessageForTheOwner() throws Exception {
        OpportunityDetails opportunity = openOpportunity(admin, "admin@example.org");
        opportunity.findViewById(R.id.edit).performClick();
        Screens.latestDialog().findViewById(R.id.delete).performClick();
        Dialog confirm = Screens.latestDialog();
        ((EditText) confirm.findViewById(R.id.message_for_user)).setText("Offer filled");
        confirm.findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(opportunity::isFinishing, WAIT);
        assertEquals(0, opportunities().length());
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(owner)).getJSONObject(0).getString("notification"));
    }

    @Test
    public void ownerRepublishesAnExpiredOpportunity() throws Exception {
        // Sets the opportunity's state on the server to the value expiried before the owner opens
        // it.
        api.server.setState("opportunity", opportunityId, "expiried");
        OpportunityDetails opportunity = openOpportunity(owner, "owner@example.org");
        // An expired opportunity greets its owner with a dialog, with re_publish shown on the
        // screen.
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.positive_button) != null, WAIT);
        assertEquals(View.VISIBLE, opportunity.findViewById(R.id.re_publish).getVisibility());
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        // Confirming republishes it: re_publish hides, edit returns, and the server reports it as
        // published.
        Loopers.idleMainUntil(() -> opportunity.findViewById(R.id.re_publish).getVisibility() == View.GONE, WAIT);
        assertEquals(View.VISIBLE, opportunity.findViewById(R.id.edit).getVisibility());
        assertEquals("published", info(owner).getString("state"));
    }

    @Test
    public void adminSendsASuggestionToTheOwner() throws Exception {
        OpportunityDetails opportunity = openOpportunity(admin, "admin@example.org");
        opportunity.findViewById(R.id.edit).performClick();
        // The admin's edit dialog offers a suggestion form in place of edit.
        Screens.latestDialog().findViewById(R.id.send_suggestion_layout).performClick();
        Dialog suggestion = Screens.latestDialog();
        ((EditText) suggestion.findViewById(R.id.title_for_suggestion)).setText("Salary");
        ((EditText) suggestion.findViewById(R.id.suggestion_for_user)).setText("Say what it pays");
        suggestion.findViewById(R.id.send_button).performClick();
        // The dialog closes once the suggestion is sent. The owner's count then shows one
        // notification.
        Loopers.idleMainUntil(() -> !suggestion.isShowing(), WAIT);
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(owner)).getJSONObject(0).getString("notification"));
    }

    /** The opportunity's row on the main list, tapped, up to its details shown. */
    private OpportunityDetails openOpportunity(int userId, String login) throws Exception {
        // Opens the list as the given user, then clicks the first opportunity row. That row is the
        // one uploaded in setup.
        ViewListActivityNew list = api.openList(userId, 1, "Cameroon", login, true);
        list.findViewById(R.id.see_opportunities).performClick();
        RecyclerView rows = list.findViewById(R.id.opportunity_recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() > 0, WAIT);
        rows.getChildAt(0).performClick();
        OpportunityDetails opportunity = Screens.follow(list, OpportunityDetails.class);
        // The null check keeps the poll from throwing before the details view exists.
        Loopers.idleMainUntil(() -> opportunity.findViewById(R.id.name) != null && "Cook wanted".contentEquals(text(opportunity, R.id.name)), WAIT);
        return opportunity;
    }

    /** The comment button: its author goes straight to the comments, anyone else through the public-comment choice. */
    private OpportunityCommentsActivity openComments(OpportunityDetails opportunity) {
        opportunity.findViewById(R.id.comment).performClick();
        // Only a dialog that is showing and has the public option is answered. The author gets no
        // dialog, so an older dialog is left alone.
        if (Screens.latestDialog() != null && Screens.latestDialog().isShowing() && Screens.latestDialog().findViewById(R.id.public_comment) != null)
            Screens.latestDialog().findViewById(R.id.public_comment).performClick();
        return Screens.follow(opportunity, OpportunityCommentsActivity.class);
    }

    private static View row(OpportunityCommentsActivity comments, int position) {
        ListView list = comments.getListView();
        // Skips the header rows, so position 0 is the first comment.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static java.util.List<String> rows(OpportunityCommentsActivity comments) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Gathers the texts of all comment rows into one list, so a test can look for any text
        // across them.
        for (int i = 0; i < comments.getListAdapter().getCount(); i++) out.addAll(Screens.texts(row(comments, i)));
        return out;
    }

    private JSONArray opportunities() throws Exception {
        return api.call("load_opportunities_list_", "user_id", "0", "country", "Cameroon", "start_id", "0");
    }

    private JSONArray notes() throws Exception {
        // The viewer's notes only, since the note tests save as the viewer.
        return api.call("access_my_notes_", "user_id", String.valueOf(viewer), "locale", "en", "start_id", "0");
    }

    private JSONArray comments() {
        try {
            // Checked exceptions become AssertionError so this can run inside polling lambdas.
            return api.call("access_opportunity_comments_", "id", String.valueOf(opportunityId), "start_id", "0");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The opportunity as the stand-in now answers it to a user. */
    private JSONObject info(int userId) {
        try {
            // Element 0 of the answer, as seen by the given user. Fields such as subscribed depend
            // on that user.
            return api.call("access_opportunity_info_", "id", String.valueOf(opportunityId), "user_id", String.valueOf(userId), "locale", "en").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
