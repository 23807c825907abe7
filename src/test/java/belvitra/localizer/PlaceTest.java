/*
 * Robolectric tests drive a place's details screen from end to end against an in-process
 * ApiStandIn, which gets three accounts and one published place before each test. Most tests reach
 * the screen through openPlace, which signs a user in on the main list, taps the only place row
 * and waits for the place's name. They then click through views and dialogs, and poll with
 * Loopers.idleMainUntil until the UI, or the server state read back through info and whoAdded,
 * shows the expected change. Some tests break one request by storing a bad URL under its call name
 * in the app_informations preferences, to check how the screen handles the failure.
 */
package belvitra.localizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.util.AppConfig;
import app.util.ImageUtils;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.MapViewer;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.SeenAndAddActivity;
import belvitra.localizer.activities.SignalizeActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_place.PlaceEventsActivity;
import belvitra.localizer.fragments.fragments_place.PlaceOnlineShops;
import belvitra.localizer.fragments.fragments_place.PlaceOpportunities;

import static belvitra.localizer.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of a place's screen, opened from its row on the main list, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
    /**
     * Limit passed to every Loopers.idleMainUntil call in this class, so all waits share the same
     * bound.
     */
    private static final long WAIT = 15000;
    /**
     * Rebuilt by startServer and stopped by stopServer around each test, so accounts, favourites
     * and deletions never carry over from one test to the next.
     */
    private ApiStandIn api;
    /**
     * Ids returned at sign-up, plus the id of the one place published in startServer. owner
     * publishes the place, viewer is a separate plain account, and the tests expect admin to be
     * offered the moderation actions (delete with a message, send a suggestion).
     */
    private int admin, owner, viewer, placeId;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        admin = api.signedUpUser(1, "admin@example.org", "password0", "Admin");
        owner = api.signedUpUser(1, "owner@example.org", "password1", "Owner");
        viewer = api.signedUpUser(1, "viewer@example.org", "password2", "Viewer");
        // The place belongs to owner and carries two extra images, which is why the media viewer
        // later reads "1 of 2". Its telephone value ends in ";", and the details screen is
        // expected to render it as the number followed by two spaces.
        api.putFiles("add_location_", new String[]{"user_id", String.valueOf(owner), "type", "Restaurant", "name", "Chez Mama", "description", "Grilled fish",
                "full_description", "Grilled fish by the sea", "service_product", "Fish, plantain", "business_hours", "always_open",
                "location_latitude", "3.86", "location_longitude", "11.52", "country_en", "Cameroon", "locality_en", "Yaounde", "telephone", "+237600000000;"},
                "more_image0", ApiStandIn.jpeg(), "more_image1", ApiStandIn.jpeg());
        // Only this place exists, so row 0 of the country's list is it. The same query is reused
        // after deletions, where an empty array proves the place is gone.
        placeId = api.call("load_places_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
    }

    @After
    public void stopServer() {
        // Stopped after every test, including failed ones, so the next startServer begins from an
        // empty server.
        api.stop();
    }

    /**
     * Opened by viewer, who is not the owner, so the edit button stays GONE and the owner-only
     * "Organize an event" text is absent. The seen count is read through info(owner) and must
     * reach exactly 1 from this single opening.
     */
    @Test
    public void viewsAPlaceFromItsRowAndMarksItSeen() throws Exception {
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        String shown = Screens.describe(place);
        for (String t : new String[]{"Restaurant", "Grilled fish by the sea", "Fish, plantain", "Owner", "Yaounde", "+237600000000  ", "Always open"})
            assertTrue(t, shown.contains(t));
        assertFalse(shown.contains("Organize an event"));
        assertEquals(View.GONE, place.findViewById(R.id.edit).getVisibility());
        Loopers.idleMainUntil(() -> info(owner).optInt("nb_seen") == 1, WAIT);
    }

    /**
     * The details request is pointed at a call the server lacks, so loading fails and the "Please
     * wait a little" toast appears. The activity is then backed out and destroyed by hand through
     * its controller. The main looper is then run five seconds ahead, so any retry the screen
     * scheduled fires after the activity is gone. The test passes if nothing throws.
     */
    @Test
    public void leavingAPlaceWhoseLoadFailedBeforeItsRetryDoesNotCrash() throws Exception {
        ViewListActivityNew list = api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        // Stored before the row is tapped, so the details screen reads the broken URL when it
        // first loads.
        list.getSharedPreferences("app_informations", 0).edit().putString("access_location_info_", api.base + "/no_such_call_").commit();
        list.findViewById(R.id.see_places).performClick();
        RecyclerView rows = list.findViewById(R.id.place_recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() > 0, WAIT);
        rows.getChildAt(0).performClick();
        // Built from the intent the list started, rather than through openPlace, so pause, stop
        // and destroy can be driven explicitly below.
        org.robolectric.android.controller.ActivityController<LocationDetails> place =
                Robolectric.buildActivity(LocationDetails.class, shadowOf(list).getNextStartedActivity()).setup();
        Loopers.idleMainUntil(() -> "Please wait a little".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        place.get().onBackPressed();
        place.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    }

    /**
     * The list is opened first only to sign viewer in. The details screen is then launched from a
     * VIEW intent carrying the shared link built for this place's id, and must resolve that link
     * to the same place.
     */
    @Test
    public void opensAPlaceFromASharedLink() throws Exception {
        api.openList(viewer, 1, "Cameroon", "viewer@example.org", true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(ImageUtils.buildShareLink("place", placeId)));
        LocationDetails place = Robolectric.buildActivity(LocationDetails.class, link).setup().get();
        Loopers.idleMainUntil(() -> "Chez Mama".contentEquals(text(place, R.id.name)), WAIT);
    }

    /**
     * Tapping the first extra image opens the media viewer. viewer does not own the place, so the
     * delete item is hidden.
     */
    @Test
    public void showsMediaFullScreenAndDownloadsAndSharesAPicture() throws Exception {
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        ((android.view.ViewGroup) place.findViewById(R.id.other_photo_layout)).getChildAt(0).findViewById(R.id.image_view).performClick();
        MediaViewer media = Screens.follow(place, MediaViewer.class);
        Toolbar toolbar = media.findViewById(R.id.toolbar);
        assertEquals("1 of 2", media.getTitle().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_delete).isVisible());
        // The file name is the second "/"-separated entry of more_image plus ".jpg". For a value
        // "a/b" that gives "b.jpg".
        String name = info(viewer).getString("more_image").split("/")[1] + ".jpg";
        // Removed first, so the existence check after download can only pass if the download wrote
        // the file.
        new File(AppConfig.DOWNLOAD_DIR_PATH, name).delete();
        // The download is tapped only once the viewer has the image in its private files.
        Loopers.idleMainUntil(() -> media.getFileStreamPath(name).exists(), WAIT);
        toolbar.getMenu().performIdentifierAction(R.id.menu_download, 0);
        assertTrue(new File(AppConfig.DOWNLOAD_DIR_PATH, name).exists());
        toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0);
        // Share goes through a chooser, so the ACTION_SEND intent is the chooser's EXTRA_INTENT,
        // and its stream must point at the same file name.
        Intent share = shadowOf(media).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith(name));
    }

    /**
     * The owner deletes one of the two extra images from the media viewer. The wait needs both the
     * spinner gone and the pager down to one page. The server must then list a single entry in
     * more_image.
     */
    @Test
    public void ownerDeletesOneOfTheMoreImages() throws Exception {
        LocationDetails place = openPlace(owner, "owner@example.org");
        ((android.view.ViewGroup) place.findViewById(R.id.other_photo_layout)).getChildAt(0).findViewById(R.id.image_view).performClick();
        MediaViewer media = Screens.follow(place, MediaViewer.class);
        Toolbar toolbar = media.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(() -> media.findViewById(R.id.loading).getVisibility() == View.GONE
                && ((androidx.viewpager.widget.ViewPager) media.findViewById(R.id.pager)).getAdapter().getCount() == 1, WAIT);
        assertEquals(1, info(owner).getString("more_image").split("/").length);
    }

    /**
     * Markers are looked up by content description. Exactly one marker labelled with the place's
     * name must appear on the full-screen map.
     */
    @Test
    public void showsThePlaceOnABigMap() throws Exception {
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        place.findViewById(R.id.map_clic).performClick();
        MapViewer map = Screens.follow(place, MapViewer.class);
        Loopers.idleMainUntil(() -> {
            java.util.ArrayList<View> markers = new java.util.ArrayList<>();
            map.getWindow().getDecorView().findViewsWithText(markers, "Chez Mama", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return markers.size() == 1;
        }, WAIT);
    }

    /**
     * One button toggles the favourite. The first tap must flip the label to "Remove from
     * favorites", show a count of 1, add one row to whoAdded and put the place first in viewer's
     * favourites list. The second tap must restore the label and empty whoAdded.
     */
    @Test
    public void addsAndRemovesItInFavourites() throws Exception {
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        place.findViewById(R.id.add_to_favorites).performClick();
        Loopers.idleMainUntil(() -> "Remove from favorites".contentEquals(text(place, R.id.favorites)) && "1".contentEquals(text(place, R.id.favorites_number)), WAIT);
        assertEquals(1, whoAdded().length());
        assertEquals("Chez Mama", api.call("access_favorites_locations_", "user_id", String.valueOf(viewer), "locale", "en", "start_id", "0").getJSONObject(0).getString("name"));
        place.findViewById(R.id.add_to_favorites).performClick();
        Loopers.idleMainUntil(() -> "Add to favorites".contentEquals(text(place, R.id.favorites)), WAIT);
        assertEquals(0, whoAdded().length());
    }

    /**
     * The account comes from create_new_user_ and no login is passed, so the user is not signed
     * in. Tapping favourite must show the sign-in form and record nothing on the server.
     */
    @Test
    public void signedOutFavouriteOpensTheLoginDialog() throws Exception {
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        LocationDetails place = openPlace(anonymous, null);
        place.findViewById(R.id.add_to_favorites).performClick();
        Loopers.idleMainUntil(() -> Screens.latestDialog().findViewById(R.id.sign_in_form) != null
                && Screens.latestDialog().findViewById(R.id.sign_in_form).getVisibility() == View.VISIBLE, WAIT);
        assertEquals(0, whoAdded().length());
    }

    /**
     * The favourite is added by viewer directly through the API. owner then opens the list of who
     * added the place, sees viewer's name and country, and tapping that row opens a chat addressed
     * to viewer.
     */
    @Test
    public void showsWhoAddedItAndWritesToOneOfThem() throws Exception {
        api.call("add_to_favorites_", "user_id", String.valueOf(viewer), "id", String.valueOf(placeId));
        LocationDetails place = openPlace(owner, "owner@example.org");
        place.findViewById(R.id.add_to_favorites_layout).performClick();
        SeenAndAddActivity added = Screens.follow(place, SeenAndAddActivity.class);
        RecyclerView rows = added.findViewById(R.id.recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() == 1 && Screens.texts(rows).contains("Viewer") && Screens.texts(rows).contains("Cameroon"), WAIT);
        rows.getChildAt(0).performClick();
        MessagesActivity chat = Screens.follow(added, MessagesActivity.class);
        assertEquals(viewer, chat.getIntent().getIntExtra("contact_id", 0));
    }

    /**
     * Both button states are checked against the server's "subscribed" field for viewer, which is
     * read after each wait so the UI cannot run ahead of the stored value.
     */
    @Test
    public void subscribesAndUnsubscribesToItsAuthor() throws Exception {
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        place.findViewById(R.id.subscribe).performClick();
        Loopers.idleMainUntil(() -> "Unsubscribe".contentEquals(text(place, R.id.subscribe)), WAIT);
        assertEquals("yes", info(viewer).getString("subscribed"));
        place.findViewById(R.id.subscribe).performClick();
        Loopers.idleMainUntil(() -> "Subscribe".contentEquals(text(place, R.id.subscribe)), WAIT);
        assertEquals("no", info(viewer).getString("subscribed"));
    }

    /**
     * Three items are attached to the place through id_of_place_adder, plus a second event with no
     * such link. An event count of exactly 1 shows the unattached event is not counted.
     */
    @Test
    public void listsTheEventsOpportunitiesAndShopsHeldThere() throws Exception {
        String o = String.valueOf(owner), p = String.valueOf(placeId);
        api.put("add_event_", "user_id", o, "type_of_added_event", "place_event", "id_of_place_adder", p, "type", "Concert", "name", "Jazz night",
                "start_date", "2027-03-01 20:00:00", "end_date", "end_date_undefinite", "country_en", "Cameroon");
        api.put("add_event_", "user_id", o, "type", "Concert", "name", "Elsewhere", "start_date", "2027-03-01 20:00:00", "end_date", "end_date_undefinite", "country_en", "Cameroon");
        api.put("add_opportunity_", "user_id", o, "type_of_added_opportunity", "place_opportunity", "id_of_place_adder", p, "type", "Job", "name", "Cook wanted",
                "description", "Full time", "country_en", "Cameroon");
        api.put("add_online_shop_", "user_id", o, "type_of_added_online_shop", "place_online_shop", "id_of_place_adder", p, "type", "Food", "name", "Mama's pantry",
                "description", "Spices");
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        Loopers.idleMainUntil(() -> "1".contentEquals(text(place, R.id.event_number)), WAIT);
        // Each row gives the button to tap, the activity it opens, that activity's list and the
        // text its only row must show.
        Object[][] lists = {{R.id.see_events, PlaceEventsActivity.class, R.id.event_recycler_view, "Jazz night"},
                {R.id.see_opportunities, PlaceOpportunities.class, R.id.opportunity_recycler_view, "Cook wanted"},
                {R.id.see_online_shops, PlaceOnlineShops.class, R.id.online_shop_recycler_view, "Mama's pantry"}};
        for (Object[] l : lists) {
            place.findViewById((int) l[0]).performClick();
            // The cast is needed because the table holds plain Objects. Each screen is followed
            // from place, because every button here starts its activity from the details screen.
            @SuppressWarnings("unchecked") Activity held = Screens.follow(place, (Class<Activity>) l[1]);
            RecyclerView rows = held.findViewById((int) l[2]);
            Loopers.idleMainUntil(() -> rows.getChildCount() == 1 && Screens.texts(rows).contains(l[3]), WAIT);
        }
    }

    /**
     * The share dialog's copy link must put on the clipboard a URL ending in "/location/", nine
     * digits and then the place id. Its share button must open a chooser whose text includes
     * "Restaurant: Chez Mama", the place's type and name.
     */
    @Test
    public void sharesItAndCopiesItsLink() throws Exception {
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        place.findViewById(R.id.layout_share).performClick();
        Screens.latestDialog().findViewById(R.id.copy_link).performClick();
        String link = ((ClipboardManager) place.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.matches(".*/location/\\d{9}" + placeId));
        Screens.latestDialog().findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(place).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Restaurant: Chez Mama"));
    }

    /**
     * The wait for more than one reason ensures index 1 exists before it is checked. Sending a
     * reason plus a description must close the screen with the confirmation toast.
     */
    @Test
    public void reportsItWithReasonsAndAText() throws Exception {
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        place.findViewById(R.id.signalize).performClick();
        SignalizeActivity report = Screens.follow(place, SignalizeActivity.class);
        ListView reasons = report.findViewById(R.id.motif_list);
        Loopers.idleMainUntil(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() > 1, WAIT);
        reasons.setItemChecked(1, true);
        ((EditText) report.findViewById(R.id.description)).setText("Closed for a year");
        report.findViewById(R.id.signalize).performClick();
        Loopers.idleMainUntil(report::isFinishing, WAIT);
        assertEquals("The report has been sent", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The reasons call is pointed at local port 1, so it fails to connect. A report with only a
     * description must still be sent and close the screen.
     */
    @Test
    public void reportsItWithATextWhenItsReasonsFailedToLoad() throws Exception {
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        place.getSharedPreferences("app_informations", 0).edit().putString("access_signalize_motifs_", "http://127.0.0.1:1/api/v1/access_signalize_motifs_").commit();
        place.findViewById(R.id.signalize).performClick();
        SignalizeActivity report = Screens.follow(place, SignalizeActivity.class);
        ((EditText) report.findViewById(R.id.description)).setText("Closed for a year");
        report.findViewById(R.id.signalize).performClick();
        Loopers.idleMainUntil(report::isFinishing, WAIT);
        assertEquals("The report has been sent", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The reasons load normally first, then only the send call is broken. After the failed send,
     * the button, the reasons list and the description must all be enabled again, and the spinner
     * must be INVISIBLE, not GONE.
     */
    @Test
    public void aReportThatLosesItsConnectionGivesTheScreenBack() throws Exception {
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        place.findViewById(R.id.signalize).performClick();
        SignalizeActivity report = Screens.follow(place, SignalizeActivity.class);
        ListView reasons = report.findViewById(R.id.motif_list);
        Loopers.idleMainUntil(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() > 1, WAIT);
        reasons.setItemChecked(1, true);
        report.getSharedPreferences("app_informations", 0).edit().putString("signalize_", "http://127.0.0.1:1/api/v1/signalize_").commit();
        report.findViewById(R.id.signalize).performClick();
        Loopers.idleMainUntil(() -> report.findViewById(R.id.signalize).isEnabled(), WAIT);
        assertTrue(reasons.isEnabled() && report.findViewById(R.id.description).isEnabled());
        assertEquals(View.INVISIBLE, report.findViewById(R.id.loading).getVisibility());
    }

    /**
     * A one-photo spot with text is attached to the place. viewer's tap opens a dialog showing the
     * text, raises the spot's seen count to 1, and leaves the delete button hidden. The owner then
     * opens a second details screen, deletes the spot and confirms, and the place's
     * advertisment_spot array must empty.
     */
    @Test
    public void watchesAndOwnerDeletesItsAdvertisingSpot() throws Exception {
        api.putFiles("add_advertising_spot_", new String[]{"user_id", String.valueOf(owner), "adder", "place", "id_of_place_adder", String.valueOf(placeId),
                "media_type0", "photo", "advert_text0", "Half price this week"}, "main_media0", ApiStandIn.jpeg());
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        View spot = ((android.view.ViewGroup) place.findViewById(R.id.advertisment_spot_layout)).getChildAt(0);
        spot.performClick();
        assertTrue(Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains("Half price this week"));
        Loopers.idleMainUntil(() -> "1".contentEquals(((TextView) spot.findViewById(R.id.seen_number)).getText()), WAIT);
        assertEquals(View.GONE, Screens.latestDialog().findViewById(R.id.delete_advertisment).getVisibility());

        LocationDetails mine = openPlace(owner, "owner@example.org");
        ((android.view.ViewGroup) mine.findViewById(R.id.advertisment_spot_layout)).getChildAt(0).performClick();
        Screens.latestDialog().findViewById(R.id.delete_advertisment).performClick();
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(() -> info(owner).optJSONArray("advertisment_spot").length() == 0, WAIT);
    }

    /**
     * A spot whose first page has text and whose second page has none. After moving to page 1 and
     * letting the looper settle, the caption must be GONE, both in the dialog and in the media
     * viewer opened from that page.
     */
    @Test
    public void viewsASpotWhoseSecondPhotoHasNoText() throws Exception {
        api.putFiles("add_advertising_spot_", new String[]{"user_id", String.valueOf(owner), "adder", "place", "id_of_place_adder", String.valueOf(placeId),
                "media_type0", "photo", "advert_text0", "Half price this week", "media_type1", "photo"}, "main_media0", ApiStandIn.jpeg(), "main_media1", ApiStandIn.jpeg());
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        ((android.view.ViewGroup) place.findViewById(R.id.advertisment_spot_layout)).getChildAt(0).performClick();
        androidx.viewpager.widget.ViewPager pager = Screens.latestDialog().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, Screens.latestDialog().findViewById(R.id.advert_text).getVisibility());
        // ViewPager child order need not follow page order, so the child lying further right is
        // taken as page 1.
        View second = pager.getChildAt(0).getLeft() > pager.getChildAt(1).getLeft() ? pager.getChildAt(0) : pager.getChildAt(1);
        second.findViewById(R.id.image).performClick();
        MediaViewer media = Screens.follow(place, MediaViewer.class);
        assertEquals(View.GONE, media.findViewById(R.id.advert_text).getVisibility());
    }

    /**
     * With no text on any page, the spot's row on the details screen must show an empty caption.
     */
    @Test
    public void listsASpotWhosePagesAllHaveNoText() throws Exception {
        api.putFiles("add_advertising_spot_", new String[]{"user_id", String.valueOf(owner), "adder", "place", "id_of_place_adder", String.valueOf(placeId),
                "media_type0", "photo", "media_type1", "photo"}, "main_media0", ApiStandIn.jpeg(), "main_media1", ApiStandIn.jpeg());
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        View spot = ((android.view.ViewGroup) place.findViewById(R.id.advertisment_spot_layout)).getChildAt(0);
        assertEquals("", ((TextView) spot.findViewById(R.id.advert_text)).getText().toString());
    }

    /**
     * The owner's edit dialog offers delete. After confirmation, the screen must finish and the
     * places list must come back empty.
     */
    @Test
    public void ownerDeletesThePlace() throws Exception {
        LocationDetails place = openPlace(owner, "owner@example.org");
        place.findViewById(R.id.edit).performClick();
        Screens.latestDialog().findViewById(R.id.delete).performClick();
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(place::isFinishing, WAIT);
        assertEquals(0, api.call("load_places_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").length());
    }

    /**
     * The admin's delete confirmation carries a message for the owner. After it goes through, the
     * place must be gone and the owner must have one notification.
     */
    @Test
    public void adminDeletesThePlaceWithAMessageAndTheOwnerSeesIt() throws Exception {
        LocationDetails place = openPlace(admin, "admin@example.org");
        place.findViewById(R.id.edit).performClick();
        Screens.latestDialog().findViewById(R.id.delete).performClick();
        Dialog confirm = Screens.latestDialog();
        ((EditText) confirm.findViewById(R.id.message_for_user)).setText("Duplicate of another place");
        confirm.findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(place::isFinishing, WAIT);
        assertEquals(0, api.call("load_places_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").length());
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(owner)).getJSONObject(0).getString("notification"));
    }

    /**
     * The place is set to the state "expiried" on the server before owner opens it. The screen
     * must show the re_publish bar and a confirmation dialog, and confirming must hide the bar and
     * store the place as "published".
     */
    @Test
    public void ownerRepublishesAnExpiredPlace() throws Exception {
        api.server.setState("location", placeId, "expiried");
        LocationDetails place = openPlace(owner, "owner@example.org");
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.positive_button) != null, WAIT);
        assertEquals(View.VISIBLE, place.findViewById(R.id.re_publish).getVisibility());
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(() -> place.findViewById(R.id.re_publish).getVisibility() == View.GONE, WAIT);
        assertEquals("published", info(owner).getString("state"));
    }

    /**
     * The suggestion is sent once without a title and once with one. The failed send must leave
     * the dialog usable, with the button enabled and the spinner gone. The second send must close
     * the dialog and leave the owner one notification.
     */
    @Test
    public void adminSendsASuggestionToTheOwner() throws Exception {
        LocationDetails place = openPlace(admin, "admin@example.org");
        place.findViewById(R.id.edit).performClick();
        Screens.latestDialog().findViewById(R.id.send_suggestion_layout).performClick();
        Dialog suggestion = Screens.latestDialog();
        ((EditText) suggestion.findViewById(R.id.suggestion_for_user)).setText("Add a photo of the menu");
        suggestion.findViewById(R.id.send_button).performClick();     // no title: refused, and the dialog may be sent again
        Loopers.idleMainUntil(() -> suggestion.findViewById(R.id.send_button).isEnabled(), WAIT);
        assertEquals(View.GONE, suggestion.findViewById(R.id.loading).getVisibility());
        ((EditText) suggestion.findViewById(R.id.title_for_suggestion)).setText("Photos");
        suggestion.findViewById(R.id.send_button).performClick();
        Loopers.idleMainUntil(() -> !suggestion.isShowing(), WAIT);
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(owner)).getJSONObject(0).getString("notification"));
    }

    /**
     * The place is deleted with a message through the API before owner opens it. The screen must
     * still load the place, show the message in a dialog, hide the comment field and disable
     * favourites.
     */
    @Test
    public void ownerSeesThePlaceTheAdminDeletedWithItsMessage() throws Exception {
        api.call("delete_location_", "id", String.valueOf(placeId), "user_id", String.valueOf(admin), "message_for_user", "Duplicate of another place");
        ViewListActivityNew list = api.openList(owner, 1, "Cameroon", "owner@example.org", true);
        // as the row of the admin's notification opens it
        Intent intent = new Intent(list, LocationDetails.class).putExtra("id", placeId).putExtra("message_for_user", "Duplicate of another place");
        LocationDetails place = Robolectric.buildActivity(LocationDetails.class, intent).setup().get();
        Loopers.idleMainUntil(() -> "Chez Mama".contentEquals(text(place, R.id.name)), WAIT);
        assertTrue(Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains("Duplicate of another place"));
        assertFalse(place.findViewById(R.id.comment).isShown());
        assertFalse(place.findViewById(R.id.add_to_favorites).isEnabled());
    }

    /** The place's row on the main list, tapped, up to its details shown. */
    private LocationDetails openPlace(int userId, String login) throws Exception {
        // Signs the user in on the main list. With a null login, no account is signed in.
        ViewListActivityNew list = api.openList(userId, 1, "Cameroon", login, true);
        list.findViewById(R.id.see_places).performClick();
        RecyclerView rows = list.findViewById(R.id.place_recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() > 0, WAIT);
        // Row 0 is the only place published in startServer.
        rows.getChildAt(0).performClick();
        LocationDetails place = Screens.follow(list, LocationDetails.class);
        // The name appearing marks the details as loaded, so callers can act on every view at
        // once.
        Loopers.idleMainUntil(() -> "Chez Mama".contentEquals(text(place, R.id.name)), WAIT);
        return place;
    }

    /** The place as the stand-in now answers it to a user. */
    private org.json.JSONObject info(int userId) {
        // Wraps any failure in AssertionError so callers, including the wait conditions, need not
        // handle checked exceptions.
        try {
            return api.call("access_location_info_", "id", String.valueOf(placeId), "user_id", String.valueOf(userId), "locale", "en").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONArray whoAdded() throws Exception {
        // Asked as owner for this place's seen-and-added rows. The favourite tests count on its
        // length going up and down with additions to favourites.
        return api.call("get_all_seen_and_add_", "user_id", String.valueOf(owner), "id", String.valueOf(placeId), "category_of_element", "place", "locale", "en", "start_id", "0");
    }

    /**
     * The three list requests are pointed at a call the server lacks. Each list screen, opened in
     * turn from the details screen, must stop its refresh spinner after the failure.
     */
    @Test
    public void itsEventsOpportunitiesAndShopsStopLoadingOnAServerError() throws Exception {
        LocationDetails place = openPlace(viewer, "viewer@example.org");
        for (String call : new String[]{"load_events_for_place_", "load_opportunities_for_place_", "load_online_shops_for_place_"})
            place.getSharedPreferences("app_informations", 0).edit().putString(call, api.base + "/no_such_call_").commit();
        Object[][] lists = {{R.id.see_events, PlaceEventsActivity.class, R.id.refresh_event_list}, {R.id.see_opportunities, PlaceOpportunities.class,
                R.id.refresh_opportunity_list}, {R.id.see_online_shops, PlaceOnlineShops.class, R.id.refresh_opportunity_list}};
        for (Object[] l : lists) {
            place.findViewById((int) l[0]).performClick();
            @SuppressWarnings("unchecked") Activity held = Screens.follow(place, (Class<Activity>) l[1]);
            SwipeRefreshLayout refresh = held.findViewById((int) l[2]);
            Loopers.idleMainUntil(() -> !refresh.isRefreshing(), WAIT);
        }
    }
}
