/*
 * Runs the app's main map screen. Once the map fragment reports ready, it wires a marker cluster
 * manager with a custom renderer and info-window adapter, checks storage and location permissions
 * and the GPS provider, and then posts a map-data request and a notification-count request.
 * Requests share one polling timeout thread that posts to a main-thread handler after two minutes
 * unless requestCompleted is set first, so each response handler stops the timer before touching
 * the UI. A slide-in dashboard, circular-reveal add and search menus, and login dialogs route to
 * other screens. onActivityResult reacts to their results by reloading data, adjusting badges or
 * restarting the activity.
 */
package belvitra.localizer.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.ui.IconGenerator;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;
import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;
import belvitra.localizer.services.UpdateNotificationsServiceWithJobService;

import models.MapItem;
import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.google.android.gms.common.api.ResultCallback;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for map readiness, the cluster manager's four click events, the
 * Google API client's connection callbacks and the location-settings result, so all of those
 * callbacks run against the fields of this one instance.
 */
public class MapsActivity extends FragmentActivity implements com.google.android.gms.maps.OnMapReadyCallback, com.google.maps.android.clustering.ClusterManager.OnClusterClickListener<MapItem>, com.google.maps.android.clustering.ClusterManager.OnClusterInfoWindowClickListener<MapItem>, com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener<MapItem>, com.google.maps.android.clustering.ClusterManager.OnClusterItemInfoWindowClickListener<MapItem>, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, ResultCallback, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    /**
     * Stays null until onMapReady assigns it; every method that moves the camera or toggles the
     * location layer reads this field.
     */
    private com.google.android.gms.maps.GoogleMap map;

    /**
     * Created in setUpMap before the renderer is built, because ItemClusterRenderer's constructor
     * passes this field to its superclass.
     */
    com.google.maps.android.clustering.ClusterManager<MapItem> clusterManager;

    /**
     * Request code for the single fine-location request made from the GPS dialog and from
     * onActivateGPSClicked; a grant either enables the location layer or starts the
     * location-settings check.
     */
    private final int LOCATION_PERMISSION_REQUEST_CODE = 2000;
    /**
     * Backed by the "app_informations" preferences file, which holds the locale, the three
     * map-loading settings, the stored badge counts and the request addresses looked up by
     * string-resource keys.
     */
    SharedPreferences appSettings;
    /**
     * Backed by the "user_informations" file; an empty "user_login" is treated as nobody signed
     * in, and a "user_id" of 0 skips the notification-count request.
     */
    private SharedPreferences userSettings;
    /**
     * Banner shown whenever fine location is missing or the GPS provider is off; it is hidden
     * again once the location layer can be enabled.
     */
    private LinearLayout gpsStateLayout;
    /**
     * Badge views for unread notifications and messages; a count above 99 is shown as "99+", and
     * the badges are hidden with GONE rather than cleared.
     */
    private TextView notificationNumber, messageNumber;
    TextView loadingText; String[] months;

    private boolean firstLaunch = false;

    boolean animateCamera = false;

    private boolean addMenuOpened = false, moreMenuOpened = false, eventAdded = false, locationAdded = false, opportunityAdded = false;
    /**
     * Public and static, so these flags outlive this instance and can be set from other classes;
     * focusCameraOn and focusCameraOnUser read them in two groups, target flags before keep flags,
     * and clear a whole group once it has been acted on.
     */
    public static boolean focusOnTarget = false, keepCameraForEvent = false, keepCameraForLocation = false, keepCameraForOpportunity = false, keepCameraForOnlineShop = false, focusOnTargetPending = false, keepCameraForTalvaTec = false, keepCameraForSearch = false, keepCameraForNotification = false, keepCameraForDashboard = false;
    /**
     * The point the camera flies to when a target flag or one of the instance "added" flags is
     * set.
     */
    public static double targetLatitude, targetLongitude;
    /**
     * reloadOnReturn is read when a details screen returns under request code 0; one reload of map
     * data and counts happens, and then it is cleared.
     */
    public static boolean reloadOnReturn = false, keepCameraForViewList = false;
    /**
     * Read from the "locale" preference in onCreate and sent as the "locale" parameter with the
     * map and count requests; only "en" and "fr" also switch the app's resources.
     */
    String localeCode = "";
    /**
     * 20000 * 6 = 120000 ms, or two minutes; the timer thread polls every 20 ms, so it checks
     * requestCompleted up to 6000 times before giving up.
     */
    private int timeoutMillis = 20000 * 6;

    /**
     * Set by the handler when the timer expires; success handlers test it to drop a response that
     * arrives after the timeout dialog, and startTimeoutTimer resets it for the next request.
     */
    boolean timedOut = false;

    /**
     * Built with the field initialisers while the activity is constructed on the main thread, so
     * the message posted from the timer thread is handled on the UI thread where the dialog can be
     * shown.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Marks the timer as expired and no longer running, so the next startTimeoutTimer call
            // is free to start a new thread.
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    private boolean returnedFromDetails = false;
    Thread timeoutThread;

    /**
     * Keeps the badges in step with broadcasts; it is registered in onCreate and unregistered in
     * onDestroy. A zero count returns early and leaves the badge unchanged, and only the clear
     * action hides the notification badge.
     */
    private BroadcastReceiver countersReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is touched without a context, which keeps badge updates away from a receiver
            // call that has none.
            if (context == null) {
                return;
            }
            if (intent.getAction().equals("number_notification_broadcast_listener")) {
                int numberOfNotification = intent.getIntExtra("number_of_notification", 0);
                if (numberOfNotification == 0) {
                    return;
                }
                else {
                    // For example 150 displays "99+" and 42 displays "42"; the view is made
                    // visible only after the text is set.
                    if (numberOfNotification > 99) {
                        notificationNumber.setText("99+");
                    }
                    else {
                        notificationNumber.setText("" + numberOfNotification);
                    }

                }
                notificationNumber.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equals("number_message_broadcast_listener")) {
                int numberOfMessage = intent.getIntExtra("number_of_message", 0);
                if (numberOfMessage == 0) {
                    return;
                }
                else {
                    if (numberOfMessage > 99) {
                        messageNumber.setText("99+");
                    }
                    else {
                        messageNumber.setText("" + numberOfMessage);
                    }

                }
                messageNumber.setVisibility(View.VISIBLE);
            } else if(intent.getAction().equals("clear_number_notification_broadcast_listener")){
                notificationNumber.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Becomes true only when the slide-in animation ends and false when the slide-out ends, so a
     * back press during the slide-in still reaches the default handling.
     */
    private boolean dashboardOpened = false;

    private LinearLayout invisiblePanel, dashboardPanel;
    private ImageButton closeDashboardButton;
    /**
     * translateLeft slides the dashboard in and translateRight slides it out; the listeners
     * attached in onCreate keep dashboardOpened and the panels' visibility in step with them.
     */
    private Animation translateLeft, translateRight;

    private RelativeLayout myEventsLayout, myLocationsLayout, myOpportunitiesLayout, myOnlineShopsLayout, mySmallAdsLayout, myCalendarLayout, myFavoritesLocationsLayout, myNotesLayout, myFavoritesOnlineShopLayout, myAccountLayout;
    private RelativeLayout settingsLayout;
    /**
     * Gates map initialisation, data loading and each dashboard entry; the offline paths show a
     * snackbar or the timeout dialog instead of sending anything.
     */
    NetworkChecker networkChecker;

    /**
     * locationSettingsRequestCode is the request code for the settings resolution started in onResult.
     */
    private int launchExtra = 0, locationSettingsRequestCode = 100;
    /**
     * Replaced by a fresh empty list each time setUpMap runs.
     */
    private ArrayList<MapItem> mapItems;


    /**
     * Fetched again right before each GPS-provider check rather than cached once.
     */
    LocationManager locationManager;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Built by connectLocationClient and read by onConnected to form the location-settings check.
     */
    private LocationRequest locationRequest;
    /**
     * Replaced on each connectLocationClient call after the old client is disconnected, and
     * disconnected once more in onDestroy.
     */
    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    /**
     * Read only by the phone-permission result: "password_forgotten" opens phone recovery,
     * "sign_up" opens telephone sign-up, and any other value does nothing.
     */
    private String pendingAction = "";
    /**
     * Guards startTimeoutTimer so that at most one timer thread is running at a time.
     */
    boolean timerRunning = false;

    /**
     * Volatile because the main thread writes it and the timer thread polls it; setting it true
     * ends the poll loop within about 20 ms and suppresses the timeout message.
     */
    volatile boolean requestCompleted = false;
    /**
     * Request codes for the add screens; the event, location and opportunity results close the add
     * menu, set the matching "added" flag and reload the map.
     */
    final int ADD_EVENT_REQUEST_CODE = 9762;
    final int ADD_LOCATION_REQUEST_CODE = 2913;
    final int ADD_OPPORTUNITY_REQUEST_CODE = 3004;
    final int ADD_ONLINE_SHOP_REQUEST_CODE = 3005;
    final int ADD_SMALL_AD_REQUEST_CODE = 2433;
    /**
     * Results under this code lower the message badge by the number of messages read.
     */
    final int CONVERSATIONS_REQUEST_CODE = 2238;

    /**
     * Hidden at start-up when offline; it is shown again by the end of translateDown or by the
     * permission and storage paths that reach loadMapData with location ready.
     */
    private FloatingActionButton addButton;
    private Animation rotateBackward, rotateForward, translateUp;
    Animation translateDown;

    /**
     * Instance created in onCreate; the requests in this class go through the static
     * NetworkRequests methods.
     */
    public NetworkRequests networkRequests;
    /**
     * Kept as a field so the two option listeners in showPasswordRecoverDialog can dismiss the
     * dialog they belong to.
     */
    private Dialog passwordRecoverDialog = null;

    /**
     * A result under this code reloads the map data whatever the result code.
     */
    private int refreshRequestCode = 7363;

    /**
     * The same request code is used for both the e-mail and the phone recovery screens.
     */
    public static int passwordRecoveryRequestCode = 99;

    /**
     * Shared by every dashboard entry; onActivityResult decides between a restart and a logout
     * from the "message" extra in an OK result.
     */
    int dashboardRequestCode = 4;

    /**
     * Covers the combined storage-and-location request made by the storage dialog and the
     * snackbar.
     */
    private final int PERMISSIONS_REQUEST_CODE = 201;
    private final int PHONE_PERMISSION_REQUEST_CODE = 202;

    /**
     * awaitingStorageManager is set when the all-files-access settings screen is opened and tells
     * onResume to re-check; searchOpened tracks the reveal state of the search menu.
     */
    private boolean awaitingStorageManager = false, searchOpened = false;

    /**
     * Starts the shared timeout only when none is running. A fresh thread is built each time
     * because a Thread can be started only once, and requestCompleted is cleared before start so
     * the new thread does not exit at once on the previous request's true value. A request made
     * while a timer runs shares it, and whichever handler finishes first stops it for both.
     */
    final void startTimeoutTimer() {
        if (!timerRunning) {
            createTimeoutThread();
            requestCompleted = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    /**
     * Connects a new client whose callbacks are onConnected and onConnectionFailed. onConnected
     * builds the settings check from locationRequest, which is assigned just after connect(); the
     * connection callback cannot run on the main thread until this method has returned, so the
     * request exists by then.
     */
    private void connectLocationClient() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi((com.google.android.gms.common.api.Api) com.google.android.gms.location.LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        googleApiClient.connect();
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(100);
        // Updates are asked for every 30 s and accepted as often as every 5 s; these values shape
        // only the settings check sent from onConnected.
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(5000L);
    }

    /**
     * Grows a circle from the bottom centre of the add card. The radius hypot(width / 2, height)
     * reaches the top corners: a 400 × 300 card gives centre x 200 and a radius of about 360.6.
     * Sizes come from the laid-out view, so they are 0 before the first layout. Tapping the
     * backdrop closes the menu again.
     */
    private void openAddMenu() {
        addButton.startAnimation(rotateForward);
        // CardView extends FrameLayout, so the cast value fits the declared type.
        FrameLayout addLayout = (CardView) findViewById(R.id.add_layout);
        LinearLayout revealBackground = findViewById(R.id.riveal_bg);
        int centerX = addLayout.getWidth() / 2;
        int height = addLayout.getHeight();
        Animator animator = ViewAnimationUtils.createCircularReveal(addLayout, centerX, height, 0.0F,
                (float) Math.hypot(centerX, height));
        revealBackground.setVisibility(View.VISIBLE);
        addLayout.setVisibility(View.VISIBLE);
        animator.start();
        revealBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAddMenu();
            }
        });
        addMenuOpened = true;
    }

    /**
     * Reveals the search panel from its top centre with a radius equal to half its width, so a
     * 400-pixel-wide panel gives a circle of radius 200.
     */
    private void openSearchMenu() {
        LinearLayout searchLayout = findViewById(R.id.search_layout);
        LinearLayout revealBackground = findViewById(R.id.riveal_search_bg);
        ImageButton searchButton = findViewById(R.id.search);
        ImageButton dashboardButton = findViewById(R.id.dashboard);
        int centerX = searchLayout.getWidth() / 2;
        Animator animator = ViewAnimationUtils.createCircularReveal(searchLayout, centerX, 0, 0.0F, (float) Math.hypot(centerX, 0));
        revealBackground.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.VISIBLE);
        animator.start();
        revealBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchMenu();
            }
        });
        searchOpened = true;
    }

    private void toggleAddMenu() {
        if (addMenuOpened) {
            closeAddMenu();
        } else {
            openAddMenu();
        }
    }

    /**
     * Shrinks the circle back to the bottom centre. The card and backdrop are hidden only in
     * onAnimationEnd, so the closing circle stays visible. The flag is cleared at once, so
     * toggleAddMenu sees the new state even mid-animation. Callers also invoke this when the menu
     * is already closed, which replays the closing animation.
     */
    final void closeAddMenu() {
        addButton.startAnimation(rotateBackward);
        final CardView addLayout = findViewById(R.id.add_layout);
        final LinearLayout revealBackground = findViewById(R.id.riveal_bg);
        int centerX = addLayout.getWidth() / 2;
        int height = addLayout.getHeight();
        Animator animator = ViewAnimationUtils.createCircularReveal(addLayout, centerX, height, (float) Math.hypot(centerX, height), 0.0F);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                revealBackground.setVisibility(View.INVISIBLE);
                addLayout.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
        addMenuOpened = false;
    }

    /**
     * Mirror of openSearchMenu: the circle shrinks to the top centre, the views are hidden once it
     * ends, and the flag drops at once.
     */
    private void closeSearchMenu() {
        final LinearLayout searchLayout = findViewById(R.id.search_layout);
        final LinearLayout revealBackground = findViewById(R.id.riveal_search_bg);
        ImageButton searchButton = findViewById(R.id.search);
        ImageButton dashboardButton = findViewById(R.id.dashboard);
        int centerX = searchLayout.getWidth() / 2;
        Animator animator = ViewAnimationUtils.createCircularReveal(searchLayout, centerX, 0, (float) Math.hypot(centerX, 0), 0.0F);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                revealBackground.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
        searchOpened = false;
    }

    /**
     * When online, initialises the maps library on the UI thread and ignores any exception it
     * throws. When offline, hides the add button and shows an indefinite snackbar whose retry
     * action receives this activity and the saved state. The map itself is still requested by
     * getMapAsync at the end of onCreate.
     */
    final void initializeMap(Bundle savedInstanceState) {

        if (networkChecker.isConnected()) {
            MapsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        com.google.android.gms.maps.MapsInitializer.initialize(MapsActivity.this);
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
            Snackbar.make(coordinatorLayout, MapsActivity.this.getString(R.string.network_unavailable), BaseTransientBottomBar.LENGTH_INDEFINITE)
                    .setAction(MapsActivity.this.getString(R.string.try_again), new DelayedReloadListener(this, savedInstanceState))
                    .setActionTextColor(ContextCompat.getColor(this, R. color.colorPrimary)).show();
        }
    }

    /**
     * Parses a "latitude/longitude" pair: "48.85/2.35" gives LatLng(48.85, 2.35). Input with fewer
     * than two parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException.
     */
    final LatLng parseLatLng(String value) {
        String[] splittedValue = value.split("/");
        LatLng markerCoordinates = new LatLng(Double.parseDouble(splittedValue[0]), Double.parseDouble(splittedValue[1]));
        return markerCoordinates;
    }

    /**
     * Entry point for all map-dependent setup; nothing that touches map can run before this
     * callback.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        setUpMap();
    }

    /**
     * The cluster manager receives camera-idle events so it can re-cluster, and marker and
     * info-window clicks so it can route them to this activity's four cluster listeners. The
     * custom adapter supplies the contents of each info window.
     */
    private void setUpMap() {
        clusterManager = new com.google.maps.android.clustering.ClusterManager<>(this, map);
        clusterManager.setRenderer(new ItemClusterRenderer());
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mapItems = new ArrayList<>();

        // Above API 22 storage permission is checked first. If either storage permission is
        // missing, only the storage dialog is shown and the data load waits for the permission
        // result.
        if(android.os.Build.VERSION. SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showEnableStorageDialog();
            } else {
                // With storage granted, missing fine location or a disabled GPS provider shows the
                // banner and the dialog, but the map data is loaded either way.
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    gpsStateLayout.setVisibility(View.VISIBLE);
                    showEnableGpsDialog();
                } else {
                    gpsStateLayout.setVisibility(View.GONE);
                    map.setMyLocationEnabled(true);
                }
                loadMapData();
            }
        }
        else {
            // On API 22 and below this branch checks only whether the GPS provider is on, and it
            // also makes the add button visible before loading.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    gpsStateLayout.setVisibility(View.VISIBLE);
                    showEnableGpsDialog();
                } else {
                    gpsStateLayout.setVisibility(View.GONE);
                    map.setMyLocationEnabled(true);
                }
            } else {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    gpsStateLayout.setVisibility(View.VISIBLE);
                    showEnableGpsDialog();
                } else {
                    gpsStateLayout.setVisibility(View.GONE);
                    map.setMyLocationEnabled(true);
                }
            }
            addButton.setVisibility(View.VISIBLE);
            loadMapData();
        }
        // Counts are requested on every path, including the one still waiting on the storage
        // dialog.
        loadNotificationCounts();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        com.google.android.gms.location.LocationSettingsRequest.Builder settingsBuilder = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        settingsBuilder.setAlwaysShow(true);
        com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(googleApiClient, settingsBuilder.build()).setResultCallback(this);
    }

    /**
     * Picks one of three behaviours in priority order. Any target or "added" flag flies the camera
     * to targetLatitude/targetLongitude and clears those flags. Otherwise, any keep flag leaves
     * the camera where it is and clears all keep flags, so only this one call is affected. Failing
     * both, the camera waits for the next location fix.
     */
    public void focusCameraOnUser() {
        if (focusOnTarget || eventAdded || locationAdded || opportunityAdded || focusOnTargetPending) {
            focusOnTarget = false;
            eventAdded = false;
            locationAdded = false;
            opportunityAdded = false;
            focusOnTargetPending = false;
            LatLng googleUserPlex = new LatLng(targetLatitude, targetLongitude);
            // Zoom 13, bearing -20 and tilt 90, animated over 3000 ms; the same framing is used
            // for every camera flight in this class.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(googleUserPlex).zoom(13).bearing(-20).tilt(90).build();
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition), 3000, null);
        } else if (keepCameraForEvent || keepCameraForOpportunity || keepCameraForOnlineShop || keepCameraForNotification || keepCameraForDashboard || keepCameraForLocation || keepCameraForTalvaTec || keepCameraForSearch || keepCameraForViewList) {
            keepCameraForEvent = false;
            keepCameraForOpportunity = false;
            keepCameraForOnlineShop = false;
            keepCameraForNotification = false;
            keepCameraForDashboard = false;
            keepCameraForLocation = false;
            keepCameraForTalvaTec = false;
            keepCameraForSearch = false;
            keepCameraForViewList = false;
        } else {
            // One-shot listener: it removes itself after the first fix, so the camera follows the
            // user only once and later fixes leave it alone.
            map.setOnMyLocationChangeListener(new com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {

                    LatLng googleUserPlex = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(googleUserPlex).zoom(13).bearing(-20).tilt(90).build();
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition), 3000, null);
                    map.setOnMyLocationChangeListener(null);
                }
            });
        }
    }

    /**
     * Same precedence as focusCameraOnUser. The target case ignores the arguments, a keep-camera
     * flag returns without moving, and a focus count of 0 leaves the camera where it is.
     */
    public void focusCameraOn(double latitude, double longitude, int focusCount) {
        // Stays null only on the two early-return paths, so the final animateCamera always gets a
        // built position.
        CameraPosition cameraPosition = null;
        if (focusOnTarget || eventAdded || locationAdded || opportunityAdded || focusOnTargetPending) {
            focusOnTarget = false;
            eventAdded = false;
            locationAdded = false;
            opportunityAdded = false;
            focusOnTargetPending = false;
            LatLng googleUserPlex = new LatLng(targetLatitude, targetLongitude);
            CameraPosition.Builder cameraPositionNoParx = new CameraPosition.Builder().target(googleUserPlex);
            cameraPosition = cameraPositionNoParx.zoom(13).bearing(-20).tilt(90).build();
        }
        else if (keepCameraForEvent || keepCameraForOpportunity || keepCameraForOnlineShop || keepCameraForNotification || keepCameraForDashboard || keepCameraForLocation || keepCameraForTalvaTec || keepCameraForSearch || keepCameraForViewList) {
            keepCameraForEvent = false;
            keepCameraForOpportunity = false;
            keepCameraForOnlineShop = false;
            keepCameraForNotification = false;
            keepCameraForDashboard = false;
            keepCameraForLocation = false;
            keepCameraForTalvaTec = false;
            keepCameraForSearch = false;
            keepCameraForViewList = false;
            return;
        }
        else {
            // A zero focus count means no focus is wanted for a plain call; the flags above still
            // win over it.
            if(focusCount == 0){
                return;
            }
            LatLng googleUserPlex = new LatLng(latitude, longitude);
            CameraPosition.Builder cameraPositionNoParx = new CameraPosition.Builder().target(googleUserPlex);
            cameraPosition = cameraPositionNoParx.zoom(13).bearing(-20).tilt(90).build();
        }
        // Both non-returning branches end here with the same 3000 ms flight.
        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition), 3000, null);
    }

    /**
     * The snackbar is indefinite. Its action re-checks each permission when tapped, so only
     * permissions still missing at that moment are requested, and the answer arrives under
     * PERMISSIONS_REQUEST_CODE.
     */
    public void showStoragePermissionSnackbar(){
        Snackbar.make(coordinatorLayout, MapsActivity.this.getString(R.string.storage_permission_required), BaseTransientBottomBar.LENGTH_INDEFINITE)
                .setAction(MapsActivity.this.getString(R.string.autorize), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> requestRequiredPermission = new ArrayList<String>();
                        if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestRequiredPermission.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestRequiredPermission.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestRequiredPermission.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                        // requestPermissions takes an array, so the collected names are copied
                        // across in order.
                        String[] stringArray = new String[requestRequiredPermission.size()];
                        for(int i = 0; i < requestRequiredPermission.size(); i++){
                            stringArray[i] = requestRequiredPermission.get(i);
                        }
                        ActivityCompat.requestPermissions(MapsActivity.this, stringArray, PERMISSIONS_REQUEST_CODE);
                    }
                }).setActionTextColor(ContextCompat.getColor(this, R.color.colorPrimary)).show();
    }

    /**
     * Both recovery screens are started for a result under the shared passwordRecoveryRequestCode.
     */
    public void openEmailPasswordRecovery(){
        Intent backgroundIntent = new Intent(this, EmailPasswordRecoveryActivity.class);
        startActivityForResult(backgroundIntent, passwordRecoveryRequestCode);
    }

    /**
     * Builds the timer thread without starting it; startTimeoutTimer starts it. onCreate calls
     * this once so that timeoutThread is never null.
     */
    public void createTimeoutThread(){

        // Waits for the request to complete and posts a timeout message otherwise
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 120000 ms / 20 ms gives 6000 iterations, so the wait lasts about two minutes
                // plus scheduling delay.
                int waitingInterval = 20;
                int loops = timeoutMillis / waitingInterval;
                for (int i = 0; i < loops; i += 1) {
                    if (requestCompleted) {
                        break;
                    }
                    try {
                        // An interrupt only cuts a sleep short; the exception is swallowed and the
                        // loop goes on, so the thread actually exits when the next check sees
                        // requestCompleted.
                        Thread.sleep(waitingInterval);
                    } catch (InterruptedException e) {
                    }
                }
                // This final check stops a request that completed during the last sleep from still
                // raising the timeout dialog.
                if (!requestCompleted) {
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }

    @Override
    public boolean onClusterItemClick(MapItem item) {
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(MapItem item) {
        if (item.type.equals("event")) {
            openEventDetails(item.id);
        } else if (item.type.equals("location")) {
            openLocationDetails(item.id);
        } else if (item.type.equals("opportunity")) {
            openOpportunityDetails(item.id);
        }
    }

    /**
     * Started under the same request code as the e-mail recovery screen.
     */
    public void openPhonePasswordRecovery(){
        Intent backgroundIntent = new Intent(this, PhonePasswordRecoveryActivity.class);
        startActivityForResult(backgroundIntent, passwordRecoveryRequestCode);
    }

    /**
     * Shows the loading label sliding up, then posts the locale, the three load settings (empty
     * when unset) and user_id (0 when nobody is signed in). The address is read from appSettings
     * under the text of the populate_map_ resource and is empty if never stored. The response goes
     * to LocationsResponseHandler with this activity.
     */
    protected void loadMapData() {

        loadingText.setText(MapsActivity.this.getString(R.string.loading));
        loadingText.setVisibility(View.VISIBLE);
        loadingText.startAnimation(translateUp);

        String event_loading_setting = appSettings.getString("event_loading_setting", "");
        String map_populating_setting = appSettings.getString("map_populating_setting", "");
        String country_selector_setting = appSettings.getString("country_selector_setting", "");
        int user_id = userSettings.getInt("user_id",0);

        RequestParams params = new RequestParams();
        params.put("locale", localeCode);
        params.put("event_loading_setting", event_loading_setting);
        params.put("map_populating_setting", map_populating_setting);
        params.put("country_selector_setting", country_selector_setting);
        params.put("user_id", user_id);

        if(networkChecker.isConnected()) {
            startTimeoutTimer();
            // The request gets the same 120000 ms value that the shared timer uses.
            NetworkRequests.postData(20000 * 6, appSettings.getString(MapsActivity.this.getString(R.string.populate_map_), ""), params, new LocationsResponseHandler(MapsActivity.this));
        }
        else{
            // Offline, the snackbar offers no retry, and the timer is not started.
            Snackbar.make(coordinatorLayout, MapsActivity.this.getString(R.string.network_unavailable), BaseTransientBottomBar.LENGTH_INDEFINITE).show();
        }
    }

    /**
     * Schedules job id 0, which replaces any pending job with that id. Minimum latency and
     * override deadline are both 1000 * 60 * 5 = 300000 ms, so the job runs once about five
     * minutes after scheduling, and it is persisted across reboots. onCreate calls this on every
     * start, which pushes the run back each time.
     */
    public void scheduleNotificationsJob(Context context){
        ComponentName serviceName = new ComponentName(context, UpdateNotificationsServiceWithJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        builder.setPersisted(true);
        builder.setMinimumLatency(1000 * 60 * 5);
        builder.setOverrideDeadline(1000 * 60 * 5);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    /**
     * Offers phone or e-mail recovery; each option first dismisses the dialog and then starts its
     * screen for a result.
     */
    public void showPasswordRecoverDialog(){
        View view = getLayoutInflater().inflate(belvitra.localizer.R.layout.dialog_password_recover, null);
        TextView telephoneViewRecover = view.findViewById(belvitra.localizer.R.id.phone);
        TextView emailViewRecover = view.findViewById(belvitra.localizer.R.id.email);
        passwordRecoverDialog = new Dialog(MapsActivity.this, belvitra.localizer.R.style.MaterialDialogSheet);
        passwordRecoverDialog.setContentView(view);
        passwordRecoverDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordRecoverDialog.show();
        telephoneViewRecover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordRecoverDialog.dismiss();
                openPhonePasswordRecovery();
            }
        });
        emailViewRecover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordRecoverDialog.dismiss();
                openEmailPasswordRecovery();
            }
        });
    }

    /**
     * Request code 0 is shared by the event, location and opportunity details screens;
     * onActivityResult treats it as a return from details.
     */
    public void openEventDetails(int id){
        Intent NextPage = new Intent(this, EventDetails.class);
        NextPage.putExtra("id", id);
        startActivityForResult(NextPage, 0);
    }

    /**
     * Neither the back key nor an outside tap closes this dialog; only its two buttons do, and the
     * negative one just dismisses it.
     */
    public void showEnableGpsDialog(){
        final Dialog dialog;

        View view = getLayoutInflater().inflate(R.layout.enable_gps_dialog, null);
        TextView okButton = view.findViewById(R.id.positive_button);
        TextView noButton = view.findViewById(R.id.negative_button);
        dialog = new Dialog(MapsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Above API 22 fine location is requested first if missing; the answer continues
                // under LOCATION_PERMISSION_REQUEST_CODE instead of connecting here.
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MapsActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                        return;
                    }
                }
                // With permission in place, the client connection leads to onConnected and the
                // settings dialog.
                connectLocationClient();
            }
        });

        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses the shared details request code 0.
     */
    public void openLocationDetails(int id){
        Intent NextPage = new Intent(this, LocationDetails.class);
        NextPage.putExtra("id", id);
        startActivityForResult(NextPage, 0);
    }

    /**
     * Builds the sign-in dialog. The name argument is handed to SignInClickListener as the action
     * the sign-in relates to. The form stays hidden behind a progress bar until the country phone
     * codes load, and then the expand animation reveals it.
     */
    public void showLoginDialog(String title, String message, String name, Intent goTo){
        final String future = name;
        final String titlee = title;
        final String messagee = message;
        View view = getLayoutInflater().inflate(R.layout.dialog_login_request, null);
        TextView titleView = view.findViewById(R.id.title);
        TextView messageView = view.findViewById(R.id.message);
        final LinearLayout formLayout = view.findViewById(R.id.sign_in_form);
        final Spinner countryCode = view.findViewById(R.id.country_code);
        final EditText email = view.findViewById(R.id.email);
        final EditText password = view.findViewById(R.id.password);
        Button button = view.findViewById(R.id.sign_in_button);
        TextView sign_up = view.findViewById(R.id.sign_up_now);
        TextView password_forgotten = view.findViewById(R.id.password_forgotten);
        final ProgressBar progressBar = view.findViewById(R.id.loading);
        final ArrayList<String> countryCodes = new ArrayList<String>();
        final Dialog dialog = new Dialog(MapsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        titleView.setText(titlee);
        messageView.setText(messagee);

        // reduce disables every input and shows the progress bar when it ends, and expand
        // re-enables them and hides the bar, so the form cannot be edited while it is collapsed.
        final Animation reduce = AnimationUtils.loadAnimation(MapsActivity.this, R.anim.reduce_form);
        final Animation expand = AnimationUtils.loadAnimation(MapsActivity.this, R.anim.expand_form);
        reduce.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                email.setEnabled(false);
                password.setEnabled(false);
                button.setEnabled(false);
                sign_up.setEnabled(false);
                password_forgotten.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        expand.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                email.setEnabled(true);
                password.setEnabled(true);
                button.setEnabled(true);
                sign_up.setEnabled(true);
                password_forgotten.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // The listener receives the inputs, the form, both animations, the dialog and the action
        // name.
        button.setOnClickListener(new SignInClickListener(this, email, password, countryCode, formLayout, reduce, dialog, expand, future));

        final Spinner spinner = countryCode;
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView)adapterView.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p1) {

            }
        });
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The country code is only needed when a phone number is typed
                if(s.toString().matches("[0-9]+")){
                    spinner.setVisibility(View.VISIBLE);
                }
                else{
                    spinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        sign_up.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showNewAccountDialog();
            }
        });

        password_forgotten.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showPasswordRecoverDialog();
            }
        });

        // The form is hidden until the country-code request answers.
        formLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // This request shares the activity's timeout timer with the map and count requests.
        startTimeoutTimer();
        NetworkRequests.getJson(20000 * 6, appSettings.getString(MapsActivity.this.getString(R.string.access_phone_code_), ""), new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray countriesArray) {
                // A response that arrives after the timeout dialog is dropped, which leaves the
                // form hidden.
                if(timedOut){
                    return;
                }
                // Stops the timer: the interrupt wakes the thread and requestCompleted makes it
                // exit without posting a timeout.
                timeoutThread.interrupt();
                timerRunning = false;
                requestCompleted = true;
                // A finishing activity gets no UI updates.
                if (isFinishing()) {
                    return;
                }

                try {
                    // Each entry's "phone_code" is appended in response order; a JSONException
                    // leaves the form hidden and the progress bar visible.
                    for(int t = 0; t < countriesArray.length(); t++){
                        JSONObject jsonObject = countriesArray.getJSONObject(t);
                        countryCodes.add(jsonObject.getString("phone_code"));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(MapsActivity.this,	android.R.layout.simple_spinner_item, countryCodes);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    formLayout.setVisibility(View.VISIBLE);
                    formLayout.startAnimation(expand);
                    progressBar.setVisibility(View.GONE);
                }
                catch(JSONException e){

                }

            }

            // A failure stops the timer, shows a toast and shows the form in place of the progress bar.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                // After a timeout the handler has already reset the timer flags, so they are left
                // alone here.
                if(!timedOut){
                    timeoutThread.interrupt();
                    timerRunning = false;
                    requestCompleted = true;
                }
                Toast.makeText(MapsActivity.this, MapsActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                formLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failures with a JSON error body go through the same path with a null response
                // string.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Each option opens sign-up with the chosen "login_type"; this dialog is not dismissed before
     * the screen opens.
     */
    public void showNewAccountDialog(){
        View view = getLayoutInflater().inflate(R.layout.dialog_new_account_login_type, null);
        TextView telephone = view.findViewById(R.id.phone);
        TextView email = view.findViewById(R.id.email);
        final Dialog dialog = new Dialog(MapsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        telephone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, SignActivity.class);
                intent.putExtra("login_type", "telephone");
                startActivity(intent);
            }
        });

        email.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, SignActivity.class);
                intent.putExtra("login_type", "email");
                startActivity(intent);
            }
        });
    }

    /**
     * Uses the shared details request code 0.
     */
    public void openOpportunityDetails(int id){
        Intent NextPage = new Intent(this, OpportunityDetails.class);
        NextPage.putExtra("id", id);
        startActivityForResult(NextPage, 0);
    }

    /**
     * Non-cancellable like the GPS dialog; its positive button requests, in one call, whichever of
     * the two storage permissions and fine location are still missing.
     */
    public void showEnableStorageDialog(){
        final Dialog dialog;
        View view = getLayoutInflater().inflate(R.layout.enable_storage_dialog, null);
        TextView okButton = view.findViewById(R.id.positive_button);
        TextView noButton = view.findViewById(R.id.negative_button);
        dialog = new Dialog(MapsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ArrayList<String> requestRequiredPermission = new ArrayList<String>();
                if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestRequiredPermission.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestRequiredPermission.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestRequiredPermission.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                }
                String[] stringArray = new String[requestRequiredPermission.size()];
                for(int i = 0; i < requestRequiredPermission.size(); i++){
                    stringArray[i] = requestRequiredPermission.get(i);
                }
                ActivityCompat.requestPermissions(MapsActivity.this, stringArray, PERMISSIONS_REQUEST_CODE);
            }
        });

        // Declining leaves a persistent snackbar that offers the same request later.
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showStoragePermissionSnackbar();
            }
        });
    }

    /**
     * Shown both when the shared timer expires and when a dashboard or message entry is tapped
     * while offline; only its button closes it.
     */
    public void showTimeoutDialog() {
        final Dialog dialog;
        View view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView okButton = view.findViewById(R.id.positive_button);
        dialog = new Dialog(MapsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();


        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The body comes from the app_expiried_notice resource, and the button opens a fixed address
     * in a browser through ACTION_VIEW; the dialog cannot be cancelled otherwise.
     */
    public void showUpdateDialog(final String sequence, String message, String link){
        final Dialog dialog;
        View view = getLayoutInflater().inflate(R.layout.update_available_dialog, null);
        TextView messageView = view.findViewById(R.id.message);
        TextView okButton = view.findViewById(R.id.positive_button);
        dialog = new Dialog(MapsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        messageView.setText(getString(R.string.app_expiried_notice));
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String url = "https://app-host.example/app.apk";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    /**
     * Re-reads the same preferences file into userSettings; apply updates the in-memory copy at
     * once and writes to disk asynchronously, so later reads here see the value.
     */
    public void saveUserInt(int user_id, String user_id_setting){
        userSettings = MapsActivity.this.getSharedPreferences("user_informations", MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putInt(user_id_setting, user_id);
        editor.apply();
    }

    /**
     * Same pattern as saveUserInt, for string values.
     */
    public void saveUserString(String user_login, String login_setting){
        userSettings = MapsActivity.this.getSharedPreferences("user_informations", MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putString(login_setting, user_login);
        editor.apply();
    }

    /**
     * Fetches a list of named links and stores each as base URL + path under its "link_name". The
     * local appSettings shadows the field but points at the same file. Edits are applied only
     * after the whole array parses, so a JSONException drops every entry. Failures are ignored and
     * no timer is used.
     */
    public void updateLinks(){
        final SharedPreferences appSettings = this.getSharedPreferences("app_informations", MODE_PRIVATE);
        NetworkRequests.getJson(20000 * 6, AppConfig.apiBaseUrl(MapsActivity.this) + "/links", new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                try{
                    SharedPreferences.Editor editor = appSettings.edit();
                    for(int t = 0; t < result.length(); t++){
                        JSONObject jsonObject = result.getJSONObject(t);
                        String link_name = jsonObject.getString("link_name");
                        String link = jsonObject.getString("link");
                        editor.putString(link_name, AppConfig.apiBaseUrl(MapsActivity.this) + link);
                    }
                    // Cleared together with the new links in the same apply.
                    editor.putBoolean("version_available", false);
                    editor.apply();
                }
                catch (JSONException e){
                }
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    @Override
    public boolean onClusterClick(com.google.maps.android.clustering.Cluster<MapItem> cluster) {

        return true;
    }

    /**
     * Skips the request when no user id is stored. Each response entry's "notification" string is
     * matched by prefix: notification count, unread-message count, or version code. Entries that
     * match none are ignored.
     */
    public void loadNotificationCounts(){
        int user_id = userSettings.getInt("user_id", 0);
        if(user_id == 0){
            return;
        }

        RequestParams params = new RequestParams();
        params.put("user_id", user_id);
        params.put("locale", localeCode);

        startTimeoutTimer();
        NetworkRequests.postData(20000 * 6, appSettings.getString(MapsActivity.this.getString(R.string.access_number_notification_), ""),params, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                if(timedOut){
                    return;
                }
                timeoutThread.interrupt();
                timerRunning = false;
                requestCompleted = true;
                if (isFinishing()) {
                    return;
                }
                String msg; int messages_number, notifications_number, conversation_numbers;
                SharedPreferences.Editor editor;
                try {
                    for(int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // Entries are encoded as "key#-/-#value[#-/-#value...]"
                        msg = object.getString("notification");
                        if(msg.startsWith("number_of_notification")){

                            // "number_of_notification#-/-#12" gives 12.
                            notifications_number = Integer.parseInt(msg.split("#-/-#")[1]);

                            // A zero count skips the entry, leaving the badge and the stored count
                            // as they were.
                            if (notifications_number == 0) {
                                continue;
                            }

                            appSettings.getInt("number_of_notification", -2);

                            notificationNumber.setVisibility(View.VISIBLE);
                            if (notifications_number > 99) {
                                notificationNumber.setText("99+");
                            }
                            else {
                                notificationNumber.setText("" + notifications_number);
                            }
                            notificationNumber.setVisibility(View.VISIBLE);

                            // Stored before the sum below, so the launcher badge uses the new
                            // value: 12 notifications plus 3 stored messages sets the icon badge
                            // to 15.
                            editor = appSettings.edit();
                            editor.putInt("number_of_notification", notifications_number);
                            editor.apply();

                            int app_badge_count = appSettings.getInt("number_of_notification", 0) + appSettings.getInt("number_of_message", 0);
                            me.leolin.shortcutbadger.ShortcutBadger.applyCount(MapsActivity.this, app_badge_count);
                        }
                        if(msg.startsWith("no_read_message_number")){
                            // Field 1 carries the unread message count and field 2 the number of
                            // conversations.
                            messages_number = Integer.parseInt(msg.split("#-/-#")[1]);
                            conversation_numbers = Integer.parseInt(msg.split("#-/-#")[2]);

                            // As with notifications, zero leaves the stored count and the badge
                            // untouched.
                            if (messages_number == 0) {
                                continue;
                            }

                            // Stored first so the launcher badge total below includes this count.
                            editor = appSettings.edit();
                            editor.putInt("number_of_message", messages_number);
                            editor.apply();

                            if (messages_number > 99) {
                                messageNumber.setText("99+");
                            }
                            else {
                                messageNumber.setText("" + messages_number);
                            }
                            messageNumber.setVisibility(View.VISIBLE);

                            if(messages_number != 1) {
                                if (messages_number > 1) {
                                    String notice = getString(R.string.new_conversations_messages);
                                    if (conversation_numbers > 1) {
                                        notice = notice.replace("nb_m", "" + messages_number);
                                        notice = notice.replace("nb_c", "" + conversation_numbers);
                                    }
                                    else {
                                        notice = getString(R.string.new_conversation_message);
                                        notice = notice.replace("nb", "" + messages_number);
                                    }
                                }
                            }
                            // The launcher icon badge is the sum of both stored counts and is
                            // recomputed after each count update.
                            int app_badge_count = appSettings.getInt("number_of_notification", 0) + appSettings.getInt("number_of_message", 0);
                            me.leolin.shortcutbadger.ShortcutBadger.applyCount(MapsActivity.this, app_badge_count);
                        }

                        // When field 1 exceeds the fixed threshold, the links are refreshed and
                        // the update dialog is shown; this repeats on every count load while that
                        // holds.
                        if(msg.startsWith("version_code")){
                            String[] splittedMessage = msg.split("#-/-#");
                            if(Integer.parseInt(splittedMessage[1]) > 528){
                                updateLinks();
                                showUpdateDialog(splittedMessage[1], splittedMessage[2], splittedMessage[3]);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                if(!timedOut){
                    timeoutThread.interrupt();
                    timerRunning = false;
                    requestCompleted = true;
                }
                Toast.makeText(MapsActivity.this, MapsActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    @Override
    public void onClusterInfoWindowClick(com.google.maps.android.clustering.Cluster<MapItem> cluster) {
    }

    /**
     * Same steps as the GPS dialog's positive button; it takes a View so it can serve as a click
     * handler for a view.
     */
    public void onActivateGPSClicked(View view) {
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MapsActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                return;
            }
        }
        connectLocationClient();
    }

    /**
     * Every branch sits in one try block, so an exception in any of them is swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // This is the answer to the settings dialog started in onResult.
            if (requestCode == locationSettingsRequestCode) {

                if (resultCode == RESULT_OK) {
                    Toast.makeText(getApplicationContext(), getString(R.string.location_enabled), Toast.LENGTH_LONG).show();
                    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // The provider is read again after an OK result, and the banner follows
                    // whatever is actually enabled.
                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        gpsStateLayout.setVisibility(View.GONE);
                        if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        map.setMyLocationEnabled(true);

                        // Once any details screen has returned, this one-shot camera move is no
                        // longer installed.
                        if (!returnedFromDetails) {
                            map.setOnMyLocationChangeListener(new com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener() {
                                @Override
                                public void onMyLocationChange(Location location) {
                                    LatLng googleUserPlex;
                                    // With animateCamera set the camera uses the tilted framing;
                                    // otherwise it just centres at zoom 13. Either way the
                                    // listener removes itself after the first fix.
                                    if (animateCamera) {
                                        googleUserPlex = new LatLng(location.getLatitude(), location.getLongitude());
                                        CameraPosition cameraPosition = new CameraPosition.Builder().target(googleUserPlex).zoom(13).bearing(-20).tilt(90).build();
                                        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition), 3000, null);
                                    } else {
                                        googleUserPlex = new LatLng(location.getLatitude(), location.getLongitude());
                                        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(googleUserPlex, 13));
                                    }
                                    map.setOnMyLocationChangeListener(null);
                                }
                            });
                        }
                    } else {
                        gpsStateLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.location_disable), Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 0) {
                returnedFromDetails = true;
                if (reloadOnReturn == true) {
                    loadMapData();
                    loadNotificationCounts();
                    reloadOnReturn = false;
                }
            } else if (requestCode == dashboardRequestCode) {
                if (resultCode == RESULT_OK) {
                    String msg = data.getStringExtra("message");
                    if (msg.equals("locale_changed")) {
                        DashboardActivity.localeChanged = false;
                        Intent refresh = new Intent(MapsActivity.this, MapsActivity.class);
                        startActivity(refresh);//Start the same Activity
                        finish(); //finish Activity.
                    } else if (msg.equals("country_selector_changed")) {
                        DashboardActivity.countrySelectorChanged = false;
                        Intent refresh = new Intent(MapsActivity.this, MapsActivity.class);
                        startActivity(refresh);//Start the same Activity
                        finish(); //finish Activity.
                    } else if (msg.equals("country_changed")) {
                        belvitra.localizer.activities.DashboardActivity.countryChanged = false;
                        Intent refresh = new Intent(MapsActivity.this, MapsActivity.class);
                        startActivity(refresh);//Start the same Activity
                        finish(); //finish Activity.
                    } else if (msg.equals("logout")) {
                        Intent refresh = new Intent(MapsActivity.this, SignActivity.class);
                        refresh.putExtra("logout", 1);
                        startActivity(refresh);
                        finish(); //finish Activity.
                    }
                }
            } else if (requestCode == ADD_EVENT_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    closeAddMenu();
                    eventAdded = true;
                    loadMapData();
                }
            } else if (requestCode == ADD_OPPORTUNITY_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    closeAddMenu();
                    opportunityAdded = true;
                    loadMapData();
                }
            } else if (requestCode == ADD_LOCATION_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    closeAddMenu();
                    locationAdded = true;
                    loadMapData();
                }
            }  else if (requestCode ==  refreshRequestCode) {
                loadMapData();
            } else if(requestCode == CONVERSATIONS_REQUEST_CODE){
                if (resultCode == RESULT_OK) {
                    int extra = data.getIntExtra("message_read", 0);
                    // The badge text is read back as a number, so a badge of 7 with 3 read
                    // messages shows 4. A badge of 7 with 7 read messages hides it.
                    // "99+" counts as 99 and an empty badge as 0.
                    String badgeText = messageNumber.getText().toString().trim().replace("+", "");
                    int new_number = (badgeText.isEmpty() ? 0 : Integer.parseInt(badgeText)) - extra;
                    if (new_number > 0) {
                        messageNumber.setText("" + new_number);
                        messageNumber.setVisibility(View.VISIBLE);
                    }
                    else {
                        messageNumber.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clicking the add button toggles the reveal menu.
     */
    public void onAddClicked(View view) {
        toggleAddMenu();
    }

    /**
     * The signed-in test is a non-empty "user_login". Without one, the login dialog gets this
     * action's title, prompt and name; otherwise the menu closes and the add screen starts for a
     * result.
     */
    public void onAddEventClicked(View view){
        String user_login = userSettings.getString("user_login", "");
        if(user_login.equals("")) {
            showLoginDialog(getString(R.string.add_event), getString(R.string.login_request_for_add_event), "add_event", null);
        }
        else{
            closeAddMenu();
            Intent intent = new Intent(MapsActivity.this, AddEventActivity.class);
            intent.putExtra("type_of_added_event", "simple_event");
            startActivityForResult(intent, ADD_EVENT_REQUEST_CODE);
        }
    }

    /**
     * Same sign-in gate as onAddEventClicked, opening the location form.
     */
    public void onAddLocationClicked(View view){
        String user_login = userSettings.getString("user_login", "");
        if(user_login.equals("")) {
            showLoginDialog(getString(R.string.add_location), getString(R.string.login_request_for_add_place), "add_place", null);
        }
        else{
            closeAddMenu();
            Intent intent = new Intent(MapsActivity.this, AddLocationActivity.class);
            startActivityForResult(intent, ADD_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Same sign-in gate, opening the opportunity form with a "simple_opportunity" type.
     */
    public void onAddOpportunityClicked(View view){
        String user_login = userSettings.getString("user_login", "");
        if(user_login.equals("")) {
            showLoginDialog(getString(R.string.add_opportunity), getString(R.string.login_request_for_add_opportunity), "add_opportunity", null);
        }
        else{
            closeAddMenu();
            Intent intent = new Intent(MapsActivity.this, AddOpportunityActivity.class);
            intent.putExtra("type_of_added_opportunity", "simple_opportunity");
            startActivityForResult(intent, ADD_OPPORTUNITY_REQUEST_CODE);
        }
    }

    /**
     * Same sign-in gate, opening the online-shop form under ADD_ONLINE_SHOP_REQUEST_CODE.
     */
    public void onAddShopOnlineClicked(View view){
        String user_login = userSettings.getString("user_login", "");
        if(user_login.equals("")) {
            showLoginDialog(getString(R.string.add_online_shop), getString(R.string.login_request_for_add_online_shop), "add_online_shop", null);
        }
        else{
            closeAddMenu();
            Intent intent = new Intent(MapsActivity.this, AddOnlineShopActivity.class);
            intent.putExtra("type_of_added_online_shop", "simple_online_shop");
            startActivityForResult(intent, ADD_ONLINE_SHOP_REQUEST_CODE);
        }
    }

    /**
     * Same sign-in gate, opening the small-ad form under ADD_SMALL_AD_REQUEST_CODE.
     */
    public void onAddTalvaTecClicked(View view){
        String user_login = userSettings.getString("user_login", "");
        if(user_login.equals("")) {
            showLoginDialog(getString(R.string.add_small_ad), getString(R.string.login_request_for_add_small_ad), "add_small_add", null);
        }
        else{
            closeAddMenu();
            Intent intent = new Intent(MapsActivity.this, AddTalvaTecActivity.class);
            startActivityForResult(intent, ADD_SMALL_AD_REQUEST_CODE);
        }
    }

    /**
     * Back closes the add menu first, then slides the dashboard out; only with both closed does
     * the activity handle back normally.
     */
    @Override
    public void onBackPressed() {
        if (addMenuOpened) {
            closeAddMenu();
        }
        else if (dashboardOpened) {
            dashboardPanel.startAnimation(translateRight);
        }
        else {

            super.onBackPressed();
        }
    }

    /**
     * Reads the preferences, applies the saved locale, inflates the layout, wires the views,
     * animations and dashboard entries, and then starts map initialisation, the counters receiver,
     * the notification job and the asynchronous map request, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appSettings = this.getSharedPreferences("app_informations", MODE_PRIVATE);
        userSettings = this.getSharedPreferences("user_informations", MODE_PRIVATE);
        localeCode = appSettings.getString("locale", "");
        Configuration conf = new Configuration();
        Locale locale;
        // Only "en" and "fr" change the configuration; any other value keeps the device locale.
        // This runs before setContentView so the layout inflates with the chosen resources.
        switch (localeCode) {
            case "en":
                locale = Locale.ENGLISH;
                conf.locale = locale;
                getResources().updateConfiguration(conf, null);
                break;
            case "fr":
                locale = Locale.FRENCH;
                conf.locale = locale;
                getResources().updateConfiguration(conf, null);
                break;
        }
        setContentView(belvitra.localizer.R.layout.activity_maps);
        Intent intent = MapsActivity.this.getIntent();
        int openProcess = intent.getIntExtra("open_process", 0);
        // An "open_process" of 1 opens the notifications screen on top of the map right after
        // launch.
        if(openProcess == 1){
            Intent notificationsIntent = new Intent(MapsActivity.this, NotificationsActivity.class);
            startActivity(notificationsIntent);
        }
        else if(openProcess == 1){
            Intent notificationsIntent = new Intent(MapsActivity.this, InformationActivity.class);
            startActivity(notificationsIntent);
        }


        // An "extra" of 1 makes onViewListClicked finish this activity instead of opening a new
        // list.
        launchExtra = intent.getIntExtra("extra", 0);
        networkChecker = new NetworkChecker(MapsActivity.this);
        networkRequests = new NetworkRequests();
        // Ensures timeoutThread is never null before the first timer starts.
        createTimeoutThread();

        File f = new File(AppConfig.APP_DIRECTORY);
        File file = new File(AppConfig.DOWNLOAD_DIR_PATH);
        // Creates the app and download directories; the info-window adapter looks in the download
        // directory for event images.
        f.mkdirs();
        file.mkdirs();
        gpsStateLayout = (LinearLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.gps_state_layout);
        notificationNumber = (TextView) MapsActivity.this.findViewById(belvitra.localizer.R.id.notification_number);
        messageNumber = (TextView) MapsActivity.this.findViewById(belvitra.localizer.R.id.message_number);
        loadingText = (TextView) MapsActivity.this.findViewById(belvitra.localizer.R.id.loading);
        months = MapsActivity.this.getResources().getStringArray(belvitra.localizer.R.array.months);


        addButton = (FloatingActionButton) MapsActivity.this.findViewById(belvitra.localizer.R.id.fab_add);

        invisiblePanel = (LinearLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.invisible_panel);
        dashboardPanel = (LinearLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.dashboard_panel);
        closeDashboardButton = (ImageButton) MapsActivity.this.findViewById(belvitra.localizer.R.id.close_dashboard);
        rotateForward = AnimationUtils.loadAnimation(this, R.anim.rotate_forward);
        rotateBackward = AnimationUtils.loadAnimation(this, R.anim.rotate_backward);
        translateUp = AnimationUtils.loadAnimation(this, R.anim.translate_up);
        translateDown = AnimationUtils.loadAnimation(this, R.anim.translate_down);
        translateLeft = AnimationUtils.loadAnimation(this, R.anim.translate_left);
        translateRight = AnimationUtils.loadAnimation(this, R.anim.translate_right);
        // The open state is set only when the slide-in ends.
        translateLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dashboardOpened = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Sliding out ends by hiding both the panel and its transparent backdrop and marking the
        // dashboard closed.
        translateRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dashboardPanel.setVisibility(View.GONE);
                invisiblePanel.setVisibility(View.GONE);
                dashboardOpened = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        myEventsLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.my_events);
        myLocationsLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.my_locations);
        myOpportunitiesLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.my_opportunities);
        myOnlineShopsLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.my_online_shops);
        mySmallAdsLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.my_small_ads);
        myCalendarLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.my_calendar);
        myFavoritesLocationsLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.my_favorites_locations);
        myNotesLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.my_notes);
        myFavoritesOnlineShopLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.my_favorites_online_shop);
        myAccountLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.my_account);
        settingsLayout = (RelativeLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.settings);

        coordinatorLayout = (CoordinatorLayout) MapsActivity.this.findViewById(belvitra.localizer.R.id.focus);
        // The close button slides the panel out like a backdrop tap or a back press.
        closeDashboardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dashboardPanel.startAnimation(translateRight);
            }
        });

        // Each dashboard entry follows the same pattern. Offline, it shows the timeout dialog.
        // Signed out, it shows the login dialog for that section. Otherwise it opens
        // DashboardActivity with the section's "extra" under dashboardRequestCode.
        myEventsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    String user_login = userSettings.getString("user_login", "");
                    if (user_login.equals("")) {
                        showLoginDialog(getString(R.string.my_events), getString(R.string.login_request_for_my_events), "my_events", null);
                    } else {
                        Intent refresh = new Intent(MapsActivity.this, belvitra.localizer.activities.DashboardActivity.class);
                        refresh.putExtra("extra", "my_events");
                        startActivityForResult(refresh, dashboardRequestCode);
                    }
                }
                else {
                    showTimeoutDialog();
                }
            }
        });

        // Same pattern for the places section.
        myLocationsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    String user_login = userSettings.getString("user_login", "");
                    if (user_login.equals("")) {
                        showLoginDialog(getString(R.string.my_places), getString(R.string.login_request_for_my_places), "my_places", null);
                    } else {
                        Intent refresh = new Intent(MapsActivity.this, belvitra.localizer.activities.DashboardActivity.class);
                        refresh.putExtra("extra", "my_places");
                        startActivityForResult(refresh, dashboardRequestCode);
                    }
                }
                else{
                    showTimeoutDialog();
                }
            }
        });

        // Same pattern for the opportunities section.
        myOpportunitiesLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    String user_login = userSettings.getString("user_login", "");
                    if (user_login.equals("")) {
                        showLoginDialog(getString(R.string.my_opportunities), getString(R.string.login_request_for_my_opportunities), "my_opportunities", null);
                    } else {
                        Intent refresh = new Intent(MapsActivity.this, belvitra.localizer.activities.DashboardActivity.class);
                        refresh.putExtra("extra", "my_opportunities");
                        startActivityForResult(refresh, dashboardRequestCode);
                    }
                }
                else{
                    showTimeoutDialog();
                }
            }
        });

        // Same pattern for the online shops section.
        myOnlineShopsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    String user_login = userSettings.getString("user_login", "");
                    if (user_login.equals("")) {
                        showLoginDialog(getString(R.string.my_online_shops), getString(R.string.login_request_for_my_online), "my_online_shops", null);
                    } else {
                        Intent refresh = new Intent(MapsActivity.this, belvitra.localizer.activities.DashboardActivity.class);
                        refresh.putExtra("extra", "my_online_shops");
                        startActivityForResult(refresh, dashboardRequestCode);
                    }
                }
                else{
                    showTimeoutDialog();
                }
            }
        });

        // Same pattern for the small ads section.
        mySmallAdsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    String user_login = userSettings.getString("user_login", "");
                    if (user_login.equals("")) {
                        showLoginDialog(getString(R.string.my_small_ads), getString(R.string.login_request_for_my_small_ad), "my_small_ads", null);
                    } else {
                        Intent refresh = new Intent(MapsActivity.this, belvitra.localizer.activities.DashboardActivity.class);
                        refresh.putExtra("extra", "my_small_ads");
                        startActivityForResult(refresh, dashboardRequestCode);
                    }
                }
                else{
                    showTimeoutDialog();
                }
            }
        });

        // Same pattern for the calendar section, opened with "my_diary".
        myCalendarLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    String user_login = userSettings.getString("user_login", "");
                    if (user_login.equals("")) {
                        showLoginDialog(getString(R.string.my_calendar), getString(R.string.login_request_for_my_diary), "my_diary", null);
                    } else {
                        Intent refresh = new Intent(MapsActivity.this, belvitra.localizer.activities.DashboardActivity.class);
                        refresh.putExtra("extra", "my_diary");
                        startActivityForResult(refresh, dashboardRequestCode);
                    }
                }
                else{
                    showTimeoutDialog();
                }
            }
        });

        // Same pattern for favourite places.
        myFavoritesLocationsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    String user_login = userSettings.getString("user_login", "");
                    if (user_login.equals("")) {
                        showLoginDialog(getString(R.string.my_favorites_locations), getString(R.string.login_request_for_my_favorites_places), "my_favorites_places", null);
                    } else {
                        Intent refresh = new Intent(MapsActivity.this, belvitra.localizer.activities.DashboardActivity.class);
                        refresh.putExtra("extra", "my_favorites_places");
                        startActivityForResult(refresh, dashboardRequestCode);
                    }
                }
                else{
                    showTimeoutDialog();
                }
            }
        });

        // Same pattern for notes.
        myNotesLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    String user_login = userSettings.getString("user_login", "");
                    if (user_login.equals("")) {
                        showLoginDialog(getString(R.string.my_notes), getString(R.string.login_request_for_my_notepad), "my_notepad", null);
                    } else {
                        Intent refresh = new Intent(MapsActivity.this, DashboardActivity.class);
                        refresh.putExtra("extra", "my_notes");
                        startActivityForResult(refresh, dashboardRequestCode);
                    }
                }
                else{
                    showTimeoutDialog();
                }
            }
        });

        // Same pattern for favourite online shops.
        myFavoritesOnlineShopLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    String user_login = userSettings.getString("user_login", "");
                    if (user_login.equals("")) {
                        showLoginDialog(getString(R.string.my_favorites_online_shop), getString(R.string.login_request_for_my_favorites_online_shops), "my_favorites_online_shop", null);
                    } else {
                        Intent refresh = new Intent(MapsActivity.this, DashboardActivity.class);
                        refresh.putExtra("extra", "my_favories_onlie_shops");
                        startActivityForResult(refresh, dashboardRequestCode);
                    }
                }
                else{
                    showTimeoutDialog();
                }
            }
        });

        // Same pattern for the account section.
        myAccountLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    String user_login = userSettings.getString("user_login", "");
                    if (user_login.equals("")) {
                        showLoginDialog(getString(R.string.my_account), getString(R.string.login_request_for_my_account), "my_account", null);
                    } else {
                        Intent refresh = new Intent(MapsActivity.this, DashboardActivity.class);
                        refresh.putExtra("extra", "my_account");
                        startActivityForResult(refresh, dashboardRequestCode);
                    }
                }
                else{
                    showTimeoutDialog();
                }
            }
        });

        // Settings open without the connectivity or sign-in checks.
        settingsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent refresh = new Intent(MapsActivity.this, DashboardActivity.class);
                refresh.putExtra("extra", "settings");
                startActivityForResult(refresh, dashboardRequestCode);
            }
        });


        // When the loading label finishes sliding down it is removed and the add button reappears.
        translateDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingText.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Runs after every view and animation field is assigned, because the offline branch uses
        // addButton and coordinatorLayout.
        initializeMap(savedInstanceState);

        IntentFilter iff = new IntentFilter();

        // The three actions handled by countersReceiver.
        iff.addAction("number_notification_broadcast_listener");
        iff.addAction("number_message_broadcast_listener");
        iff.addAction("clear_number_notification_broadcast_listener");

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(countersReceiver, iff);
        scheduleNotificationsJob(this);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    /**
     * Reinstalls the backdrop tap handler and shows the backdrop and panel before sliding in; a
     * tap outside the panel then slides it out.
     */
    public void onDashboardClicked(View view) {
        invisiblePanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dashboardPanel.startAnimation(translateRight);
            }
        });
        invisiblePanel.setVisibility(View.VISIBLE);
        dashboardPanel.setVisibility(View.VISIBLE);
        dashboardPanel.startAnimation(translateLeft);
    }

    /**
     * Stops the timer by setting requestCompleted, so its thread exits without posting a timeout
     * to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(countersReceiver);
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        if(timerRunning){
            timeoutThread.interrupt();
            timerRunning = false;
            requestCompleted = true;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Offline shows the timeout dialog, and signed out shows the login dialog; otherwise
     * conversations open for a result that lowers the message badge.
     */
    public void onMessageClicked(View view) {
        if (networkChecker.isConnected()) {
            String user_login = userSettings.getString("user_login", "");
            if (user_login.equals("")) {
                showLoginDialog(getString(R.string.my_messages), getString(R.string.login_request_for_my_messages), "my_messages", null);
            }
            else {
                Intent user = new Intent(MapsActivity.this, ConversationsActivity.class);
                startActivityForResult(user, CONVERSATIONS_REQUEST_CODE);
            }
        }
        else {
            showTimeoutDialog();
        }
    }

    /**
     * Hides the notification badge at once; the stored count in appSettings is not changed here.
     */
    public void onNotificationClicked(View view){
        notificationNumber.setVisibility(View.GONE);
        Intent notificationsIntent = new Intent(MapsActivity.this, NotificationsActivity.class);
        startActivity(notificationsIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles the three request codes this class uses; any other code falls through to an empty
     * default.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                boolean proceedStorage = false, proceedLocation = false;
                if(grantResults.length > 0) {
                    int i = 0;
                    // The loop stops at the first refused write-storage entry. A refused
                    // read-storage entry sets only proceedStorage, while a refused fine location
                    // sets both flags. Otherwise each accepted entry sets both flags before moving
                    // on, so a refused read entry listed first leaves proceedLocation false.
                    while (i < permissions.length && !(permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] != PackageManager.PERMISSION_GRANTED)) {
                        if (permissions[i].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            proceedStorage = true;
                            break;
                        }
                        if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            proceedStorage = true;
                            proceedLocation = true;
                            break;
                        }
                        i++;
                        proceedStorage = true;
                        proceedLocation = true;
                    }
                    if(proceedStorage && proceedLocation) {
                        // From API 30 on, all-files access is also needed; without it the settings
                        // screen opens and onResume resumes this sequence once access is given.
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                            if(!Environment.isExternalStorageManager()){
                                awaitingStorageManager = true;
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                startActivity(intent);
                                return;
                            }
                            else {
                                locationManager = (LocationManager) MapsActivity.this.getSystemService(Context.LOCATION_SERVICE);
                                // Missing fine location or a disabled provider still loads the map
                                // data, but shows the banner and the GPS dialog instead of the
                                // location layer.
                                if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    gpsStateLayout.setVisibility(View.VISIBLE);
                                    showEnableGpsDialog();
                                    loadMapData();
                                    return;
                                }
                                else if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    gpsStateLayout.setVisibility(View.VISIBLE);
                                    showEnableGpsDialog();
                                    loadMapData();
                                    return;
                                }
                            }
                        }
                        else {
                            locationManager = (LocationManager) MapsActivity.this.getSystemService(Context.LOCATION_SERVICE);
                            if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                gpsStateLayout.setVisibility(View.VISIBLE);
                                showEnableGpsDialog();
                                loadMapData();
                                return;
                            }
                            else if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                gpsStateLayout.setVisibility(View.VISIBLE);
                                showEnableGpsDialog();
                                loadMapData();
                                return;
                            }
                        }

                        // Reached only when storage access and fine location are granted and GPS
                        // is on. Here the location layer is also enabled before the data loads.
                        gpsStateLayout.setVisibility(View.GONE);
                        // Here the location layer is enabled and the add button is shown before
                        // loading.
                        map.setMyLocationEnabled(true);
                        addButton.setVisibility(View.VISIBLE);
                        loadMapData();
                        return;
                    }
                }
                // Reached when the results are empty or the flags are not both set; the persistent
                // snackbar offers the request again.
                showStoragePermissionSnackbar();

                break;
             case PHONE_PERMISSION_REQUEST_CODE:

                    // Continues the pending phone-related action only if the first permission was
                    // granted.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        if (pendingAction.equals("password_forgotten")) {
                            openPhonePasswordRecovery();
                        }
                        else if(pendingAction.equals("sign_up")){
                            Intent intent = new Intent(MapsActivity.this, SignActivity.class);
                            intent.putExtra("login_type", "telephone");
                            startActivity(intent);
                        }
                    }
                    break;
            case LOCATION_PERMISSION_REQUEST_CODE:{
                // With the permission granted and GPS on, the layer is enabled at once; with GPS
                // off, connecting the client leads to the settings dialog. A refusal does nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                        gpsStateLayout.setVisibility(View.GONE);
                        map.setMyLocationEnabled(true);
                    }
                    else{
                        connectLocationClient();
                    }
                }
                break;
            }
            default:
        }
    }

    /**
     * Continues the storage flow after the all-files-access screen. If access is still not
     * granted, the flag stays set so the next resume checks again. super.onResume is called on
     * every path, including the early returns.
     */
    @Override
    protected void onResume() {
        if(awaitingStorageManager){
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                awaitingStorageManager = false;
                locationManager = (LocationManager) MapsActivity.this.getSystemService(Context.LOCATION_SERVICE);
                if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    gpsStateLayout.setVisibility(View.VISIBLE);
                    showEnableGpsDialog();
                    loadMapData();
                    super.onResume();
                    return;
                }
                else if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    gpsStateLayout.setVisibility(View.VISIBLE);
                    showEnableGpsDialog();
                    loadMapData();
                    super.onResume();
                    return;
                }

                gpsStateLayout.setVisibility(View.GONE);
                map.setMyLocationEnabled(true);
                addButton.setVisibility(View.VISIBLE);
                loadMapData();
            }
        }
    }
        super.onResume();
    }

    /**
     * Opens the search category menu.
     */
    public void onSearchClicked(View view) {

        openSearchMenu();
    }

    /**
     * Each search entry closes the menu and opens the search screen with a "category_of_element"
     * value naming the category.
     */
    public void onSearchEventClicked(View view){

        closeSearchMenu();
        Intent intent = new Intent(MapsActivity.this, SearchActivity.class);
        intent.putExtra("category_of_element", "event");
        startActivity(intent);
    }

    /**
     * Searches online shops.
     */
    public void onSearchOnlineShopClicked(View view){
        closeSearchMenu();
        Intent intent = new Intent(MapsActivity.this, SearchActivity.class);
        intent.putExtra("category_of_element", "online_shop");
        startActivity(intent);
    }

    /**
     * Searches opportunities.
     */
    public void onSearchOpportunityClicked(View view){

        closeSearchMenu();
        Intent intent = new Intent(MapsActivity.this, SearchActivity.class);
        intent.putExtra("category_of_element", "opportunity");
        startActivity(intent);
    }

    /**
     * Searches places.
     */
    public void onSearchPlaceClicked(View view){

        closeSearchMenu();
        Intent intent = new Intent(MapsActivity.this, SearchActivity.class);
        intent.putExtra("category_of_element", "place");
        startActivity(intent);
    }

    /**
     * Searches shop products.
     */
    public void onSearchShopProductClicked(View view){

        closeSearchMenu();
        Intent intent = new Intent(MapsActivity.this, SearchActivity.class);
        intent.putExtra("category_of_element", "product");
        startActivity(intent);
    }

    /**
     * Searches small ads.
     */
    public void onSearchTalvaTecClicked(View view){

        closeSearchMenu();
        Intent intent = new Intent(MapsActivity.this, SearchActivity.class);
        intent.putExtra("category_of_element", "small_ad");
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * An "extra" of 1 at launch finishes this activity, returning to the screen below; otherwise a
     * new list screen opens with "extra" = 2.
     */
    public void onViewListClicked(View view){
        if(launchExtra == 1){
            finish();
        }
        else {
            Intent intent = new Intent(MapsActivity.this, belvitra.localizer.activities.ViewListActivityNew.class);
            intent.putExtra("extra", 2);
            startActivity(intent);
        }
    }

    /**
     * The resolution dialog's answer comes back to onActivityResult under
     * locationSettingsRequestCode. Any other status is ignored, and a failure to send the
     * resolution is swallowed.
     */
    @Override
    public void onResult(com.google.android.gms.common.api.Result result) {
        Status status = result.getStatus();
        // 6: the location settings can be fixed by showing a resolution dialog
        if (status.getStatusCode() == 6) {
            try {
                status.startResolutionForResult(this, locationSettingsRequestCode);
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Builds info-window contents from the marker title that ItemClusterRenderer encodes.
     * Returning null from getInfoWindow keeps the map's default window frame around these
     * contents.
     */
    private class CustomInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {
        private View infoWindowView;

        public CustomInfoWindowAdapter() {
        }

        @Override
        public View getInfoContents(final com.google.android.gms.maps.model.Marker marker) {
            // The marker title carries the item type and its display fields separated by "#-/-#"
            if(marker.getTitle().split("#-/-#")[0].equals("event")) {
                // Event fields: 1 is the media file name, 2 the title and 3 the snippet text.
                infoWindowView = getLayoutInflater().inflate(belvitra.localizer.R.layout.custom_event_info_window, null);
                final ImageView mImageView = infoWindowView.findViewById(belvitra.localizer.R.id.icon);
                TextView titleUi = infoWindowView.findViewById(belvitra.localizer.R.id.title);
                TextView snippetUi = infoWindowView.findViewById(belvitra.localizer.R.id.snippet);
                final LinearLayout linearLayout = infoWindowView.findViewById(belvitra.localizer.R.id.layout);

                final RequestParams params = new RequestParams();
                final String[] splittedValue = marker.getTitle().split("#-/-#");

                titleUi.setText(splittedValue[2]);
                snippetUi.setText(splittedValue[3]);
                // A media name containing "." is shown with the video-file icon instead of an
                // image.
                if (!(splittedValue[1].contains("."))) {
                    // The image is looked up first in app-private files, then in the download
                    // directory, and only then fetched over the network.
                    if (!getFileStreamPath(splittedValue[1] + ".jpg").exists()) {
                        if (!new File(AppConfig.DOWNLOAD_DIR_PATH, splittedValue[1] + ".jpg").exists()) {
                            // The tag records which file this view expects, and each load callback
                            // applies its bitmap only while the tag still names that file.
                            mImageView.setTag(splittedValue[1] + ".jpg");
                            final String imageUrl = appSettings.getString(getString(R.string.get_image_event_), "") + splittedValue[1] + ".jpg";
                            // The URL is the stored event-image prefix plus name plus ".jpg", and
                            // String.replace then strips every ".jpg" before loading.
                            Glide.with(MapsActivity.this).asBitmap()
                                    .load(imageUrl.replace(".jpg", ""))
                                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                            // The downloaded bitmap is saved under the file name
                                            // with ImageUtils.saveBitmapToInternal.
                                            ImageUtils.saveBitmapToInternal(MapsActivity.this, resource, splittedValue[1] + ".jpg");
                                            if(mImageView.getTag().equals(splittedValue[1] + ".jpg")) {
                                                mImageView.setImageBitmap(resource);
                                                linearLayout.bringToFront();
                                                // An info window is drawn as a static image, so it
                                                // is hidden and shown again to redraw with the new
                                                // bitmap.
                                                if (marker != null && marker.isInfoWindowShown()) {
                                                    marker.hideInfoWindow();
                                                    marker.showInfoWindow();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable placeholder) {
                                            String parsedImageUrl = imageUrl.replace("www.", "");

                                            Glide.with(MapsActivity.this).asBitmap()
                                                    .load(parsedImageUrl.replace(".jpg", ""))
                                                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable placeholder) {
                                                            super.onLoadFailed(placeholder);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                            ImageUtils.saveBitmapToInternal(MapsActivity.this, resource, splittedValue[1] + ".jpg");
                                                            if(mImageView.getTag().equals(splittedValue[1]+".jpg")) {
                                                                mImageView.setImageBitmap(resource);
                                                                linearLayout.bringToFront();
                                                                if (marker != null && marker.isInfoWindowShown()) {
                                                                    marker.hideInfoWindow();
                                                                    marker.showInfoWindow();
                                                                }
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        } else {
                            mImageView.setTag(splittedValue[1]+".jpg");
                            Glide.with(MapsActivity.this).asBitmap()
                                    .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + splittedValue[1] + ".jpg")
                                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable placeholder) {
                                            super.onLoadFailed(placeholder);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                            if(mImageView.getTag().equals(splittedValue[1]+".jpg")) {
                                                mImageView.setImageBitmap(resource);
                                                linearLayout.bringToFront();
                                                if (marker != null && marker.isInfoWindowShown()) {
                                                    marker.hideInfoWindow();
                                                    marker.showInfoWindow();
                                                }
                                            }
                                        }
                                    });
                        }
                    } else {
                        // The app-private copy is loaded from its file-stream path.
                        mImageView.setTag(splittedValue[1]+".jpg");
                        Glide.with(MapsActivity.this).asBitmap()
                                .load("file://" + getFileStreamPath(splittedValue[1] + ".jpg").getPath())
                                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                        if(mImageView.getTag().equals(splittedValue[1]+".jpg")) {
                                            mImageView.setImageBitmap(resource);
                                            linearLayout.bringToFront();
                                            if (marker != null && marker.isInfoWindowShown()) {
                                                marker.hideInfoWindow();
                                                marker.showInfoWindow();
                                            }
                                        }
                                    }
                                });
                    }
                }
                else{
                    // The video icon is set as the background, and the window is redrawn only if
                    // it is already showing.
                    mImageView.setBackgroundResource(R.mipmap.video_file);
                    linearLayout.bringToFront();
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }
                }
            }
            else if(marker.getTitle().split("#-/-#")[0].equals("location")){
                // Location fields: 1 is the name and 2 the description; a blank name hides the
                // name view instead of showing empty text.
                infoWindowView = getLayoutInflater().inflate(R.layout.custom_location_info_window, null);
                String namValue = marker.getTitle().split("#-/-#")[1],
                        description = marker.getTitle().split("#-/-#")[2];
                TextView name = ((TextView) infoWindowView.findViewById(R.id.name)),
                        descriptionUi = (TextView) infoWindowView.findViewById(R.id.description);
                if (!namValue.trim().equals("")) {
                    name.setText(namValue);
                }
                else {
                    name.setVisibility(View.GONE);
                }
                descriptionUi.setText(description);
            }
            else if(marker.getTitle().split("#-/-#")[0].equals("opportunity")) {
                // Opportunity markers carry their title in field 1, shown as the type, and the
                // item name in the snippet.
                infoWindowView = getLayoutInflater().inflate(R.layout.custom_opportunity_info_window, null);
                String type = marker.getTitle().split("#-/-#")[1];

                TextView typeUi = ((TextView) infoWindowView.findViewById(R.id.type)),
                        nameUi = (TextView) infoWindowView.findViewById(R.id.name);
                typeUi.setText(type);
                String description = marker.getSnippet();
                nameUi.setText(description);
            }
            // An unmatched title type returns the view built by the previous call, which is null
            // before any window has been built.
            return infoWindowView;
        }

        @Override
        public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
            return null;
        }
    }

    /**
     * Draws individual items as custom icons. One shared text view and one shared image view are
     * reused for every icon; makeIcon turns the current view into a bitmap, so each item must set
     * its content before makeIcon.
     */
    private class ItemClusterRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<MapItem> {

        private final IconGenerator markerIconGenerator = new IconGenerator(getApplicationContext());
        private final IconGenerator clusterIconGenerator = new IconGenerator(getApplicationContext());
        private final ImageView clusterImageView = new ImageView(MapsActivity.this);
        private final TextView clusterTextView = new TextView(MapsActivity.this);
        /**
         * Both shared views are sized square to the custom_profile_image dimension.
         */
        private final int clusterIconSize = (int) getResources().getDimension(R.dimen.custom_profile_image);

        public ItemClusterRenderer() {
            super(getApplicationContext(), map, clusterManager);

            clusterTextView.setLayoutParams(new ViewGroup.LayoutParams(clusterIconSize, clusterIconSize));
            clusterImageView.setLayoutParams(new ViewGroup.LayoutParams(clusterIconSize, clusterIconSize));
            clusterImageView.setAdjustViewBounds(true);
            clusterImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster cluster) {
            // Any group of two or more items becomes a cluster, and a lone item is drawn on its
            // own.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onBeforeClusterItemRendered(MapItem item, com.google.android.gms.maps.model.MarkerOptions markerOptions) {

            // Types other than the three handled keep the default marker options.
            switch(item.type){
                case "event" :
                    // Events show their marker text in white, centred on a green or orange
                    // background chosen by markerColor.
                    markerIconGenerator.setContentView(clusterTextView);
                    clusterTextView.setText(item.markerText);
                    clusterTextView.setTextColor(Color.WHITE);
                    clusterTextView.setGravity(Gravity.CENTER);

                    if(item.markerColor.equals("green")) {
                        clusterTextView.setBackgroundColor(ContextCompat.getColor(MapsActivity.this, R.color.colorGreen));
                    }
                    else if (item.markerColor.equals("orange")) {
                        clusterTextView.setBackgroundColor(ContextCompat.getColor(MapsActivity.this, R.color.colorOrange));
                    }
                    // The title encodes "event", media name, title and name separated by "#-/-#",
                    // matching the adapter's field order, and the snippet carries the id.
                    markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(markerIconGenerator.makeIcon())).title("event#-/-#"+item.mediaName+"#-/-#"+item.title+"#-/-#"+item.name).snippet(""+item.id);
                    break;
                case "location" :
                    // A non-blank icon path is decoded from a file into the shared image view; a
                    // blank path uses the bundled location marker.
                    if (!item.iconPath.trim().equals("")) {
                        markerIconGenerator.setContentView(clusterImageView);
                        Bitmap bitmap = BitmapFactory.decodeFile(item.iconPath);
                        clusterImageView.setImageBitmap(bitmap);
                        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(markerIconGenerator.makeIcon())).title("location#-/-#"+item.name+"#-/-#"+item.description).snippet(""+item.id);
                    }
                    else {
                        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.location_marker)).title("location#-/-#"+item.name+"#-/-#"+item.description).snippet(""+item.id);
                    }
                    break;
                case "opportunity" :
                    // Same icon choice as locations, with the bundled opportunity marker as the
                    // fallback; the title carries only the item title, and the name goes in the
                    // snippet.
                    if (!item.iconPath.trim().equals("")) {
                        markerIconGenerator.setContentView(clusterImageView);
                        Bitmap bitmap = BitmapFactory.decodeFile(item.iconPath);
                        clusterImageView.setImageBitmap(bitmap);
                        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(markerIconGenerator.makeIcon())).title("opportunity#-/-#"+item.title).snippet(item.name);
                    }
                    else {
                        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.opportunity_marker)).title("opportunity#-/-#"+item.title).snippet(item.name);
                    }
                    break;
            }
        }

        @Override
        protected void onBeforeClusterRendered(com.google.maps.android.clustering.Cluster<MapItem> cluster, com.google.android.gms.maps.model.MarkerOptions markerOptions) {
            // Clusters keep the library's default rendering.
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

    }
}
