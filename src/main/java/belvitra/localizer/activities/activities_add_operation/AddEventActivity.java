/*
 * Runs a multi-step form for adding an event. It shows one step fragment at a time in
 * R.id.container and records that step's name in the static currentStep. The entered values are
 * public static fields, so they outlive each fragment swap and any recreation of the activity in
 * the same process. onCreate clears them only on a fresh start. Back and the toolbar's home button
 * both go through onBackPressed, which maps currentStep to the previous step or to a confirmation
 * dialog.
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

import app.addcontact.DescriptionFragment;
import app.addcontact.EndDateFragment;
import app.addcontact.MediaFragment;
import app.addcontact.NameEventFragment;
import app.addcontact.StartDateFragment;
import app.addcontact.TypeEventFragment;
import belvitra.localizer.R;
import app.util.AppConfig;

import java.util.ArrayList;
import java.util.Locale;

public class AddEventActivity extends AppCompatActivity
{
    /**
     * Request code that onActivityResult matches. A result with any other code skips the toast and
     * broadcast and only reaches the superclass.
     */
    private int locationRequestCode = 100;
    /**
     * Set by showFragment and read by onBackPressed and onActivityResult. Static, so it survives
     * recreation. A value that no case matches makes Back do nothing.
     */
    public static String currentStep = "";
    /**
     * Read again from the type_of_added_event extra on every onCreate. Only the value place_event
     * makes onCreate also read placeEventId from the intent.
     */
    public static String adderType = "";

    /**
     * Reset to 0 on a fresh start. It is non-zero only when adderType is place_event and the
     * intent carries a non-zero id.
     */
    public static int placeEventId;
    public static String eventType = "", eventName = "", eventStartDate = "", eventEndDate = "",
                        eventDescription = "";
    /**
     * Both are set to 0 together with the text fields on a fresh start.
     */
    public static double eventLatitude, eventLongitude;
    public static String eventRegion = "", eventCountry = "", eventContactName = "", eventContactPhone = "",
                        eventCategory = "", eventWebsite = "", eventAddress = "", mainMediaPath = "",
                        mainMediaType = "";
    public static String countryFr = "", countryEn = "", localityFr = "", localityEn = "", telephones = "",
                        emails = "", webSites = "";

    private Toolbar toolbar;
    /**
     * Static so that setTitleText can reach it without an instance. Each onCreate points it at the
     * newest toolbar's title.
     */
    private static TextView titleView;

    /**
     * Re-created empty in onCreate, like the other static fields, only when the form starts fresh,
     * not when the activity is recreated.
     */
    public static ArrayList<String> moreImagePaths;

    /**
     * Works only after onCreate has set titleView and before onDestroy clears it, and always
     * targets the toolbar of the most recently created instance.
     */
    public static void setTitleText (String text) {
        titleView.setText(text);
    }

    /**
     * Replaces whatever R.id.container holds with f and slides it in from the left. commit only
     * schedules the swap, but currentStep changes at once. A null stepInfo keeps the previous step
     * name, so Back keeps its current mapping. The transaction is not added to the back stack.
     */
    public void showFragment (Fragment f, String stepInfo)    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.container, f);
        transaction.commit();
        if(stepInfo != null)    currentStep = stepInfo;
    }

    /**
     * Asks before abandoning the form. The positive button closes the dialog and finishes the
     * activity. The negative button, or the back key since the dialog is cancelable, only closes
     * the dialog.
     */
    public void showCancelDialog () {

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.cancel_adding_dialog, null);

        TextView confirmButton = dialogView.findViewById(R.id.positive_button);
        TextView cancelButton = dialogView.findViewById(R.id.negative_button);

        Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        // Sizing is applied to the dialog's window after setContentView, so the sheet spans the
        // full width and is only as tall as its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // finish bypasses onBackPressed, so the static form values stay as they are until
                // the next fresh onCreate clears them.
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
     * Acts only when both currentStep is choose_location and the code is 100. On RESULT_OK it
     * shows a toast and broadcasts AppConfig.GPS_ENABLED_KEY as an action. Any other result code
     * shows only the "disabled" toast. Every result is then passed to the superclass as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (currentStep.equals("choose_location") && requestCode == locationRequestCode) {

            if (resultCode == RESULT_OK) {
                Toast.makeText(this, getString(R.string.location_enabled), Toast.LENGTH_LONG).show();
                Intent gpsIntent = new Intent();
                gpsIntent.setAction(AppConfig.GPS_ENABLED_KEY);
                // The broadcast carries no extras, so a receiver registered for this action learns
                // only that location was turned on.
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

            // First step. showFragment never adds to the back stack, so the default back handling
            // finishes the activity. currentStep is cleared first.
            case "type":
                currentStep = "";
                super.onBackPressed();
                break;

            // The steps run type, name, start_date, end_date, description, image, then a location
            // choice. For example, Back on end_date shows StartDateFragment and sets currentStep
            // to start_date.
            case "image":
                showFragment(new DescriptionFragment(), "description");
                break;

            case "name":
                showFragment(new TypeEventFragment(), "type");
                break;

            case "start_date":
                showFragment(new NameEventFragment(), "name");
                break;

            case "end_date":
                showFragment(new StartDateFragment(), "start_date");
                break;

            case "description":
                showFragment(new EndDateFragment(), "end_date");
                break;

            // Both location-choice steps lead back to the media step.
            case "choose_location":
                showFragment(new MediaFragment(), "image");
                break;

            case "choose_country":
                showFragment(new MediaFragment(), "image");
                break;

            // From here on, Back no longer steps back but asks whether to abandon the form.
            case "complement_location":
                showCancelDialog();
                break;

            case "contact":
                showCancelDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that it is in place when the window is
        // created.
        setTheme(R.style.EventTheme);
        super.onCreate(savedInstanceState);

        // The saved locale is applied before setContentView so that the layout inflates with
        // matching strings. Any other value, including the empty default, leaves the configuration
        // untouched.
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

        setContentView(R.layout.activity_add_event);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reassigned on every create, so after recreation setTitleText targets the new toolbar.
        titleView = toolbar.findViewById(R.id.title);

        // A null bundle means a fresh start, so every form value is cleared. On recreation the
        // statics keep what was already entered.
        if (savedInstanceState == null) {
            eventType = eventName = eventStartDate = eventEndDate = eventDescription = "";
            eventLatitude = eventLongitude = 0;
            eventRegion = eventCountry = eventContactName = eventContactPhone = eventCategory = eventWebsite = eventAddress = mainMediaPath = mainMediaType = "";
            countryFr = countryEn = localityFr = localityEn = telephones = emails = webSites = "";
            placeEventId = 0;
        }

        // The list is also rebuilt when the bundle exists but the list is null, as happens when
        // the process restarted and the statics came back empty.
        if (savedInstanceState == null || moreImagePaths == null)    moreImagePaths = new ArrayList<>();
        Intent intent = getIntent();
        adderType = intent.getStringExtra("type_of_added_event");

        if(adderType.equals("place_event"))   {
            // Defaults to 0 when the intent has no id. For other types the field stays 0 from the
            // reset above.
            placeEventId = intent.getIntExtra("id", 0);
        }

        // On recreation the fragment manager restores the shown fragment itself, so the first step
        // is shown only on a fresh start.
        if (savedInstanceState == null)
            showFragment(new TypeEventFragment(), "type");
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still belongs to this instance's toolbar. A newer instance
        // created before this one is destroyed keeps its title view.
        if (titleView == toolbar.findViewById(R.id.title)) titleView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow steps back exactly like the back key. The superclass result is still
        // returned afterwards.
        switch (item.getItemId())   {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
