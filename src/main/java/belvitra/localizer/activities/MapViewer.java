/*
 * Shows one element, read from the launching intent, as a marker on a Google map and helps the
 * user turn on fine location so the map can also show their own position. onCreate applies the
 * saved language and requests the map, and onMapReady checks permission and the GPS provider, then
 * places the marker and camera. When location is off, a dialog or button leads to a permission
 * request or to startLocationUpdates. That path connects a GoogleApiClient, checks location
 * settings in onConnected, and asks for a resolution in onResult, whose answer comes back through
 * onActivityResult. A background countdown can post to a main-thread Handler to show a timeout
 * dialog.
 */
package belvitra.localizer.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import belvitra.localizer.R;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.Locale;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

/**
 * Acts as its own map, connection, connection-failure and settings-result callback, so every
 * asynchronous step of the location flow lands back in this activity.
 */
public class MapViewer extends FragmentActivity implements com.google.android.gms.maps.OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, ResultCallback, GoogleApiClient.OnConnectionFailedListener {

    private SharedPreferences preferences;
    /**
     * Null until onMapReady runs; the permission and settings callbacks call setMyLocationEnabled
     * on it.
     */
    private com.google.android.gms.maps.GoogleMap map;
    /**
     * Overwritten in onMapReady with the intent's "category_of_element" extra, which picks the
     * marker icon.
     */
    private String category = "";
    private boolean loaded = false;
    private NetworkChecker gpsMonitor;
    public NetworkRequests networkRequests;

    private LocationRequest locationRequest;

    private GoogleApiClient googleApiClient;

    /**
     * Being final with a constant initializer makes this a compile-time constant, which the case
     * label in onRequestPermissionsResult requires.
     */
    final private int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2000;

    /**
     * Request code that links startResolutionForResult in onResult to the matching branch of
     * onActivityResult.
     */
    private int gpsSettingRequest = 100;

    /**
     * Total countdown; the worker below divides it into 20 ms sleeps, so 120000 gives 6000 steps,
     * about two minutes.
     */
    private int timoutMillies = 120000;
    private boolean timedOut = false;
    private Thread timeoutThread;
    private boolean timeoutRunning = false;
    /**
     * Volatile because the countdown thread reads it while onDestroy writes it on the main thread.
     */
    private volatile boolean timeoutStoped = false;
    /**
     * Created during activity construction, so this Handler is bound to the main looper and
     * handleMessage may show a dialog even though the message is sent from the worker thread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            timeoutRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * Banner shown while permission is missing or the GPS provider is off, and hidden once the
     * my-location layer can be enabled.
     */
    private LinearLayout gpsStateLayout;

