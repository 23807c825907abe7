package belvitra.localizer;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_place.PlaceCommentsActivity;
import belvitra.localizer.fragments.fragments_place.PlaceMessageImageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comment screens and the shared screens they open, reached from a place of the main list. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * The upper bound, in milliseconds, for each idle loop in these tests.
     */
    private static final long WAIT = 15000;
    private ApiStandIn api;
    private int owner, commenter, placeId;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        // Signed up before the owner and the commenter; its id isn't kept.
        api.signedUpUser(1, "admin@example.org", "password0", "Admin");
        owner = api.signedUpUser(1, "owner@example.org", "password1", "Owner");
        commenter = api.signedUpUser(1, "guest@example.org", "password2", "Guest");
        api.put("add_location_", "user_id", String.valueOf(owner), "type", "Restaurant", "name", "Chez Mama", "description", "Grilled fish", "country_en", "Cameroon");
        // The owner's place is the only one added, so row 0 of the Cameroon list from start_id 0
        // is taken as its id.
        placeId = api.call("load_places_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void readsThePlacesCommentsWithTheirAuthors() throws Exception {
        api.put("add_location_comment_", "id", String.valueOf(placeId), "user_id", String.valueOf(commenter), "comment", "Best fish in town");
        LocationDetails place = openPlace(owner, "owner@example.org");
        // The count on the place screen already shows the comment added before the screen opened.
        assertEquals("1", ((TextView) place.findViewById(R.id.comment_number)).getText().toString());
        PlaceCommentsActivity comments = openComments(place);
        Loopers.idleMainUntil(() -> rows(comments).contains("Best fish in town") && rows(comments).contains("Guest"), WAIT);
    }

    @Test
    public void postsATextCommentThatTheOwnerIsToldOf() throws Exception {
        LocationDetails place = openPlace(commenter, "guest@example.org");
        PlaceCommentsActivity comments = openComments(place);
        ((EditText) comments.findViewById(R.id.comment)).setText("Lovely terrace");
        comments.findViewById(R.id.send).performClick();
        Loopers.idleMainUntil(() -> rows(comments).contains("Lovely terrace"), WAIT);
        // Waiting on the server, not only the screen, proves the post was stored; its author must
        // be the commenter's login.
        Loopers.idleMainUntil(() -> stored().length() == 1, WAIT);
        assertEquals("guest@example.org", stored().getJSONObject(0).getString("user_login"));
        // The owner's notification answer must show a count of one after the comment is posted.
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(owner)).getJSONObject(0).getString("notification"));
        comments.onBackPressed();
        // The comments screen's result is handed to the place screen by hand through
        // receiveResult, and only after that does the place's count read 1.
        shadowOf(place).receiveResult(comments.getIntent(), shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        assertEquals("1", ((TextView) place.findViewById(R.id.comment_number)).getText().toString());
    }

    @Test
    public void signedOutCommentOpensTheLoginDialog() throws Exception {
        // This user is created but never signed up, and openPlace is given a null login, so the
        // app sees a signed-out user.
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        LocationDetails place = openPlace(anonymous, null);
        place.findViewById(R.id.comment).performClick();
        Loopers.idleMainUntil(() -> Screens.latestDialog().findViewById(R.id.sign_in_form) != null
                && Screens.latestDialog().findViewById(R.id.sign_in_form).getVisibility() == View.VISIBLE, WAIT);
        // With the login dialog shown instead, no screen is started.
        assertEquals(null, shadowOf(place).getNextStartedActivity());
    }

    @Test
    public void postsAPhotoCommentFromTheGallery() throws Exception {
        LocationDetails place = openPlace(commenter, "guest@example.org");
        PlaceCommentsActivity comments = openComments(place);
        comments.findViewById(R.id.select_photo).performClick();
        Screens.pickPhoto(comments);
        PlaceMessageImageActivity composer = Screens.follow(comments, PlaceMessageImageActivity.class);
        composer.findViewById(R.id.add_other_image).performClick();
        Screens.pickPhoto(composer);
        ViewGroup images = composer.findViewById(R.id.images);
        images.getChildAt(images.getChildCount() - 2).findViewById(R.id.remove).performClick();   // the one just added
        assertNull(shadowOf(composer).getNextStartedActivity());     // one photo is left: the gallery doesn't open again
        ((EditText) composer.findViewById(R.id.comment_text)).setText("Our table");
        composer.findViewById(R.id.send).performClick();
        // Sending finishes the composer, so the test waits for that before reading the server.
        Loopers.idleMainUntil(composer::isFinishing, WAIT);
        assertEquals("Our table", stored().getJSONObject(0).getString("comment"));
        assertTrue(stored().getJSONObject(0).getString("image").length() > 0);
        // The same hand-over as for the text comment: the composer's result goes to the comments
        // screen, which must then list the new comment.
        shadowOf(comments).receiveResult(composer.getIntent(), shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
        assertTrue(rows(comments).contains("Our table"));
    }

    @Test
    public void ownerTalksPrivatelyToACommenter() throws Exception {
        api.put("add_location_comment_", "id", String.valueOf(placeId), "user_id", String.valueOf(commenter), "comment", "Do you deliver?");
        PlaceCommentsActivity comments = openComments(openPlace(owner, "owner@example.org"));
        Loopers.idleMainUntil(() -> rows(comments).contains("Do you deliver?"), WAIT);
        View row = row(comments, 0);
        // The private-message button is shown on a comment's row when the owner is viewing.
        assertEquals(View.VISIBLE, row.findViewById(R.id.send_private_msg).getVisibility());
        row.findViewById(R.id.send_private_msg).performClick();
        Loopers.idleMainUntil(() -> true, 100);
        MessagesActivity chat = Screens.follow(comments, MessagesActivity.class);
        // The chat opens with the commenter as its contact.
        assertEquals(commenter, chat.getIntent().getIntExtra("contact_id", 0));
    }

    @Test
    public void talksPrivatelyToTheOwnerInsteadOfCommenting() throws Exception {
        LocationDetails place = openPlace(commenter, "guest@example.org");
        place.findViewById(R.id.comment).performClick();
        // Choosing a private discussion instead of a public comment opens a chat with the place's
        // owner.
        Screens.latestDialog().findViewById(R.id.private_discussion).performClick();
        MessagesActivity chat = Screens.follow(place, MessagesActivity.class);
        assertEquals(owner, chat.getIntent().getIntExtra("contact_id", 0));
    }

    @Test
    public void viewsACommentsPictureAndCopiesAComment() throws Exception {
        // A multipart upload with two JPEG parts, so the row's picture count and the viewer's page
        // count must both be 2.
        api.putFiles("add_location_comment_", new String[]{"id", String.valueOf(placeId), "user_id", String.valueOf(commenter), "comment", "Sunset view"},
                "message_image0", ApiStandIn.jpeg(), "message_image1", ApiStandIn.jpeg());
        PlaceCommentsActivity comments = openComments(openPlace(commenter, "guest@example.org"));
        Loopers.idleMainUntil(() -> rows(comments).contains("Sunset view"), WAIT);
        View row = row(comments, 0);
        assertEquals("2", ((TextView) row.findViewById(R.id.image_number)).getText().toString());
        // A long press on the comment text copies it to the clipboard.
        row.findViewById(R.id.comment).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) comments.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sunset view", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        row.findViewById(R.id.image).performClick();
        MediaViewer viewer = Screens.follow(comments, MediaViewer.class);
        assertEquals("Sunset view", ((TextView) viewer.findViewById(R.id.advert_text)).getText().toString());
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }

    private LocationDetails openPlace(int userId, String login) throws Exception {
        // Country 1, named Cameroon, matches the place's country; true for notFirstLaunch keeps
        // the app off its first-launch path.
        ViewListActivityNew list = api.openList(userId, 1, "Cameroon", login, true);
        list.findViewById(R.id.see_places).performClick();
        RecyclerView places = list.findViewById(R.id.place_recycler_view);
        Loopers.idleMainUntil(() -> places.getChildCount() > 0, WAIT);
        places.getChildAt(0).performClick();
        LocationDetails place = Screens.follow(list, LocationDetails.class);
        Loopers.idleMainUntil(() -> "Chez Mama".contentEquals(((TextView) place.findViewById(R.id.name)).getText()), WAIT);
        return place;
    }

    /** The place's comment button: its owner goes straight to the comments, anyone else through the public-comment choice. */
    private PlaceCommentsActivity openComments(LocationDetails place) {
        // If no dialog is showing, or the dialog has no public-comment choice, the comments screen
        // is followed directly.
        place.findViewById(R.id.comment).performClick();
        if (Screens.latestDialog() != null && Screens.latestDialog().isShowing() && Screens.latestDialog().findViewById(R.id.public_comment) != null)
            Screens.latestDialog().findViewById(R.id.public_comment).performClick();
        return Screens.follow(place, PlaceCommentsActivity.class);
    }

    private static View row(PlaceCommentsActivity comments, int position) {
        ListView list = comments.getListView();
        // getListView's adapter counts header rows but getListAdapter's does not, so the position
        // is shifted by the header count: with one header, comment 0 is view 1.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static java.util.List<String> rows(PlaceCommentsActivity comments) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Counts with the adapter without headers, leaving row() to add the header offset.
        for (int i = 0; i < comments.getListAdapter().getCount(); i++) out.addAll(Screens.texts(row(comments, i)));
        return out;
    }

    private JSONArray stored() {
        try {
            return api.call("access_location_comments_", "id", String.valueOf(placeId), "start_id", "0");
        } catch (Exception e) {
            // Rethrown as an AssertionError, so a failed call fails the test and callers need no
            // throws clause.
            throw new AssertionError(e);
        }
    }
}
