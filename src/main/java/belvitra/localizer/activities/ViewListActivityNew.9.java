package belvitra.localizer.activities;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import com.google.android.gms.common.api.Status;
import belvitra.localizer.R;
import belvitra.localizer.services.UpdateNotificationsServiceWithJobService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import java.util.ArrayList;

import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tabbed list screen. Each show method sets every panel and every tab icon, showing and colouring
 * only its own tab and greying the rest, so a new tab or panel must be added to all six show
 * methods.
 */
public class ViewListActivityNew extends androidx.appcompat.app.AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, ResultCallback, GoogleApiClient.OnConnectionFailedListener {
    SharedPreferences appPreferences;
    TextView newSmallAdsNumber, headerSubtitleText;
    Thread loadingThread;
    private Spinner sortSpinner, opportunityTypeSpinner, locationTypeSpinner, eventTypeSpinner;
    ArrayList<String> categoryNames;
    LinearLayout contentContainer, contentLayoutB;
    private LinearLayout advertisingDetailPanel, advertisingPanel, mapLayout, listLayout, footerLayout, emptyStateLayout, expandableLayout;
    private ProgressBar loadingIndicator;
    private ImageButton advertisingIcon, backButton2, placesButton, backButton3, callButton, favoriteButton;
    ImageButton advertButton;
    TextView advertisingBadge, dateText, locationText, categoryText, addressText, descriptionText, newOnlineShopsNumber, onlineShopNumberView, newProductsNumber;
    int selectedIndex = 0;
    private boolean eventTypesLoading = false;
    String locale = "";
    boolean activityClosed = false;
    private int intentExtraCode;
    private int locationRequestCode;
    private int mapRequestCode;
    boolean isRequestInProgress, responseReceived;
    private boolean stateFlag;

    /**
     * Shows the places tab. Its type list is fetched only the first time, while its spinner is
     * still empty.
     */
    public void showPlaces() {
        contentContainer.setVisibility(View.GONE);
        contentLayoutB.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);

