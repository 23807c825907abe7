/*
 * Lets the user set a place's location either from the device's current position or by choosing a
 * country and locality in EditCountryActivity, and returns the choice to the caller with a
 * "location_provider" extra. The current-position button checks Play Services, then, from Android
 * M on, the fine location permission, then whether GPS is on. With GPS on, fetchCurrentLocation
 * reads one fix and finishes. Otherwise startLocationUpdates connects a GoogleApiClient: its
 * onConnected runs a settings check, onResult may start the system resolution, and
 * onActivityResult calls fetchCurrentLocation once the user accepts. A missing permission goes
 * through showEnableGpsDialog, requestPermissions and onRequestPermissionsResult into the same two
 * paths.
 */
package belvitra.localizer.fragments.fragments_place.fragments_edit_place;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import belvitra.localizer.R;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;

import java.util.Locale;

/*
    In this class, the user can change the location of the place.
*/

public class EditLocationActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, ResultCallback, GoogleApiClient.OnConnectionFailedListener {

    // Initialisation of application variable
    private Toolbar toolbar;
    private TextView titleText;
    private TextView noticeText;
    private Button currentPositionButton;
    private Button otherPositionButton;
    /**
     * Read from the "id" extra and passed on unchanged to EditCountryActivity.
     */
    private int placeId;
    /**
     * Request code for the settings resolution started in onResult; onActivityResult matches it.
     */
    private int gpsRequestCode = 100;
    private String locale = "";
    private SharedPreferences appPreferences, userPreferences;
    /**
     * permissionRequestCode is final and set from a constant, which makes it a compile-time
     * constant usable as a case label in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 2000, settingsRequestCode = 2;
    /**
     * cancelled is set when the progress dialog is cancelled and makes the location callback drop
     * its result; onBackPressed ignores the back key while backBlocked is true.
     */
    private boolean cancelled = false, backBlocked = false;
    private TextView counterText;

    // Initialisation of object that allow a smart managing of user position
    private LocationManager locationManager;
    /**
     * Built in startLocationUpdates; in this class it is only passed to the settings check in
     * onConnected.
     */
    private LocationRequest locationRequest; // For create a location request
    private com.google.android.gms.location.FusedLocationProviderClient fusedLocationClient; // For obtain fusedLocation client
    /**
     * Replaced on each startLocationUpdates call and disconnected in onDestroy; stays null until
     * the first call.
     */
    private GoogleApiClient locationClient; // Google API client used to check the location settings
    private LinearLayout loadingLayout;

