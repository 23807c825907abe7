/*
 * Lets the user choose where an opportunity is located and returns that choice to the caller
 * through setResult. The current-position button first checks Play services. On API 23 and up it
 * then checks the fine-location permission, showing showEnableGpsDialog when it is missing. Last
 * it checks whether GPS is on: if so it calls requestCurrentLocation, otherwise
 * buildGoogleApiClient starts a settings check whose resolution returns through onActivityResult
 * and then fetches the location. The other-position button opens EditCountryActivity with request
 * code 14 and passes on an OK result as a custom location.
 */
package belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity;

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
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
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

import belvitra.localizer.R;

import java.util.Locale;

/**
 * Registers itself as the connection callback and as the ResultCallback, so the settings check
 * started in onConnected reports back to onResult.
 */
public class EditLocationActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, ResultCallback, GoogleApiClient.OnConnectionFailedListener
{
	// Fused Location Provider API.
	private Toolbar toolbar;
	private TextView chooseLocationTitle, noticeLocation;
	private Button selectCurrentPositionButton, selectOtherPositionButton;
	private String locale = "";
	private SharedPreferences appPreferences;
	private SharedPreferences userPreferences;
	private LinearLayout loadingProgress;
	private TextView counterView;
	/**
	 * Read from the launching intent's "id" extra, which gives 0 when absent, and forwarded
	 * unchanged to EditCountryActivity.
	 */
	private int opportunityId;
	/**
	 * Replaced on each buildGoogleApiClient call, which first disconnects any earlier instance;
	 * disconnected again in onDestroy.
	 */
	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest;
	private LocationManager locationManager;
	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * Must stay a compile-time constant because onRequestPermissionsResult uses it as a switch
	 * case label.
	 */
	private final int permissionRequestCode = 2000;
	private final int otherRequestCode = 2;
	/**
	 * Matched in onActivityResult to recognise the settings dialog launched from onResult; it must
	 * differ from 14, which is used for EditCountryActivity.
	 */
	private int locationSettingsRequestCode = 100;
	/**
	 * Set when the user cancels the progress dialog, so a fix arriving later is dropped instead of
	 * closing the screen; reset at the start of each requestCurrentLocation.
	 */
	private boolean locationRequestCancelled = false;
	
	/** Google API callback methods

	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{}
	
	@Override
	public void onConnectionSuspended(int num)
	{}
	
	@Override
	public void onConnected(Bundle bundle)
	{
		// setAlwaysShow asks for the settings dialog to be offered when location is off; the
		// outcome goes to onResult because this activity is the callback.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(this);
	}
	
	/**
	 * connect() is asynchronous, and onConnected reads locationRequest, which the rest of this
	 * method assigns.
	 */
	private void buildGoogleApiClient()
	{
		if(googleApiClient != null)
		{
			googleApiClient.disconnect();
		}
		googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
		                                                   .addConnectionCallbacks(this)
		                                                   .addOnConnectionFailedListener(this)
		                                                   .build();
		googleApiClient.connect();
		// Used only to describe the needed settings in onConnected; the position itself is fetched
		// once by requestCurrentLocation, not through periodic updates.
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(100);
		// Set the interval in which you want to get locations.
		locationRequest.setInterval(30 * 1000);
		// If a location is available sooner you can get it (i.e. another app is using the location
		// services).
		locationRequest.setFastestInterval(5 * 1000);
	}
	
