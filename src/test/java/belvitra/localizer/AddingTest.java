package belvitra.localizer;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;
import belvitra.localizer.fragments.fragments_event.LocationComplementActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The adding jobs: each wizard from the main list's add menu (or a place's owner menu) to the new element in its list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class AddingTest {
    private static final long WAIT = 15000;
    private ApiStandIn api;
    private ViewListActivityNew list;
    private int me;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        MediaStoreStandIn.install();
        me = api.signedUpUser(1, "me@example.org", "password1", "Me");
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void addsAnEventWithAPhotoAtMyPosition() throws Exception {
        String photo = MediaStoreStandIn.photo("DCIM", "concert.jpg", 64, 48);
        position(4.05, 9.7, "Cameroon", "Cameroun");
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        AddEventActivity add = add(R.string.add_event, AddEventActivity.class);

        chooseType(add);
        next(add, R.id.name, "Jazz night");
        click(add, R.id.continu);                                   // start date: today
        ((RadioButton) add.findViewById(R.id.undefinite)).setChecked(true);
        click(add, R.id.continu);
        next(add, R.id.description, "Live music all night");
        click(add, R.id.add_main_media);
        pickPhoto(add, 0);
        click(add, R.id.continu);
        click(add, R.id.select_current_position);
        LocationComplementActivity complement = follow(add, LocationComplementActivity.class);
        ((EditText) complement.findViewById(R.id.name_of_place)).setText("Akwa");
        click(complement, R.id.continu);
        returnResult(add, complement);
        contactEmail(add, "me@example.org");
        click(add, R.id.finish);
        Loopers.idleMainUntil(add::isFinishing, WAIT);

        JSONObject event = stored("load_events_list_");
        assertEquals("Jazz night", event.getString("name"));
        assertEquals("Live music all night", event.getString("description"));
        assertEquals("Akwa", event.getString("locality_en"));
        assertEquals(4.05, event.getDouble("location_latitude"), 1e-6);
        assertTrue(event.getString("main_media").length() > 0);
        returnResult(list, add);
        list.findViewById(R.id.see_events).performClick();
        Loopers.idleMainUntil(() -> Screens.texts(list.findViewById(R.id.event_recycler_view)).contains("Jazz night"), WAIT);
    }

    // ------------------------------------------------------------------ helpers

    /** The one element of the list call's answer for Cameroon. */
    private JSONObject stored(String listCall) throws Exception {
        JSONArray all = api.call(listCall, "user_id", String.valueOf(me), "country", "Cameroon", "start_id", "0");
        assertEquals(1, all.length());
        return all.getJSONObject(0);
    }

    /** The phone's position (the location stand-in) and what the geocoder answers for it. */
    private static void position(double latitude, double longitude, String country, String french) {
        Context app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        GeocoderStandIn.english = country;
        GeocoderStandIn.french = french;
    }

    private <T extends Activity> T add(int label, Class<T> wizard) throws InterruptedException {
        list.findViewById(R.id.fab_add).performClick();
        clickText(list.findViewById(R.id.add_layout), list.getString(label));
        return follow(list, wizard);
    }

    private static <T extends Activity> T follow(Activity from, Class<T> next) throws InterruptedException {
        T started = Screens.follow(from, next);
        Loopers.idleMainUntil(() -> true, 50);
        return started;
    }

    /** Hands a finished screen's result back to the one that started it. */
    private static void returnResult(Activity from, Activity finished) throws InterruptedException {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Loopers.idleMainUntil(() -> true, 50);
    }

    private static void click(Activity a, int id) throws InterruptedException {
        View v = a.findViewById(id);
        Loopers.idleMainUntil(v::isEnabled, WAIT);
        v.performClick();
        Loopers.idleMainUntil(() -> true, 50);
    }

    private static void next(Activity a, int field, String text) throws InterruptedException {
        ((EditText) a.findViewById(field)).setText(text);
        click(a, R.id.continu);
    }

    private static void clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) { root.performClick(); return; }
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
    }

    /** The type step: waits for the type list and picks its first type. */
    private static void chooseType(Activity a) throws InterruptedException {
        Spinner types = a.findViewById(R.id.type);
        Loopers.idleMainUntil(() -> types.isEnabled() && types.getCount() > 1, WAIT);
        types.setSelection(1);
        click(a, R.id.continu);
    }

    /** In the gallery that the screen opened: the first folder, then its picture at the given place. */
    private static void pickPhoto(Activity from, int index) throws InterruptedException {
        GalleryActivity gallery = follow(from, GalleryActivity.class);
        GridView grid = gallery.findViewById(R.id.fragment_photo).findViewById(R.id.gridView);
        grid.performItemClick(null, 0, 0);
        grid.getAdapter().getView(index, null, grid).findViewById(R.id.image).performClick();
        Loopers.idleMainUntil(gallery::isFinishing, WAIT);
        returnResult(from, gallery);
    }

    private static void contactEmail(Activity a, String email) throws InterruptedException {
        click(a, R.id.line2);
        ((EditText) Screens.latestDialog().findViewById(R.id.email)).setText(email);
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
    }
}
