/*
 * Lets the user set an event's location either to the device's current position or through
 * EditCountryActivity, and hands the choice back as this activity's result. For the current
 * position, Play services must be present; on API 23 and up a missing fine-location permission
 * opens an explanation dialog that leads to the permission request. With the GPS provider on,
 * fetchCurrentLocation asks the fused client for one high-accuracy fix. With it off,
 * connectApiClient connects a GoogleApiClient, onConnected checks the location settings, and
 * onResult fetches, reports failure or starts a system prompt answered in onActivityResult. The
 * other button starts EditCountryActivity with request code 14, and its RESULT_OK is passed on as
 * "custom_location" without coordinates.
 */
package belvitra.localizer.fragments.fragments_event.fragments_edit_event;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.MenuItem;
import android.view.View;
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
import com.google.android.gms.location.LocationSettingsStatusCodes;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import belvitra.localizer.R;

import java.util.Locale;

public class EditLocationActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, ResultCallback, GoogleApiClient.OnConnectionFailedListener {

    private Toolbar toolbar;

    private TextView titleText;

    private Button currentLocationButton;
    private Button otherLocationButton;

    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;

    /**
     * Built in connectApiClient and read in onConnected, so connectApiClient must run before the
     * connection callback.
     */
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    private FusedLocationProviderClient fusedLocationClient;

    private LinearLayout loadingLayout;
    private TextView counterView;

    private String locale = "";

    private int eventId;

    /**
     * Must be a compile-time constant because onRequestPermissionsResult uses it as a switch case
     * label.
     */
    private final int permissionRequestCode = 2000;
    private final int requestLimit = 2;
    /**
     * Request code for the settings prompt, kept apart from the 14 used for EditCountryActivity.
     */
    private int resolutionRequestCode = 100;

    /**
     * Set when the progress dialog is cancelled, which only the back key can do since outside
     * touches are ignored; a location that arrives afterwards is discarded.
     */
    private boolean cancelled = false;
    private GoogleApiClient apiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so the inflated views use it.
        setTheme(R.style.EventTheme);

        super.onCreate(savedInstanceState);

        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");

