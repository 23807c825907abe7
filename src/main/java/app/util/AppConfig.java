/*
 * Holds process-wide settings as static fields. These are three folder paths under the public
 * Documents directory, mutable option values that any class can read or overwrite, and a lookup of
 * the API base address from string resources. Nothing here is persisted, so every option goes back
 * to its initial value when the process restarts.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import belvitra.localizer.R;

public class AppConfig {

    /********************************************
     *             Android Paths
     ********************************************/
    public final static String TEMP_DIR_PATH = Environment.
            getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/sample.app/temp/";
    /**
     * Like the temp path, this ends with a slash, so a file name can be appended by plain
     * concatenation; ImageUtils instead joins it with new File(dir, name).
     */
    public final static String DOWNLOAD_DIR_PATH = Environment.
            getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/sample.app/Downloaded images/";
    /**
     * Parent folder of both paths above.
     */
    public final static String APP_DIRECTORY = Environment.
            getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/sample.app/";


    /********************************************
     *                 Options
     ********************************************/
    public static int pendingCount = 0;
    public static long lastSyncTime = 0;
    public static int minZoom = 18;
    public static int maxRetries = 5;
    public static int requestTimeout = 5;
    public static int thumbnailSize = 10;
    public static int previewSize = 10;

    public static String currentLanguage = "";
    public static Bitmap cachedBitmap = null;
    public static String currentAddress = "";

    public static String GPS_ENABLED_KEY = "gps_enabled";
    public static boolean gpsEnabled = false;

    public static boolean reloadLocationDetails = false;

    /** The web API's base address: the one setting that runs and tests point at a server. */
    public static String apiBaseUrl(Context context) {
        // Read from resources on every call, so the value follows the resources of the context
        // passed in.
        return context.getString(R.string.api_base_url);
    }


}
