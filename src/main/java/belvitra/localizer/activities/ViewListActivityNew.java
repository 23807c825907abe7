package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.location.LocationRequest;
import de.hdodenhof.circleimageview.CircleImageView;
import belvitra.localizer.R;
import belvitra.localizer.fragments.fragments_small_ad.TalvaTecCommentsActivity;
import app.adapters.EventAdapter;
import app.adapters.OpportunityAdapter2;
import app.adapters.PlaceAdapter2;
import app.adapters.ProductAdapter;
import app.adapters.ProductGridAdapter;
import app.adapters.ShopItemAdapter;
import app.adapters.TalvaTecListAdapter;
import app.adapters.SpotAdapter;
import app.adapters.SpotAdapter2;
import com.google.android.gms.common.api.GoogleApiClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;
import com.google.android.gms.location.FusedLocationProviderClient;
import models.Advertisement;
import models.EventItem;
import models.OnlineShopItem;
import models.OpportunityItem;
import models.PlaceItem;
import models.Product;
import models.SmallAd;
import com.google.android.exoplayer2.ExoPlayer;
import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.app.ActionBar;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;
import app.adapters.CountryAdapter;
import java.io.File;
import org.json.JSONObject;
import com.google.android.material.snackbar.Snackbar;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.ViewGroup;
import com.google.android.gms.common.api.ResultCallback;
import me.leolin.shortcutbadger.ShortcutBadger;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;
import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;
import com.google.android.gms.location.LocationServices;
import java.util.Locale;
import android.content.IntentFilter;
import android.view.MenuItem;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.util.GridSpacingDecoration;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.IntentSender;
import android.view.MenuInflater;
import com.google.android.gms.common.api.Status;
import belvitra.localizer.services.UpdateNotificationsServiceWithJobService;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.MediaItem;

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

    /**
     * These flags are static, so their values are shared by every instance of this activity and
     * survive within the process after it finishes.
     */
    public static boolean horizontalAdvertisingSpotsReady;
    public static boolean horizontalProductsReady;
    public static boolean gridOnlineShopsReady;
    public static boolean gridAdvertisingSpotsReady;
    public static boolean isEventsLoaded;
    public static boolean descriptionLaidOut;
    public static boolean opportunitiesReady;
    public static boolean placesReady;
    SharedPreferences appPreferences;
    TextView countryName;
    SharedPreferences userPreferences;
    TextView newSmallAdsNumber;
    Thread loadingThread;
    private LinearLayout cardCountries;
    CircleImageView avatarImageView;
    TextView userNameText;
    NetworkChecker networkChecker;
    private Spinner opportunityTypeSpinner;
    private TextView notificationBadge;
    private Spinner eventTypeSpinner;
    private TextView messageCountText;
    LinearLayout horizontalAdvertisingLayout;
    private Spinner onlineShopTypeSpinner;
    TextView smallAdNumberView;
    ProgressBar horizontalAdvertisingProgress;
    private Spinner locationTypeSpinner;
    private Animation rotateForwardAnimation;
    private RecyclerView horizontalAdvertisingRecycler;
    ImageView headerImage;
    private Spinner talvaTecTypeSpinner;
    private Animation rotateBackwardAnimation;
    ProgressBar horizontalMoreAdvertisingLoading;
    List<Advertisement> advertisingSpots;
    ArrayList<String> categoryNames;
    LinearLayout horizontalProductsLayout;
    private RecyclerView horizontalProductRecycler;
    List<OpportunityItem> opportunities;
    private ProgressBar horizontalMoreProductLoading;
    List<SmallAd> smallAds;
    LinearLayout opportunitiesLayout;
    List<OnlineShopItem> onlineShopItems;
    SwipeRefreshLayout opportunityRefresh;
    List<PlaceItem> placeItems;
    List<Product> products;
    private LinearLayout dashboardPanel;
    ProgressBar moreOpportunityLoading;
    private LinearLayout dashboardOverlay;
    private ImageButton addButton;
    SwipeRefreshLayout advertisingSpotRefresh;
    ProgressBar moreAdvertisingSpotLoading;
    private RelativeLayout myLocationsLayout;
    private LinearLayout eventsLayout;
    private RelativeLayout myCalendarLayout;
    private ProgressBar eventProgress;
    private RelativeLayout myOpportunitiesLayout;
    SwipeRefreshLayout eventRefresh;
    private RelativeLayout mySubscriptionsLayout;
    private String[] permissions;
    private RelativeLayout myMessagesLayout;
    ProgressBar moreEventLoading;
    ImageUtils imageUtils;
    private RelativeLayout myNotesLayout;
    private LinearLayout onlineProductsLayout;
    private GoogleApiClient dialogCallbacks;
    private RelativeLayout myFavoriteLocationsLayout;
    private ProgressBar onlineProductProgress;
    private LocationRequest locationRequest;
    private RelativeLayout myOnlineShopsLayout;
    RecyclerView onlineProductRecycler;
    private LocationManager locationManager;
    private RelativeLayout myFavoriteOnlineShopsLayout;
    ProgressBar moreOnlineProductLoading;
    private LocationListener locationListener;
    private RelativeLayout myAccountLayout;
    private LinearLayout onlineShopsLayout;
    private RelativeLayout mySmallAdsLayout;
    private ProgressBar onlineShopProgress;
    private FusedLocationProviderClient locationClient;
    private ImageButton locationsButton;
    SwipeRefreshLayout onlineShopRefresh;
    RecyclerView onlineShopRecycler;
    CircleImageView countryFlag;
    private ImageButton eventsButton;
    ProgressBar moreOnlineShopLoading;
    private LinearLayout placesLayout;
    public NetworkRequests localCache;
    TextView totalEventsNumber;
    private ProgressBar placeProgress;
    private ImageButton opportunitiesButton;
    SwipeRefreshLayout placeRefresh;
    private RecyclerView placesList;
    TextView totalOpportunitiesNumber;
    ProgressBar morePlaceLoading;
    private ImageButton onlineShopsButton;
    private LinearLayout smallAdsLoadingLayout;
    TextView opportunityNumberView;
    TextView newOnlineShopsNumber;
    SwipeRefreshLayout smallAdRefresh;
    TextView smallAdEmptyView;
    TextView newProductsNumber;
    RecyclerView smallAdsList;
    TextView eventNumberView;
    private ImageButton advertisingButton;
    ProgressBar moreTalvaTecLoading;
    TextView newPlacesNumber;
    TextView newAdvertisingSpotsNumber;
    private LinearLayout expandableLayout;
    TextView placeNumberView;
    TextView totalAdvertisingSpotsNumber;
    private FrameLayout adFrameLayout;
    TextView newOpportunitiesNumber;
    private ImageButton placesButton;
    TextView placeEmptyView;
    TextView totalPlacesNumber;
    private LinearLayout localityLayout;
    ImageButton seeSmallAdsButton;
    private CardView cardLocalities;

    /**
     * Page counters start at 0. Reloads reset the matching counter to 0 before fetching again.
     */
    int advertisingPage = 0;
    int eventPage = 0;
    int onlineShopPage = 0;
    int onlineProductPage = 0;
    int smallAdPage = 0;
    boolean advertisingSpotsEnd = false;
    boolean eventAllLoaded = false;
    boolean opportunityAllLoaded = false;
    boolean onlineShopsEnd = false;
    boolean onlineProductsEnd = false;
    boolean placesEnd = false;
    boolean smallAdAllLoaded = false;
    private boolean isLoadingComments = false;
    private boolean isLoadingMessages = false;
    private boolean eventTypesLoading = false;
    private boolean isLoadingSignals = false;
    private boolean isLoadingReviews = false;
    private boolean isLoadingSubscriptions = false;
    private boolean isLoadingCategories = false;
    private boolean isLoadingRegions = false;
    private boolean elementsLoaded = false;
    boolean onlineShopAllLoaded = false;
    private boolean eventFilterReady = false;
    private boolean isAddEventClicked = false;
    private boolean isApplyEventFilterClicked = false;
    private boolean isCreateEventClicked = false;
    private boolean isEventClicked = false;
    private boolean isCancelClicked = false;
    String currentFilter = "";

    /**
     * 120000 ms is two minutes.
     */
    private int requestTimeoutMs = 120000;
    private boolean isAddMenuOpen = false;
    private final int requestCodeGallery = 201;
    private final int requestCodeCamera = 202;
    boolean contentLoading = false;
    private boolean dashboardHidden = false;
    private ArrayList<Integer> countryIds = null;
    private ArrayList<String> countryNames = null;
    private ArrayList<String> countryCodes = null;
    int currentUserId = 0;
    private String currentCityName = "";

    /**
     * Handles app broadcasts by action string. Each action updates a badge, reloads the small-ad
     * list, or opens a dialog or another screen.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Guards against a null context before any view is touched.
            if (context == null)
                return;

            if (intent.getAction().equals("number_notification_broadcast_listener")) {

                int count = intent.getIntExtra("number_of_notification", 0);

                // A zero count returns early, so the badge keeps whatever it showed before. It is
                // hidden only by the clear broadcast.
                if (count == 0)
                    return;

                // Counts above 99 are capped in the badge: 150 shows "99+", 42 shows "42".
                if (count > 99) {
                    notificationBadge.setText("99+");
                } else {
                    notificationBadge.setText("" + count);
                }

                notificationBadge.setVisibility(View.VISIBLE);

            } else if (intent.getAction().equals("number_message_broadcast_listener")) {

                int count = intent.getIntExtra("number_of_message", 0);

                // Same rule as the notification badge: a zero count is ignored and counts above 99
                // show "99+".
                if (count == 0)
                    return;

                if (count > 99) {
                    messageCountText.setText("99+");
                } else {

                    messageCountText.setText("" + count);
                }

                messageCountText.setVisibility(View.VISIBLE);

            } else if (intent.getAction().equals("clear_number_notification_broadcast_listener")) {

                notificationBadge.setVisibility(View.GONE);

            } else if (intent.getAction().equals("ad_edited")) {

                // Broadcasts reach every registered screen. This screen reacts only when
                // AppConfig.currentAddress names this activity's local class, so another screen's
                // actions are not handled twice.
                if (!AppConfig.currentAddress.equals(ViewListActivityNew.this.getLocalClassName()))
                    return;

                // A collapsed section is opened through its own button before the list reloads, so
                // the refreshed list is visible.
                if (expandableLayout.getVisibility() == View.GONE) {

                    seeSmallAdsButton.performClick();
                }

                // Posted so the refresh indicator is set from the view's message queue. The paging
                // state is reset first, so the reload starts again from the first page.
                smallAdRefresh.post(new Runnable() {

                    @Override
                    public void run() {

                        smallAdRefresh.setRefreshing(true);

                        smallAdPage = 0;
                        smallAdAllLoaded = false;

                        ViewListActivityNew.this.loadSmallAds(false);
                    }
                });

            } else if (intent.getAction().equals("ad_deleted")) {

                if (!AppConfig.currentAddress.equals(ViewListActivityNew.this.getLocalClassName()))
                    return;

                LayoutInflater inflaterDelete = getLayoutInflater();

                final View layoutDoneView = inflaterDelete.inflate(R.layout.delete_small_ad_dialog,
                        null);

                TextView deleteButton = (TextView) layoutDoneView
                        .findViewById(R.id.positive_button);

                TextView cancelButton = (TextView) layoutDoneView
                        .findViewById(R.id.negative_button);

                // MaterialDialogSheet dialogs are stretched to full width below, with height
                // wrapping the content.
                final Dialog dialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);

                dialog.setContentView(layoutDoneView);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.show();

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final RequestParams params = new RequestParams();

                        // Both values default to 0 when the preference or the extra is absent.
                        params.put("user_id", userPreferences.getInt("user_id", 0));
                        params.put("id", intent.getIntExtra("id", 0));

                        // Without a connection the request is not sent. The timeout dialog is
                        // shown and the delete dialog stays open.
                        if (networkChecker.isConnected()) {

                            dialog.dismiss();

                            LayoutInflater inflaterProgressDialog = getLayoutInflater();

                            final View layoutProgressDialog =
                                    inflaterProgressDialog.inflate(R.layout.progress_dialog, null);
                            final Dialog dialogProgress = new Dialog(ViewListActivityNew.this,
                                    R.style.MaterialDialogSheet);

                            dialogProgress.setContentView(layoutProgressDialog);
                            dialogProgress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT);
                            // The progress dialog cannot be dismissed by the user while the delete
                            // request runs. It is dismissed here when the response message is
                            // "success" or "failed", or when the request or its parsing fails.
                            dialogProgress.setCanceledOnTouchOutside(false);
                            dialogProgress.setCancelable(false);
                            dialogProgress.show();

                            // The timeout is armed before the request is sent, so the timeout
                            // dialog can appear if no response arrives in time.
                            startLoading();

                            String uploadImageUrl = appPreferences.getString(getString(R.string.delete_small_ad_), "");

                            // 120000 ms is two minutes, the same value as requestTimeoutMs.
                            NetworkRequests.postData(120000, uploadImageUrl, params,
                                    new JsonHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                                    // Stops the timeout thread and resets the request flags before
                                    // the isFinishing check. The shared state then stays
                                    // consistent even when the activity is closing and the UI work
                                    // below is skipped.
                                    loadingThread.interrupt();
                                    isRequestInProgress = false;
                                    responseReceived = true;

                                    if (isFinishing()){
                                        return;
                                    }

                                    String resultImage;
                                    try {
                                        // The response is read as a JSON array, and its first
                                        // object's "message" field decides the outcome.
                                        resultImage = response.getJSONObject(0).getString("message");


                                    if (resultImage.equals("success")){

                                        dialogProgress.dismiss();

                                        Toast.makeText(ViewListActivityNew.this,
                                                getString(R.string.ad_deleted),
                                                Toast.LENGTH_SHORT).show();

                                        // Same expand-then-reload sequence as the "ad_edited"
                                        // branch, run after the server confirms the delete.
                                        if (expandableLayout.getVisibility() == View.GONE) {

                                            seeSmallAdsButton.performClick();
                                        }

                                        smallAdRefresh.post(new Runnable() {

                                            @Override
                                            public void run() {

                                                smallAdRefresh.setRefreshing(true);

                                                smallAdPage = 0;
                                                smallAdAllLoaded = false;

                                                ViewListActivityNew.this.loadSmallAds(false);
                                            }
                                        });
                                        
                                    }else if (resultImage.equals("failed")){

                                        dialogProgress.dismiss();

                                        Toast.makeText(ViewListActivityNew.this,
                                                getString(R.string.error_image_loading),
                                                Toast.LENGTH_SHORT).show();

                                    }

                                    } catch (JSONException e) {
                                        dialogProgress.dismiss();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String message, Throwable error) {
                                    loadingThread.interrupt();
                                    isRequestInProgress = false;
                                    responseReceived = true;
                                    dialogProgress.dismiss();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                                    onFailure(statusCode, headers, (String) null, error);
                                }
                            });

                        } else {

                            showTimeoutDialog();
                        }
                    }
                });

                // Cancelling only closes the dialog; no request is sent.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            dialog.dismiss();
                    }
                });

            } else if (intent.getAction().equals("comment_ad")) {

                if (!AppConfig.currentAddress.equals(ViewListActivityNew.this.getLocalClassName()))
                    return;

                // Both sides default to 0, so a broadcast without author_id matches while
                // currentUserId is still 0. A match opens the comments screen directly. Any other
                // author gets a choice between a public comment and a private discussion.
                if (intent.getIntExtra("author_id", 0) == currentUserId) {

                    Intent commentIntent = new Intent(ViewListActivityNew.this, TalvaTecCommentsActivity.class);

                    commentIntent.putExtra("author_id",intent.getIntExtra("author_id",0));

                    commentIntent.putExtra("id", intent.getIntExtra("id",0));
                    commentIntent.putExtra("description", intent.getStringExtra("description"));

                    startActivity(commentIntent);

                } else {

                    LayoutInflater inflaterComment = getLayoutInflater();

                    final View layoutCommentDialogView = inflaterComment
                            .inflate(R.layout.dialog_comment, null);

                    TextView publicButton = (TextView) layoutCommentDialogView
                            .findViewById(R.id.public_comment);
                    TextView privateButton = (TextView) layoutCommentDialogView
                            .findViewById(R.id.private_discussion);

                    final Dialog dialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);

                    dialog.setContentView(layoutCommentDialogView);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.show();

                    publicButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();

                            Intent commentIntent = new Intent(ViewListActivityNew.this, TalvaTecCommentsActivity.class);


                            commentIntent.putExtra("author_id", intent.getIntExtra("author_id",0));
                            commentIntent.putExtra("id", intent.getIntExtra("id",0));
                            commentIntent.putExtra("description", intent.getStringExtra("description"));

                            startActivity(commentIntent);
                        }
                    });

                    privateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();

                            // The private discussion opens the messages screen with the contact's
                            // id and images taken from the broadcast.
                            Intent chatIntent = new Intent(ViewListActivityNew.this, MessagesActivity.class);

                            chatIntent.putExtra("contact_id", intent.getIntExtra("contact_id",0));
                            chatIntent.putExtra("contact_photo", intent.getStringExtra("contact_photo"));
                            chatIntent.putExtra("contact_avatar", intent.getStringExtra("contact_avatar"));

                            startActivity(chatIntent);
                        }
                    });
                }

            } else if (intent.getAction().equals("signalize_ad")) {

                if (!AppConfig.currentAddress.equals(ViewListActivityNew.this.getLocalClassName()))
                    return;

                Intent signalizeIntent = new Intent(ViewListActivityNew.this, SignalizeActivity.class);

                signalizeIntent.putExtra("id", intent.getIntExtra("id",0));
                // Tells the report screen that the id refers to a small ad.
                signalizeIntent.putExtra("category_of_element","small_ad");

                startActivity(signalizeIntent);

            } else if (intent.getAction().equals("order_product")) {

                if (!AppConfig.currentAddress.equals(ViewListActivityNew.this.getLocalClassName()))
                    return;

                    // Connectivity is checked before login, so an offline user sees the timeout
                    // dialog and never the login prompt.
                    if (!networkChecker.isConnected()) {

                        showTimeoutDialog();

                        return;
                    }

                // A non-empty stored login counts as signed in. Otherwise the login dialog
                // receives the "buy" action and the original broadcast intent.
                if (!userPreferences.getString("user_login","").equals("")){

                    showConfirmOrderDialog(intent);

                }else {

                    showLoginDialog(getString(R.string.buy),getString(R.string.login_request_for_buy),"buy",intent);

                }

            }else if (intent.getAction().equals("small_ad_phone_login")) {

                if (!AppConfig.currentAddress.equals(ViewListActivityNew.this.getLocalClassName()))
                    return;

                Intent phoneValidationIntent = new Intent(ViewListActivityNew.this, PhoneValidationActivity.class);

                phoneValidationIntent.putExtra("type","telephone");

                // Both validation screens are started with request code 0.
                startActivityForResult(phoneValidationIntent, 0);

            }else if (intent.getAction().equals("small_ad_email_login")) {

                if (!AppConfig.currentAddress.equals(ViewListActivityNew.this.getLocalClassName()))
                    return;

                Intent emailValidationIntent = new Intent(ViewListActivityNew.this, EmailValidationActivity.class);

                emailValidationIntent.putExtra("type","email");

                startActivityForResult(emailValidationIntent, 0);

            }else if (intent.getAction().equals("small_ad_request_login_to_subscribe")) {

                if (!AppConfig.currentAddress.equals(ViewListActivityNew.this.getLocalClassName()))
                    return;

                // Unlike the other login prompts, subscribing passes no intent.
                showLoginDialog(getString(R.string.subscribe),getString(R.string.login_request_for_subscribe),
                        "subscribe",null);

            }else if (intent.getAction().equals("small_ad_request_login_to_comment")) {

                if (!AppConfig.currentAddress.equals(ViewListActivityNew.this.getLocalClassName()))
                    return;

                showLoginDialog(getString(R.string.comment),getString(R.string.login_request_for_comment),
                        "comment",intent);

            }else if (intent.getAction().equals("small_ad_request_login_to_signalize")) {

                if (!AppConfig.currentAddress.equals(ViewListActivityNew.this.getLocalClassName()))
                    return;

                showLoginDialog(getString(R.string.signalize),getString(R.string.login_request_for_signalize),
                        "signalize",intent);

            }

        }
    };
    private boolean isAdFiltered = false;
    private int currentPage = 0;
    String selectedCountryCode = "";
    private double latitude = 0.0;
    private double longitude = 0.0;
    private boolean isLocating = false;
    private Location lastKnownLocation = null;
    private final int locationUpdateIntervalMs = 2000;
    private final int locationFastestIntervalMs = 2500;
    private Dialog progressDialog = null;
    SpotAdapter2 horizontalSpotAdapter = null;
    ProductAdapter horizontalProductAdapter = null;
    SpotAdapter spotAdapter = null;
    EventAdapter eventAdapter = null;
    PlaceAdapter2 placeAdapter = null;
    OpportunityAdapter2 opportunityAdapter = null;
    ShopItemAdapter onlineShopAdapter = null;
    ProductGridAdapter productGridAdapter = null;
    TalvaTecListAdapter smallAdAdapter = null;
    private int locationRequestCode = 100;
    private boolean isLocationRequested = false;
    private String countryFilter = "all_countries";
    private boolean isPermissionDenied = false;
    private boolean cancelRequested = false;
    private boolean isEventFilterChanged = false;
    private boolean isPlacesCheckAll = false;
    final int addEventRequestCode = 9762;
    final int addPlaceRequestCode = 2913;
    final int addOpportunityRequestCode = 3004;
    final int addOnlineShopRequestCode = 3005;
    final int addSmallAdRequestCode = 2433;
    final int conversationsRequestCode = 2238;
    private int alertActivityRequestCode = 7363;
    int activityRequestCode = 4;
    boolean isRequestInProgress = false;
    volatile boolean responseReceived = false;
    private int intentCode = 0;
    private final int onlineShopDetailsRequestCode = 212;
    private Dialog errorDialog = null;
    private boolean isDialogShowing = false;
    private boolean locationDialogShown = false;
    public ExoPlayer activitySupport = null;

    /**
     * Arms the request timeout only when no request is already pending, so a second call during a
     * request does nothing. A new thread is created on every call because a Java Thread can be
     * started only once. The timed-out and response flags are cleared so the new request starts
     * from a clean state.
     */
    final void startLoading() {
        if (!isRequestInProgress) {
            startTimeoutTimer();
            responseReceived = false;
            loadingThread.start();
            isRequestInProgress = true;
            activityClosed = false;
        }
    }

    /**
     * The clicked position indexes advertisingSpots directly, so that list must stay in the same
     * order and size as the adapter bound to the RecyclerView.
     */
    private void setAdClickListener(final RecyclerView recyclerView, int adapterCode) {

        ItemClickSupport.attach(recyclerView, adapterCode)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {

                        String title = advertisingSpots.get(position).getAdder();
                        int id = advertisingSpots.get(position).getId();
                        int categoryId = advertisingSpots.get(position).getIdOfPlaceAdder();
                        String imageName = advertisingSpots.get(position).getMainMedia();
                        String imageUrl = advertisingSpots.get(position).getVideoThumbnail();
                        String subtitle = advertisingSpots.get(position).getName();
                        String description = advertisingSpots.get(position).getType();
                        String link = advertisingSpots.get(position).getAdvertText();
                        String price = advertisingSpots.get(position).getMapIcon();
                        String date = advertisingSpots.get(position).getAlreadySeen();

                        imageName.contains(".");

                        showAdvertisingSpot(title, position, id,
                                categoryId, imageName, imageUrl, link,
                                description, subtitle, price, date);

                    }
                });
    }

    /**
     * The position indexes events, so that list must match the adapter's contents and order.
     */
    private void setEventClickListener(final RecyclerView recyclerView, int adapterCode) {

        ItemClickSupport.attach(recyclerView, adapterCode)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {

                        int eventId = events.get(position).getId();

                        openEventDetails(eventId,position);

                    }
                });
    }


    /**
     * Paging positions for the lists; requestLocation sets each back to 0 when the device's
     * country matches, so loading restarts from the first page.
     */
    int advertisementStartId = 0;
    int placePage = 0;
    int opportunityPage = 0;
    int placesOffset = 0;
    int productsOffset = 0;
    boolean placeAllLoaded = false;
    boolean productsDone = false;
    private boolean hasCategoryFilter = false;
    private boolean adPlaying = false;
    String locale = "";
    private boolean fabOpen = false;
    public static boolean onlineShopReady;
    public static boolean horizontalEventsReady;
    public static boolean horizontalPlacesReady;
    private LinearLayout horizontalAdvertisingArea;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;

    /**
     * Shows the add panel over a backdrop; tapping the backdrop hides it again. fabOpen must
     * follow the visibility because toggleAddLayout reads it to choose show or hide.
     */
    private void showRevealBackground(){
        CardView circularReveal = findViewById(R.id.add_layout);
        LinearLayout reveal = findViewById(R.id.riveal_bg);
        reveal.setVisibility(View.VISIBLE);
        circularReveal.setVisibility(View.VISIBLE);

        reveal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRevealBackground();
            }
        });
        fabOpen = true;
    }

    /**
     * Uses INVISIBLE rather than GONE, so both views keep their layout space while hidden.
     */
    final void hideRevealBackground(){
        CardView circularReveal = findViewById(R.id.add_layout);
        LinearLayout reveal = findViewById(R.id.riveal_bg);
        reveal.setVisibility(View.INVISIBLE);
        circularReveal.setVisibility(View.INVISIBLE);
        fabOpen = false;
    }

    /**
     * Also clears cancelRequested, so closing the search starts the next one uncancelled.
     */
    private void hideSearchLayout() {
        LinearLayout animateLayout = findViewById(R.id.search_layout);
        LinearLayout reveal = findViewById(R.id.riveal_search_bg);
        reveal.setVisibility(View.INVISIBLE);
        animateLayout.setVisibility(View.INVISIBLE);
        cancelRequested = false;
    }

    /**
     * Inside this method R is the RecyclerView parameter, not the resource class. The position
     * indexes opportunities, so the attached list must show that list in the same order or the
     * wrong id is opened.
     */
    private void setOpportunityClicks(RecyclerView recycler, int itemLayout) {
        ItemClickSupport.attach(recycler, itemLayout).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, int position, @NonNull View v) {
                int id = opportunities.get(position).getId();
                openOpportunityDetails(id, position);
            }
        });
    }

    /**
     * The position indexes onlineShopItems; the attached list must show that list in the same
     * order.
     */
    private void setShopClicks(RecyclerView recycler, int itemLayout) {
        ItemClickSupport.attach(recycler, itemLayout).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, int position, @NonNull View v) {
                int id = onlineShopItems.get(position).getId();
                openOnlineShopDetails(id, position);
            }
        });
    }

    /**
     * The position indexes places; the attached list must show that list in the same order.
     */
    private void setPlaceClicks(RecyclerView recycler, int itemLayout) {
        ItemClickSupport.attach(recycler, itemLayout).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, int position, @NonNull View v) {
                int id = places.get(position).getId();
                openLocationDetails(id, position);
            }
        });
    }

    /**
     * The position indexes products. The sixteen values are passed to openProductDetails by
     * position.
     */
    private void setProductClicks(RecyclerView recycler, int itemLayout) {
        ItemClickSupport.attach(recycler, itemLayout).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, int position, @NonNull View v) {
                int id = products.get(position).getId();
                int onlineShopId = products.get(position).getOnlineShopId();
                String onlineShopName = products.get(position).getOnlineShopName();
                String onlineShopImage = products.get(position).getOnlineShopImage();
                String name = products.get(position).getName();
                String description = products.get(position).getDescription();
                String image = products.get(position).getImage();
                String oldPrice = products.get(position).getOldPrice();
                String newPrice = products.get(position).getNewPrice();
                String currency = products.get(position).getCurrency();
                String telephone = products.get(position).getTelephone();
                String email = products.get(position).getEmail();
                String webSite = products.get(position).getWebSite();
                int authorId = products.get(position).getAuthorId();
                String authorName = products.get(position).getAuthorName();
                String authorPhoto = products.get(position).getAuthorPhoto();
                openProductDetails(id, onlineShopId, onlineShopName, onlineShopImage, name, description, image, oldPrice, newPrice, currency, telephone, email, webSite, authorId, authorName, authorPhoto);
            }
        });
    }

    /**
     * Same body as setProductClicks, also reading products; keep the two in step.
     */
    private void setOnlineProductClicks(RecyclerView recycler, int itemLayout) {
        ItemClickSupport.attach(recycler, itemLayout).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, int position, @NonNull View v) {
                int id = products.get(position).getId();
                int onlineShopId = products.get(position).getOnlineShopId();
                String onlineShopName = products.get(position).getOnlineShopName();
                String onlineShopImage = products.get(position).getOnlineShopImage();
                String name = products.get(position).getName();
                String description = products.get(position).getDescription();
                String image = products.get(position).getImage();
                String oldPrice = products.get(position).getOldPrice();
                String newPrice = products.get(position).getNewPrice();
                String currency = products.get(position).getCurrency();
                String telephone = products.get(position).getTelephone();
                String email = products.get(position).getEmail();
                String webSite = products.get(position).getWebSite();
                int authorId = products.get(position).getAuthorId();
                String authorName = products.get(position).getAuthorName();
                String authorPhoto = products.get(position).getAuthorPhoto();
                openProductDetails(id, onlineShopId, onlineShopName, onlineShopImage, name, description, image, oldPrice, newPrice, currency, telephone, email, webSite, authorId, authorName, authorPhoto);
            }
        });
    }
    /**
     * The position indexes advertisingSpots; the attached list must show that list in the same
     * order.
     */
    private void setAdvertisementClicks(RecyclerView recycler, final int itemLayout) {
        ItemClickSupport.attach(recycler, itemLayout).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, final int position, @NonNull View v) {
                String adder = advertisingSpots.get(position).getAdder();
                int id = advertisingSpots.get(position).getId();
                int idOfPlaceAdder = advertisingSpots.get(position).getIdOfPlaceAdder();
                String mainMedia = advertisingSpots.get(position).getMainMedia();
                String videoThumbnail = advertisingSpots.get(position).getVideoThumbnail();
                String name = advertisingSpots.get(position).getName();
                String type = advertisingSpots.get(position).getType();
                String advertText = advertisingSpots.get(position).getAdvertText();
                String mapIcon = advertisingSpots.get(position).getMapIcon();
                String alreadySeen = advertisingSpots.get(position).getAlreadySeen();

                mainMedia.contains(".");
                showAdvertisingSpot(adder, position, id, idOfPlaceAdder, mainMedia,videoThumbnail,advertText,type,name,mapIcon,alreadySeen);
            }
        });
    }

    /**
     * Builds the client with this activity as both listeners and creates locationRequest. It must
     * run before onConnected, which reads locationRequest.
     */
    private void setupLocationClient() {
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi(com.google.android.gms.location.LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        apiClient.connect();
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);

    }

    /**
     * Returns true only when the result code is 0. Both failure branches return false, and the
     * else branch also finishes the activity, so a caller must not go on with setup after false.
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            else {
                Toast.makeText(this, "This device doesn't support Play services, App will not work normally",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * fabOpen decides the direction, so it must match what is on screen.
     */
    private void toggleAddLayout() {

        if (fabOpen)
            hideRevealBackground();
        else
            showRevealBackground();

    }

    // Shows the "advertisment_spot" category and reveals its non-empty lists
    private void openCategory(String category) {
        // Any other category does nothing, and a null category throws NullPointerException. The
        // layouts are only ever made visible here, never hidden.
        if (category.equals("advertisment_spot")) {
            advertisingIcon.performClick();
            if (advertisingSpots.size() > 0) {
                horizontalAdvertisingArea.setVisibility(View.VISIBLE);
            }
            if (products.size() > 0) {
                horizontalProductArea.setVisibility(View.VISIBLE);
            }
        }
    }

    // Formats a "date time" value for display according to the current locale
    final String formatEventDate(String d){
        // "end_date_undefinite" is passed back unchanged. Any locale other than "fr" or "en" falls
        // through to "".
        if (!d.equals("end_date_undefinite")){
            // Expects a date part and a time part split by one space, with "-" inside the date and
            // ":" inside the time. Without a time part, date[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] date= d.split(" ");
            String[] date_d = date[0].split("-");
            String[] time = date[1].split(":");
            String[] months = getResources().getStringArray(R.array.months);
            if (locale.equals("fr")){
                // A month field of "03" reads months[2], so R.array.months needs twelve entries in
                // calendar order. A month of "00" gives index -1 and throws. French output puts
                // the day before the month name.
                return date_d[2]+"\n"+months[Integer.parseInt(date_d[1])-1]
                        +"  "+getString(R.string.at_for_time)+" "+time[0]+":"+ time[1];
            } else if (locale.equals("en")) {
                // Hour "14" with minutes "05" gives "2:05 pm". An hour below 12 keeps the
                // original text, so "09" gives "09:05 am". Noon gives "12:05 pm" and midnight
                // gives "12:05 am".
                int e = Integer.parseInt(time[0]);
                String ans;
                if (e >= 12){
                    ans = (e == 12 ? 12 : e-12)+":"+time[1]+" pm";
                }else {
                    ans = (e == 0 ? "12" : time[0])+":"+time[1]+" am";
                }
                return months[Integer.parseInt(date_d[1])-1] +"\n"+date_d[2]
                            +"  "+getString(R.string.at_for_time)+" "+ans;
            }
        } else {
            return "end_date_undefinite";
        }
        return "";
    }

    /**
     * Asks for fine location; the answer comes back to onRequestPermissionsResult under 2000.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2000);
    }

    private void showNoConnectionDialog() {
        Snackbar.make(snackbarContainer, getString(R.string.network_unavailable), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows a blocking dialog while a fix is fetched. isLocating starts false and becomes true
     * when the user cancels the dialog; once true, a late fix is ignored.
     */
    private void requestLocation() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.waiting_for_get_user_location));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        isLocating=false;
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isLocating=true;
            }
        });
        // The location calls below need either fine or coarse permission; with neither, the method
        // returns before any request is made.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        appSessionHelper.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new com.google.android.gms.tasks.CancellationToken() {
            @Override
            public com.google.android.gms.tasks.CancellationToken onCanceledRequested(com.google.android.gms.tasks.OnTokenCanceledListener listener) {
                return null;
            }

            @Override
            public boolean isCancellationRequested() {
                return false;
            }
        }).addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if(location != null){
                    lastKnownLocation = location;
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                    String countryF = ImageUtils.getCountryNameInFrench(ViewListActivityNew.this, latitude, longitude);
                    String country = ImageUtils.getCountryName2(ViewListActivityNew.this, latitude, longitude);
                    // Skips all work when the dialog was cancelled, so a late result never
                    // overwrites the screen.
                    if (!isLocating) {
                        // Matches if either the country code or the country name equals the flag's
                        // tag. The tag must be set, or toString throws NullPointerException.
                        if(countryFlag.getTag().toString().equals(countryF) || countryFlag.getTag().toString().equals(country) )
                        {
                            // Every flag and offset goes back to its initial value before
                            // resetListState and applyLocationFilter, so the filtered lists load
                            // from the start and are not marked finished from the last filter.
                            elementsLoaded = false;
                            eventFilterReady = false;
                            hasCategoryFilter = false;
                            adPlaying = false;

                            advertisementStartId = 0;
                            eventPage = 0;
                            placePage = 0;
                            opportunityPage = 0;
                            placesOffset = 0;
                            productsOffset = 0;
                            smallAdPage = 0;
                            advertisingSpotsEnd = false;
                            eventAllLoaded = false;
                            placeAllLoaded = false;
                            opportunityAllLoaded = false;
                            onlineShopAllLoaded = false;
                            productsDone = false;
                            smallAdAllLoaded = false;

                            currentFilter = "by_location";
                            progressDialog.dismiss();
                            localityView.setText(getString(R.string.around_me));
                            localityIcon.setImageResource(R.mipmap.ic_near_me);
                            localityView.setSingleLine();
                            localityView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            localityView.setMarqueeRepeatLimit(-1);
                            localityView.setSelected(true);

                            resetListState();
                            // Longitude goes before latitude here, the reverse of the getters
                            // above.
                            applyLocationFilter("by_location", longitude, latitude, true);
                        } else {
                            // On a country mismatch the content is hidden and the label reads
                            // everywhere, and no filter is applied.
                            localityView.setText(getString(R.string.everywhere));
                            localityIcon.setImageResource(R.mipmap.ic_near_me_off);
                            localityView.setSingleLine();
                            localityView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            localityView.setMarqueeRepeatLimit(-1);
                            localityView.setSelected(true);
                            horizontalAdvertisingArea.setVisibility(View.GONE);
                            progressDialog.dismiss();
                            Toast.makeText(ViewListActivityNew.this, getString(R.string.incorrect_location), Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    Toast.makeText(ViewListActivityNew.this, getString(R.string.location_error), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
        });
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location)
            {
                // Only a null fix is handled; non-null updates from this listener change nothing.
                if (location == null)
                {
                    Toast.makeText(ViewListActivityNew.this, getString(R.string.location_error), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
        // Checked again right before requestLocationUpdates, which needs the permission at the
        // call site.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // Asks the GPS provider for updates at least 10000 ms apart with no minimum distance.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListener);

    }

    /**
     * Reports to the server that this user has seen the small ads. A missing user_id is sent as 0,
     * and a missing endpoint preference gives an empty URL. Nothing is sent while offline, and
     * both the reply and any failure are ignored, so there is no retry.
     */
    public void setAdsSeen() {
        int userId = userPreferences.getInt("user_id", 0);
        final com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);

        if(networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_small_ads_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray res) {

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                }
            });
        }
    }

    /**
     * Same as setAdsSeen, for opportunities.
     */
    public void setOpportunitiesSeen() {
        int userId = userPreferences.getInt("user_id", 0);
        final com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);

        if(networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_opportunities_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray res) {

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                }
            });
        }
    }

    /**
     * Same as setAdsSeen, for advertisings.
     */
    public void setAdvertisingsSeen() {
        int userId = userPreferences.getInt("user_id", 0);
        final com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);

        if(networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_advertisings_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray res) {

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                }
            });
        }
    }

    /**
     * Same as setAdsSeen, for online shops.
     */
    public void setOnlineShopsSeen() {
        int userId = userPreferences.getInt("user_id", 0);
        final com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);

        if(networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_online_shops_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray res) {

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                }
            });
        }
    }

    /**
     * Same as setAdsSeen, for places.
     */
    public void setPlacesSeen() {
        int userId = userPreferences.getInt("user_id", 0);
        final com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);

        if(networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_places_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray res) {

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                }
            });
        }
    }

    /**
     * Same as setAdsSeen, for events.
     */
    public void setEventsSeen() {
        int userId = userPreferences.getInt("user_id", 0);
        final com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);

        if(networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_events_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray res) {

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                }
            });
        }
    }

    /**
     * Same as setAdsSeen, for products.
     */
    public void setProductsSeen() {
        int userId = userPreferences.getInt("user_id", 0);
        final com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);

        if(networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_products_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray res) {

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                }
            });
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Relies on locationRequest from setupLocationClient; if that has not run, the builder
        // receives null.
        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(this);
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
    }

    /**
     * Each list is emptied in place and keeps its object, so anything holding the same reference
     * sees it empty; replacing a list instead would leave holders with the old data. Every list
     * and adapter must already exist, or this throws NullPointerException.
     */
    public void clearLists() {
                categoryNames.clear();
                advertisingSpots.clear();
                horizontalSpotAdapter.notifyDataSetChanged();
                spotAdapter.notifyDataSetChanged();
                events.clear();
                eventAdapter.notifyDataSetChanged();
                places.clear();
                placeAdapter.notifyDataSetChanged();
                opportunities.clear();
                opportunityAdapter.notifyDataSetChanged();
                onlineShopItems.clear();
                onlineShopAdapter.notifyDataSetChanged();
                products.clear();
                productGridAdapter.notifyDataSetChanged();
                smallAds.clear();
                smallAdAdapter.notifyDataSetChanged();
    }

    /**
     * Marks one element as seen, sending the user id, the element id and the fixed category
     * "advertisment_spot". Nothing is sent while offline.
     */
    public void openShopOpportunity(final int id, int position) {
        int userId = userPreferences.getInt("user_id", 0);
        final com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);
        requestParams.put("id", id);
        requestParams.put("category_of_element", "advertisment_spot");
        if(networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray res) {
                    isFinishing();
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                }
            });
        }
    }


    /**
     * This static flag limits each global layout listener to acting once. The listeners are never
     * removed and fire on every layout pass, so without the flag the "view more" handling would
     * run again on each pass. It is shared by every instance of this activity, and it is cleared
     * on page change, on cancel and on open.
     */
    public static boolean isFilterApplied = false;
    ImageUtils imageLoader;
    boolean activityClosed = false;
    int retryCount = 0;
    private boolean countriesLoading = false;
    ProgressBar loadingBar;
    private ImageButton seeEventsButton;

    public void sendElementSeen(int elementId, String categoryOfElement) {
        // A missing user id is sent as 0. The response is ignored both on success and on failure,
        // so a lost call is never retried.
        int userId = userPreferences.getInt("user_id", 0);
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("id", elementId);
        params.put("category_of_element", categoryOfElement);
        // The endpoint comes from preferences and is empty if it was never stored. The timeout is
        // 120000 ms.
        NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_seen_), ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray ignored) {
                    }
                });
    }

    public void showAdvertisingSpot(final String targetType, final int position, final int elementId, final int targetId,
                                    final String images_names, final String icons_names, final String description,
                                    final String type, final String name, final String optional_form_icon_name, final String seen) {
        currentPage = 0;
        View advertView = getLayoutInflater().inflate(R.layout.advertising_spot_content_dialog, null);
        ViewPager imagesViewPager = advertView.findViewById(R.id.pager);
        TextView typeTextView = advertView.findViewById(R.id.type);
        TextView nameTextView = advertView.findViewById(R.id.name);
        CircleImageView mapIcon = advertView.findViewById(R.id.map_icon);
        LinearLayout slidePositionLayout = advertView.findViewById(R.id.slide_position);
        TextView open = advertView.findViewById(R.id.open);
        final TextView advertTextView = advertView.findViewById(R.id.advert_text);
        final View viewMoreTextView = advertView.findViewById(R.id.view_more_advertisment_text);
        // images_names is a "/"-separated list, and one dot is added per image only when there are
        // two or more. For example "a/b/c" gives three dots. With a single image the whole
        // description is shown here instead.
        if (images_names.split("/").length > 1) {
            slidePositionLayout.setVisibility(View.VISIBLE);
            for (int i=0; i<images_names.split("/").length; i++) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) getResources().
                        getDimension(R.dimen.length20), (int) getResources().getDimension(R.dimen.length20));
                ImageView imageView = new ImageView(ViewListActivityNew.this);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageResource(R.mipmap.ic_black_point);
                slidePositionLayout.addView(imageView);
            }
        } else {
            // A blank description hides the text view rather than showing an empty box.
            if (!description.trim().equals("")) {
                advertTextView.setVisibility(View.VISIBLE);
                advertTextView.setText(description);
                /*Check advert text size*/
                advertTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Once the flag is set, later layout passes return at once, so the
                                // line count is checked only on the first pass after the text is
                                // set.
                                if (isFilterApplied) {
                                    return;
                                }
                                // More than four laid-out lines shows the "view more" control. The
                                // content description doubles as its state, "collapsed" before
                                // expanding and "droped" after.
                                if (advertTextView.getLineCount() > 4) {
                                    viewMoreTextView.setVisibility(View.VISIBLE);
                                    viewMoreTextView.setContentDescription("collapsed");
                                    viewMoreTextView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (viewMoreTextView.getContentDescription().equals("collapsed")) {
                                                // Raising the max lines to the current line count
                                                // shows the whole text, and the control is then
                                                // hidden, so expanding works only once per text.
                                                advertTextView.setMaxLines(advertTextView.getLineCount());
                                                advertTextView.setText(advertTextView.getText().toString());
                                                viewMoreTextView.setBackgroundResource(R.drawable.view_less_gradient);
                                                viewMoreTextView.setVisibility(View.GONE);
                                                viewMoreTextView.setContentDescription("droped");
                                            } else if (viewMoreTextView.getContentDescription().equals("droped")) {
                                            }
                                        }
                                    });
                                }
                                isFilterApplied = true;
                            }
                        });
            } else {
                advertTextView.setVisibility(View.GONE);
            }
        }
        imagesViewPager.setAdapter(new AdPagerAdapter(ViewListActivityNew.this, type, name,images_names,icons_names, description));
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // When dragging backwards the pager reports the lower page index, so it is bumped
                // by one to keep currentPage on the page being left. For example, with currentPage
                // 2 and a drag toward page 1, i is 1 and currentPage stays 2, so the old dot can
                // still be reset afterwards.
                if (i < ViewListActivityNew.this.currentPage) { i++; }
                ViewListActivityNew.this.currentPage = i;
            }

            @Override
            public void onPageSelected(int position) {
                // The flag is cleared before the new listener is added, so that the text for this
                // page gets its own line-count check.
                isFilterApplied = false;
                ((ImageView)slidePositionLayout.getChildAt((ViewListActivityNew.this.currentPage)))
                        .setImageResource(R.mipmap.ic_black_point);
                ((ImageView)slidePositionLayout.getChildAt(position))
                        .setImageResource(R.mipmap.ic_white_point);
                ViewListActivityNew.this.currentPage = position;
                if (description.contains("#-/-#")) {
                    // The -1 limit keeps trailing empty segments, so each image position still has
                    // its own entry. For example "a#-/-##-/-#" splits into ["a", "", ""], three
                    // entries for three pages. An empty or blank segment hides the text view
                    // instead of showing nothing.
                    String d = description.split("#-/-#", -1)[position];
                    if (!d.trim().equals("")) {
                        advertTextView.setVisibility(View.VISIBLE);
                        advertTextView.setText(d);
                                /*Check advert text size*/
                        advertTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (isFilterApplied) {
                                            return;
                                        }
                                        if (advertTextView.getLineCount() > 4) {
                                            viewMoreTextView.setVisibility(View.VISIBLE);
                                            viewMoreTextView.setContentDescription("collapsed");
                                            viewMoreTextView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (viewMoreTextView.getContentDescription().equals("collapsed")) {
                                                        advertTextView.setMaxLines(advertTextView.getLineCount());
                                                        advertTextView.setText(advertTextView.getText().toString());
                                                        viewMoreTextView.setBackgroundResource(R.drawable.view_less_gradient);
                                                        viewMoreTextView.setVisibility(View.GONE);
                                                        viewMoreTextView.setContentDescription("droped");
                                                    } else if (viewMoreTextView.getContentDescription().equals("droped")) {
                                                    }
                                                }
                                            });
                                        }
                                        isFilterApplied = true;
                                    }
                                });
                    } else {
                        advertTextView.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
        imagesViewPager.setOnPageChangeListener(onPageChangeListener);
        // Stepping to page 1 and back to 0 goes through the page-change listener, so the first
        // page's dot and description are set before the dialog opens. currentPage is reset after
        // each step to match the page now shown.
        imagesViewPager.setCurrentItem(1);
        currentPage = 1;
        imagesViewPager.setCurrentItem(0);
        currentPage = 0;
        progressDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        progressDialog.setContentView(advertView);
        progressDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        progressDialog.show();
        // Cancelling clears the layout flag for the next ad dialog and stops player if one
        // exists.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isFilterApplied = false;
                if (player != null) {
                    player.stop();
                }
            }
        });

        typeTextView.setText(type);
        nameTextView.setText(name);

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFilterApplied = false;
                progressDialog.dismiss();
                // "online_shop" opens shop details and every other target type opens location
                // details. position indexes advertisingSpots, so it has to match the list this ad
                // came from.
                if (targetType.equals("online_shop")) {
                    openOnlineShopDetails(targetId,
                            advertisingSpots.get(position).getId());
                } else {
                    openLocationDetails(targetId,
                            advertisingSpots.get(position).getId());
                }
            }
        });

        /*Set map icon*/
        if (targetType.equals("online_shop")) {
            // An empty icon name keeps the default marker. Otherwise a grey placeholder shows
            // first, then the icon is looked up in app-private files, then in the download
            // directory, and only then fetched from the URL base stored in preferences.
            if (optional_form_icon_name.trim().equals("")) {
                mapIcon.setImageResource(R.mipmap.ic_online_shops);
            } else {
                mapIcon.setImageResource(R.mipmap.ic_online_shops_gris);
                if (getFileStreamPath(optional_form_icon_name+".jpg").exists()) {
                    imageLoader.loadImage("file://"+getFileStreamPath(optional_form_icon_name+".jpg").getPath(), mapIcon);
                } else {
                    if (new File(AppConfig.DOWNLOAD_DIR_PATH, optional_form_icon_name + ".jpg").exists()) {
                        imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH +
                                optional_form_icon_name + ".jpg", mapIcon);
                    } else {
                        imageLoader.loadImageWithFallback(appPreferences.getString(
                                getString(R.string.get_image_online_shop_), "") +
                                optional_form_icon_name + ".jpg", mapIcon);
                    }
                }
            }
        } else {
            if (optional_form_icon_name.trim().equals("")) {
                mapIcon.setImageResource(R.mipmap.location_marker);
            } else {
                mapIcon.setImageResource(R.mipmap.ic_places_gris);
                if (getFileStreamPath(optional_form_icon_name+".jpg").exists()) {
                    imageLoader.loadImage("file://"+getFileStreamPath(optional_form_icon_name+".jpg").getPath(), mapIcon);
                } else {
                    if (new File(AppConfig.DOWNLOAD_DIR_PATH, optional_form_icon_name + ".jpg").exists()) {
                        imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH +
                                optional_form_icon_name + ".jpg", mapIcon);
                    } else {
                        imageLoader.loadImageWithFallback(appPreferences.getString(
                                getString(R.string.get_icon_type_location_), "") +
                                optional_form_icon_name + ".jpg", mapIcon);
                    }
                }
            }
        }

        // Only the exact value "no" triggers openShopOpportunity. Any other value, including an empty one, is
        // treated as already seen.
        if (seen.equals("no")) {
            openShopOpportunity(elementId, position);
        }
    }

    public void loadCountries() {
        countriesLoading = true;
        RequestParams params = new RequestParams();
        params.put("locale", locale);
        // The loading indicator starts even when offline, but the request is sent only when
        // connected.
        startLoading();
        if (networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.get_countries_), ""),
                    params, new JsonHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                            // A failure ends the request as the timeout does, and its dialog
                            // offers the retry that loads the countries again.
                            if (activityClosed) return;
                            loadingThread.interrupt();
                            isRequestInProgress = false;
                            responseReceived = true;
                            if (isFinishing()) return;
                            showTimeoutDialog();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject res) {
                            onFailure(statusCode, headers, (String) null, throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray countriesArr) {
                            // A closed activity returns before touching loadingThread. The thread
                            // is then interrupted and the flags are set before the finishing
                            // check, so a finishing activity still ends the loading state.
                            if (activityClosed) return;
                            loadingThread.interrupt();
                            isRequestInProgress = false;
                            responseReceived = true;
                            if (isFinishing()) return;
                            // Fresh lists replace the old ones, and ids and names stay parallel by
                            // index.
                            countryIds = new ArrayList<Integer>();
                            countryNames = new ArrayList<String>();
                            try {
                                for (int i = 0; i < countriesArr.length(); i++) {
                                    JSONObject countryObj = countriesArr.getJSONObject(i);
                                    countryIds.add(countryObj.getInt("id"));
                                    // Names are read from a key built from the locale, for example
                                    // locale "en" reads "_en". If any entry lacks that key or
                                    // "id", the JSONException skips the whole dialog.
                                    countryNames.add(countryObj.getString("_" + locale));
                                }
                                showCountryDialog();
                            } catch (JSONException ignored) {
                            }
                        }
                    });
        }
    }

    public void showCountryDialog() {
        final View countryView = getLayoutInflater().inflate(R.layout.dialog_choose_country, null);
        ListView countriesListView = countryView.findViewById(R.id.countries);
        final Dialog countriesDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        countriesDialog.setContentView(countryView);
        countriesDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // The dialog cannot be cancelled, so the user has to pick a country.
        countriesDialog.setCanceledOnTouchOutside(false);
        countriesDialog.setCancelable(false);
        countriesListView.setAdapter(new CountryAdapter(ViewListActivityNew.this, countryIds, countryNames, countryCodes));
        countriesDialog.show();
        countriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked row index reads both parallel lists.
                int countryId = countryIds.get(i);
                String countryName = countryNames.get(i);
                showConfirmCountry(countriesDialog, countryId, countryName);
            }
        });
    }

    public void showConfirmCountry(final Dialog countriesDialog, int countryId, String countryName) {
        final View confirmView = getLayoutInflater().inflate(R.layout.dialog_confirm_country, null);
        TextView countryNameTextView = confirmView.findViewById(R.id.country);
        TextView confirmButton = confirmView.findViewById(R.id.confirm_button);
        TextView cancelButton = confirmView.findViewById(R.id.cancel_button);

        final Dialog confirmCountryDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        confirmCountryDialog.setContentView(confirmView);
        confirmCountryDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        confirmCountryDialog.show();
        // The "cntry" placeholder in the string resource is replaced with the chosen name.
        countryNameTextView.setText(getString(R.string.confirm_your_country).replace("cntry", countryName));

        confirmButton.setOnClickListener(new CreateUserClickListener(ViewListActivityNew.this, countriesDialog, confirmCountryDialog, countryId, countryName));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view4) {
                // Cancel closes only the confirmation and leaves the country list open for another
                // pick.
                confirmCountryDialog.dismiss();
            }
        });
    }

    public void openEventDetails(int eventId, int targetOrAdvertiserId) {
        Intent intent = new Intent(ViewListActivityNew.this, EventDetails.class);
        intent.putExtra("id", eventId);
        // The "position" extra carries targetOrAdvertiserId, not a list position. Request code 0
        // identifies the result.
        intent.putExtra("position", targetOrAdvertiserId);
        startActivityForResult(intent, 0);
    }

    // Show Login dialog
    public void showLoginDialog() {
        final View loginView = getLayoutInflater().inflate(R.layout.dialog_login_init, null);
        final LinearLayout signInForm = loginView.findViewById(R.id.sign_in_form);
        final Spinner countryCode = loginView.findViewById(R.id.country_code);
        final EditText emailEditText = loginView.findViewById(R.id.email);
        final EditText passwordEditText = loginView.findViewById(R.id.password);
        final Button signInButton = loginView.findViewById(R.id.sign_in_button);
        final TextView signUpNow = loginView.findViewById(R.id.sign_up_now);
        final TextView passwordForgotten = loginView.findViewById(R.id.password_forgotten);
        final TextView laterTextView = loginView.findViewById(R.id.sign_later);
        final ProgressBar loading = loginView.findViewById(R.id.loading);

        final ArrayList<String> codesArray = new ArrayList<>();

        final Dialog loginDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        loginDialog.setContentView(loginView);
        loginDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // The login dialog cannot be cancelled, so "later", sign up and password recovery are the
        // only ways out.
        loginDialog.setCanceledOnTouchOutside(false);
        loginDialog.setCancelable(false);
        loginDialog.show();

        laterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.dismiss();
            }
        });

        final Animation reduceAnimation = AnimationUtils.loadAnimation(ViewListActivityNew.this, R.anim.reduce_form);
        final Animation expandAnimation = AnimationUtils.loadAnimation(ViewListActivityNew.this, R.anim.expand_form);

        reduceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Inputs stay disabled while the form is reduced during sign-in. The expand
                // animation's end re-enables them.
                emailEditText.setEnabled(false);
                passwordEditText.setEnabled(false);
                signInButton.setEnabled(false);
                signUpNow.setEnabled(false);
                passwordForgotten.setEnabled(false);
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        expandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailEditText.setEnabled(true);
                passwordEditText.setEnabled(true);
                signInButton.setEnabled(true);
                signUpNow.setEnabled(true);
                passwordForgotten.setEnabled(true);
                loading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        signInButton.setOnClickListener(new LoginClickListener(ViewListActivityNew.this, emailEditText, passwordEditText, countryCode,
                signInForm, reduceAnimation, loginDialog, expandAnimation));

        countryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().matches("[0-9]+")) {
                    countryCode.setVisibility(View.VISIBLE);
                } else {
                    countryCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        signUpNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.dismiss();
                ViewListActivityNew.this.showLoginTypeDialog();
            }
        });

        passwordForgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.dismiss();
                ViewListActivityNew.this.showPasswordRecoverDialog();
            }
        });

        // The form stays hidden until the phone codes answer. A successful response reveals it
        // and starts the expand animation; a failure reveals it without codes.
        signInForm.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);
        startLoading();
        NetworkRequests.getJson(120000, appPreferences.
                getString(getString(R.string.access_phone_code_), ""),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                        if (activityClosed) return;
                        loadingThread.interrupt();
                        isRequestInProgress = false;
                        responseReceived = true;
                        if (isFinishing()) return;
                        signInForm.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject res) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray res) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                        if (activityClosed) return;
                        loadingThread.interrupt();
                        isRequestInProgress = false;
                        responseReceived = true;
                        if (isFinishing()) return;
                        try {
                            for (int i = 0; i < res.length(); i++) {
                                JSONObject jsonObject = res.getJSONObject(i);
                                // Codes are added in server order. A JSONException leaves the form
                                // hidden.
                                codesArray.add(jsonObject.getString("phone_code"));
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ViewListActivityNew.
                                    this, android.R.layout.simple_spinner_item, codesArray);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            countryCode.setAdapter(dataAdapter);
                            signInForm.setVisibility(View.VISIBLE);
                            signInForm.startAnimation(expandAnimation);
                            loading.setVisibility(View.GONE);
                        } catch (JSONException ignored) {
                        }
                    }
                });
    }

    public void showEnableGpsDialog() {
        final View gpsView = getLayoutInflater().inflate(R.layout.enable_gps_dialog, null);
        TextView positiveButton = gpsView.findViewById(R.id.positive_button);
        TextView negativeButton = gpsView.findViewById(R.id.negative_button);

        final Dialog gpsDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        gpsDialog.setContentView(gpsView);
        gpsDialog.setCancelable(false);
        gpsDialog.setCanceledOnTouchOutside(false);
        gpsDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        gpsDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view3) {
                gpsDialog.dismiss();
                // Above API 23 the permission is checked first. If it is missing, it is requested
                // with code 2000, which the permission result callback has to match, and
                // setupLocationClient is not called here.
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(ViewListActivityNew.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ViewListActivityNew.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                2000);
                    } else {
                        setupLocationClient();
                    }
                } else {
                    setupLocationClient();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view3) {
                gpsDialog.dismiss();
            }
        });
    }

    private Spinner countrySpinner;
    ArrayList<String> spinnerItems;
    TextView advertisingSpotEmptyView;
    TextView eventEmptyView;
    TextView opportunityEmptyView;
    TextView onlineShopEmptyView;
    TextView onlineProductEmptyView;
    int advertsSize = 0;
    private boolean messageLoaded = false;
    private boolean locationLoaded = false;
    private String countryContentLoadingSetting;
    private boolean paused;

    // Android permissions request code
    private static final int ANDROID_PERMISSIONS_REQUEST_CODE = 201;

    /**
     * Hides every empty-state and contact view before a new load, so messages from the previous
     * filter do not stay on screen while the next one loads. The country is taken from the trimmed
     * tag of countryFlag, so that tag must be set before this is called; loadCountries2 sets it.
     */
    public void applyLocationFilter(String category, double latitude, double longitude, boolean refreshWholeActivity)
    {
        // Notification counts are refreshed only when online, but the element load below always
        // runs.
        if(networkChecker.isConnected())
            loadNotificationCounts();

        advertisingSpotEmptyView.setVisibility(View.GONE);
        eventEmptyView.setVisibility(View.GONE);
        placeEmptyView.setVisibility(View.GONE);
        opportunityEmptyView.setVisibility(View.GONE);
        onlineShopEmptyView.setVisibility(View.GONE);
        onlineProductEmptyView.setVisibility(View.GONE);
        smallAdEmptyView.setVisibility(View.GONE);

        contentLoading = true;

        // Falls back to 0 when no user id is stored.
        int user_id = userPreferences.getInt("user_id", 0);

        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        params.put("user_id", user_id);
        params.put("country", countryFlag.getTag().toString().trim());
        params.put("country_content_loading_setting", countryContentLoadingSetting);

        loadElements(params, category, latitude, longitude, refreshWholeActivity);
    }

    /**
     * The sign-in form stays hidden until the phone codes arrive, then it expands into view. The
     * reduce animation ends with every input disabled and the spinner shown. The expand animation
     * ends by enabling them again.
     */
    public void showLoginDialog(String message1, String message2, String user_email, Intent intent) {

        final View customView = getLayoutInflater().inflate(R.layout.dialog_login_request, null);

        TextView title = customView.findViewById(R.id.title);
        TextView message = customView.findViewById(R.id.message);

        final LinearLayout signInForm = customView.findViewById(R.id.sign_in_form);
        final Spinner countryCodeSpinner = customView.findViewById(R.id.country_code);
        final EditText emailEditText = customView.findViewById(R.id.email);
        final EditText passwordEditText = customView.findViewById(R.id.password);
        final Button signInButton = customView.findViewById(R.id.sign_in_button);
        final TextView signUpNowText = customView.findViewById(R.id.sign_up_now);
        final TextView forgottenText = customView.findViewById(R.id.password_forgotten);

        final ProgressBar loading = customView.findViewById(R.id.loading);

        final ArrayList<String> phoneCodes = new ArrayList<>();

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(customView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Tapping outside does not close the dialog. It closes only through its own links or the
        // sign-in handler, which is given the dialog.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        title.setText(message1);
        message.setText(message2);

        Animation reduceFormAnimation = AnimationUtils.loadAnimation(this, R.anim.reduce_form);
        final Animation expandFormAnimation = AnimationUtils.loadAnimation(this, R.anim.expand_form);

        reduceFormAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The inputs stay disabled until the expand animation finishes.
                emailEditText.setEnabled(false);
                passwordEditText.setEnabled(false);
                signInButton.setEnabled(false);
                signUpNowText.setEnabled(false);
                forgottenText.setEnabled(false);

                loading.setVisibility(View.VISIBLE);
            }
        });
        expandFormAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailEditText.setEnabled(true);
                passwordEditText.setEnabled(true);
                signInButton.setEnabled(true);
                signUpNowText.setEnabled(true);
                forgottenText.setEnabled(true);

                loading.setVisibility(View.INVISIBLE);
            }
        });

        signInButton.setOnClickListener(new LoginClickListener2(this, emailEditText, passwordEditText, countryCodeSpinner, signInForm,
                reduceFormAnimation, dialog, expandFormAnimation, user_email, intent));

        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        countryCodeSpinner.setOnItemSelectedListener(onItemSelectedListener);

        // The country code is only needed when a phone number is typed
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.toString().matches("[0-9]+")){
                    countryCodeSpinner.setVisibility(View.VISIBLE);
                } else{
                    countryCodeSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        signUpNowText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                showLoginTypeDialog();
            }
        });

        forgottenText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                showPasswordRecoverDialog();
            }
        });

        // Hidden and loading first. The phone-code response, or its failure, makes the form visible.
        signInForm.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);
        startLoading();

        NetworkRequests.getJson(120000, appPreferences.getString(getString(R.string.access_phone_code_), ""), new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                if (activityClosed) return;
                loadingThread.interrupt();
                isRequestInProgress = false;
                responseReceived = true;
                if (isFinishing()) return;
                signInForm.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                onFailure(statusCode, headers, (String) null, t);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONArray res) {
                onFailure(statusCode, headers, (String) null, t);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                // Once the screen is closed, return before touching loadingThread or any view.
                if (activityClosed) {
                    return;
                }

                loadingThread.interrupt();

                isRequestInProgress = false;
                responseReceived = true;

                // The request flags above are updated even while finishing; only the UI work is
                // skipped.
                if (isFinishing())
                    return;

                try {
                    // phoneCodes is created fresh on each call to showLoginDialog, so the spinner
                    // lists only this response's codes.
                    for(int i = 0; i < response.length(); i++){
                        JSONObject j = response.getJSONObject(i);
                        // An entry without phone_code jumps to the catch, which leaves the form
                        // hidden and the spinner showing.
                        phoneCodes.add(j.getString("phone_code"));
                    }

                    ArrayAdapter adapter = new ArrayAdapter(ViewListActivityNew.this, android.R.layout.simple_spinner_item, phoneCodes);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countryCodeSpinner.setAdapter(adapter);

                    // Made visible before the expand animation starts, so the animation runs on a
                    // shown view.
                    signInForm.setVisibility(View.VISIBLE);
                    signInForm.startAnimation(expandFormAnimation);

                    loading.setVisibility(View.GONE);
                } catch(JSONException e) {
                }
            }
        });
    }

    /**
     * Indefinite snackbar that stays until its action is tapped. The action reopens the permission
     * dialog, so declining always leads back to it.
     */
    public void showStoragePermissionSnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.storage_permission_required),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.autorize), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestStoragePermissions();
                    }
                })
                .setActionTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
        // Recolours the message text by looking up the Material snackbar's text view.
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        snackbar.show();
    }

    /**
     * Both choices open SignActivity, passing login_type as "telephone" or "email", and close the
     * dialog after launching.
     */
    public void showLoginTypeDialog() {
        final View customView = getLayoutInflater().inflate(R.layout.dialog_new_account_login_type, null);

        TextView phoneNumberView = customView.findViewById(R.id.phone);
        TextView emailView = customView.findViewById(R.id.email);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(customView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        phoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ViewListActivityNew.this, SignActivity.class);
                i.putExtra("login_type", "telephone");
                startActivity(i);

                dialog.dismiss();
            }
        });

        emailView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(ViewListActivityNew.this, SignActivity.class);
                i.putExtra("login_type", "email");
                startActivity(i);

                dialog.dismiss();
            }
        });
    }

    public void openEmailPasswordRecovery() {
        Intent intent = new Intent(this, EmailPasswordRecoveryActivity.class);
        // Every detail screen in this class is started with request code 0, so their results
        // cannot be told apart by that code.
        startActivityForResult(intent, 0);
    }

    public void openOnlineShopDetails(int id, int position) {
        Intent intent = new Intent(this, OnlineShopDetails.class);

        intent.putExtra("id", id);
        intent.putExtra("position", position);
        intent.putExtra("message_for_user", "");
        intent.putExtra("suggestion_for_user", "");

        startActivityForResult(intent, 0);
    }

    public void openOpportunityDetails(int id, int position) {
        Intent intent = new Intent(ViewListActivityNew.this, OpportunityDetails.class);

        intent.putExtra("id", id);
        intent.putExtra("position", position);

        startActivityForResult(intent, 0);
    }

    /**
     * The intent carries contact_id, id, contact_photo and contact_avatar. Missing int extras are
     * sent as 0. After a successful order, the chat with that contact opens.
     */
    public void showConfirmOrderDialog(final Intent i) {
        final View customView = getLayoutInflater().inflate(R.layout.dialog_confirm_order, null);

        TextView confirmButton = customView.findViewById(R.id.confirm_button);
        TextView cancelButton = customView.findViewById(R.id.cancel_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(customView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog closes before the progress dialog is shown, so the two are
                // never on screen together.
                dialog.dismiss();

                final ProgressDialog progressDialog = new ProgressDialog(ViewListActivityNew.this);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                startLoading();

                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("contact_id", i.getIntExtra("contact_id", 0));
                params.put("user_id", userPreferences.getInt("user_id", 0));
                params.put("id", i.getIntExtra("id", 0));
                params.put("locale", locale);

                NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.buy_product_), ""), params, new com.loopj.android.http.JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                        Toast.makeText(ViewListActivityNew.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        loadingThread.interrupt();
                        isRequestInProgress = false;
                        responseReceived = true;
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                        onFailure(statusCode, headers, (String) null, t);
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONArray res) {
                        onFailure(statusCode, headers, (String) null, t);
                    }

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                        if (activityClosed) {
                            return;
                        }

                        loadingThread.interrupt();

                        isRequestInProgress = false;
                        responseReceived = true;

                        // The progress dialog is dismissed only on this success path and only
                        // while the screen is not finishing.
                        if (isFinishing())
                            return;

                        progressDialog.dismiss();

                        Intent i1 = new Intent(ViewListActivityNew.this, MessagesActivity.class);
                        i1.putExtra("contact_id",i.getIntExtra("contact_id", 0));
                        i1.putExtra("contact_photo", i.getStringExtra("contact_photo"));
                        i1.putExtra("contact_avatar", i.getStringExtra("contact_avatar"));

                        startActivity(i1);
                    }
                });
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Phone recovery starts startPasswordRecovery, and email recovery opens
     * EmailPasswordRecoveryActivity. Either choice closes this dialog first.
     */
    public void showPasswordRecoverDialog() {
        final View customView = getLayoutInflater().inflate(R.layout.dialog_password_recover, null);

        TextView phoneNumberView = customView.findViewById(R.id.phone);
        TextView emailView = customView.findViewById(R.id.email);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(customView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();

        phoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startPasswordRecovery();
            }
        });

        emailView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                openEmailPasswordRecovery();
            }
        });
    }

    /**
     * Sends the user's country id and selector setting. A successful response rebuilds the country
     * lists and resets all paging before reloading with the "everywhere" filter. When offline, no
     * request is sent.
     */
    public void loadCountries2() {
        countriesLoading = true;

        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        String country_selector_setting = appPreferences.getString("country_selector_setting", "");

        params.put("user_country_id", userPreferences.getInt("user_country_id", 0));
        params.put("country_selector_setting", country_selector_setting);
        params.put("locale", locale);

        startLoading();

        if(networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.get_countries_with_content_number_), ""), params, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                    // As in loadCountries, a failure ends the request and offers the retry.
                    if (activityClosed) return;
                    loadingThread.interrupt();
                    isRequestInProgress = false;
                    responseReceived = true;
                    if (isFinishing()) return;
                    showTimeoutDialog();
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                    onFailure(statusCode, headers, (String) null, t);
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                    if (activityClosed) {
                        return;
                    }

                    loadingThread.interrupt();

                    isRequestInProgress = false;
                    responseReceived = true;

                    if (isFinishing())
                        return;

                    // The three lists are replaced, not cleared, and filled in the same loop, so
                    // index i in each refers to the same country entry. countryCodes holds each
                    // entry's nb_element value.
                    countryIds = new ArrayList<>();
                    countryNames = new ArrayList<>();
                    countryCodes = new ArrayList<>();

                    try {
                        for(int i = 0; i < response.length(); i++){
                            JSONObject j = response.getJSONObject(i);

                            countryIds.add(j.getInt("id"));
                            countryNames.add(j.getString("_"+locale));
                            countryCodes.add(j.getString("nb_element"));
                        }

                        // Reset the paging state before reloading everything
                        elementsLoaded = false;

                        eventFilterReady = false;
                        hasCategoryFilter = false;
                        adPlaying = false;
                        advertisementStartId = 0;
                        eventPage = 0;
                        placePage = 0;
                        opportunityPage = 0;
                        opportunityPage = 0;
                        productsOffset = 0;
                        advertsSize = 0;
                        advertisingSpotsEnd = false;
                        eventAllLoaded = false;
                        placeAllLoaded = false;
                        opportunityAllLoaded = false;
                        onlineShopAllLoaded = false;
                        productsDone = false;
                        smallAdAllLoaded = false;

                        SharedPreferences userInformations = getSharedPreferences("user_informations", MODE_PRIVATE);

                        String user_country_name = userInformations.getString("user_country_name", "");
                        userInformations.getInt("user_country_id", 0);
                        // applyLocationFilter reads this tag back as the "country" parameter, so
                        // it must be set before the call below.
                        countryFlag.setTag(user_country_name);

                        // The label always reads "everywhere" after a reload, whatever country is
                        // stored.
                        localityView.setText(getString(R.string.everywhere));
                        localityIcon.setImageResource(R.mipmap.ic_near_me_off);

                        // A marquee scrolls only on a single-line view that is selected. A repeat
                        // limit of -1 makes it scroll forever.
                        localityView.setSingleLine();
                        localityView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        localityView.setMarqueeRepeatLimit(-1);
                        localityView.setSelected(true);
                        currentFilter = "everywhere";

                        // The "everywhere" filter is applied with 0, 0 coordinates and without
                        // refreshing the whole screen.
                        applyLocationFilter("everywhere", 0, 0, false);
                    } catch(JSONException e) {
                    }
                }
            });
        }
    }

    public void openLocationDetails(int id, int position){
        Intent intent = new Intent(this, LocationDetails.class);

        intent.putExtra("id", id);
        intent.putExtra("position", position);

        startActivityForResult(intent, 0);
    }

    /**
     * Forwards every product, shop and author field as an extra. The author values go under the
     * keys author_id, author_name and author_photo.
     */
    public void openProductDetails(int id, int online_shop_id, String online_shop_name,
                                   String online_shop_image, String product_name, String product_description, String product_image,
                                   String old_price, String new_price, String currency,
                                   String telephone, String email, String web_site, int authorId, String authorName, String authorPhoto) {
        Intent intent = new Intent(ViewListActivityNew.this, ProductDetails.class);

        intent.putExtra("id", id);
        intent.putExtra("online_shop_id", online_shop_id);
        intent.putExtra("online_shop_name", online_shop_name);
        intent.putExtra("online_shop_image", online_shop_image);
        intent.putExtra("product_name", product_name);
        intent.putExtra("product_description", product_description);
        intent.putExtra("product_image", product_image);
        intent.putExtra("old_price", old_price);
        intent.putExtra("new_price", new_price);
        intent.putExtra("currency", currency);
        intent.putExtra("telephone", telephone);
        intent.putExtra("email", email);
        intent.putExtra("web_site", web_site);
        intent.putExtra("author_id", authorId);
        intent.putExtra("author_name", authorName);
        intent.putExtra("author_photo", authorPhoto);

        startActivityForResult(intent, 0);
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so the user must choose one of its
     * two buttons.
     */
    public void requestStoragePermissions() {
        View view = getLayoutInflater().inflate(R.layout.enable_storage_dialog, null);

        TextView positiveButton = view.findViewById(R.id.positive_button);
        TextView negativeButton = view.findViewById(R.id.negative_button);

        final Dialog dialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Only ask for the permissions that are not granted yet
                List<String> permissions = new ArrayList<String>();

                if (androidx.core.content.ContextCompat.checkSelfPermission(ViewListActivityNew.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (androidx.core.content.ContextCompat.checkSelfPermission(ViewListActivityNew.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                if (androidx.core.content.ContextCompat.checkSelfPermission(ViewListActivityNew.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // Copies the missing permissions into an array, keeping the check order: write,
                // read, then fine location.
                String[] perms = new String[permissions.size()];

                for (int i = 0; i < permissions.size(); i++) {
                    perms[i] = permissions.get(i);
                }

                ActivityCompat.requestPermissions(ViewListActivityNew.this,
                        perms,
                        ANDROID_PERMISSIONS_REQUEST_CODE);
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // Declining shows the snackbar, whose action calls this method again.
                showStoragePermissionSnackbar();
            }
        });
    }
    LinearLayout horizontalProductArea;
    ProgressBar elementsLoading;
    LinearLayout elementsLoadingBackground;
    private ImageButton imageButton;
    private FrameLayout snackbarContainer;
    private boolean eventsLoaded2 = false;
    private boolean isLoadingDetails = false;
    boolean loadInProgress;
    private boolean requestStarted;

    public void showTimeoutDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = dialogView.findViewById(R.id.positive_button);

        // Create the dialog
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        // The dialog cannot be dismissed with back. Only the button closes it, and the button then
        // offers the retry snackbar.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // The loading indicator is hidden so it does not stay behind the dialog after the request
        // is abandoned.
        elementsLoading.setVisibility(View.GONE);
        elementsLoadingBackground.setVisibility(View.GONE);

        // Set click listener for positive button
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss the dialog
                dialog.dismiss();

                Snackbar snackbar = Snackbar
                        .make(snackbarContainer, getString(R.string.network_unavailable), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.try_again), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // This waits 25 × 20 ms = 500 ms off the main thread before
                                // checking the network again. Interrupts are swallowed, so the
                                // wait always finishes.
                                Thread connectionChecker = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < 25; i++) {
                                            try {
                                                Thread.sleep(20);
                                            } catch (InterruptedException e) {

                                            }
                                        }
                                        checkNetworkAndReload();
                                    }
                                });
                                connectionChecker.start();
                            }
                        })
                        .setActionTextColor(ContextCompat.getColor(ViewListActivityNew.this, R.color.colorPrimary)); // action

                TextView message = snackbar.getView().findViewById(R.id.snackbar_text);
                message.setTextColor(ContextCompat.getColor(ViewListActivityNew.this, R.color.colorWhite));

                snackbar.show();
            }
        });
    }

    public void showUpdateDialog(String version_code, String version_name, String release_notes) {
        /* Create dialog for update */
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.update_available_dialog, null);

        TextView message = dialogView.findViewById(R.id.message);
        TextView positiveButton = dialogView.findViewById(R.id.positive_button);

        // Create the dialog
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        // The update dialog blocks both back and outside touches, so the only way out is the
        // download button.
        dialog.setCancelable(false);
        message.setText(getString(R.string.app_expiried_notice));
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // Set click listener for positive button
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss the dialog
                dialog.dismiss();
                Uri uri = Uri.parse("https://service.example/app.apk");
                // ACTION_VIEW hands the link to whatever app handles it, normally a browser.
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setData(uri);
                startActivity(downloadIntent);
            }
        });
    }

    /**
     * Created on the main thread during construction, this no-argument Handler binds to the main
     * looper, so handleMessage runs on the UI thread and may show the dialog. Any message posted
     * to it counts as a timeout.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            // After a timeout, the response handlers that check activityClosed drop late replies
            // instead of touching the lists.
            activityClosed = true;
            isRequestInProgress = false;

            showTimeoutDialog();
        }
    };

    /**
     * This zeroes every page counter and end flag so the next loads start from the first page.
     * Content stays hidden behind the progress view until a handler shows it again.
     */
    public void resetListState() {
        advertisingSpotRecycler.smoothScrollToPosition(0);
        eventRecycler.smoothScrollToPosition(0);
        placeRecycler.smoothScrollToPosition(0);
        opportunityRecycler.smoothScrollToPosition(0);
        onlineShopRecycler.smoothScrollToPosition(0);
        onlineProductRecycler.smoothScrollToPosition(0);
        talvaTecRecycler.smoothScrollToPosition(0);

        /* Hide list and display a loading ProgressBar */
        horizontalAdvertisingArea.setVisibility(View.GONE);
        horizontalProductArea.setVisibility(View.GONE);
        elementsLoadingBackground.setVisibility(View.VISIBLE);
        elementsLoading.setVisibility(View.VISIBLE);

        /* Set some initializing value */
        elementsLoaded = false;
        eventFilterReady = false;
        hasCategoryFilter = false;
        adPlaying = false;
        isLoadingDetails = false;

        advertisementStartId = 0;
        eventPage = 0;
        placePage = 0;
        opportunityPage = 0;
        onlineShopPage = 0;
        productsOffset = 0;
        smallAdPage = 0;

        advertisingSpotsEnd = false;
        eventAllLoaded = false;
        placeAllLoaded = false;
        opportunityAllLoaded = false;
        onlineShopAllLoaded = false;
        productsDone = false;
        smallAdAllLoaded = false;
    }

    /**
     * userPreferences is reassigned to the user_informations file on every save. apply() writes to
     * disk asynchronously, but the value can be read at once.
     */
    public void saveUserInt(int number, String key) {
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putInt(key, number);
        editor.apply();
    }

    /**
     * Builds the watchdog thread but does not start it. A response handler sets responseReceived
     * and interrupts the thread, so the timeout message is sent only if no reply arrived.
     */
    public void startTimeoutTimer() {
        // Sends the timeout message unless a response arrived first
        loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = requestTimeoutMs / 20;
                for (int i = 0; i < count; i++) {
                    // Once responseReceived is true, the remaining passes skip the sleep, so the
                    // loop runs out quickly. An interrupt only cuts short the sleep in progress,
                    // because the catch swallows it and the loop keeps going.
                    if (!responseReceived) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }
                if (!responseReceived) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Same pattern as saveUserInt, for strings.
     */
    public void saveUserString(String mess, String text_key) {
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putString(text_key, mess);
        editor.apply();
    }

    public void checkNetworkAndReload() {
        if (networkChecker.isConnected()) {
            // The check can run on a background retry thread, so the reload is posted to the UI
            // thread.
            ViewListActivityNew.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    elementsLoading.setVisibility(View.VISIBLE);
                    elementsLoadingBackground.setVisibility(View.VISIBLE);
                    loadLinks(true);
                }
            });
        } else {
            // With no network, a new indefinite snackbar is offered each time, so the user can
            // keep retrying.
            Snackbar snackbar = Snackbar
                    .make(snackbarContainer, getString(R.string.network_unavailable), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.try_again), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The same 500 ms delay is used before the recursive recheck.
                            Thread connectionChecker = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < 25; i++) {
                                        try {
                                            Thread.sleep(20);
                                        } catch (InterruptedException e) {

                                        }
                                    }
                                    checkNetworkAndReload();
                                }
                            });
                            connectionChecker.start();
                        }
                    })
                    .setActionTextColor(ContextCompat.getColor(ViewListActivityNew.this, R.color.colorPrimary)); // action

            TextView message = snackbar.getView().findViewById(R.id.snackbar_text);
            message.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

            snackbar.show();
        }
    }

    public void clearLinkUpdateFlag() {
        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean("lk_updated", false);
        editor.apply();
        loadLinks(false);
    }

    /**
     * load_location must be "everywhere" or "by_location". Any other value leaves url empty.
     * Coordinates are sent only for by_location.
     */
    public void loadAdvertisementSpots(String load_location, double longitude,
                                       double latitude) {
        // Marks a load in progress. For products, the success handler clears it after the views
        // update.
        loadInProgress = true;

        // A user_id of 0 is sent when no user is stored.
        int userId = userPreferences.getInt("user_id", 0);

        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        // countryFlag must carry a tag. Its trimmed string is sent as the country.
        params.put("country", countryFlag.getTag().toString().trim());
        params.put("country_content_loading_setting", countryContentLoadingSetting);

        String url = "";

        if (load_location.equals("everywhere")) {
            url = appPreferences.getString(getString(R.string.load_advertisment_spots_list_), "");
        } else if (load_location.equals("by_location")) {
            url = appPreferences.getString(getString(R.string.load_advertisment_spots_list_by_location_), "");
            params.put("location_longitude", longitude);
            params.put("location_latitude", latitude);
        }

        params.put("locale", locale);
        // The server pages from this id. resetListState sets it back to 0.
        params.put("start_id", advertisementStartId);

        startLoading();
        NetworkRequests.postData(120000, url, params,
                new AdvertSpotsResponseHandler(this, load_location, longitude, latitude));
    }

    public void loadNotificationCounts() {
        // Counts are requested only for a stored user. With a user_id of 0, nothing is sent.
        int userId = userPreferences.getInt("user_id", 0);
        if (userId != 0) {
            RequestParams params = new RequestParams();
            params.put("user_id", userId);
            params.put("locale", locale);

            // An empty url results when the link cache lacks this key.
            String url = appPreferences.getString(getString(R.string.access_number_notification_), "");

            startLoading();
            NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                  String errorResponse, Throwable e) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      JSONArray response) {
                    // A reply that arrives after the timeout dialog was shown is ignored.
                    if (activityClosed) {
                        return;
                    }

                    // This order matters. Stop the watchdog and mark the reply received before the
                    // isFinishing check, so the timeout dialog cannot fire even when the activity
                    // is going away.
                    loadingThread.interrupt();
                    isRequestInProgress = false;
                    responseReceived = true;

                    if (isFinishing()) {
                        return;
                    }

                    try {
                        int nb_notif;
                        for (int index = 0; index < response.length(); index++) {
                            JSONObject news = response.getJSONObject(index);

                            String content = news.getString("notification");

                            // Each entry has the form key#-/-#value. There must be at least one
                            // separator, and the part after it must parse as an int. The catch
                            // below only handles JSONException.
                            if (content.startsWith("number_of_notification")) {
                                nb_notif = Integer
                                        .parseInt(content.split("#-/-#")[1]);

                                    notificationBadge.setText(nb_notif + "");

                                // A zero count only hides the badge. The stored
                                // number_of_notification keeps its previous value.
                                if (nb_notif == 0) {
                                    notificationBadge.setVisibility(View.GONE);
                                } else if (nb_notif != 0) {
                                    notificationBadge.setVisibility(View.VISIBLE);
                                    SharedPreferences.Editor editor = appPreferences
                                            .edit();
                                    editor.putInt("number_of_notification",
                                            nb_notif);
                                    editor.apply();
                                    // The stored notification and message counts are read back and
                                    // summed, for example 3 + 5 = 8. Because apply() updates the
                                    // in-memory preferences at once, the value just written is the
                                    // one read.
                                    ShortcutBadger.applyCount(ViewListActivityNew.this,
                                            appPreferences.getInt(
                                                    "number_of_notification", 0)
                                                    + appPreferences.getInt(
                                                    "number_of_message", 0));
                                }
                            }

                            // This format carries two numbers: the unread message count, then the
                            // conversation count. Both must be present.
                            if (content.startsWith("no_read_message_number")) {
                                nb_notif = Integer
                                        .parseInt(content.split("#-/-#")[1]);
                                int nb_conv = Integer
                                        .parseInt(content.split("#-/-#")[2]);

                                // A zero message count leaves both the stored value and the
                                // visible counter unchanged.
                                if (nb_notif != 0) {
                                    SharedPreferences.Editor editor = appPreferences
                                            .edit();
                                    editor.putInt("number_of_message",
                                            nb_notif);
                                    editor.apply();

                                    // Counts above 99 are capped for display, so 150 shows as 99+
                                    // and 99 shows as 99.
                                    if (nb_notif > 99) {
                                        messageCountText.setText("99+");
                                    } else {
                                        messageCountText.setText(nb_notif + "");
                                    }

                                    messageCountText.setVisibility(View.VISIBLE);
                                    if (nb_notif == 1) {

                                    } else if (nb_notif > 1) {
                                        if (nb_conv > 1) {
                                            String new_messages = getString(
                                                    R.string.new_conversations_messages)
                                                    .replace("nb_m",
                                                            nb_notif + "")
                                                    .replace("nb_c",
                                                            nb_conv + "");
                                        } else {
                                            String new_messages = getString(
                                                    R.string.new_conversation_message)
                                                    .replace("nb",
                                                            nb_notif + "");
                                        }
                                    }
                                    ShortcutBadger.applyCount(ViewListActivityNew.this,
                                            appPreferences.getInt(
                                                    "number_of_notification", 0)
                                                    + appPreferences.getInt(
                                                    "number_of_message", 0));
                                }
                            }

                            // A version_code entry needs four parts after splitting. Only a server
                            // value greater than 528 resets the link cache and shows the blocking
                            // update dialog.
                            if (content.startsWith("version_code")) {
                                String versionData [] = content.split("#-/-#");
                                if (Integer.parseInt(versionData[1]) > 528) {
                                    // This clears lk_updated and refetches the links without
                                    // reloading countries, so the next start uses fresh endpoints.
                                    clearLinkUpdateFlag();
                                    showUpdateDialog(versionData[1], versionData[2], versionData[3]);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            });
        }
    }

    /**
     * The caller's params object is modified in place, then handed to the handler so a load-more
     * can reuse it.
     */
    public void loadElements(RequestParams params, String load_location, double longitude, double latitude, boolean load_more) {
        loadInProgress = true;
        String url = "";

        params.put("event_loading_setting", appPreferences.getString("event_loading_setting", ""));
        params.put("locale", locale);

        if (load_location.equals("everywhere")) {
            url = appPreferences.getString(getString(R.string.load_elements_list_), "");
        } else if (load_location.equals("by_location")) {
            url = appPreferences.getString(getString(R.string.load_elements_list_by_location_), "");
            params.put("location_latitude", latitude);
            params.put("location_longitude", longitude);
        }

        startLoading();
        NetworkRequests.postData(120000, url, params,
                new ElementsResponseHandler(this, load_more, params, load_location, longitude, latitude));
    }

    public void loadEvents(String load_location, double longitude, double latitude, boolean load_more) {
        loadInProgress = true;

        int userId = userPreferences.getInt("user_id", 0);

        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("country", countryFlag.getTag().toString().trim());
        params.put("country_content_loading_setting", countryContentLoadingSetting);
        params.put("locality", " ");

        String url = "";

        // The first spinner entry, or a spinner with no laid-out child views yet, sends a single
        // space instead of a selection.
        if (eventTypeSpinner.getChildCount() == 0 || eventTypeSpinner.getSelectedItemPosition() == 0)
            params.put("event_type", " ");
        else
            params.put("event_type", eventTypeSpinner.getSelectedItem().toString());

        if (load_location.equals("everywhere")) {
            url = appPreferences.getString(getString(R.string.load_events_list_), "");
        } else if (load_location.equals("by_location")) {
            url = appPreferences.getString(getString(R.string.load_events_list_by_location_), "");
            params.put("location_longitude", longitude);
            params.put("location_latitude", latitude);
        }

        params.put("event_loading_setting", appPreferences.getString("event_loading_setting", ""));
        params.put("locale", locale);
        // Events page through eventPage, which resetListState zeroes.
        params.put("start_id", eventPage);

        startLoading();
        NetworkRequests.postData(120000, url, params,
                new EventListHandler(this, load_location, longitude, latitude, load_more));
    }

    public void loadLinks(boolean load_countries) {
        // Endpoint URLs are fetched once and cached, and the flag marks the cache as filled. While
        // it is set, the other load methods read their URLs from appPreferences.
        if (!appPreferences.getBoolean("lk_updated", false)) {
            final SharedPreferences appInfo = getSharedPreferences("app_informations", MODE_PRIVATE);

            RequestParams params = new RequestParams();
            params.put("message", "belvitra.localizer");

            // The link list is fetched before any other endpoint is known, so its URL is fixed
            // here. The success handler does not check activityClosed.
            NetworkRequests.postData(120000, AppConfig.apiBaseUrl(ViewListActivityNew.this) + "/links", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                  String errorResponse, Throwable e) {
                    // No timer watches this request, so a failure shows the timeout dialog and
                    // its retry itself.
                    if (isFinishing()) return;
                    showTimeoutDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, e);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    try {
                        JSONObject link_object;
                        SharedPreferences.Editor editor = appInfo.edit();
                        for (int i = 0; i < response.length(); i++) {
                            link_object = response.getJSONObject(i);
                            // Each stored link is the base path joined with the server-relative
                            // link, and link_name is its key.
                            editor.putString(link_object.getString("link_name"), AppConfig.apiBaseUrl(ViewListActivityNew.this) + link_object.getString("link"));
                        }
                        editor.putBoolean("lk_updated", true);
                        editor.apply();
                        // load_countries applies only right after a fetch. When the cache is
                        // already filled, the else branch always loads countries.
                        if (load_countries)
                            loadCountries();
                    } catch (JSONException e) {

                    }
                }

            });
        } else {
            int userId = userPreferences.getInt("user_id", 0);
            // A user_id of 0 means no stored user, so the anonymous country load is used.
            if (userId == 0) {
                loadCountries();
            } else {
                loadCountries2();
            }
        }
    }

    public void loadOnlineProducts() {
        loadInProgress = true;
        int userId = userPreferences.getInt("user_id", 0);

        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("country", countryFlag.getTag().toString().trim());
        params.put("country_content_loading_setting", countryContentLoadingSetting);

        String url = appPreferences.getString(getString(R.string.load_online_products_list_), "");
        params.put("locale", locale);
        // productsOffset is the product paging cursor. It grows by 50 per full page and is zeroed
        // by resetListState.
        params.put("start_id", productsOffset);

        startLoading();
        // A success handler that finds the activity closed or finishing returns without touching
        // the views or the offset.
        NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String errorResponse, Throwable e) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Toast.makeText(ViewListActivityNew.this,
                        getString(R.string.please_wait_a_little),
                        Toast.LENGTH_SHORT).show();

                // Each failure shows a toast and retries after 4 s. onTick is unused, and retries
                // continue for as long as requests fail.
                new CountDownTimer(4000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        loadOnlineProducts();
                    }
                }.start();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                      JSONArray response) {
                if (activityClosed) {
                    return;
                }

                loadingThread.interrupt();
                isRequestInProgress = false;
                responseReceived = true;

                if (isFinishing()) {
                    return;
                }

                // Offset 0 is a first page or a refresh. It replaces the list instead of appending
                // to it.
                if (productsOffset == 0) {
                    onlineProductRecycler.scrollToPosition(0);
                    products.clear();
                }

                JSONObject ad_Object;
                try {
                    for (int i = 0; i < response.length(); i++) {
                        ad_Object = response.getJSONObject(i);
                        int id = ad_Object.getInt("id");
                        String country = ad_Object.getString("country");
                        int online_shop_adder_id = ad_Object.getInt("id_of_online_shop_adder");
                        String online_shop_name = ad_Object.getString("online_shop_name");
                        String online_shop_image = ad_Object.getString("online_shop_image");
                        String old_price = ad_Object.getString("old_price");
                        String new_price = ad_Object.getString("new_price");
                        String currency = ad_Object.getString("currency");
                        String name = ad_Object.getString("name");
                        String description = ad_Object.getString("description");
                        String image = ad_Object.getString("image");
                        String telephone = ad_Object.getString("telephone");
                        String email = ad_Object.getString("email");
                        String web_site = ad_Object.getString("web_site");
                        int author_id = ad_Object.getInt("author_id");
                        String author_name = ad_Object.getString("author_name");
                        String author_photo = ad_Object.getString("author_photo");

                        String already_seen = ad_Object.getString("already_seen");

                        categoryNames.add("online_shop_product");
                        Product product = new Product(id, country, online_shop_adder_id, online_shop_name, online_shop_image, name, description,
                                image, old_price, new_price, currency, telephone, email, web_site, author_id, author_name, author_photo, already_seen );
                        products.add(product);
                    }
                    horizontalProductAdapter.notifyDataSetChanged();
                    productGridAdapter.notifyDataSetChanged();

                    moreOnlineProductLoading.setVisibility(View.GONE);
                    horizontalMoreProductLoading.setVisibility(View.GONE);
                    contentLoading = false;

                    productRefresh.setRefreshing(false);

                    if (productGridAdapter.getItemCount() == 0)
                        onlineProductEmptyView.setVisibility(View.VISIBLE);
                    else
                        onlineProductEmptyView.setVisibility(View.GONE);
                } catch (JSONException e) {
                    horizontalProductAdapter.notifyDataSetChanged();
                    productGridAdapter.notifyDataSetChanged();
                    moreOnlineProductLoading.setVisibility(View.GONE);
                    horizontalMoreProductLoading.setVisibility(View.GONE);
                    contentLoading = false;
                    productRefresh.setRefreshing(false);
                }

                // A full page of 50 means more items may follow
                if (response.length() == 0) {
                    productsDone = true;
                } else if (response.length() > 0
                        && response.length() % 50 == 0) {
                    productsOffset += 50;
                } else {
                    productsDone = true;
                }
            }
        });
    }

    public void loadOnlineShops(boolean load_more) {
        loadInProgress = true;

        int userId = userPreferences.getInt("user_id", 0);

        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("country", countryFlag.getTag().toString().trim());
        params.put("country_content_loading_setting", countryContentLoadingSetting);

        String url = "";

        // Same rule as the event filter. Position 0, or no child views yet, sends a single space.
        if (onlineShopTypeSpinner.getChildCount() == 0 || onlineShopTypeSpinner.getSelectedItemPosition() == 0)
            params.put("online_shop_type", " ");
        else
            params.put("online_shop_type", onlineShopTypeSpinner.getSelectedItem().toString());

        url = appPreferences.getString(getString(R.string.load_online_shops_list_), "");

        params.put("locale", locale);
        // onlineShopPage is the paging cursor for shops, and resetListState zeroes it.
        params.put("start_id", onlineShopPage);

        startLoading();
        NetworkRequests.postData(120000, url, params,
                new OnlineShopListHandler(this, load_more));
    }

    public void loadOpportunities(String load_location, double longitude, double latitude, boolean load_more) {
        loadInProgress = true;
        int userId = userPreferences.getInt("user_id", 0);

        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("country", countryFlag.getTag().toString().trim());
        params.put("country_content_loading_setting", countryContentLoadingSetting);
        params.put("locality", " ");

        String url = "";

        // Same rule as the event filter. Position 0, or no child views yet, sends a single space.
        if (opportunityTypeSpinner.getChildCount() == 0 || opportunityTypeSpinner.getSelectedItemPosition() == 0)
            params.put("opportunity_type", " ");
        else
            params.put("opportunity_type", opportunityTypeSpinner.getSelectedItem().toString());

        if (load_location.equals("everywhere"))
            url = appPreferences.getString(getString(R.string.load_opportunities_list_), "");
        else if (load_location.equals("by_location")) {
            url = appPreferences.getString(getString(R.string.load_opportunities_list_by_location_), "");
            params.put("location_longitude", longitude);
            params.put("location_latitude", latitude);
        }

        params.put("locale", locale);
        params.put("start_id", opportunityPage);

        startLoading();
        NetworkRequests.postData(120000, url, params,
                new OpportunityListHandler(this, load_location, longitude, latitude, load_more));
    }


    /**
     * These static flags are set outside this activity. Each is read once when a result with
     * request code 0 arrives, and is then set back to false so the same reload does not run again.
     */
    public static boolean isLocationReady = false;
    public static boolean eventRefreshPending = false;
    private boolean isConnectedOnStart;
    private int mapRequestCode = 0;
    private ImageButton seeProductsButton;
    private ProgressBar opportunityProgress;

    /**
     * Sends the coordinates only for "by_location". Any other filter leaves url as an empty
     * string.
     */
    public void loadPlaces(final String filter, double longitude, double latitude, final boolean fromFilter) {
        // contentLoading is set before the request is built, so it is already true while the call
        // is in flight.
        contentLoading = true;
        final int user_id = userPreferences.getInt("user_id", 0);
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", user_id);
        String country = countryFlag.getTag().toString().trim();
        requestParams.put("country", country);
        requestParams.put("country_content_loading_setting", countryContentLoadingSetting);
        String currentMunicipality = " ";
        requestParams.put("locality", currentMunicipality);
        // A spinner with no child views, or with position 0 selected, counts as no type chosen and
        // sends a single space.
        if(locationTypeSpinner.getChildCount() == 0 || locationTypeSpinner.getSelectedItemPosition() == 0) {
            String locationType = " ";
            requestParams.put("location_type", locationType);
        }else{
            requestParams.put("location_type", locationTypeSpinner.getSelectedItem().toString());
        }
        String url = "";
        if (filter.equals("everywhere")) {
            url = appPreferences.getString(getString(R.string.load_places_list_), "");

        } else if (filter.equals("by_location")) {
            url = appPreferences.getString(getString(R.string.load_places_list_by_location_), "");
            requestParams.put("location_longitude", longitude);
            requestParams.put("location_latitude", latitude);
        }
        requestParams.put("locale", locale);
        // Paging starts from placePage. The reload paths set it to 0 to fetch from the
        // start.
        requestParams.put("start_id", placePage);
        startLoading();
        NetworkRequests.postData(120000, url, requestParams, new PlaceListHandler(this, filter, longitude, latitude, fromFilter));
    }

    public void loadSmallAds(final boolean refresh) {
        contentLoading = true;
        final int user_id = userPreferences.getInt("user_id", 0);
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", user_id);
        // Position 0, or a spinner with no child views, sends a single space as the type. A
        // selected label that matches none of the four prompts sends no small_ad_type at all.
        if(talvaTecTypeSpinner.getChildCount() == 0 || talvaTecTypeSpinner.getSelectedItemPosition() == 0){
            String type = " ";
            requestParams.put("small_ad_type", type);
        }else {
            String type = "";
            if(talvaTecTypeSpinner.getSelectedItem().toString().equals(getString(R.string.prompt_sale))) {
                type = "sale_ad";
                requestParams.put("small_ad_type", type);
            }else
            if(talvaTecTypeSpinner.getSelectedItem().toString().equals(getString(R.string.prompt_purchase))) {
                type = "purchase_ad";
                requestParams.put("small_ad_type", type);
            }else
            if(talvaTecTypeSpinner.getSelectedItem().toString().equals(getString(R.string.prompt_exchange))) {
                type = "exchange_ad";
                requestParams.put("small_ad_type", type);
            }else
            if(talvaTecTypeSpinner.getSelectedItem().toString().equals(getString(R.string.prompt_service_provision))) {
                type = "service_provision_ad";
                requestParams.put("small_ad_type", type);
            }
        }
        String country = countryFlag.getTag().toString().trim();
        requestParams.put("country", country);
        requestParams.put("country_content_loading_setting", countryContentLoadingSetting);
        final String url = appPreferences.getString(getString(R.string.load_small_ads_list_), "");
        requestParams.put("locale", locale);
        // The start id for small ads comes from smallAdPage, which the addSmallAdRequestCode reload
        // sets to 0.
        requestParams.put("start_id", smallAdPage);
        startLoading();
        NetworkRequests.postData(120000, url, requestParams, new TalvaTecListHandler(this, refresh));
    }

    /**
     * Disables the spinner and shows progress until a response fills it. If the JSON cannot be
     * parsed or the request fails, the spinner stays disabled and the progress bar stays visible.
     */
    public void loadEventAccessTypes(String locale){
        eventProgress.setVisibility(View.VISIBLE);
        eventTypeSpinner.setEnabled(false);
        eventTypesLoading = true;
        RequestParams requestParams = new RequestParams();
        requestParams.put("locale", locale);
        startLoading();
        NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_type_event_), ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A closed activity returns before loadingThread is touched. A finishing one
                // returns only after the request flags have been updated.
                if (activityClosed == true) { return;
                }
                loadingThread.interrupt();
                isRequestInProgress = false;
                responseReceived = true;

                if(isFinishing()) return;

                ArrayList<String> eventTypes = new ArrayList<>();
                // The "all" entry always sits at index 0, so server types start at index 1. This
                // is why position 0 is read as no type chosen.
                eventTypes.add(getString(R.string.all_type));
                try {
                    for (int index = 0; index < response.length(); index++) {
                        JSONObject object = response.getJSONObject(index);
                        // Each label is read from the key "_" plus the locale, for example "_fr"
                        // when locale is "fr". A single entry without that key stops the whole
                        // list from being applied.
                        eventTypes.add(object.getString("_" + locale));
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                            ViewListActivityNew.this, android.R.layout.simple_spinner_item, eventTypes
                    );
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    eventTypeSpinner.setAdapter(dataAdapter);
                    eventTypeSpinner.setEnabled(true);
                    eventProgress.setVisibility(View.GONE);
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable ignored) {

            }
        });
    }

    /**
     * Works the same way as the event loader, but fills onlineShopTypeSpinner. If there is no
     * response, the spinner stays disabled and onlineShopProgress stays visible.
     */
    public void loadOnlineShopAccessTypes(String locale){
        onlineShopProgress.setVisibility(View.VISIBLE);
        onlineShopTypeSpinner.setEnabled(false);
        isLoadingReviews = true;
        RequestParams requestParams = new RequestParams();
        requestParams.put("locale", locale);
        startLoading();
        NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_type_online_shop_), ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if(activityClosed) return;
                loadingThread.interrupt();
                isRequestInProgress = false;
                responseReceived = true;

                if (isFinishing()) {
                    return;
                }
                ArrayList<String> eventTypes = new ArrayList<>();
                eventTypes.add(getString(R.string.all_type));
                try {
                    for (int index = 0; index < response.length(); index++) {
                        JSONObject object = response.getJSONObject(index);
                        eventTypes.add(object.getString("_" + locale));
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                            ViewListActivityNew.this, android.R.layout.simple_spinner_item, eventTypes
                    );
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    onlineShopTypeSpinner.setAdapter(dataAdapter);
                    onlineShopTypeSpinner.setEnabled(true);
                    onlineShopProgress.setVisibility(View.GONE);
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable ignored) {

            }
        });
    }

    /**
     * Works the same way as the event loader, but fills opportunityTypeSpinner. The first entry is
     * again the "all" label.
     */
    public void loadOpportunityAccessTypes(String locale){
        opportunityProgress.setVisibility(View.VISIBLE);
        opportunityTypeSpinner.setEnabled(false);
        isLoadingSignals = true;
        RequestParams requestParams = new RequestParams();
        requestParams.put("locale", locale);
        startLoading();
        NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_type_opportunity_), ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if(activityClosed) return;
                loadingThread.interrupt();
                isRequestInProgress = false;
                responseReceived = true;
                if (isFinishing()) {
                    return;
                }
                ArrayList<String> opportunityTypes = new ArrayList<>();
                opportunityTypes.add(getString(R.string.all_type));
                try {
                    for (int index = 0; index < response.length(); index++) {
                        JSONObject object = response.getJSONObject(index);
                        opportunityTypes.add(object.getString("_" + locale));
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                            ViewListActivityNew.this, android.R.layout.simple_spinner_item, opportunityTypes
                    );
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    opportunityTypeSpinner.setAdapter(dataAdapter);
                    opportunityTypeSpinner.setEnabled(true);
                    opportunityProgress.setVisibility(View.GONE);
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable ignored) {

            }
        });
    }

    /**
     * Branches are tested in order and only the first match runs. locationRequestCode (100) and
     * activityRequestCode (4) differ from the other codes, but mapRequestCode is 0, so a map
     * result is taken by the requestCode == 0 refresh branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception in the body, such as a null data intent or a missing extra, is caught and
        // dropped here. super.onActivityResult still runs afterwards.
        try {
            if (requestCode == locationRequestCode) {
                if (resultCode == RESULT_OK) {
                    Toast.makeText(getApplicationContext(),getString(R.string.location_enabled), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),getString(R.string.location_disable), Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == 2500 || requestCode == 2500) {
                finish();
            } else if (requestCode == 0) {
                //Refresh
                if (isLocationReady) {
                    advertisingSpotRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            advertisingSpotRefresh.setRefreshing(true);
                            advertisementStartId = 0;
                            advertisingSpotsEnd = false;
                            // A reload happens only when currentFilter is "everywhere" or
                            // "by_location". With "everywhere" the coordinates are passed as 0, 0.
                            if (currentFilter.equals("everywhere")) {
                                loadAdvertisementSpots("everywhere", 0, 0);
                            } else if (currentFilter.equals("by_location")) {
                                loadAdvertisementSpots("by_location", longitude, latitude);
                            }
                            isLocationReady = false;
                        }
                    });
                }
                if(eventRefreshPending) {
                    eventRefreshPending = false;
                    eventRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            eventRefresh.setRefreshing(true);
                            eventPage = 0;
                            eventAllLoaded = false;
                            if (currentFilter.equals("everywhere")) {
                                loadEvents("everywhere", 0, 0, true);
                            } else if (currentFilter.equals("by_location")) {
                                loadEvents("by_location", longitude, latitude, true);
                            }
                        }
                    });
                }

                if (horizontalAdvertisingSpotsReady) {
                    horizontalAdvertisingSpotsReady = false;
                    placeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            placeRefresh.setRefreshing(true);
                            placePage = 0;
                            placeAllLoaded = false;
                            if (currentFilter.equals("everywhere")) {
                                loadPlaces("everywhere", 0, 0, false);
                            } else if (currentFilter.equals("by_location")) {
                                loadPlaces("by_location", longitude, latitude, false);
                            }
                        }
                    });
                }
                if(horizontalProductsReady){
                    horizontalProductsReady = false;
                    opportunityRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            opportunityRefresh.setRefreshing(true);
                            opportunityPage = 0;
                            opportunityAllLoaded = false;
                            if (currentFilter.equals("everywhere")) {
                                loadOpportunities("everywhere", 0, 0, true);
                            } else if (currentFilter.equals("by_location")) {
                                loadOpportunities("by_location", longitude, latitude, true);
                            }
                        }
                    });
                }
                if(gridOnlineShopsReady){
                    gridOnlineShopsReady = false;
                    onlineShopRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            onlineShopRefresh.setRefreshing(true);
                            onlineShopPage = 0;
                            onlineShopAllLoaded = false;
                            loadOnlineShops(false);
                        }
                    });
                }
                if(isEventsLoaded){
                    isEventsLoaded = false;
                    productRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            productsOffset = 0;
                            productsDone = false;
                            productRefresh.setRefreshing(true);
                            loadOnlineProducts();
                        }
                    });
                }
                // This check runs after the reload runnables are posted. If the "extra" value is
                // absent it throws, the outer catch drops the exception, and the posted reloads
                // still run.
                if (data.getStringExtra("extra").equals("see_all_product")) {
                    seeProductsButton.performClick();
                }
                if (data.getStringExtra("extra").equals("see_all_small_ad")) {
                    seeSmallAdsButton.performClick();
                }
            } else if (requestCode == activityRequestCode && resultCode == RESULT_OK) {
                String type = data.getStringExtra("message");
                // The locale and country changes all start a fresh instance of this activity and
                // then finish this one. The matching DashboardActivity flag is cleared first so it
                // is not handled a second time.
                if (type.equals("locale_changed")) {
                    DashboardActivity.localeChanged = false;
                    Intent refresh = new Intent(this, ViewListActivityNew.class);
                    startActivity(refresh);
                    finish();
                } else if (type.equals("country_selector_changed")) {
                    DashboardActivity.countrySelectorChanged = false;
                    Intent refresh = new Intent(this, ViewListActivityNew.class);
                    startActivity(refresh);
                    finish();
                }else if (type.equals("country_changed")) {
                    DashboardActivity.countryChanged = false;
                    Intent refresh = new Intent(this, ViewListActivityNew.class);
                    startActivity(refresh);
                    finish();
                }else if (type.equals("logout")) {
                    startActivity(new Intent(this, InitActivity.class));
                    finish();
                }
            }else if (requestCode == addEventRequestCode && resultCode == RESULT_OK) {
                // After an event is added with addEventRequestCode, the events view is shown and
                // reloaded from page 0 with the current filter.
                showEvents();
                eventRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        eventRefresh.setRefreshing(true);
                        eventPage = 0;
                        eventAllLoaded = false;
                        if (currentFilter.equals("everywhere")) {
                            loadEvents("everywhere", 0, 0, true);
                        } else if (currentFilter.equals("by_location")) {
                            loadEvents("by_location", longitude, latitude, true);
                        }
                    }
                });
            }else if (requestCode == addOpportunityRequestCode && resultCode == RESULT_OK) {
                showOpportunities();
                opportunityRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        opportunityRefresh.setRefreshing(true);
                        opportunityPage = 0;
                        opportunityAllLoaded = false;
                        if (currentFilter.equals("everywhere")) {
                            loadOpportunities("everywhere", 0, 0, true);
                        } else if (currentFilter.equals("by_location")) {
                            loadOpportunities("by_location", longitude, latitude, true);
                        }
                    }
                });
            }else if (requestCode == addOnlineShopRequestCode && resultCode == RESULT_OK) {
                showOnlineShops();
                onlineShopRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        onlineShopRefresh.setRefreshing(true);
                        onlineShopPage = 0;
                        onlineShopAllLoaded = false;
                        loadOnlineShops(false);
                    }
                });
            }else if (requestCode == addSmallAdRequestCode && resultCode == RESULT_OK) {
                showSmallAds();
                smallAdRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        smallAdRefresh.setRefreshing(true);
                        smallAdPage = 0;
                        smallAdAllLoaded = false;
                        loadSmallAds(false);
                    }
                });
            }else if (requestCode == addPlaceRequestCode && resultCode == RESULT_OK) {
                showPlaces();
                placeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        placeRefresh.setRefreshing(true);
                        placePage = 0;
                        placeAllLoaded = false;
                        if (currentFilter.equals("everywhere")) {
                            loadPlaces("everywhere", 0, 0, false);
                        } else if (currentFilter.equals("by_location")) {
                            loadPlaces("by_location", longitude, latitude, false);
                        }
                    }
                });
            }else if (requestCode == onlineShopDetailsRequestCode && resultCode == RESULT_OK) {
                String message = data.getStringExtra("extra");
                if(message.equals("online_shop_content_edited")){
                    // A missing position gives -1, and the list access then throws into the outer
                    // catch. The list is left unchanged in that case.
                    int position = data.getIntExtra("position", -1);
                    String mainImageUrl = data.getStringExtra("main_media");
                    String name = data.getStringExtra("name");
                    String type = data.getStringExtra("type");
                    onlineShopItems.get(position).setMainMedia(mainImageUrl);
                    onlineShopItems.get(position).setName(name);
                    onlineShopItems.get(position).setType(type);
                    onlineShopAdapter.notifyDataSetChanged();

                }else
                if(message.equals("online_shop_deleted")){
                    int position = data.getIntExtra("position", -1);
                    // Removing an item shifts later positions down by one, so any position held
                    // elsewhere for a later item now points one place too far.
                    onlineShopItems.remove(position);
                    onlineShopAdapter.notifyDataSetChanged();
                }
            }else if(requestCode == mapRequestCode){
                recreate();
            }else if(requestCode == conversationsRequestCode && resultCode == RESULT_OK){
                int read = data.getIntExtra("message_read", 0);
                // The badge text is read back as the count. For example, a badge of "5" with
                // message_read 2 shows "3". A result of 0 or less hides the badge. A capped "99+"
                // is read as 99. Other badge text that is not a number throws and is caught above.
                int num_of_messages = Integer.parseInt(messageCountText.getText().toString().replace("+", "").trim()) - read;
                if (num_of_messages > 0) {
                    messageCountText.setText(num_of_messages + "");
                    messageCountText.setVisibility(View.VISIBLE);
                } else {
                    messageCountText.setVisibility(View.GONE);
                }

            }
        }catch (Exception e){

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Toggles the add layout. Each add action below closes it before starting its own screen.
     */
    public void onAddClicked(View v) {
        toggleAddLayout();
    }

    public void onAddEventClicked(View v) {
        // An empty stored login means no user is signed in. A dialog tagged "add_event" is shown
        // instead, and nothing is launched.
        if (userPreferences.getString("user_login", "").equals("")) {
            showLoginDialog(getString(R.string.add_event), getString(R.string.login_request_for_add_event), "add_event", null);
            return;
        }
        hideRevealBackground();
        Intent intent = new Intent(this, AddEventActivity.class);
        intent.putExtra("type_of_added_event", "simple_event");
        // The result comes back under addEventRequestCode, which reloads the event list.
        startActivityForResult(intent, addEventRequestCode);
    }

    public static boolean isLoading;
    private LinearLayout advertisingDetailPanel;
    private LinearLayout advertisingPanel;
    private LinearLayout mapLayout;
    private LinearLayout listLayout;
    private FusedLocationProviderClient appSessionHelper;
    private ImageButton advertisingIcon;

    /*TextView for displaying a count on the advertisingSpot button*/
    TextView advertisingSpotCounter;
    private LinearLayout footerLayout;
    private ImageButton seeOpportunitiesButton;
    private LinearLayout emptyStateLayout;

    /*ImageButton to show online shops*/
    private ImageButton seeOnlineShopsButton;
    TextView onlineShopNumberView;
    private boolean isLoadingMore;
    private boolean isLastPage;

    public void onAddLocationClicked(View view) {
        //check if the user is already logged before performing a location-addition-request
        if(userPreferences.getString("user_login","").equals("")) {
            showLoginDialog(getString(R.string.add_location), getString(R.string.login_request_for_add_place), "add_place",null );
        }
        else {
            hideRevealBackground();
            // The add menu is closed before the next screen opens, so it is not still shown on
            // return.
            startActivityForResult(new Intent(this, AddLocationActivity.class), addPlaceRequestCode);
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
            startActivityForResult(addOpportunityIntent, addOpportunityRequestCode);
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
            startActivityForResult(addOnlineShopIntent, addOnlineShopRequestCode);
        }
    }

    public void onAddTalvaTecClicked(View view) {
        //check if the user is already logged before performing a small-ad-addition-request
        if(userPreferences.getString("user_login","").equals("")) {
            showLoginDialog(getString(R.string.add_small_ad), getString(R.string.login_request_for_add_small_ad), "add_small_add",null );
        }
        else {
            hideRevealBackground();
            startActivityForResult(new Intent(this, AddTalvaTecActivity.class), addSmallAdRequestCode);
        }
    }

    @Override
    public void onBackPressed() {
        // The order matters. Each open layer is closed before the next one is looked at, and the
        // activity only finishes when nothing is open.
        if(fabOpen) {
            hideRevealBackground();
        }
        else if (cancelRequested) {
            hideSearchLayout();
        }
        else if(dashboardShown) {
            dashboardPanel.startAnimation(slideOutAnimation);
        }
        else if((expandableLayout.getVisibility() == View.GONE) || ((expandableLayout.getVisibility() == View.VISIBLE) && (advertisingSpots.size() > 0) && (horizontalAdvertisingArea.getVisibility() == View.GONE))) {
            openCategory("advertisment_spot");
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
        appSessionHelper = LocationServices.getFusedLocationProviderClient(this);
    }

    public void onDashboardClicked(View view) {
        // The listener is set again on every open. Tapping outside the panel runs the same
        // fade-out as the back key.
        dashboardOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dashboardPanel.startAnimation(slideOutAnimation);
            }
        });
        dashboardOverlay.setVisibility(View.VISIBLE);
        dashboardPanel.setVisibility(View.VISIBLE);
        dashboardPanel.startAnimation(slideInAnimation);
    }

    @Override
    protected void onDestroy() {
        isLoading=false;
        gridAdvertisingSpotsReady = false;
        // The stored receiver is unregistered here.
        unregisterReceiver(notificationReceiver);
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (player != null) {
            player.release();
        }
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
        if(networkChecker.isConnected()) {
            //check if the user is already logged before opening the conversations
            if(userPreferences.getString("user_login","").equals("")) {
                showLoginDialog(getString(R.string.my_messages), getString(R.string.login_request_for_my_messages), "my_messages",null );
            }
            else {
                startActivityForResult(new Intent(this, ConversationsActivity.class), conversationsRequestCode);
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
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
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
        horizontalAdvertisingArea.setVisibility(View.GONE);
        horizontalProductArea.setVisibility(View.GONE);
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
        seeEventsButton.setImageResource(R.mipmap.ic_events_gris);
        eventNumberView.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
        eventNumberView.setTextColor(ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        placeNumberView.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
        placeNumberView.setTextColor(ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.GONE);
        seeOpportunitiesButton.setImageResource(R.mipmap.ic_opportunities_gris);
        opportunityNumberView.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
        opportunityNumberView.setTextColor(ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.GONE);
        seeOnlineShopsButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.GONE);
        seeProductsButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.GONE);
        seeSmallAdsButton.setImageResource(R.mipmap.ic_small_ads_gris);
        smallAdNumberView.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
        smallAdNumberView.setTextColor(ContextCompat.getColor(this, R.color.colorGris_));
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

    public static boolean refreshAdvertisingSpots;
    public static boolean refreshEvents;
    public static boolean refreshPlaces;
    public static boolean refreshOpportunities;
    public static boolean refreshOnlineShops;
    public static boolean refreshProducts;
    public static boolean refreshSmallAds;
    public static boolean refreshUserPhoto;
    private LinearLayout byLocationLoading;
    TextView localityView;
    TextView fabAdd;
    ImageView localityIcon;
    List<EventItem> events;
    List<PlaceItem> places;
    RecyclerView advertisingSpotRecycler;
    private ImageButton closeDashboard;
    private Animation slideInAnimation;
    RecyclerView eventRecycler;
    private Animation slideOutAnimation;
    private RelativeLayout myEventsLayout;
    RecyclerView placeRecycler;
    private String[] monthNames;
    RecyclerView opportunityRecycler;
    private RelativeLayout settingsLayout;
    private RelativeLayout shareLayout;
    SwipeRefreshLayout productRefresh;
    RecyclerView talvaTecRecycler;

    /**
     * Page counters start at 0 and go back to 0 on every refresh or filter change. The matching
     * ...End flag, once true, stops scroll-to-load for that list until it is reset to false.
     */
    int advertisingSpotPage = 0;
    int productPage = 0;
    int talvaTecPage = 0;
    boolean eventsEnd = false;
    boolean opportunitiesEnd = false;
    boolean productsEnd = false;
    boolean smallAdsEnd = false;

    /**
     * Each ready flag makes its spinner ignore the selection callback fired by the initial layout.
     * Setting a flag back to false makes the next selection on that spinner be ignored again.
     */
    private boolean eventSpinnerReady = false;
    private boolean placeSpinnerReady = false;
    private boolean opportunitySpinnerReady = false;
    private boolean onlineShopSpinnerReady = false;
    private boolean talvaTecSpinnerReady = false;
    private boolean dashboardShown;
    private int intentExtraCode;
    private String countrySelection = "country_selected_only";
    private boolean initialized;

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

            avatarImageView = findViewById(R.id.user_photo);
            snackbarContainer = findViewById(R.id.parent_panel);
            countryFlag = findViewById(R.id.country_view);
            localityView = findViewById(R.id.locality_view);
            localityIcon = findViewById(R.id.locality_icon);
            eventTypeSpinner = findViewById(R.id.type_event);
            opportunityTypeSpinner = findViewById(R.id.type_opportunity);
            locationTypeSpinner = findViewById(R.id.type_location);
            onlineShopTypeSpinner = findViewById(R.id.type_online_shop);
            talvaTecTypeSpinner = findViewById(R.id.type_smal_ad);
            advertisingIcon = findViewById(R.id.see_advertising_spots);
            advertisingSpotCounter = findViewById(R.id.new_advertisings_number);
            seeEventsButton = findViewById(R.id.see_events);
            newEventsNumber = findViewById(R.id.new_events_number);
            eventNumberView = findViewById(R.id.event_number_view);
            placesButton = findViewById(R.id.see_places);
            newPlacesNumber = findViewById(R.id.new_places_number);
            placeNumberView = findViewById(R.id.place_number_view);
            seeOpportunitiesButton = findViewById(R.id.see_opportunities);
            newOpportunitiesNumber = findViewById(R.id.new_opportunities_number);
            opportunityNumberView = findViewById(R.id.opportunity_number_view);
            seeOnlineShopsButton = findViewById(R.id.see_online_shops);
            newOnlineShopsNumber = findViewById(R.id.new_online_shops_number);
            onlineShopNumberView = findViewById(R.id.online_shop_number_view);
            seeProductsButton = findViewById(R.id.see_products);
            newProductsNumber = findViewById(R.id.new_products_number);
            seeSmallAdsButton = findViewById(R.id.see_small_ads);
            newSmallAdsNumber = findViewById(R.id.new_small_ads_number);
            smallAdNumberView = findViewById(R.id.small_ad_number_view);
            elementsLoadingBackground = findViewById(R.id.elements_loading_background);
            elementsLoading = findViewById(R.id.elements_loading);

            advertisingDetailPanel = findViewById(R.id.layout0);
            advertisingPanel = findViewById(R.id.layout1);
            mapLayout = findViewById(R.id.layout2);
            listLayout = findViewById(R.id.layout3);
            footerLayout = findViewById(R.id.layout4);
            emptyStateLayout = findViewById(R.id.layout5);
            expandableLayout = findViewById(R.id.layout6);

            eventProgress = findViewById(R.id.event_type_loading);
            loadingIndicator = findViewById(R.id.place_type_loading);
            opportunityProgress = findViewById(R.id.opportunity_type_loading);
            onlineShopProgress = findViewById(R.id.online_shop_type_loading);


            dashboardOverlay = findViewById(R.id.invisible_panel);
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
                    dashboardOverlay.setVisibility(View.GONE);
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
                            countryContentLoadingSetting = countrySelection = "country_selected_only";
                            // The flag's tag holds the name of the country now selected.
                            countryFlag.setTag(countryNames.get(position));
                            // Each country id needs a drawable named f<id>. For example, id 12
                            // gives "@drawable/f12". getIdentifier returns 0 when no such drawable
                            // exists.
                            String drawableLocalityName = "drawable/f" + String.valueOf(countryIds.get(position));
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
                            countryContentLoadingSetting = countrySelection = "all_countries";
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
                                    // The runtime permission check runs only on API 23 and above.
                                    // On lower levels the code goes straight to the GPS provider
                                    // check in the else-if.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
                                                        countryContentLoadingSetting = countrySelection = "country_selected_only";
                                                        countryFlag.setTag(countryNames.get(position));
                                                        String drawableLocalityName = "drawable/f" + String.valueOf(countryIds.get(position));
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
                                advertisementStartId = 0;
                                eventPage = 0;
                                placePage = 0;
                                opportunityPage = 0;
                                onlineShopPage = 0;
                                productsOffset = 0;
                                smallAdPage = 0;
                                advertisingSpotsEnd = false;
                                eventAllLoaded = false;
                                placeAllLoaded = false;
                                opportunityAllLoaded = false;
                                onlineShopAllLoaded = false;
                                productsDone = false;
                                smallAdAllLoaded = false;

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
                            eventAllLoaded = false;
                            if (currentFilter.equals("everywhere")) {
                                loadEvents("everywhere", 0d, 0d, true);
                            } else if (currentFilter.equals("by_location")) {
                                loadEvents("by_location", longitude, latitude, true);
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
                    smallAdRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            smallAdRefresh.setRefreshing(true);
                            smallAdPage = 0;
                            smallAdAllLoaded = false;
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
                            placeAllLoaded = false;
                            if (currentFilter.equals("everywhere")) {
                                loadPlaces("everywhere", 0d, 0d, true);
                            } else if (currentFilter.equals("by_location")) {
                                loadPlaces("by_location", longitude, latitude, true);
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
                            opportunityAllLoaded = false;
                            if (currentFilter.equals("everywhere")) {
                                loadOpportunities("everywhere", 0d, 0d, true);
                            } else if (currentFilter.equals("by_location")) {
                                loadOpportunities("by_location", longitude, latitude, true);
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
                            onlineShopAllLoaded = false;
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

            smallAdEmptyView = findViewById(R.id.small_ad_empty_view);

            advertisingSpots = new ArrayList<>();
            // Both advertising adapters wrap the same list object. A change to advertisingSpots
            // therefore shows in the horizontal row and in the grid, and both views page through
            // the same advertisementStartId and advertisingSpotsEnd. The cast holds because the
            // field was just given an ArrayList.
            horizontalSpotAdapter = new SpotAdapter2(ViewListActivityNew.this, (ArrayList<Advertisement>) advertisingSpots);

            spotAdapter = new SpotAdapter(ViewListActivityNew.this, advertisingSpots);

            events = new ArrayList<>();
            eventAdapter = new EventAdapter(ViewListActivityNew.this, (ArrayList<EventItem>) events);

            places = new ArrayList<>();
            placeAdapter = new PlaceAdapter2(ViewListActivityNew.this, (ArrayList<PlaceItem>) places);

            opportunities = new ArrayList<>();
            opportunityAdapter = new OpportunityAdapter2(ViewListActivityNew.this, (ArrayList<OpportunityItem>) opportunities);

            onlineShopItems = new ArrayList<>();
            onlineShopAdapter = new ShopItemAdapter(ViewListActivityNew.this, (ArrayList<OnlineShopItem>) onlineShopItems);

            products = new ArrayList<>();
            // horizontalProductAdapter and productGridAdapter share one products list, and with it
            // productsOffset and productsDone. Scrolling either the horizontal row or the grid
            // advances the same paging.
            horizontalProductAdapter = new ProductAdapter(ViewListActivityNew.this, (ArrayList<Product>) products);
            productGridAdapter = new ProductGridAdapter(ViewListActivityNew.this, products);

            smallAds = new ArrayList<>();
            smallAdAdapter = new TalvaTecListAdapter(ViewListActivityNew.this, (ArrayList<SmallAd>) smallAds);
            horizontalAdvertisingArea = findViewById(R.id.horizontal_advertising_area);
            horizontalAdvertisingRecycler = findViewById(R.id.horiz_advertising_recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            horizontalAdvertisingRecycler.setLayoutManager(linearLayoutManager);
            horizontalMoreAdvertisingLoading = findViewById(R.id.horizontal_more_advertising_loading);
            horizontalAdvertisingRecycler.setAdapter(horizontalSpotAdapter);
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
                                if (position[0] <= lastVisible && position[0] < advertisingSpots.size()) {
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
                            loadAdvertisementSpots("by_location", longitude, latitude);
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
                                if (position[0] <= lastVisible && position[0] < products.size()) {
                                    // Send the next item
                                    sendElementSeen(products.get(position[0]).getId(), "product");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!horizontalProductRecycler.canScrollHorizontally(1) && !productsDone && !contentLoading) {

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
            advertisingSpotRecycler.setAdapter(spotAdapter);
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
                    advertisementStartId = 0;
                    advertisingSpotsEnd = false;
                    advertisingSpotRefresh.setRefreshing(true);
                    if (currentFilter.equals("everywhere")) {
                        loadAdvertisementSpots("everywhere", 0d, 0d);
                    } else if (currentFilter.equals("by_location")) {
                        loadAdvertisementSpots("by_location", longitude, latitude);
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
                                if (position[0] <= lastVisible && position[0] < advertisingSpots.size()) {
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
                    // shares advertisementStartId and advertisingSpotsEnd with that row.
                    if (!advertisingSpotRecycler.canScrollVertically(1) && !advertisingSpotsEnd && !contentLoading) {

                        contentLoading = true;
                        moreAdvertisingSpotLoading.setVisibility(View.VISIBLE);
                        if (currentFilter.equals("everywhere")) {
                            loadAdvertisementSpots("everywhere", 0d, 0d);
                        } else if (currentFilter.equals("by_location")) {
                            loadAdvertisementSpots("by_location", longitude, latitude);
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
                    eventAllLoaded = false;
                    eventRefresh.setRefreshing(true);
                    if (currentFilter.equals("everywhere")) {
                        loadEvents("everywhere", 0d, 0d, false);
                    } else if (currentFilter.equals("by_location")) {
                        loadEvents("by_location", longitude, latitude, false);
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
                                if (position[0] <= lastVisible && position[0] < events.size()) {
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
                    if (!eventRecycler.canScrollVertically(1) && !eventAllLoaded && !contentLoading) {

                        contentLoading = true;
                        moreEventLoading.setVisibility(View.VISIBLE);
                        if (currentFilter.equals("everywhere")) {
                            loadEvents("everywhere", 0d, 0d, false);
                        } else if (currentFilter.equals("by_location")) {
                            loadEvents("by_location", longitude, latitude, false);
                        }
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            eventRecycler.setNestedScrollingEnabled(true);
            setEventClickListener(eventRecycler, R.layout.recycler_view_event_item);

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
                    placeAllLoaded = false;
                    placeRefresh.setRefreshing(true);
                    if (currentFilter.equals("everywhere")) {
                        loadPlaces("everywhere", 0d, 0d, false);
                    } else if (currentFilter.equals("by_location")) {
                        loadPlaces("by_location", longitude, latitude, false);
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
                                if (position[0] <= lastVisible && position[0] < places.size()) {
                                    // Send the next item
                                    sendElementSeen(places.get(position[0]).getId(), "location");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!placeRecycler.canScrollVertically(1) && !placeAllLoaded && !contentLoading) {

                        contentLoading = true;
                        morePlaceLoading.setVisibility(View.VISIBLE);
                        if (currentFilter.equals("everywhere")) {
                            loadPlaces("everywhere", 0d, 0d, false);
                        } else if (currentFilter.equals("by_location")) {
                            loadPlaces("by_location", longitude, latitude, false);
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
                    opportunityAllLoaded = false;
                    opportunityRefresh.setRefreshing(true);
                    if (currentFilter.equals("everywhere")) {
                        loadOpportunities("everywhere", 0d, 0d, false);
                    } else if (currentFilter.equals("by_location")) {
                        loadOpportunities("by_location", longitude, latitude, false);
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
                                if (position[0] <= lastVisible && position[0] < opportunities.size()) {
                                    // Send the next item
                                    sendElementSeen(opportunities.get(position[0]).getId(), "opportunity");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!opportunityRecycler.canScrollVertically(1) && !opportunityAllLoaded && !contentLoading) {

                        contentLoading = true;
                        moreOpportunityLoading.setVisibility(View.VISIBLE);
                        if (currentFilter.equals("everywhere")) {
                            loadOpportunities("everywhere", 0d, 0d, false);
                        } else if (currentFilter.equals("by_location")) {
                            loadOpportunities("by_location", longitude, latitude, false);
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
                    onlineShopAllLoaded = false;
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
                        sendElementSeen(onlineShopItems.get(position[0]).getId(), "online_shop");

                        // Report the next visible item after a delay of 4 seconds
                        new CountDownTimer(4000, 1000) {  // 4 seconds
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Check if there are more items to send
                                position[0]++;
                                if (position[0] <= lastVisible && position[0] < onlineShopItems.size()) {
                                    // Send the next item
                                    sendElementSeen(onlineShopItems.get(position[0]).getId(), "online_shop");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!onlineShopRecycler.canScrollVertically(1) && !onlineShopAllLoaded && !contentLoading) {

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
            onlineProductRecycler.setAdapter(productGridAdapter);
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
                    productsOffset = 0;
                    productsDone = false;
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
                                if (position[0] <= lastVisible && position[0] < products.size()) {
                                    // Send the next item
                                    sendElementSeen(products.get(position[0]).getId(), "product");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!onlineProductRecycler.canScrollVertically(1) && !productsDone && !contentLoading) {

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
            talvaTecRecycler.setAdapter(smallAdAdapter);
            smallAdRefresh = findViewById(R.id.refresh_small_ad_list);
            // Configure the refreshing colors
            smallAdRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorGreen),
                    getResources().getColor(R.color.colorBlue),
                    getResources().getColor(R.color.colorRed),
                    getResources().getColor(R.color.colorRedVin),
                    getResources().getColor(R.color.colorYellow));

            smallAdRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    smallAdPage = 0;
                    smallAdAllLoaded = false;
                    smallAdRefresh.setRefreshing(true);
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
                                if (position[0] <= lastVisible && position[0] < smallAds.size()) {
                                    // Send the next item
                                    sendElementSeen(smallAds.get(position[0]).getId(), "small_ad");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    if (!talvaTecRecycler.canScrollVertically(1) && !smallAdAllLoaded && !contentLoading) {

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
            // checkNetworkAndReload runs directly; if either is missing, they are requested
            // first. Below API 24 it runs straight away.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                requestStoragePermissions();
            } else {
                checkNetworkAndReload();
            }

            // Show the user's photo from internal storage, the images folder or the server
            String photoName = userPreferences.getString("user_photo", "");
            // The default picture is set first, so it shows while a local or remote image loads,
            // or if none is found. userPreferences, appPreferences and imageLoader must be set
            // before this point.
            avatarImageView.setImageResource(R.drawable.profil_vieg);
            // Lookup order: the app's private files first, then AppConfig.DOWNLOAD_DIR_PATH, then
            // the server. The first place where the .jpg exists is used.
            if (!getFileStreamPath(photoName + ".jpg").exists()) {
                String imagesDirectory = AppConfig.DOWNLOAD_DIR_PATH;
                if (!new File(imagesDirectory, photoName + ".jpg").exists()) {
                    // The remote address is the stored prefix followed directly by the file name,
                    // for example prefix + "me.jpg".
                    imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_profil_), "") + photoName + ".jpg",
                            avatarImageView);
                } else {
                    // The path here is joined with no separator, while the check above used new
                    // File(dir, name). Both name the same file only when imagesDirectory ends with
                    // a separator, for example "<dir>/" + "me" + ".jpg".
                    imageLoader.loadImage("file://" + imagesDirectory + photoName + ".jpg", avatarImageView);
                }
            } else {
                imageLoader.loadImage("file://" + getFileStreamPath(photoName + ".jpg").getPath(), avatarImageView);
            }
            // mkdirs returns false when the folders already exist, and the result is not needed.
            // They are created after the photo lookup, so on a first run that lookup finds no
            // local file and goes to the server.
            new File(AppConfig.APP_DIRECTORY).mkdirs();
            new File(AppConfig.DOWNLOAD_DIR_PATH).mkdirs();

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
            ContextCompat.registerReceiver(this, notificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            AppConfig.currentAddress = getLocalClassName();

            initialized = true;
        }
        // Runs on every start, after the one-time setup when there is one.
        super.onStart();
    }

    private ProgressBar loadingIndicator;
    TextView newEventsNumber;
    int selectedIndex = 0;
    private boolean stateFlag;

    /**
     * Shows the places tab. Its type list is fetched only the first time, while its spinner is
     * still empty.
     */
    public void showPlaces() {
        horizontalAdvertisingArea.setVisibility(View.GONE);
        horizontalProductArea.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);

        advertisingPanel.setVisibility(View.GONE);
        seeEventsButton.setImageResource(R.mipmap.ic_events_gris);
        eventNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        eventNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.VISIBLE);
        placesButton.setImageResource(R.mipmap.ic_places);
        placeNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorBlue));
        placeNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        // A visible badge means there is unseen news for this tab. Hiding it and calling
        // setPlacesSeen happens only while the badge is showing, so returning to the tab does not
        // mark it seen again.
        if (newPlacesNumber.getVisibility()==View.VISIBLE) {
            newPlacesNumber.setVisibility(View.GONE);
            this.setPlacesSeen();
        }
        listLayout.setVisibility(View.GONE);
        seeOpportunitiesButton.setImageResource(R.mipmap.ic_opportunities_gris);
        opportunityNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        opportunityNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.GONE);
        seeOnlineShopsButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.GONE);
        seeProductsButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.GONE);
        seeSmallAdsButton.setImageResource(R.mipmap.ic_small_ads_gris);
        smallAdNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        smallAdNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        // The count stays 0 until a response fills the adapter, so opening the tab again before
        // that starts another request.
        if (locationTypeSpinner.getCount()==0) this.loadPlacesForLocale(locale);
    }

    /**
     * When intentExtraCode is 2 this button only closes the screen. Otherwise it opens a popup
     * whose only handled item starts MapsActivity.
     */
    public void onViewMapClicked(View v){
        if (this.checkPlayServices()){
            if (intentExtraCode==2) this.finish();

            else {
                PopupMenu popup = new PopupMenu(ViewListActivityNew.this, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.view_map_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.map_view:
                                Intent mapsIntent = new Intent(ViewListActivityNew.this, MapsActivity.class);
                                // The result comes back under mapRequestCode, and extra is always
                                // 1 from here.
                                mapsIntent.putExtra("extra", 1);
                                startActivityForResult(mapsIntent, mapRequestCode);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                androidx.appcompat.view.menu.MenuPopupHelper menuHelper;

                // The helper is built on the popup's own menu, with v as the anchor.
                menuHelper = new androidx.appcompat.view.menu.MenuPopupHelper(ViewListActivityNew.this, (androidx.appcompat.view.menu.MenuBuilder) popup.getMenu(), v);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }

        }
    }

    /**
     * Fetches the location types for localeCode and fills locationTypeSpinner with them. The
     * spinner stays disabled and the indicator stays visible until a response is parsed.
     */
    public void loadPlacesForLocale(final String localeCode) {

        loadingIndicator.setVisibility(View.VISIBLE);
        locationTypeSpinner.setEnabled(false);

        eventTypesLoading = true;

        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        params.put("locale", localeCode);

        startLoading();

        // The endpoint address is read from preferences, under the key named by
        // R.string.access_type_location_.
        NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_type_location_), ""), params, new com.loopj.android.http.JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                // The response is dropped once the screen is closed, before any field or view is
                // touched.
                if (activityClosed) return;
                // The request is over, so the loading thread is stopped and the flags are updated
                // before the view checks below.
                loadingThread.interrupt();
                isRequestInProgress = false;
                responseReceived = true;


                // A finishing activity keeps the updated flags but gets no new adapter.
                if (ViewListActivityNew.this.isFinishing()) {
                    return;
                }


                // Position 0 is always the "all" entry, and server items start at position 1. A
                // response of 3 objects gives 4 entries.
                ArrayList<String> locationTypes = new ArrayList<>();
                locationTypes.add(getString(R.string.all_type));
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject locationType = response.getJSONObject(i);
                        // Each object carries one name per language, under "_" followed by the
                        // locale code. For locale "fr" the key read is "_fr".
                        locationTypes.add(locationType.getString("_" + localeCode));
                    }

                    // The adapter is built only after every item has parsed. A JSONException on
                    // any item leaves the spinner as it was.
                    ArrayAdapter<String> locationTypesAdapter = new ArrayAdapter<>(ViewListActivityNew.this, android.R.layout.simple_spinner_item, locationTypes);
                    locationTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    locationTypeSpinner.setAdapter(locationTypesAdapter);
                    locationTypeSpinner.setEnabled(true);
                    loadingIndicator.setVisibility(View.GONE);
                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {

            }

        });

    }

    /**
     * Shows the events tab. It clears the events badge and loads the event types only while
     * eventTypeSpinner is empty.
     */
    public void showEvents() {
        horizontalAdvertisingArea.setVisibility(View.GONE);
        horizontalProductArea.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);
        advertisingPanel.setVisibility(View.VISIBLE);
        if (newEventsNumber.getVisibility()==View.VISIBLE) {
            newEventsNumber.setVisibility(View.GONE);
            setEventsSeen();
        }
        seeEventsButton.setImageResource(R.mipmap.ic_events);
        eventNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGreen));
        eventNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        placeNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        placeNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.GONE);
        seeOpportunitiesButton.setImageResource(R.mipmap.ic_opportunities_gris);
        opportunityNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        opportunityNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.GONE);
        seeOnlineShopsButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.GONE);
        seeProductsButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.GONE);
        seeSmallAdsButton.setImageResource(R.mipmap.ic_small_ads_gris);
        smallAdNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        smallAdNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        // Loads on the first visit only. Later visits keep the list already fetched.
        if ((eventTypeSpinner.getCount()==0) ) this.loadEventAccessTypes(locale);
    }

    /**
     * Shows the online shops tab. Its types go into onlineShopTypeSpinner, which is loaded only
     * while it is empty.
     */
    public void showOnlineShops(){
        horizontalAdvertisingArea.setVisibility(View.GONE);
        horizontalProductArea.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);
        advertisingPanel.setVisibility(View.GONE);
        seeEventsButton.setImageResource(R.mipmap.ic_events_gris);
        eventNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        eventNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        placeNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        placeNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.GONE);
        seeOpportunitiesButton.setImageResource(R.mipmap.ic_opportunities_gris);
        opportunityNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        opportunityNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.VISIBLE);
        seeOnlineShopsButton.setImageResource(R.mipmap.ic_online_shops);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorRedVin));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        emptyStateLayout.setVisibility(View.GONE);
        if (newOnlineShopsNumber.getVisibility()==View.VISIBLE) {
            newOnlineShopsNumber.setVisibility(View.GONE);
            setOnlineShopsSeen();
        }

        seeProductsButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.GONE);
        seeSmallAdsButton.setImageResource(R.mipmap.ic_small_ads_gris);
        smallAdNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        smallAdNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        if ((onlineShopTypeSpinner.getCount()==0) ) this.loadOnlineShopAccessTypes(locale);
    }

    /**
     * Shows the opportunities tab. newOpportunitiesNumber acts as its badge, and the types load
     * only while opportunityTypeSpinner is empty.
     */
    public void showOpportunities(){
        horizontalAdvertisingArea.setVisibility(View.GONE);
        horizontalProductArea.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);
        advertisingPanel.setVisibility(View.GONE);
        seeEventsButton.setImageResource(R.mipmap.ic_events_gris);
        eventNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        eventNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        placeNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        placeNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.VISIBLE);
        seeOpportunitiesButton.setImageResource(R.mipmap.ic_opportunities);
        opportunityNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorRed));
        opportunityNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        if (newOpportunitiesNumber.getVisibility()==View.VISIBLE) {
            newOpportunitiesNumber.setVisibility(View.GONE);
            this.setOpportunitiesSeen();
            //Set notification view seen
        }
        footerLayout.setVisibility(View.GONE);
        seeOnlineShopsButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.GONE);
        seeProductsButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.GONE);
        seeSmallAdsButton.setImageResource(R.mipmap.ic_small_ads_gris);
        smallAdNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        smallAdNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        if ((opportunityTypeSpinner.getCount()==0) ) this.loadOpportunityAccessTypes(locale);
    }

    /**
     * Shows the products tab. Unlike the other tabs, no type list is loaded here. The tab only
     * clears its badge.
     */
    public void showProducts(){
        horizontalAdvertisingArea.setVisibility(View.GONE);
        horizontalProductArea.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);
        advertisingPanel.setVisibility(View.GONE);
        seeEventsButton.setImageResource(R.mipmap.ic_events_gris);
        eventNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        eventNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        placeNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        placeNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.GONE);
        seeOpportunitiesButton.setImageResource(R.mipmap.ic_opportunities_gris);
        opportunityNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        opportunityNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.GONE);
        seeOnlineShopsButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.VISIBLE);
        seeProductsButton.setImageResource(R.mipmap.ic_products);
        expandableLayout.setVisibility(View.GONE);
        seeSmallAdsButton.setImageResource(R.mipmap.ic_small_ads_gris);
        smallAdNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        smallAdNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        if (newProductsNumber.getVisibility()==View.VISIBLE) {
            newProductsNumber.setVisibility(View.GONE);
            this.setProductsSeen();
        }
    }

    @Override
    public void onResult(com.google.android.gms.common.api.Result locationSettingsResult) {
        // Only status 6 is acted on. Any other code leaves the result as it is.
        final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            // resolution required
            case 6:
                try {
                    // The outcome returns to this activity under locationRequestCode.
                    status.startResolutionForResult(ViewListActivityNew.this, locationRequestCode);
                } catch (IntentSender.SendIntentException e) {

                }
                break;
            }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Shows the small ads tab and clears its badge. Like products, it loads no type list.
     */
    public void showSmallAds(){
        horizontalAdvertisingArea.setVisibility(View.GONE);
        horizontalProductArea.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);
        advertisingPanel.setVisibility(View.GONE);
        seeEventsButton.setImageResource(R.mipmap.ic_events_gris);
        eventNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        eventNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        placeNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        placeNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.GONE);
        seeOpportunitiesButton.setImageResource(R.mipmap.ic_opportunities_gris);
        opportunityNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        opportunityNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.GONE);
        seeOnlineShopsButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.GONE);
        seeProductsButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.VISIBLE);
        seeSmallAdsButton.setImageResource(R.mipmap.ic_small_ads);
        smallAdNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorYellow));
        smallAdNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        if (newSmallAdsNumber.getVisibility()==View.VISIBLE){
            newSmallAdsNumber.setVisibility(View.GONE);
            this.setAdsSeen();
        }
    }

    /**
     * Schedule a job using JobScheduler.
     *
     * @param context The context to use for scheduling a new job on.
     */
    public void scheduleUpdateJob(Context context) {
        // The job always uses id 0, so each call schedules under that same id rather than adding a
        // separate job.
        ComponentName jobService = new ComponentName(context,
                UpdateNotificationsServiceWithJobService.class);
        // Builds JobInfo.
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(0 /* JOB ID */,
                jobService);
        // JobService can survive reboots!
        jobInfoBuilder.setPersisted(true);
        // 5 * 60000 ms = 300000 ms, five minutes before the job may run.
        jobInfoBuilder.setMinimumLatency(5 * 60000);
        // 5 * 60000 ms = 300000 ms, no earlier than the minimum latency.
        jobInfoBuilder.setOverrideDeadline(5 * 60000);


        // Get the JobScheduler instance
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        // Schedule the job.
        jobScheduler.schedule(jobInfoBuilder.build());
    }

    /**
     * Opens phone password recovery. Its result returns under request code 0.
     */
    public void startPasswordRecovery(){
        Intent recoveryIntent=new Intent(this, PhonePasswordRecoveryActivity.class);
        startActivityForResult(recoveryIntent, 0);
    }

    private Spinner primarySpinner;
    private Spinner secondarySpinner;
    private ImageButton actionButton;
    TextView primaryText;
    TextView secondaryText;
    int counter = 0;
    boolean isActive = false;
    private boolean isPending = false;
    public ExoPlayer player;

    private class AdPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        private Context context;
        private LayoutInflater inflater;

        int selectedPage = 0;
        private String elementType;
        private String elementName;
        private String localeCode = "";
        private String[] mediaNames = null;
        private String[] mediaLabels = null;
        private String[] linkParts = null;
        private String advertText = "";
        private SharedPreferences appPrefs;
        private SharedPreferences userPrefs;

        public AdPagerAdapter(Context context, String elementType, String elementName, String media_names, String media_labels, String linkss) {
            this.context = context;
            this.elementType = elementType;
            this.elementName = elementName;
            // Each "/"-separated entry is one page. An entry containing "." is a video file name;
            // any other entry is an image base name that gets ".jpg" appended. For example,
            // "a1/clip.mp4" gives an image page "a1.jpg" and a video page.
            this.mediaNames = media_names.split("/");
            this.mediaLabels = media_labels.split("/");
            // The full unsplit string is still kept in advertText and passed to the media viewer.
            this.linkParts = linkss.split("#-/-#");
            this.advertText = linkss;
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            appPrefs = context.getSharedPreferences("app_informations", MODE_PRIVATE);
            userPrefs = context.getSharedPreferences("user_informations", MODE_PRIVATE);

            localeCode = appPrefs.getString("locale", "");
            Configuration config = new Configuration();
            switch (localeCode) {
                case "fr":
                    config.locale = Locale.FRENCH;
                    break;
                case "en":
                    config.locale = Locale.ENGLISH;
                    break;
                default:
                    // Unknown locale: leave the resources' configuration untouched
                    return;
            }
            context.getResources().updateConfiguration(config,null);
        }

        @Override
        public int getCount() {
            // An empty media_names string still splits into one empty entry, so there is one page.
            return mediaNames.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The item view is cast to FrameLayout here and in destroyItem, so the root of the
            // item layout must be a FrameLayout.
            return view == ((FrameLayout) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(player != null) {
                player.stop();
            }
            container.removeView((FrameLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Only one player is held at a time. Building or removing any page stops it, including
            // neighbour pages the pager builds off screen.
            if(player != null) {
                player.stop();
            }
            View itemView = inflater.inflate(R.layout.spot_dialog_pager_item, container, false);
            if(!mediaNames[position].contains(".")) {
                FrameLayout img_pic = itemView.findViewById(R.id.image_layout);
                final ImageView img_spot = itemView.findViewById(R.id.image);
                final ProgressBar progressBar = itemView.findViewById(R.id.image_loading);
                img_pic.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                RequestBuilder<Bitmap> req;
                SimpleTarget customTarget;
                // Images are looked up in app-internal files first, then in the download
                // directory, and only then requested from the network.
                if(!context.getFileStreamPath(mediaNames[position] + ".jpg").exists()) {
                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH, mediaNames[position]+".jpg").exists()) {
                        // The tag records which file this view expects. Callbacks that arrive late
                        // set the bitmap only while the tag still matches.
                        img_spot.setTag(mediaNames[position]+".jpg");
                        // For name "a1", the key is the image base address from prefs plus
                        // "a1.jpg". The request on the next line drops every ".jpg", so it asks
                        // for base plus "a1".
                        final String key = context.getSharedPreferences("app_informations", MODE_PRIVATE) == null ? null : appPrefs.getString(context.getString(R.string.get_image_advertising_),"")+mediaNames[position]+".jpg";

                        req = Glide.with(context).asBitmap().load(key.replace(".jpg",""));
                        customTarget = new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable drawable) {
                                // Retry the download without the "www." prefix
                                Glide.with(context).asBitmap().load(key.replace("www.","").replace(".jpg","")).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        // Saving the image to internal storage under "a1.jpg"
                                        // means the first lookup above finds it next time, and the
                                        // network is skipped.
                                        ImageUtils.saveBitmapToInternal(context, resource, mediaNames[position] + ".jpg");
                                        if(img_spot.getTag().equals(mediaNames[position] + ".jpg")) {
                                            img_spot.setImageBitmap(resource);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(Drawable drawable) {
                                        super.onLoadFailed(drawable);
                                    }
                                });
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                ImageUtils.saveBitmapToInternal(context, resource, mediaNames[position] + ".jpg");
                                if(img_spot.getTag().equals(mediaNames[position] + ".jpg")) {
                                    img_spot.setImageBitmap(resource);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        };
                    } else {
                        img_spot.setTag(mediaNames[position] + ".jpg");
                        // The directory and file name are joined as plain strings. This relies on
                        // DOWNLOAD_DIR_PATH ending with a separator.
                        req = Glide.with(context).asBitmap().load("file://" + AppConfig.DOWNLOAD_DIR_PATH + mediaNames[position] + ".jpg");
                        customTarget = new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (img_spot.getTag().equals(mediaNames[position] + ".jpg")) {
                                    img_spot.setImageBitmap(resource);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadFailed(Drawable drawable) {
                                super.onLoadFailed(drawable);
                            }
                        };
                    }
                } else {
                    img_spot.setTag(mediaNames[position] + ".jpg");
                    req = Glide.with(context).asBitmap().load("file://" + context.getFileStreamPath(mediaNames[position] + ".jpg").getPath());
                    customTarget = new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if(img_spot.getTag().equals(mediaNames[position] + ".jpg")) {
                                img_spot.setImageBitmap(resource);
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            super.onLoadFailed(drawable);
                        }
                    };
                }
                req.into(customTarget);
                img_spot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list covers every page and uses the same image/video rule as the
                        // adapter, so current_position indexes the tapped page.
                        ArrayList<String> paths = new ArrayList<>();
                        for(int l = 0; l < mediaNames.length; l++) {
                            if(mediaNames[l].contains(".")) {
                                paths.add(appPrefs.getString(context.getString(R.string.get_video_advertising_),"") + mediaNames[l]);
                            } else {
                                paths.add(appPrefs.getString(context.getString(R.string.get_image_advertising_),"") + mediaNames[l] + ".jpg");
                            }
                        }
                        Intent intent = new Intent(context, MediaViewer.class);
                        intent.putExtra("type_of_element", elementType);
                        intent.putExtra("name_of_element", elementName);
                        intent.putExtra("media_type", "");
                        intent.putExtra("id_of_element", 0);
                        intent.putExtra("category_of_element", "");
                        intent.putStringArrayListExtra("links", paths);
                        intent.putExtra("current_position", position);
                        intent.putExtra("author", "advertisment_spot");
                        intent.putExtra("advert_text", advertText);
                        context.startActivity(intent);
                    }
                });
            } else {
                com.google.android.exoplayer2.ui.StyledPlayerView videoView = itemView.findViewById(R.id.video);
                videoView.setVisibility(View.VISIBLE);
                // Each video page builds its own player, and the shared field then refers to the
                // newest one.
                if (player != null) {
                    player.release();
                }
                player = new ExoPlayer.Builder(context).build();
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setMaxVideoSizeSd().build());
                videoView.setPlayer(player);
                // Video addresses are the video base from prefs plus the entry as given, including
                // its extension. No ".jpg" is added.
                Uri uri = Uri.parse(appPrefs.getString(context.getString(R.string.get_video_advertising_),"") + mediaNames[position]);

                MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();
                player.setMediaItem(mediaItem);
                player.prepare();
                player.setPlayWhenReady(true);
            }
            // The container only adds the view here. It is removed again in destroyItem.
            container.addView(itemView);
            return itemView;
        }
    }

    /**
     * Handles one combined response for every category. Each JSON object names its kind in
     * category_of_element and is routed to its own list. Keeps the request params, filter, coordinates
     * and autoClick so a retry can repeat the request unchanged.
     */
    static class ElementsResponseHandler extends JsonHttpResponseHandler {

        final RequestParams params;

        final String filter;

        final double latitude;

        final double longitude;

        final boolean autoClick;

        final ViewListActivityNew viewList;

        /**
         * Argument order differs from field order: flag comes before the params and the coordinates
         * come last.
         */
        ElementsResponseHandler(ViewListActivityNew viewListActivityNew, boolean autoClick, RequestParams params, String filter, double latitude, double longitude) {
            super();
            viewList = viewListActivityNew;
            this.autoClick = autoClick;
            this.params = params;
            this.filter = filter;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // While the activity is open, each call shows a short toast and starts a 4000 ms
            // timer that reissues the same request. Nothing here counts attempts, so repeated failures
            // keep retrying.
            if (viewList.isFinishing() || viewList.isDestroyed()) {
                return;
            }
            Toast.makeText(viewList, viewList.getString(R.string.please_wait_a_little), Toast.LENGTH_SHORT).show();
            (new ElementsRetryTimer(this, 4000L, 1000L)).start();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            // A closed activity returns before touching loadingThread or the request flags, so they
            // keep their in-flight values.
            if (viewList.activityClosed)
            {
                return;
            }
            // The flags are reset before the isFinishing check. A finishing activity still records
            // that the request ended, but its views are left alone.
            viewList.loadingThread.interrupt();
            viewList.isRequestInProgress = false;
            viewList.responseReceived = true;
            if (viewList.isFinishing())
            {
                return;
            }
            // isLoading is static, so its value is shared by every instance of the activity.
            ViewListActivityNew.isLoading = true;
            // Lists are cleared first so this response replaces earlier content. The paging tests
            // below therefore count only this response's items.
            viewList.clearLists();
            try
            {
                // Objects whose category matches no branch are skipped. A missing key or non-integer
                // value makes getString or getInt throw JSONException. That jumps past all the view
                // and refresh updates below to the empty catch, and items parsed so far stay in the
                // lists.
                for (int index = 0; index < response.length(); index++)
                {
                    JSONObject item = response.getJSONObject(index);
                    // Categories are compared with equals, so the server value must match exactly,
                    // including the spelling "advertisment_spot".
                    if (item.getString("category_of_element").equals("new_elements"))
                    {
                        int newAdvertisings = item.getInt("new_advertisings");
                        int newEvents = item.getInt("new_events");
                        int newPlaces = item.getInt("new_places");
                        int newOpportunities = item.getInt("new_opportunities");
                        int newOnlineShops = item.getInt("new_online_shops");
                        int newProducts = item.getInt("new_products");
                        int newSmallAds = item.getInt("new_small_ads");
                        // For every badge, a count of 0 hides the view and any other count
                        // shows it.
                        if (newAdvertisings != 0)
                        {
                            viewList.advertisingSpotCounter.setVisibility(View.VISIBLE);
                            // This badge uses a strict bound and keeps the real count. For example, 9
                            // shows "9", 10 shows "10+" and 23 shows "23+".
                            if (newAdvertisings < 10)
                            {
                                viewList.advertisingSpotCounter.setText((new StringBuilder()).append("").append(newAdvertisings).toString());
                            } else
                            {
                                viewList.advertisingSpotCounter.setText((new StringBuilder()).append("").append(newAdvertisings).append("+").toString());
                            }
                        } else
                        {
                            viewList.advertisingSpotCounter.setVisibility(View.GONE);
                        }
                        if (newEvents != 0)
                        {
                            viewList.newEventsNumber.setVisibility(View.VISIBLE);
                            // The other badges cap at ten: 10 shows "10", and 11 or more shows "10+".
                            if (newEvents <= 10)
                            {
                                viewList.newEventsNumber.setText((new StringBuilder()).append("").append(newEvents).toString());
                            } else
                            {
                                viewList.newEventsNumber.setText("10+");
                            }
                        } else
                        {
                            viewList.newEventsNumber.setVisibility(View.GONE);
                        }
                        if (newPlaces != 0)
                        {
                            viewList.newPlacesNumber.setVisibility(View.VISIBLE);
                            if (newPlaces <= 10)
                            {
                                viewList.newPlacesNumber.setText((new StringBuilder()).append("").append(newPlaces).toString());
                            } else
                            {
                                viewList.newPlacesNumber.setText("10+");
                            }
                        } else
                        {
                            viewList.newPlacesNumber.setVisibility(View.GONE);
                        }
                        if (newOpportunities != 0)
                        {
                            viewList.newOpportunitiesNumber.setVisibility(View.VISIBLE);
                            if (newOpportunities <= 10)
                            {
                                viewList.newOpportunitiesNumber.setText((new StringBuilder()).append("").append(newOpportunities).toString());
                            } else
                            {
                                viewList.newOpportunitiesNumber.setText("10+");
                            }
                        } else
                        {
                            viewList.newOpportunitiesNumber.setVisibility(View.GONE);
                        }
                        if (newOnlineShops != 0)
                        {
                            viewList.newOnlineShopsNumber.setVisibility(View.VISIBLE);
                            if (newOnlineShops <= 10)
                            {
                                viewList.newOnlineShopsNumber.setText((new StringBuilder()).append("").append(newOnlineShops).toString());
                            } else
                            {
                                viewList.newOnlineShopsNumber.setText("10+");
                            }
                        } else
                        {
                            viewList.newOnlineShopsNumber.setVisibility(View.GONE);
                        }
                        if (newProducts != 0)
                        {
                            viewList.newProductsNumber.setVisibility(View.VISIBLE);
                            if (newProducts <= 10)
                            {
                                viewList.newProductsNumber.setText((new StringBuilder()).append("").append(newProducts).toString());
                            } else
                            {
                                viewList.newProductsNumber.setText("10+");
                            }
                        } else
                        {
                            viewList.newProductsNumber.setVisibility(View.GONE);
                        }
                        // Same cap with the test inverted: 0 hides the view, 10 shows "10" and 11
                        // shows "10+".
                        if (newSmallAds == 0)
                        {
                            viewList.newSmallAdsNumber.setVisibility(View.GONE);
                        } else
                        {
                            viewList.newSmallAdsNumber.setVisibility(View.VISIBLE);
                            if (newSmallAds > 10)
                            {
                                viewList.newSmallAdsNumber.setText("10+");
                            } else
                            {
                                viewList.newSmallAdsNumber.setText((new StringBuilder()).append("").append(newSmallAds).toString());
                            }
                        }
                    } else
                    if (item.getString("category_of_element").equals("elements_number"))
                    {
                        // Totals are shown in parentheses, so 7 events become "(7)".
                        int eventNumber = item.getInt("event_number");
                        int placeNumber = item.getInt("place_number");
                        int opportunityNumber = item.getInt("opportunity_number");
                        int onlineShopNumber = item.getInt("online_shop_number");
                        int talvaTecNumber = item.getInt("small_ad_number");
                        viewList.eventNumberView.setText((new StringBuilder()).append("(").append(eventNumber).append(")").toString());
                        viewList.placeNumberView.setText((new StringBuilder()).append("(").append(placeNumber).append(")").toString());
                        viewList.opportunityNumberView.setText((new StringBuilder()).append("(").append(opportunityNumber).append(")").toString());
                        viewList.onlineShopNumberView.setText((new StringBuilder()).append("(").append(onlineShopNumber).append(")").toString());
                        viewList.smallAdNumberView.setText((new StringBuilder()).append("(").append(talvaTecNumber).append(")").toString());
                    } else
                    if (item.getString("category_of_element").equals("advertisment_spot"))
                    {
                        String adder = item.getString("adder");
                        String country = item.getString("country");
                        int id = item.getInt("id");
                        String name = item.getString("name");
                        String type = item.getString("type");
                        String mainMedia = item.getString("main_media");
                        String videoThumbnail = item.getString("video_thumbnail");
                        String advertText = item.getString("advert_text");
                        int idOfPlaceAdder = item.getInt("id_of_place_adder");
                        String mapIcon = item.getString("map_icon");
                        int nbSeen = item.getInt("nb_seen");
                        String alreadySeen = item.getString("already_seen");
                        // categoryNames gets one tag per parsed item, in response order, across all
                        // categories.
                        viewList.categoryNames.add("advertisment_spot");
                        Advertisement advertisement = new Advertisement(adder, country, id, name, type, mainMedia, videoThumbnail, advertText, idOfPlaceAdder, mapIcon, nbSeen, alreadySeen);
                        viewList.advertisingSpots.add(advertisement);
                    } else
                    if (item.getString("category_of_element").equals("event"))
                    {
                        int id = item.getInt("id");
                        String country = item.getString("country");
                        String name = item.getString("name");
                        String type = item.getString("type");
                        String mainMedia = item.getString("main_media");
                        String videoThumbnail = item.getString("video_thumbnail");
                        String startDate = item.getString("start_date");
                        String alreadySeen = item.getString("already_seen");
                        viewList.categoryNames.add("event");
                        // The raw start_date is passed through formatEventDate. Only the formatted
                        // value is stored in the item.
                        EventItem eventItem = new EventItem(id, country, viewList.formatEventDate(startDate), type, name, mainMedia, videoThumbnail, alreadySeen);
                        viewList.events.add(eventItem);
                    } else
                    if (item.getString("category_of_element").equals("location"))
                    {
                        int id = item.getInt("id");
                        String country = item.getString("country");
                        String name = item.getString("name");
                        String type = item.getString("type");
                        String description = item.getString("description");
                        String mainMedia = item.getString("main_media");
                        String videoThumbnail = item.getString("video_thumbnail");
                        String mapIcon = item.getString("map_icon");
                        String alreadySeen = item.getString("already_seen");
                        // A "location" item is tagged "place" and a "small_ad" item "small_ads". Code
                        // reading categoryNames must use these tags, not the server's.
                        viewList.categoryNames.add("place");
                        PlaceItem placeItem = new PlaceItem(id, country, type, name, description, mainMedia, videoThumbnail, mapIcon, alreadySeen);
                        // Location items go into places, and events go into events above.
                        // The list names do not follow the categories they hold.
                        viewList.places.add(placeItem);
                    } else
                    if (item.getString("category_of_element").equals("opportunity"))
                    {
                        int id = item.getInt("id");
                        String country = item.getString("country");
                        String name = item.getString("name");
                        String type = item.getString("type");
                        String description = item.getString("description");
                        String mainMedia = item.getString("main_media");
                        String videoThumbnail = item.getString("video_thumbnail");
                        String mapIcon = item.getString("map_icon");
                        String alreadySeen = item.getString("already_seen");
                        viewList.categoryNames.add("opportunity");
                        OpportunityItem opportunityItem = new OpportunityItem(id, country, type, name, description, mainMedia, videoThumbnail, mapIcon, alreadySeen);
                        viewList.opportunities.add(opportunityItem);
                    } else
                    if (item.getString("category_of_element").equals("online_shop"))
                    {
                        int id = item.getInt("id");
                        String country = item.getString("country");
                        String name = item.getString("name");
                        String type = item.getString("type");
                        String mainMedia = item.getString("main_media");
                        String alreadySeen = item.getString("already_seen");
                        viewList.categoryNames.add("online_shop");
                        OnlineShopItem onlineShopItem = new OnlineShopItem(id, country, type, name, mainMedia, alreadySeen);
                        viewList.onlineShopItems.add(onlineShopItem);
                    } else
                    if (item.getString("category_of_element").equals("online_shop_product"))
                    {
                        int id = item.getInt("id");
                        String country = item.getString("country");
                        int idOfOnlineShopAdder = item.getInt("id_of_online_shop_adder");
                        String onlineShopName = item.getString("online_shop_name");
                        String onlineShopImage = item.getString("online_shop_image");
                        String oldPrice = item.getString("old_price");
                        String newPrice = item.getString("new_price");
                        String currency = item.getString("currency");
                        String name = item.getString("name");
                        String description = item.getString("description");
                        String image = item.getString("image");
                        String telephone = item.getString("telephone");
                        String email = item.getString("email");
                        String webSite = item.getString("web_site");
                        int authorId = item.getInt("author_id");
                        String authorName = item.getString("author_name");
                        String authorPhoto = item.getString("author_photo");
                        String alreadySeen = item.getString("already_seen");
                        viewList.categoryNames.add("online_shop_product");
                        Product product = new Product(id, country, idOfOnlineShopAdder, onlineShopName, onlineShopImage, name, description, image, oldPrice, newPrice, currency, telephone, email, webSite, authorId, authorName, authorPhoto, alreadySeen);
                        viewList.products.add(product);
                    } else
                    if (item.getString("category_of_element").equals("small_ad"))
                    {
                        int id = item.getInt("id");
                        String country = item.getString("country");
                        int authorId = item.getInt("author_id");
                        String authorPhoto = item.getString("author_photo");
                        String authorName = item.getString("author_name");
                        String type = item.getString("type");
                        String description = item.getString("description");
                        String image = item.getString("image");
                        String videoThumbnail = item.getString("video_thumbnail");
                        String telephone = item.getString("telephone");
                        String subscribed = item.getString("subscribed");
                        String alreadySeen = item.getString("already_seen");
                        viewList.categoryNames.add("small_ads");
                        SmallAd talvaTec = new SmallAd(id, country, authorId, authorPhoto, authorName, type, description, telephone, image, videoThumbnail, subscribed, alreadySeen);
                        viewList.smallAds.add(talvaTec);
                    }
                }
                // A full page of 50 items means more may follow; otherwise the list is complete
                if (viewList.advertisingSpots.size() != 0 && viewList.advertisingSpots.size() % 50 == 0)
                {
                    // For example, 50 spots move advertisementStartId from 0 to 50, while 49 or 0
                    // spots set advertisingSpotsEnd instead. Each list below applies the same test
                    // with its own counter and flag.
                    viewList.advertisementStartId = viewList.advertisementStartId + 50;
                } else
                {
                    viewList.advertisingSpotsEnd = true;
                }
                if (viewList.events.size() != 0 && viewList.events.size() % 50 == 0)
                {
                    viewList.eventPage = viewList.eventPage + 50;
                } else
                {
                    viewList.eventAllLoaded = true;
                }
                if (viewList.places.size() != 0 && viewList.places.size() % 50 == 0)
                {
                    viewList.placePage = viewList.placePage + 50;
                } else
                {
                    viewList.placeAllLoaded = true;
                }
                if (viewList.opportunities.size() != 0 && viewList.opportunities.size() % 50 == 0)
                {
                    viewList.opportunityPage = viewList.opportunityPage + 50;
                } else
                {
                    viewList.opportunityAllLoaded = true;
                }
                if (viewList.onlineShopItems.size() != 0 && viewList.onlineShopItems.size() % 50 == 0)
                {
                    viewList.onlineShopPage = viewList.onlineShopPage + 50;
                } else
                {
                    viewList.onlineShopAllLoaded = true;
                }
                if (viewList.products.size() != 0 && viewList.products.size() % 50 == 0)
                {
                    viewList.productsOffset = viewList.productsOffset + 50;
                } else
                {
                    viewList.productsDone = true;
                }
                if (viewList.smallAds.size() != 0 && viewList.smallAds.size() % 50 == 0)
                {
                    viewList.smallAdPage = viewList.smallAdPage + 50;
                } else
                {
                    viewList.smallAdAllLoaded = true;
                }
                // Reaching here means every object parsed without an exception.
                viewList.fabAdd.setVisibility(View.VISIBLE);
                // When autoClick is false, the advert button is clicked from code and runs its
                // listener as if tapped.
                if (!autoClick)
                {
                    viewList.seeSmallAdsButton.performClick();
                }
                viewList.contentLoading = false;
                // These containers are only made visible here, never hidden, so an empty response
                // leaves them as they were.
                if (viewList.advertisingSpots.size() > 0)
                {
                    viewList.horizontalAdvertisingArea.setVisibility(View.VISIBLE);
                    viewList.horizontalSpotAdapter.notifyDataSetChanged();
                }
                if (viewList.products.size() > 0)
                {
                    viewList.horizontalProductArea.setVisibility(View.VISIBLE);
                    viewList.horizontalProductAdapter.notifyDataSetChanged();
                }
                // For each list, its empty-state view becomes VISIBLE when getItemCount() returns 0 after notifyDataSetChanged(),
                // and GONE otherwise.
                viewList.spotAdapter.notifyDataSetChanged();
                if (viewList.spotAdapter.getItemCount() == 0)
                {
                    viewList.advertisingSpotEmptyView.setVisibility(View.VISIBLE);
                } else
                {
                    viewList.advertisingSpotEmptyView.setVisibility(View.GONE);
                }
                viewList.eventAdapter.notifyDataSetChanged();
                if (viewList.eventAdapter.getItemCount() == 0)
                {
                    viewList.eventEmptyView.setVisibility(View.VISIBLE);
                } else
                {
                    viewList.eventEmptyView.setVisibility(View.GONE);
                }
                viewList.placeAdapter.notifyDataSetChanged();
                if (viewList.placeAdapter.getItemCount() == 0)
                {
                    viewList.placeEmptyView.setVisibility(View.VISIBLE);
                } else
                {
                    viewList.placeEmptyView.setVisibility(View.GONE);
                }
                viewList.opportunityAdapter.notifyDataSetChanged();
                if (viewList.opportunityAdapter.getItemCount() == 0)
                {
                    viewList.opportunityEmptyView.setVisibility(View.VISIBLE);
                } else
                {
                    viewList.opportunityEmptyView.setVisibility(View.GONE);
                }
                viewList.onlineShopAdapter.notifyDataSetChanged();
                if (viewList.onlineShopAdapter.getItemCount() == 0)
                {
                    viewList.onlineShopEmptyView.setVisibility(View.VISIBLE);
                } else
                {
                    viewList.onlineShopEmptyView.setVisibility(View.GONE);
                }
                viewList.productGridAdapter.notifyDataSetChanged();
                if (viewList.productGridAdapter.getItemCount() == 0)
                {
                    viewList.onlineProductEmptyView.setVisibility(View.VISIBLE);
                } else
                {
                    viewList.onlineProductEmptyView.setVisibility(View.GONE);
                }
                viewList.smallAdAdapter.notifyDataSetChanged();
                if (viewList.smallAdAdapter.getItemCount() == 0)
                {
                    viewList.smallAdEmptyView.setVisibility(View.VISIBLE);
                } else
                {
                    viewList.smallAdEmptyView.setVisibility(View.GONE);
                }
                // The loading overlays and all seven swipe-refresh spinners are stopped together.
                viewList.elementsLoadingBackground.setVisibility(View.GONE);
                viewList.elementsLoading.setVisibility(View.GONE);
                viewList.advertisingSpotRefresh.setRefreshing(false);
                viewList.eventRefresh.setRefreshing(false);
                viewList.placeRefresh.setRefreshing(false);
                viewList.opportunityRefresh.setRefreshing(false);
                viewList.onlineShopRefresh.setRefreshing(false);
                viewList.productRefresh.setRefreshing(false);
                viewList.smallAdRefresh.setRefreshing(false);
                // launch_state is read from appPreferences while user_login comes from
                // userPreferences. A missing user_login counts as not logged in.
                String launchState = viewList.appPreferences.getString("launch_state", "");
                // On the first launch without a logged-in user, show the login dialog once
                if (viewList.userPreferences.getString("user_login", "").equals("") && !launchState.equals("not_first_launch"))
                {
                    // apply() updates the in-memory value at once and writes to disk later, so a later
                    // response in this process already sees not_first_launch. If a user is logged in
                    // at first launch the flag is never written, so the dialog can still appear once
                    // user_login is empty.
                    viewList.showLoginDialog();
                    SharedPreferences.Editor editor = viewList.appPreferences.edit();
                    editor.putString("launch_state", "not_first_launch");
                    editor.apply();
                }
            }
            catch (JSONException e)
            {
            }
        }


        /**
         * Waits 4000 ms and then replays loadElements with the failed request's own params, filter,
         * coordinates and autoClick. Ticks do nothing.
         */
        static class ElementsRetryTimer extends CountDownTimer {
            final ElementsResponseHandler handler;

            @Override
            public void onFinish() {
                handler.viewList.loadElements(handler.params, handler.filter, handler.latitude, handler.longitude, handler.autoClick);
            }

            @Override
            public void onTick(long millisUntilFinished) {}

            ElementsRetryTimer(ElementsResponseHandler handler, long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
                this.handler = handler;
            }
        }
    }

    /**
     * Appends one page of advertisement spots. A start id of 0 marks the first page, which resets the
     * list before adding.
     */
    static class AdvertSpotsResponseHandler extends JsonHttpResponseHandler {

        final String filter;

        final double latitude;

        final double longitude;

        final ViewListActivityNew viewList;

        AdvertSpotsResponseHandler(ViewListActivityNew viewListActivityNew, String filter, double latitude, double longitude) {
            super();
            viewList = viewListActivityNew;
            this.filter = filter;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Shows a short toast and retries the same filter and coordinates after 4000 ms. No
            // attempt limit is kept here.
            if (viewList.isFinishing() || viewList.isDestroyed()) {
                return;
            }
            Toast.makeText(viewList, viewList.getString(R.string.please_wait_a_little), Toast.LENGTH_SHORT).show();
            (new AdvertSpotsRetryTimer(this, 4000L, 1000L)).start();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            // A closed activity returns before loadingThread or the flags are touched. A finishing one
            // resets the flags but skips the list.
            if (viewList.activityClosed)
            {
                return;
            }
            viewList.loadingThread.interrupt();
            viewList.isRequestInProgress = false;
            viewList.responseReceived = true;
            if (viewList.isFinishing())
            {
                return;
            }
            // First page: reset the list before adding the results
            if (viewList.advertisementStartId == 0)
            {
                // Only the first page clears; later pages append to what is already in
                // advertisingSpots.
                viewList.advertisingSpotRecycler.scrollToPosition(0);
                viewList.advertisingSpots.clear();
            }
            try
            {
                for (int index = 0; index < response.length(); index++)
                {
                    JSONObject item = response.getJSONObject(index);
                    String adder = item.getString("adder");
                    String country = item.getString("country");
                    int id = item.getInt("id");
                    String name = item.getString("name");
                    String type = item.getString("type");
                    String mainMedia = item.getString("main_media");
                    String videoThumbnail = item.getString("video_thumbnail");
                    String advertText = item.getString("advert_text");
                    int idOfPlaceAdder = item.getInt("id_of_place_adder");
                    String mapIcon = item.getString("map_icon");
                    int nbSeen = item.getInt("nb_seen");
                    String alreadySeen = item.getString("already_seen");
                    viewList.categoryNames.add("advertisment_spot");
                    Advertisement advertisement = new Advertisement(adder, country, id, name, type, mainMedia, videoThumbnail, advertText, idOfPlaceAdder, mapIcon, nbSeen, alreadySeen);
                    viewList.advertisingSpots.add(advertisement);
                }
                // The views are updated only if every item parsed.
                viewList.horizontalSpotAdapter.notifyDataSetChanged();
                viewList.spotAdapter.notifyDataSetChanged();
                viewList.horizontalMoreAdvertisingLoading.setVisibility(View.GONE);
                viewList.moreAdvertisingSpotLoading.setVisibility(View.GONE);
                viewList.contentLoading = false;
                viewList.advertisingSpotRefresh.setRefreshing(false);
                if (viewList.spotAdapter.getItemCount() == 0)
                {
                    viewList.advertisingSpotEmptyView.setVisibility(View.VISIBLE);
                } else
                {
                    viewList.advertisingSpotEmptyView.setVisibility(View.GONE);
                }
            }
            catch (JSONException e)
            {
            }
            // A full page of 50 items means more may follow; otherwise the list is complete
            if (response.length() != 0)
            {
                if (response.length() <= 0)
                {
                    return;
                }
                // This runs after the catch, so even a response that failed to parse moves the page or
                // ends the list, based only on array length. For example, 50 items move the start id
                // from 50 to 100, while 37 or 0 items set advertisingSpotsEnd.
                if (response.length() % 50 == 0)
                {
                    viewList.advertisementStartId = viewList.advertisementStartId + 50;
                    return;
                }
            }
            viewList.advertisingSpotsEnd = true;
        }


        /**
         * Waits 4000 ms and then reissues loadAdvertisementSpots with the failed handler's filter and
         * coordinates. Only onFinish acts.
         */
        static class AdvertSpotsRetryTimer extends CountDownTimer {
            final AdvertSpotsResponseHandler handler;

            @Override
            public void onFinish() {
                handler.viewList.loadAdvertisementSpots(handler.filter, handler.latitude, handler.longitude);
            }

            @Override
            public void onTick(long millisUntilFinished) {}

            AdvertSpotsRetryTimer(AdvertSpotsResponseHandler handler, long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
                this.handler = handler;
            }
        }
    }

    /**
     * Holds both dialogs plus the chosen country so the response handler can save them. Only the
     * country id and locale are sent; the name is kept locally for the handler.
     */
    static class CreateUserClickListener implements View.OnClickListener {

        final Dialog firstDialog;

        final Dialog secondDialog;

        final int countryId;

        final String countryName;

        final ViewListActivityNew viewList;

        CreateUserClickListener(ViewListActivityNew viewListActivityNew, Dialog firstDialog, Dialog secondDialog, int countryId, String countryName) {
            super();
            viewList = viewListActivityNew;
            this.firstDialog = firstDialog;
            this.secondDialog = secondDialog;
            this.countryId = countryId;
            this.countryName = countryName;
        }

        @Override
        public void onClick(View v) {
            // Both dialogs are closed before the request starts, so the user sees no dialog while it
            // runs.
            firstDialog.dismiss();
            secondDialog.dismiss();
            RequestParams params = new RequestParams();
            params.put("locale", viewList.locale);
            params.put("user_country_id", countryId);
            String httpRequest = viewList.appPreferences.getString(viewList.getString(R.string.create_new_user_), "");
            NetworkRequests.postData(120000, httpRequest, params, new CreateUserResponseHandler(this));
        }

        /**
         * Stores the new user's id and the chosen country, then switches the list to the "everywhere"
         * filter.
         */
        static class CreateUserResponseHandler extends JsonHttpResponseHandler {

            final CreateUserClickListener clickListener;

            CreateUserResponseHandler(CreateUserClickListener clickListener) {
                super();
                this.clickListener = clickListener;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    // version_available is cleared before parsing, so it stays false even when the array
                    // turns out empty or malformed.
                    SharedPreferences.Editor editor = clickListener.viewList.appPreferences.edit();
                    editor.putBoolean("version_available", false);
                    editor.apply();
                    // An empty array or an entry without an integer id throws JSONException. Nothing below
                    // runs, so no user or country is saved.
                    int userId = response.getJSONObject(0).getInt("id");
                    clickListener.viewList.saveUserInt(userId, "user_id");
                    clickListener.viewList.saveUserString(clickListener.countryName, "user_country_name");
                    clickListener.viewList.saveUserInt(clickListener.countryId, "user_country_id");
                    clickListener.viewList.userPreferences.getInt("user_country_id", 0);
                    // The flag view's tag gets the country name while the label shows the "everywhere"
                    // text.
                    clickListener.viewList.countryFlag.setTag(clickListener.countryName);
                    clickListener.viewList.localityView.setText(clickListener.viewList.getString(R.string.everywhere));
                    clickListener.viewList.localityIcon.setImageResource(R.mipmap.ic_near_me_off);
                    // The marquee only scrolls with single-line text, MARQUEE ellipsize and the view
                    // selected. A repeat limit of -1 scrolls without end.
                    clickListener.viewList.localityView.setSingleLine();
                    clickListener.viewList.localityView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    clickListener.viewList.localityView.setMarqueeRepeatLimit(-1);
                    clickListener.viewList.localityView.setSelected(true);
                    // currentFilter is set to the same value passed to applyLocationFilter next, keeping
                    // the two in step.
                    clickListener.viewList.currentFilter = "everywhere";
                    clickListener.viewList.applyLocationFilter("everywhere", 0.0D, 0.0D, false);
                } catch (JSONException e) {
                }
            }
        }
    }
}
