package belvitra.localizer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import callbacks.ConnectionListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import java.util.ArrayList;
import java.util.List;
import cz.msebera.android.httpclient.Header;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.adapters.ShopItemAdapter;

import models.OnlineShopItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts several swipe-refresh lists, each paged by its own start or page counter and closed off by
 * its own end flag. A reload always sets the counter to 0 and clears the end flag before loading
 * again.
 */
public class ViewListActivityNew extends AppCompatActivity  implements GoogleApiClient.DialogListener, ConnectionListener, GoogleApiClient.DialogDismissListener {

    /**
     * These static flags are set outside this activity. Each is read once when a result with
     * request code 0 arrives, and is then set back to false so the same reload does not run again.
     */
    public static boolean isLocationReady = false;
    public static boolean eventRefreshPending = false;
    public static boolean horizontalAdvertisingSpotsReady = false;
    public static boolean horizontalProductsReady = false;
    public static boolean gridOnlineShopsReady = false;
    public static boolean isEventsLoaded = false;

    SharedPreferences appPreferences, userPreferences;
    private boolean isConnectedOnStart;
    Thread loadingThread;
    private double longitude, latitude;
    CircleImageView countryFlag;
    TextView countryName;

    private Spinner locationTypeSpinner;
    private Spinner eventTypeSpinner;
    private Spinner talvaTecTypeSpinner;
    private Spinner opportunityTypeSpinner;
    private Spinner sortSpinner;
    ArrayList<String> categoryNames;
    boolean responseReceived;
    boolean isRequestInProgress;
    private int mapRequestCode = 0;

    int activityRequestCode = 0;
    private int locationRequestCode = 0;

    String currentFilter;

    int advertisementStartId = 0, eventPage = 0, elementsStartId = 0, locationPage = 0, onlineShopPage = 0, advertsOffset = 0;
    SwipeRefreshLayout advertisingSpotRefresh, onlineShopRefresh;

    List<OnlineShopItem> onlineShopItems;
    private ImageButton favoriteButton;
    SwipeRefreshLayout eventRefresh, refreshLayoutG, placeRefresh, opportunityRefresh, onlineShopSwipeRefresh;
    private ProgressBar eventProgress, opportunityProgress, onlineShopProgress;