    /**
     * Any earlier client is disconnected first, so repeated taps or permission results don't leave
     * several connected clients each triggering a settings check.
     */
    private void startLocationUpdates(){

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi((Api) com.google.android.gms.location.LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        googleApiClient.connect();

        // The request is built after connect() yet read in onConnected; this holds because the
        // connection callback arrives after this method has returned.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30*1000);
        locationRequest.setFastestInterval(5 * 1000);
    }

    /**
     * Expects "lat/lng", e.g. "48.85/2.35" gives LatLng(48.85, 2.35); input without a slash or
     * with non-numeric parts throws instead of returning.
     */
    private LatLng parseLatLng(String location){
        String coordinates[] = location.split("/");
        double lat = Double.parseDouble(coordinates[0]);
        double lng = Double.parseDouble(coordinates[1]);

        return new LatLng(lat,lng);
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {

    }

    @Override
    public void onConnected(Bundle bundle) {

        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Adds the request to the settings check and makes the system show its enable-location
        // dialog even if the user dismissed it before; the answer is delivered to onResult.
        builder.setAlwaysShow(true);

        com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Builds the countdown thread; the thread's run method holds the whole timeout logic.
     */
    public void startTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {

                int timeOutCount = timoutMillies / 20;

                // Waits in 20 ms steps unless the timeout was stopped
                for(int i = 0; i < timeOutCount; i++){
                    // Once stopped, the remaining iterations run without sleeping, so the loop
                    // ends almost at once.
                    if(!timeoutStoped) {
                        try {
                            Thread.sleep(20);
                        }catch (InterruptedException e){}
                    }
                }

                // Checked again so that a countdown stopped during the last sleep doesn't post the
                // message.
                if(!timeoutStoped) {
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * A non-cancelable sheet, so only its buttons close it; the positive button runs the same
     * permission-or-settings logic as onActivateGPSClicked.
     */
    public void showGpsDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.enable_gps_dialog, null);

        TextView message = dialogView.findViewById(R.id.message);
        TextView positiveButton = dialogView.findViewById(R.id.positive_button);
        TextView negativeButton = dialogView.findViewById(R.id.negative_button);

        message.setText(getString(R.string.gps_requierment_));

        final Dialog dialog = new Dialog(this , R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Below API 23 the permission is granted at install time, so the settings check
                // can start at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(MapViewer.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        // The answer arrives in onRequestPermissionsResult with the same request
                        // code.
                        ActivityCompat.requestPermissions(MapViewer.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    } else {
                        startLocationUpdates();

                    }
                } else {

                    startLocationUpdates();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Acknowledge-only dialog; dismissing it does not restart the countdown or clear timedOut.
     */
    public void showTimeoutDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this , R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Without fine-location permission, asks for it; with permission, or below API 23, starts the
     * client whose settings check may prompt to enable location.
     */
    public void onActivateGPSClicked(View v){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(MapViewer.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(MapViewer.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            } else {
                startLocationUpdates();

            }
        } else {

            startLocationUpdates();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings resolution started in onResult is handled here; other request codes go
        // straight to the superclass.
        if(requestCode == gpsSettingRequest)
        {
            if(resultCode == RESULT_OK)
            {
                Toast.makeText(getApplicationContext(),getString(R.string.location_enabled), Toast.LENGTH_LONG).show();

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // RESULT_OK alone is not trusted; the GPS provider is queried again to decide
                // whether the banner stays.
                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (gps_enabled) {

                    gpsStateLayout.setVisibility(View.GONE);

                    // This permission check must come before setMyLocationEnabled, which needs
                    // fine-location permission.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(MapViewer.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    map.setMyLocationEnabled(true);
                }else{

                    gpsStateLayout.setVisibility(View.VISIBLE);
                }

            }

            else
            {
                //Disallowed to enable location
                Toast.makeText(getApplicationContext(),getString(R.string.location_disable),Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language chosen elsewhere in the app is stored under "locale" in this preferences
        // file; "en" and "fr" override the resource configuration, and any other value, including
        // the empty default, keeps the system language.
        preferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        String locale = preferences.getString("locale", "");

        Configuration c = new Configuration();

        switch (locale){
            case "en": c.locale = Locale.ENGLISH; getResources().updateConfiguration(c,null);
                break;
            case "fr": c.locale = Locale.FRENCH; getResources().updateConfiguration(c,null);
                break;
        }

        // Inflating after the configuration update makes the layout pick up strings in the chosen
        // language.
        setContentView(R.layout.activity_map_viewer);

        gpsStateLayout = findViewById(R.id.gps_state_layout);

        gpsMonitor = new NetworkChecker(this);

        networkRequests = new NetworkRequests();

        // Only constructs the countdown thread; it runs once start() is called on timeoutThread.
        startTimeoutThread();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);

        // The map loads asynchronously; all marker and permission work continues in onMapReady.
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onDestroy() {
        // Interrupting wakes the current sleep, and setting timeoutStoped makes the rest of the
        // loop skip sleeping and skip posting the timeout message.
        if(timeoutRunning){
            timeoutThread.interrupt();
            timeoutRunning = false;
            timeoutStoped = true;
        }
        // Disconnecting here stops further connection or settings callbacks from reaching a
        // destroyed activity.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    // With GPS already on, the my-location layer is enabled directly; otherwise
                    // the settings flow is started so the user is asked to turn location on.
                    if (gps_enabled) {
                        gpsStateLayout.setVisibility(View.GONE);

                        if (androidx.core.content.ContextCompat.checkSelfPermission(MapViewer.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        map.setMyLocationEnabled(true);
                    }else{

                        startLocationUpdates();
                    }
                }

                return;
            }

        }
    }

    @Override
    public void onResult(Result locationSettingsResult) {

        // Any status other than RESOLUTION_REQUIRED, including success, is ignored here, so the
        // banner is only updated by the permission and activity-result paths.
        final Status status = locationSettingsResult.getStatus();

        // 6: the settings can be fixed by showing the user a dialog
        if(status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
        {
            try
            {
                // Opens the system enable-location dialog; its outcome comes back through
                // onActivityResult with gpsSettingRequest.
                status.startResolutionForResult(MapViewer.this, gpsSettingRequest);
            }
            catch (IntentSender.SendIntentException e)
            {

            }
        }
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        map = googleMap;

        // From API 23 both runtime permission and the GPS provider must be present; below it only
        // the provider is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if(androidx.core.content.ContextCompat.checkSelfPermission(MapViewer.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                // The banner stays visible behind the dialog so the user can retry after
                // dismissing it.
                gpsStateLayout.setVisibility(View.VISIBLE);

                showGpsDialog();

            }else{
                gpsStateLayout.setVisibility(View.GONE);
                map.setMyLocationEnabled(true);
            }

        } else {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsUnavailable = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gpsUnavailable = (androidx.core.content.ContextCompat.checkSelfPermission(MapViewer.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } else {
                gpsUnavailable = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }

            if (gpsUnavailable) {
                gpsStateLayout.setVisibility(View.VISIBLE);
                showGpsDialog();

            } else {
                gpsStateLayout.setVisibility(View.GONE);

                map.setMyLocationEnabled(true);
            }
        }

        // The launching intent must carry "location" and "category_of_element": both are
        // dereferenced below, while a missing "name" only leaves the marker untitled.
        Intent intent = getIntent();
        String markerName = intent.getStringExtra("name");
        String locationS = intent.getStringExtra("location");
        category = intent.getStringExtra("category_of_element");
        LatLng position = parseLatLng(locationS);

        map.getUiSettings().setZoomControlsEnabled(true);

        int mapType = 1;

        map.setMapType(mapType);

        com.google.android.gms.maps.model.MarkerOptions markerOptoin = new com.google.android.gms.maps.model.MarkerOptions().position(position);
        // A category other than the three known ones keeps the default marker icon and sets no
        // title.
        if(category.equals("event")){

            int resId = R.mipmap.event_marker;
            markerOptoin.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(resId)).title(markerName);
        }else if(category.equals("place")){
            int resId = R.mipmap.location_marker;
            markerOptoin.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(resId)).title(markerName);
        }else if(category.equals("opportunity")){
            int resId = R.mipmap.opportunity_marker;
            markerOptoin.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(resId)).title(markerName);
        }

        // Clearing first keeps exactly one marker on the map if this callback runs again.
        map.clear();

        map.addMarker(markerOptoin);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(position)      // Sets the center of the map to the element's position
                .zoom(13)                   // Sets the zoom
                .tilt(90)                   // Sets the tilt of the camera
                .bearing(-20)                   // Sets the bearing of the camera
                .build();                    // Creates a CameraPosition from the builder

        // moveCamera jumps without animation, so the element is centered as soon as the map
        // appears.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Hides the toolbar that would otherwise appear when the marker is tapped.
        map.getUiSettings().setMapToolbarEnabled(false);
    }

}
