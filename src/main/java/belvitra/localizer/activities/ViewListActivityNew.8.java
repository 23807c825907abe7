package belvitra.localizer.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import belvitra.localizer.R;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.adapters.CountryAdapter;
import app.adapters.EventAdapter;
import app.adapters.OpportunityAdapter2;
import app.adapters.PlaceAdapter2;
import app.adapters.ProductAdapter;
import app.adapters.ProductGridAdapter;
import app.adapters.ShopItemAdapter;
import app.adapters.TalvaTecListAdapter;
import app.adapters.SpotAdapter;
import app.adapters.SpotAdapter2;

import app.util.AppConfig;
import app.util.GridSpacingDecoration;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import models.Advertisement;
import models.EventItem;
import models.OnlineShopItem;
import models.OpportunityItem;
import models.PlaceItem;
import models.Product;
import models.SmallAd;

/**
 * Main list screen. It shows ad spots (a horizontal row and a grid), events, places,
 * opportunities, online shops, products (a horizontal row and a grid) and small ads. Each list has
 * a page counter, an end flag, pull-to-refresh and scroll-to-load. The screen also has a sliding
 * dashboard panel and country and locality filters. Ad spots, events, places and opportunities
 * pass the stored latitude and longitude when currentFilter is "by_location". Online shops,
 * products and small ads load without location arguments.
 */
public class ViewListActivityNew extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, ResultCallback, GoogleApiClient.OnConnectionFailedListener {

    public static boolean refreshAdvertisingSpots;
    public static boolean refreshEvents;
    public static boolean refreshPlaces;
    public static boolean refreshOpportunities;
    public static boolean refreshOnlineShops;
    public static boolean refreshProducts;
    public static boolean refreshSmallAds;
    public static boolean refreshUserPhoto;
    SharedPreferences serverPreferences;
    TextView newSmallAdsNumber;
    SharedPreferences userPreferences;
    TextView talvaTecNumberView;
    private LinearLayout byLocationLoading;
    CircleImageView countryFlag;
    TextView localityView;
    NetworkChecker networkChecker;
    private Spinner onlineShopTypeSpinner;
    private TextView notificationBadge;
    private Spinner opportunityTypeSpinner;
    private TextView messageCountText;
    LinearLayout elementsLoadingBackground;
    private Spinner locationTypeSpinner;
    TextView fabAdd;
    ProgressBar elementsLoading;
    private Spinner eventTypeSpinner;
    private Animation rotateBackwardAnimation;
    private RecyclerView horizontalAdvertisingRecycler;
    ImageView localityIcon;
    private Spinner talvaTecTypeSpinner;
    private Animation rotateForwardAnimation;
    ProgressBar horizontalMoreAdvertisingLoading;
    List<Advertisement> advertisingSpots;
    ArrayList<String> categoryNames;
    LinearLayout horizontalAdvertisingArea;
    List<EventItem> events;
    private RecyclerView horizontalProductRecycler;
    List<PlaceItem> places;
    private ProgressBar horizontalMoreProductLoading;
    List<OpportunityItem> opportunities;
    LinearLayout horizontalProductArea;
    List<OnlineShopItem> onlineShops;
    SwipeRefreshLayout advertisingSpotRefresh;
    List<Product> products;
    RecyclerView advertisingSpotRecycler;
    List<SmallAd> smallAds;
    private LinearLayout invisiblePanel;
    ProgressBar moreAdvertisingSpotLoading;
    private LinearLayout dashboardPanel;
    private LinearLayout layout0;
    private ImageButton closeDashboard;
    SwipeRefreshLayout eventRefresh;
    private Animation slideInAnimation;
    RecyclerView eventRecycler;
    private Animation slideOutAnimation;
    ProgressBar moreEventLoading;
    private RelativeLayout myEventsLayout;
    private LinearLayout layout1;
    private RelativeLayout myLocationsLayout;
    private ProgressBar eventTypeLoading;
    private RelativeLayout myOpportunitiesLayout;
    SwipeRefreshLayout placeRefresh;
    private RelativeLayout myOnlineShopsLayout;
    RecyclerView placeRecycler;
    private String[] monthNames;
    private RelativeLayout mySmallAdsLayout;
    ProgressBar morePlaceLoading;
    ImageUtils imageLoader;
    private RelativeLayout myCalendarLayout;
    private LinearLayout layout2;
    private RelativeLayout myFavoriteLocationsLayout;
    private ProgressBar placeTypeLoading;
    private RelativeLayout myNotesLayout;
    SwipeRefreshLayout opportunityRefresh;
    private RelativeLayout myFavoriteOnlineShopsLayout;
    RecyclerView opportunityRecycler;
    private LocationManager locationManager;
    private RelativeLayout myAccountLayout;
    ProgressBar moreOpportunityLoading;
    private RelativeLayout settingsLayout;
    private LinearLayout layout3;
    private RelativeLayout shareLayout;
    private ProgressBar opportunityTypeLoading;
    private ImageButton seeAdvertisingSpots;
    SwipeRefreshLayout onlineShopRefresh;
    TextView newAdvertisingsNumber;
    RecyclerView onlineShopRecycler;
    CircleImageView userPhoto;
    private ImageButton seeEvents;
    ProgressBar moreOnlineShopLoading;
    TextView newEventsNumber;
    private LinearLayout layout4;
    public NetworkRequests localCache;
    TextView eventNumberView;
    private ProgressBar onlineShopTypeLoading;
    private ImageButton seePlaces;
    SwipeRefreshLayout productRefresh;
    TextView newPlacesNumber;
    private RecyclerView onlineProductRecycler;
    TextView placeNumberView;
    private ProgressBar moreOnlineProductLoading;
    private ImageButton seeOpportunities;
    private LinearLayout layout5;
    TextView advertisingSpotEmptyView;
    TextView newOpportunitiesNumber;
    SwipeRefreshLayout talvaTecRefresh;
    TextView eventEmptyView;
    TextView opportunityNumberView;
    RecyclerView talvaTecRecycler;
    TextView placeEmptyView;
    private ImageButton seeOnlineShops;
    ProgressBar moreTalvaTecLoading;
    TextView opportunityEmptyView;
    TextView newOnlineShopsNumber;
    private LinearLayout layout6;
    TextView onlineShopEmptyView;
    TextView onlineShopNumberView;
    private FrameLayout parentPanel;
    TextView onlineProductEmptyView;
    private ImageButton seeProducts;
    TextView talvaTecEmptyView;
    TextView newProductsNumber;
    private LinearLayout cardCountries;
    ImageButton seeSmallAds;
    private CardView cardLocalities;
    /**
     * Page counters start at 0 and go back to 0 on every refresh or filter change. The matching
     * ...End flag, once true, stops scroll-to-load for that list until it is reset to false.
     */
    int advertisingSpotPage = 0;
    int eventPage = 0;
    int placePage = 0;
    int opportunityPage = 0;
    int onlineShopPage = 0;
    int productPage = 0;
    int talvaTecPage = 0;
    boolean advertisingSpotsEnd = false;
    boolean eventsEnd = false;
    boolean placesEnd = false;
    boolean opportunitiesEnd = false;
    boolean onlineShopsEnd = false;
    boolean productsEnd = false;
    boolean smallAdsEnd = false;
    private boolean elementsLoaded = false;
    /**
     * Each ready flag makes its spinner ignore the selection callback fired by the initial layout.
     * Setting a flag back to false makes the next selection on that spinner be ignored again.
     */
    private boolean eventSpinnerReady = false;
    private boolean placeSpinnerReady = false;
    private boolean opportunitySpinnerReady = false;
    private boolean onlineShopSpinnerReady = false;
    private boolean talvaTecSpinnerReady = false;
    /**
     * One flag for all lists. It is true from the moment a scroll-triggered page load is started.
     */
    boolean contentLoading;
    private boolean dashboardShown;
    private ArrayList<Integer> countryIds;
    private ArrayList<String> countryNames;
    private ArrayList<String> countryCodes;
    private BroadcastReceiver notificationReceiver;
    private int intentExtraCode;
    /**
     * The handlers here act only on "everywhere" or "by_location". With any other value, the
     * refresh, spinner and scroll branches start no load.
     */
    String currentFilter;
    /**
     * latitude and longitude are only passed to the loaders when currentFilter is "by_location";
     * otherwise 0d, 0d are sent.
     */
    private double latitude;
    private double longitude;
    SpotAdapter2 horizontalAdvertisingAdapter;
    ProductAdapter horizontalProductAdapter;
    SpotAdapter advertisingSpotAdapter;
    EventAdapter eventAdapter;
    PlaceAdapter2 placeAdapter;
    OpportunityAdapter2 opportunityAdapter;
    ShopItemAdapter onlineShopAdapter;
    ProductGridAdapter productAdapter;
    TalvaTecListAdapter talvaTecAdapter;
    private String countrySelection;
    private boolean initialized;
    int activityRequestCode;

