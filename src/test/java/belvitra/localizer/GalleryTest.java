package belvitra.localizer;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The phone's media picker (MED-01), as the small-ad wizard opens it, over pictures put into the phone's media store. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private static final long WAIT = 15000;
    private ApiStandIn api;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        // Installed before any photo is added, since the photos below go into it.
        MediaStoreStandIn.install();
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void backInAFolderShowsTheFoldersAgain() throws Exception {
        // DCIM gets two pictures and Screenshots one, so the folder grid and the DCIM grid each
        // hold two cells.
        MediaStoreStandIn.photo("DCIM", "a.jpg", 16, 16);
        MediaStoreStandIn.photo("DCIM", "b.jpg", 16, 16);
        MediaStoreStandIn.photo("Screenshots", "c.jpg", 16, 16);
        int me = api.signedUpUser(1, "me@example.org", "password1", "Me");
        ViewListActivityNew list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        list.findViewById(R.id.fab_add).performClick();
        LinearLayout addMenu = (LinearLayout) ((ViewGroup) list.findViewById(R.id.add_layout)).getChildAt(0);
        // Finds the entry by its label, not its position; every child is cast to TextView.
        for (int i = 0; i < addMenu.getChildCount(); i++)
            if (((TextView) addMenu.getChildAt(i)).getText().toString().equals(list.getString(R.string.add_small_ad))) addMenu.getChildAt(i).performClick();
        AddTalvaTecActivity add = Screens.follow(list, AddTalvaTecActivity.class);
        ((Spinner) add.findViewById(R.id.type)).setSelection(1);            // a sale
        add.findViewById(R.id.continu).performClick();
        // The media button appears only after the form's next step is built, so the test polls for
        // it before clicking.
        Loopers.idleMainUntil(() -> add.findViewById(R.id.add_media) != null, WAIT);
        add.findViewById(R.id.add_media).performClick();
        GalleryActivity gallery = Screens.follow(add, GalleryActivity.class);
        GridView grid = gallery.findViewById(R.id.fragment_photo).findViewById(R.id.gridView);

        assertEquals(2, grid.getCount());                               // the folders, newest first
        // Newest folder first, so position 1 is DCIM.
        grid.performItemClick(null, 1, 1);
        assertEquals(2, grid.getCount());                               // DCIM's pictures
        gallery.onBackPressed();
        // A short idle so the work the back press queues has run before the checks.
        Loopers.idleMainUntil(() -> true, 100);
        // The first back press inside a folder returns to the folders instead of closing.
        assertFalse(gallery.isFinishing());
        assertEquals(2, grid.getCount());
        grid.performItemClick(null, 1, 1);
        assertEquals(2, grid.getCount());
        gallery.onBackPressed();
        Loopers.idleMainUntil(() -> true, 100);
        // At folder level, back closes the picker.
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }
}
