/*
 * Lets the user set where a new event, place or opportunity is, either from the device's current
 * position or by moving on to a country chooser. Tapping the current-position button checks
 * permission and whether the GPS provider is on. If GPS is off, a Google API client connects and
 * runs a location-settings check that can show the system dialog. A broadcast receiver and the
 * permission reply can both restart the fix. One fused current-location request fills the
 * coordinates and two country names, and a category-specific complement activity then returns the
 * locality. These values are written into static fields of the matching wizard activity before the
 * next step replaces this fragment.
 */
package app.country.ui;

/*
 * Location step ("choose_location") of the event, place and opportunity wizards, written from its
 * callers (app.addcontact.MediaFragment, app.contact.SelectMediaFragment,
 * app.contact2.SelectMediaFragment, the Add*Activity location-settings hand-off) and its twins
 * CountryChooserFragment and the fragments_*_edit_* EditLocationActivity screens: the current
 * position comes from the fused location provider, the countries from ImageUtils' reverse
 * geocoding and the locality from the category's LocationComplementActivity.
 */

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;

import app.addcontact.AddContactFragment;
import app.contact2.BusinessHoursFragment;
import app.util.AppConfig;
import app.util.ImageUtils;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;

import java.util.Locale;

/**
 * The fragment is its own connection callback and settings-result callback, so onConnected and
 * onResult are reached only after buildGoogleApiClient has connected a client.
 */
public class ChooseLocationFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, ResultCallback, GoogleApiClient.OnConnectionFailedListener
{
    private SharedPreferences appPrefs;
    private TextView titleView;
    private Button currentPositionButton;
    private Button otherPositionButton;
    private String locale = "";
    /**
     * Set in onActivityCreated to one of "event", "place" or "opportunity". Any other value leaves
     * the title and button unstyled and falls to the opportunity complement activity.
     */
    private String category = "";
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Matched only in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 2000;
    /**
     * Matched only in onActivityResult, where the complement activity's reply is read.
     */
    private final int complementRequestCode = 11;
    /**
     * Passed together with the host activity to the settings resolution, so the reply goes to that
     * activity rather than through this fragment's onActivityResult.
     */
    private int locationSettingsRequestCode = 100;
    /**
     * Set when the progress dialog is cancelled with back, since touches outside are disabled. A
     * fix arriving afterwards is then dropped.
     */
    private boolean locationRequestCancelled = false;
    /**
     * Kept from the fix until the complement activity replies, because onActivityResult copies
     * them into the wizard.
     */
    private double latitude, longitude;
    private String countryFr = "", countryEn = "";

    /**
     * Registered in onActivityCreated for the AppConfig.GPS_ENABLED_KEY action and unregistered in
     * onDestroy. Each broadcast starts a new fix with its own progress dialog.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            requestCurrentLocation();
        }
    };

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the
     * category arrives through arguments instead.
     */
    public ChooseLocationFragment()
    {
    }

    /**
     * Swaps the host activity's R.id.container content with a slide animation and records the step
     * name in the wizard that matches the category. A null name skips the step update. For
     * example, category "opportunity" with "contact" sets AddOpportunityActivity.currentStep to
     * "contact".
     */
    public void showNextFragment(Fragment nextFragment, String literral)
    {
        FragmentTransaction childFragment = getActivity().getSupportFragmentManager().beginTransaction();

        childFragment
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, nextFragment);

        childFragment.commit();

