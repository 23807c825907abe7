/*
 * Runs a multi-step form for adding an online shop. It swaps step fragments into R.id.container
 * and records the step name in the static currentStep. The entered values, including the shop
 * image as a Bitmap, are public static fields that onCreate never clears. onBackPressed, also
 * reached from the toolbar's home button, steps back through type, icon, name, description and
 * country, and asks before leaving the contact step.
 */
package belvitra.localizer.activities.activities_add_operation;

import app.onlineshop.OnlineShopIconFragment;
import app.onlineshop.ShopDescriptionFragment;
import app.onlineshop.ShopNameFragment;
import app.onlineshop.ShopTypeFragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;

import java.util.Locale;

public class AddOnlineShopActivity extends AppCompatActivity {

    /**
     * Written by showFragment and read by onBackPressed. A value no case matches makes Back do
     * nothing.
     */
    public static String currentStep = "";

    /**
     * Set from the intent only when the type is place_online_shop, and 0 otherwise or when the
     * intent has no id.
     */
    public static int placeOnlineShopId;

    /**
     * Read again from the type_of_added_online_shop extra on every onCreate. The value
     * place_online_shop selects whether an id is read.
     */
    public static String onlineShopType = "";
    /**
     * Never cleared in onCreate, so these keep whatever an earlier run in the process stored.
     */
    public static String shopType = "", shopName = "", shopDescription = "", shopCountries = "", shopTelephones = "", shopEmails = "", shopWebSites = "";
    /**
     * Static like the text fields, so it persists across recreation and after finish until it is
     * overwritten.
     */
    public static Bitmap shopImage;

    private Toolbar toolbar;
    /**
     * Static so that setTitleText needs no instance. Each onCreate repoints it.
     */
    private static TextView titleView;

    /**
     * Only valid after onCreate has set titleView and before onDestroy clears it.
     */
    public static void setTitleText (String text) {
        titleView.setText(text);
    }

    /**
     * Replaces R.id.container's content without adding to the back stack. currentStep updates
     * immediately while commit only schedules the swap. A null stepInfo keeps the previous step.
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

    @Override
    public void onBackPressed() {

        // Each step goes back to the previous one; the last step asks before leaving
        switch (currentStep)    {

            // With no back stack, the default handling finishes the activity after currentStep is
            // cleared.
            case "shop_online_type":
                currentStep = "";
                super.onBackPressed();
                break;

            // For example, Back on shop_online_icon shows ShopTypeFragment and sets currentStep to
            // shop_online_type.
            case "shop_online_icon":
                showFragment(new ShopTypeFragment(), "shop_online_type");
                break;

            case "shop_online_name":
                showFragment(new OnlineShopIconFragment(), "shop_online_icon");
                break;

            case "shop_online_description":
                showFragment(new ShopNameFragment(), "shop_online_name");
                break;

            case "shop_online_country":
                showFragment(new ShopDescriptionFragment(), "shop_online_description");
                break;

            // The last step asks whether to abandon the form instead of stepping back.
            case "shop_online_contact":
                showCancelDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that the window is built with it.
        setTheme(R.style.OnlineShopTheme);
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

        setContentView(R.layout.activity_add_shop_online);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reassigned on each create, so setTitleText follows the newest toolbar.
        titleView = toolbar.findViewById(R.id.title);

        Intent intent = getIntent();
        onlineShopType = intent.getStringExtra("type_of_added_online_shop");

        placeOnlineShopId = 0;
        if(onlineShopType.equals("place_online_shop"))   {
            placeOnlineShopId = intent.getIntExtra("id", 0);
        }

        // On recreation the fragment manager restores the shown fragment, so only a fresh start
        // shows the type step.
        if(savedInstanceState == null)  showFragment(new ShopTypeFragment(), "shop_online_type");
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still belongs to this instance. A newer instance keeps its
        // title view.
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
