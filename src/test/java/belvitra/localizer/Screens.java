package belvitra.localizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import belvitra.localizer.activities.GalleryActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Follows the activities the app starts, and reads what a screen shows. */
final class Screens {
    private Screens() {}

    /** Starts the activity that the given one started last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        ActivityController<T> controller = Robolectric.buildActivity(expected, next);
        return controller.setup().get();
    }

    /** The texts of the visible text views, buttons included, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The root view of the window shown last (a popup menu, a dialog, the activity). */
    static View topWindow() {
        Object windows = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(Screens.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        String[] names = ReflectionHelpers.callInstanceMethod(windows, "getViewRootNames");
        return ReflectionHelpers.callInstanceMethod(windows, "getRootView", ReflectionHelpers.ClassParameter.from(String.class, names[names.length - 1]));
    }

    /** The first view of the given class under root, in layout order. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** What the screen shows: the activity's title and texts, then the dialog on top, if any. */
    static String describe(Activity a) {
        StringBuilder b = new StringBuilder("== " + a.getClass().getSimpleName() + " ==\n");
        for (String t : texts(a.getWindow().getDecorView())) b.append("  ").append(t).append('\n');
        Dialog d = latestDialog();
        if (d != null && d.isShowing()) {
            b.append("  -- dialog --\n");
            for (String t : texts(d.getWindow().getDecorView())) b.append("    ").append(t).append('\n');
        }
        return b.toString();
    }

    /** The text a screen's text view shows. */
    static CharSequence text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText();
    }

    /** A photo on the phone, as the gallery picks it: a small JPEG file; its path. */
    static String pickedPhoto() throws IOException {
        File photo = File.createTempFile("picked", ".jpg");
        Files.write(photo.toPath(), ApiStandIn.jpeg());
        return photo.getPath();
    }

    /** The gallery that the screen opened last answers with one picked photo. */
    static void pickPhoto(Activity screen) throws IOException {
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("type", "photo")
                .putExtra("selection_type", "unique_selection").putExtra("path", pickedPhoto()));
    }
}
