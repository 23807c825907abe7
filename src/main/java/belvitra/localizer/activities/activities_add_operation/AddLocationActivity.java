/*
 * Runs a multi-step form for adding a location. It shows one step fragment at a time in
 * R.id.container and records that step's name in the static currentStep. The entered values are
 * public static fields. A fresh onCreate clears only description, fullDescription, email and
 * webSite, so the other fields keep any value from earlier use in the process. onBackPressed and
 * the toolbar's home button map each step to its predecessor or to a cancel dialog. A
 * location-settings result is acted on only while choose_location is current.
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

import app.contact2.BusinessHoursFragment;
import app.contact2.CustomMapIconFragment;
import app.contact2.CustomizeMapIconFragment;
import app.contact2.DescriptionFragment;
import app.contact2.SelectMediaFragment;
import app.contact2.ServiceProductFragment;
import app.contact2.TypeLocationFragment;
import belvitra.localizer.R;
import app.util.AppConfig;

import java.util.ArrayList;
import java.util.Locale;

public class AddLocationActivity extends AppCompatActivity {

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
     * Unlike description, fullDescription, email and webSite, these are never cleared by onCreate.
     */
    public static String locationType = "", locationName = "", localityFr = "", locationPhone = "",
                        servicesProducts = "", locationBusinessHours = "";
    /**
     * Never reset here. They hold their last assigned value, or 0 from class initialization.
     */
    public static double latitude, longitude;
    public static String locationCountry = "", locationCategory = "", locationCity = "",
                        businessHours = "", locationImage = "", locationContactName = "";
    public static String locationPrice = "", mainMediaPath = "", mainMediaType = "";
    public static String description = "", fullDescription = "", countryFr = "", countryEn = "", localityEn = "",
                        email = "", webSite = "";

    private Toolbar toolbar;

    /**
     * Static so that setTitleText works without an instance. It is repointed on each onCreate.
     */
    private static TextView titleView;

    /**
     * Only valid after onCreate has set titleView and before onDestroy clears it, and targets the
     * most recently created instance.
     */
    public static void setTitleText (String text) {
        titleView.setText(text);
    }

    /**
     * Re-created empty in onCreate on a fresh start; of the other static fields only those the
     * type step does not clear are reset there.
     */
    public static ArrayList<String> moreImagePaths;

    /**
     * Swaps f into R.id.container with a slide-in animation and without adding to the back stack.
     * currentStep changes at once even though commit only schedules the swap. A null stepInfo
     * keeps the old step.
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
                // Finishing here leaves every static value in place for the next launch, apart
                // from what onCreate resets.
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
     * toast. The superclass always receives the result as well.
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

            // The steps run type, description, product_service, image, then a location choice. For
            // example, Back on image shows ServiceProductFragment and sets currentStep to
            // product_service.
            case "image":
                showFragment(new ServiceProductFragment(), "product_service");
                break;

            // The name step returns to business_hours, where Back then asks to cancel.
            case "name":
                showFragment(new BusinessHoursFragment(), "business_hours");
                break;

            case "description":
                showFragment(new TypeLocationFragment(), "type");
                break;

            case "choose_location":
                showFragment(new SelectMediaFragment(), "image");
                break;

            case "choose_country":
                showFragment(new SelectMediaFragment(), "image");
                break;

            case "product_service":
                showFragment(new DescriptionFragment(), "description");
                break;

            // Worked case: with the upload bar hidden, Back here shows CustomizeMapIconFragment
            // and sets currentStep to customise_map_icon. A second Back then opens the cancel
            // dialog.
            case "custom_map_icon":
                // While the icon upload is running, leaving needs a confirmation
                if(CustomMapIconFragment.uploadProgressBar.getVisibility() == View.VISIBLE)   showCancelDialog();
                else    showFragment(new CustomizeMapIconFragment(), "customise_map_icon");
                break;

            // These four steps share one body, and each asks before leaving.
            case "business_hours":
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
        setTheme(R.style.PlaceTheme);
        super.onCreate(savedInstanceState);

        // Only en and fr change the resources' locale. Any other stored value, or none, keeps the
        // current configuration.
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

        setContentView(R.layout.activity_add_location);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reassigned on each create, so setTitleText follows the newest toolbar.
        titleView = toolbar.findViewById(R.id.title);

        // Only a fresh start clears these four fields. A recreated activity keeps them.
        if (savedInstanceState == null)    description = fullDescription = email = webSite = "";
        // Also rebuilt when the bundle exists but the static list is null, as after a process
        // restart.
        if (savedInstanceState == null || moreImagePaths == null)    moreImagePaths = new ArrayList<>();
        // On recreation the fragment manager restores the current fragment, so only a fresh start
        // shows the type step.
        if (savedInstanceState == null)    showFragment(new TypeLocationFragment(), "type");
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still points at this instance's title. A newer instance
        // keeps its own reference.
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
