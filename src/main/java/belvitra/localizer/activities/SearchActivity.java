/*
 * Searches a server for events, places, opportunities, online shops, products and small ads from a
 * text query. Without the filter panel it runs a quick mixed search shown in horizontal strips.
 * With the panel visible it searches one category chosen in type_filter, limited by country or by
 * a GPS point and distance, and shows it in recycler_view, paged by scrolling. onCreate wires the
 * views and loads the country list, then the category list. Each search keeps its RequestParams in
 * searchParams and calls search, whose callback fills lists shared with the adapters. Every
 * request shares one watchdog thread that shows a timeout dialog through timeoutHandler after two
 * minutes.
 */
package belvitra.localizer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.EventAdapter;
import app.adapters.HorizontalEventAdapter;
import app.adapters.OnlineShopAdapter;
import app.adapters.OpportunityAdapter;
import app.adapters.OpportunityAdapter2;
import app.adapters.PlaceAdapter;
import app.adapters.PlaceAdapter2;
import app.adapters.ProductAdapter;
import app.adapters.ProductAdapter2;
import app.adapters.ProductGridAdapter;
import app.adapters.ShopItemAdapter;
import app.adapters.TalvaTecListAdapter;

import app.util.AppConfig;
import app.util.DividerItemDecoration;
import app.util.ImageUtils;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.snackbar.Snackbar;

import belvitra.localizer.R;
import belvitra.localizer.fragments.fragments_small_ad.TalvaTecCommentsActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import models.EventItem;
import models.OnlineShopItem;
import models.OpportunityItem;
import models.PlaceItem;
import models.Product;
import models.SmallAd;

