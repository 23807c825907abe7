/*
 * Runs a multi-step form for adding an opportunity. It shows one step fragment at a time in
 * R.id.container and records the step name in the static currentStep. The entered values are
 * public static fields. onCreate resets only placeOpportunityId and, on a fresh start,
 * moreImagePaths. Back and the toolbar's home button go through onBackPressed, which returns to
 * the previous step or asks before leaving. A location-settings result is handled only while
 * choose_location is current.
 */
package belvitra.localizer.activities.activities_add_operation;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.contact.CustomMapIconFragment;
import app.contact.CustomizeMapIconFragment;
import app.contact.DescriptionFragment;
import app.contact.OpportunityNameFragment;
import app.contact.OpportunityTypeFragment;
import app.contact.SelectMediaFragment;
import belvitra.localizer.R;
import app.util.AppConfig;

import java.util.ArrayList;
import java.util.Locale;

public class AddOpportunityActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult. Results with other codes only reach the
     * superclass.
     */
    private int locationRequestCode = 100;

    /**
     * Written by showFragment and read by onBackPressed and onActivityResult. An unmatched value
     * makes Back do nothing.
     */
    public static String currentStep = "";
    /**
     * Read again from the type_of_added_opportunity extra on every onCreate. Only
     * place_opportunity causes an id to be read.
     */
    public static String adderType = "";

    public static int placeOpportunityId;
    /**
     * Never cleared here, so they keep values from any earlier run in the process.
     */
    public static String opportunityType = "", opportunityDescription ="", opportunityName = "";
    /**
     * Not reset by onCreate. They hold their last value, or 0 from class initialization.
     */
    public static double opportunityLatitude, opportunityLongitude;
    public static String opportunityCountry = "", opportunityCountryEn = "", opportunityLocalityFr = "",
                        opportunityLocation = "", opportunityTelephones = "", opportunityEmails = "",
                            opportunityWebSites = "", mainMediaPath = "", mainMediaType = "", opportunityLocalityEn = "";

    private Toolbar toolbar;
    /**
     * Static so that setTitleText needs no instance. Each onCreate repoints it.
     */
    private static TextView titleView;

    /**
     * Re-created empty in onCreate on a fresh start; the other static fields are not reset there.
     */
    public static ArrayList<String> moreImagePaths;

    /**
     * Only valid after onCreate has set titleView and before onDestroy clears it, and targets the
     * most recently created instance.
     */
    public static void setTitleText (String text) {
        titleView.setText(text);
    }

    /**
     * Swaps f into R.id.container with a slide-in animation and without adding to the back stack.
     * currentStep changes at once while commit only schedules the swap. A null stepInfo keeps the
     * old step.
     */
    public void showFragment (Fragment f, String stepInfo)    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.container, f);
        transaction.commit();
        if(stepInfo != null)    currentStep = stepInfo;
    }

    /**
     * The positive button closes the dialog and finishes the activity. The negative button or the
     * back key only closes the dialog.
     */
    public void showCancelDialog () {

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.cancel_adding_dialog, null);

        TextView confirmButton = dialogView.findViewById(R.id.positive_button);
        TextView cancelButton = dialogView.findViewById(R.id.negative_button);

        Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // finish bypasses onBackPressed, so the static values survive into the next
                // launch.
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs only for code 100 while choose_location is current. On RESULT_OK it shows a toast and
     * broadcasts AppConfig.GPS_ENABLED_KEY with no extras. Otherwise it only shows the "disabled"
     * toast. Every result still goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (currentStep.equals("choose_location") && requestCode == locationRequestCode) {

            if (resultCode == RESULT_OK) {
                Toast.makeText(this, getString(R.string.location_enabled), Toast.LENGTH_LONG).show();
                Intent gpsIntent = new Intent();
                gpsIntent.setAction(AppConfig.GPS_ENABLED_KEY);
                sendBroadcast(gpsIntent);
            }

            else    Toast.makeText(this, getString(R.string.location_disable), Toast.LENGTH_LONG).show();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        // Each step goes back to the previous one; the last steps ask before leaving
        switch (currentStep)    {

            // With no back stack, the default handling finishes the activity after currentStep is
            // cleared.
            case "type":
                currentStep = "";
                super.onBackPressed();
                break;

            // The steps run type, name, description, image, then a location choice. For example,
            // Back on description shows OpportunityNameFragment and sets currentStep to name.
            case "image":
                showFragment(new DescriptionFragment(), "description");
                break;

            case "name":
                showFragment(new OpportunityTypeFragment(), "type");
                break;

            case "description":
                showFragment(new OpportunityNameFragment(), "name");
                break;

            // Both location-choice steps return to the media step.
            case "choose_location":
                showFragment(new SelectMediaFragment(), "image");
                break;

            case "choose_country":
                showFragment(new SelectMediaFragment(), "image");
                break;

            // Worked case: with the upload indicator hidden, Back shows CustomizeMapIconFragment
            // and sets currentStep to customise_map_icon. Back again then opens the cancel dialog.
            case "custom_map_icon":
                // While the icon upload is running, leaving needs a confirmation
                if(CustomMapIconFragment.uploadProgress.getVisibility() == View.VISIBLE)   showCancelDialog();
                else    showFragment(new CustomizeMapIconFragment(), "customise_map_icon");
                break;

            // These steps share one body, and each asks before leaving.
            case "customise_map_icon":
            case "complement_location":
            case "contact":
                showCancelDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that the window is built with it.
        setTheme(R.style.OpportunityTheme);

        super.onCreate(savedInstanceState);

        // Only en and fr change the resources' locale, and this happens before setContentView so
        // the layout uses it.
        SharedPreferences preferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        String language = preferences.getString("locale", "");

        Resources resources = getResources();

        Locale locale;
        Configuration configuration = new Configuration();

        switch (language)   {

            case "en":
                locale = Locale.ENGLISH;
                configuration.locale = locale;
                resources.updateConfiguration(configuration, null);
                break;

            case "fr":
                locale = Locale.FRENCH;
                configuration.locale = locale;
                resources.updateConfiguration(configuration, null);
                break;
        }

        setContentView(R.layout.activity_add_opportunity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reassigned on each create, so setTitleText follows the newest toolbar.
        titleView = toolbar.findViewById(R.id.title);

        // Also rebuilt when the bundle exists but the static list is null, as after a process
        // restart.
        if (savedInstanceState == null || moreImagePaths == null)    moreImagePaths = new ArrayList<>();
        Intent intent = getIntent();
        adderType = intent.getStringExtra("type_of_added_opportunity");

        // The id is reset on every create, including recreation, and then reread from the same
        // intent.
        placeOpportunityId = 0;
        if(adderType.equals("place_opportunity"))   {
            // Defaults to 0 when the intent has no id. For other types the field stays 0 from the
            // reset above.
            placeOpportunityId = intent.getIntExtra("id", 0);
        }

        // On recreation the fragment manager restores the shown fragment, so only a fresh start
        // shows the type step.
        if (savedInstanceState == null)
            showFragment(new OpportunityTypeFragment(), "type");
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still points at this instance's title. A newer instance
        // keeps its own.
        if (titleView == toolbar.findViewById(R.id.title)) titleView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow steps back like the back key. The superclass result is still returned.
        switch (item.getItemId())   {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