        advertisingPanel.setVisibility(View.GONE);
        backButton2.setImageResource(R.mipmap.ic_events_gris);
        dateText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        dateText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.VISIBLE);
        placesButton.setImageResource(R.mipmap.ic_places);
        categoryText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorBlue));
        categoryText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        // A visible badge means there is unseen news for this tab. Hiding it and calling
        // setPlacesSeen happens only while the badge is showing, so returning to the tab does not
        // mark it seen again.
        if (locationText.getVisibility()==View.VISIBLE) {
            locationText.setVisibility(View.GONE);
            this.setPlacesSeen();
        }
        listLayout.setVisibility(View.GONE);
        backButton3.setImageResource(R.mipmap.ic_opportunities_gris);
        descriptionText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        descriptionText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.GONE);
        callButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.GONE);
        favoriteButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.GONE);
        advertButton.setImageResource(R.mipmap.ic_small_ads_gris);
        headerSubtitleText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        headerSubtitleText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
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
        contentContainer.setVisibility(View.GONE);
        contentLayoutB.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);
        advertisingPanel.setVisibility(View.VISIBLE);
        if (advertisingBadge.getVisibility()==View.VISIBLE) {
            advertisingBadge.setVisibility(View.GONE);
            setEventsSeen();
        }
        backButton2.setImageResource(R.mipmap.ic_events);
        dateText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGreen));
        dateText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        categoryText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        categoryText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.GONE);
        backButton3.setImageResource(R.mipmap.ic_opportunities_gris);
        descriptionText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        descriptionText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.GONE);
        callButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.GONE);
        favoriteButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.GONE);
        advertButton.setImageResource(R.mipmap.ic_small_ads_gris);
        headerSubtitleText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        headerSubtitleText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        // Loads on the first visit only. Later visits keep the list already fetched.
        if ((eventTypeSpinner.getCount()==0) ) this.loadEventAccessTypes(locale);
    }

    /**
     * Shows the online shops tab. Its types go into sortSpinner, which is loaded only while it is
     * empty.
     */
    public void showOnlineShops(){
        contentContainer.setVisibility(View.GONE);
        contentLayoutB.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);
        advertisingPanel.setVisibility(View.GONE);
        backButton2.setImageResource(R.mipmap.ic_events_gris);
        dateText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        dateText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        categoryText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        categoryText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.GONE);
        backButton3.setImageResource(R.mipmap.ic_opportunities_gris);
        descriptionText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        descriptionText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.VISIBLE);
        callButton.setImageResource(R.mipmap.ic_online_shops);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorRedVin));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        emptyStateLayout.setVisibility(View.GONE);
        if (newOnlineShopsNumber.getVisibility()==View.VISIBLE) {
            newOnlineShopsNumber.setVisibility(View.GONE);
            setOnlineShopsSeen();
        }

        favoriteButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.GONE);
        advertButton.setImageResource(R.mipmap.ic_small_ads_gris);
        headerSubtitleText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        headerSubtitleText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        if ((sortSpinner.getCount()==0) ) this.loadOnlineShopAccessTypes(locale);
    }


    /**
     * Shows the opportunities tab. addressText acts as its badge, and the types load only while
     * opportunityTypeSpinner is empty.
     */
    public void showOpportunities(){
        contentContainer.setVisibility(View.GONE);
        contentLayoutB.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);
        advertisingPanel.setVisibility(View.GONE);
        backButton2.setImageResource(R.mipmap.ic_events_gris);
        dateText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        dateText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        categoryText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        categoryText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.VISIBLE);
        backButton3.setImageResource(R.mipmap.ic_opportunities);
        descriptionText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorRed));
        descriptionText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        if (addressText.getVisibility()==View.VISIBLE) {
            addressText.setVisibility(View.GONE);
            this.setOpportunitiesSeen();
            //Set notification view seen
        }
        footerLayout.setVisibility(View.GONE);
        callButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.GONE);
        favoriteButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.GONE);
        advertButton.setImageResource(R.mipmap.ic_small_ads_gris);
        headerSubtitleText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        headerSubtitleText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        if ((opportunityTypeSpinner.getCount()==0) ) this.loadOpportunityAccessTypes(locale);
    }


    /**
     * Shows the products tab. Unlike the other tabs, no type list is loaded here. The tab only
     * clears its badge.
     */
    public void showProducts(){
        contentContainer.setVisibility(View.GONE);
        contentLayoutB.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);
        advertisingPanel.setVisibility(View.GONE);
        backButton2.setImageResource(R.mipmap.ic_events_gris);
        dateText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        dateText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        categoryText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        categoryText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.GONE);
        backButton3.setImageResource(R.mipmap.ic_opportunities_gris);
        descriptionText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        descriptionText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.GONE);
        callButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.VISIBLE);
        favoriteButton.setImageResource(R.mipmap.ic_products);
        expandableLayout.setVisibility(View.GONE);
        advertButton.setImageResource(R.mipmap.ic_small_ads_gris);
        headerSubtitleText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        headerSubtitleText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        if (newProductsNumber.getVisibility()==View.VISIBLE) {
            newProductsNumber.setVisibility(View.GONE);
            this.setProductsSeen();
        }
    }



    @Override
    public void r(com.google.android.gms.common.api.Result locationSettingsResult) {
        // Only status 6 is acted on. Any other code leaves the result as it is.
        final com.google.android.gms.common.api.Status status = locationSettingsResult.c();
        switch (status.a0()) {
            // resolution required
            case 6:
                try {
                    // The outcome returns to this activity under locationRequestCode.
                    status.e0(ViewListActivityNew.this, locationRequestCode);
                } catch (IntentSender.SendIntentException e) {

                }
                break;
            }

    }

    @Override
    public void v(int i) {

    }

    /**
     * Shows the small ads tab and clears its badge. Like products, it loads no type list.
     */
    public void showSmallAds(){
        contentContainer.setVisibility(View.GONE);
        contentLayoutB.setVisibility(View.GONE);
        advertisingDetailPanel.setVisibility(View.GONE);
        advertisingIcon.setImageResource(R.mipmap.ic_advertising_spot_gris);
        advertisingPanel.setVisibility(View.GONE);
        backButton2.setImageResource(R.mipmap.ic_events_gris);
        dateText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        dateText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        mapLayout.setVisibility(View.GONE);
        placesButton.setImageResource(R.mipmap.ic_places_gris);
        categoryText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        categoryText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        listLayout.setVisibility(View.GONE);
        backButton3.setImageResource(R.mipmap.ic_opportunities_gris);
        descriptionText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        descriptionText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        footerLayout.setVisibility(View.GONE);
        callButton.setImageResource(R.mipmap.ic_online_shops_gris);
        onlineShopNumberView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.Transparent));
        onlineShopNumberView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGris_));
        emptyStateLayout.setVisibility(View.GONE);
        favoriteButton.setImageResource(R.mipmap.ic_products_gris);
        expandableLayout.setVisibility(View.VISIBLE);
        advertButton.setImageResource(R.mipmap.ic_small_ads);
        headerSubtitleText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorYellow));
        headerSubtitleText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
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
        // 3 * 60000 ms = 180000 ms, three minutes.
        jobInfoBuilder.setOverrideDeadline(3 * 60000);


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


}