public class SearchActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, ResultCallback, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Holds the query text; both search triggers trim it and refuse to search when nothing is
     * left, setting an error on the field instead.
     */
    private EditText to_search;

    /**
     * type_filter positions select the category everywhere in this class: 0 event, 1 place, 2
     * opportunity, 3 online shop, 4 product, 5 small ad. category_filter holds the type list
     * loaded for the chosen position, and its index 0 is sent as a blank type in every search.
     */
    private Spinner countries_list, distances_list,type_filter, category_filter;
    /**
     * Shown by each type-loading method while category_filter is being refilled, and hidden once
     * the new list is in place.
     */
    private ProgressBar category_loading;

    /**
     * result_layout and the six areas hold the quick-search strips; search shows an area only when
     * its list is non-empty, and clearResults hides all of them before a new search.
     */
    private CoordinatorLayout result_layout;
    private LinearLayout horizontal_product_area,horizontal_shop_area,horizontal_event_area,horizontal_place_area,horizontal_opportunity_area,small_ad_area;

    private ArrayList<Integer> numberList;
    /**
     * resultCategories gets one category tag appended per parsed result, in arrival order, and is
     * emptied by clearResults.
     */
    private ArrayList<String> resultCategories,spareStrings,extraStrings,otherStrings;

    private boolean categoryRequested = false;

    /**
     * The checked radio button in choice_group decides search_mode: country_button sends
     * by_country with the chosen countries_list entry, zone_button sends by_location with the
     * stored point and the distances_list value. zone_button is disabled for types 3 to 5.
     */
    private RadioButton country_button , zone_button;
    private RadioGroup choice_group;
    private LinearLayout  filter_layout, select_country, select_position, select_distance, select_type;
    /**
     * around_me and select_location use their content description as a stored flag, "selected" or
     * "deselected", which onResume reads to restore the pressed look.
     */
    private ImageButton search_button, filter_button, around_me, select_location;
    /**
     * Made visible and enabled after every parsed search response; clicking it repeats
     * searchParams as a slow_search from offset 0.
     */
    private TextView make_thorough_search;
    private LinearLayout loading_progress;
    private RecyclerView recycler_view,horiz_product_recycler_view,horiz_shop_recycler_view,horiz_event_recycler_view,horiz_place_recycler_view,horiz_opportunity_recycler_view,small_ad_recycler_view;

    private String countryName;
    /**
     * Set from the last GPS fix. The pair (0, 0) means no point has been chosen: the country radio
     * listener resets to it, and a zone search refuses to run while both are zero.
     */
    private double latitude, longitude;
    private TextView empty_view,point_selected;
    /**
     * loading covers a first-page search and the initial country load; more_loading covers a
     * next-page fetch started from the scroll listener.
     */
    private ProgressBar loading,more_loading;
    /**
     * appPreferences supplies the locale, the country selector setting and each endpoint address,
     * looked up under a key taken from a string resource; userPreferences supplies user_id and
     * user_country_name.
     */
    private SharedPreferences appPreferences,userPreferences;

    private   NetworkChecker networkChecker;
    private   Thread timeoutThread;
    private   boolean timedOut= false;
    /**
     * Watchdog limit in milliseconds: 1000 * 120 = 120000, two minutes, polled by the watchdog in
     * 20 ms steps.
     */
    private   int timeoutMillis = 1000*120;

    /**
     * Built with no Looper argument while the activity is constructed, so it delivers on the UI
     * thread and handleMessage may show a dialog. Setting timedOut makes the onSuccess callbacks
     * that check it drop a late response. Clearing timerRunning lets the next startTimeout build a
     * fresh watchdog.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * Serves as the request code for the fine location permission. Multiplied by 60 it is the
     * first argument of every postData call here, which works out to 120000, the same figure as
     * timeoutMillis.
     */
    private final int  permissionRequestCode =2000;
    /**
     * Each item list backs two adapters built on the same list object. One is for recycler_view in
     * filtered mode (eventAdapter, placeAdapter2, opportunityAdapter2, shopItemAdapter,
     * productAdapter2), the other for the quick-search strips; small ads use talvaTecListAdapter
     * for both. The scroll and touch listeners compare recycler_view's current adapter with these
     * fields to know which category is on screen.
     */
    private EventAdapter eventAdapter = null;
    private HorizontalEventAdapter horizontalEventAdapter = null;
    private PlaceAdapter2 placeAdapter2 = null;
    private PlaceAdapter placeAdapter = null;
    private OpportunityAdapter2 opportunityAdapter2 = null;
    private OpportunityAdapter opportunityAdapter = null;
    private ShopItemAdapter shopItemAdapter = null;
    private OnlineShopAdapter onlineShopAdapter = null;
    private ProductGridAdapter productGridAdapter = null;
    private ProductAdapter productAdapter = null;
    private ProductAdapter2 productAdapter2 = null;
    private TalvaTecListAdapter talvaTecListAdapter = null;
    /**
     * Read from appPreferences in onCreate. fr and en set the resource locale and the date format,
     * and every server list is read from the JSON key "_" + localeCode, so fr reads _fr.
     */
    private String localeCode= "";
    /**
     * Per-category paging offsets sent as start_id. A page of exactly 10 results adds 10, so after
     * two full pages the next request sends 20; every new search resets them to 0.
     */
    private int globalStartId=0,eventStartId=0,placeStartId=0,opportunityStartId=0,onlineShopStartId=0,productStartId=0,talvaTecStartId=0;
    /**
     * A noMore flag is set when a page returns fewer than 10 results, or none, and stops the
     * scroll listener from asking for that category again. loadingMore is raised by the scroll
     * listener before a page request and cleared when the answer is parsed or fails, so a second
     * bottom-of-scroll event cannot start a duplicate request.
     */
    private boolean noMoreEvents = false,noMorePlaces = false,noMoreOpportunities = false,noMoreOnlineShops = false,noMoreProducts = false,noMoreSmallAds = false,loadingMore = false;
    private String defaultText= "";
    /**
     * Parameters of the last search. The scroll listener and the thorough search button put new
     * values into this same object and resend it, so they keep the query and filters of the search
     * that built it.
     */
    private RequestParams searchParams = null;
    /**
     * These are the same objects the adapters were built with in onCreate, so they are only
     * cleared and appended to, never replaced; replacing one would leave its adapters showing the
     * old list.
     */
    private List<EventItem> eventItems;
    private List<PlaceItem> placeItems;
    private List<OpportunityItem> opportunityItems;
    private List<OnlineShopItem> onlineShopItems;
    private List<Product> products;
    private List<SmallAd> smallAds;
    private CardView result_card;
    /**
     * Category name passed in the launching intent under category_of_element; onCreate maps it to
     * a type_filter position, and any other value leaves the spinner as it is.
     */
    private String categoryToSelect = "";
    /**
     * Gesture state for itemTouchListener: touchedChild is the row found under the first event of
     * a gesture, kept while touchStarted is true so the UP event opens the row the gesture began
     * on.
     */
    private View touchedChild= null;
    private boolean touchStarted = false;
    private RecyclerView.OnItemTouchListener itemTouchListener;
    /**
     * Current user's id, read in onCreate; a comment_ad broadcast for an ad whose author_id
     * matches it goes straight to the comments screen.
     */
    private int userId = 0;

    /**
     * Reacts to the ad_edited, ad_deleted, comment_ad and signalize_ad broadcasts registered in
     * onCreate. Every branch first checks that AppConfig.currentAddress equals this activity's
     * local class name, the value onCreate stores, and ignores the broadcast otherwise, so only
     * the screen recorded there reacts.
     */
    private BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A null context ends handling before the action is read.
            if(context ==null){
                return;
            }
            // Refreshes the results by clicking search_button in code, so the refresh runs through
            // the same network, empty-text and filter checks as a user click and uses the current
            // inputs.
            if(intent.getAction().equals("ad_edited")){
                if(!AppConfig.currentAddress.equals(getLocalClassName())){
                    return;
                }
                search_button.performClick();
            }else if(intent.getAction().equals("ad_deleted")) {
                if(!AppConfig.currentAddress.equals(getLocalClassName())){
                    return;
                }
                // Asks for confirmation in a bottom-sheet dialog before the delete request; the
                // intent is final so the button listeners can read its id later.
                View dialog_view = getLayoutInflater().inflate(R.layout.delete_small_ad_dialog, null);
                TextView deleteButton = dialog_view.findViewById(R.id.positive_button);
                TextView closeButton = dialog_view.findViewById(R.id.negative_button);
                final Dialog dialog = new Dialog(SearchActivity.this, R.style.MaterialDialogSheet);
                dialog.setContentView(dialog_view);
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                dialog.show();

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The request carries the logged-in user_id from userPreferences and the
                        // ad id from the broadcast, each defaulting to 0 when missing.
                        RequestParams requestParams = new RequestParams();
                        requestParams.put("user_id", userPreferences.getInt("user_id", 0));
                        requestParams.put("id", intent.getIntExtra("id", 0));

                        if (networkChecker.isConnected()) {
                            // A non-cancelable progress dialog blocks the screen until the server
                            // answers or the request fails.
                            View progressDialog_view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
                            final Dialog progressDialog = new Dialog(SearchActivity.this, R.style.MaterialDialogSheet);
                            progressDialog.setContentView(progressDialog_view);
                            progressDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            startTimeout();
                            NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.delete_small_ad_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess (int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                                    // Stops the watchdog. interrupt cuts its current 20 ms sleep
                                    // short, requestFinished turns the remaining loop steps into
                                    // no-ops and keeps the timeout message from being sent, and
                                    // clearing timerRunning lets the next startTimeout build a new
                                    // thread.
                                    timeoutThread.interrupt();
                                    timerRunning = false;
                                    requestFinished = true;
                                    if (isFinishing()) {
                                        return;
                                    }
                                    try {
                                        // The server answers with an array whose first object
                                        // carries a message. success reruns the search so the
                                        // deleted ad leaves the list; failed shows an error toast.
                                        JSONObject object = response.getJSONObject(0);
                                        String message = object.getString("message");

                                        if (message.equals("success")) {
                                            progressDialog.dismiss();
                                            Toast.makeText(SearchActivity.this, getString(R.string.ad_deleted), Toast.LENGTH_SHORT).show();
                                            search_button.performClick();
                                        } else if (message.equals("failed")) {
                                            progressDialog.dismiss();
                                            Toast.makeText(SearchActivity.this, getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (JSONException e) {
                                        // A malformed answer only closes the progress dialog,
                                        // without a message.
                                        progressDialog.dismiss();
                                    }
                                }
                                @Override
                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                                    timeoutThread.interrupt();
                                    timerRunning = false;
                                    requestFinished = true;
                                    // On failure only the progress dialog closes; no message is
                                    // shown.
                                    progressDialog.dismiss();
                                }
                            });

                        } else {
                            // With no connection the timeout dialog is shown at once, which also
                            // hides the loader and re-enables the inputs.
                            showTimeoutDialog();
                        }
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });


            }else if(intent.getAction().equals("comment_ad")){
                if(!AppConfig.currentAddress.equals(getLocalClassName())){
                    return;
                }
                // When the ad belongs to the current user there is no choice to offer, so the
                // comments screen opens directly with the same extras the public-comment button
                // would pass.
                if(intent.getIntExtra("author_id",0) == userId){
                    Intent i = new Intent(SearchActivity.this, TalvaTecCommentsActivity.class);
                    i.putExtra("author_id", intent.getIntExtra("author_id", 0));
                    i.putExtra("id", intent.getIntExtra("id", 0));
                    i.putExtra("description", intent.getStringExtra("description"));
                    startActivity(i);
                    return;
                }
                // Other users choose between a public comment thread and a private discussion with
                // the ad's contact.
                View dialog_view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                TextView publicCommentButton = dialog_view.findViewById(R.id.public_comment);
                TextView privateDiscussionButton = dialog_view.findViewById(R.id.private_discussion);
                final Dialog dialog = new Dialog(SearchActivity.this, R.style.MaterialDialogSheet);
                dialog.setContentView(dialog_view);
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                dialog.show();

                publicCommentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Intent i = new Intent(SearchActivity.this, TalvaTecCommentsActivity.class);
                        i.putExtra("author_id",intent.getIntExtra("author_id",0));
                        i.putExtra("id",intent.getIntExtra("id",0));
                        i.putExtra("description",intent.getStringExtra("description"));
                        startActivity(i);
                    }
                });

                privateDiscussionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Opens the private conversation with the contact id, photo and avatar
                        // taken from the broadcast.
                        Intent i = new Intent(SearchActivity.this, MessagesActivity.class);
                        i.putExtra("contact_id", intent.getIntExtra("contact_id", 0));
                        i.putExtra("contact_photo", intent.getStringExtra("contact_photo"));
                        i.putExtra("contact_avatar", intent.getStringExtra("contact_avatar"));
                        startActivity(i);
                    }
                });

            }else if(intent.getAction().equals("signalize_ad")){
                if(!AppConfig.currentAddress.equals(getLocalClassName())){
                    return;
                }
                // Opens the report screen for this ad, marking it with category_of_element
                // small_ad.
                Intent i = new Intent(SearchActivity.this, SignalizeActivity.class);
                i.putExtra("id",intent.getIntExtra("id",0));
                i.putExtra("category_of_element","small_ad");
                startActivity(i);
            }

        }
    };



    /**
     * Request code for the location-settings resolution started in onResult and recognised in
     * onActivityResult.
     */
    private   int settingsRequestCode = 100;
    private   LocationRequest   locationRequest;
    private   GoogleApiClient apiClient;
    private   boolean locationCancelled= false;
    /**
     * locationManager is fetched in onCreate and serves GPS updates. locationListener is the
     * current one-shot listener, replaced by each requestUserLocation and removed in onDestroy.
     */
    private   LocationManager   locationManager;
    private   LocationListener  locationListener;
    private   boolean timerRunning= false;
    /**
     * requestFinished is volatile because the watchdog thread reads it in its loop while the
     * request callbacks and onDestroy set it; timerRunning keeps a second watchdog from starting.
     */
    private   volatile boolean requestFinished= false;
    private   int counter = 0;
    private   Dialog activeDialog= null;
    private   boolean dialogShowing= false;

    public NetworkRequests networkRequests;

    /**
     * Starts a Play Services client whose only job here is the location settings check.
     * Disconnecting any previous client keeps a single one alive. connect is asynchronous, and
     * onConnected later builds the settings request from locationRequest, which this method also
     * prepares.
     */
    private void buildLocationClient(){
        if(apiClient != null){
            apiClient.disconnect();
        }
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();
        locationRequest = LocationRequest.create();
        // Priority 100, a 30000 ms interval and a 5000 ms fastest interval describe what the
        // settings check asks for; the fix itself comes later from LocationManager in
        // requestUserLocation.
        locationRequest.setPriority(100);
        locationRequest.setInterval(1000 * 30);
        locationRequest.setFastestInterval(1000 * 5);
    }

    /**
     * Turns a server date of the form year-month-day then hour:minute into the two-line label
     * shown on event rows: the day, a line break, the month name, the at-word and the time. The
     * month number indexes R.array.months from 1, so month text 07 selects months[6]. French keeps
     * 24-hour time, so hour 09 and minute 05 give 09:05. The sentinel end_date_undefinite comes
     * back unchanged, and a locale other than fr or en yields an empty string.
     */
    private String formatDate(String start_date){

        if(!start_date.equals("end_date_undefinite")) {

            // The first space separates the date part from the time part; the date splits on
            // dashes and the time on colons, and only the first two time fields are used.
            String[] date = start_date.split(" ");

            String[] date_day = date[0].split("-");
            String[] date_hour = date[1].split(":");

            String[] month = getResources().getStringArray(R.array.months);
            if (localeCode.equals("fr")) {
                return date_day[2] + "\n" + month[Integer.parseInt(date_day[1]) - 1] + "  " + getString(R.string.at_for_time) + " " + date_hour[0] + ":" + date_hour[1];
            } else if (localeCode.equals("en")) {

                // 12-hour conversion for English. Hour 15 gives "3:30 pm", hour 12 stays "12:30
                // pm", and hours below 12 keep their original text, except "00" at 30 minutes,
                // which gives "12:30 am".
                int hour = Integer.parseInt(date_hour[0]);
                if(hour >=12){
                    if(hour >12){
                        hour = hour-12;
                    }
                    date_hour[0] = hour+":"+date_hour[1]+" pm";
                }else{
                    date_hour[0] = (hour == 0 ? "12" : date_hour[0])+":"+date_hour[1]+" am";
                }
                return date_day[2] + "\n" + month[Integer.parseInt(date_day[1]) - 1] + "  " + getString(R.string.at_for_time) + " " + date_hour[0];
            }

        }else{
            return "end_date_undefinite";
        }

        return "";
    }


    /**
     * Shows a waiting dialog and asks the GPS provider for one fix. The back key can still cancel
     * the dialog; cancelling sets locationCancelled so a fix arriving afterwards is discarded. Any
     * earlier listener is removed first, so at most one is registered.
     */
    private void requestUserLocation() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.waiting_for_get_user_location));
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        locationCancelled = false;
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                locationCancelled = true;
            }
        });

        if(locationListener != null){
            stopLocationUpdates();
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    // Updates stop at the first fix, so exactly one location is processed, even
                    // when the user has cancelled.
                    stopLocationUpdates();
                    if(locationCancelled){
                        return;
                    }

                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                    // The country is derived from the fix by ImageUtils.getCountryName2 and is
                    // sent as country in zone searches.
                    countryName = ImageUtils.getCountryName2(getApplicationContext(),latitude,longitude);
                    point_selected.setVisibility(View.VISIBLE);
                    // The template string carries lng_value and lat_value placeholders, which are
                    // replaced with the raw coordinates.
                    String t = getString(R.string.point_selected);
                    t = t.replace("lng_value",""+longitude);
                    t = t.replace("lat_value",""+latitude);
                    point_selected.setText(t);

                    // Marquee scrolling runs only while the TextView is selected, hence
                    // setSelected(true); a repeat limit of -1 scrolls without end.
                    point_selected.setSingleLine();
                    point_selected.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    point_selected.setMarqueeRepeatLimit(-1);
                    point_selected.setSelected(true);

                    // Marks the around-me choice as done: pressed, disabled so it cannot be
                    // triggered again, and flagged "selected" for onResume.
                    around_me.setPressed(true);
                    around_me.setContentDescription("selected");
                    around_me.setEnabled(false);

                } else {
                    Toast.makeText(SearchActivity.this, getString(R.string.location_error), Toast.LENGTH_SHORT).show();
                }
                progress.dismiss();
            }

            @Override
            public void onStatusChanged( String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled( String provider) {

            }

            @Override
            public void onProviderDisabled( String provider) {
            }
        };

        // Updates are requested only when fine or coarse location is granted; with neither, no
        // request is made.
        if( (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)&&
                (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){

        }else {
            // Asks the gps provider for updates at least 10000 ms apart, with no minimum distance.
            locationManager.requestLocationUpdates("gps",10000,0,locationListener);
        }

    }

    /**
     * Returns true only for status 0 from the Play Services availability check; any other status
     * makes the zone choice show a toast instead of locating.
     */
    private boolean isPlayServicesAvailable(){
        int status = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(status == 0){
            return true;
        }
        return false;
    }

    /**
     * Removes the current locationListener from locationManager; each caller first checks that a
     * listener exists.
     */
    private void stopLocationUpdates(){
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Starts a watchdog only when none is running, so a request sent while another is pending
     * shares the existing one and its remaining time. requestFinished is cleared before start so
     * the new thread does not see a stale true and exit at once. timedOut is cleared so the new
     * request's callbacks are not dropped.
     */
    private void startTimeout(){
        if(!timerRunning){
            createTimeoutThread();
            requestFinished = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    /**
     * Opens an event from a tap in the horizontal event strip. The tapped position indexes
     * eventItems directly, which works because horizontalEventAdapter was built on that same list.
     * The id argument is handed to ItemClickSupport.attach as given.
     */
    private void attachEventClick(RecyclerView recyclerView, int id){

        ItemClickSupport.attach(recyclerView, id).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                int id = eventItems.get(position).getId();
                openEvent(id,position);
            }
        });
    }

    /**
     * Same pattern for the shop strip, indexing onlineShopItems, which onlineShopAdapter shares.
     */
    private void attachOnlineShopClick(RecyclerView recyclerView, int id){

        ItemClickSupport.attach(recyclerView, id).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                int id = onlineShopItems.get(position).getId();
                openOnlineShop(id,position);
            }
        });
    }

    /**
     * Same pattern for the opportunity strip, indexing opportunityItems, which opportunityAdapter
     * shares.
     */
    private void attachOpportunityClick(RecyclerView recyclerView, int id){

        ItemClickSupport.attach(recyclerView, id).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                int id = opportunityItems.get(position).getId();
                openOpportunity(id,position);
            }
        });
    }

    /**
     * Same pattern for the place strip, indexing placeItems, which placeAdapter shares.
     */
    private void attachPlaceClick(RecyclerView recyclerView, int id){

        ItemClickSupport.attach(recyclerView, id).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                int id = placeItems.get(position).getId();
                openLocation(id,position);
            }
        });
    }

    /**
     * Products open with every field copied from the tapped Product into openProduct, so the
     * details screen receives the whole record as extras.
     */
    private void attachProductClick(RecyclerView recyclerView, int id){

        ItemClickSupport.attach(recyclerView, id).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                int id =  products.get(position).getId();
                int online_shop_id = products.get(position).getOnlineShopId();
                String online_shop_name = products.get(position).getOnlineShopName();
                String online_shop_image =  products.get(position).getOnlineShopImage();

                String product_image = products.get(position).getImage();
                String product_name = products.get(position).getName();
                String product_description = products.get(position).getDescription();
                String old_price = products.get(position).getOldPrice();
                String new_price = products.get(position).getNewPrice();
                String currency = products.get(position).getCurrency();
                String telephone = products.get(position).getTelephone();
                String email = products.get(position).getEmail();
                String web_site = products.get(position).getWebSite();

                int author_id = products.get(position).getAuthorId();
                String author_name = products.get(position).getAuthorName();
                String author_photo = products.get(position).getAuthorPhoto();

                openProduct(id,online_shop_id,online_shop_name,online_shop_image,product_name,product_description,product_image,old_price,new_price,currency,telephone,email,web_site,author_id,author_name,author_photo);
            }
        });
    }

    /**
     * Re-enables every input that disableInputs turns off, then disables zone_button again for
     * types 3 to 5. This matches the type_filter listener, which forces country mode for those
     * types.
     */
    public   void enableInputs(){
        countries_list.setEnabled(true);
        country_button.setEnabled(true);
        zone_button.setEnabled(true);
        to_search.setEnabled(true);
        distances_list.setEnabled(true);
        type_filter.setEnabled(true);
        category_filter.setEnabled(true);
        select_location.setEnabled(true);
        search_button.setEnabled(true);

        if((type_filter.getSelectedItemPosition() == 3)||(type_filter.getSelectedItemPosition() == 4)||(type_filter.getSelectedItemPosition() == 5)){
            zone_button.setEnabled(false);
        }
    }

    @Override
    public void onConnectionFailed( com.google.android.gms.common.ConnectionResult result) {

    }

    /**
     * Builds the watchdog without starting it: 120000 / 20 = 6000 loop steps, each sleeping 20 ms
     * while requestFinished is false, about two minutes in all. Once requestFinished turns true,
     * the remaining steps skip the sleep and the thread ends quickly. An interrupt only ends the
     * current sleep, and the exception is ignored.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int c = timeoutMillis/20;

                for(int i = 0; i<c; i++){
                    if(!requestFinished){
                        try{
                            Thread.sleep(20);
                        }catch(InterruptedException e){

                        }
                    }
                }

                // Only an unfinished request sends the empty message that makes timeoutHandler
                // show the dialog on the UI thread; a finished one ends silently.
                if(!requestFinished){
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }

            }
        });
    }

    /**
     * Called once the client from buildLocationClient connects; checks the device location
     * settings against locationRequest. setAlwaysShow(true) asks for the prompt to be shown, and
     * the outcome arrives in onResult.
     */
    @Override
    public void onConnected( Bundle connectionHint) {
        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        com.google.android.gms.location.LocationServices.SettingsApi
                .checkLocationSettings(apiClient, builder.build())
                .setResultCallback(this);
    }

    /**
     * Refills category_filter with event types for the given locale. The endpoint address is read
     * from appPreferences under the key named by a string resource, and the locale is sent to it.
     * The new list starts with the all-types label, followed by each entry's "_" + locale field,
     * so two server entries give three spinner items and index 0 means all types.
     */
    public void loadEventTypes(final String locale){
        category_loading.setVisibility(View.VISIBLE);
        category_filter.setEnabled(false);
        categoryRequested= true;
        RequestParams requestParams  = new RequestParams();
        requestParams.put("locale",locale);
        startTimeout();

        NetworkRequests.postData(permissionRequestCode* 60, appPreferences.getString(getString(R.string.access_type_event_),""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess( int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                // The timeout dialog has already been shown for this request, so the late answer
                // is ignored and the watchdog state is left as the handler set it.
                if(timedOut){
                    return;
                }

                timeoutThread.interrupt();
                timerRunning = false;
                requestFinished = true;

                // The activity is closing, so its views are not updated.
                if(isFinishing()){
                    return;
                }

                ArrayList<String> types = new ArrayList<>();

                types.add(getString(R.string.all_type));

                try{

                    for(int i =0; i<response.length(); i++){
                        // Each server entry holds one name per language under keys such as _fr or
                        // _en; a missing key throws and leaves the spinner unchanged.
                        types.add(response.getJSONObject(i).getString("_"+locale));
                    }

                    ArrayAdapter<String> categories_adapter = new ArrayAdapter<String>(SearchActivity.this,
                            android.R.layout.simple_spinner_item,types);
                    categories_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Only after the adapter is set does the spinner become usable and the loading
                    // indicator disappear.
                    category_filter.setAdapter(categories_adapter);
                    category_filter.setEnabled(true);
                    category_loading.setVisibility(View.GONE);

                }catch(JSONException e){

                }
            }

            @Override
            public void onFailure( int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {

            }
        });
    }

    /**
     * Same flow as loadEventTypes, with the online shop type endpoint.
     */
    public void loadOnlineShopTypes(final String locale){
        category_loading.setVisibility(View.VISIBLE);
        category_filter.setEnabled(false);
        categoryRequested= true;
        RequestParams requestParams  = new RequestParams();
        requestParams.put("locale",locale);
        startTimeout();
        NetworkRequests.postData(permissionRequestCode* 60, appPreferences.getString(getString(R.string.access_type_online_shop_),""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess( int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                if(timedOut){
                    return;
                }

                timeoutThread.interrupt();
                timerRunning = false;
                requestFinished = true;
                if(isFinishing()){
                    return;
                }
                ArrayList<String> types = new ArrayList<>();
                types.add(getString(R.string.all_type));
                try{

                    for(int i =0; i<response.length(); i++){
                        types.add(response.getJSONObject(i).getString("_"+locale));
                    }

                    ArrayAdapter<String> categories_adapter = new ArrayAdapter<String>(SearchActivity.this,
                            android.R.layout.simple_spinner_item,types);
                    categories_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    category_filter.setAdapter(categories_adapter);
                    category_filter.setEnabled(true);
                    category_loading.setVisibility(View.GONE);

                }catch(JSONException e){

                }
            }

            @Override
            public void onFailure( int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {

            }
        });
    }

    /**
     * Same flow as loadEventTypes, with the opportunity type endpoint.
     */
    public void loadOpportunityTypes(final String locale){
        category_loading.setVisibility(View.VISIBLE);
        category_filter.setEnabled(false);
        categoryRequested= true;
        RequestParams requestParams  = new RequestParams();
        requestParams.put("locale",locale);
        startTimeout();
        NetworkRequests.postData(permissionRequestCode* 60, appPreferences.getString(getString(R.string.access_type_opportunity_),""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess( int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                if(timedOut){
                    return;
                }

                timeoutThread.interrupt();
                timerRunning = false;
                requestFinished = true;
                if(isFinishing()){
                    return;
                }

                ArrayList<String> types = new ArrayList<>();
                types.add(getString(R.string.all_type));
                try{

                    for(int i =0; i<response.length(); i++){
                        types.add(response.getJSONObject(i).getString("_"+locale));
                    }

                    ArrayAdapter<String> categories_adapter = new ArrayAdapter<String>(SearchActivity.this,
                            android.R.layout.simple_spinner_item,types);
                    categories_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    category_filter.setAdapter(categories_adapter);
                    category_filter.setEnabled(true);
                    category_loading.setVisibility(View.GONE);

                }catch(JSONException e){

                }
            }

            @Override
            public void onFailure( int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {

            }
        });
    }

    /**
     * Same flow as loadEventTypes, with the location type endpoint, whose list feeds place
     * searches.
     */
    public void loadLocationTypes(final String locale){
        category_loading.setVisibility(View.VISIBLE);
        category_filter.setEnabled(false);
        categoryRequested= true;

        RequestParams requestParams  = new RequestParams();
        requestParams.put("locale",locale);
        startTimeout();
        NetworkRequests.postData(permissionRequestCode* 60, appPreferences.getString(getString(R.string.access_type_location_),""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess( int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                if(timedOut){
                    return;
                }

                timeoutThread.interrupt();
                timerRunning = false;
                requestFinished = true;

                if(isFinishing()){
                    return;
                }

                ArrayList<String> types = new ArrayList<>();
                types.add(getString(R.string.all_type));
                try{

                    for(int i =0; i<response.length(); i++){
                        types.add(response.getJSONObject(i).getString("_"+locale));
                    }

                    ArrayAdapter<String> categories_adapter = new ArrayAdapter<String>(SearchActivity.this,
                            android.R.layout.simple_spinner_item,types);
                    categories_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    category_filter.setAdapter(categories_adapter);
                    category_filter.setEnabled(true);
                    category_loading.setVisibility(View.GONE);

                }catch(JSONException e){

                }
            }

            @Override
            public void onFailure( int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {

            }
        });
    }

    /**
     * Small-ad types come from the local string array type_small_ad rather than the server, so no
     * request or timeout is involved and locale is not used. The search handlers compare the
     * selected label with the prompt strings to pick the code they send.
     */
    public void loadTalvaTecTypes(String locale){
        category_loading.setVisibility(View.VISIBLE);
        category_filter.setEnabled(false);
        categoryRequested= true;
        String[] liste = getResources().getStringArray(R.array.type_small_ad);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,liste);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        category_filter.setAdapter(adapter);
        category_filter.setAdapter(adapter);
        category_filter.setEnabled(true);
        category_loading.setVisibility(View.GONE);
    }

    /**
     * Sends params to the search endpoint and appends the answer to the shared lists without
     * clearing them, so first pages rely on the caller's clearResults and next pages add to what
     * is shown. user_id and user_country_name are put into the object the caller passes, usually
     * searchParams, so a resend overwrites those keys. The answer is parsed by the filter panel's
     * visibility and type_filter's position when it arrives.
     */
    public void search(RequestParams params){

        int user_id = userPreferences.getInt("user_id",0);
        String user_country_name = userPreferences.getString("user_country_name","");

        params.put("user_id",user_id);
        params.put("user_country_name",user_country_name);
        loading.setVisibility(View.VISIBLE);
        empty_view.setVisibility(View.GONE);
        if(networkChecker.isConnected()){
            startTimeout();
            NetworkRequests.postData(permissionRequestCode * 60, appPreferences.getString(getString(R.string.search_elements_), ""), params, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess( int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                    // An answer that arrives after the timeout dialog is dropped; the dialog has
                    // already hidden the loader and re-enabled the inputs.
                    if(timedOut){
                        return;
                    }

                    timeoutThread.interrupt();
                    timerRunning = false;
                    requestFinished = true;

                    if(isFinishing()){
                        return;
                    }

                    try{

                            // Filtered mode: the whole answer belongs to the category selected in
                            // type_filter, and each item is built without a country.
                            if(filter_layout.getVisibility()==View.VISIBLE){
                                if(type_filter.getSelectedItemPosition()==0){
                                    // Re-attaching the touch listener on each page keeps exactly
                                    // one copy of it on recycler_view.
                                    resetItemTouchListener();
                                    for(int i = 0; i<response.length(); i++){

                                        JSONObject event_item = response.getJSONObject(i);
                                        int id = event_item.getInt("id");
                                        String name = event_item.getString("name");
                                        String type = event_item.getString("type");

                                        String main_media = event_item.getString("main_media");
                                        String video_thumbnail = event_item.getString("video_thumbnail");

                                        String start_date = event_item.getString("start_date");
                                        String already_seen = event_item.getString("already_seen");

                                        resultCategories.add("event");
                                        // formatDate turns start_date into the two-line label
                                        // shown on the event row.
                                        EventItem evenetItem = new EventItem(id,formatDate(start_date),type,name,main_media,video_thumbnail,already_seen);
                                        eventItems.add(evenetItem);

                                    }

                                    // Paging rule shared by every filtered branch: 10 items means
                                    // the page was full, so the offset moves by 10; 7 items, or
                                    // none, means the list is exhausted, and the noMore flag stops
                                    // further requests. A category with exactly 20 results
                                    // therefore needs a third request, which returns nothing, to
                                    // learn it is done.
                                    eventAdapter.notifyDataSetChanged();
                                    loadingMore = false;
                                    if(response.length()!=0){
                                        if (response.length() > 0) {
                                            if (response.length() % 10 == 0) {
                                                eventStartId = eventStartId + 10;
                                            } else {
                                                noMoreEvents = true;
                                            }
                                        }
                                    }else{
                                        noMoreEvents = true;
                                    }

                                }else if(type_filter.getSelectedItemPosition()==1){
                                    resetItemTouchListener();
                                    for(int i = 0; i<response.length(); i++){
                                        JSONObject event_item = response.getJSONObject(i);
                                        int id = event_item.getInt("id");
                                        String name = event_item.getString("name");
                                        String type = event_item.getString("type");
                                        String description = event_item.getString("description");

                                        String main_media = event_item.getString("main_media");
                                        String video_thumbnail = event_item.getString("video_thumbnail");
                                        String map_icon = event_item.getString("map_icon");

                                        String already_seen = event_item.getString("already_seen");

                                        resultCategories.add("place");
                                        PlaceItem placeItem = new PlaceItem(id,type,name,description,main_media,video_thumbnail,map_icon,already_seen);
                                        placeItems.add(placeItem);

                                    }

                                    placeAdapter2.notifyDataSetChanged();
                                    loadingMore = false;
                                    if(response.length()!=0){
                                        if (response.length() > 0) {
                                            if (response.length() % 10 == 0) {
                                                placeStartId = placeStartId + 10;
                                            } else {
                                                noMorePlaces = true;
                                            }
                                        }
                                    }else{
                                        noMorePlaces = true;
                                    }

                                }else if(type_filter.getSelectedItemPosition()==2){
                                    resetItemTouchListener();
                                    for(int i = 0; i<response.length(); i++){

                                        JSONObject opportunity_item = response.getJSONObject(i);
                                        int id = opportunity_item.getInt("id");
                                        String name = opportunity_item.getString("name");
                                        String type = opportunity_item.getString("type");
                                        String description = opportunity_item.getString("description");
                                        String main_media = opportunity_item.getString("main_media");
                                        String video_thumbnail = opportunity_item.getString("video_thumbnail");
                                        String map_icon = opportunity_item.getString("map_icon");
                                        String already_seen = opportunity_item.getString("already_seen");

                                        resultCategories.add("opportunity");
                                        OpportunityItem opportunityItem = new OpportunityItem(id,type,name,description,main_media,video_thumbnail,map_icon,already_seen);
                                        opportunityItems.add(opportunityItem);
                                    }

                                    opportunityAdapter2.notifyDataSetChanged();

                                    loadingMore = false;
                                    if(response.length()!=0){
                                        if (response.length() > 0) {
                                            if (response.length() % 10 == 0) {
                                                opportunityStartId = opportunityStartId + 10;
                                            } else {
                                                noMoreOpportunities = true;
                                            }
                                        }
                                    }else{
                                        noMoreOpportunities = true;
                                    }

                                }else if(type_filter.getSelectedItemPosition()==3){
                                    resetItemTouchListener();
                                    for(int i = 0; i<response.length(); i++){

                                        JSONObject online_shop_item = response.getJSONObject(i);
                                        int id = online_shop_item.getInt("id");
                                        String name = online_shop_item.getString("name");
                                        String type = online_shop_item.getString("type");
                                        String main_media = online_shop_item.getString("main_media");
                                        String already_seen = online_shop_item.getString("already_seen");
                                        resultCategories.add("online_shop");
                                        OnlineShopItem onlineShopItem = new OnlineShopItem(id,type,name,main_media,already_seen);
                                        onlineShopItems.add(onlineShopItem);
                                    }

                                    shopItemAdapter.notifyDataSetChanged();
                                    loadingMore = false;
                                    if(response.length()!=0){
                                        if (response.length() > 0) {
                                            if (response.length() % 10 == 0) {
                                                onlineShopStartId = onlineShopStartId + 10;
                                            } else {
                                                noMoreOnlineShops = true;
                                            }
                                        }
                                    }else{
                                        noMoreOnlineShops = true;
                                    }

                                }else if(type_filter.getSelectedItemPosition()==4){
                                    resetItemTouchListener();
                                    for(int i = 0; i<response.length(); i++){
                                        JSONObject product_item = response.getJSONObject(i);

                                        int id = product_item.getInt("id");
                                        int online_shop_id = product_item.getInt("online_shop_id");

                                        String online_shop_name = product_item.getString("online_shop_name");
                                        String online_shop_image = product_item.getString("online_shop_image");

                                        String old_price = product_item.getString("old_price");
                                        String new_price = product_item.getString("new_price");
                                        String currency = product_item.getString("currency");
                                        String name = product_item.getString("name");
                                        String description = product_item.getString("description");
                                        String image = product_item.getString("image");
                                        String telephone = product_item.getString("telephone");
                                        String email = product_item.getString("email");
                                        String web_site = product_item.getString("web_site");

                                        int author_id = product_item.getInt("author_id");
                                        String author_name = product_item.getString("author_name");
                                        String author_photo = product_item.getString("author_photo");

                                        String already_seen = product_item.getString("already_seen");

                                        // Filtered mode tags products online_shop_product and
                                        // small ads small_ads, while quick mode uses product and
                                        // small_ad; anything reading resultCategories sees both
                                        // spellings.
                                        resultCategories.add("online_shop_product");
                                        Product productItem = new Product(id,online_shop_id,online_shop_name,online_shop_image,name,description,image,old_price,new_price,currency,telephone,email,web_site,author_id,author_name,author_photo,already_seen);
                                        products.add(productItem);
                                    }

                                    productAdapter2.notifyDataSetChanged();
                                    loadingMore = false;

                                    if(response.length()!=0){
                                        if (response.length() > 0) {
                                            if (response.length() % 10 == 0) {
                                                productStartId = productStartId + 10;
                                            } else {
                                                noMoreProducts = true;
                                            }
                                        }
                                    }else{
                                        noMoreProducts = true;
                                    }

                                }else if(type_filter.getSelectedItemPosition()==5){

                                    // Small-ad results do not reset the item touch listener,
                                    // because their taps are handled inside TalvaTecListAdapter's
                                    // rows.
                                    for(int i = 0; i<response.length(); i++){
                                        JSONObject small_ad_item = response.getJSONObject(i);

                                        int id = small_ad_item.getInt("id");
                                        int author_id = small_ad_item.getInt("author_id");
                                        String author_photo = small_ad_item.getString("author_photo");
                                        String author_name = small_ad_item.getString("author_name");
                                        String type = small_ad_item.getString("type");
                                        String description = small_ad_item.getString("description");
                                        String image = small_ad_item.getString("image");
                                        String video_thumbnail = small_ad_item.getString("video_thumbnail");
                                        String telephone = small_ad_item.getString("telephone");
                                        String subscribed = small_ad_item.getString("subscribed");
                                        String already_seen = small_ad_item.getString("already_seen");

                                        resultCategories.add("small_ads");
                                        SmallAd talvaTec = new SmallAd(id,author_id,author_photo,author_name,type,description,telephone,image,video_thumbnail,subscribed,already_seen);
                                        smallAds.add(talvaTec);
                                    }

                                    // Notifying this adapter refreshes recycler_view, which holds
                                    // it in small-ad mode.
                                    talvaTecListAdapter.notifyDataSetChanged();
                                    loadingMore = false;
                                    if(response.length()!=0){
                                        if (response.length() > 0) {
                                            if (response.length() % 10 == 0) {
                                                talvaTecStartId = talvaTecStartId + 10;
                                            } else {
                                                noMoreSmallAds = true;
                                            }
                                        }
                                    }else{
                                        noMoreSmallAds = true;
                                    }

                                }


                            } else{

                                // Quick mode: each element names its own category in
                                // category_of_element, and unknown categories are skipped. A
                                // location element goes into placeItems, and items here are built
                                // with a country field.
                                for(int i = 0; i<response.length(); i++){

                                    JSONObject element = response.getJSONObject(i);
                                    String category_of_element = element.getString("category_of_element");

                                    if(category_of_element.equals("event")){

                                        int id = element.getInt("id");
                                        String country = element.getString("country");

                                        String name = element.getString("name");
                                        String type = element.getString("type");

                                        String main_media = element.getString("main_media");
                                        String video_thumbnail = element.getString("video_thumbnail");

                                        String start_date = element.getString("start_date");
                                        String already_seen = element.getString("already_seen");

                                        resultCategories.add("event");
                                        EventItem evenetItem = new EventItem(id,country,formatDate(start_date),type,name,main_media,video_thumbnail,already_seen);
                                        eventItems.add(evenetItem);
                                    }else if(category_of_element.equals("location")){
                                        int id = element.getInt("id");
                                        String country = element.getString("country");

                                        String name = element.getString("name");
                                        String type = element.getString("type");
                                        String description = element.getString("description");

                                        String main_media = element.getString("main_media");
                                        String video_thumbnail = element.getString("video_thumbnail");
                                        String map_icon = element.getString("map_icon");

                                        String already_seen = element.getString("already_seen");

                                        resultCategories.add("place");
                                        PlaceItem placeItem = new PlaceItem(id,country,type,name,description,main_media,video_thumbnail,map_icon,already_seen);
                                        placeItems.add(placeItem);
                                    }else if(category_of_element.equals("opportunity")){

                                        int id = element.getInt("id");
                                        String country = element.getString("country");

                                        String name = element.getString("name");
                                        String type = element.getString("type");
                                        String description = element.getString("description");

                                        String main_media = element.getString("main_media");
                                        String video_thumbnail = element.getString("video_thumbnail");
                                        String map_icon = element.getString("map_icon");

                                        String already_seen = element.getString("already_seen");

                                        resultCategories.add("opportunity");
                                        OpportunityItem opportunityItem = new OpportunityItem(id,country,type,name,description,main_media,video_thumbnail,map_icon,already_seen);
                                        opportunityItems.add(opportunityItem);

                                    }else if(category_of_element.equals("online_shop")){

                                        int id = element.getInt("id");
                                        String country = element.getString("country");
                                        String name = element.getString("name");
                                        String type = element.getString("type");
                                        String main_media = element.getString("main_media");
                                        String already_seen = element.getString("already_seen");
                                        resultCategories.add("online_shop");
                                        OnlineShopItem onlineShopItem = new OnlineShopItem(id,country,type,name,main_media,already_seen);
                                        onlineShopItems.add(onlineShopItem);

                                    }else if(category_of_element.equals("product")){

                                        int id = element.getInt("id");
                                        String country = element.getString("country");

                                        int id_shop =  element.getInt("online_shop_id");
                                        String name_shop =  element.getString("online_shop_name");
                                        String image_shop =  element.getString("online_shop_image");

                                        String old_price = element.getString("old_price");
                                        String new_price = element.getString("new_price");
                                        String currency = element.getString("currency");
                                        String name = element.getString("name");
                                        String description = element.getString("description");
                                        String image = element.getString("image");
                                        String telephone = element.getString("telephone");
                                        String email = element.getString("email");
                                        String web_site = element.getString("web_site");

                                        int author_id = element.getInt("author_id");
                                        String author_name = element.getString("author_name");
                                        String author_photo = element.getString("author_photo");
                                        String already_seen = element.getString("already_seen");

                                        // Quick-mode products keep their shop id, name and image,
                                        // so a tap in the product strip can open the full record.
                                        resultCategories.add("product");
                                        Product productItem = new Product(id,country,id_shop,name_shop,image_shop,name,description,image,old_price,new_price,currency,telephone,email,web_site,author_id,author_name,author_photo,already_seen);
                                        products.add(productItem);

                                    }else if(category_of_element.equals("small_ad")){

                                        int id = element.getInt("id");
                                        String country = element.getString("country");
                                        int author_id = element.getInt("author_id");
                                        String author_photo = element.getString("author_photo");
                                        String author_name = element.getString("author_name");
                                        String type = element.getString("type");
                                        String description = element.getString("description");
                                        String image = element.getString("image");
                                        String video_thumbnail = element.getString("video_thumbnail");
                                        String telephone = element.getString("telephone");
                                        String subscribed = element.getString("subscribed");
                                        String already_seen = element.getString("already_seen");
                                        resultCategories.add("small_ad");
                                        SmallAd talvaTec = new SmallAd(id,country,author_id,author_photo,author_name,type,description,telephone,image,video_thumbnail,subscribed,already_seen);
                                        smallAds.add(talvaTec);
                                    }

                                }

                                // result_layout and each strip are shown only when that list
                                // received something; strips of empty lists stay hidden from
                                // clearResults.
                                if (eventItems.size()>0){
                                    result_layout.setVisibility(View.VISIBLE);
                                    horizontal_event_area.setVisibility(View.VISIBLE);
                                    horizontalEventAdapter.notifyDataSetChanged();
                                }

                                if (placeItems.size()>0){
                                    result_layout.setVisibility(View.VISIBLE);
                                    horizontal_place_area.setVisibility(View.VISIBLE);
                                    placeAdapter.notifyDataSetChanged();
                                }

                                if (opportunityItems.size()>0){
                                    result_layout.setVisibility(View.VISIBLE);
                                    horizontal_opportunity_area.setVisibility(View.VISIBLE);
                                    opportunityAdapter.notifyDataSetChanged();
                                }

                                if (onlineShopItems.size()>0){
                                    result_layout.setVisibility(View.VISIBLE);
                                    horizontal_shop_area.setVisibility(View.VISIBLE);
                                    onlineShopAdapter.notifyDataSetChanged();
                                }

                                if (products.size()>0){
                                    result_layout.setVisibility(View.VISIBLE);
                                    horizontal_product_area.setVisibility(View.VISIBLE);
                                    productAdapter.notifyDataSetChanged();
                                }

                                if (smallAds.size()>0){
                                    result_layout.setVisibility(View.VISIBLE);
                                    small_ad_area.setVisibility(View.VISIBLE);
                                    talvaTecListAdapter.notifyDataSetChanged();
                                }



                            }

                        // Both loaders are hidden and the inputs re-enabled, whichever mode parsed
                        // the answer.
                        loading.setVisibility(View.GONE);
                        more_loading.setVisibility(View.GONE);
                        enableInputs();
                        search_button.setEnabled(true);

                        // In filtered mode an empty list for the selected type shows its own
                        // no-result text and hides result_card; otherwise result_card is shown.
                        if(filter_layout.getVisibility()!=View.GONE){
                            if (type_filter.getSelectedItemPosition() == 0) {
                                if (eventItems.size() == 0) {
                                    empty_view.setText(getString(R.string.no_event_found));
                                    empty_view.setVisibility(View.VISIBLE);
                                    result_card.setVisibility(View.GONE);
                                }else {
                                    result_card.setVisibility(View.VISIBLE);
                                }
                            }else if (type_filter.getSelectedItemPosition() == 1){
                                if (placeItems.size() == 0) {
                                    empty_view.setText(getString(R.string.no_place_found));
                                    empty_view.setVisibility(View.VISIBLE);
                                    result_card.setVisibility(View.GONE);
                                } else {
                                    result_card.setVisibility(View.VISIBLE);
                                }
                            }else if (type_filter.getSelectedItemPosition() == 2){
                                if (opportunityItems.size() == 0) {
                                    empty_view.setText(getString(R.string.no_opportunity_found));
                                    empty_view.setVisibility(View.VISIBLE);
                                    result_card.setVisibility(View.GONE);
                                } else {
                                    result_card.setVisibility(View.VISIBLE);
                                }
                            }else if (type_filter.getSelectedItemPosition() == 3){
                                if (onlineShopItems.size() == 0) {
                                    empty_view.setText(getString(R.string.no_online_shop_found));
                                    empty_view.setVisibility(View.VISIBLE);
                                    result_card.setVisibility(View.GONE);
                                } else {
                                    result_card.setVisibility(View.VISIBLE);
                                }
                            }else if (type_filter.getSelectedItemPosition() == 4){
                            if (products.size() == 0){
                                empty_view.setText(getString(R.string.no_product_found));
                                empty_view.setVisibility(View.VISIBLE);
                                result_card.setVisibility(View.GONE);
                            }else {
                                result_card.setVisibility(View.VISIBLE);
                            }
                            }else if (type_filter.getSelectedItemPosition() == 5) {
                            if (smallAds.size() == 0) {
                                empty_view.setText(getString(R.string.no_small_ad_found));
                                empty_view.setVisibility(View.VISIBLE);
                                result_card.setVisibility(View.GONE);
                            } else {
                                result_card.setVisibility(View.VISIBLE);
                            }
                            }

                        }else{
                            // In quick mode the no-result text appears only when all six lists are
                            // empty.
                            if(eventItems.size()==0 && placeItems.size()==0 && opportunityItems.size() ==0 && onlineShopItems.size() == 0 && products.size() == 0 && smallAds.size() == 0 ){
                                empty_view.setText(getString(R.string.no_result_found));
                                empty_view.setVisibility(View.VISIBLE);
                                result_card.setVisibility(View.GONE);
                            }
                        }


                        // The thorough search is offered after each parsed answer, including an
                        // empty one.
                        make_thorough_search.setVisibility(View.VISIBLE);
                        make_thorough_search.setEnabled(true);

                    }catch(JSONException e){
                        // A malformed element stops parsing; items added before it stay in the
                        // lists, and the loaders and inputs are restored.
                        loadingMore = false;
                        loading.setVisibility(View.GONE);
                        more_loading.setVisibility(View.GONE);
                        enableInputs();
                    }
                }

                @Override
                public void onFailure( int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                    // A failed request resets the watchdog state, clears loadingMore so paging can
                    // retry, and restores the screen without a message.
                    timeoutThread.interrupt();
                    timerRunning = false;
                    requestFinished = true;
                    loadingMore = false;
                    more_loading.setVisibility(View.GONE);
                    enableInputs();
                    loading.setVisibility(View.GONE);
                    search_button.setEnabled(true);

                }
            });
        }else{
            showTimeoutDialog();
        }
    }

    /**
     * Removes then adds itemTouchListener, so it stays attached exactly once however many pages
     * arrive; removing a listener that is not attached does nothing.
     */
    public void resetItemTouchListener(){
        recycler_view.removeOnItemTouchListener(itemTouchListener);
        recycler_view.addOnItemTouchListener(itemTouchListener);
    }

    /**
     * Opens event details with the id and the list position. Request code 0 is not handled in
     * onActivityResult, so whatever a details screen returns is ignored here; the other open
     * methods use the same code.
     */
    public void openEvent(int id,int position){
        Intent i = new Intent(this,EventDetails.class);
        i.putExtra("id",id);
        i.putExtra("position",position);
        startActivityForResult(i, 0);
    }

    /**
     * Explains that location access is needed before asking for it; declining only closes the
     * dialog. Accepting on API 23 and above requests fine location when it is missing, and the
     * answer arrives in onRequestPermissionsResult. When the permission is already granted, or on
     * older systems, it goes on to the settings check through buildLocationClient.
     */
    public void showEnableGpsDialog(){
        View successView = this.getLayoutInflater().inflate(R.layout.enable_gps_dialog,null);
        TextView  positive_button =  successView.findViewById(R.id.positive_button);
        TextView negative_button = successView.findViewById(R.id.negative_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(successView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Runtime permission requests exist only from API 23, so older systems skip
                // straight to the settings check.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if( androidx.core.content.ContextCompat.checkSelfPermission(SearchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) { // android 6.0
                            ActivityCompat.requestPermissions(SearchActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
                        }

                    }else {
                        buildLocationClient();
                    }
                }else {
                    buildLocationClient();
                }

            }
        });

        negative_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens shop details with empty message_for_user and suggestion_for_user extras.
     */
    public  void openOnlineShop(int id,int position){

        Intent i = new Intent(this,OnlineShopDetails.class);
        i.putExtra("id",id);
        i.putExtra("position",position);
        i.putExtra("message_for_user","");
        i.putExtra("suggestion_for_user","");
        startActivityForResult(i, 0);
    }

    public void openOpportunity(int id,int position){

        Intent i = new Intent(this,OpportunityDetails.class);
        i.putExtra("id",id);
        i.putExtra("position",position);
        startActivityForResult(i, 0);
    }

    public void openLocation(int id,int position){
        Intent i = new Intent(this,LocationDetails.class);
        i.putExtra("id",id);
        i.putExtra("position",position);
        startActivityForResult(i, 0);
    }

    /**
     * Each argument travels as one extra under the key written next to it; both callers pass the
     * fields of one Product in this order.
     */
    public void openProduct(int id,int id_shop,String name_shop,String image_shop,String name,String description,String image,String old_price,String new_price,String currency,String telephone,String email,String web_site,int author_id,String author_name,String author_photo){
        Intent i = new Intent(this,ProductDetails.class);
        i.putExtra("id",id);
        i.putExtra("online_shop_id",id_shop);
        i.putExtra("online_shop_name",name_shop);
        i.putExtra("online_shop_image",image_shop);
        i.putExtra("product_name",name);
        i.putExtra("product_description",description);
        i.putExtra("product_image",image);
        i.putExtra("old_price",old_price);
        i.putExtra("new_price",new_price);
        i.putExtra("currency",currency);
        i.putExtra("telephone",telephone);
        i.putExtra("email",email);
        i.putExtra("web_site",web_site);
        i.putExtra("author_id",author_id);
        i.putExtra("author_name",author_name);
        i.putExtra("author_photo",author_photo);
        startActivityForResult(i, 0);
    }

    /**
     * Tells the user that a request did not finish in time or could not start for lack of a
     * connection. It hides the first-page loader and re-enables the inputs itself, because a
     * timed-out search's onSuccess returns early without restoring them.
     */
    public void showTimeoutDialog(){
        View successView = this.getLayoutInflater().inflate(R.layout.timeout_dialog,null);
        TextView  positive_button =  successView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(successView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        loading.setVisibility(View.GONE);
        enableInputs();

        positive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Handles the answer to the location settings prompt started in onResult. Accepting goes
     * straight to requestUserLocation. Refusing shows a toast and toggles country_button, which
     * checks it because a radio button only toggles on, so the group leaves zone mode and the
     * country listener shows the country selector again. Exceptions here are swallowed, and the
     * superclass still runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent data) {
        try {

            if (requestCode == settingsRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getApplicationContext(), getString(R.string.location_enabled), Toast.LENGTH_LONG).show();
                    requestUserLocation();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.location_disable), Toast.LENGTH_LONG).show();
                    country_button.toggle();
                }
            }
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Steps run in this order: locale, layout, view binding, listeners, lists and adapters,
     * receiver, then the country request that unlocks the inputs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferences= getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations",Context.MODE_PRIVATE);
        localeCode= appPreferences.getString("locale", "");

        Configuration config = new Configuration();

        // Only fr and en change the configuration, before setContentView so the layout inflates
        // with those strings; any other stored value leaves the device locale and makes formatDate
        // return an empty string.
        switch (localeCode) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;

            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_search);
        // Stores this activity's local class name so adReceiver can tell whether this is the
        // screen that last recorded itself there.
        AppConfig.currentAddress = this.getLocalClassName();

        userId = userPreferences.getInt("user_id", 0);
        
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        result_layout  =  findViewById(R.id.result_layout);

        horizontal_product_area = findViewById(R.id.horizontal_product_area);
        horizontal_shop_area = findViewById(R.id.horizontal_shop_area);
        horizontal_event_area = findViewById(R.id.horizontal_event_area);
        horizontal_place_area = findViewById(R.id.horizontal_place_area);
        horizontal_opportunity_area = findViewById(R.id.horizontal_opportunity_area);
        small_ad_area = findViewById(R.id.small_ad_area);

        countries_list = findViewById(R.id.countries_list);
        distances_list = findViewById(R.id.distances_list);
        type_filter = findViewById(R.id.type_filter);
        category_filter = findViewById(R.id.category_filter);

        category_loading = findViewById(R.id.category_loading);
        to_search = findViewById(R.id.to_search);
        to_search.setSingleLine();

        country_button = findViewById(R.id.country);
        zone_button = findViewById(R.id.zone);
        choice_group = findViewById(R.id.choice);
        filter_layout = findViewById(R.id.filter_layout);
        search_button = findViewById(R.id.search);
        filter_button = findViewById(R.id.filter);
        make_thorough_search = findViewById(R.id.make_thorough_search);
        around_me = findViewById(R.id.around_me);
        select_location = findViewById(R.id.select_location);
        select_position = findViewById(R.id.select_position);
        point_selected = findViewById(R.id.point_selected);
        select_country = findViewById(R.id.select_country);
        select_distance = findViewById(R.id.select_distance);
        select_type = findViewById(R.id.select_type);
        empty_view = findViewById(R.id.empty_view);
        loading = findViewById(R.id.loading);
        loading_progress = findViewById(R.id.loading_progress);
        recycler_view = findViewById(R.id.recycler_view);
        horiz_shop_recycler_view = findViewById(R.id.horiz_shop_recycler_view);
        horiz_event_recycler_view = findViewById(R.id.horiz_event_recycler_view);
        horiz_place_recycler_view = findViewById(R.id.horiz_place_recycler_view);
        horiz_opportunity_recycler_view = findViewById(R.id.horiz_opportunity_recycler_view);
        horiz_product_recycler_view = findViewById(R.id.horiz_product_recycler_view);
        small_ad_recycler_view = findViewById(R.id.small_ad_recycler_view);
        result_card = findViewById(R.id.result_card);
        more_loading = findViewById(R.id.more_loading);

        // The category extra only presets type_filter further down; no search starts from it.
        if (getIntent().hasExtra("category_of_element")) categoryToSelect = getIntent().getStringExtra("category_of_element");

        // The labeled rows open their spinners, so a tap anywhere on the row shows the dropdown.
        select_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countries_list.performClick();
            }
        });

        select_distance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distances_list.performClick();
            }
        });

        select_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type_filter.performClick();
            }
        });

        // Types 3 to 5 force country mode and lock zone_button; then the category list for the new
        // type is loaded. Products have no category list, so category_filter is only disabled, and
        // search sends no type for them.
        type_filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if((position == 3)||(position == 4)||(position == 5)){
                    country_button.setChecked(true);
                    zone_button.setEnabled(false);
                } else{
                    zone_button.setEnabled(true);
                }

                if (position == 0) {
                    loadEventTypes(localeCode);
                }else if (position == 1) {
                    loadLocationTypes(localeCode);
                }else if (position == 2) {
                    loadOpportunityTypes(localeCode);
                }else if (position == 3) {
                    loadOnlineShopTypes(localeCode);
                }else if (position == 4){
                    category_filter.setEnabled(false);
                }else if (position == 5) {
                    loadTalvaTecTypes(localeCode);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Divider lines apply only to the filtered results list.
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(this.getResources());
        recycler_view.addItemDecoration(itemDecoration);


        final NestedScrollView scroller = findViewById(R.id.scroll_master);
        // Fetches the next page when the outer scroll view reaches its exact bottom, when scrollY
        // equals the content height minus the viewport height. With content 3000 px tall in a 1800
        // px view, that happens at scrollY 1200. Only filtered mode pages.
        scroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                if (filter_layout.getVisibility() == View.GONE) {
                    return;
                }

                // load the next page once the bottom is reached
                if (scrollY == (view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight())) {
                    // The adapter currently on recycler_view tells which category to page; before
                    // the first filtered search it has none.
                    if (recycler_view.getAdapter() == null) {
                        return;
                    }
                    if (recycler_view.getAdapter().equals(eventAdapter)) {
                        if (noMoreEvents || loadingMore) {
                            return;
                        }

                        // loadingMore is raised before the request, blocking repeat triggers until
                        // search clears it; the category's offset goes into searchParams as
                        // start_id, replacing the previous one.
                        loadingMore = true;
                        more_loading.setVisibility(View.VISIBLE);
                        searchParams.put("start_id", eventStartId);
                        search(searchParams);

                    } else if (recycler_view.getAdapter().equals(placeAdapter2)) {
                        if (noMorePlaces || loadingMore) {
                            return;
                        }

                        loadingMore = true;
                        more_loading.setVisibility(View.VISIBLE);
                        searchParams.put("start_id", placeStartId);
                        search(searchParams);

                    } else if (recycler_view.getAdapter().equals(opportunityAdapter2)) {
                        if (noMoreOpportunities || loadingMore) {
                            return;
                        }

                        loadingMore = true;
                        more_loading.setVisibility(View.VISIBLE);
                        searchParams.put("start_id", opportunityStartId);
                        search(searchParams);

                    } else if (recycler_view.getAdapter().equals(shopItemAdapter)) {
                        if (noMoreOnlineShops || loadingMore) {
                            return;
                        }

                        loadingMore = true;
                        more_loading.setVisibility(View.VISIBLE);
                        searchParams.put("start_id", onlineShopStartId);
                        search(searchParams);

                    } else if (recycler_view.getAdapter().equals(productAdapter2)){
                        if (noMoreProducts || loadingMore) {
                            return;
                        }

                        loadingMore = true;
                        more_loading.setVisibility(View.VISIBLE);
                        searchParams.put("start_id", productStartId);
                        search(searchParams);

                    }else if (recycler_view.getAdapter().equals(talvaTecListAdapter)){
                        if (noMoreSmallAds || loadingMore) {
                            return;
                        }

                        loadingMore = true;
                        more_loading.setVisibility(View.VISIBLE);
                        searchParams.put("start_id", talvaTecStartId);
                        search(searchParams);

                    }

                }
            }
        });


        // recycler_view does not nest-scroll, so the outer NestedScrollView scrolls the list with
        // the page, which is what the bottom check above watches.
        ViewCompat.setNestedScrollingEnabled(recycler_view,false);

        this.horiz_event_recycler_view.setNestedScrollingEnabled(true);
        // Strip taps go through ItemClickSupport, keyed with the strip's item layout id.
        attachEventClick(this.horiz_event_recycler_view, R.layout.horizontal_recycler_view_event_item);

        this.horiz_place_recycler_view.setNestedScrollingEnabled(true);
        attachPlaceClick(this.horiz_place_recycler_view, R.layout.horizontal_recycler_view_place_item);

        this.horiz_opportunity_recycler_view.setNestedScrollingEnabled(true);
        attachOpportunityClick(this.horiz_opportunity_recycler_view, R.layout.horizontal_recycler_view_opportunity_item);

        this.horiz_shop_recycler_view.setNestedScrollingEnabled(true);
        attachOnlineShopClick(this.horiz_shop_recycler_view, R.layout.horiz_online_shop_item);

        this.horiz_product_recycler_view.setNestedScrollingEnabled(true);
        attachProductClick(this.horiz_product_recycler_view, R.layout.horiz_viewlist_product_item);

        small_ad_recycler_view.setNestedScrollingEnabled(true);

        numberList = new ArrayList<>();
        resultCategories = new ArrayList<>();
        extraStrings = new ArrayList<>();
        spareStrings = new ArrayList<>();
        otherStrings = new ArrayList<>();

        // Each list is handed to both of its adapters here, so one notify call on either adapter
        // reflects the same data.
        eventItems = new ArrayList<>();
        eventAdapter = new EventAdapter(this, eventItems);
        horizontalEventAdapter = new HorizontalEventAdapter(this,eventItems);

        placeItems = new ArrayList<>();
        placeAdapter2 = new PlaceAdapter2(this, placeItems);
        placeAdapter = new PlaceAdapter(this,placeItems);

        opportunityItems = new ArrayList<>();
        opportunityAdapter2 = new OpportunityAdapter2(this,opportunityItems);
        opportunityAdapter = new OpportunityAdapter(this,opportunityItems);

        onlineShopItems = new ArrayList<>();
        shopItemAdapter = new ShopItemAdapter(this,onlineShopItems);
        onlineShopAdapter = new OnlineShopAdapter(this,onlineShopItems);

        products = new ArrayList<>();
        productAdapter2 = new ProductAdapter2(this,products);
        productAdapter = new ProductAdapter(this,products);

        smallAds = new ArrayList<>();
        talvaTecListAdapter = new TalvaTecListAdapter(this,smallAds);

        // recycler_view starts with a vertical layout; each search may swap in a two-column grid
        // for shops.
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        horiz_product_recycler_view.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        horiz_shop_recycler_view.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        horiz_event_recycler_view.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        horiz_place_recycler_view.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        horiz_opportunity_recycler_view.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        small_ad_recycler_view.setLayoutManager(new LinearLayoutManager(this));

        // Strip adapters are set once; recycler_view's adapter is chosen per search from
        // type_filter.
        horiz_product_recycler_view.setAdapter(productAdapter);
        horiz_shop_recycler_view.setAdapter(onlineShopAdapter);
        horiz_event_recycler_view.setAdapter(horizontalEventAdapter);
        horiz_place_recycler_view.setAdapter(placeAdapter);
        horiz_opportunity_recycler_view.setAdapter(opportunityAdapter);
        small_ad_recycler_view.setAdapter(talvaTecListAdapter);
        networkRequests = new NetworkRequests();

        networkChecker= new NetworkChecker(this);

        // Checking country_button shows the country selector. Unchecking it, which happens when
        // zone_button is chosen, hides the selector, disables type_filter, clears the previous
        // point and both position buttons, then starts locating. Locating needs Play Services. On
        // API 23 and above without fine permission it shows the enable-GPS dialog. With the gps
        // provider on it asks for a fix directly; otherwise buildLocationClient prompts the user
        // to turn location on.
        country_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {
                    select_country.setVisibility(View.VISIBLE);
                    select_position.setVisibility(View.GONE);
                    point_selected.setVisibility(View.GONE);
                    type_filter.setEnabled(true);
                } else {
                    type_filter.setEnabled(false);
                    select_country.setVisibility(View.GONE);
                    select_position.setVisibility(View.VISIBLE);

                    around_me.setPressed(false);
                    around_me.setContentDescription("deselected");
                    around_me.setEnabled(true);

                    select_location.setPressed(false);
                    select_location.setContentDescription("deselected");
                    select_location.setEnabled(true);

                    // Clearing the point makes a zone search refuse to run until a new fix
                    // arrives.
                    latitude = 0;
                    longitude = 0;
                    point_selected.setVisibility(View.GONE);

                    latitude=0;
                    longitude=0;

                    if(isPlayServicesAvailable()) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(SearchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                    showEnableGpsDialog();
                                    return;

                            } else {
                                if (locationManager.isProviderEnabled("gps")){
                                    requestUserLocation();
                                    return;
                                }
                            }
                        }else{
                            if (locationManager.isProviderEnabled("gps")){
                                requestUserLocation();
                                return;
                            }
                        }
                        buildLocationClient();
                    }else{
                        Toast.makeText(SearchActivity.this, getString(R.string.need_playservice_to_use_functionality), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Runs a new search from the keyboard's search action. It resets every offset and noMore
        // flag, refuses empty text, disables the inputs, clears old results, then builds the
        // request. It consumes the search action even when it stops early, and returns false for
        // other actions.
        to_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(networkChecker.isConnected()) {

                        globalStartId = 0;
                        noMoreEvents = false;
                        noMorePlaces = false;
                        noMoreOpportunities = false;
                        noMoreOnlineShops = false;
                        noMoreProducts = false;
                        noMoreSmallAds = false;
                        eventStartId = 0;
                        placeStartId = 0;
                        opportunityStartId = 0;
                        onlineShopStartId = 0;
                        productStartId = 0;
                        talvaTecStartId = 0;

                        final String to_search_text = to_search.getText().toString().trim();

                        if (to_search_text.trim().equals("")) {
                            to_search.setError(getString(R.string.error_empty_to_search));

                        } else {

                            disableInputs();
                            search_button.setEnabled(false);
                            make_thorough_search.setEnabled(false);
                            clearResults();

                            RequestParams requestParams = new RequestParams();
                            requestParams.put("locale", localeCode);
                            requestParams.put("to_search", to_search_text);

                            // These defaults make a quick search; with the filter panel visible,
                            // filter becomes filter_enabled and the filter fields are added.
                            requestParams.put("filter", "filter_disabled");
                            requestParams.put("search_type", "speed_search");

                            if (filter_layout.getVisibility() == View.VISIBLE) {
                                requestParams.put("filter", "filter_enabled");
                                // If neither radio button is checked, no search_mode, country or
                                // position is sent.
                                int checked = choice_group.getCheckedRadioButtonId();
                                if (checked == country_button.getId()) {
                                    requestParams.put("search_mode", "by_country");
                                    // Without a country list (its load failed) there is no country
                                    // to search in, so this stops here with an error.
                                    if (countries_list.getSelectedItem() == null) {
                                        Snackbar.make(search_button, getString(R.string.error), Snackbar.LENGTH_LONG).show();
                                        enableInputs();
                                        return true;
                                    }
                                    String country = countries_list.getSelectedItem().toString().trim();
                                    requestParams.put("country", country);

                                } else if (checked == zone_button.getId()) {

                                    requestParams.put("search_mode", "by_location");
                                    // The distance is the spinner's text as shown.
                                    requestParams.put("distance", distances_list.getSelectedItem().toString());
                                    if ((latitude == 0) && (longitude == 0)) {
                                        Snackbar.make(search_button, getString(R.string.error_select_area), Snackbar.LENGTH_LONG).show();
                                        enableInputs();
                                        return true;
                                    }

                                    requestParams.put("location_latitude", latitude);
                                    requestParams.put("location_longitude", longitude);

                                    // Zone searches send the country name derived from the last
                                    // fix along with the coordinates.
                                    requestParams.put("country", countryName);

                                }

                                if (type_filter.getSelectedItemPosition() == 0) {
                                    requestParams.put("category_of_element", "event");

                                    // A spinner with no child views has nothing loaded yet, and
                                    // index 0 is the all-types label, so both cases send a single
                                    // space as type_of_element; any other entry is sent as its
                                    // label text.
                                    if (category_filter.getChildCount() == 0) {
                                        requestParams.put("type_of_element", " ");
                                    } else {
                                        if(category_filter.getSelectedItemPosition() ==0){
                                            requestParams.put("type_of_element", " ");
                                        }else{
                                            requestParams.put("type_of_element", category_filter.getSelectedItem().toString());
                                        }
                                       
                                    }

                                    // start_id is 0 after the reset above. Putting eventAdapter on
                                    // recycler_view is what later makes the scroll and touch
                                    // listeners treat the results as events.
                                    requestParams.put("start_id",eventStartId);
                                    recycler_view.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                    recycler_view.setAdapter(eventAdapter);

                                } else if (type_filter.getSelectedItemPosition() == 1) {
                                    requestParams.put("category_of_element", "location");

                                    if (category_filter.getChildCount() == 0) {
                                        requestParams.put("type_of_element", " ");
                                    } else {
                                        if(category_filter.getSelectedItemPosition() ==0){
                                            requestParams.put("type_of_element", " ");
                                        }else{
                                            requestParams.put("type_of_element", category_filter.getSelectedItem().toString());
                                        }
                                    }

                                    requestParams.put("start_id",placeStartId);
                                    recycler_view.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                    recycler_view.setAdapter(placeAdapter2);

                                } else if (type_filter.getSelectedItemPosition() == 2) {
                                    requestParams.put("category_of_element", "opportunity");

                                    if (category_filter.getChildCount() == 0) {
                                        requestParams.put("type_of_element", " ");
                                    } else {
                                        if(category_filter.getSelectedItemPosition() ==0){
                                            requestParams.put("type_of_element", " ");
                                        }else{
                                            requestParams.put("type_of_element", category_filter.getSelectedItem().toString());
                                        }
                                    }

                                    requestParams.put("start_id",opportunityStartId);
                                    recycler_view.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                    recycler_view.setAdapter(opportunityAdapter2);

                                } else if (type_filter.getSelectedItemPosition() == 3) {
                                    requestParams.put("category_of_element", "online_shop");

                                    if (category_filter.getChildCount() == 0) {
                                        requestParams.put("type_of_element", " ");
                                    } else {
                                        if(category_filter.getSelectedItemPosition() ==0){
                                            requestParams.put("type_of_element", " ");
                                        }else{
                                            requestParams.put("type_of_element", category_filter.getSelectedItem().toString());
                                        }
                                    }

                                    requestParams.put("start_id",onlineShopStartId);
                                    // Shops show in a two-column grid.
                                    recycler_view.setLayoutManager(new GridLayoutManager(SearchActivity.this,2));
                                    recycler_view.setAdapter(shopItemAdapter);

                                }else if (type_filter.getSelectedItemPosition() == 4){
                                    requestParams.put("category_of_element", "product");
                                    // Products carry no type filter; start_id is 0 here because
                                    // every offset was just reset.
                                    requestParams.put("start_id",onlineShopStartId);
                                    recycler_view.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                    recycler_view.setAdapter(productAdapter2);

                                }else if (type_filter.getSelectedItemPosition() == 5){
                                    requestParams.put("category_of_element", "small_ad");


                                    if (category_filter.getChildCount() == 0) {
                                        requestParams.put("type_of_element", " ");
                                    } else {
                                        if(category_filter.getSelectedItemPosition() ==0){
                                            requestParams.put("type_of_element", " ");
                                        }else{

                                            // Small-ad labels become server codes by comparison
                                            // with the prompt strings: sale gives sale_ad,
                                            // purchase purchase_ad, exchange exchange_ad, service
                                            // provision service_provision_ad. A label matching
                                            // none leaves type_of_element unset.
                                            if(category_filter.getSelectedItem().toString().equals(getString(R.string.prompt_sale))) {
                                                requestParams.put("type_of_element", "sale_ad");
                                            }else if(category_filter.getSelectedItem().toString().equals(getString(R.string.prompt_purchase))){
                                                requestParams.put("type_of_element", "purchase_ad");
                                            }else if(category_filter.getSelectedItem().toString().equals(getString(R.string.prompt_exchange))){
                                                requestParams.put("type_of_element", "exchange_ad");
                                            }else if(category_filter.getSelectedItem().toString().equals(getString(R.string.prompt_service_provision))){
                                                requestParams.put("type_of_element", "service_provision_ad");
                                            }
                                            
                                        }
                                    }


                                    requestParams.put("start_id", talvaTecStartId);
                                    recycler_view.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                    recycler_view.setAdapter(talvaTecListAdapter);

                                }

                            }

                            // Keeping the params lets the scroll listener and the thorough search
                            // resend the same query.
                            searchParams = requestParams;
                            search(requestParams);
                        }

                    }else{
                        Toast.makeText(SearchActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                return false;
            }
        });


        // Does the same as the keyboard search action. Its early exits return without a value and
        // call enableInputs, so the user can correct the filter and try again.
        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {

                    globalStartId = 0;
                    noMoreEvents = false;
                    noMorePlaces = false;
                    noMoreOpportunities = false;
                    noMoreOnlineShops = false;
                    noMoreProducts = false;
                    noMoreSmallAds = false;
                    eventStartId = 0;
                    placeStartId = 0;
                    opportunityStartId = 0;
                    onlineShopStartId = 0;
                    productStartId = 0;
                    talvaTecStartId = 0;

                    final String to_search_text = to_search.getText().toString().trim();

                    if (to_search_text.trim().equals("")) {
                        to_search.setError(getString(R.string.error_empty_to_search));
                    } else {

                        disableInputs();
                        search_button.setEnabled(false);
                        make_thorough_search.setEnabled(false);
                        clearResults();

                        RequestParams requestParams = new RequestParams();
                        requestParams.put("locale", localeCode);
                        requestParams.put("to_search", to_search_text);

                        requestParams.put("filter", "filter_disabled");
                        requestParams.put("search_type", "speed_search");

                        if (filter_layout.getVisibility() == View.VISIBLE) {
                            requestParams.put("filter", "filter_enabled");
                            int checked = choice_group.getCheckedRadioButtonId();
                            if (checked == country_button.getId()) {
                                requestParams.put("search_mode", "by_country");
                                if (countries_list.getSelectedItem() == null) {
                                    Snackbar.make(search_button, getString(R.string.error), Snackbar.LENGTH_LONG).show();
                                    enableInputs();
                                    return;
                                }
                                String country = countries_list.getSelectedItem().toString().trim();
                                requestParams.put("country", country);

                            } else if (checked == zone_button.getId()) {

                                requestParams.put("search_mode", "by_location");
                                requestParams.put("distance", distances_list.getSelectedItem().toString());

                                // A zone search needs a located point; (0, 0) counts as none, so
                                // the user is told to pick an area.
                                if ((latitude == 0) && (longitude == 0)) {
                                    Snackbar.make(search_button, getString(R.string.error_select_area), Snackbar.LENGTH_LONG).show();
                                    enableInputs();
                                    return;
                                }

                                requestParams.put("location_latitude", latitude);
                                requestParams.put("location_longitude", longitude);

                                requestParams.put("country", countryName);

                            }

                            if (type_filter.getSelectedItemPosition() == 0) {
                                requestParams.put("category_of_element", "event");

                                if (category_filter.getChildCount() == 0) {
                                    requestParams.put("type_of_element", " ");
                                } else {
                                    if(category_filter.getSelectedItemPosition() ==0){
                                        requestParams.put("type_of_element", " ");
                                    }else{
                                        requestParams.put("type_of_element", category_filter.getSelectedItem().toString());
                                    }

                                }

                                requestParams.put("start_id",eventStartId);
                                recycler_view.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                recycler_view.setAdapter(eventAdapter);
                                

                            } else if (type_filter.getSelectedItemPosition() == 1) {
                                requestParams.put("category_of_element", "location");

                                if (category_filter.getChildCount() == 0) {
                                    requestParams.put("type_of_element", " ");
                                } else {
                                    if(category_filter.getSelectedItemPosition() ==0){
                                        requestParams.put("type_of_element", " ");
                                    }else {
                                        requestParams.put("type_of_element", category_filter.getSelectedItem().toString());
                                    }
                                }

                                requestParams.put("start_id",placeStartId);
                                recycler_view.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                recycler_view.setAdapter(placeAdapter2);

                            } else if (type_filter.getSelectedItemPosition() == 2) {
                                requestParams.put("category_of_element", "opportunity");

                                if (category_filter.getChildCount() == 0) {
                                    requestParams.put("type_of_element", " ");
                                } else {
                                    if(category_filter.getSelectedItemPosition() ==0){
                                        requestParams.put("type_of_element", " ");
                                    }else {

                                        requestParams.put("type_of_element", category_filter.getSelectedItem().toString());
                                    }
                                }
                                
                                requestParams.put("start_id",opportunityStartId);
                                recycler_view.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                recycler_view.setAdapter(opportunityAdapter2);

                            } else if (type_filter.getSelectedItemPosition() == 3) {
                                requestParams.put("category_of_element", "online_shop");

                                if (category_filter.getChildCount() == 0) {
                                    requestParams.put("type_of_element", " ");
                                } else {
                                    if(category_filter.getSelectedItemPosition() ==0){
                                        requestParams.put("type_of_element", " ");
                                    }else {
                                       
                                        requestParams.put("type_of_element", category_filter.getSelectedItem().toString());
                                    }
                                }

                                requestParams.put("start_id",onlineShopStartId);
                                recycler_view.setLayoutManager(new GridLayoutManager(SearchActivity.this,2));
                                recycler_view.setAdapter(shopItemAdapter);

                            }else if (type_filter.getSelectedItemPosition() == 4){
                                requestParams.put("category_of_element", "product");
                                requestParams.put("start_id",onlineShopStartId);
                                recycler_view.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                recycler_view.setAdapter(productAdapter2);

                            }else if (type_filter.getSelectedItemPosition() == 5){
                                requestParams.put("category_of_element", "small_ad");

                                if (category_filter.getChildCount() == 0) {
                                    requestParams.put("type_of_element", " ");
                                } else {
                                    if(category_filter.getSelectedItemPosition() ==0){
                                        requestParams.put("type_of_element", " ");
                                    }else{
                                        
                                        if(category_filter.getSelectedItem().toString().equals(getString(R.string.prompt_sale))) {
                                            requestParams.put("type_of_element", "sale_ad");
                                        }else if(category_filter.getSelectedItem().toString().equals(getString(R.string.prompt_purchase))){
                                            requestParams.put("type_of_element", "purchase_ad");
                                        }else if(category_filter.getSelectedItem().toString().equals(getString(R.string.prompt_exchange))){
                                            requestParams.put("type_of_element", "exchange_ad");
                                        }else if(category_filter.getSelectedItem().toString().equals(getString(R.string.prompt_service_provision))){
                                            requestParams.put("type_of_element", "service_provision_ad");
                                        }

                                    }
                                }

                                requestParams.put("start_id", talvaTecStartId);
                                recycler_view.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                recycler_view.setAdapter(talvaTecListAdapter);

                            }
                        }

                        searchParams = requestParams;
                        search(requestParams);
                    }

                }else{
                    Toast.makeText(SearchActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Toggles the filter panel. Its visibility at request time decides whether filters are
        // sent. At response time it decides whether the answer is parsed as one category or as
        // mixed results, and whether scrolling pages.
        filter_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(filter_layout.getVisibility() == View.VISIBLE){
                    filter_layout.setVisibility(View.GONE);
                }else{
                    filter_layout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Repeats the last search as a slow_search from offset 0. Offsets and noMore flags are
        // reset, inputs disabled, lists cleared, and the filtered adapters notified at once so old
        // rows disappear before the answer. Only search_type and start_id are overwritten in
        // searchParams, so its query and filters stay.
        make_thorough_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkChecker.isConnected()) {
                    eventStartId= 0;
                    placeStartId= 0;
                    opportunityStartId= 0;
                    onlineShopStartId= 0;
                    productStartId= 0;
                    talvaTecStartId= 0;

                    noMoreEvents= false;
                    noMorePlaces= false;
                    noMoreOpportunities= false;
                    noMoreOnlineShops= false;
                    noMoreProducts= false;
                    noMoreSmallAds= false;

                    make_thorough_search.setEnabled(false);

                    disableInputs();
                    search_button.setEnabled(false);
                    clearResults();
                    eventAdapter.notifyDataSetChanged();
                    placeAdapter2.notifyDataSetChanged();
                    opportunityAdapter2.notifyDataSetChanged();
                    shopItemAdapter.notifyDataSetChanged();
                    productAdapter2.notifyDataSetChanged();
                    talvaTecListAdapter.notifyDataSetChanged();

                    searchParams.put("search_type", "slow_search");
                    searchParams.put("start_id",0);
                    search(searchParams);
                }else{
                    Toast.makeText(SearchActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Preselects the category requested by the launching intent.
        if(categoryToSelect.equals("event")) {
            type_filter.setSelection(0);
        }else if(categoryToSelect.equals("place")) {
            type_filter.setSelection(1);
        }else if(categoryToSelect.equals("opportunity")){
            type_filter.setSelection(2);
        }else if(categoryToSelect.equals("online_shop")){
            type_filter.setSelection(3);
        }else if(categoryToSelect.equals("product")){
            type_filter.setSelection(4);
        }else if(categoryToSelect.equals("small_ad")){
            type_filter.setSelection(5);
        }

        // Opens detail screens for taps on recycler_view in filtered mode. The child under the
        // first event of a gesture is remembered, and events not over a child of rv are ignored,
        // which also covers a null child. It always returns false, so the RecyclerView keeps
        // handling the touches itself.
        itemTouchListener = new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {// onInterceptTouchEvent

                if (!touchStarted) {
                    touchedChild = rv.findChildViewUnder(e.getX(), e.getY());
                }

                if (rv.indexOfChild(touchedChild) == -1) {
                    return false;
                }

                // DOWN keeps the remembered child for the rest of the gesture; CANCEL forgets it,
                // so the next gesture looks up a fresh child.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStarted = true;
                } else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                    touchStarted  = false;
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    // On UP the adapter currently attached to recycler_view picks which list to
                    // index. The adapter position is used both to look up the list and as the
                    // position extra. Small ads have no branch here, so tapping one does nothing
                    // through this listener.
                    touchStarted = false;
                    if(recycler_view.getAdapter().equals(eventAdapter)) {

                        // The adapter position indexes the list shared with the adapter on screen
                        // and is passed on as the position extra.
                        int id1 = eventItems.get(rv.getChildAdapterPosition(touchedChild)).getId();
                        int position1 = rv.getChildAdapterPosition(touchedChild);

                        openEvent(id1, position1);

                    }else if(recycler_view.getAdapter().equals(placeAdapter2)) {

                        int id1 = placeItems.get(rv.getChildAdapterPosition(touchedChild)).getId();
                        int position1 = rv.getChildAdapterPosition(touchedChild);

                        openLocation(id1, position1);

                    }else if(recycler_view.getAdapter().equals(opportunityAdapter2)) {

                        int id1 = opportunityItems.get(rv.getChildAdapterPosition(touchedChild)).getId();
                        int position1 = rv.getChildAdapterPosition(touchedChild);

                        openOpportunity(id1, position1);

                    }else if(recycler_view.getAdapter().equals(shopItemAdapter)) {

                        int id1 = onlineShopItems.get(rv.getChildAdapterPosition(touchedChild)).getId();
                        int position1 = rv.getChildAdapterPosition(touchedChild);

                        openOnlineShop(id1, position1);

                    }else if(recycler_view.getAdapter().equals(productAdapter2)) {

                        // Every product field is read from the tapped Product and handed to
                        // openProduct, as in attachProductClick.
                        int id1 =  products.get(rv.getChildAdapterPosition(touchedChild)).getId();
                        int id1_shop = products.get(rv.getChildAdapterPosition(touchedChild)).getOnlineShopId();
                        String name_shop = products.get(rv.getChildAdapterPosition(touchedChild)).getOnlineShopName();
                        String image_shop = products.get(rv.getChildAdapterPosition(touchedChild)).getOnlineShopImage();
                        String image1 = products.get(rv.getChildAdapterPosition(touchedChild)).getImage();
                        String title1 = products.get(rv.getChildAdapterPosition(touchedChild)).getName();
                        String description1 = products.get(rv.getChildAdapterPosition(touchedChild)).getDescription();

                        String old_price = products.get(rv.getChildAdapterPosition(touchedChild)).getOldPrice();
                        String new_price = products.get(rv.getChildAdapterPosition(touchedChild)).getNewPrice();
                        String currency = products.get(rv.getChildAdapterPosition(touchedChild)).getCurrency();
                        String telephone = products.get(rv.getChildAdapterPosition(touchedChild)).getTelephone();
                        String email = products.get(rv.getChildAdapterPosition(touchedChild)).getEmail();
                        String web_site = products.get(rv.getChildAdapterPosition(touchedChild)).getWebSite();

                        int author_id =  products.get(rv.getChildAdapterPosition(touchedChild)).getAuthorId();
                        String author_name =  products.get(rv.getChildAdapterPosition(touchedChild)).getAuthorName();
                        String author_photo =  products.get(rv.getChildAdapterPosition(touchedChild)).getAuthorPhoto();

                        int position1 = rv.getChildAdapterPosition(touchedChild);

                        openProduct(id1,id1_shop,name_shop,image_shop,title1,description1,image1,old_price,new_price,currency,telephone,email,web_site,author_id,author_name,author_photo);
                    }

                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {// onTouchEvent

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent( boolean disallowIntercept) {

            }
        };

        // These are the four actions adReceiver handles. On API 33 and above the receiver is
        // registered as not exported, so broadcasts from other apps are not delivered; onDestroy
        // unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ad_deleted");
        intentFilter.addAction("ad_edited");
        intentFilter.addAction("comment_ad");
        intentFilter.addAction("signalize_ad");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(adReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(adReceiver,intentFilter);
        }

        // searchParams starts empty, so the thorough search and paging have an object to fill
        // before any search has run.
        RequestParams initialParam= new RequestParams();
        searchParams = initialParam;

        // timeoutThread is built here so it is never null; startTimeout replaces it with a new
        // thread whenever it starts one.
        createTimeoutThread();
        // Inputs stay disabled until the country list has loaded or failed.
        disableInputs();
        loading.setVisibility(View.VISIBLE);
        // The country list request carries the country selector setting, the locale and the user
        // id.
        RequestParams loginParams= new RequestParams();

        String country_selector_setting = appPreferences.getString("country_selector_setting","");
        int user_id = userPreferences.getInt("user_id",0);

        loginParams.put("country_selector_setting", country_selector_setting);
        loginParams.put("locale", localeCode);
        loginParams.put("user_id", user_id);

        if(networkChecker.isConnected()){
            startTimeout();
            NetworkRequests.postData(permissionRequestCode * 60, appPreferences.getString(getString(R.string.get_countries_), ""), loginParams, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess( int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                    if(timedOut){
                        return;
                    }

                    timeoutThread.interrupt();
                    timerRunning = false;
                    requestFinished = true;

                    if(isFinishing()){
                        return;
                    }

                    // Country names are read from each entry's "_" + localeCode field, as for the
                    // type lists.
                    ArrayList<String> countries = new ArrayList<>();

                    try{

                        for(int i =0; i<response.length(); i++){
                            countries.add(response.getJSONObject(i).getString("_"+localeCode));
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SearchActivity.this,
                                android.R.layout.simple_spinner_item,countries);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        countries_list.setAdapter(adapter);

                        // With the countries in place, the inputs are enabled, the keyboard is
                        // offered for the query field, and the category list for the current type
                        // is loaded. For server-backed types that starts a new watchdog, since
                        // this one has just been cleared.
                        enableInputs();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(to_search, InputMethodManager.SHOW_IMPLICIT);

                        loading.setVisibility(View.GONE);

                        if(type_filter.getSelectedItemPosition()==0) {
                            loadEventTypes(localeCode);
                        }else if(type_filter.getSelectedItemPosition()==1) {
                            loadLocationTypes(localeCode);
                        }else if(type_filter.getSelectedItemPosition()==2) {
                            loadOpportunityTypes(localeCode);
                        }else if(type_filter.getSelectedItemPosition()==3) {
                            loadOnlineShopTypes(localeCode);
                        }else if(type_filter.getSelectedItemPosition()==4) {
                            category_filter.setEnabled(false);
                        }else if(type_filter.getSelectedItemPosition()==5) {
                            loadTalvaTecTypes(localeCode);
                        }

                    }catch(JSONException e){

                    }

                }

                // On failure the inputs are given back and the spinner hidden, as after a timeout,
                // and an error is shown, so the user can still search.
                @Override
                public void onFailure( int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                    timeoutThread.interrupt();
                    timerRunning = false;
                    requestFinished = true;
                    enableInputs();
                    loading.setVisibility(View.GONE);
                    Toast.makeText(SearchActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                // The JSON form of failure forwards to the string form, passing the error body as
                // text or null, so both failure paths restore the screen the same way.
                @Override
                public void onFailure( int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject errorResponse) {
                    onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), t);
                }
            });

        }else{
            // Offline at startup, the timeout dialog is shown, which also re-enables the inputs
            // and hides the loader.
            showTimeoutDialog();
        }
    }

    /**
     * Releases what the activity holds: the receiver, the Play Services client, GPS updates and a
     * running watchdog. Setting requestFinished lets the watchdog finish without posting a timeout
     * message to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(adReceiver);
        if(apiClient != null){
            apiClient.disconnect();
        }
        if(locationListener != null){
            stopLocationUpdates();
        }
        if(timerRunning){
            timeoutThread.interrupt();
            timerRunning = false;
            requestFinished = true;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        if(activeDialog != null) {
            dialogShowing = false;
            activeDialog.dismiss();
        }

        super.onPause();
    }

    /**
     * Answer to the fine location request from showEnableGpsDialog. A grant locates at once when
     * the gps provider is on, or first asks to turn location on through buildLocationClient; a
     * denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (locationManager.isProviderEnabled("gps")){
                        requestUserLocation();
                    }else{
                        buildLocationClient();
                    }
                }
                return;
            }
        }
    }

    /**
     * Restores the pressed look of the position buttons from their "selected" flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(around_me.getContentDescription().equals("selected")){
            around_me.setPressed(true);
        }

        if(select_location.getContentDescription().equals("selected")){
            select_location.setPressed(true);
        }
    }

    /**
     * Outcome of the settings check from onConnected. Status code 6 starts the status's resolution
     * with settingsRequestCode, so the user's answer comes back through onActivityResult. A
     * failure to start it is ignored, and other codes do nothing.
     */
    @Override
    public void onResult( com.google.android.gms.common.api.Result result) {
        Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case 6:
                try {
                    status.startResolutionForResult(this, settingsRequestCode);
                } catch (IntentSender.SendIntentException e) {

                }
                break;
        }
    }

    @Override
    public void onConnectionSuspended( int operation) {

    }

    /**
     * Empties every result list in place, since the adapters hold these same objects, and hides
     * the strip area. Adapters are not notified here: search notifies them when the next answer
     * arrives, and the thorough search notifies them at once.
     */
    public void clearResults(){

        resultCategories.clear();

        eventItems.clear();
        placeItems.clear();
        opportunityItems.clear();
        onlineShopItems.clear();
        products.clear();
        smallAds.clear();

        result_layout.setVisibility(View.GONE);
        horizontal_opportunity_area.setVisibility(View.GONE);
        horizontal_place_area.setVisibility(View.GONE);
        horizontal_shop_area.setVisibility(View.GONE);
        horizontal_event_area.setVisibility(View.GONE);
        horizontal_product_area.setVisibility(View.GONE);
        small_ad_area.setVisibility(View.GONE);

    }

    /**
     * Disables the search inputs while a request runs or while the country list loads; around_me
     * and filter_button stay as they are, and enableInputs undoes the rest.
     */
    public   void disableInputs(){
        countries_list.setEnabled(false);
        country_button.setEnabled(false);
        zone_button.setEnabled(false);
        to_search.setEnabled(false);
        distances_list.setEnabled(false);
        type_filter.setEnabled(false);
        category_filter.setEnabled(false);
        select_location.setEnabled(false);
        search_button.setEnabled(false);
    }

}