    private String countryContentLoadingSetting;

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
        // Paging starts from elementsStartId. The reload paths set it to 0 to fetch from the
        // start.
        requestParams.put("start_id", elementsStartId);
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
        // The start id for small ads comes from messagePage, which the request code 2433 reload
        // sets to 0.
        requestParams.put("start_id", messagePage);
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
     * Works the same way as the event loader, but fills sortSpinner. If there is no response, the
     * spinner stays disabled and onlineShopProgress stays visible.
     */
    public void loadOnlineShopAccessTypes(String locale){
        onlineShopProgress.setVisibility(View.VISIBLE);
        sortSpinner.setEnabled(false);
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
                    sortSpinner.setAdapter(dataAdapter);
                    sortSpinner.setEnabled(true);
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

    boolean contentLoading;
    ImageButton advertButton;
  ShopItemAdapter conditionModel;

    boolean advertisingSpotsEnd = false;

    boolean placesEnd = false, eventsDone = false, opportunitiesEnd = false;

    int messagePage = 0;
    boolean eventsLoaded = false, advertsDone = false, smallAdsEnd = false;
    private boolean eventTypesLoading = false, isLoadingSignals = false, isLoadingReviews = false;
    String locale = "";

    boolean activityClosed = false;

    /**
     * Branches are tested in order and only the first match runs. locationRequestCode,
     * activityRequestCode and mapRequestCode all start at 0, so a request code routes as intended
     * only while these fields hold values that differ from each other and from the literal codes.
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
                            eventsLoaded = false;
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
                            elementsStartId = 0;
                            placesEnd = false;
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
                            locationPage = 0;
                            opportunitiesEnd = false;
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
                            // For online shops the end flag is eventsDone.
                            eventsDone = false;
                            loadOnlineShops(false);
                        }
                    });
                }
                if(isEventsLoaded){
                    isEventsLoaded = false;
                    onlineShopSwipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            advertsOffset = 0;
                            advertsDone = false;
                            onlineShopSwipeRefresh.setRefreshing(true);
                            loadOnlineProducts();
                        }
                    });
                }
                // This check runs after the reload runnables are posted. If the "extra" value is
                // absent it throws, the outer catch drops the exception, and the posted reloads
                // still run.
                if (data.getStringExtra("extra").equals("see_all_product")) {
                    favoriteButton.performClick();
                }
                if (data.getStringExtra("extra").equals("see_all_small_ad")) {
                    advertButton.performClick();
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
            }else if (requestCode == 9762 && resultCode == RESULT_OK) {
                // After an event is added with code 9762, the events view is shown and reloaded
                // from page 0 with the current filter.
                showEvents();
                eventRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        eventRefresh.setRefreshing(true);
                        eventPage = 0;
                        eventsLoaded = false;
                        if (currentFilter.equals("everywhere")) {
                            loadEvents("everywhere", 0, 0, true);
                        } else if (currentFilter.equals("by_location")) {
                            loadEvents("by_location", longitude, latitude, true);
                        }
                    }
                });
            }else if (requestCode == 3004 && resultCode == RESULT_OK) {
                showOpportunities();
                opportunityRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        opportunityRefresh.setRefreshing(true);
                        locationPage = 0;
                        opportunitiesEnd = false;
                        if (currentFilter.equals("everywhere")) {
                            loadOpportunities("everywhere", 0, 0, true);
                        } else if (currentFilter.equals("by_location")) {
                            loadOpportunities("by_location", longitude, latitude, true);
                        }
                    }
                });
            }else if (requestCode == 3005 && resultCode == RESULT_OK) {
                showOnlineShops();
                onlineShopRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        onlineShopRefresh.setRefreshing(true);
                        onlineShopPage = 0;
                        eventsDone = false;
                        loadOnlineShops(false);
                    }
                });
            }else if (requestCode == 2433 && resultCode == RESULT_OK) {
                showSmallAds();
                refreshLayoutG.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayoutG.setRefreshing(true);
                        messagePage = 0;
                        smallAdsEnd = false;
                        loadSmallAds(false);
                    }
                });
            }else if (requestCode == 2913 && resultCode == RESULT_OK) {
                showPlaces();
                placeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        placeRefresh.setRefreshing(true);
                        elementsStartId = 0;
                        placesEnd = false;
                        if (currentFilter.equals("everywhere")) {
                            loadPlaces("everywhere", 0, 0, false);
                        } else if (currentFilter.equals("by_location")) {
                            loadPlaces("by_location", longitude, latitude, false);
                        }
                    }
                });
            }else if (requestCode == 212 && resultCode == RESULT_OK) {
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
                    conditionModel.refresh();

                }else
                if(message.equals("online_shop_deleted")){
                    int position = data.getIntExtra("position", -1);
                    // Removing an item shifts later positions down by one, so any position held
                    // elsewhere for a later item now points one place too far.
                    onlineShopItems.remove(position);
                    conditionModel.refresh();
                }
            }else if(requestCode == mapRequestCode){
                recreate();
            }else if(requestCode == 2238 && resultCode == RESULT_OK){
                int read = data.getIntExtra("message_read", 0);
                // The badge text is read back as the count. For example, a badge of "5" with
                // message_read 2 shows "3". A result of 0 or less hides the badge. Badge text that
                // is not a number throws and is caught above.
                int num_of_messages = Integer.parseInt(messageCountText.getText().toString().trim()) - read;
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

    private TextView messageCountText;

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
        // The result comes back under code 9762, which reloads the event list.
        startActivityForResult(intent, 9762);
    }

}
