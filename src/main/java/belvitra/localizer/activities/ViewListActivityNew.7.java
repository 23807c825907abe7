package belvitra.localizer.activities;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;
import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import listeners.ConnectionListener;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.List;
import java.util.Locale;
import models.Advertisement;
import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;

/**
 * Main list screen. It switches between the content categories and the advertising spots, opens
 * the add and search screens, and asks for a login before any action that needs a user. Most back,
 * permission and resume handling is driven by the boolean fields below.
 */
public class ViewListActivityNew extends AppCompatActivity implements GoogleApiClient.DialogListener, ConnectionListener, GoogleApiClient.DialogDismissListener{

    /**
     * Static flags belong to the class, not to one screen, so they keep their values after this
     * activity is gone. onDestroy resets them so a new instance starts clean.
     */
    public static boolean gridAdvertisingSpotsReady;

    public static boolean isLoading;

    public static boolean descriptionLaidOut;

    SharedPreferences appPreferences;

    SharedPreferences userPreferences;

    TextView headerSubtitleText;

    //Thread handler for processing the server request
    Thread loadingThread;

    /*NetworkChecker object for checking connection's state*/
    NetworkChecker networkChecker;

    private TextView notificationBadge;

    List<Advertisement> advertisingSpots;

    LinearLayout contentContainer;

    LinearLayout contentLayoutB;

    private LinearLayout dashboardOverlay;

    private LinearLayout dashboardPanel;

    private LinearLayout advertisingDetailPanel;

    private Animation fadeInAnimation;

    private Animation fadeOutAnimation;

    private LinearLayout advertisingPanel;

    ImageUtils imageLoader;

    private LinearLayout mapLayout;

    private LocationManager locationManager;

    private LinearLayout listLayout;

    private FusedLocationProviderClient appSessionHelper;

    private ImageButton advertisingIcon;

    /*TextView for displaying a count on the advertisingSpot button*/
    TextView advertisingSpotCounter;

    private ImageButton backButton2;

    private LinearLayout footerLayout;

    TextView dateText;

    private ImageButton placesButton;

    TextView categoryText;

    private ImageButton backButton3;

    private LinearLayout emptyStateLayout;

    TextView descriptionText;

    /*ImageButton to show online shops*/
    private ImageButton callButton;

    private LinearLayout expandableLayout;

    TextView onlineShopNumberView;

    private ImageButton favoriteButton;

    ImageButton advertButton;

    /*Variable for storing the current location language*/
    String locale = "";

    private boolean isAddMenuOpen=false;

    private boolean dashboardHidden;

    int currentUserId;

    private BroadcastReceiver notificationReceiver;

    private Dialog progressDialog;

    private boolean isLoadingMore;

    private boolean isLastPage;

    private boolean isAdFiltered;

    /*Variable to check if a request to the server is in progress*/
    boolean isRequestInProgress;

    boolean responseReceived;

    private boolean cancelRequested;

    public void onAddLocationClicked(View view) {
        //check if the user is already logged before performing a location-addition-request
        if(userPreferences.getString("user_login","").equals("")) {
            showLoginDialog(getString(R.string.add_location), getString(R.string.login_request_for_add_place), "add_place",null );
        }
        else {
            hideRevealBackground();
            // The add menu is closed before the next screen opens, so it is not still shown on
            // return.
            startActivityForResult(new Intent(this, AddLocationActivity.class), 2913);
        }
    }

    public void onAddOpportunityClicked(View view) {
        //check if the user is already logged before performing an opportunity-addition-request
        if(userPreferences.getString("user_login","").equals("")) {
            showLoginDialog(getString(R.string.add_opportunity), getString(R.string.login_request_for_add_opportunity), "add_opportunity",null );
        }
        else {
            hideRevealBackground();
            Intent addOpportunityIntent = new Intent(this, AddOpportunityActivity.class);
            addOpportunityIntent.putExtra("type_of_added_opportunity", "simple_opportunity");
            startActivityForResult(addOpportunityIntent, 3004);
        }
    }

    public void onAddShopOnlineClicked(View view) {
        //check if the user is already logged before performing an online-shop-addition-request
        if(userPreferences.getString("user_login","").equals("")) {
            showLoginDialog(getString(R.string.add_online_shop), getString(R.string.login_request_for_add_online_shop), "add_online_shop",null );
        }
        else {
            hideRevealBackground();
            Intent addOnlineShopIntent = new Intent(this, AddOnlineShopActivity.class);
            addOnlineShopIntent.putExtra("type_of_added_online_shop", "simple_online_shop");
            startActivityForResult(addOnlineShopIntent, 3005);
        }
    }