        if (literral != null)
        {
            if (category.equals("event"))
            {
                AddEventActivity.currentStep = literral;
            }
            else if (category.equals("place"))
            {
                AddLocationActivity.currentStep = literral;
            }
            else if (category.equals("opportunity"))
            {
                AddOpportunityActivity.currentStep = literral;
            }
        }
    }

    /**
     * Left empty: if the client never connects, onConnected never runs, so no settings check and
     * no fix follow from that client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {}

    @Override
    public void onConnectionSuspended(int num)
    {}

    /**
     * connect() returns at once and this callback arrives later, after buildGoogleApiClient has
     * assigned locationRequest, which the settings request is built from.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Shows the settings dialog without the option that lets the user suppress future prompts.
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(this);
    }

    /**
     * Disconnects any earlier client first, so repeated taps do not leave two clients connected.
     * The request built here only describes the settings requirement; the fix itself comes from
     * getCurrentLocation.
     */
    private void buildGoogleApiClient()
    {
        if (googleApiClient != null)
        {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API)
                                                                   .addConnectionCallbacks(this)
                                                                   .addOnConnectionFailedListener(this)
                                                                   .build();
        googleApiClient.connect();
        locationRequest = LocationRequest.create();
        // The same priority value that requestCurrentLocation passes to getCurrentLocation.
        locationRequest.setPriority(100);
        // Milliseconds: 30 * 1000 is a 30-second interval, and the fastest interval below is 5
        // seconds.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
    }

    /**
     * SUCCESS means the settings already satisfy the request, so the fix starts at once.
     * RESOLUTION_REQUIRED opens the system dialog. Any other status code falls through the switch
     * and nothing happens.
     */
    @Override
    public void onResult(Result result)
    {
        Status status = result.getStatus();
        switch (status.getStatusCode())
        {
            case LocationSettingsStatusCodes.SUCCESS:
                requestCurrentLocation();
                break;

            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try
                {
                    status.startResolutionForResult(getActivity(), locationSettingsRequestCode);
                }
                catch (IntentSender.SendIntentException e)
                {
                }
                break;
        }
    }

    /**
     * Shows a modal progress dialog, then needs either fine or coarse permission. With neither, it
     * closes the dialog without a message. Otherwise it asks once for the current location. The
     * token never reports cancellation, so only the dialog's cancel flag can discard the answer.
     */
    private void requestCurrentLocation()
    {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.waiting_for_get_user_location));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Cleared on every call, so a cancel from an earlier request does not suppress this one.
        locationRequestCancelled = false;
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                locationRequestCancelled = true;
            }
        });
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            progressDialog.dismiss();
            return;
        }

        fusedLocationClient.getCurrentLocation(100, new CancellationToken()
        {
            @Override
            public CancellationToken onCanceledRequested(OnTokenCanceledListener result)
            {
                return null;
            }

            @Override
            public boolean isCancellationRequested()
            {
                return false;
            }
        }).addOnSuccessListener(new OnSuccessListener<Location>()
        {
            @Override
            public void onSuccess(Location location)
            {
                // A null location means no fix was available, which the else branch reports with a
                // toast.
                if (location != null)
                {
                    // The dialog is already gone after a cancel, and the coordinates and countries
                    // keep their previous values.
                    if (locationRequestCancelled)
                    {
                        return;
                    }
                    progressDialog.dismiss();
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // Both country names come from reverse geocoding the same coordinates and wait
                    // here until the complement activity replies.
                    countryFr = ImageUtils.getCountryNameInFrench(getActivity(), latitude, longitude);
                    countryEn = ImageUtils.getCountryName2(getActivity(), latitude, longitude);
                    Intent intent;
                    // For example, "event" opens the event complement activity and "place" the
                    // place one. Every other value, including "opportunity", opens the opportunity
                    // one.
                    if (category.equals("event"))
                    {
                        intent = new Intent(getActivity(), belvitra.localizer.fragments.fragments_event.LocationComplementActivity.class);
                    }
                    else if (category.equals("place"))
                    {
                        intent = new Intent(getActivity(), belvitra.localizer.fragments.fragments_place.LocationComplementActivity.class);
                    }
                    else
                    {
                        intent = new Intent(getActivity(), belvitra.localizer.fragments.fragments_opportunity.LocationComplementActivity.class);
                    }
                    // The coordinates travel as double extras under these two keys.
                    intent.putExtra("location_latitude", latitude);
                    intent.putExtra("location_longitude", longitude);
                    // Started from the fragment, so the reply comes back to this fragment's
                    // onActivityResult with complementRequestCode.
                    startActivityForResult(intent, complementRequestCode);
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.location_error), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Checks only fine permission, so a device holding just coarse permission is still asked. The
     * permission reply continues in onRequestPermissionsResult. A disabled GPS provider goes
     * through the settings check, and otherwise the fix starts directly.
     */
    private void chooseCurrentPosition()
    {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Requested on the fragment, so the reply reaches this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
        }
        else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            buildGoogleApiClient();
        }
        else
        {
            requestCurrentLocation();
        }
    }

    /**
     * Only the first grant result is read, matching the single permission requested. A denial or
     * an empty result array (dialog dismissed) does nothing. A grant repeats the GPS branching of
     * chooseCurrentPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                requestCurrentLocation();
            }
            else
            {
                buildGoogleApiClient();
            }
        }
    }

    /**
     * Acts only on RESULT_OK from the complement activity. The locality in "name_of_place" is
     * stored as both the French and English locality. For example, category "place" fills
     * AddLocationActivity and moves to BusinessHoursFragment under step "business_hours".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == complementRequestCode && resultCode == Activity.RESULT_OK)
        {
            String locality = data.getStringExtra("name_of_place");

            if (category.equals("event"))
            {
                AddEventActivity.eventLatitude = latitude;
                AddEventActivity.eventLongitude = longitude;
                AddEventActivity.countryFr = countryFr;
                AddEventActivity.countryEn = countryEn;
                AddEventActivity.localityFr = locality;
                AddEventActivity.localityEn = locality;
                // Events use the AddContactFragment imported from app.addcontact; opportunities
                // below use the one in app.contact.
                showNextFragment(new AddContactFragment(), "contact");
            }
            else if (category.equals("place"))
            {
                AddLocationActivity.latitude = latitude;
                AddLocationActivity.longitude = longitude;
                AddLocationActivity.countryFr = countryFr;
                AddLocationActivity.countryEn = countryEn;
                AddLocationActivity.localityFr = locality;
                AddLocationActivity.localityEn = locality;
                showNextFragment(new BusinessHoursFragment(), "business_hours");
            }
            else if (category.equals("opportunity"))
            {
                AddOpportunityActivity.opportunityLatitude = latitude;
                AddOpportunityActivity.opportunityLongitude = longitude;
                AddOpportunityActivity.opportunityCountry = countryFr;
                AddOpportunityActivity.opportunityCountryEn = countryEn;
                AddOpportunityActivity.opportunityLocalityFr = locality;
                AddOpportunityActivity.opportunityLocalityEn = locality;
                showNextFragment(new app.contact.AddContactFragment(), "contact");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs after onCreateView, so the views it styles already exist. It needs an arguments bundle
     * holding "category_of_element". For example, "place" sets the place titles and the blue
     * button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        category = getArguments().getString("category_of_element");

        if (category.equals("event"))
        {
            AddEventActivity.setTitleText(getString(R.string.location_of_event));
            titleView.setText(getString(R.string.which_location_for_event));
            currentPositionButton.setBackgroundResource(R.drawable.green_button);
        } else if (category.equals("place"))
        {
            AddLocationActivity.setTitleText(getString(R.string.location_of_place));
            titleView.setText(getString(R.string.which_location_for_place));
            currentPositionButton.setBackgroundResource(R.drawable.blue_button);
        } else if (category.equals("opportunity"))
        {
            AddOpportunityActivity.setTitleText(getString(R.string.location_of_opportunity));
            titleView.setText(getString(R.string.which_location_for_opportunity));
            currentPositionButton.setBackgroundResource(R.drawable.red_button);
        }

        // Both location clients are created here, before any click or broadcast can reach code
        // that uses them.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // Paired with the unregister in onDestroy.
        getActivity().registerReceiver(gpsReceiver, new IntentFilter(AppConfig.GPS_ENABLED_KEY));

        currentPositionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                chooseCurrentPosition();
            }
        });

        // Forwards the same category under the same key, so the country chooser can style itself
        // and pick its wizard.
        otherPositionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment fragment = new CountryChooserFragment();
                Bundle bundle = new Bundle();
                bundle.putString("category_of_element", category);
                fragment.setArguments(bundle);
                showNextFragment(fragment, "choose_country");
            }
        });
    }

    /**
     * Releases the receiver registered in onActivityCreated and any client built for the settings
     * check.
     */
    @Override
    public void onDestroy()
    {
        getActivity().unregisterReceiver(gpsReceiver);
        if (googleApiClient != null)
        {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Applies the stored locale before inflating, so the layout's strings load in that language.
     * "en" gives English and "fr" French. Any other value, including the default "", leaves the
     * configuration unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");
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

        View view = inflater.inflate(R.layout.fragment_choose_location, container, false);
        titleView = view.findViewById(R.id.choose_location_title);
        currentPositionButton = view.findViewById(R.id.select_current_position);
        otherPositionButton = view.findViewById(R.id.select_other_position);
        return view;
    }
}
