/*
 * Robolectric tests that drive the owner's edit screens for places, events, opportunities, online
 * shops with their products, and small ads, each against a new api server built for that test.
 * startServer signs up the owner, adds one element of each kind through the api add calls, and
 * reads their ids back from the list calls. Every test reaches its editor the way a user would:
 * main list, then details screen, then an edit-menu entry. Since ShadowActivity records started
 * intents instead of running them, each gallery pick or editor result is fed back with
 * receiveResult. Checks read the screen, and the stored fields that the info calls return; the
 * failure tests rewrite a call address saved in the app_informations preferences so that one send
 * fails.
 */
package belvitra.localizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import com.theartofdev.edmodo.cropper.CropImageView;

import belvitra.localizer.activities.EventDetails;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.OnlineShopDetails;
import belvitra.localizer.activities.OpportunityDetails;
import belvitra.localizer.activities.TalvaTecDetails;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_event.fragments_edit_event.EditDateActivity;
import belvitra.localizer.fragments.fragments_event.fragments_edit_event.EditEventActivity;
import belvitra.localizer.fragments.fragments_online_shop.CropIconActivity;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.AddMoreProductImageActivity;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.EditOnlineShopActivity;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.EditProductActivity;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.ManageOnlineShopCountriesActivity;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.OnlineShopDetailsActivity;
import belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity.EditOpportunityActivity;
import belvitra.localizer.fragments.fragments_place.LocationComplementActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.CustomMarkerActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditBusinessHoursActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditCountryActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditImageActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditLocationActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditPlaceActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditServiceProductActivity;
import belvitra.localizer.fragments.fragments_small_ad.fragments_edit_small_ad.EditTalvaTecActivity;

