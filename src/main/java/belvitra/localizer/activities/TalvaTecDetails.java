/*
 * Builds its fragment in the first onStart from the "id" extra and keeps the "position" extra in a
 * static field. The back key and the Up arrow work only while currentTag is "small_ad_details",
 * which showFragment sets. The static fields are shared across instances, and onDestroy clears
 * toolbar only while it still points at this activity's own view.
 */
package belvitra.localizer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;

import app.talvatec.details.TalvaTecDetailsFragment;

import java.util.Locale;

/**
 * Hosts TalvaTecDetailsFragment for the ad id passed in the intent.
 */
public class TalvaTecDetails extends AppCompatActivity
{
    public static Toolbar toolbar;

    /**
     * Keeps onStart from building a new fragment each time the activity comes back to the
     * foreground.
     */
    private boolean created = false;

    public static int position;

    public static String currentTag = "";

    /**
     * The transaction replaces whatever fills the container and adds nothing to the back stack; a
     * null tag keeps the previous currentTag.
     */
    public void showFragment(Fragment fragment, String tag)
    {
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.container, fragment);

        transaction.commit();

        if(tag != null)
        {
            currentTag = tag;
        }
    }

    @Override
    public void onBackPressed()
    {
        // With any other tag, back does nothing.
        switch(currentTag)
        {
            case "small_ad_details":

                currentTag = "";

                super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so the views this activity inflates take it.
        setTheme(R.style.TalvaTecTheme);

        super.onCreate(savedInstanceState);

        SharedPreferences appPrefs = getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        String locale = appPrefs.getString("locale", "");

        Configuration configuration = new Configuration();

        switch(locale)
        {
            case "en":

                configuration.locale = Locale.ENGLISH;

                getResources().updateConfiguration(configuration, null);

                break;

            case "fr":

                configuration.locale = Locale.FRENCH;

                getResources().updateConfiguration(configuration, null);
        }

        setContentView(R.layout.activity_small_ad_details);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy()
    {
        // The check runs first because a newer instance may have overwritten the static toolbar,
        // and that instance's toolbar must not be cleared.
        boolean ownToolbar = toolbar == findViewById(R.id.toolbar);

        super.onDestroy();

        if(ownToolbar)
        {
            toolbar = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:

                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        if( ! created)
        {
            Intent intent = getIntent();

            int id = intent.getIntExtra("id", 0);

            position = intent.getIntExtra("position", 0);

            TalvaTecDetailsFragment fragment = new TalvaTecDetailsFragment();

            Bundle bundle = new Bundle();

            bundle.putInt("id", id);

            fragment.setArguments(bundle);

            showFragment(fragment, "small_ad_details");

            created = true;
        }

        super.onStart();
    }
}
