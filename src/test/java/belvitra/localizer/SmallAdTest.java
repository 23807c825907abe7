/*
 * Robolectric tests that drive a small ad through its own screen (TalvaTecDetails) and through its
 * row in the small-ads tab of the main list. Each test gets a fresh api with three signed-up users
 * and one sale ad that has two photos. After each action the test checks what the app shows and
 * also asks the api directly (info, comments, ads) what it has stored. openAd and adRow first open
 * the main list as a given user and store it in list, and later steps read the activities that
 * list started. Work that finishes later is awaited with Loopers.idleMainUntil on a condition.
 */
package belvitra.localizer;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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


import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.SignalizeActivity;
import belvitra.localizer.activities.TalvaTecDetails;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_small_ad.TalvaTecCommentsActivity;
import belvitra.localizer.fragments.fragments_small_ad.TalvaTecMessageImageActivity;

import static belvitra.localizer.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a small ad: on its screen (TalvaTecDetails, opened with the extras a notification row sends it,
 * over the main list) and on its row of the main list.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallAdTest {
    /**
     * Limit given to every Loopers.idleMainUntil call in this class, so all waits share one bound.
     */
    private static final long WAIT = 15000;
    private ApiStandIn api;
    /**
     * Ids returned by the api in startServer: two of the signed-up users and the ad posted there.
     */
    private int advertiser, viewer, adId;
    /**
     * The main list opened by the latest openAd, adRow or direct api.openList call; it is only set
     * after one of those has run in the current test.
     */
    private ViewListActivityNew list;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        api.signedUpUser(1, "admin@example.org", "password0", "Admin");
        advertiser = api.signedUpUser(1, "advertiser@example.org", "password1", "Advertiser");
        viewer = api.signedUpUser(1, "viewer@example.org", "password2", "Viewer");
        // The ad is posted as the advertiser with two photo files and this telephone;
        // showsItsPhotosFullScreen relies on there being two photos ("2 of 2"), and
        // callsTheAdvertiser on this number appearing in the dial URI.
        api.putFiles("add_small_ad_", new String[]{"user_id", String.valueOf(advertiser), "type", "sale_ad", "description", "Bicycle for sale, nearly new",
                "telephone", "+237600000000", "main_media_type", "photo"}, "small_ad_media0", ApiStandIn.jpeg(), "small_ad_media1", ApiStandIn.jpeg());
        // The ad's id is read from the first entry of the Cameroon list, which at this point holds
        // only this ad; adRow waits for exactly one row for the same reason.
        adId = api.call("load_small_ads_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
    }

    @After
    public void stopServer() {
        // JUnit runs this after every test, whether it passes or fails, so each test gets its own
        // api from startServer.
        api.stop();
    }

    @Test
    public void viewsASmallAd() throws Exception {
        TalvaTecDetails ad = openAd(viewer, "viewer@example.org");
        // Each expected text is looked for as a substring of the described screen, and the failure
        // message carries the whole description.
        String shown = Screens.describe(ad);
        for (String t : new String[]{"Advertiser", "Sale", "Bicycle for sale, nearly new", "Subscribe"})
            assertTrue(t + " in " + shown, shown.contains(t));
        // For the viewer the ad's own menu is gone; advertiserDeletesItFromItsScreen clicks it as
        // the advertiser.
        assertEquals(View.GONE, ad.findViewById(R.id.menu_ad).getVisibility());
    }

    @Test
    public void showsItsPhotosFullScreen() throws Exception {
        TalvaTecDetails ad = openAd(viewer, "viewer@example.org");
        // image2 is the second of the two photos, so the media viewer's title reads 2 of 2.
        ad.findViewById(R.id.image2).performClick();
        MediaViewer media = Screens.follow(ad, MediaViewer.class);
        assertEquals("2 of 2", media.getTitle().toString());
    }

    @Test
    public void callsTheAdvertiser() throws Exception {
        TalvaTecDetails ad = openAd(viewer, "viewer@example.org");
        ad.findViewById(R.id.call).performClick();
        // Robolectric records started activities instead of running them, so the dial intent is
        // read back from the ad's shadow and the test does not leave the screen.
        Intent dial = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: URI carries the telephone given in startServer unchanged, plus sign included.
        assertEquals("tel:+237600000000", dial.getData().toString());
    }

    @Test
    public void subscribesAndUnsubscribesToTheAdvertiser() throws Exception {
        TalvaTecDetails ad = openAd(viewer, "viewer@example.org");
        ad.findViewById(R.id.subscribe).performClick();
        // Waiting for the label to change before reading info keeps the api check after the app
        // has handled the click; the same is done for unsubscribing below.
        Loopers.idleMainUntil(() -> "Unsubscribe".contentEquals(text(ad, R.id.subscribe)), WAIT);
        assertEquals("yes", info(viewer).getString("subscribed"));
        ad.findViewById(R.id.subscribe).performClick();
        Loopers.idleMainUntil(() -> "Subscribe".contentEquals(text(ad, R.id.subscribe)), WAIT);
        assertEquals("no", info(viewer).getString("subscribed"));
    }

    @Test
    public void leavingAnAdBeforeItsLoadFailsDoesNotCrash() throws Exception {
        list = api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        // The activity is set up, paused, stopped and destroyed in one chain inside failsOnceLeft
        // for access_small_ad_info_; the test has no assertion, so it passes as long as nothing
        // throws.
        ApiStandIn.failsOnceLeft("access_small_ad_info_", () -> Robolectric.buildActivity(TalvaTecDetails.class, new Intent(list, TalvaTecDetails.class).putExtra("id", adId)).setup().pause().stop().destroy());
    }

    @Test
    public void anAdThatNoLongerExistsShowsAnError() throws Exception {
        list = api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        // Only one ad exists, so adId + 1000 is an id that was never posted.
        TalvaTecDetails ad = Robolectric.buildActivity(TalvaTecDetails.class, new Intent(list, TalvaTecDetails.class).putExtra("id", adId + 1000)).setup().get();
        // Waiting until the loading view is gone keeps the toast check after the failed load has
        // been handled.
        Loopers.idleMainUntil(() -> ad.findViewById(R.id.loading).getVisibility() == View.GONE, WAIT);
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsOnItAndTheAdvertiserIsToldOf() throws Exception {
        TalvaTecDetails ad = openAd(viewer, "viewer@example.org");
        // For the viewer the comment button opens a dialog with a public comment choice and a
        // private discussion choice; talksPrivatelyToTheAdvertiser takes the other one.
        ad.findViewById(R.id.comment).performClick();
        Screens.latestDialog().findViewById(R.id.public_comment).performClick();
        TalvaTecCommentsActivity comments = Screens.follow(ad, TalvaTecCommentsActivity.class);
        ((EditText) comments.findViewById(R.id.comment)).setText("Is it still available?");
        comments.findViewById(R.id.send).performClick();
        // comments() asks the api, so this waits until the comment is stored, not only shown.
        Loopers.idleMainUntil(() -> comments().length() == 1, WAIT);
        assertEquals("Is it still available?", comments().getJSONObject(0).getString("comment"));
        // After this single comment, the advertiser's notification entry from the api ends in the
        // count 1.
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(advertiser)).getJSONObject(0).getString("notification"));
    }

    @Test
    public void aCommentTheServerRefusesIsSentAgainWithTryAgain() throws Exception {
        TalvaTecDetails ad = openAd(viewer, "viewer@example.org");
        ad.findViewById(R.id.comment).performClick();
        Screens.latestDialog().findViewById(R.id.public_comment).performClick();
        TalvaTecCommentsActivity comments = Screens.follow(ad, TalvaTecCommentsActivity.class);
        // The comments screen's first load must finish before the viewer is removed, so that only
        // the send meets the unknown user.
        Loopers.idleMainUntil(() -> comments.findViewById(R.id.loading).getVisibility() == View.GONE, WAIT);
        // the stand-in answers "failed" to a user it doesn't know
        java.util.Map<String, Object> me;
        synchronized (api.server) {
            // The viewer's own map is kept in me so the very same entry can be put back once the
            // refusal shows.
            me = api.server.users.stream().filter(u -> u.get("id").equals(viewer)).findFirst().get();
            api.server.users.remove(me);
        }
        ((EditText) comments.findViewById(R.id.comment)).setText("Is it still available?");
        comments.findViewById(R.id.send).performClick();
        View decor = comments.getWindow().getDecorView();
        // The snackbar's action button, found by Material's own id in the window, is the sign that
        // the send failed.
        Loopers.idleMainUntil(() -> decor.findViewById(com.google.android.material.R.id.snackbar_action) != null, WAIT);
        synchronized (api.server) {
            // The viewer is restored before the action is clicked, so the retry meets a known
            // user.
            api.server.users.add(me);
        }
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Loopers.idleMainUntil(() -> comments().length() == 1, WAIT);
        assertEquals("Is it still available?", comments().getJSONObject(0).getString("comment"));
        // Exactly one comment in the adapter after the retry: the failed attempt left no extra
        // entry.
        assertEquals(1, comments.getListAdapter().getCount());
    }

    @Test
    public void postsAPhotoCommentOnIt() throws Exception {
        // Opened as the advertiser, the comment click leads straight to the comments screen with
        // no choice dialog, unlike the viewer's tests.
        TalvaTecDetails ad = openAd(advertiser, "advertiser@example.org");
        ad.findViewById(R.id.comment).performClick();
        TalvaTecCommentsActivity comments = Screens.follow(ad, TalvaTecCommentsActivity.class);
        comments.findViewById(R.id.select_photo).performClick();
        Screens.pickPhoto(comments);
        TalvaTecMessageImageActivity composer = Screens.follow(comments, TalvaTecMessageImageActivity.class);
        ((EditText) composer.findViewById(R.id.comment_text)).setText("The saddle");
        composer.findViewById(R.id.send).performClick();
        // The composer finishing itself after send is what the test waits on before reading the
        // stored comment.
        Loopers.idleMainUntil(composer::isFinishing, WAIT);
        assertEquals("The saddle", comments().getJSONObject(0).getString("comment"));
        // Only a non-empty image field is required, not any particular file name.
        assertTrue(comments().getJSONObject(0).getString("image").length() > 0);
    }

    @Test
    public void talksPrivatelyToTheAdvertiser() throws Exception {
        TalvaTecDetails ad = openAd(viewer, "viewer@example.org");
        ad.findViewById(R.id.comment).performClick();
        Screens.latestDialog().findViewById(R.id.private_discussion).performClick();
        assertEquals(advertiser, Screens.follow(ad, MessagesActivity.class).getIntent().getIntExtra("contact_id", 0));
    }

    @Test
    public void reportsIt() throws Exception {
        TalvaTecDetails ad = openAd(viewer, "viewer@example.org");
        ad.findViewById(R.id.signalize).performClick();
        SignalizeActivity report = Screens.follow(ad, SignalizeActivity.class);
        assertEquals("small_ad", report.getIntent().getStringExtra("category_of_element"));
        ListView reasons = report.findViewById(R.id.motif_list);
        // The reasons arrive after the screen opens, so the list's adapter and its entries are
        // awaited before an item is checked.
        Loopers.idleMainUntil(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() > 1, WAIT);
        reasons.setItemChecked(2, true);
        report.findViewById(R.id.signalize).performClick();
        Loopers.idleMainUntil(report::isFinishing, WAIT);
        assertEquals("The report has been sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void advertiserDeletesItFromItsScreen() throws Exception {
        TalvaTecDetails ad = openAd(advertiser, "advertiser@example.org");
        assertEquals(View.GONE, ad.findViewById(R.id.subcribe_layout).getVisibility());
        ad.findViewById(R.id.menu_ad).performClick();
        // The ad menu is looked for in the topmost window, not in the activity, and the test waits
        // until it shows Delete.
        Loopers.idleMainUntil(() -> Screens.texts(Screens.topWindow()).contains("Delete"), WAIT);
        ListView menu = Screens.find(Screens.topWindow(), ListView.class);
        // Clicks the second entry of the popup list (position 1, id 1), which the test takes as
        // Delete; no row view is passed.
        menu.performItemClick(null, 1, 1);
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.positive_button) != null, WAIT);
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        // ads() asks the api, so this waits until the ad is gone from the Cameroon list itself.
        Loopers.idleMainUntil(() -> ads().length() == 0, WAIT);
    }

    @Test
    public void commentsFromItsRowOnTheList() throws Exception {
        View row = adRow(viewer, "viewer@example.org");
        row.findViewById(R.id.comment).performClick();
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.public_comment) != null, WAIT);
        Screens.latestDialog().findViewById(R.id.public_comment).performClick();
        // The comments screen was started by the list, not by an ad screen, so it is taken from
        // list.
        TalvaTecCommentsActivity comments = Screens.follow(list, TalvaTecCommentsActivity.class);
        assertEquals(adId, comments.getIntent().getIntExtra("id", 0));
        assertEquals(advertiser, comments.getIntent().getIntExtra("author_id", 0));
    }

    @Test
    public void itsRowShowsTheAdvertiserAndTheAdsCountry() throws Exception {
        View row = adRow(viewer, "viewer@example.org");
        assertEquals("Advertiser", ((TextView) row.findViewById(R.id.author_name)).getText().toString());
        assertEquals("Cameroon", ((TextView) row.findViewById(R.id.country)).getText().toString());
    }

    @Test
    public void reportsFromItsRowOnTheList() throws Exception {
        adRow(viewer, "viewer@example.org").findViewById(R.id.signalize).performClick();
        // The shadow is only peeked, which leaves the started activity in place, and follow then
        // picks it up.
        Loopers.idleMainUntil(() -> shadowOf(list).peekNextStartedActivity() != null, WAIT);
        SignalizeActivity report = Screens.follow(list, SignalizeActivity.class);
        assertEquals(adId, report.getIntent().getIntExtra("id", 0));
        assertEquals("small_ad", report.getIntent().getStringExtra("category_of_element"));
    }

    @Test
    public void subscribesFromItsRowAndTheListKeepsIt() throws Exception {
        View row = adRow(viewer, "viewer@example.org");
        row.findViewById(R.id.subscribe).performClick();
        // Waits on the clicked row's own label; the list is then opened anew so the second check
        // reads state loaded from the api rather than the same view.
        Loopers.idleMainUntil(() -> "Unsubscribe".contentEquals(((TextView) row.findViewById(R.id.subscribe)).getText()), WAIT);
        View again = adRow(viewer, "viewer@example.org");
        assertEquals("Unsubscribe", ((TextView) again.findViewById(R.id.subscribe)).getText().toString());
    }

    @Test
    public void signedOutSubscribeCommentAndReportFromItsRowOpenTheLoginDialog() throws Exception {
        // A user made by create_new_user_ and never signed in, so adRow gets a null login.
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        View row = adRow(anonymous, null);
        // Each of the three buttons must bring up the sign-in form; the dialog is dismissed before
        // the next button is clicked.
        for (int button : new int[]{R.id.subscribe, R.id.comment, R.id.signalize}) {
            row.findViewById(button).performClick();
            Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing()
                    && Screens.latestDialog().findViewById(R.id.sign_in_form) != null, WAIT);
            Screens.latestDialog().dismiss();
        }
        // No button started any activity from the list, and the api still has the anonymous user
        // unsubscribed.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        assertEquals("no", info(anonymous).getString("subscribed"));
    }
    @Test
    public void opensAVideoAdFullScreenFromItsRow() throws Exception {
        // ISO-8859-1 maps each char to one byte, so the string becomes the exact bytes posted as
        // the video file.
        byte[] video = "\0\0\0\u0018ftypmp42 isom video".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        // A second ad, this time a video ad: video_thumbnail carries an image and small_ad_media0
        // the video.
        api.putFiles("add_small_ad_", new String[]{"user_id", String.valueOf(advertiser), "type", "sale_ad", "description", "My bike on video",
                "telephone", "+237600000000", "main_media_type", "video"}, "video_thumbnail", ApiStandIn.jpeg(), "small_ad_media0", video);
        list = api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        list.findViewById(R.id.see_small_ads).performClick();
        RecyclerView rows = list.findViewById(R.id.small_ad_recycler_view);
        // Two ads now, and the test expects the video ad at position 1; its holder is created and
        // bound by hand instead of being read from laid-out children.
        Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 2, WAIT);
        RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(1));
        rows.getAdapter().bindViewHolder(row, 1);
        assertTrue(Screens.texts(row.itemView).contains("My bike on video"));
        row.itemView.findViewById(R.id.image0).performClick();
        // This local viewer is an Intent and hides the viewer field for the rest of the method.
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(MediaViewer.class.getName(), viewer.getComponent().getClassName());
        java.util.List<String> links = viewer.getStringArrayListExtra("links");
        assertEquals(1, links.size());
        // Exactly one link, and it must point at an .mp4 under get_video_small_ad_ whose name is m
        // followed by digits.
        assertTrue(links.get(0), links.get(0).matches(".*/get_video_small_ad_/m\\d+\\.mp4"));
    }

    /** The ad's row in the small-ads tab of the main list. */
    private View adRow(int userId, String login) throws Exception {
        list = api.openList(userId, 1, "Cameroon", login, true);
        list.findViewById(R.id.see_small_ads).performClick();
        RecyclerView rows = list.findViewById(R.id.small_ad_recycler_view);
        // Exactly one child is awaited, which fits the single ad posted in startServer.
        Loopers.idleMainUntil(() -> rows.getChildCount() == 1, WAIT);
        return rows.getChildAt(0);
    }

    /** The main list, then the ad's screen as a notification row of that list opens it. */
    private TalvaTecDetails openAd(int userId, String login) throws Exception {
        list = api.openList(userId, 1, "Cameroon", login, true);
        // The list is the intent's context, so the ad screen is started as it would be from that
        // list.
        Intent intent = new Intent(list, TalvaTecDetails.class).putExtra("id", adId);
        // setup() takes the activity through create, start and resume and makes it visible.
        TalvaTecDetails ad = Robolectric.buildActivity(TalvaTecDetails.class, intent).setup().get();
        // The loading view going away marks the end of the ad's first load.
        Loopers.idleMainUntil(() -> ad.findViewById(R.id.loading).getVisibility() == View.GONE, WAIT);
        return ad;
    }

    /** The ad as the stand-in now answers it to a user. */
    private JSONObject info(int userId) throws Exception {
        // Asked as the given user, because fields such as subscribed differ from one user to
        // another.
        return api.call("access_small_ad_info_", "id", String.valueOf(adId), "user_id", String.valueOf(userId), "locale", "en").getJSONObject(0);
    }

    private JSONArray comments() {
        // Checked exceptions from call are turned into AssertionError so that this helper and
        // ads() can be called inside the idleMainUntil lambdas.
        try {
            return api.call("access_small_ad_comments_", "id", String.valueOf(adId), "start_id", "0");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONArray ads() {
        try {
            return api.call("load_small_ads_list_", "user_id", "0", "country", "Cameroon", "start_id", "0");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