    @Override
    protected void onStart() {
        // The activity is about to become visible.

        if (!initialized) {

            networkChecker = new NetworkChecker(this);
            localCache = new NetworkRequests();
            startTimeoutTimer();

            notificationBadge = findViewById(R.id.notification_number);
            messageCountText = findViewById(R.id.message_number);

            Intent intent = getIntent();
            // An open_process of 3 opens the notifications screen right away with request code
            // 2500. The rest of the setup still runs underneath.
            if (intent.getIntExtra("open_process", 0) == 3) {
                Intent intent1 = new Intent(ViewListActivityNew.this, NotificationsActivity.class);
                startActivityForResult(intent1, 2500);
            }
            // Defaults to 0 when the launching intent carries no int "extra".
            intentExtraCode = intent.getIntExtra("extra", 0);

            userPhoto = findViewById(R.id.user_photo);
            parentPanel = findViewById(R.id.parent_panel);
            countryFlag = findViewById(R.id.country_view);
            localityView = findViewById(R.id.locality_view);
            localityIcon = findViewById(R.id.locality_icon);
            eventTypeSpinner = findViewById(R.id.type_event);
            opportunityTypeSpinner = findViewById(R.id.type_opportunity);
            locationTypeSpinner = findViewById(R.id.type_location);
            onlineShopTypeSpinner = findViewById(R.id.type_online_shop);
            talvaTecTypeSpinner = findViewById(R.id.type_smal_ad);
            seeAdvertisingSpots = findViewById(R.id.see_advertising_spots);
            newAdvertisingsNumber = findViewById(R.id.new_advertisings_number);
            seeEvents = findViewById(R.id.see_events);
            newEventsNumber = findViewById(R.id.new_events_number);
            eventNumberView = findViewById(R.id.event_number_view);
            seePlaces = findViewById(R.id.see_places);
            newPlacesNumber = findViewById(R.id.new_places_number);
            placeNumberView = findViewById(R.id.place_number_view);
            seeOpportunities = findViewById(R.id.see_opportunities);
            newOpportunitiesNumber = findViewById(R.id.new_opportunities_number);
            opportunityNumberView = findViewById(R.id.opportunity_number_view);
            seeOnlineShops = findViewById(R.id.see_online_shops);
            newOnlineShopsNumber = findViewById(R.id.new_online_shops_number);
            onlineShopNumberView = findViewById(R.id.online_shop_number_view);
            seeProducts = findViewById(R.id.see_products);
            newProductsNumber = findViewById(R.id.new_products_number);
            seeSmallAds = findViewById(R.id.see_small_ads);
            newSmallAdsNumber = findViewById(R.id.new_small_ads_number);
            talvaTecNumberView = findViewById(R.id.small_ad_number_view);
            elementsLoadingBackground = findViewById(R.id.elements_loading_background);
            elementsLoading = findViewById(R.id.elements_loading);

            layout0 = findViewById(R.id.layout0);
            layout1 = findViewById(R.id.layout1);
            layout2 = findViewById(R.id.layout2);
            layout3 = findViewById(R.id.layout3);
            layout4 = findViewById(R.id.layout4);
            layout5 = findViewById(R.id.layout5);
            layout6 = findViewById(R.id.layout6);

            eventTypeLoading = findViewById(R.id.event_type_loading);
            placeTypeLoading = findViewById(R.id.place_type_loading);
            opportunityTypeLoading = findViewById(R.id.opportunity_type_loading);
            onlineShopTypeLoading = findViewById(R.id.online_shop_type_loading);


            invisiblePanel = findViewById(R.id.invisible_panel);
            dashboardPanel = findViewById(R.id.dashboard_panel);
            closeDashboard = findViewById(R.id.close_dashboard);
            cardCountries = findViewById(R.id.card_countries);
            cardLocalities = findViewById(R.id.card_localities);
            byLocationLoading = findViewById(R.id.by_location_loading);


            monthNames = getResources().getStringArray(R.array.months);
            fabAdd = findViewById(R.id.fab_add);
            rotateForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_forward);
            rotateBackwardAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_backward);
            slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_left);
            slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_right);
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // dashboardShown turns true only when the slide-in has finished, not when it
                    // starts.
                    dashboardShown = true;

                }
            });

            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The panels are hidden only at the end of the slide-out, so they stay visible
                    // while it plays.
                    dashboardPanel.setVisibility(View.GONE);
                    invisiblePanel.setVisibility(View.GONE);
                    dashboardShown = false;
                }
            });
            myEventsLayout = findViewById(R.id.my_events);
            myLocationsLayout = findViewById(R.id.my_locations);
            myOpportunitiesLayout = findViewById(R.id.my_opportunities);
            myOnlineShopsLayout = findViewById(R.id.my_online_shops);
            mySmallAdsLayout = findViewById(R.id.my_small_ads);
            myCalendarLayout = findViewById(R.id.my_calendar);
            myFavoriteLocationsLayout = findViewById(R.id.my_favorites_locations);
            myNotesLayout = findViewById(R.id.my_notes);
            myFavoriteOnlineShopsLayout = findViewById(R.id.my_favorites_online_shop);
            myAccountLayout = findViewById(R.id.my_account);
            settingsLayout = findViewById(R.id.settings);
            shareLayout = findViewById(R.id.share);

            closeDashboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing only starts the animation. The panels are hidden by the slide-out
                    // listener when it ends.
                    dashboardPanel.startAnimation(slideOutAnimation);
                }
            });
            // Each dashboard entry below follows this pattern: with no connection, show the
            // timeout dialog. With an empty or missing user_login, show the login dialog with a
            // key naming the section. Otherwise, open DashboardActivity with an "extra" naming the
            // section.
            myEventsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        // userPreferences has to be assigned before any of these clicks can
                        // happen, since it is read here without a check.
                        String login = userPreferences.getString("user_login", "");
                        if (login.equals("")) {
                            showLoginDialog(getString(R.string.my_events), getString(R.string.login_request_for_my_events),
                                    "my_events", null);
                        } else {
                            Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                            intent.putExtra("extra", "my_events");
                            // Every dashboard launch uses activityRequestCode, so the entries
                            // cannot be told apart by request code when a result returns.
                            startActivityForResult(intent, activityRequestCode);
                        }
                    } else {
                        showTimeoutDialog();
                    }
                }
            });

            myLocationsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        String login = userPreferences.getString("user_login", "");
                        if (login.equals("")) {
                            showLoginDialog(getString(R.string.my_places), getString(R.string.login_request_for_my_places),
                                    "my_places", null);
                        } else {
                            Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                            intent.putExtra("extra", "my_places");
                            startActivityForResult(intent, activityRequestCode);
                        }
                    } else {
                        showTimeoutDialog();
                    }
                }
            });

            myOpportunitiesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        String login = userPreferences.getString("user_login", "");
                        if (login.equals("")) {
                            showLoginDialog(getString(R.string.my_opportunities), getString(R.string.login_request_for_my_opportunities),
                                    "my_opportunities", null);
                        } else {
                            Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                            intent.putExtra("extra", "my_opportunities");
                            startActivityForResult(intent, activityRequestCode);
                        }
                    } else {
                        showTimeoutDialog();
                    }
                }
            });

            myOnlineShopsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        String login = userPreferences.getString("user_login", "");
                        if (login.equals("")) {
                            showLoginDialog(getString(R.string.my_online_shops), getString(R.string.login_request_for_my_online),
                                    "my_online_shops", null);
                        } else {
                            Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                            intent.putExtra("extra", "my_online_shops");
                            startActivityForResult(intent, activityRequestCode);
                        }
                    } else {
                        showTimeoutDialog();
                    }

                }
            });

            mySmallAdsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        String login = userPreferences.getString("user_login", "");
                        if (login.equals("")) {
                            showLoginDialog(getString(R.string.my_small_ads), getString(R.string.login_request_for_my_small_ad),
                                    "my_small_ads", null);
                        } else {
                            Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                            intent.putExtra("extra", "my_small_ads");
                            startActivityForResult(intent, activityRequestCode);
                        }
                    } else {
                        showTimeoutDialog();
                    }

                }
            });

            myCalendarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        String login = userPreferences.getString("user_login", "");
                        if (login.equals("")) {
                            showLoginDialog(getString(R.string.my_calendar), getString(R.string.login_request_for_my_diary),
                                    "my_diary", null);
                        } else {
                            Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                            intent.putExtra("extra", "my_diary");
                            startActivityForResult(intent, activityRequestCode);
                        }
                    } else {
                        showTimeoutDialog();
                    }
                }
            });

            myFavoriteLocationsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        String login = userPreferences.getString("user_login", "");
                        if (login.equals("")) {
                            showLoginDialog(getString(R.string.my_favorites_locations),
                                    getString(R.string.login_request_for_my_favorites_places), "my_favorites_places"
                                    , null);
                        } else {
                            Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                            intent.putExtra("extra", "my_favorites_places");
                            startActivityForResult(intent, activityRequestCode);
                        }
                    } else {
                        showTimeoutDialog();
                    }
                }
            });

            myNotesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        String login = userPreferences.getString("user_login", "");
                        if (login.equals("")) {
                            showLoginDialog(getString(R.string.my_notes), getString(R.string.login_request_for_my_notepad),
                                    "my_notepad", null);
                        } else {
                            Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                            // The extra sent here ("my_notes") is a different string from the
                            // login dialog key ("my_notepad") above.
                            intent.putExtra("extra", "my_notes");
                            startActivityForResult(intent, activityRequestCode);
                        }
                    } else {
                        showTimeoutDialog();
                    }
                }
            });

            myFavoriteOnlineShopsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        String login = userPreferences.getString("user_login", "");
                        if (login.equals("")) {
                            showLoginDialog(getString(R.string.my_favorites_online_shop),
                                    getString(R.string.login_request_for_my_favorites_online_shops),
                                    "my_favorites_online_shop", null);
                        } else {
                            Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                            // The extra sent here is a different string from the login dialog key
                            // above, and it is passed exactly as written.
                            intent.putExtra("extra", "my_favories_onlie_shops");
                            startActivityForResult(intent, activityRequestCode);
                        }
                    } else {
                        showTimeoutDialog();
                    }

                }
            });
            myAccountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        String login = userPreferences.getString("user_login", "");
                        if (login.equals("")) {
                            showLoginDialog(getString(R.string.my_account),
                                    getString(R.string.login_request_for_my_account),
                                    "my_account", null);
                        } else {
                            Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                            intent.putExtra("extra", "my_account");
                            startActivityForResult(intent, activityRequestCode);
                        }
                    } else {
                        showTimeoutDialog();
                    }

                }
            });

            settingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Settings opens without the network and login checks the other entries use.
                    Intent intent = new Intent(ViewListActivityNew.this, DashboardActivity.class);
                    intent.putExtra("extra", "settings");
                    startActivityForResult(intent, activityRequestCode);
                }
            });

            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // The shared text is the app text and the app link joined by a newline.
                        String sharedText = getString(R.string.shared_app_text) + "\n" + getString(R.string.app_link);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        // A chooser lets the user pick the target app on every share rather than
                        // using a saved default.
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
                    } else {
                        showTimeoutDialog();
                    }

                }
            });

            categoryNames = new ArrayList<>();


            countryFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing until the country list has arrived, since the dialog and the
                    // flag lookup index into countryIds.
                    if (countryIds == null || countryIds.size() == 0) {
                        return;
                    }
                    View contentView = getLayoutInflater().inflate(R.layout.dialog_choose_country, null);
                    LinearLayout allCountries = contentView.findViewById(R.id.all_countries);
                    TextView title = contentView.findViewById(R.id.title);
                    ListView countryLst = contentView.findViewById(R.id.countries);

                    final Dialog countriesDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
                    countriesDialog.setContentView(contentView);
                    countriesDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


                    countryLst.setAdapter(new CountryAdapter(ViewListActivityNew.this, countryIds, countryNames, countryCodes));
                    countriesDialog.show();

                    // Only this dialog hides the title and shows the all-countries row.
                    title.setVisibility(View.GONE);
                    allCountries.setVisibility(View.VISIBLE);

                    countryLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            countrySelection = "country_selected_only";
                            // The flag's tag holds the name of the country now selected.
                            countryFlag.setTag(countryNames.get(position));
                            // Each country id needs a drawable named f<id>. For example, id 12
                            // gives "@drawable/f12". getIdentifier returns 0 when no such drawable
                            // exists.
                            String drawableLocalityName = "@drawable/f" + String.valueOf(countryIds.get(position));
                            int drawableResourceId = getResources().getIdentifier(drawableLocalityName, null, getPackageName());
                            countryFlag.setImageDrawable(ContextCompat.getDrawable(ViewListActivityNew.this, drawableResourceId));
                            localityView.setText(getString(R.string.everywhere));
                            localityIcon.setImageResource(R.mipmap.ic_near_me_off);
                            localityView.setSingleLine();
                            localityView.setEllipsize(TextUtils.TruncateAt.MARQUEE); // Set the ellipsize mode to marquee
                            localityView.setMarqueeRepeatLimit(-1); // Repeat the marquee indefinitely
                            localityView.setSelected(true); // Set the marquee to start automatically

                            // A country change always drops back to "everywhere" and starts the
                            // lists over from page 0.
                            currentFilter = "everywhere";
                            resetListState();
                            applyLocationFilter("everywhere", 0d, 0d, true);
                            countriesDialog.dismiss();
                        }
                    });

                    allCountries.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            countrySelection = "all_countries";
                            // With all countries chosen, the tag falls back to the user's own
                            // country name from preferences, and the globe replaces the flag.
                            countryFlag.setTag(userPreferences.getString("user_country_name", ""));
                            countryFlag.setImageDrawable(ContextCompat.getDrawable(ViewListActivityNew.this, R.drawable.globe));
                            localityView.setText(getString(R.string.everywhere));
                            localityIcon.setImageResource(R.mipmap.ic_near_me_off);
                            localityView.setSingleLine();
                            localityView.setEllipsize(TextUtils.TruncateAt.MARQUEE); // Set the ellipsize mode to marquee
                            localityView.setMarqueeRepeatLimit(-1); // Repeat the marquee indefinitely
                            localityView.setSelected(true); // Set the marquee to start automatically

                            currentFilter = "everywhere";
                            resetListState();
                            applyLocationFilter("everywhere", 0d, 0d, true);
                            countriesDialog.dismiss();
                        }
                    });
                }
            });

            localityIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing until the country list has arrived, since the around-me path
                    // may need to offer a country choice.
                    if (countryIds == null || countryIds.size() == 0) {
                        return;
                    }
                    PopupMenu popup = new PopupMenu(ViewListActivityNew.this, v);
                    popup.getMenuInflater().inflate(R.menu.locality_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            int id = item.getItemId();
                            if (id == R.id.around_me) {
                                // Picking the mode already shown does nothing, so no reload
                                // starts. The check compares the displayed text with the string
                                // resource.
                                if (localityView.getText().toString().equals(getString(R.string.around_me))) {
                                    return true;
                                }
                                if (checkPlayServices()) {
                                    // The runtime permission check runs only on API 24 and above.
                                    // On lower levels the code goes straight to the GPS provider
                                    // check in the else-if.
                                    if (Build.VERSION.SDK_INT > 23) {
                                        if (ContextCompat.checkSelfPermission(ViewListActivityNew.this,
                                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                            // This tap ends after asking for permission. The
                                            // location request is not started from here.
                                            requestLocationPermission();
                                            return true;
                                        }
                                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                            // countrySelection must already hold a value here; the
                                            // country dialog handlers set it. "all_countries"
                                            // means no single country is chosen, so the user picks
                                            // one before location is requested.
                                            if (countrySelection.equals("all_countries")) {
                                                View contentView = getLayoutInflater().inflate(R.layout.dialog_choose_country, null);
                                                ListView countryLst = contentView.findViewById(R.id.countries);

                                                final Dialog countriesDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
                                                countriesDialog.setContentView(contentView);
                                                countriesDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                // Neither an outside touch nor back closes this
                                                // dialog, so the flow only continues once a country
                                                // is picked.
                                                countriesDialog.setCanceledOnTouchOutside(false);
                                                countriesDialog.setCancelable(false);

                                                countryLst.setAdapter(new CountryAdapter(ViewListActivityNew.this, countryIds, countryNames, countryCodes));
                                                countriesDialog.show();

                                                countryLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                                        countriesDialog.dismiss();
                                                        // Picking a country here also leaves all-countries
                                                        // mode and shows that country's flag before location
                                                        // is requested.
                                                        countrySelection = "country_selected_only";
                                                        countryFlag.setTag(countryNames.get(position));
                                                        String drawableLocalityName = "@drawable/f" + String.valueOf(countryIds.get(position));
                                                        int drawableResourceId = getResources().getIdentifier(drawableLocalityName, null, getPackageName());
                                                        countryFlag.setImageDrawable(ContextCompat.getDrawable(ViewListActivityNew.this, drawableResourceId));
                                                        requestLocation();
                                                    }
                                                });

                                                return true;
                                            }
                                            requestLocation();
                                            return true;
                                        }
                                    } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        if (countrySelection.equals("all_countries")) {
                                            View contentView = getLayoutInflater().inflate(R.layout.dialog_choose_country, null);
                                            ListView countryLst = contentView.findViewById(R.id.countries);

                                            final Dialog countriesDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
                                            countriesDialog.setContentView(contentView);
                                            countriesDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            countriesDialog.setCanceledOnTouchOutside(false);

                                            countryLst.setAdapter(new CountryAdapter(ViewListActivityNew.this, countryIds, countryNames, countryCodes));
                                            countriesDialog.show();

                                            countryLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                                    countriesDialog.dismiss();
                                                    countryFlag.setTag(countryNames.get(position));
                                                    requestLocation();
                                                }
                                            });

                                            return true;
                                        }
                                        requestLocation();
                                        return true;
                                    }
                                    // GPS is switched off
                                    showEnableGpsDialog();
                                } else {
                                    Toast.makeText(ViewListActivityNew.this,
                                            getString(R.string.need_playservice_to_use_functionality),
                                            Toast.LENGTH_SHORT).show();
                                }
                                return true;
                            } else if (id == R.id.everywhere) {
                                // Choosing "everywhere" while it is already shown does nothing, so
                                // no reload starts.
                                if (localityView.getText().toString().equals(getString(R.string.everywhere))) {
                                    return true;
                                }
                                localityView.setText(getString(R.string.everywhere));
                                localityIcon.setImageResource(R.mipmap.ic_near_me_off);

                                // Resets paging for every list, but only the event, place and
                                // opportunity ready flags. The online shop and small ad spinners
                                // keep theirs, so their next user selection still reloads.
                                elementsLoaded = false;
                                eventSpinnerReady = false;
                                placeSpinnerReady = false;
                                opportunitySpinnerReady = false;
                                advertisingSpotPage = 0;
                                eventPage = 0;
                                placePage = 0;
                                opportunityPage = 0;
                                onlineShopPage = 0;
                                productPage = 0;
                                talvaTecPage = 0;
                                advertisingSpotsEnd = false;
                                eventsEnd = false;
                                placesEnd = false;
                                opportunitiesEnd = false;
                                onlineShopsEnd = false;
                                productsEnd = false;
                                smallAdsEnd = false;

                                currentFilter = "everywhere";
                                applyLocationFilter("everywhere", 0d, 0d, false);
                                return true;
                            }
                            return false;
                        }
                    });

                    // PopupMenu alone does not draw item icons. Wrapping its menu in
                    // MenuPopupHelper with setForceShowIcon shows them. The cast holds because a
                    // PopupMenu's menu is a MenuBuilder. The helper shows the menu instead of
                    // popup.show().
                    MenuPopupHelper menuHelper = new MenuPopupHelper(ViewListActivityNew.this, (MenuBuilder) popup.getMenu(), v);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();
                }
            });

            eventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // The first selection comes from the initial layout, not from the user
                    if (!eventSpinnerReady) {
                        eventSpinnerReady = true;
                        return;
                    }
                    // Posted so the refresh indicator shows even when the selection arrives before
                    // the layout has been drawn. Page and end flag are reset inside, so the reload
                    // starts at page 0.
                    eventRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            eventRefresh.setRefreshing(true);
                            eventPage = 0;
                            eventsEnd = false;
                            if (currentFilter.equals("everywhere")) {
                                loadEvents("everywhere", 0d, 0d, true);
                            } else if (currentFilter.equals("by_location")) {
                                loadEvents("by_location", latitude, longitude, true);
                            }
                        }
                    });
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            talvaTecTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Same pattern as the event spinner. The first callback is swallowed; later
                    // ones reload small ads from page 0.
                    if (!talvaTecSpinnerReady) {
                        talvaTecSpinnerReady = true;
                        return;
                    }
                    talvaTecRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            talvaTecRefresh.setRefreshing(true);
                            talvaTecPage = 0;
                            smallAdsEnd = false;
                            loadSmallAds(true);
                        }
                    });

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            locationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // The first callback is swallowed. After that, places reload from page 0 using
                    // the current filter.
                    if (!placeSpinnerReady) {
                        placeSpinnerReady = true;
                        return;
                    }
                    placeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            placeRefresh.setRefreshing(true);
                            placePage = 0;
                            placesEnd = false;
                            if (currentFilter.equals("everywhere")) {
                                loadPlaces("everywhere", 0d, 0d, true);
                            } else if (currentFilter.equals("by_location")) {
                                loadPlaces("by_location", latitude, longitude, true);
                            }
                        }
                    });
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            opportunityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // The first callback is swallowed. After that, opportunities reload from page
                    // 0 using the current filter.
                    if (!opportunitySpinnerReady) {
                        opportunitySpinnerReady = true;
                        return;
                    }
                    opportunityRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            opportunityRefresh.setRefreshing(true);
                            opportunityPage = 0;
                            opportunitiesEnd = false;
                            if (currentFilter.equals("everywhere")) {
                                loadOpportunities("everywhere", 0d, 0d, true);
                            } else if (currentFilter.equals("by_location")) {
                                loadOpportunities("by_location", latitude, longitude, true);
                            }
                        }
                    });

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            onlineShopTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // The first callback is swallowed. After that, online shops reload from page
                    // 0, with no location arguments.
                    if (!onlineShopSpinnerReady) {
                        onlineShopSpinnerReady = true;
                        return;
                    }
                    onlineShopRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            onlineShopRefresh.setRefreshing(true);
                            onlineShopPage = 0;
                            onlineShopsEnd = false;
                            loadOnlineShops(true);
                        }
                    });

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            advertisingSpotEmptyView = findViewById(R.id.advertising_spot_empty_view);

            eventEmptyView = findViewById(R.id.event_empty_view);

            placeEmptyView = findViewById(R.id.place_empty_view);

            opportunityEmptyView = findViewById(R.id.opportunity_empty_view);

            onlineShopEmptyView = findViewById(R.id.online_shop_empty_view);

            onlineProductEmptyView = findViewById(R.id.online_product_empty_view);

            talvaTecEmptyView = findViewById(R.id.small_ad_empty_view);

            advertisingSpots = new ArrayList<>();
            // Both advertising adapters wrap the same list object. A change to advertisingSpots
            // therefore shows in the horizontal row and in the grid, and both views page through
            // the same advertisingSpotPage and advertisingSpotsEnd. The cast holds because the
            // field was just given an ArrayList.
            horizontalAdvertisingAdapter = new SpotAdapter2(ViewListActivityNew.this, (ArrayList<Advertisement>) advertisingSpots);

            advertisingSpotAdapter = new SpotAdapter(ViewListActivityNew.this, advertisingSpots);

            events = new ArrayList<>();
            eventAdapter = new EventAdapter(ViewListActivityNew.this, (ArrayList<EventItem>) events);

            places = new ArrayList<>();
            placeAdapter = new PlaceAdapter2(ViewListActivityNew.this, (ArrayList<PlaceItem>) places);

            opportunities = new ArrayList<>();
            opportunityAdapter = new OpportunityAdapter2(ViewListActivityNew.this, (ArrayList<OpportunityItem>) opportunities);

            onlineShops = new ArrayList<>();
            onlineShopAdapter = new ShopItemAdapter(ViewListActivityNew.this, (ArrayList<OnlineShopItem>) onlineShops);

            products = new ArrayList<>();
            // horizontalProductAdapter and productAdapter share one products list, and with it
            // productPage and productsEnd. Scrolling either the horizontal row or the grid
            // advances the same paging.
            horizontalProductAdapter = new ProductAdapter(ViewListActivityNew.this, (ArrayList<Product>) products);
            productAdapter = new ProductGridAdapter(ViewListActivityNew.this, products);

            smallAds = new ArrayList<>();
            talvaTecAdapter = new TalvaTecListAdapter(ViewListActivityNew.this, (ArrayList<SmallAd>) smallAds);
            horizontalAdvertisingArea = findViewById(R.id.horizontal_advertising_area);
            horizontalAdvertisingRecycler = findViewById(R.id.horiz_advertising_recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            horizontalAdvertisingRecycler.setLayoutManager(linearLayoutManager);
            horizontalMoreAdvertisingLoading = findViewById(R.id.horizontal_more_advertising_loading);
            horizontalAdvertisingRecycler.setAdapter(horizontalAdvertisingAdapter);
            horizontalAdvertisingRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        // NO_POSITION means no item is laid out, for example an empty list.
                        // Returning here avoids indexing into the list.
                        if (firstVisible == RecyclerView.NO_POSITION) return;

                        // Track the first visible item
                        int[] position = new int[1];
                        // A one-element array because the timer's anonymous class can only capture
                        // effectively final locals but still has to advance the index.
                        position[0] = firstVisible;
                        // The adapter position indexes straight into advertisingSpots, so the
                        // adapter must show this same list in the same order.
                        sendElementSeen(advertisingSpots.get(position[0]).getId(), "advertisment_spot");

                        // Report the next visible item after a delay of 4 seconds
                        new CountDownTimer(4000, 1000) {  // 4 seconds
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Check if there are more items to send
                                position[0]++;
                                // onFinish runs once per timer, so each idle state reports at most
                                // two items: firstVisible at once and firstVisible + 1 after 4 s.
                                // For example, if items 3 to 6 are visible, 3 is reported now, 4
                                // after 4 s, and 5 and 6 not at all. lastVisible is the value
                                // captured when scrolling stopped, not the one at the end of the
                                // timer.
                                if (position[0] <= lastVisible) {
                                    // Send the next item
                                    sendElementSeen(advertisingSpots.get(position[0]).getId(), "advertisment_spot");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    // canScrollHorizontally(1) is false at the right-hand end, and also whenever
                    // the items do not fill the width. RecyclerView also calls onScrolled after a
                    // layout pass, so a short or empty row asks for the next page without the user
                    // scrolling. Once advertisingSpotsEnd is true, this stops until a refresh
                    // resets it.
                    if (!horizontalAdvertisingRecycler.canScrollHorizontally(1) && !advertisingSpotsEnd && !contentLoading) {

                        // contentLoading is set before the request starts, so further onScrolled
                        // calls at the end of the row cannot start a second page load. This one
                        // flag is shared by every list in the activity, so while any list is
                        // loading a page, none of the others will page.
                        contentLoading = true;
                        horizontalMoreAdvertisingLoading.setVisibility(View.VISIBLE);
                        if (currentFilter.equals("everywhere")) {
                            loadAdvertisementSpots("everywhere", 0d, 0d);
                        } else if (currentFilter.equals("by_location")) {
                            loadAdvertisementSpots("by_location", latitude, longitude);
                        }
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            horizontalAdvertisingRecycler.setNestedScrollingEnabled(true);
            setAdvertisementClicks(horizontalAdvertisingRecycler, R.layout.horizontal_advertisment_spot_item);

            horizontalProductArea = findViewById(R.id.horizontal_product_area);
            horizontalProductRecycler = findViewById(R.id.horiz_product_recycler_view);
            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            horizontalProductRecycler.setLayoutManager(linearLayoutManager1);
            horizontalMoreProductLoading = findViewById(R.id.horizontal_more_product_loading);
            horizontalProductRecycler.setAdapter(horizontalProductAdapter);
            horizontalProductRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (firstVisible == RecyclerView.NO_POSITION) return;

                        // Track the first visible item
                        int[] position = new int[1];
                        position[0] = firstVisible;
                        sendElementSeen(products.get(position[0]).getId(), "product");

                        // Report the next visible item after a delay of 4 seconds
                        new CountDownTimer(4000, 1000) {  // 4 seconds
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Check if there are more items to send
                                position[0]++;
                                if (position[0] <= lastVisible) {
                                    // Send the next item
                                    sendElementSeen(products.get(position[0]).getId(), "product");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!horizontalProductRecycler.canScrollHorizontally(1) && !productsEnd && !contentLoading) {

                        contentLoading = true;
                        horizontalMoreProductLoading.setVisibility(View.VISIBLE);

                        // Same call as the product grid's scroll-to-load and refresh. Whichever
                        // view reaches its end first loads the next product page for both.
                        loadOnlineProducts();
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            horizontalProductRecycler.setNestedScrollingEnabled(true);
            setProductClicks(horizontalProductRecycler, R.layout.horizontal_online_product_item);

            advertisingSpotRecycler = findViewById(R.id.advertisement_spot_recycler_view);
            // Spacing is built with 2 to pair with the two-column GridLayoutManager set below. The
            // single-column lists pass 1.
            advertisingSpotRecycler.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2), 2));
            moreAdvertisingSpotLoading = findViewById(R.id.more_advertisement_spot_loading);
            advertisingSpotRecycler.setLayoutManager(new GridLayoutManager(this, 2));
            advertisingSpotRecycler.setAdapter(advertisingSpotAdapter);
            advertisingSpotRefresh = findViewById(R.id.refresh_advertising_spot_list);
            // Configure the refreshing colors
            advertisingSpotRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorGreen),
                    getResources().getColor(R.color.colorBlue),
                    getResources().getColor(R.color.colorRed),
                    getResources().getColor(R.color.colorRedVin),
                    getResources().getColor(R.color.colorYellow));

            advertisingSpotRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Page and end flag are reset before loading, so the refresh starts at the
                    // first page rather than appending after the last one.
                    advertisingSpotPage = 0;
                    advertisingSpotsEnd = false;
                    advertisingSpotRefresh.setRefreshing(true);
                    if (currentFilter.equals("everywhere")) {
                        loadAdvertisementSpots("everywhere", 0d, 0d);
                    } else if (currentFilter.equals("by_location")) {
                        loadAdvertisementSpots("by_location", latitude, longitude);
                    }
                }
            });
            advertisingSpotRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The cast must match the layout manager set on this recycler.
                        // GridLayoutManager extends LinearLayoutManager, so both expose the
                        // visible-position methods used here.
                        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (firstVisible == RecyclerView.NO_POSITION) return;

                        // Track the first visible item
                        int[] position = new int[1];
                        // Tracking works as in the horizontal row: the first visible spot is
                        // reported now and the next one after 4 s. The index goes into the same
                        // advertisingSpots list.
                        position[0] = firstVisible;
                        sendElementSeen(advertisingSpots.get(position[0]).getId(), "advertisment_spot");

                        // Report the next visible item after a delay of 4 seconds
                        new CountDownTimer(4000, 1000) {  // 4 seconds
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Check if there are more items to send
                                position[0]++;
                                if (position[0] <= lastVisible) {
                                    // Send the next item
                                    sendElementSeen(advertisingSpots.get(position[0]).getId(), "advertisment_spot");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    // Same end-of-list rule as the horizontal row, applied vertically. This grid
                    // shares advertisingSpotPage and advertisingSpotsEnd with that row.
                    if (!advertisingSpotRecycler.canScrollVertically(1) && !advertisingSpotsEnd && !contentLoading) {

                        contentLoading = true;
                        moreAdvertisingSpotLoading.setVisibility(View.VISIBLE);
                        if (currentFilter.equals("everywhere")) {
                            loadAdvertisementSpots("everywhere", 0d, 0d);
                        } else if (currentFilter.equals("by_location")) {
                            loadAdvertisementSpots("by_location", latitude, longitude);
                        }
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            advertisingSpotRecycler.setNestedScrollingEnabled(true);
            setAdClickListener(advertisingSpotRecycler, R.layout.grid_viewlist_advertisment_spot_item);

            eventRecycler = findViewById(R.id.event_recycler_view);
            eventRecycler.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2), 1));
            moreEventLoading = findViewById(R.id.more_event_loading);
            eventRecycler.setLayoutManager(new LinearLayoutManager(this));
            eventRecycler.setAdapter(eventAdapter);
            eventRefresh = findViewById(R.id.refresh_event_list);
            // Configure the refreshing colors
            eventRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorGreen),
                    getResources().getColor(R.color.colorBlue),
                    getResources().getColor(R.color.colorRed),
                    getResources().getColor(R.color.colorRedVin),
                    getResources().getColor(R.color.colorYellow));

            eventRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    eventPage = 0;
                    eventsEnd = false;
                    eventRefresh.setRefreshing(true);
                    if (currentFilter.equals("everywhere")) {
                        loadEvents("everywhere", 0d, 0d, false);
                    } else if (currentFilter.equals("by_location")) {
                        loadEvents("by_location", latitude, longitude, false);
                    }

                }
            });
            eventRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (firstVisible == RecyclerView.NO_POSITION) return;

                        // Track the first visible item
                        int[] position = new int[1];
                        position[0] = firstVisible;
                        sendElementSeen(events.get(position[0]).getId(), "event");

                        // Report the next visible item after a delay of 4 seconds
                        new CountDownTimer(4000, 1000) {  // 4 seconds
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Check if there are more items to send
                                position[0]++;
                                if (position[0] <= lastVisible) {
                                    // Send the next item
                                    sendElementSeen(events.get(position[0]).getId(), "event");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    // canScrollVertically(1) is false at the bottom, and also when the items do
                    // not fill the height. A short list can therefore request its next page right
                    // after layout.
                    if (!eventRecycler.canScrollVertically(1) && !eventsEnd && !contentLoading) {

                        contentLoading = true;
                        moreEventLoading.setVisibility(View.VISIBLE);
                        if (currentFilter.equals("everywhere")) {
                            loadEvents("everywhere", 0d, 0d, false);
                        } else if (currentFilter.equals("by_location")) {
                            loadEvents("by_location", latitude, longitude, false);
                        }
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            eventRecycler.setNestedScrollingEnabled(true);
            setEventClicks(eventRecycler, R.layout.recycler_view_event_item);

            placeRecycler = findViewById(R.id.place_recycler_view);
            placeRecycler.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2), 1));
            morePlaceLoading = findViewById(R.id.more_place_loading);
            placeRecycler.setLayoutManager(new LinearLayoutManager(this));
            placeRecycler.setAdapter(placeAdapter);
            placeRefresh = findViewById(R.id.refresh_place_list);
            // Configure the refreshing colors
            placeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorGreen),
                    getResources().getColor(R.color.colorBlue),
                    getResources().getColor(R.color.colorRed),
                    getResources().getColor(R.color.colorRedVin),
                    getResources().getColor(R.color.colorYellow));

            placeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    placePage = 0;
                    placesEnd = false;
                    placeRefresh.setRefreshing(true);
                    if (currentFilter.equals("everywhere")) {
                        loadPlaces("everywhere", 0d, 0d, false);
                    } else if (currentFilter.equals("by_location")) {
                        loadPlaces("by_location", latitude, longitude, false);
                    }

                }
            });
            placeRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (firstVisible == RecyclerView.NO_POSITION) return;

                        // Track the first visible item
                        int[] position = new int[1];
                        position[0] = firstVisible;
                        sendElementSeen(places.get(position[0]).getId(), "location");

                        // Report the next visible item after a delay of 4 seconds
                        new CountDownTimer(4000, 1000) {  // 4 seconds
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Check if there are more items to send
                                position[0]++;
                                if (position[0] <= lastVisible) {
                                    // Send the next item
                                    sendElementSeen(places.get(position[0]).getId(), "location");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!placeRecycler.canScrollVertically(1) && !placesEnd && !contentLoading) {

                        contentLoading = true;
                        morePlaceLoading.setVisibility(View.VISIBLE);
                        if (currentFilter.equals("everywhere")) {
                            loadPlaces("everywhere", 0d, 0d, false);
                        } else if (currentFilter.equals("by_location")) {
                            loadPlaces("by_location", latitude, longitude, false);
                        }
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            placeRecycler.setNestedScrollingEnabled(true);
            setPlaceClicks(placeRecycler, R.layout.recycler_view_place_item);

            opportunityRecycler = findViewById(R.id.opportunity_recycler_view);
            opportunityRecycler.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length5), 1));
            moreOpportunityLoading = findViewById(R.id.more_opportunity_loading);
            opportunityRecycler.setLayoutManager(new LinearLayoutManager(this));
            opportunityRecycler.setAdapter(opportunityAdapter);
            opportunityRefresh = findViewById(R.id.refresh_opportunity_list);
            // Configure the refreshing colors
            opportunityRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorGreen),
                    getResources().getColor(R.color.colorBlue),
                    getResources().getColor(R.color.colorRed),
                    getResources().getColor(R.color.colorRedVin),
                    getResources().getColor(R.color.colorYellow));

            opportunityRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    opportunityPage = 0;
                    opportunitiesEnd = false;
                    opportunityRefresh.setRefreshing(true);
                    if (currentFilter.equals("everywhere")) {
                        loadOpportunities("everywhere", 0d, 0d, false);
                    } else if (currentFilter.equals("by_location")) {
                        loadOpportunities("by_location", latitude, longitude, false);
                    }

                }
            });
            opportunityRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (firstVisible == RecyclerView.NO_POSITION) return;

                        // Track the first visible item
                        int[] position = new int[1];
                        position[0] = firstVisible;
                        sendElementSeen(opportunities.get(position[0]).getId(), "opportunity");

                        // Report the next visible item after a delay of 4 seconds
                        new CountDownTimer(4000, 1000) {  // 4 seconds
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Check if there are more items to send
                                position[0]++;
                                if (position[0] <= lastVisible) {
                                    // Send the next item
                                    sendElementSeen(opportunities.get(position[0]).getId(), "opportunity");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!opportunityRecycler.canScrollVertically(1) && !opportunitiesEnd && !contentLoading) {

                        contentLoading = true;
                        moreOpportunityLoading.setVisibility(View.VISIBLE);
                        if (currentFilter.equals("everywhere")) {
                            loadOpportunities("everywhere", 0d, 0d, false);
                        } else if (currentFilter.equals("by_location")) {
                            loadOpportunities("by_location", latitude, longitude, false);
                        }
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            opportunityRecycler.setNestedScrollingEnabled(true);
            setOpportunityClicks(opportunityRecycler, R.layout.recycler_view_opportunity_item);

            onlineShopRecycler = findViewById(R.id.online_shop_recycler_view);
            onlineShopRecycler.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2), 2));
            moreOnlineShopLoading = findViewById(R.id.more_online_shop_loading);
            onlineShopRecycler.setLayoutManager(new GridLayoutManager(this, 2));
            onlineShopRecycler.setAdapter(onlineShopAdapter);
            onlineShopRefresh = findViewById(R.id.refresh_online_shop_list);
            // Configure the refreshing colors
            onlineShopRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorGreen),
                    getResources().getColor(R.color.colorBlue),
                    getResources().getColor(R.color.colorRed),
                    getResources().getColor(R.color.colorRedVin),
                    getResources().getColor(R.color.colorYellow));

            onlineShopRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onlineShopPage = 0;
                    onlineShopsEnd = false;
                    onlineShopRefresh.setRefreshing(true);
                    loadOnlineShops(false);
                }
            });
            onlineShopRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (firstVisible == RecyclerView.NO_POSITION) return;

                        // Track the first visible item
                        int[] position = new int[1];
                        position[0] = firstVisible;
                        sendElementSeen(onlineShops.get(position[0]).getId(), "online_shop");

                        // Report the next visible item after a delay of 4 seconds
                        new CountDownTimer(4000, 1000) {  // 4 seconds
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Check if there are more items to send
                                position[0]++;
                                if (position[0] <= lastVisible) {
                                    // Send the next item
                                    sendElementSeen(onlineShops.get(position[0]).getId(), "online_shop");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!onlineShopRecycler.canScrollVertically(1) && !onlineShopsEnd && !contentLoading) {

                        contentLoading = true;
                        moreOnlineShopLoading.setVisibility(View.VISIBLE);
                        // Online shops page without location arguments, so changing the locality
                        // filter does not change what is requested here.
                        loadOnlineShops(false);
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            onlineShopRecycler.setNestedScrollingEnabled(true);
            setShopClicks(onlineShopRecycler, R.layout.grid_viewlist_online_shop_item);


            onlineProductRecycler = findViewById(R.id.online_product_recycler_view);
            onlineProductRecycler.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2), 2));
            moreOnlineProductLoading = findViewById(R.id.more_online_product_loading);
            onlineProductRecycler.setLayoutManager(new GridLayoutManager(this, 2));
            onlineProductRecycler.setAdapter(productAdapter);
            productRefresh = findViewById(R.id.refresh_product_list);
            // Configure the refreshing colors
            productRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorGreen),
                    getResources().getColor(R.color.colorBlue),
                    getResources().getColor(R.color.colorRed),
                    getResources().getColor(R.color.colorRedVin),
                    getResources().getColor(R.color.colorYellow));

            productRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    productPage = 0;
                    productsEnd = false;
                    productRefresh.setRefreshing(true);
                    loadOnlineProducts();
                }
            });
            onlineProductRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (firstVisible == RecyclerView.NO_POSITION) return;

                        // Track the first visible item
                        int[] position = new int[1];
                        position[0] = firstVisible;
                        sendElementSeen(products.get(position[0]).getId(), "product");

                        // Report the next visible item after a delay of 4 seconds
                        new CountDownTimer(4000, 1000) {  // 4 seconds
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Check if there are more items to send
                                position[0]++;
                                if (position[0] <= lastVisible) {
                                    // Send the next item
                                    sendElementSeen(products.get(position[0]).getId(), "product");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!onlineProductRecycler.canScrollVertically(1) && !productsEnd && !contentLoading) {

                        contentLoading = true;
                        moreOnlineProductLoading.setVisibility(View.VISIBLE);
                        loadOnlineProducts();
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            onlineProductRecycler.setNestedScrollingEnabled(true);
            setOnlineProductClicks(onlineProductRecycler, R.layout.grid_viewlist_online_product_item);


            talvaTecRecycler = findViewById(R.id.small_ad_recycler_view);

            moreTalvaTecLoading = findViewById(R.id.more_small_ad_loading);
            talvaTecRecycler.setLayoutManager(new LinearLayoutManager(this));
            talvaTecRecycler.setAdapter(talvaTecAdapter);
            talvaTecRefresh = findViewById(R.id.refresh_small_ad_list);
            // Configure the refreshing colors
            talvaTecRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorGreen),
                    getResources().getColor(R.color.colorBlue),
                    getResources().getColor(R.color.colorRed),
                    getResources().getColor(R.color.colorRedVin),
                    getResources().getColor(R.color.colorYellow));

            talvaTecRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    talvaTecPage = 0;
                    smallAdsEnd = false;
                    talvaTecRefresh.setRefreshing(true);
                    loadSmallAds(false);
                }
            });
            talvaTecRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (firstVisible == RecyclerView.NO_POSITION) return;

                        // Track the first visible item
                        int[] position = new int[1];
                        position[0] = firstVisible;
                        sendElementSeen(smallAds.get(position[0]).getId(), "small_ad");

                        // Report the next visible item after a delay of 4 seconds
                        new CountDownTimer(4000, 1000) {  // 4 seconds
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Check if there are more items to send
                                position[0]++;
                                if (position[0] <= lastVisible) {
                                    // Send the next item
                                    sendElementSeen(smallAds.get(position[0]).getId(), "small_ad");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!talvaTecRecycler.canScrollVertically(1) && !smallAdsEnd && !contentLoading) {

                        contentLoading = true;
                        moreTalvaTecLoading.setVisibility(View.VISIBLE);
                        loadSmallAds(false);
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            talvaTecRecycler.setNestedScrollingEnabled(true);

            startTimeoutTimer();

            // On API 24 and above, both storage permissions must already be granted before
            // proceedWithStorageAccess runs directly; if either is missing, they are requested
            // first. Below API 24 it runs straight away.
            if (Build.VERSION.SDK_INT > 23
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                requestStoragePermissions();
            } else {
                proceedWithStorageAccess();
            }

            // Show the user's photo from internal storage, the images folder or the server
            String photoName = userPreferences.getString("user_photo", "");
            // The default picture is set first, so it shows while a local or remote image loads,
            // or if none is found. userPreferences, serverPreferences and imageLoader must be set
            // before this point.
            userPhoto.setImageResource(R.drawable.profil_vieg);
            // Lookup order: the app's private files first, then AppConfig.imagesDirectory, then
            // the server. The first place where the .jpg exists is used.
            if (!getFileStreamPath(photoName + ".jpg").exists()) {
                String imagesDirectory = AppConfig.imagesDirectory;
                if (!new File(imagesDirectory, photoName + ".jpg").exists()) {
                    // The remote address is the stored prefix followed directly by the file name,
                    // for example prefix + "me.jpg".
                    imageLoader.loadRemoteImage(serverPreferences.getString(getString(R.string.get_image_profil_), "") + photoName + ".jpg",
                            userPhoto);
                } else {
                    // The path here is joined with no separator, while the check above used new
                    // File(dir, name). Both name the same file only when imagesDirectory ends with
                    // a separator, for example "<dir>/" + "me" + ".jpg".
                    imageLoader.loadLocalImage("file://" + imagesDirectory + photoName + ".jpg", userPhoto);
                }
            } else {
                imageLoader.loadLocalImage("file://" + getFileStreamPath(photoName + ".jpg").getPath(), userPhoto);
            }
            // mkdirs returns false when the folders already exist, and the result is not needed.
            // They are created after the photo lookup, so on a first run that lookup finds no
            // local file and goes to the server.
            new File(AppConfig.appDirectory).mkdirs();
            new File(AppConfig.imagesDirectory).mkdirs();

            // The actions cover message and notification counts, plus events raised from ad and
            // small-ad screens, such as edits, deletions, comments, orders and login requests.
            IntentFilter filter = new IntentFilter();
            filter.addAction("number_message_broadcast_listener");
            filter.addAction("number_notification_broadcast_listener");
            filter.addAction("clear_number_notification_broadcast_listener");
            filter.addAction("ad_deleted");
            filter.addAction("ad_edited");
            filter.addAction("comment_ad");
            filter.addAction("signalize_ad");
            filter.addAction("order_product");
            filter.addAction("small_ad_phone_login");
            filter.addAction("small_ad_email_login");
            filter.addAction("small_ad_request_login_to_subscribe");
            filter.addAction("small_ad_request_login_to_comment");
            filter.addAction("small_ad_request_login_to_signalize");
            // Registered only once because of the initialized guard. notificationReceiver must be
            // assigned before this call.
            registerReceiver(notificationReceiver, filter);
            attachActivity(this);

            initialized = true;
        }
        // Runs on every start, after the one-time setup when there is one.
        super.onStart();
    }

}