import static belvitra.localizer.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The owner's editing jobs, from the details screen of an element the test added, to the change shown there. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    /**
     * Limit handed to every Loopers.idleMainUntil call, so all waits in this class share one
     * bound.
     */
    private static final long WAIT = 30000;
    /**
     * Package prefixes for the event and opportunity editors. editorClass loads these by full name
     * because their simple names match the place editors imported above, and two single-type
     * imports of the same simple name cannot live in one file.
     */
    private static final String EDIT_EVENT = "belvitra.localizer.fragments.fragments_event.", EDIT_OPPORTUNITY = "belvitra.localizer.fragments.fragments_opportunity.";
    /**
     * Built again in startServer and stopped in stopServer, so each test works with its own api
     * instance and its own seeded data.
     */
    private ApiStandIn api;
    /**
     * Ids captured in startServer: owner from signup, the others from row 0 of each list call;
     * stored() and the element checks depend on them.
     */
    private int owner, placeId, eventId, opportunityId, shopId;
    /**
     * Main list screen last opened by open, smallAdEditor or the small-ad screen test; the
     * small-ad tests read their reloaded rows from it after the editor closes.
     */
    private ViewListActivityNew list;

    /**
     * Runs before each test, so every test starts with exactly one place, event, opportunity, shop
     * and product, all owned by the same account.
     */
    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        // The returned id is the user_id sent with every seeded element below, which makes this
        // account their owner.
        owner = api.signedUpUser(1, "owner@example.org", "password1", "Owner");
        String o = String.valueOf(owner);
        // Fields are passed as name and value pairs in one flat array, followed by file parts; the
        // trailing semicolon on telephone is part of the stored value, and
        // placeInfoThatFailsToSendCanBeSentAgain checks that it is still exactly this after a
        // failed try and a retry.
        api.putFiles("add_location_", new String[]{"user_id", o, "type", "Restaurant", "name", "Chez Mama", "description", "Grilled fish",
                "full_description", "Grilled fish by the sea", "service_product", "Fish, plantain", "business_hours", "always_open",
                "location_latitude", "3.86", "location_longitude", "11.52", "country_en", "Cameroon", "locality_en", "Yaounde", "telephone", "+237600000000;"},
                "main_media", ApiStandIn.jpeg());
        // The event gets one more_image0 besides its main media, so after addsMoreImagesToTheEvent
        // adds one, the details screen is expected to show 2 extra photos, against 1 for the
        // place, which has none seeded.
        api.putFiles("add_event_", new String[]{"user_id", o, "type", "Concert", "name", "Jazz night", "description", "Live jazz", "start_date", "2027-03-01 20:00:00",
                "end_date", "2027-03-01 23:30:00", "location_latitude", "3.86", "location_longitude", "11.52", "country_en", "Cameroon", "locality_en", "Yaounde",
                "telephone", "+237600000000;"}, "main_media", ApiStandIn.jpeg(), "more_image0", ApiStandIn.jpeg());
        // Same shape as the event: one extra image now, so addsMoreImagesToTheOpportunity expects
        // 2 after its upload.
        api.putFiles("add_opportunity_", new String[]{"user_id", o, "type", "Job", "name", "Cook wanted", "description", "Full time", "location_latitude", "3.86",
                "location_longitude", "11.52", "country_en", "Cameroon", "locality_en", "Yaounde", "email", "jobs@example.org;"}, "main_media", ApiStandIn.jpeg(), "more_image0", ApiStandIn.jpeg());
        // The country value holds two countries joined by the #-/-# separator; aShopNeedsACountry
        // turns it back into a comma list to check that a refused edit left both in place.
        api.putFiles("add_online_shop_", new String[]{"user_id", o, "type_of_added_online_shop", "simple_online_shop", "type", "Clothing", "name", "Wax Shop",
                "description", "African fabrics", "country", "Cameroon#-/-#France", "telephone", "+237600000000;"}, "main_media", ApiStandIn.jpeg());
        // The shop id has to be read before the product is added, because the product call names
        // its shop through the id field; that is why this id is read first, out of step with the
        // others.
        shopId = firstId("load_online_shops_list_");
        // Two product images are seeded, so addsMoreImagesToAProduct waits for the image counter
        // to read 3. The price 5000 is the old price that editsAProductOfMyShop still expects
        // beside the new one.
        api.putFiles("add_product_", new String[]{"id", String.valueOf(shopId), "user_id", o, "name", "Wax fabric", "description", "6 yards of cotton wax",
                "price", "5000", "currency", "XAF"}, "product_image0", ApiStandIn.jpeg(), "product_image1", ApiStandIn.jpeg());
        // Each list call returns only the single element seeded for this test, so row 0 is that
        // element.
        placeId = firstId("load_places_list_");
        eventId = firstId("load_events_list_");
        opportunityId = firstId("load_opportunities_list_");
    }

    /**
     * Runs after every test, passed or failed, so the server of one test is gone before the next
     * startServer.
     */
    @After
    public void stopServer() {
        api.stop();
    }

    // ------------------------------------------------------------------ places

    @Test
    public void editsThePlaceInfo() throws Exception {
        // Opened before the editor so the details screen exists to receive the editor's result and
        // reload.
        LocationDetails place = openPlace();
        // Holding this lock keeps the place-types answer from arriving, so the form is caught
        // while it still waits for it.
        api.server.typesHeld.lock();
        EditPlaceActivity edit = editor(place, R.id.edit, EditPlaceActivity.class);
        // Kept in a variable because the same view is checked both while the types are held and
        // after they arrive.
        View finish = edit.findViewById(R.id.finish);
        // the form waits for the place types: Finish starts disabled, and a tap on it does nothing
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) finish.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        // Runs the main-thread work queued by the touch, so any click handler would have run
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(finish.isEnabled());
        // No error on the description shows the tap never reached validation; a disabled look
        // alone would not prove that.
        assertNull(((EditText) edit.findViewById(R.id.description)).getError());
        // Releasing the lock lets the types answer arrive, which is what enables Finish.
        api.server.typesHeld.unlock();
        Loopers.idleMainUntil(finish::isEnabled, WAIT);
        ((EditText) edit.findViewById(R.id.name)).setText("Chez Mama Grill");
        edit.findViewById(R.id.finish).performClick();
        // The editor's result goes to the details screen, which then reloads and shows the new
        // name.
        backWithResult(place, edit);
        Loopers.idleMainUntil(() -> "Chez Mama Grill".contentEquals(text(place, R.id.name)), WAIT);
        // The type was never touched, so the stored value must still be the seeded one: the edit
        // sends the loaded type back unchanged.
        assertEquals("Restaurant", stored("access_location_info_", placeId, "type"));
    }

    @Test
    public void placeInfoNeedsAShortDescription() throws Exception {
        // Waiting for Finish to turn on means the form has finished loading before a field is
        // changed.
        EditPlaceActivity edit = editor(openPlace(), R.id.edit, EditPlaceActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        ((EditText) edit.findViewById(R.id.description)).setText(" ");
        edit.findViewById(R.id.finish).performClick();
        assertEquals("Enter a description", String.valueOf(((EditText) edit.findViewById(R.id.description)).getError()));
        // The stored description is still the seeded one, so the refused form sent nothing.
        assertEquals("Grilled fish", stored("access_location_info_", placeId, "description"));
    }

    @Test
    public void placeInfoThatFailsToSendCanBeSentAgain() throws Exception {
        EditPlaceActivity edit = editor(openPlace(), R.id.edit, EditPlaceActivity.class);
        View finish = edit.findViewById(R.id.finish);
        Loopers.idleMainUntil(finish::isEnabled, WAIT);
        // The shadowed ConnectivityManager lets the network be switched off and back on without
        // touching the server.
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the press below takes the editor's no-connection path and never
        // reaches the server.
        shadowOf(network).setActiveNetworkInfo(null);
        finish.performClick();
        assertTrue(finish.isEnabled());                                   // offline: the timeout notice, and Finish again
        shadowOf(network).setActiveNetworkInfo(online);
        // The real call address is saved here so it can be put back before the last try.
        String link = edit.getSharedPreferences("app_informations", 0).getString("edit_location_", "");
        // The editor reads its call address from these preferences when it sends, so rewriting it
        // makes only the next try fail while the form stays open.
        edit.getSharedPreferences("app_informations", 0).edit().putString("edit_location_", api.base + "/no_such_call_").commit();
        finish.performClick();
        // Waiting for the failure toast ensures the checks below run after the failure has been
        // handled.
        Loopers.idleMainUntil(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        assertTrue(finish.isEnabled());
        // The loading view must be gone as well, or the form would still look busy after the
        // failure.
        assertEquals(View.GONE, edit.findViewById(R.id.loading).getVisibility());
        // Restoring the real address lets the third press reach the server.
        edit.getSharedPreferences("app_informations", 0).edit().putString("edit_location_", link).commit();
        ((EditText) edit.findViewById(R.id.name)).setText("Chez Mama Grill");
        finish.performClick();
        // The editor finishing marks the one successful send.
        Loopers.idleMainUntil(edit::isFinishing, WAIT);
        // The name is read through the info call, so this checks what the server stored and not
        // what the screen shows.
        assertEquals("Chez Mama Grill", stored("access_location_info_", placeId, "name"));
        assertEquals("+237600000000;", stored("access_location_info_", placeId, "telephone"));   // sent once, not once per try
    }

    @Test
    public void aLongPasteIntoThePlaceInfoIsCutToTheFieldsCaps() throws Exception {
        EditPlaceActivity edit = editor(openPlace(), R.id.edit, EditPlaceActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        // A string of 5000 NUL characters turned into letters, far past both field caps.
        String pasted = new String(new char[5000]).replace('\0', 'a');
        EditText description = edit.findViewById(R.id.description), name = edit.findViewById(R.id.name);
        description.setText(pasted);
        name.setText(pasted);
        // The description is cut to 100 characters and the name to 50, even though the whole 5000
        // were set at once.
        assertEquals(100, description.getText().length());
        assertEquals(50, name.getText().length());
        // The counter shows what is left of the description's room: 100 allowed minus 100 used
        // gives 0.
        assertEquals("0", String.valueOf(text(edit, R.id.counter)));
    }

    @Test
    public void placeServicesThatFailToSaveCanBeSentAgain() throws Exception {
        EditServiceProductActivity edit = editor(openPlace(), R.id.edit_service_product, EditServiceProductActivity.class);
        // The call address is changed at once, because this editor has no loading step to wait
        // for; the new address points at this machine where the test expects no server, so the
        // send fails.
        edit.getSharedPreferences("app_informations", 0).edit().putString("edit_service_product_", "http://127.0.0.1:1/api/v1/edit_service_product_").commit();
        View finish = edit.findViewById(R.id.finish);
        // Finish is pressed with the field unchanged; only the failed send matters here.
        finish.performClick();
        Loopers.idleMainUntil(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        // After the failure Finish is usable again and the loading view hidden, so a second press
        // could resend.
        assertTrue(finish.isEnabled());
        assertEquals(View.GONE, edit.findViewById(R.id.loading).getVisibility());
        // Back still closes the editor after a failed send.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editsThePlaceServices() throws Exception {
        LocationDetails place = openPlace();
        EditServiceProductActivity edit = editor(place, R.id.edit_service_product, EditServiceProductActivity.class);
        ((EditText) edit.findViewById(R.id.service_product)).setText("Fish, plantain, palm wine");
        edit.findViewById(R.id.finish).performClick();
        backWithResult(place, edit);
        // Screens.describe is searched for the text anywhere on the details screen, because the
        // services are not read from one view id here.
        Loopers.idleMainUntil(() -> Screens.describe(place).contains("Fish, plantain, palm wine"), WAIT);
    }

    @Test
    public void setsTheBusinessDaysAndHours() throws Exception {
        LocationDetails place = openPlace();
        EditBusinessHoursActivity edit = editor(place, R.id.change_business_hours, EditBusinessHoursActivity.class);
        ((CheckBox) edit.findViewById(R.id.mondays)).setChecked(true);
        // Checking Monday opens the hours dialog, fetched as the latest dialog.
        View picker = Screens.latestDialog().getWindow().getDecorView();
        ((TimePicker) picker.findViewById(R.id.start_time)).setHour(12);              // noon is pm
        ((TimePicker) picker.findViewById(R.id.start_time)).setMinute(0);
        ((TimePicker) picker.findViewById(R.id.end_time)).setHour(17);
        ((TimePicker) picker.findViewById(R.id.end_time)).setMinute(30);
        // OK applies these hours to Monday.
        picker.findViewById(R.id.ok).performClick();
        ((CheckBox) edit.findViewById(R.id.tuesday)).setChecked(true);
        edit.findViewById(R.id.finish).performClick();
        backWithResult(place, edit);
        // Consecutive days with the same hours are shown as one range, Monday-Tuesday, in 12-hour
        // form.
        Loopers.idleMainUntil(() -> "Monday-Tuesday 12:00 pm - 5:30 pm".contentEquals(text(place, R.id.business_hour)), WAIT);
        // Stored form: the day number, a slash, the hours and a comma, with # before each
        // following day; Monday is 1 and Tuesday 2, each with 12:00 - 17:30.
        assertEquals("1/12:00 - 17:30,#2/12:00 - 17:30,", stored("access_location_info_", placeId, "business_hours"));
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void movesThePlaceToMyCurrentPosition() throws Exception {
        // The @Config above puts GeocoderStandIn in place of the geocoder, and movesToMyPosition
        // sets the country names it reports.
        movesToMyPosition(openPlace(), R.id.change_location, EditLocationActivity.class, LocationComplementActivity.class);
        // The stored location is latitude and longitude joined by a slash, here the 4.05 and 9.7
        // that movesToMyPosition reports as the GPS fix.
        assertEquals("4.05/9.7", stored("access_location_info_", placeId, "location"));
    }

    @Test
    public void setsThePlaceLocalityByHand() throws Exception {
        // The place uses the imported editors; the event and opportunity versions pass the same
        // steps classes loaded by name.
        setsLocalityByHand(openPlace(), R.id.change_location, EditLocationActivity.class, EditCountryActivity.class);
    }

    @Test
    public void theLocalityIsRequired() throws Exception {
        // Finish is pressed with the locality left empty.
        Activity edit = localityEditor(editor(openPlace(), R.id.change_location, EditLocationActivity.class), EditCountryActivity.class);
        edit.findViewById(R.id.finish).performClick();
        // This form reports the missing locality by showing a separate error view, not by an error
        // on the EditText.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.type_error).getVisibility());
    }

    @Test
    public void aPlaceStaysInItsCountry() throws Exception {
        Activity edit = localityEditor(editor(openPlace(), R.id.change_location, EditLocationActivity.class), EditCountryActivity.class);
        ((Spinner) edit.findViewById(R.id.country)).setSelection(1);
        ((EditText) edit.findViewById(R.id.locality)).setText("Paris");
        edit.findViewById(R.id.finish).performClick();
        // The toast shows the change was refused.
        Loopers.idleMainUntil(() -> "The change could not be saved".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        // The stored locality is still the seeded one, in English because stored() asks with
        // locale en.
        assertEquals("Yaounde", stored("access_location_info_", placeId, "locality"));
    }

    @Test
    public void changesThePlaceMainPhoto() throws Exception {
        // The place info call is what changesTheMainPhoto uses to compare main_media before and
        // after.
        changesTheMainPhoto(openPlace(), R.id.edit_main_image, EditImageActivity.class, "access_location_info_", placeId);
    }

    @Test
    public void nothingPickedLeavesTheMainPhotoAsItWas() throws Exception {
        // Read before the editor opens, so any change it made would show in the compare below.
        String before = stored("access_location_info_", placeId, "main_media");
        EditImageActivity edit = editor(openPlace(), R.id.edit_main_image, EditImageActivity.class);
        // Continue is pressed with nothing picked from the gallery.
        edit.findViewById(R.id.continu).performClick();
        assertTrue(edit.isFinishing());
        // The editor closes with RESULT_CANCELED rather than RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals(before, stored("access_location_info_", placeId, "main_media"));
    }

    @Test
    public void addsMoreImagesToThePlace() throws Exception {
        // One extra photo is expected: the place was seeded with only its main media, so the new
        // image is its first.
        addsAnImage(openPlace(), R.id.add_more_image, EditImageActivity.class, 1);
    }

    @Test
    public void customizesThePlaceMarker() throws Exception {
        // The places list call is where customizesTheMarker looks for the new map_icon.
        customizesTheMarker(openPlace(), CustomMarkerActivity.class, "load_places_list_");
    }

    // ------------------------------------------------------------------ events

    @Test
    public void editsTheEventInfo() throws Exception {
        EventDetails event = openEvent();
        EditEventActivity edit = editor(event, R.id.edit_event, EditEventActivity.class);
        // Finish turns on only once the event form has loaded, as with the place form.
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        ((EditText) edit.findViewById(R.id.name)).setText("Jazz and blues night");
        edit.findViewById(R.id.finish).performClick();
        backWithResult(event, edit);
        Loopers.idleMainUntil(() -> "Jazz and blues night".contentEquals(text(event, R.id.name)), WAIT);
    }

    @Test
    public void eventInfoNeedsAName() throws Exception {
        EditEventActivity edit = editor(openEvent(), R.id.edit_event, EditEventActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        ((EditText) edit.findViewById(R.id.name)).setText("");
        // The name is cleared; the check reads the error text set on the field.
        edit.findViewById(R.id.finish).performClick();
        assertEquals("Enter the name of the event", String.valueOf(((EditText) edit.findViewById(R.id.name)).getError()));
        assertTrue(edit.findViewById(R.id.finish).isEnabled());          // the name can be mended and sent
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void movesTheEventToMyCurrentPosition() throws Exception {
        // The event editors share simple names with the place editors, so editorClass loads them
        // by full name.
        movesToMyPosition(openEvent(), R.id.edit_location, editorClass(EDIT_EVENT + "fragments_edit_event.EditLocationActivity"),
                editorClass(EDIT_EVENT + "LocationComplementActivity"));
    }

    @Test
    public void setsTheEventLocalityByHand() throws Exception {
        setsLocalityByHand(openEvent(), R.id.edit_location, editorClass(EDIT_EVENT + "fragments_edit_event.EditLocationActivity"),
                editorClass(EDIT_EVENT + "fragments_edit_event.EditCountryActivity"));
    }

    @Test
    public void reschedulesTheEvent() throws Exception {
        EventDetails event = openEvent();
        // R.id.report is the menu entry that opens the date editor.
        EditDateActivity edit = editor(event, R.id.report, EditDateActivity.class);
        ((DatePicker) edit.findViewById(R.id.start_date)).updateDate(2027, 3, 2);
        ((TimePicker) edit.findViewById(R.id.start_time)).setHour(19);
        ((TimePicker) edit.findViewById(R.id.start_time)).setMinute(30);
        // The end part of the form is hidden until Continue, which splits the form into a start
        // step and an end step.
        assertFalse(edit.findViewById(R.id.finish).isShown());
        edit.findViewById(R.id.continu).performClick();
        // After Continue, Finish is shown and Continue is hidden.
        assertTrue(edit.findViewById(R.id.finish).isShown() && !edit.findViewById(R.id.continu).isShown());
        ((TimePicker) edit.findViewById(R.id.end_time)).setHour(22);
        // Only the end hour is set; the end date and minutes are expected to come from the new
        // start.
        edit.findViewById(R.id.finish).performClick();
        backWithResult(event, edit);
        // Month index 3 shows as April because DatePicker months count from 0, and 19:30 shows as
        // 7:30 pm, with two spaces before at.
        Loopers.idleMainUntil(() -> "April 02 2027  at 7:30 pm".contentEquals(text(event, R.id.start_date)), WAIT);
        // The end takes the new start's day and its 30 minutes, with hour 22 from the end picker,
        // giving 22:30.
        assertEquals("2027-04-02 22:30:00", stored("access_event_info_", eventId, "end_date"));
    }

    @Test
    public void anEventEndsAfterItStarts() throws Exception {
        EditDateActivity edit = editor(openEvent(), R.id.report, EditDateActivity.class);
        ((DatePicker) edit.findViewById(R.id.start_date)).updateDate(2027, 3, 2);
        edit.findViewById(R.id.continu).performClick();
        ((DatePicker) edit.findViewById(R.id.end_date)).updateDate(2027, 3, 1);
        edit.findViewById(R.id.finish).performClick();
        // The refused dates give this toast and no send.
        assertEquals("The date is not valid", ShadowToast.getTextOfLatestToast());
        // The stored start is still the seeded one, so the refused dates never reached the server.
        assertEquals("2027-03-01 20:00:00", stored("access_event_info_", eventId, "start_date"));
    }

    @Test
    public void changesTheEventMainPhoto() throws Exception {
        // The event's editor is loaded by name and compared through the event info call.
        changesTheMainPhoto(openEvent(), R.id.edit_main_image, editorClass(EDIT_EVENT + "fragments_edit_event.EditImageActivity"), "access_event_info_", eventId);
    }

    @Test
    public void takesAnEventVideoWhoseLengthThePlayerCannotRead() throws Exception {
        Activity edit = editor(openEvent(), R.id.edit_main_image, editorClass(EDIT_EVENT + "fragments_edit_event.EditImageActivity"));
        // The picked photo file is handed over as a video, so the player cannot read a length from
        // it.
        pick(edit, edit.findViewById(R.id.add_image), new Intent().putExtra("type", "video").putExtra("path", Screens.pickedPhoto()));
        // The add button going away shows the pick was accepted even with no readable length.
        assertEquals(View.GONE, edit.findViewById(R.id.add_image).getVisibility());
    }

    @Test
    public void addsMoreImagesToTheEvent() throws Exception {
        // Two extra images are expected: the one seeded as more_image0 plus the new one.
        addsAnImage(openEvent(), R.id.add_more_image, editorClass(EDIT_EVENT + "fragments_edit_event.EditImageActivity"), 2);
    }

    // ------------------------------------------------------------------ opportunities

    @Test
    public void editsTheOpportunityInfo() throws Exception {
        OpportunityDetails opportunity = openOpportunity();
        // R.id.edit is this menu's info entry, the same id the place menu uses.
        EditOpportunityActivity edit = editor(opportunity, R.id.edit, EditOpportunityActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        ((EditText) edit.findViewById(R.id.name)).setText("Cook and waiter wanted");
        edit.findViewById(R.id.finish).performClick();
        backWithResult(opportunity, edit);
        // The details screen reloads after the result and shows the new name.
        Loopers.idleMainUntil(() -> "Cook and waiter wanted".contentEquals(text(opportunity, R.id.name)), WAIT);
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void movesTheOpportunityToMyCurrentPosition() throws Exception {
        // The opportunity editors are loaded by full name for the same reason as the event ones.
        movesToMyPosition(openOpportunity(), R.id.change_location, editorClass(EDIT_OPPORTUNITY + "fragments_edit_opportunity.EditLocationActivity"),
                editorClass(EDIT_OPPORTUNITY + "LocationComplementActivity"));
    }

    @Test
    public void setsTheOpportunityLocalityByHand() throws Exception {
        setsLocalityByHand(openOpportunity(), R.id.change_location, editorClass(EDIT_OPPORTUNITY + "fragments_edit_opportunity.EditLocationActivity"),
                editorClass(EDIT_OPPORTUNITY + "fragments_edit_opportunity.EditCountryActivity"));
    }

    @Test
    public void changesTheOpportunityMainPhoto() throws Exception {
        // The opportunity info call gives main_media before and after.
        changesTheMainPhoto(openOpportunity(), R.id.edit_main_image, editorClass(EDIT_OPPORTUNITY + "fragments_edit_opportunity.EditImageActivity"),
                "access_opportunity_info_", opportunityId);
    }

    @Test
    public void addsMoreImagesToTheOpportunity() throws Exception {
        // Two extra images, as with the event: one seeded plus the new one.
        addsAnImage(openOpportunity(), R.id.add_more_image, editorClass(EDIT_OPPORTUNITY + "fragments_edit_opportunity.EditImageActivity"), 2);
    }

    @Test
    public void customizesTheOpportunityMarker() throws Exception {
        // The opportunities list call is where the new map_icon is looked for.
        customizesTheMarker(openOpportunity(), editorClass(EDIT_OPPORTUNITY + "fragments_edit_opportunity.CustomMarkerActivity"), "load_opportunities_list_");
    }

    // ------------------------------------------------------------------ online shops and products

    @Test
    public void editsTheShopInfo() throws Exception {
        OnlineShopDetailsActivity shop = openShop();
        // shopEditor opens the shop's own edit button, not the details edit button that editor
        // uses.
        EditOnlineShopActivity edit = shopEditor(shop, R.id.edit, EditOnlineShopActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        ((EditText) edit.findViewById(R.id.name)).setText("Wax and Silk");
        edit.findViewById(R.id.finish).performClick();
        backWithResult(shop, edit);
        // Read with no wait right after the result is delivered, so the shop screen is expected to
        // update its name at once.
        assertEquals("Wax and Silk", text(shop, R.id.shop_name).toString());
        // The stored name is checked as well, through the shop info call.
        assertEquals("Wax and Silk", stored("access_online_shop_info_", shopId, "name"));
    }

    @Test
    public void shopInfoNeedsAName() throws Exception {
        EditOnlineShopActivity edit = shopEditor(openShop(), R.id.edit, EditOnlineShopActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        ((EditText) edit.findViewById(R.id.name)).setText("");
        // The empty name gives this error text on the field.
        edit.findViewById(R.id.finish).performClick();
        assertEquals("Enter the name of the online shop", String.valueOf(((EditText) edit.findViewById(R.id.name)).getError()));
    }

    @Test
    public void shopInfoNeedsAType() throws Exception {
        EditOnlineShopActivity edit = shopEditor(openShop(), R.id.edit, EditOnlineShopActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        ((Spinner) edit.findViewById(R.id.type)).setSelection(0);
        edit.findViewById(R.id.finish).performClick();
        assertEquals("Select a type", ShadowToast.getTextOfLatestToast());
        // Finish stays usable so a type can be picked and sent.
        assertTrue(edit.findViewById(R.id.finish).isEnabled());
    }

    @Test
    public void choosesTheShopCountries() throws Exception {
        OnlineShopDetailsActivity shop = openShop();
        ManageOnlineShopCountriesActivity edit = shopEditor(shop, R.id.manage_countries, ManageOnlineShopCountriesActivity.class);
        // Finish turning on marks the shop's countries as loaded into the rows.
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        // One row per country the shop already has.
        ViewGroup rows = edit.findViewById(R.id.countries);
        // Deletes the row whose texts include France, leaving Cameroon.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Screens.texts(rows.getChildAt(i)).contains("France")) rows.getChildAt(i).findViewById(R.id.delete_country).performClick();
        Spinner countries = edit.findViewById(R.id.countries_list);
        // Senegal is found by value, since its position depends on the order of the spinner's
        // list.
        for (int i = 0; i < countries.getCount(); i++) if ("Senegal".equals(countries.getItemAtPosition(i))) countries.setSelection(i);
        // Lets the spinner's selection callback run before Add is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.add_more_country).performClick();
        edit.findViewById(R.id.finish).performClick();
        RecyclerView products = shop.findViewById(R.id.product_recycler_view);
        // The current adapter is kept so the wait below can tell that the product list was
        // rebuilt, not merely left as it was.
        Object shown = products.getAdapter();
        backWithResult(shop, edit);
        // Waits until the new country list, a new product adapter and its one product row all hold
        // at the same time.
        Loopers.idleMainUntil(() -> "Cameroon, Senegal".contentEquals(text(shop, R.id.countries)) && products.getAdapter() != shown && products.getChildCount() == 1, WAIT);
    }

    @Test
    public void aShopNeedsACountry() throws Exception {
        ManageOnlineShopCountriesActivity edit = shopEditor(openShop(), R.id.manage_countries, ManageOnlineShopCountriesActivity.class);
        // Finish turning on marks the countries as loaded.
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        ViewGroup rows = edit.findViewById(R.id.countries);
        while (rows.getChildCount() > 1) rows.getChildAt(0).findViewById(R.id.delete_country).performClick();
        edit.findViewById(R.id.finish).performClick();
        assertEquals("Choose at least one country for the shop", ShadowToast.getTextOfLatestToast());
        // The separator is swapped for a comma so the stored value can be compared with the seeded
        // pair.
        assertEquals("Cameroon, France", stored("access_online_shop_info_", shopId, "country").replace("#-/-#", ", "));
    }

    @Test
    public void changesTheShopIconCroppedToASquare() throws Exception {
        OnlineShopDetailsActivity shop = openShop();
        // Read before the pick so the compare at the end sees any change.
        String before = stored("access_online_shop_info_", shopId, "main_media");
        // The edit menu's main image entry goes straight to the gallery, so pick presses it in the
        // latest dialog.
        shop.findViewById(R.id.edit_online_shop).performClick();
        pick(shop, Screens.latestDialog().findViewById(R.id.edit_main_image), new Intent().putExtra("path", Screens.pickedPhoto()));
        // A crop screen follows the pick, started by the shop screen.
        CropIconActivity crop = Screens.follow(shop, CropIconActivity.class);
        // Waits until the crop view has loaded the picture and can return a cropped image, or
        // Accept would have nothing to send.
        Loopers.idleMainUntil(() -> ((CropImageView) crop.findViewById(R.id.crop_image_view)).getCroppedImage() != null, WAIT);
        crop.findViewById(R.id.accept).performClick();
        backWithResult(shop, crop);
        // The shop screen sets RESULT_OK for its own caller once the new icon is saved.
        Loopers.idleMainUntil(() -> shadowOf(shop).getResultCode() == Activity.RESULT_OK, WAIT);
        assertNotEquals(before, stored("access_online_shop_info_", shopId, "main_media"));
    }

    @Test
    public void editsAProductOfMyShop() throws Exception {
        OnlineShopDetailsActivity shop = openShop();
        EditProductActivity edit = productEditor(shop, R.id.edit_product, EditProductActivity.class);
        // A new product image comes back from the gallery before the fields are changed.
        pick(edit, edit.findViewById(R.id.add_image), new Intent().putExtra("selection_type", "unique_selection").putExtra("path", Screens.pickedPhoto()));
        ((EditText) edit.findViewById(R.id.description)).setText("8 yards of cotton wax");
        ((EditText) edit.findViewById(R.id.price)).setText("6000");
        // add_product is the save button of this editor.
        edit.findViewById(R.id.add_product).performClick();
        backWithResult(shop, edit);
        // The row shows the new description, the new price as 6000 (+20%) XAF and the old price
        // 5000; the +20% follows from (6000 - 5000) / 5000 = 0.2.
        Loopers.idleMainUntil(() -> Screens.texts(shop.findViewById(R.id.product_recycler_view)).containsAll(List.of("8 yards of cotton wax", "6000 (+20%) XAF", "5000")), WAIT);
    }

    @Test
    public void addsMoreImagesToAProduct() throws Exception {
        OnlineShopDetailsActivity shop = openShop();
        AddMoreProductImageActivity edit = productEditor(shop, R.id.add_more_image, AddMoreProductImageActivity.class);
        pick(edit, edit.findViewById(R.id.add_image), new Intent().putExtra("selection_type", "unique_selection").putExtra("path", Screens.pickedPhoto()));
        edit.findViewById(R.id.continu).performClick();
        backWithResult(shop, edit);
        // Two seeded product images plus the new one give 3.
        Loopers.idleMainUntil(() -> "3".contentEquals(text(shop, R.id.image_number)), WAIT);
    }

    // ------------------------------------------------------------------ small ads

    @Test
    public void editsMySmallAdFromItsRowAndTheListReloads() throws Exception {
        EditTalvaTecActivity edit = smallAdEditor();
        ((EditText) edit.findViewById(R.id.description)).setText("Old sofa, two seats");
        // No backWithResult here: the list must reload on its own once the editor finishes.
        edit.findViewById(R.id.publish).performClick();
        Loopers.idleMainUntil(edit::isFinishing, WAIT);
        // The list stored in list by smallAdEditor is the one expected to show the new text.
        Loopers.idleMainUntil(() -> Screens.texts(list.findViewById(R.id.small_ad_recycler_view)).contains("Old sofa, two seats"), WAIT);
    }

    @Test
    public void editsMySmallAdFromItsScreen() throws Exception {
        // The small ad is added before the list opens, so the list call returns it.
        api.put("add_small_ad_", "user_id", String.valueOf(owner), "type", "sale_ad", "description", "Old sofa", "telephone", "+237600000001");
        list = api.openList(owner, 1, "Cameroon", "owner@example.org", true);
        // The details screen is built directly with the ad's id, not reached by a tap on the list.
        Intent opened = new Intent(list, TalvaTecDetails.class).putExtra("id", firstId("load_small_ads_list_"));
        TalvaTecDetails ad = Robolectric.buildActivity(TalvaTecDetails.class, opened).setup().get();
        // The loading view going away means the ad has loaded and its menu can open.
        Loopers.idleMainUntil(() -> ad.findViewById(R.id.loading).getVisibility() == View.GONE, WAIT);
        ad.findViewById(R.id.menu_ad).performClick();
        // Position 0 of the popup list is the Edit entry, as in smallAdEditor.
        Screens.find(Screens.topWindow(), ListView.class).performItemClick(null, 0, 0);
        EditTalvaTecActivity edit = Screens.follow(ad, EditTalvaTecActivity.class);
        ((EditText) edit.findViewById(R.id.description)).setText("Old sofa, two seats");
        edit.findViewById(R.id.publish).performClick();
        // The list opened at the start is the one expected to show the new text.
        Loopers.idleMainUntil(() -> Screens.texts(list.findViewById(R.id.small_ad_recycler_view)).contains("Old sofa, two seats"), WAIT);
    }

    @Test
    public void aSmallAdNeedsATelephone() throws Exception {
        EditTalvaTecActivity edit = smallAdEditor();
        ((EditText) edit.findViewById(R.id.telephone_number)).setText("");
        edit.findViewById(R.id.publish).performClick();
        assertEquals("Add at least one way to contact you", String.valueOf(((EditText) edit.findViewById(R.id.telephone_number)).getError()));
        // The editor stays open for the user to add a contact.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aSmallAdEditTheServerFailsCanBeSentAgain() throws Exception {
        EditTalvaTecActivity edit = smallAdEditor();
        // The small-ad editor reads its call address from edit_small_ad_, so this makes the
        // publish fail.
        edit.getSharedPreferences("app_informations", 0).edit().putString("edit_small_ad_", api.base + "/no_such_call_").commit();
        edit.findViewById(R.id.publish).performClick();
        // Publish coming back on marks the failed call as handled.
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.publish).isEnabled(), WAIT);
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        // The latest dialog is no longer showing after the failure.
        assertFalse(Screens.latestDialog().isShowing());
        // The fields are enabled again, so the ad can be changed before the next try.
        assertTrue(edit.findViewById(R.id.description).isEnabled());
    }

    // ------------------------------------------------------------------ the jobs' shared steps

    /** Moves the element to where the location stand-in puts me, named "Akwa" on the complement screen; the screen shows it. */
    private static void movesToMyPosition(Activity details, int entry, Class<? extends Activity> locationEditor, Class<? extends Activity> complementScreen) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(4.05);
        here.setLongitude(9.7);
        // A GPS fix is pushed through the shadow LocationManager, so the editor's current position
        // is these coordinates.
        shadowOf((LocationManager) details.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Static fields of GeocoderStandIn: the country names it reports for the fix, in English
        // and French.
        GeocoderStandIn.english = "Cameroon";
        GeocoderStandIn.french = "Cameroun";
        Activity edit = editor(details, entry, locationEditor);
        // Current position hands back a result at once, with no form to fill in.
        edit.findViewById(R.id.select_current_position).performClick();
        backWithResult(details, edit);
        // The complement screen is started by the details screen, after the editor's result
        // reaches it.
        Activity complement = Screens.follow(details, complementScreen);
        ((EditText) complement.findViewById(R.id.name_of_place)).setText("Akwa");
        complement.findViewById(R.id.continu).performClick();
        // The complement's result also goes to the details screen, which reloads and shows the
        // typed name as the locality.
        backWithResult(details, complement);
        Loopers.idleMainUntil(() -> "Akwa".contentEquals(text(details, R.id.locality)), WAIT);
    }

    /** "Other position", then a locality typed in the element's country; the screen shows it. */
    private static void setsLocalityByHand(Activity details, int entry, Class<? extends Activity> locationEditor, Class<? extends Activity> countryEditor) throws Exception {
        Activity location = editor(details, entry, locationEditor);
        // The country editor is started by the location editor, so its result goes there first.
        Activity edit = localityEditor(location, countryEditor);
        ((EditText) edit.findViewById(R.id.locality)).setText("Bastos");
        edit.findViewById(R.id.finish).performClick();
        // The country editor's result returns to the location editor, which then finishes; only
        // after that can its own result reach the details screen.
        backWithResult(location, edit);
        backWithResult(details, location);
        Loopers.idleMainUntil(() -> "Bastos".contentEquals(text(details, R.id.locality)), WAIT);
    }

    /** A photo from the gallery as the main media; the stand-in stores a new one. */
    private void changesTheMainPhoto(Activity details, int entry, Class<? extends Activity> imageEditor, String infoCall, int id) throws Exception {
        // Read before any change so the compare below sees the stored value before and after.
        String before = stored(infoCall, id, "main_media");
        Activity edit = editor(details, entry, imageEditor);
        // type photo sends the pick down the photo path; the event video test covers the video
        // type.
        pick(edit, edit.findViewById(R.id.add_image), new Intent().putExtra("type", "photo").putExtra("path", Screens.pickedPhoto()));
        edit.findViewById(R.id.continu).performClick();
        backWithResult(details, edit);
        // Checked right after backWithResult with no extra wait, because backWithResult has
        // already waited for the editor to finish.
        assertNotEquals(before, stored(infoCall, id, "main_media"));
    }

    /** One more image from the gallery; the screen shows it among the others. */
    private static void addsAnImage(Activity details, int entry, Class<? extends Activity> imageEditor, int shown) throws Exception {
        Activity edit = editor(details, entry, imageEditor);
        pick(edit, edit.findViewById(R.id.add_image), new Intent().putExtra("selection_type", "unique_selection").putExtra("path", Screens.pickedPhoto()));
        edit.findViewById(R.id.continu).performClick();
        backWithResult(details, edit);
        // shown counts all children of the details screen's extra photo layout, seeded images
        // included.
        Loopers.idleMainUntil(() -> ((ViewGroup) details.findViewById(R.id.other_photo_layout)).getChildCount() == shown, WAIT);
    }

    /** A picture from the gallery as the map marker; the list's row (and so the map) now has an icon. */
    private void customizesTheMarker(Activity details, Class<? extends Activity> markerEditor, String listCall) throws Exception {
        Activity edit = editor(details, R.id.customize_marker, markerEditor);
        pick(edit, edit.findViewById(R.id.select_image), new Intent().putExtra("path", Screens.pickedPhoto()));
        edit.findViewById(R.id.finish).performClick();
        // No backWithResult: only the stored list row is checked, not the details screen.
        Loopers.idleMainUntil(edit::isFinishing, WAIT);
        // A non-empty map_icon on the list's first row is the sign the marker was stored.
        assertNotEquals("", api.call(listCall, "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getString("map_icon"));
    }

    // ------------------------------------------------------------------ reaching the screens

    private LocationDetails openPlace() throws Exception {
        return open(R.id.see_places, R.id.place_recycler_view, LocationDetails.class, "Chez Mama");
    }

    private EventDetails openEvent() throws Exception {
        return open(R.id.see_events, R.id.event_recycler_view, EventDetails.class, "Jazz night");
    }

    private OpportunityDetails openOpportunity() throws Exception {
        return open(R.id.see_opportunities, R.id.opportunity_recycler_view, OpportunityDetails.class, "Cook wanted");
    }

    /** The element's row on the main list, tapped by its owner, up to its details shown. */
    private <T extends Activity> T open(int tab, int rows, Class<T> screen, String name) throws Exception {
        // A fresh main list is opened as the owner and kept in list for later checks.
        list = api.openList(owner, 1, "Cameroon", "owner@example.org", true);
        list.findViewById(tab).performClick();
        RecyclerView shown = list.findViewById(rows);
        // Rows fill in after the list call returns, so the first row is tapped only once one
        // exists.
        Loopers.idleMainUntil(() -> shown.getChildCount() > 0, WAIT);
        shown.getChildAt(0).performClick();
        T details = Screens.follow(list, screen);
        // A null name skips this wait; openShop passes null and waits on the shop screen instead.
        if (name != null) Loopers.idleMainUntil(() -> details.findViewById(R.id.name) != null && name.contentEquals(text(details, R.id.name)), WAIT);
        return details;
    }

    private OnlineShopDetailsActivity openShop() throws Exception {
        // OnlineShopDetails hands over to OnlineShopDetailsActivity, the screen with the edit menu
        // and product list.
        OnlineShopDetails host = open(R.id.see_online_shops, R.id.online_shop_recycler_view, OnlineShopDetails.class, null);
        OnlineShopDetailsActivity shop = Screens.follow(host, OnlineShopDetailsActivity.class);
        RecyclerView products = shop.findViewById(R.id.product_recycler_view);
        // Ready once the shop name and its single product row are shown.
        Loopers.idleMainUntil(() -> "Wax Shop".contentEquals(text(shop, R.id.shop_name)) && products.getChildCount() == 1, WAIT);
        return shop;
    }

    /** An entry of the shop's edit menu, tapped, up to the editor it opens. */
    private static <T extends Activity> T shopEditor(OnlineShopDetailsActivity shop, int entry, Class<T> editor) {
        shop.findViewById(R.id.edit_online_shop).performClick();
        // The edit button opens a dialog, and the latest dialog holds the menu entries.
        Screens.latestDialog().findViewById(entry).performClick();
        return Screens.follow(shop, editor);
    }

    /** An entry of the menu of the shop's product, tapped, up to the editor it opens. */
    private static <T extends Activity> T productEditor(OnlineShopDetailsActivity shop, int entry, Class<T> editor) {
        View menu = ((RecyclerView) shop.findViewById(R.id.product_recycler_view)).getChildAt(0).findViewById(R.id.menu_product);
        // A raw ACTION_UP touch is dispatched instead of performClick to open the product's menu
        // dialog.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Screens.latestDialog().findViewById(entry).performClick();
        return Screens.follow(shop, editor);
    }

    /** "Edit" in the row menu of my small ad on the main list, up to the editor. */
    private EditTalvaTecActivity smallAdEditor() throws Exception {
        // Seeded here, not in startServer, so only the small-ad tests have a small ad.
        api.put("add_small_ad_", "user_id", String.valueOf(owner), "type", "sale_ad", "description", "Old sofa", "telephone", "+237600000001");
        list = api.openList(owner, 1, "Cameroon", "owner@example.org", true);
        list.findViewById(R.id.see_small_ads).performClick();
        RecyclerView ads = list.findViewById(R.id.small_ad_recycler_view);
        // Waits until the seeded ad's text is on the list before its row menu is opened.
        Loopers.idleMainUntil(() -> Screens.texts(ads).contains("Old sofa"), WAIT);
        ads.getChildAt(0).findViewById(R.id.menu_ad).performClick();
        // The row menu is a popup window; its Edit entry must be showing before the list inside it
        // is clicked.
        Loopers.idleMainUntil(() -> Screens.texts(Screens.topWindow()).contains("Edit"), WAIT);
        // Item 0 of that popup list is taken as Edit.
        Screens.find(Screens.topWindow(), ListView.class).performItemClick(null, 0, 0);
        return Screens.follow(list, EditTalvaTecActivity.class);
    }

    /** An entry of the details screen's edit menu, tapped, up to the editor it opens. */
    private static <T extends Activity> T editor(Activity details, int entry, Class<T> editor) {
        details.findViewById(R.id.edit).performClick();
        // The edit button opens a dialog, and the latest dialog holds the entries that each open
        // one editor.
        Screens.latestDialog().findViewById(entry).performClick();
        return Screens.follow(details, editor);
    }

    /** "Other position" on the location editor, up to the country and locality form ready. */
    private static Activity localityEditor(Activity location, Class<? extends Activity> countryEditor) throws InterruptedException {
        location.findViewById(R.id.select_other_position).performClick();
        Activity edit = Screens.follow(location, countryEditor);
        // Finish turning on marks the country and locality form as loaded.
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        return edit;
    }

    /** Taps the button that opens the gallery and hands back what the gallery returns. */
    private static void pick(Activity screen, View button, Intent picked) {
        button.performClick();
        // The click must have started the gallery; getNextStartedActivity takes the next started
        // intent that the shadow recorded.
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // Answering with RESULT_OK and picked acts as if the user chose that file in the gallery.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, picked);
    }

    /** Waits for the editor to finish and hands its result back to the screen that opened it. */
    private static void backWithResult(Activity caller, Activity editor) throws InterruptedException {
        // Waiting for isFinishing makes sure the editor has already set its result.
        Loopers.idleMainUntil(editor::isFinishing, WAIT);
        // receiveResult matches the editor's starting intent to the request code the caller used,
        // so the caller's onActivityResult sees the right request with the editor's code and data.
        shadowOf(caller).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** An editor class of the events' or opportunities' packages, whose simple names are the places' ones. */
    private static Class<? extends Activity> editorClass(String name) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity, so a wrong
        // name fails at once.
        return Class.forName(name).asSubclass(Activity.class);
    }

    private int firstId(String listCall) throws Exception {
        // Row 0 of the list call; each test seeds only one element of a kind, so row 0 is that
        // element.
        return api.call(listCall, "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
    }

    /** A field of the element as the stand-in now answers it to its owner. */
    private String stored(String infoCall, int id, String key) throws Exception {
        // Asked as the owner with locale en, so values compare against the English seeds, such as
        // the locality.
        return api.call(infoCall, "id", String.valueOf(id), "user_id", String.valueOf(owner), "locale", "en").getJSONObject(0).getString(key);
    }

    @Test
    public void aFailedEventEditUnlocksTheForm() throws Exception {
        EditEventActivity edit = editor(openEvent(), R.id.edit_event, EditEventActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        // edit_event_ is the key of this editor's call address.
        edit.getSharedPreferences("app_informations", 0).edit().putString("edit_event_", api.base + "/no_such_call_").commit();
        edit.findViewById(R.id.finish).performClick();
        // Finish coming back on marks the end of the failed call.
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aFailedDateEditUnlocksTheForm() throws Exception {
        EditDateActivity edit = editor(openEvent(), R.id.report, EditDateActivity.class);
        ((DatePicker) edit.findViewById(R.id.start_date)).updateDate(2027, 3, 2);
        ((TimePicker) edit.findViewById(R.id.start_time)).setHour(19);
        edit.findViewById(R.id.continu).performClick();
        ((TimePicker) edit.findViewById(R.id.end_time)).setHour(22);
        // edit_event_date_ is the key of the date editor's call address.
        edit.getSharedPreferences("app_informations", 0).edit().putString("edit_event_date_", api.base + "/no_such_call_").commit();
        edit.findViewById(R.id.finish).performClick();
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        // isShown is false once the loading view is hidden.
        assertFalse(edit.findViewById(R.id.loading).isShown());
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void deletingTheOnlyHoursOfADayUnchecksIt() throws Exception {
        EditBusinessHoursActivity edit = editor(openPlace(), R.id.change_business_hours, EditBusinessHoursActivity.class);
        CheckBox monday = edit.findViewById(R.id.mondays);
        monday.setChecked(true);
        // Confirms the dialog's hours for Monday, which adds an hours row to its timers layout.
        Screens.latestDialog().findViewById(R.id.ok).performClick();
        ((ViewGroup) edit.findViewById(R.id.timers_monday)).getChildAt(1).findViewById(R.id.delete).performClick();
        // Deleting Monday's only hours row also unchecks Monday.
        assertFalse(monday.isChecked());
        // so a day checked next has no empty Monday hours to copy
        ((CheckBox) edit.findViewById(R.id.tuesday)).setChecked(true);
    }

    @Test
    public void aFailedSaveOfTheBusinessHoursGivesFinishBack() throws Exception {
        EditBusinessHoursActivity edit = editor(openPlace(), R.id.change_business_hours, EditBusinessHoursActivity.class);
        // The hours editor's call address is redirected so the save fails.
        edit.getSharedPreferences("app_informations", 0).edit().putString("edit_location_business_hours_", api.base + "/no_such_call_").commit();
        View finish = edit.findViewById(R.id.finish);
        finish.performClick();
        // Finish turning back on marks the failure as handled.
        Loopers.idleMainUntil(finish::isEnabled, WAIT);
        assertEquals(View.GONE, edit.findViewById(R.id.loading).getVisibility());
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aProductEditTheServerFailsCanBeTriedAgain() throws Exception {
        EditProductActivity edit = productEditor(openShop(), R.id.edit_product, EditProductActivity.class);
        pick(edit, edit.findViewById(R.id.add_image), new Intent().putExtra("selection_type", "unique_selection").putExtra("path", Screens.pickedPhoto()));
        ((EditText) edit.findViewById(R.id.description)).setText("8 yards of cotton wax");
        ((EditText) edit.findViewById(R.id.price)).setText("6000");
        // This editor saves through the add_product_ address, so that is the key redirected.
        edit.getSharedPreferences("app_informations", 0).edit().putString("add_product_", api.base + "/no_such_call_").commit();
        edit.findViewById(R.id.add_product).performClick();
        // The button must be both visible and enabled again after the failure, since a visible
        // button alone could still be disabled.
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.add_product).getVisibility() == View.VISIBLE && edit.findViewById(R.id.add_product).isEnabled(), WAIT);
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aShopInfoSaveTheServerFailsCanBeTriedAgain() throws Exception {
        EditOnlineShopActivity edit = shopEditor(openShop(), R.id.edit, EditOnlineShopActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        edit.getSharedPreferences("app_informations", 0).edit().putString("edit_online_shop_", api.base + "/no_such_call_").commit();
        edit.findViewById(R.id.finish).performClick();
        // Finish is off as soon as it is pressed, before the failing call returns.
        assertFalse(edit.findViewById(R.id.finish).isEnabled());
        // It turns back on once the failure has been handled.
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void opportunityInfoThatFailsToSaveCanBeSentAgain() throws Exception {
        EditOpportunityActivity edit = editor(openOpportunity(), R.id.edit, EditOpportunityActivity.class);
        Loopers.idleMainUntil(() -> edit.findViewById(R.id.finish).isEnabled(), WAIT);
        // edit_opportunity_ is the key of this editor's call address.
        edit.getSharedPreferences("app_informations", 0).edit().putString("edit_opportunity_", api.base + "/no_such_call_").commit();
        edit.findViewById(R.id.finish).performClick();
        Loopers.idleMainUntil(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        // Finish is usable again for another try.
        assertTrue(edit.findViewById(R.id.finish).isEnabled());
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void opportunityMarkerThatFailsToUploadCanBeSentAgain() throws Exception {
        Activity edit = editor(openOpportunity(), R.id.customize_marker, editorClass(EDIT_OPPORTUNITY + "fragments_edit_opportunity.CustomMarkerActivity"));
        pick(edit, edit.findViewById(R.id.select_image), new Intent().putExtra("path", Screens.pickedPhoto()));
        // customize_opportunity_marker_ is the key of this editor's upload address.
        edit.getSharedPreferences("app_informations", 0).edit().putString("customize_opportunity_marker_", api.base + "/no_such_call_").commit();
        edit.findViewById(R.id.finish).performClick();
        Loopers.idleMainUntil(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        // Finish is visible again so the upload can be sent again.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.finish).getVisibility());
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void opportunityImageThatFailsToUploadCanBeSentAgain() throws Exception {
        // add_opportunity_more_image_ is the key of the call address this editor uses for extra
        // images.
        imageThatFailsToUploadCanBeSentAgain(editor(openOpportunity(), R.id.add_more_image, editorClass(EDIT_OPPORTUNITY + "fragments_edit_opportunity.EditImageActivity")),
                "add_opportunity_more_image_");
    }

    @Test
    public void eventImageThatFailsToUploadCanBeSentAgain() throws Exception {
        // add_event_more_image_ is the event editor's key for the same call.
        imageThatFailsToUploadCanBeSentAgain(editor(openEvent(), R.id.add_more_image, editorClass(EDIT_EVENT + "fragments_edit_event.EditImageActivity")), "add_event_more_image_");
    }

    /**
     * Shared by the event and opportunity image tests: picks an image, redirects link's call
     * address to a path that fails, then checks that Continue is back and that Back still closes
     * the editor.
     */
    private void imageThatFailsToUploadCanBeSentAgain(Activity edit, String link) throws Exception {
        pick(edit, edit.findViewById(R.id.add_image), new Intent().putExtra("selection_type", "unique_selection").putExtra("path", Screens.pickedPhoto()));
        edit.getSharedPreferences("app_informations", 0).edit().putString(link, api.base + "/no_such_call_").commit();
        // Continue sends the picked image to the redirected address.
        edit.findViewById(R.id.continu).performClick();
        Loopers.idleMainUntil(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        // Continue is visible again, so the image can be sent again.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.continu).getVisibility());
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }
}
