package belvitra.localizer.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.location.LocationRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapters.EventAdapter;
import app.adapters.OpportunityAdapter2;
import app.adapters.PlaceAdapter2;
import app.adapters.ProductGridAdapter;
import app.adapters.ShopItemAdapter;
import app.adapters.TalvaTecListAdapter;
import app.adapters.SpotAdapter;
import app.adapters.SpotAdapter2;
import com.google.android.exoplayer2.ExoPlayer;
import belvitra.localizer.R;
import app.util.ImageUtils;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import models.AdvertItem;
import models.Advertisement;
import models.EventItem;
import models.OnlineShopItem;
import models.PlaceItem;
import models.Product;
import models.SmallAd;

/**
 * Activity that lists advertising spots, offers, events, places, opportunities and shop items,
 * with paging counters and end-of-list flags that start over whenever a location filter is
 * applied.
 */
public class ViewListActivityNew extends AppCompatActivity
        implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.ResultCallback, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {
    /**
     * Paging positions for the lists; requestLocation sets each back to 0 when the device's
     * country matches, so loading restarts from the first page.
     */
    int advertisementStartId = 0;
    int eventPage = 0;
    int elementsStartId = 0;
    int locationPage = 0;
    int placesOffset = 0;
    int advertsOffset = 0;
    int messagePage = 0;
    boolean advertisingSpotsEnd = false;
    boolean eventAllLoaded = false;
    boolean eventsDone = false;
    boolean hasMoreOpportunities = false;
    boolean eventsLoaded = false;
    boolean advertsDone = false;
    boolean hasMoreNotifications = false;
    private boolean elementsLoaded = false;
    private boolean eventFilterReady = false;
    private boolean hasCategoryFilter = false;
    private boolean adPlaying = false;
    String locale = "";
    private boolean fabOpen = false;
    String currentFilter;
    /**
     * Static, so these flags are shared by every instance of this activity and keep their values
     * after it is destroyed.
     */
    public static boolean opportunitiesReady;
    public static boolean onlineShopReady;
    public static boolean horizontalProductsReady;
    public static boolean horizontalAdvertisingSpotsReady;
    public static boolean horizontalEventsReady;
    public static boolean horizontalPlacesReady;

    CircleImageView countryFlag;
    TextView countryName;
    SharedPreferences userPreferences;
    SharedPreferences appPreferences;
    NetworkChecker networkChecker;
    private LinearLayout contentContainer;
    private Spinner sortSpinner;
    ImageView emptyStateImage;
    ImageButton advertisingSpotsButton;
    LinearLayout advertisingSpotsLayout;
    LinearLayout offerItemsLayout;
    List<Advertisement> advertisingSpots;
    List<EventItem> commentItems;
    List<PlaceItem> eventItems;
    List<OnlineShopItem> opportunities;
    List<Product> onlineShopItems;
    List<SmallAd> offerItems;
    List<AdvertItem> advertItems;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private com.google.android.gms.location.FusedLocationProviderClient appSessionHelper;
    ArrayList<String> categoryNames;
    SpotAdapter2 categoryModel;
    SpotAdapter adModel;
    ProductGridAdapter advertsRepository;
    EventAdapter eventAdapter;
    PlaceAdapter2 ageModel;
    ShopItemAdapter conditionModel;
    OpportunityAdapter2 opportunitiesRepository;
    TalvaTecListAdapter categoriesRepository;

    /**
     * Set only from a non-null fix in requestLocation; null until then.
     */
    private Location lastKnownLocation;
    private boolean isLocating, cancelRequested;

    public ExoPlayer dataSource;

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
    private void setShopClicks(RecyclerView R, int xml) {
        ItemClickSupport.attach(R, xml).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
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
    private void setOpportunityClicks(RecyclerView R, int xml) {
        ItemClickSupport.attach(R, xml).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, int position, @NonNull View v) {
                int id = onlineShopItems.get(position).getId();
                openOnlineShopDetails(id, position);
            }
        });
    }

    /**
     * The position indexes eventItems; the attached list must show that list in the same order.
     */
    private void setProductClicks(RecyclerView R, int xml) {
        ItemClickSupport.attach(R, xml).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, int position, @NonNull View v) {
                int id = eventItems.get(position).getId();
                openLocationDetails(id, position);
            }
        });
    }
    /**
     * The position indexes offerItems. The sixteen values are passed to openProductDetails by
     * position, and several local names differ from the getter they read, so go by the getter when
     * changing the order.
     */
    private void setPlaceClicks(RecyclerView R, int xml) {
        ItemClickSupport.attach(R, xml).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, int position, @NonNull View v) {
                int id2 = offerItems.get(position).getId();
                int id3 = offerItems.get(position).getCategoryId();
                String name = offerItems.get(position).getName();
                String url = offerItems.get(position).getImagesDescription();
                String image = offerItems.get(position).getLinkDescription();
                String type = offerItems.get(position).getNameDescription();
                String select = offerItems.get(position).getShortDescription();
                String advert = offerItems.get(position).getFullDescription();
                String category = offerItems.get(position).getCategory();
                String all = offerItems.get(position).getDate();
                String price = offerItems.get(position).getCurrency();
                String target = offerItems.get(position).getImage();
                String date = offerItems.get(position).getAddress();
                int seen = offerItems.get(position).getSeen();
                String colour = offerItems.get(position).getAvailableColors();
                String size = offerItems.get(position).getAvailableSizes();
                openProductDetails(id2, id3, name, url, image, type, select, advert, category, all, price, target, date, seen, colour, size);
            }
        });
    }
    /**
     * Same body as setPlaceClicks, also reading offerItems; keep the two in step.
     */
    private void setEventClicks(RecyclerView R, int xml) {
        ItemClickSupport.attach(R, xml).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, int position, @NonNull View v) {
                int id2 = offerItems.get(position).getId();
                int id3 = offerItems.get(position).getCategoryId();
                String name = offerItems.get(position).getName();
                String url = offerItems.get(position).getImagesDescription();
                String image = offerItems.get(position).getLinkDescription();
                String type = offerItems.get(position).getNameDescription();
                String select = offerItems.get(position).getShortDescription();
                String advert = offerItems.get(position).getFullDescription();
                String category = offerItems.get(position).getCategory();
                String all = offerItems.get(position).getDate();
                String price = offerItems.get(position).getCurrency();
                String target = offerItems.get(position).getImage();
                String date = offerItems.get(position).getAddress();
                int seen = offerItems.get(position).getSeen();
                String colour = offerItems.get(position).getAvailableColors();
                String size = offerItems.get(position).getAvailableSizes();
                openProductDetails(id2, id3, name, url, image, type, select, advert, category, all, price, target, date, seen, colour, size);
            }
        });
    }
    /**
     * The position indexes advertisingSpots; the attached list must show that list in the same
     * order.
     */
    private void setAdvertisementClicks(RecyclerView R, final int xml) {
        ItemClickSupport.attach(R, xml).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView recyclerView, final int position, @NonNull View v) {
                String id = advertisingSpots.get(position).getId();
                int id5 = advertisingSpots.get(position).getSpotId();
                int idElement = advertisingSpots.get(position).getElementId();
                String images_description = advertisingSpots.get(position).getImagesDescription();
                String link_description = advertisingSpots.get(position).getLinkDescription();
                String name_description = advertisingSpots.get(position).getNameDescription();
                String shortDescription = advertisingSpots.get(position).getShortDescription();
                String fullDescription = advertisingSpots.get(position).getFullDescription();
                String category = advertisingSpots.get(position).getCategory();
                String date = advertisingSpots.get(position).getDate();

                images_description.contains(".");
                showAdvertisingSpot(id, position, id5, idElement, images_description,link_description,fullDescription,shortDescription,name_description,category,date);
            }
        });
    }
    /**
     * Builds the client with this activity as both listeners and creates locationRequest. It must
     * run before F, which reads locationRequest.
     */
    private void setupLocationClient() {
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.a_2(this).a(com.google.android.gms.location.LocationServices.a)
                .b(this)
                .c(this).d();
        apiClient.c();
        locationRequest = LocationRequest.create();
        locationRequest.f0(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.e0(30 * 1000);
        locationRequest.d0(5 * 1000);

    }

    /**
     * Returns true only when the result code is 0. Both failure branches return false, and the
     * else branch also finishes the activity, so a caller must not go on with setup after false.
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.e(this);
        if (resultCode != 0) {
            if (com.google.android.gms.common.GooglePlayServicesUtil.i(resultCode))
                com.google.android.gms.common.GooglePlayServicesUtil.l(resultCode, this, 9000).show();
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
            advertisingSpotsButton.performClick();
            if (advertisingSpots.size() > 0) {
                advertisingSpotsLayout.setVisibility(View.VISIBLE);
            }
            if (offerItems.size() > 0) {
                offerItemsLayout.setVisibility(View.VISIBLE);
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
                // Hour "14" with minutes "05" gives "2:05 pm". An hour of 12 or less keeps the
                // original text, so "09" gives "09:05 am".
                int e = Integer.parseInt(time[0]);
                String ans;
                if (e > 12){
                    ans = e-12+":"+time[1]+" pm";
                }else {
                    ans = time[0]+":"+time[1]+" am";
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
        appSessionHelper.t(LocationRequest.PRIORITY_HIGH_ACCURACY, new com.google.android.gms.tasks.CancellationToken() {
            @Override
            public com.google.android.gms.tasks.CancellationToken a(com.google.android.gms.tasks.OnTokenCanceledListener listener) {
                return null;
            }
        }).g(this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
            @Override
            public void c(Location location) {
                if(location != null){
                    lastKnownLocation = location;
                    Double latitude = location.getLatitude();
                    Double longitude = location.getLongitude();

                    String countryF = ImageUtils.getCountryCode(ViewListActivityNew.this, latitude, longitude);
                    String country = ImageUtils.getCountryName(ViewListActivityNew.this, latitude, longitude);
                    // Skips all work when the dialog was cancelled, so a late result never
                    // overwrites the screen.
                    if (!isLocating) {
                        // Matches if either the country code or the country name equals the flag's
                        // tag. The tag must be set, or toString throws NullPointerException.
                        if(countryF.equals(countryFlag.getTag().toString()) || country.equals(countryFlag.getTag().toString()) )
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
                            elementsStartId = 0;
                            locationPage = 0;
                            placesOffset = 0;
                            advertsOffset = 0;
                            messagePage = 0;
                            advertisingSpotsEnd = false;
                            eventAllLoaded = false;
                            eventsDone = false;
                            hasMoreOpportunities = false;
                            eventsLoaded = false;
                            advertsDone = false;
                            hasMoreNotifications = false;

                            currentFilter = "by_location";
                            progressDialog.dismiss();
                            countryName.setText(getString(R.string.around_me));
                            emptyStateImage.setImageResource(R.mipmap.ic_near_me);
                            countryName.setSingleLine();
                            countryName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            countryName.setMarqueeRepeatLimit(-1);
                            countryName.setSelected(true);

                            resetListState();
                            // Longitude goes before latitude here, the reverse of the getters
                            // above.
                            applyLocationFilter("by_location", longitude, latitude, true);
                        } else {
                            // On a country mismatch the content is hidden and the label reads
                            // everywhere, and no filter is applied.
                            countryName.setText(getString(R.string.everywhere));
                            emptyStateImage.setImageResource(R.mipmap.ic_near_me_off);
                            countryName.setSingleLine();
                            countryName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            countryName.setMarqueeRepeatLimit(-1);
                            countryName.setSelected(true);
                            contentContainer.setVisibility(View.GONE);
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
            NetworkRequests.post(120000, appPreferences.getString(getString(R.string.set_small_ads_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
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
            NetworkRequests.post(120000, appPreferences.getString(getString(R.string.set_opportunities_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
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
            NetworkRequests.post(120000, appPreferences.getString(getString(R.string.set_advertisings_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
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
            NetworkRequests.post(120000, appPreferences.getString(getString(R.string.set_online_shops_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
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
            NetworkRequests.post(120000, appPreferences.getString(getString(R.string.set_places_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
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
            NetworkRequests.post(120000, appPreferences.getString(getString(R.string.set_events_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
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
            NetworkRequests.post(120000, appPreferences.getString(getString(R.string.set_products_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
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
    public void F(Bundle bundle) {
        // Relies on locationRequest from setupLocationClient; if that has not run, the builder
        // receives null.
        com.google.android.gms.location.LocationSettingsRequest.a_2 builder = new com.google.android.gms.location.LocationSettingsRequest.a_2().a(locationRequest);
        builder.c(true);
        com.google.android.gms.location.LocationServices.d.a(apiClient, builder.b()).f(this);
    }

    @Override
    public void C(com.google.android.gms.common.ConnectionResult result) {
    }

    /**
     * Each list is emptied in place and keeps its object, so anything holding the same reference
     * sees it empty; replacing a list instead would leave holders with the old data. Every list
     * and adapter must already exist, or this throws NullPointerException.
     */
    public void clearLists() {
                categoryNames.clear();
                advertisingSpots.clear();
                categoryModel.notifyDataSetChanged();
                adModel.notifyDataSetChanged();
                commentItems.clear();
                eventAdapter.notifyDataSetChanged();
                eventItems.clear();
                ageModel.notifyDataSetChanged();
                opportunities.clear();
                opportunitiesRepository.notifyDataSetChanged();
                onlineShopItems.clear();
                conditionModel.notifyDataSetChanged();
                offerItems.clear();
                advertsRepository.notifyDataSetChanged();
                advertItems.clear();
                categoriesRepository.notifyDataSetChanged();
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
            NetworkRequests.post(120000, appPreferences.getString(getString(R.string.set_seen_), ""), requestParams, new com.loopj.android.http.JsonHttpResponseHandler() {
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

}
