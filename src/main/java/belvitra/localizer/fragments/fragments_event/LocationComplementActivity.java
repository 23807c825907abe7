/*
 * Shows the event's position on a map and lets the user type a place name of up to 160 characters,
 * which is returned to the caller. onCreate applies the stored language, builds the views, reads
 * the coordinates from the intent and wires the button and text listener. It then asks for the
 * map, which arrives later through showLocationOnMap's callback. The MapView receives onCreate and
 * onDestroy from the activity. The map view's onResume is called only once the marker is drawn.
 */
package belvitra.localizer.fragments.fragments_event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

/**
 * Cette activité permet d'ajouter un complément d'adresse (nom du lieu) à la localisation de l'évènement.
 */

public class LocationComplementActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private MapView mapView;

    /**
     * Stays null until the getMapAsync callback has run, so code outside that callback cannot rely
     * on it.
     */
    private GoogleMap map;

    private TextView counterText, chooseLocationTitle;
    private ProgressBar loadingBar;

    private EditText nameEditText;

    private Button continueButton;

    private TextView titleView;

    private String placeName = "";


    /**
     * Méthode appelée dans {@link #onCreate(Bundle)} pour l'affichage de la localisation de l'évènement sur une
     * carte
     *
     * @param location objet détenant les informations de la position de l'évènement sur la carte
     */
    private void showLocationOnMap(final LatLng location) {
        // The map is delivered later on the main thread, so the marker and camera are set in the
        // callback rather than right after this call.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                MarkerOptions myLocationMarker = new MarkerOptions().position(location);
                myLocationMarker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.event_marker));
                // Clearing first leaves a single event marker if the callback runs more than once.
                map.clear();
                map.addMarker(myLocationMarker);
                // Centres on the event at zoom level 13.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(13).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                mapView.invalidate();
                mapView.onResume();
            }
        });
    }

    /**
     * Méthode de Android appelée à la création de la fenêtre
     * <p>
     * On définit ici la variable de thème à utiliser lors de la création de l'application et on défini les
     * visuels de l'activité
     *
     * @param savedInstanceState instance précédemment créée et sauvegardée
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before the layout is inflated, so the views
        // are built with it.
        setTheme(R.style.EventTheme);
        super.onCreate(savedInstanceState);

        // Only "en" and "fr" change the configuration; any other value, including the empty
        // default, keeps the device language.
        String locale = this.getSharedPreferences("app_informations", Context.MODE_PRIVATE).getString("locale", "");
        Configuration conf = new Configuration();
        switch (locale) {
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
        }

        // The layout is inflated after the language update, so its strings resolve in the chosen
        // language.
        setContentView(R.layout.activity_location_complement);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = (TextView) toolbar.findViewById(R.id.title);
        titleView.setText(getString(R.string.additional_address));

        chooseLocationTitle = (TextView) findViewById(R.id.choose_location_title);
        continueButton = (Button) findViewById(R.id.continu);
        continueButton.setBackgroundResource(R.drawable.green_button);
        nameEditText = (EditText) findViewById(R.id.name_of_place);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        counterText = (TextView) findViewById(R.id.counter);
        mapView = (MapView) findViewById(R.id.map_view);
        // MapView needs the activity's lifecycle calls forwarded to it, starting with onCreate and
        // the saved state.
        mapView.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra gives 0, so without coordinates the marker lands at latitude 0,
        // longitude 0.
        double latitude = intent.getDoubleExtra("location_latitude", 0);
        double longitude = intent.getDoubleExtra("location_longitude", 0);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed and returned with RESULT_OK even when empty, so "ignore"
                // also finishes with an empty name.
                String name = nameEditText.getText().toString().trim();
                Intent intent = new Intent();
                intent.putExtra("name_of_place", name);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String name = nameEditText.getText().toString().trim();
                // Only whitespace, such as "   ", trims to empty and shows the ignore label.
                if (name.length() > 0) {
                    continueButton.setText(getString(R.string.finish));
                } else {
                    continueButton.setText(getString(R.string.ignore));
                }

                // The untrimmed length is counted, so spaces use up room; for example, 158
                // characters show 2.
                int characterNumber = 160 - nameEditText.getText().toString().length();
                if (characterNumber < 0) {
                    // Past 160, the text is cut to 160 and the cursor is moved to the end.
                    // setText fires this listener again with the shorter text, which updates the
                    // counter.
                    nameEditText.setText(nameEditText.getText().toString().substring(0, 160));
                    nameEditText.setSelection(nameEditText.getText().length());
                } else {
                    counterText.setText(characterNumber + "");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        showLocationOnMap(new LatLng(latitude, longitude));

    }


    @Override
    public void onDestroy() {
        // The MapView is released before the activity finishes its own teardown.
        mapView.onDestroy();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Si appui sur la flèche de retour
                // No result is set on this path, so the caller gets the default cancelled result.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