        // "fr" or "en" switches the resource language before the layout is inflated; any other
        // value keeps the system one.
        Configuration config = new Configuration();

        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_edit_location);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.location_of_event));

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen));

        titleText = (TextView) findViewById(R.id.choose_location_title);

        currentLocationButton = (Button) findViewById(R.id.select_current_position);
        otherLocationButton = (Button) findViewById(R.id.select_other_position);

        currentLocationButton.setBackgroundResource(R.drawable.green_button);

        counterView = (TextView) findViewById(R.id.counter);

        loadingLayout = (LinearLayout) findViewById(R.id.loading_progress);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Only forwarded to EditCountryActivity; 0 if the intent gave no id.
        eventId = getIntent().getIntExtra("id", 0);

        titleText.setText(getString(R.string.which_location_for_event));

        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sdkVersion = Build.VERSION.SDK_INT;
                if (isPlayServicesAvailable()) {
                    // From API 23 the fine-location permission is checked first, and without it
                    // the explanation dialog opens. Below API 23 this check is skipped.
                    if (sdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (ContextCompat.checkSelfPermission(EditLocationActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            showEnableGpsDialog();
                            return;
                        } else {
                            // Only the GPS provider is checked: on, the location is read directly;
                            // off, the settings check runs first.
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                fetchCurrentLocation();
                                return;
                            } else {
                                connectApiClient();
                                return;
                            }
                        }
                    } else {
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            fetchCurrentLocation();
                            return;
                        } else {
                            connectApiClient();
                            return;
                        }
                    }
                } else {
                    Toast.makeText(EditLocationActivity.this, getString(R.string.need_playservice_to_use_functionality), Toast.LENGTH_LONG).show();
                }
            }
        });

        otherLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 14 is matched in onActivityResult.
                Intent intent = new Intent(EditLocationActivity.this, EditCountryActivity.class);
                intent.putExtra("id", eventId);
                startActivityForResult(intent, 14);
            }
        });
    }

    /**
     * Shows a progress dialog and requests one fix; the request is made only when fine or coarse
     * location permission is granted.
     */
    private void fetchCurrentLocation() {
        final ProgressDialog progressDialog = new ProgressDialog(EditLocationActivity.this);
        progressDialog.setMessage(getString(R.string.waiting_for_get_user_location));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        cancelled = false;

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // This token never reports cancellation, so the request always runs to the end;
            // closing the dialog is handled afterwards through the cancelled flag.
            fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationToken() {
                @Override
                public CancellationToken onCanceledRequested(OnTokenCanceledListener onTokenCanceledListener) {
                    return null;
                }

                @Override
                public boolean isCancellationRequested() {
                    return false;
                }
            }).addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A null location means no fix could be obtained; the user gets an error and
                    // stays on this screen.
                    if (location != null) {
                        Double latitude = location.getLatitude();
                        Double longitude = location.getLongitude();

                        if (!cancelled) {
                            progressDialog.dismiss();
                            Intent data = new Intent();
                            // The result carries the provider tag plus the latitude and longitude
                            // for the caller to read.
                            data.putExtra("location_provider", "current_location");
                            data.putExtra("location_latitude", latitude);
                            data.putExtra("location_longitude", longitude);
                            setResult(RESULT_OK, data);
                            EditLocationActivity.this.finish();
                        } else {
                            return;
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.location_error), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.location_error), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            });
        }
    }

    private boolean isPlayServicesAvailable() {
        // 0 is ConnectionResult.SUCCESS, so any other status counts as Play services unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Any earlier client is disconnected so repeated taps do not pile up connections; a new one is
     * built each time with this activity as its callbacks.
     */
    private void connectApiClient() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        apiClient.connect();

        // The 30 s interval and 5 s fastest interval only describe the request sent to the
        // settings check; no updates are requested with it.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // setAlwaysShow(true) asks for the settings dialog to be shown when location has to be
        // enabled.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 answers the settings prompt from onResult: accepted fetches the location,
        // refused only shows a message.
        if (requestCode == resolutionRequestCode) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), getString(R.string.location_enabled), Toast.LENGTH_LONG).show();
                fetchCurrentLocation();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.location_disable), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 14) {
            // Only RESULT_OK from EditCountryActivity closes this screen, returning the provider
            // tag and no coordinates; any other result leaves the user here.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("location_provider", "custom_location");
                setResult(RESULT_OK, intent);
                EditLocationActivity.this.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResult(Result result) {
        // Status codes other than these three fall through with no action.
        Status status = result.getStatus();
        // RESOLUTION_REQUIRED opens the system prompt, which is answered in onActivityResult with
        // code 100. SUCCESS fetches the location and SETTINGS_CHANGE_UNAVAILABLE shows a message.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                fetchCurrentLocation();
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Toast.makeText(getApplicationContext(), getString(R.string.location_disable), Toast.LENGTH_LONG).show();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    status.startResolutionForResult(EditLocationActivity.this, resolutionRequestCode);
                } catch (IntentSender.SendIntentException e) {

                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (apiClient != null) {
            // Disconnecting on destroy releases the client that connectApiClient opened.
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shown from the current-location button when fine-location permission is missing; the yes
     * button leads to the permission request and the no button just closes it.
     */
    public void showEnableGpsDialog() {
        View view = getLayoutInflater().inflate(R.layout.enable_gps_dialog, null);
        TextView btnYes = (TextView) view.findViewById(R.id.positive_button);
        TextView btnNo = (TextView) view.findViewById(R.id.negative_button);

        final Dialog mBottomSheetDialog = new Dialog(this, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(false);
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        mBottomSheetDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();

        // positive button closes the dialog and asks for the location permission if still missing
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                // The request is made only on API 23+ while the permission is still missing;
                // otherwise the settings check starts directly, even if GPS is on.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(EditLocationActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(EditLocationActivity.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            permissionRequestCode);
                } else {
                    connectApiClient();
                }
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case permissionRequestCode: {
                // An empty grantResults array means the request was interrupted; that and a denial
                // both leave the user on this screen with nothing more done.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // GPS on: read the location, else ask to enable it
                        fetchCurrentLocation();
                    } else {
                        connectApiClient();
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