    public void onAddTalvaTecClicked(View view) {
        //check if the user is already logged before performing a small-ad-addition-request
        if(userPreferences.getString("user_login","").equals("")) {
            showLoginDialog(getString(R.string.add_small_ad), getString(R.string.login_request_for_add_small_ad), "add_small_add",null );
        }
        else {
            hideRevealBackground();
            startActivityForResult(new Intent(this, AddTalvaTecActivity.class), 2433);
        }
    }

    @Override
    public void onBackPressed() {
        // The order matters. Each open layer is closed before the next one is looked at, and the
        // activity only finishes when nothing is open.
        if(isAddMenuOpen) {
            hideRevealBackground();
        }
        else if (cancelRequested) {
            hideSearchLayout();
        }
        else if(dashboardHidden) {
            dashboardPanel.startAnimation(fadeOutAnimation);
        }
        else if((expandableLayout.getVisibility() == View.GONE) || ((expandableLayout.getVisibility() == View.VISIBLE) && (advertisingSpots.size() > 0) && (contentContainer.getVisibility() == View.GONE))) {
            refreshSpotVisibility("advertisment_spot");
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        // An empty or unknown saved value skips both cases below and keeps the device language.
        locale = appPreferences.getString("locale", "");
        Locale myLocale;
        Configuration config = new Configuration();

        //apply the saved language, if any
        switch(locale) {
            case "fr":
                myLocale = Locale.FRENCH;
                config.locale = myLocale;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                myLocale = Locale.ENGLISH;
                config.locale = myLocale;
                getResources().updateConfiguration(config, null);
                break;
        }
        // The language is set before the layout is inflated, so its strings use the saved locale.
        setContentView(R.layout.activity_view_list_new);
        AppConfig.currentAddress = getLocalClassName();
        // This is 0 when no user id has been saved.
        currentUserId = userPreferences.getInt("user_id", 0);
        imageLoader = new ImageUtils(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        appSessionHelper = LocationServices.create(this);
    }

    public void onDashboardClicked(View view) {
        // The listener is set again on every open. Tapping outside the panel runs the same
        // fade-out as the back key.
        dashboardOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dashboardPanel.startAnimation(fadeOutAnimation);
            }
        });
        dashboardOverlay.setVisibility(View.VISIBLE);
        dashboardPanel.setVisibility(View.VISIBLE);
        dashboardPanel.startAnimation(fadeInAnimation);
    }

    @Override
    protected void onDestroy() {
        isLoading=false;
        gridAdvertisingSpotsReady = false;
        // The stored receiver is unregistered here.
        unregisterReceiver(notificationReceiver);
        // A running request thread is interrupted and marked as answered. Code waiting on these
        // flags then stops without a real response.
        if(isRequestInProgress){
            loadingThread.interrupt();
            isRequestInProgress=false;
            responseReceived =true;
        }
        super.onDestroy();
    }

    public void onMessageClicked(View view) {
        // The connection is checked before the login. Offline users get the no-connection dialog
        // even if they are logged in.
        if(networkChecker.isOnline()) {
            //check if the user is already logged before opening the conversations
            if(userPreferences.getString("user_login","").equals("")) {
                showLoginDialog(getString(R.string.my_messages), getString(R.string.login_request_for_my_messages), "my_messages",null );
            }
            else {
                startActivityForResult(new Intent(this, ConversationsActivity.class), 2238);
            }
        }
        else {
            showNoConnectionDialog();
        }
    }

    public void onNotificationClicked(View view) {
        // The badge is hidden as soon as notifications are opened, before they are shown.
        notificationBadge.setVisibility(View.GONE);
        startActivity(new Intent(this, NotificationsActivity.class));
    }

    @Override
    protected void onPause() {
        //dismiss the progress dialog if it is shown
        if(progressDialog != null) {
            // The flag is reset only when a progress dialog has been created.
            descriptionLaidOut=false;
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each permission request code has its own branch. Any other code is ignored.
        switch (requestCode) {
            case 2000: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Location is requested directly only when the GPS provider is on. Otherwise
                    // the location client is set up first.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        requestLocation();
                    } else {
                        setupLocationClient();
                    }
                }
            }
            break;
            case 201: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    //stop at the first denied storage permission
                    for (int i = 0; i < permissions.length; i++) {
                        if ((permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) && (grantResults[i] != PackageManager.PERMISSION_GRANTED)) {
                            break;
                        }
                        isLastPage=true;
                        if ((permissions[i].equals("android.permission.READ_EXTERNAL_STORAGE")) && (grantResults[i] != PackageManager.PERMISSION_GRANTED)) {
                            break;
                        }
                        isAdFiltered=true;
                    }
                    checkNetworkAndReload();
                    return;
                }
                showStoragePermissionSnackbar();
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        //reload once the access to all files has been granted
        if(isLoadingMore){
            // Access to all files exists only from API 30. On older versions a pending flag stays
            // set and nothing reloads here.
            if(Build.VERSION.SDK_INT >= 30){
                if(Environment.isExternalStorageManager()){
                    // The flag is cleared before reloading so that later resumes do not reload
                    // again.
                    isLoadingMore =false;
                    checkNetworkAndReload();
                }
            }
        }
        super.onResume();
    }

    public void onSearchClicked(View view) {
        startActivity(new Intent(this, SearchActivity.class));
    }

    public void onSearchEventClicked(View view) {
        // Each search shortcut closes the search menu and passes the category to search in through
        // "category_of_element".
        hideSearchLayout();
        Intent searchIntent=new Intent(this, SearchActivity.class);
        searchIntent.putExtra("category_of_element", "event");
        startActivity(searchIntent);
    }

    public void onSearchOnlineShopClicked(View view) {
        hideSearchLayout();
        Intent searchIntent=new Intent(this, SearchActivity.class);
        searchIntent.putExtra("category_of_element", "online_shop");
        startActivity(searchIntent);
    }

    public void onSearchOpportunityClicked(View view) {
        hideSearchLayout();
        Intent searchIntent=new Intent(this, SearchActivity.class);
        searchIntent.putExtra("category_of_element", "opportunity");
        startActivity(searchIntent);
    }

    public void onSearchPlaceClicked(View view) {
        hideSearchLayout();
        Intent searchIntent=new Intent(this, SearchActivity.class);
        searchIntent.putExtra("category_of_element", "place");
        startActivity(searchIntent);
    }

    public void onSearchShopProductClicked(View view) {
        hideSearchLayout();
        Intent searchIntent=new Intent(this, SearchActivity.class);
        searchIntent.putExtra("category_of_element", "product");
        startActivity(searchIntent);
    }

    public void onSearchTalvaTecClicked(View view) {
        hideSearchLayout();
        Intent searchIntent=new Intent(this, SearchActivity.class);
        searchIntent.putExtra("category_of_element", "small_ad");
        startActivity(searchIntent);
    }

    public void onSeeAdvertisingSpotsClicked(View view) {
        //hide and show required components before redisplaying the advertisingSpots on the screen
        contentContainer.setVisibility(View.GONE);
        contentLayoutB.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.VISIBLE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot);

        // A visible counter means there are unseen spots. They are marked seen only once, when the
        // counter is first hidden.
        if(advertisingSpotCounter.getVisibility()==View.VISIBLE) {
            //set advertisingSpots as seen if displayed
            advertisingSpotCounter.setVisibility(View.GONE);
            setAdvertisingsSeen();
        }
        // Every other category panel is hidden and its tab icon and label are greyed out, so only
        // the advertising detail stays highlighted.
        advertisingPanel.setVisibility(View.GONE);
        backButton2.setImageResource(R.mipmap.ic_events_gris);
        dateText.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
        dateText.setTextColor(ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        categoryText.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
        categoryText.setTextColor(ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.GONE);
        backButton3.setImageResource(R.mipmap.ic_opportunities_gris);
        descriptionText.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
        descriptionText.setTextColor(ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.GONE);
        callButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.GONE);
        favoriteButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.GONE);
        advertButton.setImageResource(R.mipmap.ic_small_ads_gris);
        headerSubtitleText.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
        headerSubtitleText.setTextColor(ContextCompat.getColor(this, R.color.colorGris_));
    }

    public void onSeeEventsClicked(View view) {
        showEvents();
    }

    public void onSeeOnlineShopsClicked(View view) {
        showOnlineShops();
    }

    public void onSeeOpportunitiesClicked(View view) {
        showOpportunities();
    }

    public void onSeePlacesClicked(View view) {
        showPlaces();
    }

    public void onSeeProductsClicked(View view) {
        showProducts();
    }

    public void onSeeSmallAdsClicked(View view) {
        showSmallAds();
    }
}