    /**
     * Builds the client with this activity as both listeners, then sets up locationRequest. onConnected
     * reads that field when it builds the settings request.
     */
    private void startLocationUpdates(){

        // A previous client is disconnected first, so repeated taps don't leave several clients
        // connected with this activity as their listener.
        if (locationClient != null){
            locationClient.disconnect();
        }
        locationClient = new GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns at once and onConnected is delivered later on the main thread, so the
        // assignment of locationRequest below still happens before onConnected reads it.
        locationClient.connect();

        // To change specification of request location
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(100);
        // Update interval of 30000 ms, with 5000 ms as the fastest rate accepted; these values
        // only shape the settings check.
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);
    }

    /**
     * Reads one current fix behind a progress dialog and, on success, finishes with RESULT_OK and
     * the coordinates; each failure shows the location error toast and leaves the activity open.
     */
    private void fetchCurrentLocation(){

        // Wait user get the effectively geolocation
        final ProgressDialog progress_dialog = new ProgressDialog(this);
        progress_dialog.setMessage(getString(belvitra.localizer.R.string.waiting_for_get_user_location));
        // Touches outside don't cancel the dialog, but the back key still can, which triggers the
        // cancel listener below.
        progress_dialog.setCanceledOnTouchOutside(false);
        progress_dialog.show();
        // Reset on each call, so a cancel from an earlier attempt doesn't drop this result.
        cancelled = false;

        // Indicate cancel when the dialog is cancelled
        progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelled = true;
            }
        });

        // Stops only when both permission checks return a nonzero code; holding either permission
        // is enough to go on.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != 0 &&
                ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            Toast.makeText(getApplicationContext(), getString(belvitra.localizer.R.string.location_error), Toast.LENGTH_SHORT).show();
            progress_dialog.dismiss();
            return;
        }

        // Launch getCurrentLocation process with a token that is never cancelled
        fusedLocationClient.getCurrentLocation(100, new com.google.android.gms.tasks.CancellationToken() {
                    @Override
                    public com.google.android.gms.tasks.CancellationToken onCanceledRequested(OnTokenCanceledListener onTokenCanceledListener) {
                        return null;
                    }

                    @Override
                    public boolean isCancellationRequested() {
                        return false;
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {

                        if (location != null){

                            Double latitude = location.getLatitude();
                            Double longitude = location.getLongitude();

                            // Dismiss dialog if it is not canceled
                            if (cancelled){

                                // A cancelled dialog is already closed, so the fix is simply
                                // dropped and the activity stays open.
                                return;
                            }
                            else{

                                progress_dialog.dismiss();
                            }

                            Intent intent = new Intent();
                            // The caller tells the two outcomes apart by location_provider:
                            // "current_location" here with coordinates, "custom_location" from
                            // onActivityResult without them.
                            intent.putExtra("location_provider", "current_location");
                            intent.putExtra("location_latitude", latitude);
                            intent.putExtra("location_longitude", longitude);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else {

                            // Error
                            Toast.makeText(getApplicationContext(), getString(belvitra.localizer.R.string.location_error), Toast.LENGTH_SHORT).show();
                            progress_dialog.dismiss();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        // Error
                        Toast.makeText(getApplicationContext(), getString(belvitra.localizer.R.string.location_error), Toast.LENGTH_SHORT).show();
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Only a result code of 0 counts as available; with any other code the current-position button
     * just shows a toast.
     */
    private boolean isPlayServicesAvailable(){

        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return (0 == resultCode);
    }

    /**
     * Empty: a suspended connection is not retried here.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Empty: when the connection fails, no settings check runs and the user gets no message.
     */
    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    /**
     * Sends a settings check for locationRequest. The result comes back through onResult().
     */
    @Override
    public void onConnected(Bundle bundle) {

        // The settings request holds only locationRequest, so that request must already be set
        // when the client connects.
        com.google.android.gms.location.LocationSettingsRequest.Builder mLocationSettingsRequestBuilder = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        mLocationSettingsRequestBuilder.setAlwaysShow(true);

        // Check the location settings, the answer is delivered to onResult()
        com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(locationClient, mLocationSettingsRequestBuilder.build()).setResultCallback(this);
    }

    /**
     * Only status code 6 is acted on: it starts the system resolution with gpsRequestCode, whose
     * answer arrives in onActivityResult. Every other code, and a failed start of the resolution,
     * leaves the screen unchanged without any message.
     */
    @Override
    public void onResult(Result locationSetting) {

        Status status = locationSetting.getStatus();
        switch (status.getStatusCode()){

            case 6:

                // Ask the user to change the location settings
                try {
                    status.startResolutionForResult(this, gpsRequestCode);
                }
                catch (IntentSender.SendIntentException e){

                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, which matches the single permission asked for in
        // showEnableGpsDialog; a denial does nothing.
        switch (requestCode){
            case permissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                    // The permission is granted
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

                        fetchCurrentLocation();
                    }
                    else{

                        startLocationUpdates();
                    }
                }
                break;
        }
    }

    /**
     * Explains the need for location before anything is asked; the positive button goes on to the
     * permission request or the settings check, the negative one just closes.
     */
    public void showEnableGpsDialog(){

        // Set the dialog
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(belvitra.localizer.R.layout.enable_gps_dialog, null);
        final TextView positiveButton = (TextView) view.findViewById(belvitra.localizer.R.id.positive_button);
        final TextView negativeButton = (TextView) view.findViewById(belvitra.localizer.R.id.negative_button);

        final Dialog dialog = new Dialog(this, belvitra.localizer.R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Close dialog
                dialog.dismiss();

                // The user wants to activate the location, ask the permission first if needed
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                        ContextCompat.checkSelfPermission(EditLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // The answer arrives in onRequestPermissionsResult under
                    // permissionRequestCode.
                    ActivityCompat.requestPermissions(EditLocationActivity.this,
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            permissionRequestCode);
                }
                else{

                    // To give an smart managed of user location, we return to GooglePlayService API
                    startLocationUpdates();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Close dialog
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // gpsRequestCode comes back from the settings resolution started in onResult.
        if (requestCode == gpsRequestCode){

            if (resultCode == RESULT_OK) {

                // Information of activated GPS
                Toast.makeText(getApplicationContext(), getString(belvitra.localizer.R.string.location_enabled), Toast.LENGTH_LONG).show();

                // Get the current location
                fetchCurrentLocation();
            }
            else {

                // Information of disconnected GPS
                Toast.makeText(getApplicationContext(), getString(belvitra.localizer.R.string.location_disable), Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == 14 && resultCode == RESULT_OK){

            // Request code 14 is the EditCountryActivity launch, which returns RESULT_OK only
            // after the server reported success; only the provider tag is passed on, not the
            // returned locality.
            Intent intent = new Intent();
            intent.putExtra("location_provider", "custom_location");
            setResult(RESULT_OK, intent);
            finish();
        }

        // super is called for every request code, after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // While backBlocked is true, the back key and the toolbar up arrow, which calls
        // onBackPressed, both do nothing.
        if (!backBlocked){

            // Call superclass function
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set theme
        this.setTheme(R.style.PlaceTheme);
        super.onCreate(savedInstanceState);

        // Get user preferences to get local id
        userPreferences = getSharedPreferences("user_informations", Activity.MODE_PRIVATE);

        // Get application preferences to get the locale
        appPreferences = getSharedPreferences("app_informations", Activity.MODE_PRIVATE);
        // An empty value here leaves the device language in use, since neither case below matches.
        locale = appPreferences.getString("locale", "");

        // Apply the saved language to the resources
        Configuration config = new Configuration();
        switch (locale){
            case "fr":
                config.locale = Locale.FRENCH;
                // Applied before setContentView, so the inflated texts use the saved language.
                this.getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                this.getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_edit_location);

        toolbar = (Toolbar) findViewById(belvitra.localizer.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.location_of_place));
        toolbar.setBackgroundColor(ContextCompat.getColor(EditLocationActivity.this, R.color.colorBlue));

        titleText = findViewById(belvitra.localizer.R.id.choose_location_title);
        noticeText = findViewById(belvitra.localizer.R.id.notice_location);
        currentPositionButton = findViewById(belvitra.localizer.R.id.select_current_position);
        otherPositionButton = findViewById(belvitra.localizer.R.id.select_other_position);
        currentPositionButton.setBackgroundResource(belvitra.localizer.R.drawable.blue_button);
        counterText = findViewById(belvitra.localizer.R.id.counter);
        loadingLayout = findViewById(belvitra.localizer.R.id.loading_progress);

        // Instantiate LocationManager and fusedLocationClient to manage user position
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both are created here, before any click can happen, because each click path may use
        // them.
        fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);

        // Get place identification
        placeId = getIntent().getIntExtra("id", 0);

        // Put the text
        titleText.setText(getString(R.string.which_location_for_place));
        // The bold "Notice:" label is literal markup rather than a string resource; the localized
        // notice text is appended after a space.
        noticeText.append(Html.fromHtml("<strong>Notice:</strong>"));
        noticeText.append(" " + getString(R.string.notice_location_place));

        // Set click listener
        currentPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int currentapiVersion = android.os.Build.VERSION.SDK_INT;

                // Verify is google play service is available
                if (isPlayServicesAvailable()){

                    // From M on, the permission is checked first: without it, the explaining dialog
                    // is shown instead of reading the position.
                    if (currentapiVersion >= android.os.Build.VERSION_CODES.M){

                        // Check the location permission
                        if (ContextCompat.checkSelfPermission(EditLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){

                            // Show custom dialog
                            showEnableGpsDialog();
                        }
                        else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

                            fetchCurrentLocation();
                        }
                        else{

                            // To give an smart managed of user location, we use GooglePlayService API
                            startLocationUpdates();
                        }
                    }
                    else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

                        // Before M the permission was granted at install, so only the GPS state
                        // decides which path runs.
                        fetchCurrentLocation();
                    }
                    else{

                        // To give an smart managed of user location, we use GooglePlayService API
                        startLocationUpdates();
                    }
                }
                else{

                    // Without Play Services neither location path is tried, and only a long toast
                    // is shown.
                    Toast.makeText(EditLocationActivity.this, getString(belvitra.localizer.R.string.need_playservice_to_use_functionality), Toast.LENGTH_LONG).show();
                }
            }
        });

        otherPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Launched for result with code 14, handled in onActivityResult; the place id
                // travels as the same "id" extra.
                Intent otherLocationActivity = new Intent(EditLocationActivity.this, EditCountryActivity.class);
                otherLocationActivity.putExtra("id", placeId);
                startActivityForResult(otherLocationActivity, 14);
            }
        });
    }

    @Override
    public void onDestroy() {

        // Releases the client built by startLocationUpdates; it is still null if that method never
        // ran.
        if (locationClient != null){
            locationClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow is routed through onBackPressed, so backBlocked applies to it too.
        switch (item.getItemId()){

            case android.R.id.home:

                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
