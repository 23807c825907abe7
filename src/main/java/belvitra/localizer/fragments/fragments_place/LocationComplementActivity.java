/*
 * Shows a map marker at the latitude and longitude passed in the launching intent and lets the
 * user type an optional place name of at most 160 characters. The continue button returns the
 * trimmed name under name_of_place with RESULT_OK. Its label reads finish when the trimmed text is
 * non-empty and ignore otherwise. The MapView works because the activity forwards its own
 * lifecycle calls to it.
 */
package belvitra.localizer.fragments.fragments_place;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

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

import belvitra.localizer.R;

import java.util.Locale;

public class LocationComplementActivity extends AppCompatActivity
{
	private TextView toolbarTitle;
	private TextView titleView;
	private MapView mapView;
	private EditText placeNameEdit;
	private TextView counterView;
	private ProgressBar loadingBar;
	private Button continueButton;
	private Toolbar toolbar;
	private GoogleMap googleMap;
	private String locale = "";
	/**
	 * Back is ignored while this is true; it starts false and no method in this class changes it.
	 */
	private boolean blockBack = false;

	@Override
	public void onBackPressed()
	{
		if(!blockBack)
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.PlaceTheme);
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
		locale = sharedPreferences.getString("locale", "");
		Configuration config = new Configuration();
		// Applied before setContentView so the layout inflates in that locale; any other value
		// keeps the device locale.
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
		setContentView(R.layout.activity_location_complement);
		//noinspection ConstantConditions
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbarTitle = (TextView) toolbar.findViewById(R.id.title);
		toolbarTitle.setText(getString(R.string.additional_address));
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlue));
		titleView = (TextView) findViewById(R.id.choose_location_title);
		continueButton = (Button) findViewById(R.id.continu);
		continueButton.setBackgroundResource(R.drawable.blue_button);
		placeNameEdit = (EditText) findViewById(R.id.name_of_place);
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		counterView = (TextView) findViewById(R.id.counter);

		mapView = (MapView) findViewById(R.id.map_view);
		// The MapView needs this call before getMapAsync and the later lifecycle forwards.
		mapView.onCreate(savedInstanceState);

		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The name may be empty, and the caller gets name_of_place either way, so ignore
				// and finish return the same extras.
				String name = placeNameEdit.getText().toString().trim();
				Intent retIntent = new Intent();
				retIntent.putExtra("name_of_place", name);
				setResult(Activity.RESULT_OK, retIntent);
				finish();
			}
		});

		placeNameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int before, int count)
			{
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count)
			{
				// The label uses the trimmed text, so spaces alone still show ignore, while the
				// 160 limit below counts untrimmed characters.
				if(placeNameEdit.getText().toString().trim().length() > 0)
				{
					continueButton.setText(LocationComplementActivity.this.getString(R.string.finish));
				}
				else
				{
					continueButton.setText(LocationComplementActivity.this.getString(R.string.ignore));
				}

				// Limit of 160 characters. At 161, remainingCharacters is -1 and the last character is removed.
				// The setText re-enters this watcher, which then shows 0. A 165-character paste
				// goes through five nested passes, each dropping one trailing character.
				int remainingCharacters = 160 - placeNameEdit.getText().toString().length();

				if(remainingCharacters < 0)
				{
					placeNameEdit.setText(placeNameEdit.getText().toString().substring(0,
							placeNameEdit.getText().toString().length() -
							1));
					// Moves the cursor back to the end after the text is replaced.
					placeNameEdit.setSelection(placeNameEdit.getText().length());
				}
				else
				{
					counterView.setText(remainingCharacters + "");
				}
			}

			@Override
			public void afterTextChanged(Editable sequence)
			{
			}
		});

		Intent intent = getIntent();
		// Missing extras default to 0, which puts the marker at latitude 0, longitude 0.
		double lat = intent.getDoubleExtra("location_latitude", 00);
		double lon = intent.getDoubleExtra("location_longitude", 00);
		showLocationOnMap(new LatLng(lat, lon));
	}

	/**
	 * Waits for the map asynchronously, then clears any existing markers, adds one at latLng and
	 * jumps the camera there at zoom 13 without animation.
	 */
	private void showLocationOnMap(final LatLng latLng)
	{
		mapView.getMapAsync(new OnMapReadyCallback()
		{

			@Override
			public void onMapReady(GoogleMap map)
			{
				googleMap = map;
				MarkerOptions options = new MarkerOptions().position(latLng);
				options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));
				googleMap.clear();
				googleMap.addMarker(options);
				CameraPosition cp = new CameraPosition.Builder().target(latLng).zoom(13).build();
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
				mapView.invalidate();
				mapView.onResume();
			}
		});
	}

	/**
	 * Each lifecycle call is forwarded to the MapView; pause and destroy forward before super,
	 * while resume and low memory forward after it.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause()
	{
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up navigation goes through onBackPressed, so blockBack applies to it as well.
		if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
