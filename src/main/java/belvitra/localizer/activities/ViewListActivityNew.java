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
import dialogs.ConnectionListener;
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

public class ViewListActivityNew extends AppCompatActivity implements GoogleApiClient.DialogListener, ConnectionListener,
        GoogleApiClient.DialogDismissListener {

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
    TextView headerTitleText;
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
    private Spinner sortSpinner;
    TextView headerSubtitleText;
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
    List<EventItem> eventItems;
    private RecyclerView horizontalProductRecycler;
    List<OpportunityItem> opportunities;
    private ProgressBar horizontalMoreProductLoading;
    List<SmallAd> smallAds;
    LinearLayout opportunitiesLayout;
    List<OnlineShopItem> onlineShopItems;
    SwipeRefreshLayout opportunityRefresh;
    List<PlaceItem> placeItems;
    RecyclerView opportunitiesList;
    List<Product> products;
    private LinearLayout dashboardPanel;
    ProgressBar moreOpportunityLoading;
    private LinearLayout dashboardOverlay;
    private LinearLayout advertisingSpotsLayout;
    private ImageButton addButton;
    SwipeRefreshLayout advertisingSpotRefresh;
    private Animation fadeInAnimation;
    RecyclerView advertisementList;
    private Animation fadeOutAnimation;
    ProgressBar moreAdvertisingSpotLoading;
    private RelativeLayout myLocationsLayout;
    private LinearLayout eventsLayout;
    private RelativeLayout myCalendarLayout;
    private ProgressBar eventProgress;
    private RelativeLayout myOpportunitiesLayout;
    SwipeRefreshLayout eventRefresh;
    private RelativeLayout mySubscriptionsLayout;
    RecyclerView eventsList;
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
    SwipeRefreshLayout onlineShopSwipeRefresh;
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
    TextView newPlacesNumber;
    RecyclerView onlineShopRecycler;
    CircleImageView countryFlag;
    private ImageButton eventsButton;
    ProgressBar moreOnlineShopLoading;
    TextView newEventsNumber;
    private LinearLayout placesLayout;
    public NetworkRequests localCache;
    TextView totalEventsNumber;
    private ProgressBar placeProgress;
    private ImageButton opportunitiesButton;
    SwipeRefreshLayout placeRefresh;
    TextView newOpportunitiesNumber;
    private RecyclerView placesList;
    TextView totalOpportunitiesNumber;
    private ProgressBar morePlaceLoading;
    private ImageButton onlineShopsButton;
    private LinearLayout smallAdsLoadingLayout;
    TextView descriptionText;
    TextView newOnlineShopsNumber;
    SwipeRefreshLayout refreshLayoutG;
    TextView conditionText;
    TextView newProductsNumber;
    RecyclerView smallAdsList;
    TextView dateText;
    private ImageButton advertisingButton;
    ProgressBar moreTalvaTecLoading;
    TextView locationText;
    TextView newAdvertisingSpotsNumber;
    private LinearLayout expandableLayout;
    TextView categoryText;
    TextView totalAdvertisingSpotsNumber;
    private FrameLayout adFrameLayout;
    TextView addressText;
    private ImageButton placesButton;
    TextView phoneText;
    TextView totalPlacesNumber;
    private LinearLayout localityLayout;
    ImageButton advertButton;
    private CardView cardLocalities;
    /**
     * Page counters start at 0. Reloads reset the matching counter to 0 before fetching again.
     */
    int advertisingPage = 0;
    int eventPage = 0;
    int opportunityPage = 0;
    int onlineShopPage = 0;
    int onlineProductPage = 0;
    int placePage = 0;
    int messagePage = 0;
    boolean advertisingSpotsEnd = false;
    boolean eventAllLoaded = false;
    boolean hasMoreOpportunities = false;
    boolean onlineShopsEnd = false;
    boolean onlineProductsEnd = false;
    boolean placesEnd = false;
    boolean hasMoreNotifications = false;
    private boolean isLoadingComments = false;
    private boolean isLoadingMessages = false;
    private boolean eventTypesLoading = false;
    private boolean isLoadingSignals = false;
    private boolean isLoadingReviews = false;
    private boolean isLoadingSubscriptions = false;
    private boolean isLoadingCategories = false;
    private boolean isLoadingRegions = false;
    private boolean elementsLoaded = false;
    private boolean eventsLoaded = false;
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
    boolean requestTimedOut = false;

    // Handles the timeout of a pending request.
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The flags are updated before the dialog is shown. Clearing isRequestInProgress lets
            // the next startLoading call arm a new timeout.
            requestTimedOut = true;
            isRequestInProgress = false;
            showTimeoutDialog();
        }
    };
    private boolean isAddMenuOpen = false;
    private boolean isLocationReady = false;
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

                    advertButton.performClick();
                }

                // Posted so the refresh indicator is set from the view's message queue. The paging
                // state is reset first, so the reload starts again from the first page.
                refreshLayoutG.post(new Runnable() {

                    @Override
                    public void run() {

                        refreshLayoutG.setRefreshing(true);

                        messagePage = 0;
                        hasMoreNotifications = false;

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
                            // "success" or "failed".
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

                                            advertButton.performClick();
                                        }

                                        refreshLayoutG.post(new Runnable() {

                                            @Override
                                            public void run() {

                                                refreshLayoutG.setRefreshing(true);

                                                messagePage = 0;
                                                hasMoreNotifications = false;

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
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String message, Throwable error) {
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
    SpotAdapter2 categoryModel = null;
    ProductAdapter horizontalProductAdapter = null;
    SpotAdapter adModel = null;
    EventAdapter eventAdapter = null;
    PlaceAdapter2 ageModel = null;
    OpportunityAdapter2 opportunitiesRepository = null;
    ShopItemAdapter conditionModel = null;
    ProductGridAdapter advertsRepository = null;
    TalvaTecListAdapter categoriesRepository = null;
    private int locationRequestCode = 100;
    private boolean isLocationRequested = false;
    private String countryFilter = "all_countries";
    private boolean isPermissionDenied = false;
    private boolean cancelRequested = false;
    private boolean isEventFilterChanged = false;
    private boolean isPlacesCheckAll = false;
    private final int requestCodeLogin = 9762;
    private final int requestCodeCategory = 2913;
    private final int requestCodeSignIn = 3004;
    private final int requestCodeSignUp = 3005;
    private final int requestCodeMap = 2433;
    private final int requestCodePhoto = 2238;
    private int alertActivityRequestCode = 7363;
    int activityRequestCode = 4;
    boolean isRequestInProgress = false;
    boolean responseReceived = false;
    private int intentCode = 0;
    private final int requestCodeLocation = 212;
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
            createTimeoutThread();
            loadingThread.start();
            isRequestInProgress = true;
            requestTimedOut = false;
            responseReceived = false;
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

                        String title = advertisingSpots.get(position).getTitle();
                        int id = advertisingSpots.get(position).getId();
                        int categoryId = advertisingSpots.get(position).getCategoryId();
                        String imageName = advertisingSpots.get(position).getImageName();
                        String imageUrl = advertisingSpots.get(position).getImageUrl();
                        String subtitle = advertisingSpots.get(position).getSubtitle();
                        String description = advertisingSpots.get(position).getDescription();
                        String link = advertisingSpots.get(position).getLink();
                        String price = advertisingSpots.get(position).getPrice();
                        String date = advertisingSpots.get(position).getDate();

                        imageName.contains(".");

                        showAdvertisingSpot(title, position, id,
                                categoryId, imageName, imageUrl, link,
                                description, subtitle, price, date);

                    }
                });
    }

    /**
     * The position indexes eventItems, so that list must match the adapter's contents and order.
     */
    private void setEventClickListener(final RecyclerView recyclerView, int adapterCode) {

        ItemClickSupport.attach(recyclerView, adapterCode)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {

                        int eventId = eventItems.get(position).getId();

                        openEventDetails(eventId,position);

                    }
                });
    }

}
