package belvitra.localizer;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditBusinessHoursActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditPlaceActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditServiceProductActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The owner's editing jobs, from the details screen of an element the test added, to the change shown there. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    private static final long WAIT = 15000;
    private ApiStandIn api;
    private int owner, placeId;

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

    /** The place's row on the main list, tapped by its owner, up to its details shown. */
    private LocationDetails openPlace() throws Exception {
        ViewListActivityNew list = api.openList(owner, 1, "Cameroon", "owner@example.org", true);
        list.findViewById(R.id.see_places).performClick();
        RecyclerView rows = list.findViewById(R.id.place_recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() > 0, WAIT);
        rows.getChildAt(0).performClick();
        LocationDetails place = Screens.follow(list, LocationDetails.class);
        Loopers.idleMainUntil(() -> "Chez Mama".contentEquals(text(place, R.id.name)), WAIT);
        return place;
    }

    /** An entry of the place's edit menu, tapped, up to the editor it opens. */
    private static <T extends Activity> T placeEditor(LocationDetails place, int entry, Class<T> editor) {
        place.findViewById(R.id.edit).performClick();
        Screens.latestDialog().findViewById(entry).performClick();
        return Screens.follow(place, editor);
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
}
