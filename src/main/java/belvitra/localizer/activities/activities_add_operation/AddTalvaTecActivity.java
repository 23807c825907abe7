/*
 * Runs the form for adding a small ad. It shows step fragments in R.id.container and records the
 * step name in currentStep. onCreate applies the saved locale, points the static title view at the
 * new toolbar, and always replaces talvaTecItems with an empty list, even on recreation. The name,
 * description and contact strings are never cleared here. Back from the type step closes the
 * activity. From small_ad_content it returns to the type step only while adContentSaved is false.
 */
package belvitra.localizer.activities.activities_add_operation;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.talvatec.TalvaTecTypeFragment;

import belvitra.localizer.R;

import java.util.ArrayList;
import java.util.Locale;

public class AddTalvaTecActivity extends AppCompatActivity {

    /**
     * Written by showFragment and read only by onBackPressed.
     */
    public static String currentStep = "";
    public static String talvaTecName = "", talvaTecDescription = "", talvaTecContact = "";

    /**
     * When true, Back on small_ad_content does nothing.
     */
    public static boolean adContentSaved = false;

    private Toolbar toolbar;
    private static TextView titleView;

    /**
     * Replaced on every onCreate, including recreation, so a recreated activity starts with an
     * empty list.
     */
    public static ArrayList<String> talvaTecItems;

    /**
     * Only valid after onCreate has set titleView and before onDestroy clears it.
     */
    public static void setTitleText (String text) {
        titleView.setText(text);
    }

    /**
     * Replaces R.id.container's content without adding to the back stack. currentStep changes at
     * once, and a null stepInfo keeps it.
     */
    public void showFragment (Fragment f, String stepInfo)    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.container, f);
        transaction.commit();
        if(stepInfo != null)    currentStep = stepInfo;
    }

    @Override
    public void onBackPressed() {

        switch (currentStep)    {

            // With no back stack, the default handling finishes the activity after currentStep is
            // cleared.
            case "type":
                currentStep = "";
                super.onBackPressed();
                break;

            // No case body calls showCancelDialog. Any unmatched step, or this one once
            // adContentSaved is true, leaves Back with no effect.
            case "small_ad_content":
                if(!adContentSaved)   showFragment(new TalvaTecTypeFragment(), "type");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that the window is built with it.
        setTheme(R.style.TalvaTecTheme);
        super.onCreate(savedInstanceState);

        // Only en and fr change the resources' locale. Any other stored value keeps the current
        // configuration.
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

        setContentView(R.layout.activity_add_small_ad);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = toolbar.findViewById(R.id.title);

        talvaTecItems = new ArrayList<>();

        // On recreation the fragment manager restores the shown fragment, so only a fresh start
        // shows the type step.
        if (savedInstanceState == null)
            showFragment(new TalvaTecTypeFragment(), "type");
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still belongs to this instance's toolbar.
        if (titleView == toolbar.findViewById(R.id.title)) titleView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow behaves like the back key. The superclass result is still returned.
        switch (item.getItemId())   {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
