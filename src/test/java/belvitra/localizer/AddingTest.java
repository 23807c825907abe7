/*
 * Drives the app's adding wizards end to end under Robolectric. Each test opens the main list, or
 * a place or shop screen that a helper seeds through the api object. It then walks a wizard by
 * clicking views, filling fields and picking files in GalleryActivity. Finally it reads the stored
 * element back through the api object's list call and checks its fields and the list on screen.
 * The click helper waits for a view to be enabled and then drains the main looper, and each
 * finished screen's result must be handed back with returnResult before its caller can read it.
 * Some tests rewrite links in the "app_informations" preferences so that a request fails or its
 * reply arrives late.
 */
package belvitra.localizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import app.addcontact.StartDateFragment;

import belvitra.localizer.activities.AddAdvertisingSpotActivity;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.OnlineShopDetails;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;
import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;
import belvitra.localizer.fragments.fragments_event.LocationComplementActivity;
import belvitra.localizer.fragments.fragments_online_shop.CropIconActivity;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.AddProductActivity;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.OnlineShopDetailsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The adding jobs: each wizard from the main list's add menu (or a place's owner menu) to the new element in its list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class AddingTest {
    /**
     * Time limit in milliseconds passed to Loopers.idleMainUntil wherever a test waits for a real
     * condition; the helpers pass 50 instead when they only drain work already posted to the main
     * looper.
     */
    private static final long WAIT = 15000;
    /**
     * Created fresh before each test and stopped after it, so no stored element survives from one
     * test into the next.
     */
    private ApiStandIn api;
    /**
     * The main list screen, set by each test or by myPlace and myShop through api.openList; add
     * and turnedWhileLoading read it, so it must be set before they are called.
     */
    private ViewListActivityNew list;
    /**
     * me is the id that signedUpUser returns and is sent as user_id on every list call; placeId is
     * set only by myPlace and is compared with a stored element's id_of_place_adder.
     */
    private int me, placeId;

    /**
     * Runs before each test in this order: the api object, then MediaStoreStandIn.install, so that
     * the photo and video calls made later in a test have somewhere to go, then the signed-up user
     * and the phone's position.
     */
    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        MediaStoreStandIn.install();
        me = api.signedUpUser(1, "me@example.org", "password1", "Me");
        // The latitude 4.05 set here is what the event and opportunity tests later read back as
        // location_latitude after choosing the current position.
        position(4.05, 9.7, "Cameroon", "Cameroun");
    }

    /**
     * Stops the api object after each test, whether it passed or failed.
     */
    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void addsAnEventWithAPhotoAtMyPosition() throws Exception {
        // The only photo, so the gallery's first folder holds it at index 0, which is the index
        // pickPhoto uses below.
        MediaStoreStandIn.photo("DCIM", "concert.jpg", 64, 48);
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddEventActivity add = add(R.string.add_event, AddEventActivity.class);
        eventWizard(add, "Jazz night", true);

        // stored also asserts that the list call returns exactly one event, so a duplicate upload
        // would fail here.
        JSONObject event = stored("load_events_list_");
        assertEquals("Jazz night", event.getString("name"));
        assertEquals("Live music all night", event.getString("description"));
        assertEquals("Concert", event.getString("type"));
        // "Akwa" is the place name that eventWizard types into LocationComplementActivity; the
        // wizard stores it as the English locality.
        assertEquals("Akwa", event.getString("locality_en"));
        assertEquals(4.05, event.getDouble("location_latitude"), 1e-6);
        assertTrue(event.getString("main_media").length() > 0);
        // The wizard has finished, so its result is handed to the list before the events tab is
        // opened and searched for the new name.
        returnResult(list, add);
        list.findViewById(R.id.see_events).performClick();
        Loopers.idleMainUntil(() -> Screens.texts(list.findViewById(R.id.event_recycler_view)).contains("Jazz night"), WAIT);
    }

    @Test
    public void organizesAnEventAtMyPlace() throws Exception {
        // myPlace seeds one place and opens its details screen as its owner, and it sets placeId.
        LocationDetails details = myPlace();
        // The details screen's own organize_event button, not the organize menu that the
        // opportunity and shop tests use.
        click(details, R.id.organize_event);
        AddEventActivity add = follow(details, AddEventActivity.class);
        eventWizard(add, "Karaoke night", false);

        JSONObject event = stored("load_events_list_");
        // An event started from a place is stored with this type of adder and with the place's id,
        // compared with placeId below.
        assertEquals("place_event", event.getString("type_of_added_event"));
        assertEquals(placeId, event.getInt("id_of_place_adder"));
        returnResult(details, add);
        // After the result comes back, the place's event counter reads 1.
        assertEquals("1", ((TextView) details.findViewById(R.id.event_number)).getText().toString());
    }

    @Test
    public void addsAPlaceByCountryWithAPhotoAndMoreImages() throws Exception {
        // Three photos, so that indexes 0, 1 and 2 all exist in the gallery's first folder.
        for (String name : new String[]{"front.jpg", "room.jpg", "terrace.jpg"}) MediaStoreStandIn.photo("DCIM", name, 64, 48);
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddLocationActivity add = add(R.string.add_location, AddLocationActivity.class);

        // chooseType also presses continue, so the next lines are on the description step.
        chooseType(add);
        ((EditText) add.findViewById(R.id.full_description)).setText("Grilled fish and cold drinks by the sea");
        // full_description is filled before this call because next presses continue and leaves the
        // step.
        next(add, R.id.description, "Grilled fish by the sea");
        next(add, R.id.service_product, "Fish, drinks");
        assertFalse(add.findViewById(R.id.add_other_image).isShown());  // more images only once there is a main one
        // Picks the main photo first; the other-images button is hidden until a main photo is
        // picked.
        click(add, R.id.add_main_media);
        pickPhoto(add, 0);
        // pickPhotos selects indexes 1 and 2 by long press and confirms both at once.
        click(add, R.id.add_other_image);
        pickPhotos(add, 1, 2);
        ((ViewGroup) add.findViewById(R.id.main_image_layout)).getChildAt(0).findViewById(R.id.remove).performClick();
        assertEquals(R.id.add_other_image, ((ViewGroup) add.findViewById(R.id.other_image_layout)).getChildAt(0).getId());   // the others went with it
        // The main photo was removed and the extra ones went with it, so all three are picked
        // again the same way.
        click(add, R.id.add_main_media);
        pickPhoto(add, 0);
        click(add, R.id.add_other_image);
        pickPhotos(add, 1, 2);
        // No further media; continue moves on to the position step.
        click(add, R.id.continu);
        // Choosing another position brings up the country spinner and the locality field instead
        // of the phone's position.
        click(add, R.id.select_other_position);
        Spinner countries = add.findViewById(R.id.country);
        // Waits for the country list to load; the test leaves the spinner's current selection
        // unchanged.
        Loopers.idleMainUntil(() -> countries.isEnabled() && countries.getCount() > 1, WAIT);
        next(add, R.id.locality, "Kribi");
        ((CheckBox) add.findViewById(R.id.mondays)).setChecked(true);     // opens Monday's first slot
        // Checking Monday opened a dialog, and the latest dialog's decor view is searched for its
        // two time pickers.
        View slot = Screens.latestDialog().getWindow().getDecorView();
        // Each row holds a picker id, an hour and a minute, so the slot becomes 9:00 to 17:30; it
        // is read back below as "09:00 - 17:30".
        for (int[] t : new int[][]{{R.id.start_time, 9, 0}, {R.id.end_time, 17, 30}}) {
            ((TimePicker) slot.findViewById(t[0])).setHour(t[1]);
            ((TimePicker) slot.findViewById(t[0])).setMinute(t[2]);
        }
        // OK closes the slot dialog; without it the continue below would stay behind the dialog.
        slot.findViewById(R.id.ok).performClick();
        click(add, R.id.continu);
        next(add, R.id.name, "Chez Mama");
        // Opens the telephone dialog from the contact step's first line and confirms it.
        contactTelephone(add, "600000000");
        click(add, R.id.finish);
        click(add, R.id.finish);                                    // the marker step: finish without a custom icon
        // Only once the wizard is finishing has the upload been answered, so the list call below
        // can find the place.
        Loopers.idleMainUntil(add::isFinishing, WAIT);

        JSONObject place = stored("load_places_list_");
        assertEquals("Chez Mama", place.getString("name"));
        assertEquals("Fish, drinks", place.getString("service_product"));
        // Checking Monday alone with one slot gives this stored value: the day number 1, a slash,
        // the slot, and a trailing comma.
        assertEquals("1/09:00 - 17:30,", place.getString("business_hours"));
        assertEquals("Kribi", place.getString("locality_en"));
        // After one main photo and two extra photos, the stored image field splits on "/" into two
        // entries.
        assertEquals(2, place.getString("image").split("/").length);
        returnResult(list, add);
        list.findViewById(R.id.see_places).performClick();
        Loopers.idleMainUntil(() -> Screens.texts(list.findViewById(R.id.place_recycler_view)).contains("Chez Mama"), WAIT);
    }

    @Test
    public void addsAnOpportunityWithItsOwnMapIcon() throws Exception {
        // A 32 by 32 picture in its own folder, used as the opportunity's map icon at the marker
        // step.
        MediaStoreStandIn.photo("Pictures", "logo.jpg", 32, 32);
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddOpportunityActivity add = add(R.string.add_opportunity, AddOpportunityActivity.class);
        // true takes the customize path at the marker step, so a picture is chosen for the icon.
        opportunityWizard(add, "Cook wanted", true);

        JSONObject opportunity = stored("load_opportunities_list_");
        assertEquals("Cook wanted", opportunity.getString("name"));
        // The single web site typed in the contact dialog is stored followed by a semicolon.
        assertEquals("www.example.org;", opportunity.getString("web_site"));
        assertEquals(4.05, opportunity.getDouble("location_latitude"), 1e-6);
        // A map icon is stored only because a picture was chosen at the marker step.
        assertTrue(opportunity.getString("map_icon").length() > 0);
        returnResult(list, add);
        list.findViewById(R.id.see_opportunities).performClick();
        Loopers.idleMainUntil(() -> Screens.texts(list.findViewById(R.id.opportunity_recycler_view)).contains("Cook wanted"), WAIT);
    }

    @Test
    public void addsAnOpportunityByCountryAndLocality() throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddOpportunityActivity add = add(R.string.add_opportunity, AddOpportunityActivity.class);
        chooseType(add);
        next(add, R.id.name, "Cook wanted");
        next(add, R.id.description, "Full time, evenings");
        // No media is picked, so continue goes straight to the position step.
        click(add, R.id.continu);                                   // no media
        click(add, R.id.select_other_position);
        Spinner countries = add.findViewById(R.id.country);
        Loopers.idleMainUntil(() -> countries.isEnabled() && countries.getCount() > 1, WAIT);
        next(add, R.id.locality, "Kribi");
        contactWebSite(add, "www.example.org");
        click(add, R.id.finish);
        click(add, R.id.finish);                                    // the marker step: finish without a custom icon
        Loopers.idleMainUntil(add::isFinishing, WAIT);

        JSONObject opportunity = stored("load_opportunities_list_");
        // position gave the geocoder "Cameroun" as the French name, but a country chosen from the
        // spinner is stored as "Cameroon" in both language fields, as is the typed locality.
        assertEquals("Cameroon", opportunity.getString("country_en"));
        assertEquals("Cameroon", opportunity.getString("country_fr"));
        assertEquals("Kribi", opportunity.getString("locality_en"));
        assertEquals("Kribi", opportunity.getString("locality_fr"));
    }

    @Test
    public void addsAnOpportunityAtMyPlace() throws Exception {
        LocationDetails details = myPlace();
        // organize chooses the menu item by its visible text and then follows to the wizard that
        // it starts.
        AddOpportunityActivity add = organize(details, "Add an opportunity", AddOpportunityActivity.class);
        opportunityWizard(add, "Waiter wanted", false);

        JSONObject opportunity = stored("load_opportunities_list_");
        // As with events, an opportunity added from the place carries the place's id and this type
        // of adder.
        assertEquals("place_opportunity", opportunity.getString("type_of_added_opportunity"));
        assertEquals(placeId, opportunity.getInt("id_of_place_adder"));
        returnResult(details, add);
        assertEquals("1", ((TextView) details.findViewById(R.id.opportunity_number)).getText().toString());
    }

    @Test
    public void addsAnOnlineShopWithASquareIcon() throws Exception {
        // A 64 by 48 photo, which is not square, so the check below shows that the crop step made
        // it square.
        MediaStoreStandIn.photo("DCIM", "shop.jpg", 64, 48);
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddOnlineShopActivity add = add(R.string.add_online_shop, AddOnlineShopActivity.class);
        shopWizard(add, "Wax Shop", true);

        // shopImage is the static bitmap left by the crop step; equal sides show that the accepted
        // crop is square.
        assertEquals(AddOnlineShopActivity.shopImage.getWidth(), AddOnlineShopActivity.shopImage.getHeight());
        JSONObject shop = stored("load_online_shops_list_");
        assertEquals("Wax Shop", shop.getString("name"));
        assertEquals("Fabrics from Douala", shop.getString("description"));
        assertTrue(shop.getString("main_media").length() > 0);
        returnResult(list, add);
        list.findViewById(R.id.see_online_shops).performClick();
        Loopers.idleMainUntil(() -> Screens.texts(list.findViewById(R.id.online_shop_recycler_view)).contains("Wax Shop"), WAIT);
    }

    @Test
    public void addsAnOnlineShopForMyPlace() throws Exception {
        LocationDetails details = myPlace();
        AddOnlineShopActivity add = organize(details, "Add an online shop", AddOnlineShopActivity.class);
        shopWizard(add, "Bel Air Boutique", false);

        JSONObject shop = stored("load_online_shops_list_");
        assertEquals("place_online_shop", shop.getString("type_of_added_online_shop"));
        assertEquals(placeId, shop.getInt("id_of_place_adder"));
        returnResult(details, add);
        assertEquals("1", ((TextView) details.findViewById(R.id.online_shop_number)).getText().toString());
    }

    @Test
    public void publishesASmallAdWithACompressedVideo() throws Exception {
        // clip writes a 65-second video and gives the media player and the frame reader what they
        // report for it.
        clip("bike.mp4");
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddTalvaTecActivity add = add(R.string.add_small_ad, AddTalvaTecActivity.class);

        chooseType(add);
        click(add, R.id.add_media);
        // true switches the gallery to its video tab before index 0 is picked.
        pick(add, true, 0);
        // After the 65-second clip is picked, the media layout shows a text containing "1:5".
        assertTrue(Screens.texts(add.findViewById(R.id.image_layout)).contains("1:5"));
        ((EditText) add.findViewById(R.id.telephone_number)).setText("600000000");
        ((EditText) add.findViewById(R.id.description)).setText("Bicycle for sale, see the video");
        // Publishing compresses the video before the upload, so the wait below also covers the
        // compression.
        click(add, R.id.publish);
        Loopers.idleMainUntil(add::isFinishing, WAIT);

        JSONObject ad = stored("load_small_ads_list_");
        assertEquals("sale_ad", ad.getString("type"));
        assertEquals("video", ad.getString("main_media_type"));
        // The stored media is the .mp4 file, and a thumbnail name is stored beside it.
        assertTrue(ad.getString("image").endsWith(".mp4") && ad.getString("video_thumbnail").length() > 0);
        returnResult(list, add);
        list.findViewById(R.id.see_small_ads).performClick();
        Loopers.idleMainUntil(() -> Screens.texts(list.findViewById(R.id.small_ad_recycler_view)).contains("Bicycle for sale, see the video"), WAIT);
    }

    /** The picked video deleted from the phone before publishing: its compression fails, the screen says so and takes input again. */
    @Test
    public void aSmallAdsVideoThatCannotBeCompressedGivesTheScreenBackWithAnError() throws Exception {
        // Keeps the clip's path, so the file can be deleted after it has been picked.
        String video = clip("bike.mp4");
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddTalvaTecActivity add = add(R.string.add_small_ad, AddTalvaTecActivity.class);
        chooseType(add);
        click(add, R.id.add_media);
        pick(add, true, 0);
        ((EditText) add.findViewById(R.id.telephone_number)).setText("600000000");
        ((EditText) add.findViewById(R.id.description)).setText("Bicycle for sale, see the video");
        // assertTrue makes sure the file is really gone before publish is pressed.
        assertTrue(new File(video).delete());
        click(add, R.id.publish);
        // The publish button enabled again is the sign that the screen has been given back after
        // the failed compression.
        Loopers.idleMainUntil(() -> add.findViewById(R.id.publish).isEnabled(), WAIT);
        assertEquals(add.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // The compression progress view is hidden again once the error is shown.
        assertEquals(View.GONE, add.findViewById(R.id.media_compress_progression).getVisibility());
    }

    @Test
    public void addsAProductToMyShopFromTheShopScreen() throws Exception {
        MediaStoreStandIn.photo("DCIM", "fabric.jpg", 64, 48);
        // myShop leaves the shop screen with "add a product" chosen, so the next screen that
        // starts is AddProductActivity.
        OnlineShopDetailsActivity shop = myShop();
        AddProductActivity add = follow(shop, AddProductActivity.class);

        click(add, R.id.add_image);
        // The product photo is picked first; a product without a picture is refused, as
        // aProductNeedsAPicture shows.
        pickPhoto(add, 0);
        ((EditText) add.findViewById(R.id.name)).setText("Wax fabric");
        ((EditText) add.findViewById(R.id.description)).setText("6 yards");
        ((EditText) add.findViewById(R.id.price)).setText("5.000");
        click(add, R.id.add_product);
        Loopers.idleMainUntil(add::isFinishing, WAIT);

        JSONObject product = stored("load_online_products_list_");
        assertEquals("Wax fabric", product.getString("name"));
        // No currency is chosen on this screen, yet the stored product carries this currency name.
        assertEquals("CFA franc (XAF)", product.getString("currency"));
        // The stored image name is word characters only, with no folder and no extension.
        assertTrue(product.getString("image").matches("\\w+"));
        returnResult(shop, add);
        // Once the result is back, the shop screen's product list shows the new product.
        Loopers.idleMainUntil(() -> Screens.texts(shop.findViewById(R.id.product_recycler_view)).contains("Wax fabric"), WAIT);
    }

    @Test
    public void addsAnAdvertisingSpotWithAPhotoAndAVideoToMyPlace() throws Exception {
        // One photo for the first spot and one clip for the second.
        MediaStoreStandIn.photo("DCIM", "menu.jpg", 64, 48);
        String clip = clip("terrace.mp4");
        LocationDetails details = myPlace();
        // This menu item opens the gallery straight from the details screen, so the photo is
        // picked from there before AddAdvertisingSpotActivity is followed.
        organize(details, "Add an advertising spot");
        pickPhoto(details, 0);
        AddAdvertisingSpotActivity add = follow(details, AddAdvertisingSpotActivity.class);
        ((EditText) add.findViewById(R.id.advert_text)).setText("Half price this week");
        assertFalse(add.findViewById(R.id.video).isShown());            // a photo spot shows no video
        // A second spot, this time with a video from the gallery's video tab.
        click(add, R.id.add_other_spot);
        pick(add, true, 0);
        assertFalse(add.findViewById(R.id.photo).isShown());            // the first spot's photo gives way to the video
        VideoView video = add.findViewById(R.id.video);                 // the platform has the video ready to play
        // MediaPlayer.create succeeds here because clip set a media info provider for every
        // source; the shadow VideoView's listener is then called by hand.
        shadowOf(video).getOnPreparedListener().onPrepared(MediaPlayer.create(add, Uri.fromFile(new File(clip))));
        ((EditText) add.findViewById(R.id.advert_text)).setText("Our new terrace");
        click(add, R.id.send);
        Loopers.idleMainUntil(add::isFinishing, WAIT);

        JSONObject spot = stored("load_advertisment_spots_list_");
        // The spots' texts are joined in spot order with "#-/-#" between them.
        assertEquals("Half price this week#-/-#Our new terrace", spot.getString("advert_text"));
        // The media value is also the assertion message, so a failure shows what was stored; it
        // must be folder/name.mp4.
        assertTrue(spot.getString("main_media"), spot.getString("main_media").matches("\\w+/\\w+\\.mp4"));
        returnResult(details, add);
        // The details screen shows the first spot's text once the result is handed back.
        Loopers.idleMainUntil(() -> Screens.texts(details.getWindow().getDecorView()).contains("Half price this week"), WAIT);
    }

    @Test
    public void anAdvertisingSpotWithTwoVideosSendsEachOfThem() throws Exception {
        // Two clips, so the gallery's video folder holds indexes 0 and 1.
        String terrace = clip("terrace.mp4"), bar = clip("bar.mp4");
        // Appending three bytes to the bar clip makes its bytes differ from the terrace clip's, so
        // the comparison below can tell the two uploads apart.
        java.nio.file.Files.write(new File(bar).toPath(), new byte[]{1, 2, 3}, java.nio.file.StandardOpenOption.APPEND);
        LocationDetails details = myPlace();
        organize(details, "Add an advertising spot");
        // The first spot's video is picked from the details screen, before the spot screen opens.
        pick(details, true, 0);
        AddAdvertisingSpotActivity add = follow(details, AddAdvertisingSpotActivity.class);
        // The same VideoView serves both spots, so its prepared listener is called once for each
        // clip.
        VideoView video = add.findViewById(R.id.video);                 // the platform has each video ready to play
        shadowOf(video).getOnPreparedListener().onPrepared(MediaPlayer.create(add, Uri.fromFile(new File(terrace))));
        ((EditText) add.findViewById(R.id.advert_text)).setText("Our new terrace");
        click(add, R.id.add_other_spot);
        pick(add, true, 1);
        shadowOf(video).getOnPreparedListener().onPrepared(MediaPlayer.create(add, Uri.fromFile(new File(bar))));
        ((EditText) add.findViewById(R.id.advert_text)).setText("Our bar");
        click(add, R.id.send);
        Loopers.idleMainUntil(add::isFinishing, WAIT);

        // Two slash-separated media names, one for each spot.
        String[] media = stored("load_advertisment_spots_list_").getString("main_media").split("/");
        assertEquals(2, media.length);
        assertFalse(java.util.Arrays.equals(media(media[0]), media(media[1])));     // terrace.mp4 and bar.mp4, each once
    }

    @Test
    public void anEventNeedsAName() throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddEventActivity add = add(R.string.add_event, AddEventActivity.class);
        chooseType(add);
        // A name of spaces only counts as empty, so continue keeps the wizard on the name step and
        // shows the error.
        next(add, R.id.name, "   ");
        assertEquals(View.VISIBLE, add.findViewById(R.id.name_error).getVisibility());
        assertEquals("name", AddEventActivity.currentStep);
    }

    @Test
    public void anOpportunityTakesAVideoThePlayerCannotOpen() throws Exception {
        MediaStoreStandIn.video("Movies", "broken.mp4");           // no media info: MediaPlayer.create gives null
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddOpportunityActivity add = add(R.string.add_opportunity, AddOpportunityActivity.class);
        chooseType(add);
        next(add, R.id.name, "Cook wanted");
        next(add, R.id.description, "Full time, evenings");
        click(add, R.id.add_main_media);
        pick(add, true, 0);
        // The picked file's name is shown in the main media layout even though the player could
        // not open it.
        assertTrue(Screens.texts(add.findViewById(R.id.main_image_layout)).contains("broken.mp4"));
        // mainMediaType is a static field of the wizard, read here after the pick.
        assertEquals("video", AddOpportunityActivity.mainMediaType);
    }

    @Test
    public void aSmallAdNeedsATelephoneAndADescription() throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddTalvaTecActivity add = add(R.string.add_small_ad, AddTalvaTecActivity.class);
        chooseType(add);
        EditText telephone = add.findViewById(R.id.telephone_number);
        // With the telephone empty, publish sets the contact advice as the field's error.
        click(add, R.id.publish);
        assertEquals(add.getString(R.string.contact_advise), String.valueOf(telephone.getError()));
        telephone.setText("600000000");
        // With a telephone but no description, publish shows a toast instead.
        click(add, R.id.publish);
        assertEquals(add.getString(R.string.toast_small_ad_description_missing), ShadowToast.getTextOfLatestToast());
        // api.call is used instead of stored, because stored asserts exactly one element and
        // nothing must be stored here.
        assertEquals(0, api.call("load_small_ads_list_", "user_id", String.valueOf(me), "start_id", "0").length());
    }

    @Test
    public void aProductNeedsAPicture() throws Exception {
        // The picture step is skipped; only the name and price are filled in.
        AddProductActivity add = follow(myShop(), AddProductActivity.class);
        ((EditText) add.findViewById(R.id.name)).setText("Wax fabric");
        ((EditText) add.findViewById(R.id.price)).setText("5000");
        click(add, R.id.add_product);
        assertEquals(add.getString(R.string.toast_product_image_missing), ShadowToast.getTextOfLatestToast());
        // The screen stays open and no product reaches the list call.
        assertTrue(!add.isFinishing() && api.call("load_online_products_list_", "user_id", String.valueOf(me), "start_id", "0").length() == 0);
    }

    @Test
    public void leavingTheShopWizardAtItsLastStepAsksFirst() throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddOnlineShopActivity add = add(R.string.add_online_shop, AddOnlineShopActivity.class);
        chooseType(add);
        // Continue without an icon.
        click(add, R.id.continu);
        next(add, R.id.name, "Wax Shop");
        next(add, R.id.description, "Fabrics");
        Spinner countries = add.findViewById(R.id.countries_list);
        Loopers.idleMainUntil(() -> countries.isEnabled() && countries.getCount() > 1, WAIT);
        // Index 1, so the first country after the spinner's first entry is chosen.
        countries.setSelection(1);
        // Continue leaves the country step for the contact step, which is the wizard's last step.
        click(add, R.id.continu);
        // Back at the last step opens a question dialog instead of leaving.
        add.onBackPressed();
        // The negative answer keeps the wizard where it is, at the contact step.
        Screens.latestDialog().findViewById(R.id.negative_button).performClick();
        assertEquals("shop_online_contact", AddOnlineShopActivity.currentStep);
        add.onBackPressed();
        // The positive answer finishes the wizard without storing a shop.
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(add.isFinishing());
        assertEquals(0, api.call("load_online_shops_list_", "user_id", String.valueOf(me), "start_id", "0").length());
    }

    @Test
    public void anEventAddedAfterOneAtMyPlaceIsNotThePlaces() throws Exception {
        // myPlace also sets list, which the later add call opens the add menu from.
        LocationDetails details = myPlace();
        click(details, R.id.organize_event);
        // The first event is started from the place, so it carries the place's id.
        eventWizard(follow(details, AddEventActivity.class), "Karaoke night", false);
        // The second event comes from the main list's add menu, after the first wizard has
        // finished.
        eventWizard(add(R.string.add_event, AddEventActivity.class), "Jazz night", false);

        JSONArray events = api.call("load_events_list_", "user_id", String.valueOf(me), "country", "Cameroon", "start_id", "0");
        JSONObject jazz = null;
        // Picks the event named "Jazz night"; if none is found, jazz stays null and the assertion
        // below fails with an exception.
        for (int i = 0; i < events.length(); i++) if (events.getJSONObject(i).getString("name").equals("Jazz night")) jazz = events.getJSONObject(i);
        // An event from the main list has 0 as its place adder, not the place's id left by the
        // event before it.
        assertEquals(0, jazz.getInt("id_of_place_adder"));
    }

    @Test
    public void turningThePhoneKeepsTheEventWizardsStep() throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        // The wizard is built through an ActivityController instead of follow, because only the
        // controller can recreate it.
        list.findViewById(R.id.fab_add).performClick();
        clickText(list.findViewById(R.id.add_layout), list.getString(R.string.add_event));
        ActivityController<AddEventActivity> wizard = Robolectric.buildActivity(AddEventActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        chooseType(wizard.get());
        next(wizard.get(), R.id.name, "Jazz night");
        // recreate stands for turning the phone: the activity is destroyed and built again with
        // its saved state.
        wizard.recreate();
        Loopers.idleMainUntil(() -> true, 50);
        // The wizard resumes at the step after the name, and its container shows that step's
        // fragment.
        assertEquals("start_date", AddEventActivity.currentStep);
        assertTrue(wizard.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof StartDateFragment);
    }

    /** The phone turned while a wizard's types load (or fail to): the reply for the type step that has gone is dropped. */
    @Test
    public void turningThePhoneWhileAWizardsTypesLoadDropsTheLateReply() throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        // labels and links are paired by index: each wizard's menu label and the preferences key
        // of its type list link.
        int[] labels = {R.string.add_event, R.string.add_location, R.string.add_opportunity, R.string.add_online_shop};
        String[] links = {"access_type_event_", "access_type_location_", "access_type_opportunity_", "access_type_online_shop_"};
        for (int i = 0; i < labels.length; i++) {
            // The first turn; the wait shows that the rebuilt screen still gets its type list.
            Spinner types = turnedWhileLoading(labels[i]).findViewById(R.id.type);
            Loopers.idleMainUntil(types::isEnabled, WAIT);
            // The next type request goes to a path that does not exist, so it fails.
            list.getSharedPreferences("app_informations", 0).edit().putString(links[i], api.base + "/no_such_call").commit();
            // Counts the toasts so far, so the wait below sees the failure's toast as a new one.
            int toasts = ShadowToast.shownToastCount();
            // A second turn while the failing request is out.
            turnedWhileLoading(labels[i]);
            Loopers.idleMainUntil(() -> ShadowToast.shownToastCount() > toasts, WAIT);
            Thread.sleep(200);                                     // the first screen's reply, if it came second
            // Drains the main looper, so a late reply for the screen that has gone is handled now,
            // inside the test, and not in a later one.
            Loopers.idleMainUntil(() -> true, 50);
        }
    }

    /** A wizard's type list that loses its connection: an error, the loader gone, the step still closed, and no timer left for a timeout dialog. */
    @Test
    public void aWizardsTypesThatLoseTheirConnectionShowAnErrorAndStopTheTimer() throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        int[] labels = {R.string.add_event, R.string.add_location, R.string.add_opportunity, R.string.add_online_shop};
        String[] links = {"access_type_event_", "access_type_location_", "access_type_opportunity_", "access_type_online_shop_"};
        // Names found in the stack of the wizard's type step thread, matched below to tell whether
        // that thread is still running.
        String[] steps = {"TypeEventFragment", "TypeLocationFragment", "OpportunityTypeFragment", "ShopTypeFragment"};
        Class<?>[] wizards = {AddEventActivity.class, AddLocationActivity.class, AddOpportunityActivity.class, AddOnlineShopActivity.class};
        for (int i = 0; i < labels.length; i++) {
            // Points the type link at port 1 on the loopback address, where the connection fails.
            list.getSharedPreferences("app_informations", 0).edit().putString(links[i], "http://127.0.0.1:1/" + links[i]).commit();
            // The threads alive before the wizard opens, so only threads started since then are
            // checked below.
            java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
            int toasts = ShadowToast.shownToastCount();
            Activity add = add(labels[i], wizards[i].asSubclass(Activity.class));
            // Waits for both the new toast and the loader being hidden.
            Loopers.idleMainUntil(() -> ShadowToast.shownToastCount() > toasts && !add.findViewById(R.id.loading).isShown(), WAIT);
            assertEquals(list.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            // The type spinner stays disabled, so the step can't be passed without types.
            assertFalse(add.findViewById(R.id.type).isEnabled());
            String step = steps[i];
            // Passes only when no thread started since the snapshot has the step's name in its
            // stack, meaning no timer is left to open a timeout dialog.
            Loopers.idleMainUntil(() -> Thread.getAllStackTraces().entrySet().stream()
                    .noneMatch(t -> !before.contains(t.getKey()) && java.util.Arrays.toString(t.getValue()).contains(step)), WAIT);
        }
    }

    /** The phone turned while a wizard's upload is out: the reply for the marker step that has gone is dropped. */
    @Test
    public void turningThePhoneWhileAWizardUploadsDropsTheLateReply() throws Exception {
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        list.findViewById(R.id.fab_add).performClick();
        clickText(list.findViewById(R.id.add_layout), list.getString(R.string.add_opportunity));
        // A controller again, so the wizard can be recreated while its upload is out.
        ActivityController<AddOpportunityActivity> wizard = Robolectric.buildActivity(AddOpportunityActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        AddOpportunityActivity add = wizard.get();
        opportunityUpToItsMarker(add, "Cook wanted");
        // The marker step's finish with no icon starts the upload.
        add.findViewById(R.id.finish).performClick();
        Loopers.idleMainUntil(() -> add.findViewById(R.id.uploading).isShown(), WAIT);
        // Turns the phone after the uploading view is shown, so the reply arrives for the marker
        // step that has gone.
        wizard.recreate();
        // Polls the list call up to 100 times, 50 ms apart, so about five seconds, until the
        // opportunity is stored.
        for (int n = 0; n < 100 && api.call("load_opportunities_list_", "user_id", String.valueOf(me), "country", "Cameroon", "start_id", "0").length() == 0; n++)
            Thread.sleep(50);
        Thread.sleep(200);                                         // the reply, after the store
        Loopers.idleMainUntil(() -> true, 50);
        // Exactly one opportunity, so the rebuilt screen did not upload it a second time.
        assertEquals(1, api.call("load_opportunities_list_", "user_id", String.valueOf(me), "country", "Cameroon", "start_id", "0").length());
    }

    /** A place's upload with its own marker that loses its connection gives the marker step back; sent again, the place is added. */
    @Test
    public void aPlacesUploadThatLosesItsConnectionGivesTheScreenBack() throws Exception {
        MediaStoreStandIn.photo("Pictures", "logo.jpg", 32, 32);
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddLocationActivity add = add(R.string.add_location, AddLocationActivity.class);
        chooseType(add);
        next(add, R.id.description, "Grilled fish by the sea");
        next(add, R.id.service_product, "Fish, drinks");
        // No media, so continue goes straight to the position step.
        click(add, R.id.continu);                                   // no media
        click(add, R.id.select_other_position);
        Spinner countries = add.findViewById(R.id.country);
        Loopers.idleMainUntil(() -> countries.isEnabled() && countries.getCount() > 1, WAIT);
        next(add, R.id.locality, "Kribi");
        // No days are checked, so no business hours are stored.
        click(add, R.id.continu);                                   // no business hours
        next(add, R.id.name, "Chez Mama");
        contactTelephone(add, "600000000");
        click(add, R.id.finish);
        // The marker step's customize path, with a picture chosen for the icon.
        click(add, R.id.customize);
        click(add, R.id.select_image);
        pickPhoto(add, 0);
        // Keeps the real add_location_ link, to be put back after the failed attempt.
        String link = list.getSharedPreferences("app_informations", 0).getString("add_location_", "");
        // The next upload goes to port 1 on the loopback address, where the connection fails.
        list.getSharedPreferences("app_informations", 0).edit().putString("add_location_", "http://127.0.0.1:1/add_location_").commit();
        click(add, R.id.finish);
        // The finish button shown and enabled again means the marker step has been given back.
        Loopers.idleMainUntil(() -> add.findViewById(R.id.finish).isShown() && add.findViewById(R.id.finish).isEnabled(), WAIT);
        assertEquals(add.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // With the link restored, the same finish sends the place again and this time it is
        // stored.
        list.getSharedPreferences("app_informations", 0).edit().putString("add_location_", link).commit();
        click(add, R.id.finish);
        Loopers.idleMainUntil(add::isFinishing, WAIT);
        assertEquals("Chez Mama", stored("load_places_list_").getString("name"));
    }

    @Test
    public void anOpportunityAddedAfterOneAtMyPlaceIsNotThePlaces() throws Exception {
        LocationDetails details = myPlace();
        opportunityWizard(organize(details, "Add an opportunity", AddOpportunityActivity.class), "Waiter wanted", false);
        opportunityWizard(add(R.string.add_opportunity, AddOpportunityActivity.class), "Cook wanted", false);

        // As with events, the second opportunity comes from the main list's add menu and must not
        // carry the place's id.
        JSONArray opportunities = api.call("load_opportunities_list_", "user_id", String.valueOf(me), "country", "Cameroon", "start_id", "0");
        JSONObject cook = null;
        for (int i = 0; i < opportunities.length(); i++) if (opportunities.getJSONObject(i).getString("name").equals("Cook wanted")) cook = opportunities.getJSONObject(i);
        assertEquals(0, cook.getInt("id_of_place_adder"));
    }

    // ------------------------------------------------------------------ the wizards

    /** The event wizard after its caller: a type, the name, today, no end, a description, a photo or none, my position. */
    private static void eventWizard(AddEventActivity add, String name, boolean photo) throws InterruptedException {
        // eventWizard expects the wizard to be on its type step; each step below ends with
        // continue, except the last, which ends with finish.
        chooseType(add);
        next(add, R.id.name, name);
        click(add, R.id.continu);                                   // start date: today
        // Continue on the start date step keeps today's date.
        assertFalse(add.findViewById(R.id.end_date).isEnabled());   // until "definite" is chosen
        ((RadioButton) add.findViewById(R.id.undefinite)).setChecked(true);
        click(add, R.id.continu);
        next(add, R.id.description, "Live music all night");
        if (photo) {
            click(add, R.id.add_main_media);
            pickPhoto(add, 0);
        }
        click(add, R.id.continu);
        // The current position, followed by LocationComplementActivity, where only the place name
        // is typed.
        click(add, R.id.select_current_position);
        LocationComplementActivity complement = follow(add, LocationComplementActivity.class);
        ((EditText) complement.findViewById(R.id.name_of_place)).setText("Akwa");
        click(complement, R.id.continu);
        // The complement's result is handed back before the contact step, so the wizard has the
        // place name when it finishes.
        returnResult(add, complement);
        contactEmail(add, "me@example.org");
        // Finish on the contact step uploads the event; this wizard has no marker step.
        click(add, R.id.finish);
        Loopers.idleMainUntil(add::isFinishing, WAIT);
    }

    /** The opportunity wizard after its caller: no media, my position, a web site, then the marker step with or without a picture. */
    private static void opportunityWizard(AddOpportunityActivity add, String name, boolean icon) throws InterruptedException {
        opportunityUpToItsMarker(add, name);
        if (icon) {
            click(add, R.id.customize);
            assertFalse(add.findViewById(R.id.map_view).isShown());  // the overview waits for a picture
            click(add, R.id.select_image);
            pickPhoto(add, 0);
        }
        // The finish on the marker step, with or without the picture.
        click(add, R.id.finish);
        Loopers.idleMainUntil(add::isFinishing, WAIT);
    }

    /** The opportunity wizard after its caller, up to its marker step: no media, my position, a web site. */
    private static void opportunityUpToItsMarker(AddOpportunityActivity add, String name) throws InterruptedException {
        chooseType(add);
        next(add, R.id.name, name);
        next(add, R.id.description, "Full time, evenings");
        click(add, R.id.continu);                                   // no media
        click(add, R.id.select_current_position);
        // Another LocationComplementActivity, from the opportunity package; nothing is typed
        // before it continues.
        Activity complement = follow(add, belvitra.localizer.fragments.fragments_opportunity.LocationComplementActivity.class);
        click(complement, R.id.continu);
        returnResult(add, complement);
        contactWebSite(add, "www.example.org");
        // This finish is on the contact step and leads to the marker step, where the caller
        // presses finish again.
        click(add, R.id.finish);
    }

    /** The online shop wizard after its caller: an icon cropped from a picture or none, the first country offered, an e-mail. */
    private static void shopWizard(AddOnlineShopActivity add, String name, boolean icon) throws InterruptedException {
        chooseType(add);
        if (icon) {
            // The icon is picked on the type step, after chooseType has already pressed continue,
            // and is then cropped in CropIconActivity.
            click(add, R.id.select_image);
            pickPhoto(add, 0);
            CropIconActivity crop = follow(add, CropIconActivity.class);
            click(crop, R.id.accept);
            // The crop screen finishes after accept; only then is its result handed back.
            Loopers.idleMainUntil(crop::isFinishing, WAIT);
            returnResult(add, crop);
        }
        click(add, R.id.continu);
        next(add, R.id.name, name);
        next(add, R.id.description, "Fabrics from Douala");
        Spinner countries = add.findViewById(R.id.countries_list);
        Loopers.idleMainUntil(() -> countries.isEnabled() && countries.getCount() > 1, WAIT);
        // Index 1: the first country after the spinner's first entry.
        countries.setSelection(1);
        click(add, R.id.continu);
        contactEmail(add, "shop@example.org");
        click(add, R.id.finish);
        Loopers.idleMainUntil(add::isFinishing, WAIT);
    }

    // ------------------------------------------------------------------ helpers

    /** My place, added before, opened from the main list's places tab: its details screen, for its owner. */
    private LocationDetails myPlace() throws Exception {
        // Seeds the place directly through the api object, without the wizard, at the same
        // coordinates that position sets.
        api.put("add_location_", "user_id", String.valueOf(me), "type", "Hotel", "name", "Hotel Bel Air", "description", "Rooms",
                "country_en", "Cameroon", "location_latitude", "4.05", "location_longitude", "9.7");
        // stored asserts a single place, so myPlace must run before any other place is added in a
        // test.
        placeId = stored("load_places_list_").getInt("id");
        // The list is opened after seeding, so the places tab loads the new place.
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        list.findViewById(R.id.see_places).performClick();
        RecyclerView places = list.findViewById(R.id.place_recycler_view);
        // Waits until the places list shows its one row, then opens it.
        Loopers.idleMainUntil(() -> places.getChildCount() == 1, WAIT);
        places.getChildAt(0).performClick();
        LocationDetails details = follow(list, LocationDetails.class);
        // The organize button, shown for the place's owner, is what the tests use next.
        Loopers.idleMainUntil(() -> Screens.texts(details.getWindow().getDecorView()).contains("Hotel Bel Air") && details.findViewById(R.id.organize).isShown(), WAIT);
        return details;
    }

    /** My online shop, added before, opened from the main list's shops tab, with its owner menu's "add a product" chosen. */
    private OnlineShopDetailsActivity myShop() throws Exception {
        // Seeds the shop directly through the api object, then opens it as its owner.
        api.put("add_online_shop_", "user_id", String.valueOf(me), "type", "Clothing", "name", "Wax Shop", "description", "Fabrics", "country", "Cameroon");
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        list.findViewById(R.id.see_online_shops).performClick();
        RecyclerView shops = list.findViewById(R.id.online_shop_recycler_view);
        Loopers.idleMainUntil(() -> shops.getChildCount() == 1, WAIT);
        shops.getChildAt(0).performClick();
        // Opening the row starts OnlineShopDetails, which in turn starts
        // OnlineShopDetailsActivity.
        OnlineShopDetailsActivity shop = follow(follow(list, OnlineShopDetails.class), OnlineShopDetailsActivity.class);
        Loopers.idleMainUntil(() -> shop.findViewById(R.id.edit_online_shop).isShown(), WAIT);
        click(shop, R.id.edit_online_shop);
        // The edit dialog's add_product item; the caller follows to AddProductActivity.
        Screens.latestDialog().findViewById(R.id.add_product).performClick();
        return shop;
    }

    /** An item of the place's "organize" menu, and the screen that it opens. */
    private static <T extends Activity> T organize(LocationDetails details, String item, Class<T> next) throws InterruptedException {
        // Chooses the item and then follows to the screen of the given class that it started.
        organize(details, item);
        return follow(details, next);
    }

    /**
     * Opens the place's organize menu and clicks every entry whose text equals item; with no match
     * nothing is clicked and the follow after it fails.
     */
    private static void organize(LocationDetails details, String item) throws InterruptedException {
        click(details, R.id.organize);
        // The menu's ListView is found in the top window, not in the details screen's own views.
        ListView menu = Screens.find(Screens.topWindow(), ListView.class);
        // The menu is clicked through performItemClick with no view, and with the position as both
        // the position and the id.
        for (int i = 0; i < menu.getCount(); i++) if (menu.getAdapter().getItem(i).toString().equals(item)) menu.performItemClick(null, i, i);
    }

    /** A media file as the stand-in stored it. */
    private byte[] media(String file) throws Exception {
        // Reads the whole file from the api object's media path, so two uploads can be compared
        // byte for byte.
        try (java.io.InputStream in = new java.net.URL(api.base + "/media/get_video_/" + file).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The one element of the list call's answer for Cameroon. */
    private JSONObject stored(String listCall) throws Exception {
        // The list call is made for me and Cameroon, starting at id 0.
        JSONArray all = api.call(listCall, "user_id", String.valueOf(me), "country", "Cameroon", "start_id", "0");
        assertEquals(1, all.length());
        return all.getJSONObject(0);
    }

    /** A 65-second video in the phone's Movies folder, with what the media player and the frame reader tell of it. */
    private static String clip(String name) throws IOException {
        // Adds the video file and keeps its path as the key for the metadata below.
        String clip = MediaStoreStandIn.video("Movies", name);
        // Every source gets a 65000 ms duration from the media player, which lets
        // MediaPlayer.create return a player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        String[][] metadata = {{"18", "32"}, {"19", "24"}, {"9", "65000"}};          // width, height, duration (ms)
        // Each pair is a key number and its value, registered for this clip's path.
        for (String[] m : metadata) ShadowMediaMetadataRetriever.addMetadata(clip, Integer.parseInt(m[0]), m[1]);
        // The frame is at 32,500,000 microseconds, which is 32.5 s, half of the 65-second clip.
        ShadowMediaMetadataRetriever.addFrame(clip, 32_500_000L, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        return clip;
    }

    /** The phone's position (the location stand-in) and what the geocoder answers for it. */
    private static void position(double latitude, double longitude, String country, String french) {
        Context app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The time is the current one, so the simulated location is stamped as new.
        here.setTime(System.currentTimeMillis());
        // Hands the location to the shadow LocationManager, so the app reads it as the phone's
        // position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        GeocoderStandIn.english = country;
        GeocoderStandIn.french = french;
    }

    /**
     * Opens the main list's add menu, clicks the label's text and follows to the wizard of the
     * given class.
     */
    private <T extends Activity> T add(int label, Class<T> wizard) throws InterruptedException {
        list.findViewById(R.id.fab_add).performClick();
        clickText(list.findViewById(R.id.add_layout), list.getString(label));
        return follow(list, wizard);
    }

    /** A wizard from the add menu, turned before the main looper has run: its first type step is gone, its request still out. */
    private Activity turnedWhileLoading(int label) throws Exception {
        // Like add, but the started wizard is built by hand.
        list.findViewById(R.id.fab_add).performClick();
        clickText(list.findViewById(R.id.add_layout), list.getString(label));
        Intent next = shadowOf(list).getNextStartedActivity();
        // The class comes from the started intent; each lifecycle step is called by hand and the
        // screen is recreated without draining the main looper in between, so the first instance's
        // type request is still out.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create().start().postCreate(null).resume().recreate().get();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> next) throws InterruptedException {
        // Screens.follow gives the started screen of the given class, then the 50 ms drain runs
        // its first posted work.
        T started = Screens.follow(from, next);
        Loopers.idleMainUntil(() -> true, 50);
        return started;
    }

    /** Hands a finished screen's result back to the one that started it. */
    private static void returnResult(Activity from, Activity finished) throws InterruptedException {
        // The finished screen's own intent stands as the request, and its result code and data are
        // delivered to the screen that started it.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Drains the main looper, so the caller has handled the result before the test goes on.
        Loopers.idleMainUntil(() -> true, 50);
    }

    private static void click(Activity a, int id) throws InterruptedException {
        // Waits up to WAIT for the view to be enabled, since many buttons stay disabled until
        // their data has loaded.
        View v = a.findViewById(id);
        Loopers.idleMainUntil(v::isEnabled, WAIT);
        v.performClick();
        Loopers.idleMainUntil(() -> true, 50);
    }

    private static void next(Activity a, int field, String text) throws InterruptedException {
        ((EditText) a.findViewById(field)).setText(text);
        // Every step filled through next ends with the shared continue button.
        click(a, R.id.continu);
    }

    private static void clickText(View root, String text) {
        // Walks the view tree depth first and clicks every TextView whose text equals text; after
        // a match, sibling views are still searched.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) { root.performClick(); return; }
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
    }

    /** The type step: waits for the type list and picks its first type. */
    private static void chooseType(Activity a) throws InterruptedException {
        // The spinner must be enabled and hold more than one entry; the entry at index 1 is chosen
        // and the step is left with continue.
        Spinner types = a.findViewById(R.id.type);
        Loopers.idleMainUntil(() -> types.isEnabled() && types.getCount() > 1, WAIT);
        types.setSelection(1);
        click(a, R.id.continu);
    }

    /** In the gallery that the screen opened: the first folder, then its picture at the given place. */
    private static void pickPhoto(Activity from, int index) throws InterruptedException {
        pick(from, false, index);
    }

    /** In the gallery's picture or video tab: the first folder, then the file at the given place. */
    private static void pick(Activity from, boolean video, int index) throws InterruptedException {
        // The gallery that the screen started; tab 1 is its video tab.
        GalleryActivity gallery = follow(from, GalleryActivity.class);
        if (video) ((TabHost) gallery.findViewById(R.id.tabhost)).setCurrentTab(1);
        GridView grid = gallery.findViewById(video ? R.id.fragment_video : R.id.fragment_photo).findViewById(R.id.gridView);
        // Clicking item 0 of the grid opens the first folder.
        grid.performItemClick(null, 0, 0);
        // The item view is built from the adapter for the given index, and its image is clicked to
        // pick that file.
        grid.getAdapter().getView(index, null, grid).findViewById(R.id.image).performClick();
        // The gallery finishes after a pick; only then is its result handed back.
        Loopers.idleMainUntil(gallery::isFinishing, WAIT);
        returnResult(from, gallery);
    }

    /** In the gallery: the first folder, a long press on each picture at the given places, then the pick button. */
    private static void pickPhotos(Activity from, int... indexes) throws InterruptedException {
        // Like pick, but several photos are selected by long press and confirmed with the photo
        // tab's add button.
        GalleryActivity gallery = follow(from, GalleryActivity.class);
        View photos = gallery.findViewById(R.id.fragment_photo);
        GridView grid = photos.findViewById(R.id.gridView);
        grid.performItemClick(null, 0, 0);
        for (int i : indexes) grid.getAdapter().getView(i, null, grid).findViewById(R.id.image).performLongClick();
        // The add button shows once at least one photo is selected.
        Loopers.idleMainUntil(() -> photos.findViewById(R.id.fab_add).getVisibility() == View.VISIBLE, WAIT);
        photos.findViewById(R.id.fab_add).performClick();
        Loopers.idleMainUntil(gallery::isFinishing, WAIT);
        returnResult(from, gallery);
    }

    private static void contactTelephone(Activity a, String number) throws InterruptedException {
        // line1 opens the telephone dialog; the latest dialog holds the field and its confirm
        // button.
        click(a, R.id.line1);
        ((EditText) Screens.latestDialog().findViewById(R.id.telephone)).setText(number);
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
    }

    private static void contactWebSite(Activity a, String site) throws InterruptedException {
        // line3 opens the web site dialog.
        click(a, R.id.line3);
        ((EditText) Screens.latestDialog().findViewById(R.id.web_site)).setText(site);
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
    }

    private static void contactEmail(Activity a, String email) throws InterruptedException {
        // line2 opens the e-mail dialog.
        click(a, R.id.line2);
        ((EditText) Screens.latestDialog().findViewById(R.id.email)).setText(email);
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
    }
}
