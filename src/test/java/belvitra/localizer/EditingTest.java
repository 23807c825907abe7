package belvitra.localizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_place.LocationComplementActivity;
import belvitra.localizer.fragments.fragments_small_ad.fragments_edit_small_ad.EditTalvaTecActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.CustomMarkerActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditBusinessHoursActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditCountryActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditImageActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditLocationActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditPlaceActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditServiceProductActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The owner's editing jobs, from the details screen of an element the test added, to the change shown there. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    private static final long WAIT = 30000;
    private ApiStandIn api;
    private int owner, placeId;
    private ViewListActivityNew list;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        owner = api.signedUpUser(1, "owner@example.org", "password1", "Owner");
        api.putFiles("add_location_", new String[]{"user_id", String.valueOf(owner), "type", "Restaurant", "name", "Chez Mama", "description", "Grilled fish",
                "full_description", "Grilled fish by the sea", "service_product", "Fish, plantain", "business_hours", "always_open",
                "location_latitude", "3.86", "location_longitude", "11.52", "country_en", "Cameroon", "locality_en", "Yaounde", "telephone", "+237600000000;"},
                "main_media", PlaceTest.jpeg());
        placeId = api.call("load_places_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void editsThePlaceInfo() throws Exception {
        LocationDetails place = openPlace();
        EditPlaceActivity edit = placeEditor(place, R.id.edit, EditPlaceActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        ((EditText) edit.findViewById(R.id.name)).setText("Chez Mama Grill");
        edit.findViewById(R.id.finish).performClick();
        backWithResult(place, edit);
        Loopers.idleMainUntil(() -> "Chez Mama Grill".contentEquals(text(place, R.id.name)), WAIT);
        assertEquals("Restaurant", info().getString("type"));
    }

    @Test
    public void placeInfoNeedsAShortDescription() throws Exception {
        EditPlaceActivity edit = placeEditor(openPlace(), R.id.edit, EditPlaceActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        ((EditText) edit.findViewById(R.id.description)).setText(" ");
        edit.findViewById(R.id.finish).performClick();
        assertEquals("Enter a description", String.valueOf(((EditText) edit.findViewById(R.id.description)).getError()));
        assertEquals("Grilled fish", info().getString("description"));
    }

    @Test
    public void editsThePlaceServices() throws Exception {
        LocationDetails place = openPlace();
        EditServiceProductActivity edit = placeEditor(place, R.id.edit_service_product, EditServiceProductActivity.class);
        ((EditText) edit.findViewById(R.id.service_product)).setText("Fish, plantain, palm wine");
        edit.findViewById(R.id.finish).performClick();
        backWithResult(place, edit);
        Loopers.idleMainUntil(() -> Screens.describe(place).contains("Fish, plantain, palm wine"), WAIT);
    }

    @Test
    public void setsTheBusinessDaysAndHours() throws Exception {
        LocationDetails place = openPlace();
        EditBusinessHoursActivity edit = placeEditor(place, R.id.change_business_hours, EditBusinessHoursActivity.class);
        ((CheckBox) edit.findViewById(R.id.mondays)).setChecked(true);
        View picker = Screens.latestDialog().getWindow().getDecorView();
        ((TimePicker) picker.findViewById(R.id.start_time)).setHour(9);
        ((TimePicker) picker.findViewById(R.id.start_time)).setMinute(0);
        ((TimePicker) picker.findViewById(R.id.end_time)).setHour(17);
        ((TimePicker) picker.findViewById(R.id.end_time)).setMinute(30);
        picker.findViewById(R.id.ok).performClick();
        ((CheckBox) edit.findViewById(R.id.tuesday)).setChecked(true);
        edit.findViewById(R.id.finish).performClick();
        backWithResult(place, edit);
        Loopers.idleMainUntil(() -> "Monday-Tuesday 09:00 am - 5:30 pm".contentEquals(text(place, R.id.business_hour)), WAIT);
        assertEquals("1/09:00 - 17:30,#2/09:00 - 17:30,", info().getString("business_hours"));
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void movesThePlaceToMyCurrentPosition() throws Exception {
        LocationDetails place = openPlace();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(4.05);
        here.setLongitude(9.7);
        shadowOf((LocationManager) place.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        EditLocationActivity edit = placeEditor(place, R.id.change_location, EditLocationActivity.class);
        edit.findViewById(R.id.select_current_position).performClick();
        backWithResult(place, edit);
        LocationComplementActivity complement = Screens.follow(place, LocationComplementActivity.class);
        ((EditText) complement.findViewById(R.id.name_of_place)).setText("Akwa");
        complement.findViewById(R.id.continu).performClick();
        backWithResult(place, complement);
        Loopers.idleMainUntil(() -> "Akwa".contentEquals(text(place, R.id.locality)), WAIT);
        assertEquals("4.05/9.7", info().getString("location"));
    }

    @Test
    public void setsThePlaceLocalityByHand() throws Exception {
        LocationDetails place = openPlace();
        EditLocationActivity location = placeEditor(place, R.id.change_location, EditLocationActivity.class);
        EditCountryActivity edit = localityEditor(location);
        ((EditText) edit.findViewById(R.id.locality)).setText("Bastos");
        edit.findViewById(R.id.finish).performClick();
        backWithResult(location, edit);
        backWithResult(place, location);
        Loopers.idleMainUntil(() -> "Bastos".contentEquals(text(place, R.id.locality)), WAIT);
    }

    @Test
    public void theLocalityIsRequired() throws Exception {
        EditCountryActivity edit = localityEditor(placeEditor(openPlace(), R.id.change_location, EditLocationActivity.class));
        edit.findViewById(R.id.finish).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.type_error).getVisibility());
    }

    @Test
    public void aPlaceStaysInItsCountry() throws Exception {
        EditCountryActivity edit = localityEditor(placeEditor(openPlace(), R.id.change_location, EditLocationActivity.class));
        ((Spinner) edit.findViewById(R.id.country)).setSelection(1);
        ((EditText) edit.findViewById(R.id.locality)).setText("Paris");
        edit.findViewById(R.id.finish).performClick();
        Loopers.idleMainUntil(() -> "The change could not be saved".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        assertEquals("Yaounde", info().getString("locality"));
    }

    @Test
    public void changesThePlaceMainPhoto() throws Exception {
        LocationDetails place = openPlace();
        String before = info().getString("main_media");
        EditImageActivity edit = placeEditor(place, R.id.edit_main_image, EditImageActivity.class);
        pick(edit, R.id.add_image, new Intent().putExtra("type", "photo").putExtra("path", picture()));
        edit.findViewById(R.id.continu).performClick();
        backWithResult(place, edit);
        assertNotEquals(before, info().getString("main_media"));
    }

    @Test
    public void addsMoreImagesToThePlace() throws Exception {
        LocationDetails place = openPlace();
        EditImageActivity edit = placeEditor(place, R.id.add_more_image, EditImageActivity.class);
        pick(edit, R.id.add_image, new Intent().putExtra("selection_type", "unique_selection").putExtra("path", picture()));
        edit.findViewById(R.id.continu).performClick();
        backWithResult(place, edit);
        Loopers.idleMainUntil(() -> ((ViewGroup) place.findViewById(R.id.other_photo_layout)).getChildCount() == 1, WAIT);
    }

    @Test
    public void customizesThePlaceMarker() throws Exception {
        CustomMarkerActivity edit = placeEditor(openPlace(), R.id.customize_marker, CustomMarkerActivity.class);
        pick(edit, R.id.select_image, new Intent().putExtra("path", picture()));
        edit.findViewById(R.id.finish).performClick();
        Loopers.idleMainUntil(edit::isFinishing, WAIT);
        assertNotEquals("", api.call("load_places_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getString("map_icon"));
    }

    @Test
    public void editsMySmallAdFromItsRowAndTheListReloads() throws Exception {
        EditTalvaTecActivity edit = smallAdEditor();
        ((EditText) edit.findViewById(R.id.description)).setText("Old sofa, two seats");
        edit.findViewById(R.id.publish).performClick();
        Loopers.idleMainUntil(edit::isFinishing, WAIT);
        Loopers.idleMainUntil(() -> Screens.texts(list.findViewById(R.id.small_ad_recycler_view)).contains("Old sofa, two seats"), WAIT);
    }

    @Test
    public void aSmallAdNeedsATelephone() throws Exception {
        EditTalvaTecActivity edit = smallAdEditor();
        ((EditText) edit.findViewById(R.id.telephone_number)).setText("");
        edit.findViewById(R.id.publish).performClick();
        assertEquals("Add at least one way to contact you", String.valueOf(((EditText) edit.findViewById(R.id.telephone_number)).getError()));
        assertFalse(edit.isFinishing());
    }

    /** The place's row on the main list, tapped by its owner, up to its details shown. */
    private LocationDetails openPlace() throws Exception {
        list = api.openList(owner, 1, "Cameroon", "owner@example.org", true);
        list.findViewById(R.id.see_places).performClick();
        RecyclerView rows = list.findViewById(R.id.place_recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() > 0, WAIT);
        rows.getChildAt(0).performClick();
        LocationDetails place = Screens.follow(list, LocationDetails.class);
        Loopers.idleMainUntil(() -> "Chez Mama".contentEquals(text(place, R.id.name)), WAIT);
        return place;
    }

    /** "Edit" in the row menu of my small ad on the main list, up to the editor. */
    private EditTalvaTecActivity smallAdEditor() throws Exception {
        api.put("add_small_ad_", "user_id", String.valueOf(owner), "type", "sale_ad", "description", "Old sofa", "telephone", "+237600000001");
        list = api.openList(owner, 1, "Cameroon", "owner@example.org", true);
        list.findViewById(R.id.see_small_ads).performClick();
        RecyclerView ads = list.findViewById(R.id.small_ad_recycler_view);
        Loopers.idleMainUntil(() -> Screens.texts(ads).contains("Old sofa"), WAIT);
        ads.getChildAt(0).findViewById(R.id.menu_ad).performClick();
        Loopers.idleMainUntil(() -> Screens.texts(Screens.topWindow()).contains("Edit"), WAIT);
        Screens.find(Screens.topWindow(), ListView.class).performItemClick(null, 0, 0);
        return Screens.follow(list, EditTalvaTecActivity.class);
    }

    /** An entry of the place's edit menu, tapped, up to the editor it opens. */
    private static <T extends Activity> T placeEditor(LocationDetails place, int entry, Class<T> editor) {
        place.findViewById(R.id.edit).performClick();
        Screens.latestDialog().findViewById(entry).performClick();
        return Screens.follow(place, editor);
    }

    /** "Other position" on the location editor, up to the country and locality form ready. */
    private static EditCountryActivity localityEditor(EditLocationActivity location) throws InterruptedException {
        location.findViewById(R.id.select_other_position).performClick();
        EditCountryActivity edit = Screens.follow(location, EditCountryActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        return edit;
    }

    /** Taps the button that opens the gallery and hands back what the gallery returns. */
    private static void pick(Activity screen, int button, Intent picked) {
        screen.findViewById(button).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, picked);
    }

    private static String picture() throws Exception {
        File picture = File.createTempFile("picked", ".jpg");
        Files.write(picture.toPath(), PlaceTest.jpeg());
        return picture.getPath();
    }

    /** Waits for the editor to finish and hands its result back to the screen that opened it. */
    private static void backWithResult(Activity caller, Activity editor) throws InterruptedException {
        Loopers.idleMainUntil(editor::isFinishing, WAIT);
        shadowOf(caller).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private JSONObject info() throws Exception {
        return api.call("access_location_info_", "id", String.valueOf(placeId), "user_id", String.valueOf(owner), "locale", "en").getJSONObject(0);
    }

    private static CharSequence text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText();
    }
    /** The platform's geocoding service, which these machines lack: a point lies in the country of the nearest capital. */
    @Implements(Geocoder.class)
    public static class GeocoderStandIn {
        private static final Object[][] CAPITALS = {{3.87, 11.52, "Cameroon", "Cameroun"}, {48.86, 2.35, "France", "France"}};
        private Locale locale;

        @Implementation
        protected void __constructor__(Context context, Locale locale) {
            this.locale = locale;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Object[] nearest = CAPITALS[0];
            for (Object[] c : CAPITALS)
                if (Math.hypot((double) c[0] - latitude, (double) c[1] - longitude) < Math.hypot((double) nearest[0] - latitude, (double) nearest[1] - longitude)) nearest = c;
            Address address = new Address(locale);
            address.setCountryName((String) nearest[locale.getLanguage().equals("fr") ? 3 : 2]);
            return List.of(address);
        }
    }
}
