/*
 * Shows a map centred on the coordinates passed in the starting intent and lets the user add an
 * optional place name of up to 160 characters. The activity sets its theme, and its language from
 * the saved "locale" preference, before it inflates the layout. The map loads asynchronously and
 * gets one custom marker. The MapView receives only the create and destroy lifecycle calls from
 * the activity, plus a resume from inside the map callback. Pressing the button returns the
 * trimmed name, possibly empty, with RESULT_OK and closes the screen.
 */
package belvitra.localizer.fragments.fragments_opportunity;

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

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import belvitra.localizer.R;

import java.util.Locale;

public class LocationComplementActivity extends AppCompatActivity {

    /**
     * Set only inside the map-ready callback, so it is null until the map has loaded.
     */
    private GoogleMap map;

    private Toolbar toolbar;
    private TextView titleView;
    private TextView chooseLocationTitle, counterView;
    private Button continueButton;
    private EditText nameOfPlaceInput;
    private ProgressBar loadingBar;

    private MapView mapView;

    private String placeName = "";

    /**
     * Called once from onCreate. When the map is ready, it clears any earlier markers so that a
     * single marker stands at the position, and the camera jumps there at zoom 13 without
     * animation.
     */
    private void showLocationOnMap(final LatLng position) {

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                LocationComplementActivity.this.map = googleMap;

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(position);
                markerOptions.icon(BitmapDescriptorFactory
                        .fromResource(R.mipmap.opportunity_marker));
                map.clear();
                map.addMarker(markerOptions);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(13).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                mapView.invalidate();
                // The MapView is resumed from inside the ready callback, since the activity does
                // not forward onResume to it.
                mapView.onResume();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and before any view is created, so the layout
        // inflates with it.
        setTheme(R.style.OpportunityTheme);
        super.onCreate(savedInstanceState);

        SharedPreferences appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        String locale = appPreferences.getString("locale", "");
        Configuration configuration = new Configuration();
        // Only "en" and "fr" change the configuration; any other or missing value keeps the
        // device's resources. This must run before setContentView so the layout picks up strings
        // in the chosen language.
        switch (locale) {
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        setContentView(R.layout.activity_location_complement);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleView = (TextView) toolbar.findViewById(R.id.title);
        titleView.setText(getString(R.string.additional_address));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorRed));

        chooseLocationTitle = (TextView) findViewById(R.id.choose_location_title);
        continueButton = (Button) findViewById(R.id.continu);
        continueButton.setBackgroundResource(R.drawable.red_button);

        nameOfPlaceInput = (EditText) findViewById(R.id.name_of_place);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        counterView = (TextView) findViewById(R.id.counter);

        mapView = (MapView) findViewById(R.id.map_view);
        // MapView needs the saved state forwarded to it before it can show a map, and onDestroy
        // forwards the matching teardown call.
        mapView.onCreate(savedInstanceState);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The trimmed text is returned under "name_of_place". An empty name is still
                // returned with RESULT_OK, which matches the "ignore" label the button shows in
                // that case.
                String placeName = nameOfPlaceInput.getText().toString().trim();

                Intent data = new Intent();
                data.putExtra("name_of_place", placeName);

                setResult(RESULT_OK, data);
                finish();

            }
        });

        nameOfPlaceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The label reads "finish" when the trimmed text has content and "ignore"
                // otherwise, while the counter below counts untrimmed characters.
                if (nameOfPlaceInput.getText().toString().trim().length() > 0)
                    continueButton.setText(getString(R.string.finish));
                else
                    continueButton.setText(getString(R.string.ignore));

                // The place name is limited to 160 characters; extra input is trimmed from the end
                int remainingCharacters = 160 - nameOfPlaceInput.getText().toString().length();
                // For example, typing a 161st character gives -1, so the text is cut back to 160
                // characters and the cursor moves to the end. That setText fires this method
                // again, which then shows 0.
                if (remainingCharacters < 0) {
                    nameOfPlaceInput.setText(nameOfPlaceInput.getText().toString().substring(0, 160));
                    nameOfPlaceInput.setSelection(nameOfPlaceInput.getText().length());
                } else
                    counterView.setText("" + remainingCharacters);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        Intent intent = getIntent();
        // Missing extras default to 0, so the marker then sits at latitude 0, longitude 0.
        double latitude = intent.getDoubleExtra("location_latitude", 0);
        double longitude = intent.getDoubleExtra("location_longitude", 0);

        showLocationOnMap(new LatLng(latitude, longitude));

    }

    @Override
    public void onDestroy() {
        // The map view is destroyed before the activity's own teardown runs.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves like the back button, and super is still called and its
        // result returned.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);

    }
}
