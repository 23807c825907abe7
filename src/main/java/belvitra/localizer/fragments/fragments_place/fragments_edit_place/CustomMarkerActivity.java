/*
 * Lets the user pick an image from a gallery screen, preview it as a marker on a map at the
 * place's location, and upload it as the place's marker icon. The place id and a "lat/lng"
 * location string come from the intent. The picked path returns through onActivityResult, which
 * draws the preview. On finish, uploadMarker scales and rotates the image on a background thread,
 * then sends it in a PUT request. A watchdog thread, shared through timerRunning, responseReceived
 * and timedOut, shows a timeout dialog through a main-thread Handler if no reply comes within 120
 * seconds. A successful upload deletes the temporary file, sets refresh flags on other activities
 * and closes this screen.
 */
package belvitra.localizer.fragments.fragments_place.fragments_edit_place;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.ui.IconGenerator;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomMarkerActivity extends AppCompatActivity {

    //View
    private Toolbar toolbar;
    private Button selectImageButton;
    private Button finishButton;
    private ProgressBar loadingProgress;
    private ProgressBar uploadProgress;
    //Map view
    private MapView mapView;
    private GoogleMap googleMap;
    private LinearLayout overviewLayout;
    //Http call
    public NetworkRequests networkRequests;
    //Data
    private int placeId;
    /**
     * Empty until the gallery returns a path in onActivityResult. uploadMarker reads whatever
     * value it holds at that moment.
     */
    private String imagePath = "";
    /**
     * Expected as "latitude/longitude", the format that parseLocation splits.
     */
    private String location = "";
    private String localeCode = "";
    private SharedPreferences userPreferences;
    private SharedPreferences appPreferences;
    private NetworkChecker networkChecker;
    private Thread timeoutThread;
    //To avoid displaying timeout message already displayed
    private int timeout = 120000;
    /**
     * Set only by the handler when the watchdog fires. onSuccess then ignores the late reply, and
     * startTimer clears it for the next upload.
     */
    private boolean timedOut = false;
    /**
     * Bound to the main looper because the activity is built on the main thread, so
     * showTimeoutDialog runs where views may be touched.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };
    private boolean timerRunning = false;
    /**
     * Volatile because the watchdog thread polls it while main-thread callbacks set it.
     */
    private volatile boolean responseReceived = false;
    /**
     * While true, the back button does nothing. In this class only showTimeoutDialog sets it back
     * to false.
     */
    private boolean uploading = false;

    @Override
    public void onCreate(Bundle state) {
        setTheme(R.style.PlaceTheme);
        super.onCreate(state);

        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        localeCode = appPreferences.getString("locale", "");

        //Force the locale language
        Configuration config = new Configuration();
        // Only "fr" and "en" force a language, and any other value keeps the device locale. This
        // is applied before setContentView so the layout's strings follow it.
        switch (localeCode){
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        //Set layout
        setContentView(R.layout.fragment_custom_marker);

        //Connection detector
        networkChecker = new NetworkChecker(this);

        // Timer
        createTimerThread();

        //Http Call
        networkRequests = new NetworkRequests();

        //View
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlue));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        selectImageButton = (Button)findViewById(R.id.select_image);
        finishButton = (Button)findViewById(R.id.finish);
        finishButton.setBackgroundResource(R.drawable.blue_button);
        loadingProgress = (ProgressBar)findViewById(R.id.loading);
        uploadProgress = (ProgressBar)findViewById(R.id.uploading);
        overviewLayout = (LinearLayout) findViewById(R.id.overview_layout);
        mapView = (MapView)findViewById(R.id.map_view);
        // MapView needs the activity's onCreate forwarded to it before the map can be used.
        mapView.onCreate(state);

        //Get data
        Intent intent = getIntent();
        placeId = intent.getIntExtra("id", 0);
        location = intent.getStringExtra("location");

        //Set title
        setTitle(getString(R.string.customize_marker));

        //Listener
        //Select image

        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomMarkerActivity.this, GalleryActivity.class);
                intent.putExtra("extra", "map_icon");
                // Request code 1 is the value onActivityResult checks to read the chosen image
                // path.
                startActivityForResult(intent, 1);
            }
        });

        //Finish

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadMarker();
            }
        });
    }

    //Handle marker image
    public static Bitmap loadScaledBitmap(String path, float size, boolean filter) {
        // Stays the identity matrix, meaning no rotation, unless the EXIF orientation below names
        // 90, 180 or 270 degrees.
        Matrix matrix = new Matrix();

        try {
            // Any failure reading EXIF is caught below. The image is then only scaled, not
            // rotated.
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int angle = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            }
            else
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            }
            else
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }

            matrix.postRotate(angle);
        }
        catch (Exception e) {
            //Empty
        }

        Bitmap image = BitmapFactory.decodeFile(path);

        float width = image.getWidth();
        float height = image.getHeight();
        // size is the target pixel area, and the aspect ratio is kept. For a 400x300 image with
        // size 10000: height/width = 0.75, 10000 / 0.75 = 13333.3, sqrt gives 115. The new height
        // is (int)(10000 / 115) = 86, so the result is 115x86.
        int newWidth = (int)Math.sqrt(size / (height/width));
        int newHeight = (int)(size / newWidth);
        Bitmap scaledImage = Bitmap.createScaledBitmap(image, newWidth, newHeight, filter);

        // Rotation is applied after scaling, so it works on the small bitmap. Width and height
        // swap for 90 and 270 degrees.
        return Bitmap.createBitmap(scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), matrix, true);
    }

    private void showMarkerPreview(final LatLng location, final String imagePath){
        // The map loads asynchronously. The marker is built only inside the callback, once a
        // GoogleMap exists.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;

                //Create the marker
                IconGenerator mIconGenerator = new IconGenerator(CustomMarkerActivity.this);
                ImageView mImageView = new ImageView(CustomMarkerActivity.this);

                //Set layout
                int imageSize = (int)getResources().getDimension(R.dimen.custom_profile_image);
                mImageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
                mImageView.setAdjustViewBounds(true);
                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // IconGenerator renders this ImageView as the marker bitmap, at the dimension read
                // above with centre-crop scaling.
                mIconGenerator.setContentView(mImageView);

                //Load image
                mImageView.setImageBitmap(loadScaledBitmap(imagePath, 10000f, true));
                Bitmap mIconBitmap = mIconGenerator.makeIcon();

                //Position
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(location);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIconBitmap));

                //Setup map view
                googleMap.clear();
                googleMap.addMarker(markerOptions);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(location).zoom(8).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                mapView.invalidate();
                // Resuming the MapView here is what makes the map and its animated camera draw.
                mapView.onResume();
            }
        });
    }

    //Parse coordinates
    private LatLng parseLocation(String location){
        // For "48.85/2.35", this returns LatLng(48.85, 2.35). A string without "/" throws
        // ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
        String[] coordinates = location.split("/");
        return new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
    }

    //Handling activity result
    @Override
    public void onActivityResult(int request, int result, Intent intent){
        if (request == 1) {
            if (result == Activity.RESULT_OK) {
                overviewLayout.setVisibility(View.VISIBLE);
                imagePath = intent.getStringExtra("path");
                // The preview always uses the location from the intent. Only the image changes
                // between picks.
                showMarkerPreview(parseLocation(location), imagePath);
            }
        }
        super.onActivityResult(request, result, intent);
    }

    public void uploadMarker() {

        // One random name links the three steps: the file saved in the background, the file
        // attached to the upload, and the file deleted after success.
        final String randomImageFileName = UUID.randomUUID().toString();
        AsyncTask<Void, Void, String> putRequest = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... voids) {
                // Scaling to about 10000 pixels of area and applying the EXIF rotation happen off
                // the main thread.
                Bitmap rotatedBitmap = loadScaledBitmap(imagePath, 10000, true);

                String filePath = imagePath;
                String fileName = "icon" + randomImageFileName + ".jpg";

                // The upload below looks in AppConfig.TEMP_DIR_PATH for the same "icon" + uuid +
                // ".jpg" name that is built here.
                ImageUtils.rotateAndSave(rotatedBitmap, filePath, fileName);

                return "";
            }

            @Override
            protected void onPostExecute(String message) {
                // Runs on the main thread after doInBackground. It hides the busy indicator, hides
                // the finish button and shows the upload bar.
                loadingProgress.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.GONE);
                uploadProgress.setVisibility(View.VISIBLE);

                //Perform post request
                int user_id = userPreferences.getInt("user_id", 0);
                // A request is sent only when a non-zero user id has been stored.
                if (user_id != 0) {
                    RequestParams params = new RequestParams();

                    params.put("user_id", user_id);
                    params.put("id", placeId);

                    try {
                        // RequestParams throws if the file does not exist. The catch then lets the
                        // request go without a map_icon part.
                        params.put("map_icon", new File(AppConfig.TEMP_DIR_PATH, "icon" + randomImageFileName + ".jpg"));
                    } catch (FileNotFoundException e) {
                        //Empty
                    }

                    // With no connection, the timeout dialog is shown at once and no request or
                    // watchdog starts.
                    if (networkChecker.isConnected()) {
                        uploading = true;
                        //Timer
                        startTimer();
                        // The request itself may run up to 500000 ms. The watchdog shows its
                        // dialog after 120000 ms without a reply.
                        NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.customize_location_marker_), ""), params, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // This handler only shows a toast. The timer flags stay as they
                                // are, so the watchdog keeps running to its end.
                                Toast.makeText(CustomMarkerActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                //Response in JSON
                                if (timedOut)
                                    return;
                                timeoutThread.interrupt();
                                timerRunning = false;
                                responseReceived = true;

                                if (!isFinishing()) {

                                    try {
                                        // The reply is read as an array whose first object carries
                                        // a "message" field. Only "success" has an effect, and any
                                        // other value leaves the screen open.
                                        JSONObject object = response.getJSONObject(0);
                                        String sMessage = object.getString("message");

                                        if (sMessage.equals("success")) {
                                            //Delete image
                                            File imageFile = new File(AppConfig.TEMP_DIR_PATH, "icon" + randomImageFileName + ".jpg");
                                            // Removes the temporary icon once the server has
                                            // accepted it.
                                            imageFile.delete();

                                            //Refresh next time
                                            MapsActivity.reloadOnReturn = true;
                                            // These static flags of the other activities are set
                                            // so that they act on them when shown again.
                                            ViewListActivityNew.horizontalAdvertisingSpotsReady = true;
                                            MapsActivity.keepCameraForLocation = true;

                                            //Output
                                            Toast.makeText(CustomMarkerActivity.this, getString(R.string.marker_customized), Toast.LENGTH_SHORT).show();

                                            //Finish activity
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        //Empty
                                    }
                                }
                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                // Byte counts are divided by 1000 so they fit the bar's int range.
                                // Example: 2,500,000 total bytes gives a maximum of 2500.
                                uploadProgress.setMax((int)(totalSize / 1000));
                                uploadProgress.setProgress((int)(bytesWritten / 1000));
                            }
                        });
                    } else {
                        showTimeoutDialog();
                    }
                }
            }
        };
        putRequest.execute(null, null, null);
    }

    @Override
    public void onDestroy() {
        if (timerRunning) {
            timeoutThread.interrupt();
            timerRunning = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    //Custom dialog

    public void showTimeoutDialog() {
        // Clearing uploading here lets the back button work again after a timeout or a missing
        // connection.
        uploading = false;
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.timeout_dialog, null);
        final TextView positiveButton = (TextView) alertLayout.findViewById(R.id.positive_button);
        final Dialog alert = new Dialog(this, R.style.MaterialDialogSheet);
        alert.setContentView(alertLayout);
        // Not cancelable, so only the positive button dismisses the dialog.
        alert.setCancelable(false);
        alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alert.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    //Handling action bar event

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // With no break, the home case goes on to the superclass call after onBackPressed.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    //Time out handling
    public void createTimerThread(){
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Same arithmetic as the timeout: 6,000 passes of up to 20 ms each.
                for (int i=0; i<timeout/20; i++) {
                    if (!responseReceived){
                        try {
                            Thread.sleep(20);
                        }
                        catch (InterruptedException e) {
                            //empty
                        }
                    }
                }

                // Reached after about 6,000 passes of 20 ms, roughly 120 s, without a reply. The
                // message makes the main thread show the timeout dialog.
                if (!responseReceived) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }
    //Timer call

    private void startTimer(){
        if (!timerRunning) {
            // A started Thread cannot be started again, so each upload builds a fresh watchdog
            // before starting it.
            createTimerThread();
            responseReceived = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    //Back button handling
    @Override
    public void onBackPressed() {
        // Back presses are ignored while uploading is true, so the screen stays open during the
        // upload.
        if (!uploading) {
            super.onBackPressed();
        }
    }
}
