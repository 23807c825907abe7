/*
 * Serves picture and video rows to the app's content queries under MediaStore.AUTHORITY. install
 * empties the static file list and registers the provider, so it must run before photo or video in
 * each test. photo and video write real files to external storage, and through file() each one is
 * registered under a content uri whose last segment is its index in the list. query walks that
 * list backwards, returning newest first, and filters rows by images versus video and by an
 * optional path argument. The index doubles as the _ID column, so ids in uris and rows agree.
 */
package belvitra.localizer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's media store (authority "media"), which Robolectric lacks: it lists the picture and video files that a
 * test put into the emulated external storage, newest first, and opens them by their content uri.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Shared by every instance; a file's position here is both its uri id and its _ID.
     */
    private static final List<File> files = new ArrayList<>();

    static void install() {
        // Clearing restarts ids at 0, so a test's first file gets ".../media/0".
        files.clear();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** A real JPEG picture of the given size in a folder of the external storage. */
    static String photo(String folder, String name, int width, int height) throws IOException {
        File f = file(folder, name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Draws one pixel per column along the diagonal, y = x*height/width; with width 4 and
        // height 2, y takes the values 0, 0, 1, 1.
        for (int x = 0; x < width; x++) image.setRGB(x, x * height / width, 0x3366cc);
        ImageIO.write(image, "jpg", f);
        return f.getPath();
    }

    /** A small MP4 file (its "ftyp" header and some bytes) in a folder of the external storage. */
    static String video(String folder, String name) throws IOException {
        File f = file(folder, name);
        byte[] bytes = new byte[4096];
        // Only the first 12 of the 4096 bytes are set; the rest stay zero.
        System.arraycopy(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, 0, bytes, 0, 12);
        Files.write(f.toPath(), bytes);
        return f.getPath();
    }

    private static File file(String folder, String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File f = new File(dir, name);
        // files.size() is read before the add, so the id equals the index the file is about to
        // take; names ending ".mp4" go under video, all others under images.
        Uri uri = Uri.parse("content://media/external/" + (isVideo(f) ? "video" : "images") + "/media/" + files.size());
        // Each read gets a new stream on the file.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(f); } catch (FileNotFoundException e) { throw new IllegalStateException(e); }
        });
        files.add(f);
        return f;
    }

    private static boolean isVideo(File f) {
        return f.getName().endsWith(".mp4");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The uri path alone decides between video rows and image rows.
        boolean videos = uri.getPath().contains("/video/");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int n = files.size() - 1; n >= 0; n--) {
            File f = files.get(n);
            // Only args[0] is used, as a file path; the selection text itself is ignored.
            if (isVideo(f) != videos || (args != null && !args[0].equals(f.getPath()))) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns.DATA: row[i] = f.getPath(); break;
                    // n is the list index, matching the id in the file's content uri.
                    case MediaStore.MediaColumns._ID: row[i] = n; break;
                    case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: row[i] = f.getParentFile().getName(); break;
                    case MediaStore.MediaColumns.SIZE: row[i] = f.length(); break;
                    // Any column the code does not recognise is returned as null.
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return null; }

    /**
     * Nothing can be written through this provider: insert returns null, while delete and update
     * report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