	/**
	 * Fetches a single fix through the fused client. On success it finishes with RESULT_OK and the
	 * extras location_provider = current_location, location_latitude and location_longitude. The
	 * progress dialog stays up until a result arrives or the user cancels it, because touching
	 * outside does not close it.
	 */
	private void requestCurrentLocation()
	{
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.waiting_for_get_user_location));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		locationRequestCancelled = false;
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				locationRequestCancelled = true;
			}
		});
		// Goes on if either fine or coarse permission is granted; with neither, it returns before
		// querying and the progress dialog stays shown.
		if((ContextCompat.checkSelfPermission(getApplicationContext(),
		                                      Manifest.permission.ACCESS_FINE_LOCATION) !=
		    PackageManager.PERMISSION_GRANTED)
		    && (ContextCompat.checkSelfPermission(getApplicationContext(),
		                                          Manifest.permission.ACCESS_COARSE_LOCATION) !=
		        PackageManager.PERMISSION_GRANTED))
		{
			return;
		}
		
		// The inline token never reports cancellation, so the query always runs to the end;
		// cancelling by the user is handled through locationRequestCancelled instead.
		fusedLocationClient.getCurrentLocation(100,
		                                       new CancellationToken()
		                                       {
			                                       @Override
			                                       public CancellationToken onCanceledRequested(OnTokenCanceledListener
				                                                                                    result)
			                                       {
				                                       return null;
			                                       }

			                                       @Override
			                                       public boolean isCancellationRequested()
			                                       {
				                                       return false;
			                                       }
		                                       })
		                   .addOnSuccessListener(new OnSuccessListener<Location>()
		                   {
			                   @Override
			                   public void onSuccess(Location location)
			                   {
				                   // A null location shows the error toast and dismisses the
				                   // dialog whether or not it was cancelled.
				                   if(location != null)
				                   {
					                   Double latitude = location.getLatitude();
					                   Double longitude = location.getLongitude();
					                   // If the dialog was cancelled in the meantime, the fix is
					                   // discarded and the activity stays open.
					                   if(locationRequestCancelled)
					                   {
						                   return;
					                   }
					                   progressDialog.dismiss();
					                   Intent intent = new Intent();
					                   intent.putExtra("location_provider",
					                                   "current_location");
					                   intent.putExtra("location_latitude",
					                                   latitude);
					                   intent.putExtra("location_longitude",
					                                   longitude);
					                   setResult(Activity.RESULT_OK, intent);
					                   finish();
				                   }
				                   else
				                   {
					                   Toast.makeText(getApplicationContext(),
					                                  getString(R.string
							                                            .location_error),
					                                  Toast.LENGTH_SHORT)
					                        .show();
					                   progressDialog.dismiss();
				                   }
				                   
			                   }
		                   });
	}
	
	/**
	 * True only for ConnectionResult.SUCCESS; for any other status the current-position button
	 * shows a toast instead.
	 */
	private boolean isPlayServicesAvailable()
	{
		int resultCode =
		                 GooglePlayServicesUtil
				                 .isGooglePlayServicesAvailable(this);
		
		if(resultCode == ConnectionResult.SUCCESS)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Receives the location-settings check started in onConnected. Only RESOLUTION_REQUIRED is
	 * acted on, by launching the system dialog with locationSettingsRequestCode. Any other status
	 * code, success included, leaves the screen unchanged, and a failed launch is ignored.
	 */
	@Override
	public void onResult(Result result)
	{
		Status status = result.getStatus();
		int statusCode = status.getStatusCode();
		switch(statusCode)
		{
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				// Location settings are not satisfied, but this can be fixed
				// by showing the user a dialog.
				try
				{
					// Show the dialog by calling startResolutionForResult(),
					// and check the result in onActivityResult().
					status.startResolutionForResult(this, locationSettingsRequestCode);
				}
				catch(IntentSender.SendIntentException e)
				{
					// Ignore the error.
				}
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings dialog returns here. OK fetches the location, and any other result only
		// shows a toast.
		if(requestCode == locationSettingsRequestCode)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Toast.makeText(getApplicationContext(),
				               getString(R.string.location_enabled),
				               Toast.LENGTH_LONG)
				     .show();
				requestCurrentLocation();
			}
			else
			{
				Toast.makeText(getApplicationContext(),
				               getString(R.string.location_disable),
				               Toast.LENGTH_LONG)
				     .show();
			}
		}
		else
		{
			// Code 14 is EditCountryActivity. OK finishes this activity with location_provider =
			// custom_location and no coordinates; any other result keeps this screen open.
			if(requestCode == 14)
			{
				if(resultCode == Activity.RESULT_OK)
				{
					Intent intent = new Intent();
					intent.putExtra("location_provider", "custom_location");
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.OpportunityTheme);
		super.onCreate(savedInstanceState);
		
		userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
		appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
		// Applied before setContentView so the inflated layout and the getString calls use it; any
		// value other than "en" or "fr", including the empty default, keeps the device locale.
		locale = appPreferences.getString("locale", "");
		Configuration config = new Configuration();
		switch(locale)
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
		setContentView(R.layout.activity_edit_location);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.location_of_opportunity));
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed));
		
		chooseLocationTitle = (TextView) findViewById(R.id.choose_location_title);
		noticeLocation = (TextView) findViewById(R.id.notice_location);
		
		selectCurrentPositionButton = (Button) findViewById(R.id.select_current_position);
		selectOtherPositionButton = (Button) findViewById(R.id.select_other_position);
		selectCurrentPositionButton.setBackgroundResource(R.drawable.red_button);
		
		counterView = (TextView) findViewById(R.id.counter);
		loadingProgress = (LinearLayout) findViewById(R.id.loading_progress);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		opportunityId = getIntent().getIntExtra("id", 0);
		
		chooseLocationTitle.setText(getString(R.string.which_location_for_opportunity));
		noticeLocation.append(Html.fromHtml("<strong>Notice:</strong>"));
		noticeLocation.append(" " + getString(R.string.notice_location_opportunity));
		
		selectCurrentPositionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//check for android marshmallow or not
				int sdk_int = android.os.Build.VERSION.SDK_INT;
				//is play service ok
				if(isPlayServicesAvailable())
				{
					// Location permission is granted at runtime from API 23 on, so only those
					// versions check it here; older versions go straight to the GPS check.
					if(sdk_int > Build.VERSION_CODES.LOLLIPOP_MR1)
					{
						if(ContextCompat.checkSelfPermission(EditLocationActivity.this,
						                                     Manifest.permission.ACCESS_FINE_LOCATION) !=
						   PackageManager.PERMISSION_GRANTED)
						{
							// Without fine permission the explanatory dialog comes first, and its
							// positive button requests the permission.
							showEnableGpsDialog();
						}
						else
						{
							// With GPS off, the flow runs the settings check instead of fetching
							// right away.
							if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
							{
								buildGoogleApiClient();
							}
							else
							{
								requestCurrentLocation();
							}
						}
					}
					else
					{
						if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						{
							buildGoogleApiClient();
						}
						else
						{
							requestCurrentLocation();
						}
					}
				}
				else
				{
					Toast.makeText(EditLocationActivity.this,
					               EditLocationActivity.this.getString(R
							                                                   .string
							                                                   .need_playservice_to_use_functionality),
					               Toast.LENGTH_LONG)
					     .show();
				}
			}
		});
		
		selectOtherPositionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(EditLocationActivity.this, EditCountryActivity.class);
				i.putExtra("id", opportunityId);
				// Code 14 must match the branch in onActivityResult that turns an OK result into a
				// custom location.
				startActivityForResult(i, 14);
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		if(googleApiClient != null)
		{
			googleApiClient.disconnect();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up navigation acts like back; super is still called afterwards.
		if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Handles the request made by showEnableGpsDialog. Only the first entry is checked because a
	 * single permission is asked for. An empty array (an interrupted request) or a denial does
	 * nothing, and the user stays on this screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode)
		{
			case permissionRequestCode:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Same GPS split as the click handler: fetch directly when GPS is on,
					// otherwise run the settings check.
					if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					{
						requestCurrentLocation();
					}
					else
					{
						buildGoogleApiClient();
					}
				}
			}
			break;
		}
	}

	/**
	 * Explains the need for location before asking for it. Back and outside touches cannot close
	 * the dialog, so one of its two buttons must be pressed. The negative button only closes it.
	 */
	public void showEnableGpsDialog()
	{
		final View floatingView = getLayoutInflater().inflate(R.layout.enable_gps_dialog, null);
		
		TextView positiveBt = (TextView) floatingView.findViewById(R.id.positive_button);
		TextView negativeBt = (TextView) floatingView.findViewById(R.id.negative_button);
		
		final Dialog dialog = new Dialog(EditLocationActivity.this, R.style.MaterialDialogSheet);
		dialog.setContentView(floatingView);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
		                             WindowManager.LayoutParams.WRAP_CONTENT);
		
		dialog.show();
		
		positiveBt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				
				// When permission is already held, or on API 22 and below, the positive button
				// goes straight to the settings check without testing GPS first.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
				   (ContextCompat
						    .checkSelfPermission(EditLocationActivity.this,
						                         Manifest.permission.ACCESS_FINE_LOCATION) !=
				    PackageManager.PERMISSION_GRANTED))
				{
					ActivityCompat.requestPermissions(EditLocationActivity.this,
					                                  new String[]{
							                                  Manifest.permission
									                                  .ACCESS_FINE_LOCATION},
					                                  permissionRequestCode);
				}
				else
				{
					buildGoogleApiClient();
				}
				
			}
		});
		
		negativeBt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}
}
