/*
 * Lets the user pick an image, previews it as a custom map marker at the opportunity's location,
 * then shrinks the image, saves it under a random name and uploads it for the marker ID passed in
 * the intent. The select button opens GalleryActivity. Its result sets imagePath and draws the
 * preview through addMarker, and the finish button runs uploadIcon, which resizes the image on a
 * background task and then sends the file. A timeout thread is started by startTimer and stopped
 * by the response callbacks or uploadFailed; if it runs out, it posts to timeoutHandler. The busy
 * flag keeps the user on the screen while an upload is pending.
 */
package belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.UUID;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomMarkerActivity extends AppCompatActivity {

    /**
     * Toolbar
     */
    private Toolbar toolbar;
    
    /**
     * Select image button
     */
    private Button selectImageButton;

    /**
     * Finish button
     */
    private Button finishButton;

    /**
     * Loading progress bar
     */
    private ProgressBar loadingBar;

    /**
     * Uploading progress bar
     */
    private ProgressBar uploadingBar;
    
    /**
     * Google map
     */
    private MapView mapView;

    /**
     * Google map helper
     */
    private GoogleMap map;

    /**
     * Overview layout
     */
    private LinearLayout overviewLayout;
    
    /**
     * Path of original bitmap file
     */
    private String imagePath = "";

    /**
     * Marker ID
     */
    private int markerId;
    
    /**
     * Location text
     */
    private String location = "";
    
    /**
     * Shared preference for user
     */
    private SharedPreferences userPreferences;

    /**
     * Shared preference for app
     */
    private SharedPreferences appPreferences;

    /**
     * API client
     */
    public NetworkRequests apiClient;

    /**
     * Network helper object
     */
    private NetworkChecker networkHelper;

    /**
     * Language of the app
     */
    private String locale = "";

    /**
     * Thread for timing out the request
     */
    private Thread timeoutThread;
    
    /**
     * Time before a request times out
     */
    private int timeoutMillis = 120000;
    
    /**
     * Request timed out flag
     */
    private boolean timedOut = false;
    
    /**
     * Handler for timeout
     */
    private Handler timeoutHandler = new Handler() {
        // Runs on the thread that created the activity, so the dialog can be shown here; once
        // timedOut is set, later success or failure callbacks return without acting.
        public void handleMessage(Message msg) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * Check if timer is running or exit
     */
    private boolean timerRunning = false;

    /**
     * Check if response was received
     */
    private volatile boolean responseReceived = false;
    
    /**
     * Checks if the app is doing any expensive operations
     */
    private boolean busy = false;

    /**
     * Starts the timeout thread
     */
    private void startTimer() {

        // A Thread can run only once, so each start builds a new one, and the guard stops a second
        // timer from starting while one is counting. responseReceived is reset so the new thread
        // does not exit at once, and timedOut is cleared so the new request's callbacks are
        // handled.
        if (!timerRunning) {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView, so the views inflated
        // below are styled with it.
        setTheme(R.style.OpportunityTheme);

        super.onCreate(savedInstanceState);

        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        // Only "en" and "fr" change the resource language; any other stored value keeps the device
        // language.
        locale = appPreferences.getString("locale", "");
        Configuration config = new Configuration();
        switch (locale)
        {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.fragment_custom_marker);

        networkHelper = new NetworkChecker(this);
        // An unstarted thread is created here so that uploadFailed can call interrupt on
        // timeoutThread even when it runs before any request; interrupting a thread that was never
        // started has no effect.
        createTimeoutThread();

        apiClient = new NetworkRequests();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        selectImageButton = findViewById(R.id.select_image);
        finishButton = findViewById(R.id.finish);
        finishButton.setBackgroundResource(R.drawable.blue_button);
        loadingBar = findViewById(R.id.loading);
        uploadingBar = findViewById(R.id.uploading);
        overviewLayout = findViewById(R.id.overview_layout);

        mapView = findViewById(R.id.map_view);
        // The MapView receives the activity's onCreate before addMarker calls getMapAsync on it.
        mapView.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // location is expected as "latitude/longitude" text, and it is parsed only when an image
        // comes back from the gallery.
        markerId = intent.getIntExtra("id", 0);
        location = intent.getStringExtra("location");

        setTitle(getString(R.string.customize_marker));

        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomMarkerActivity.this, GalleryActivity.class);
                intent.putExtra("extra", "map_icon");
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadIcon();
            }
        });

    }

    /**
     * Method for adding a marker to the map
     *
     * @param latLng Latitude and longitude of the location
     * @param iconUrl Path of the image file used for the icon
     */
    private void addMarker(final LatLng latLng, final String iconUrl) {

        // The callback runs once the map is ready. Each call clears the map first, so picking
        // another image replaces the previous preview marker instead of adding a second one.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                map = googleMap;

                IconGenerator iconGenerator = new IconGenerator(CustomMarkerActivity.this);

                // Create image view for marker
                ImageView imageView = new ImageView(CustomMarkerActivity.this);
                // Both sides use the same dimension and the image is cropped to fill it, so every
                // picked image is rendered into the same square before IconGenerator draws the
                // icon around it.
                int imageSize = (int) getResources().getDimension(R.dimen.custom_profile_image);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iconGenerator.setContentView(imageView);

                // Load bitmap from resized image
                Bitmap bitmapCrop = loadScaledBitmap(iconUrl, 10000, true);
                // The preview uses the same 10000-pixel limit and filtering as uploadIcon, so it
                // shows the downscaled pixels that are later uploaded.
                imageView.setImageBitmap(bitmapCrop);
                bitmapCrop = iconGenerator.makeIcon(); // Retreive final icon bitmap

                // Add marker with icon
                MarkerOptions marker = new MarkerOptions().position(latLng);
                marker.icon(BitmapDescriptorFactory.fromBitmap(bitmapCrop));
                map.clear();
                map.addMarker(marker);

                // The camera jumps, without animation, to the marker at zoom level 8.
                CameraPosition camera = new CameraPosition.Builder().target(latLng).zoom(8).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));

                mapView.invalidate();

                // Needed to show the map
                mapView.onResume();

            }
        });

    }

    /**
     * Creates a LatLng coordinates object from a formatted text string
     *
     * @param location Text of latitude and longitude
     */
    private LatLng parseLatLng(String location) {

        // For "48.85/2.35" this returns LatLng(48.85, 2.35). Text without a "/" throws
        // ArrayIndexOutOfBoundsException, a non-numeric part throws NumberFormatException, and
        // anything after a second "/" is ignored.
        String[] parts = location.split("/");

        double latitude = Double.parseDouble(parts[0]);
        double longitude = Double.parseDouble(parts[1]);

        return new LatLng(latitude, longitude);
    }

    /**
     * Load a limited version of the original bitmap from file
     *
     * @param imagePath The path to image file
     * @param sizeLimit The amount of pixels the image must be sized to
     * @param scaleUp Whether filtering is used when scaling
     * @return Resized copy of the image file as a bitmap
     */
    public static Bitmap loadScaledBitmap(String imagePath, float sizeLimit, boolean scaleUp){

        Bitmap scaledBitmap;
        // BitmapFactory.decodeFile does not apply the EXIF orientation, so the orientation tag is
        // turned into a rotation matrix that is applied after scaling. If the EXIF data cannot be
        // read, the matrix stays identity and the image keeps its stored orientation.
        Matrix mat = new Matrix();

        try {

            ExifInterface exif = new ExifInterface(imagePath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationInDegrees = 0;

            switch (rotation){

                case ExifInterface.ORIENTATION_ROTATE_90: rotationInDegrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotationInDegrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotationInDegrees = 270; break;

            }
            mat.postRotate(rotationInDegrees);

        } catch (Exception e) {}

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath); // Get bitmap of file

        float aspectRatio = ((float)bitmap.getHeight()) / ((float)bitmap.getWidth()); // Determine ratio of image

        // For a 4000x3000 image the ratio is 0.75, so sizeX = sqrt(10000 / 0.75) ≈ 115 and sizeY =
        // 10000 / 115 ≈ 86. That gives about 9890 pixels in the original proportions. Smaller
        // images are enlarged, for example 50x50 becomes 100x100.
        int sizeX = (int) Math.sqrt(sizeLimit / aspectRatio); // Determine X size based on ratio and max pixel

        int sizeY = (int) (sizeLimit / sizeX); // Determine Y size based on max pixels and X

        scaledBitmap = Bitmap.createScaledBitmap(bitmap,sizeX,sizeY,scaleUp);
        // A 90 or 270 degree rotation swaps the sides, for example 115x86 becomes 86x115.
        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), mat, true);

        return rotatedBitmap;
    }

    /**
     * Upload a custom marker icon
     */
    public void uploadIcon() {

        // This one random name links the file saved in the background, the file attached to the
        // upload, and the file deleted after success.
        final String iconUUID = UUID.randomUUID().toString();

        // The resize runs off the main thread in doInBackground, while onPreExecute and
        // onPostExecute run on the main thread, so the views are only touched there.
        new AsyncTask<Void, Void, String>() {

            /**
             * Shows the loading bar before the background work
             */
            @Override
            protected void onPreExecute() {

                loadingBar.setVisibility(View.VISIBLE);
            }

            /**
             * Resizes and saves the icon in a background thread
             */
            @Override
            protected String doInBackground(Void... args) {

                // imagePath is the gallery result stored by onActivityResult. The returned string
                // is not used by onPostExecute.
                Bitmap imageCrop = loadScaledBitmap(imagePath, 10000, true);
                ImageUtils.rotateAndSave(imageCrop, imagePath, "icon" + iconUUID + ".jpg");

                return "";
            }

            /**
             * Uploads the saved icon
             **/
            @Override
            protected void onPostExecute(String result) {

                loadingBar.setVisibility(View.INVISIBLE);
                // The finish button is hidden so the upload cannot be started twice; uploadFailed
                // and the no-connection branch show it again.
                finishButton.setVisibility(View.GONE);
                uploadingBar.setVisibility(View.VISIBLE);

                // If no user ID is stored, the default 0 is read and the upload ends through
                // uploadFailed without a request.
                int userId = userPreferences.getInt("user_id", 0);
                if (userId != 0) {

                    RequestParams params = new RequestParams();

                    params.put("user_id", userId);
                    params.put("id", markerId);
                    
                    try {
                        File myFile = new File(AppConfig.TEMP_DIR_PATH, "icon" + iconUUID + ".jpg");
                        // If the file cannot be found, nothing is sent and an error is shown.
                        params.put("map_icon", myFile);
                    } catch (FileNotFoundException e) {
                        uploadFailed();
                        return;
                    }
                    
                    if (networkHelper.isConnected()) {
                    	
                    	// busy blocks back navigation until uploadFailed or showTimeoutDialog clears it.
                    	busy = true;
                    	startTimer();

                        // The endpoint address is read from app preferences under the key named by
                        // a string resource. The callbacks below handle progress, the reply and
                        // each failure form.
                        NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.customize_opportunity_marker_), ""), params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                                // A reply that arrives after the timeout dialog has been shown is
                                // ignored.
                                if (timedOut) {
                                    return;
                                }

                                // The interrupt wakes the sleeping timeout thread, and
                                // responseReceived makes its loop finish without posting the
                                // timeout message.
                                timeoutThread.interrupt();
                                timerRunning = false;
                                responseReceived = true;

                                // If the activity is already closing, neither its views nor
                                // finish() are touched.
                                if (isFinishing()) {
                                    return;
                                }

                                try {

                                    // The reply is read as a JSON array whose first object carries
                                    // "message". Any value other than "success", or a reply that
                                    // cannot be read this way, goes to uploadFailed.
                                    JSONObject jsonObject = response.getJSONObject(0);
                                    String result = jsonObject.getString("message");

                                    if (result.equals("success")) {

                                        // Delete cache image
                                        File cacheFile = new File(AppConfig.TEMP_DIR_PATH,"icon" + iconUUID + ".jpg");
                                        cacheFile.delete();

                                        // Static flags on MapsActivity and ViewListActivityNew are
                                        // set before the screen closes. busy stays set, but
                                        // finish() does not go through onBackPressed, so it does
                                        // not block closing.
                                        MapsActivity.reloadOnReturn = true;
                                        ViewListActivityNew.horizontalProductsReady = true;
                                        MapsActivity.keepCameraForOpportunity = true;
                                        Toast.makeText(CustomMarkerActivity.this, getString(R.string.marker_customized), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        uploadFailed();
                                    }

                                } catch (JSONException e) {
                                    uploadFailed();
                                }
                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);

                                // Byte counts are divided by 1000 so large sizes fit the int range
                                // of ProgressBar. For example, 2,500,000 of 5,000,000 bytes gives
                                // progress 2500 of max 5000.
                                uploadingBar.setMax((int)(totalSize / 1000));
                                uploadingBar.setProgress((int)(bytesWritten / 1000));
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {

                                // All three failure forms end the same way, through uploadFailed.
                                uploadFailed();
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject errorResponse) {

                                uploadFailed();
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONArray errorResponse) {

                                uploadFailed();
                            }
                        });
                    } else {
                        // Without a connection, neither the request nor the timer is started; the
                        // finish button comes back and the timeout dialog is shown instead.
                        finishButton.setVisibility(View.VISIBLE);
                        uploadingBar.setVisibility(View.INVISIBLE);
                        showTimeoutDialog();
                    }
                } else {
                    uploadFailed();
                }
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Stops the timer, restores the finish button and shows an error
     */
    private void uploadFailed() {
        // After the timeout has fired, the dialog has already been shown and busy cleared, so a
        // later failure adds no toast.
        if (timedOut) {
            return;
        }
        // The timer is stopped the same way a successful reply stops it, and then the upload state
        // set in onPostExecute is undone.
        timeoutThread.interrupt();
        timerRunning = false;
        responseReceived = true;
        busy = false;
        finishButton.setVisibility(View.VISIBLE);
        uploadingBar.setVisibility(View.INVISIBLE);
        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Create a thread to time out the request
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread polls in 20 ms steps, so 120000 / 20 = 6000 steps make two minutes.
                // Once responseReceived is true the remaining steps pass without sleeping, and an
                // interrupt only ends the current sleep early. So responseReceived alone decides
                // whether the timeout message is sent.
                int iterNum = timeoutMillis / 20;
                for (int i = 0; i < iterNum; i++) {
                    if (!responseReceived) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {}
                    }
                }
                if (!responseReceived) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }
    
    /**
     * Shows the timeout dialog
     */
    public void showTimeoutDialog() {

    	// Clearing busy lets the user leave the screen after a timeout or when there is no
    	// connection.
    	busy = false;
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.timeout_dialog, null);

        TextView dialogPositiveButton = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(CustomMarkerActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        // Back presses and outside taps do not close the dialog; only its positive button does.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the result of the select button's request code 1 is handled, and a cancelled pick
        // changes nothing.
        if (requestCode == 1) {

            if(resultCode == Activity.RESULT_OK){

                overviewLayout.setVisibility(View.VISIBLE);

                // The returned path is kept for uploadIcon and shown at once as the preview
                // marker.
                imagePath = data.getStringExtra("path");
                addMarker(parseLatLng(location), imagePath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {

        // Stopping the thread here keeps it from posting the timeout message, and so showing a
        // dialog, after the activity is gone.
        if (timerRunning) {

            timeoutThread.interrupt();
            timerRunning = false;
            responseReceived = true;
        }

        // The MapView receives onDestroy so it can release its resources along with the activity.
        mapView.onDestroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow goes through onBackPressed, so busy blocks it too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
    	
    	// While busy is set, back presses are ignored.
    	if (!busy) {
    		super.onBackPressed();
    	}
    }
}
