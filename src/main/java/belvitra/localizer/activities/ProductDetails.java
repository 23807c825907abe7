/*
 * Works as a launcher that forwards its product extras to ProductDetailsActivity and closes once
 * that screen returns. onCreate sets the theme and applies the stored language. The first onStart
 * copies every extra into fields and starts the inner screen with request code 1000, and the
 * launched flag keeps later onStart calls from starting it again. onActivityResult finishes this
 * activity for any result and adds a "see_all_product" extra only when request 1000 returns
 * RESULT_OK. The static currentScreen decides what the back button does, and productId is static,
 * so both are readable from other classes.
 */
package belvitra.localizer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;

import belvitra.localizer.R;
import belvitra.localizer.fragments.fragments_product.ProductDetailsActivity;
import belvitra.localizer.utils.HeaderView;

import java.util.Locale;

public class ProductDetails extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {


    private int onlineShopId = 0;
    private boolean headerVisible = false;
    private HeaderView headerView;
    private boolean launched = false;
    private String locale =  "";
    private String onlineShopName = "", onlineShopImage = "", productImage="", productName="", productDescription = "", oldPrice="", newPrice="", currency="";
    private String telephone = "", email = "", webSite = "";
    /**
     * Static, so other classes can set it; onBackPressed acts only on "product_details", "image"
     * and "edit_online_shop".
     */
    public static String currentScreen = "";
    public static int productId;
    private int authorId = 0;
    private String authorName = "", authorPhoto = "";
    private SharedPreferences appPreferences, userPreferences;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so it applies when the window and views are
        // created.
        setTheme(R.style.OnlineShopTheme);
        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        Configuration configuration = new Configuration();

        switch(locale){
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;

            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        setContentView(R.layout.activity_element_details);
    }

    @Override
    protected void onStart() {

        // onStart runs again each time the activity becomes visible, including on return from the
        // inner screen, so this flag limits the launch to once.
        if (!launched) {
            Intent intent = getIntent();
            // Missing int extras default to 0; missing string extras come back as null and are
            // forwarded as null.
            productId = intent.getIntExtra("id", 0);
            onlineShopId = intent.getIntExtra("online_shop_id", 0);
            onlineShopName = intent.getStringExtra("online_shop_name");
            onlineShopImage = intent.getStringExtra("online_shop_image");
            productImage = intent.getStringExtra("product_image");
            productDescription = intent.getStringExtra("product_description");
            productName = intent.getStringExtra("product_name");
            oldPrice = intent.getStringExtra("old_price");
            newPrice = intent.getStringExtra("new_price");
            currency = intent.getStringExtra("currency");
            telephone = intent.getStringExtra("telephone");
            email = intent.getStringExtra("email");
            webSite = intent.getStringExtra("web_site");
            authorId = intent.getIntExtra("author_id", 0);
            authorName = intent.getStringExtra("author_name");
            authorPhoto = intent.getStringExtra("author_photo");

            Intent intent1 = new Intent(this, ProductDetailsActivity.class);
            intent1.putExtra("id", productId);
            intent1.putExtra("online_shop_id", onlineShopId);
            intent1.putExtra("online_shop_name", onlineShopName);
            intent1.putExtra("online_shop_image", onlineShopImage);
            intent1.putExtra("product_name", productName);
            intent1.putExtra("product_image", productImage);
            intent1.putExtra("product_description", productDescription);
            intent1.putExtra("old_price", oldPrice);
            intent1.putExtra("new_price", newPrice);
            intent1.putExtra("currency", currency);
            intent1.putExtra("telephone", telephone);
            intent1.putExtra("email", email);
            intent1.putExtra("web_site", webSite);
            intent1.putExtra("author_id", authorId);
            intent1.putExtra("author_name", authorName);
            intent1.putExtra("author_photo", authorPhoto);
            // Request code 1000 is the one onActivityResult checks before adding its result extra.
            startActivityForResult(intent1, 1000);
            launched = true;
        }
        super.onStart();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        int maxScroll = appBarLayout.getTotalScrollRange();
        // Fraction collapsed: for example an offset of -300 with a scroll range of 300 gives 1.0,
        // fully collapsed. A range of 0 gives NaN or Infinity, which matches neither branch, so
        // nothing changes.
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

        // The flag flips on each crossing, so visibility changes once when the bar fully collapses
        // and once when it starts to expand, not on every scroll event.
        if (percentage == 1f && headerVisible) {
            headerView.setVisibility(View.VISIBLE);
            headerVisible = !headerVisible;

        } else if (percentage < 1f && !headerVisible) {
            headerView.setVisibility(View.GONE);
            headerVisible = !headerVisible;
        }
    }

    @Override
    public void onBackPressed() {

        // Only "product_details" runs the default back action, and it clears the screen marker
        // first. Any value not listed, including the empty string, ignores the back press.
        switch (currentScreen) {

            case "product_details":
                currentScreen = "";
                super.onBackPressed();
                break;

            case "image":
            case "edit_online_shop":
                handleBackPress();
                break;
        }
    }

    public void handleBackPress(){
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from the inner screen is passed on with the "see_all_product" extra; otherwise
        // no result is set, yet this activity still finishes.
        if(requestCode == 1000 && resultCode == RESULT_OK){

            Intent intent = new Intent();
            intent.putExtra("extra","see_all_product");
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }
}
