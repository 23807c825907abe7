package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapters.ProductAdapter;
import app.adapters.ProductGridAdapter;
import belvitra.localizer.R;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import me.leolin.shortcutbadger.ShortcutBadger;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import models.Product;

public class ViewListActivityNew extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, ResultCallback, GoogleApiClient.OnConnectionFailedListener {

    int locationPage = 0;
    int eventPage = 0;
    int advertisementStartId = 0;
    int elementsStartId = 0;
    int onlineShopStartId = 0;
    int advertsOffset = 0;
    int messagePage = 0;

    boolean advertisingSpotsEnd = false;
    boolean eventAllLoaded = false;
    boolean eventsDone = false;
    boolean hasMoreOpportunities = false;
    boolean eventsLoaded = false;
    boolean advertsDone = false;
    boolean hasMoreNotifications = false;

    private String countryContentLoadingSetting;

    CircleImageView countryFlag;

    private Spinner sortSpinner;
    private Spinner opportunityTypeSpinner;
    private Spinner eventTypeSpinner;

    private TextView notificationBadge;
    private TextView messageCountText;
    TextView emptyStateView;

    RecyclerView advertisementList;
    RecyclerView elementsList;
    RecyclerView eventsList;
    RecyclerView opportunitiesList;
    RecyclerView onlineShopRecycler;
    private RecyclerView onlineProductRecycler;
    RecyclerView notificationsList;
    SwipeRefreshLayout onlineShopSwipeRefresh;
    LinearLayout contentLayoutB;
    LinearLayout contentContainer;
    ProgressBar elementsLoading;
    LinearLayout elementsLoadingBackground;
    private ProgressBar horizontalMoreProductLoading;
    private ProgressBar moreOnlineProductLoading;
    private ImageButton imageButton;
    private FrameLayout snackbarContainer;
    ArrayList<String> categoryNames;
    List<Product> offerItems;

    ProductAdapter horizontalProductAdapter;
    ProductGridAdapter advertsRepository;

    private boolean elementsLoaded = false;
    private boolean eventsLoaded2 = false;
    private boolean eventFilterReady = false;
    private boolean hasCategoryFilter = false;
    private boolean adPlaying = false;
    private boolean isLoadingDetails = false;

    /**
     * Sent with every list and count request.
     */
    String locale = "";

    /**
     * Watchdog duration in milliseconds. The requests below pass their own literal 120000 as the
     * network timeout.
     */
    private int requestTimeoutMs = 120000;

    SharedPreferences appPreferences;
    SharedPreferences userPreferences;

    boolean loadInProgress;

    NetworkChecker networkChecker;

    Thread loadingThread;

    boolean isRequestInProgress;
    /**
     * Set by a response handler and polled by the watchdog thread.
     */
    boolean responseReceived;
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

    boolean activityClosed = false;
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
        advertisementList.smoothScrollToPosition(0);
        elementsList.smoothScrollToPosition(0);
        eventsList.smoothScrollToPosition(0);
        opportunitiesList.smoothScrollToPosition(0);
        onlineShopRecycler.smoothScrollToPosition(0);
        onlineProductRecycler.smoothScrollToPosition(0);
        notificationsList.smoothScrollToPosition(0);

        /* Hide list and display a loading ProgressBar */
        contentContainer.setVisibility(View.GONE);
        contentLayoutB.setVisibility(View.GONE);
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
        elementsStartId = 0;
        locationPage = 0;
        onlineShopStartId = 0;
        advertsOffset = 0;
        messagePage = 0;

        advertisingSpotsEnd = false;
        eventAllLoaded = false;
        eventsDone = false;
        hasMoreOpportunities = false;
        eventsLoaded = false;
        advertsDone = false;
        hasMoreNotifications = false;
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
                int count = requestTimeoutMs / 20 * 1000;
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
        if (networkChecker.isNetworkAvailable()) {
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
                                    ShortcutBadger.a(ViewListActivityNew.this,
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
                                    ShortcutBadger.a(ViewListActivityNew.this,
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
            NetworkRequests.postData(120000, "https://service.example/api/v1/links", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                  String errorResponse, Throwable e) {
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
                            editor.putString(link_object.getString("link_name"), "https://service.example/api/v1" + link_object.getString("link"));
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
        // advertsOffset is the product paging cursor. It grows by 50 per full page and is zeroed
        // by resetListState.
        params.put("start_id", advertsOffset);

        startLoading();
        // A success handler that finds the activity closed or finishing returns without touching
        // the views or the offset.
        NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String errorResponse, Throwable e) {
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
                if (advertsOffset == 0) {
                    onlineProductRecycler.scrollToPosition(0);
                    offerItems.clear();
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
                        offerItems.add(product);
                    }
                    horizontalProductAdapter.notifyDataSetChanged();
                    advertsRepository.notifyDataSetChanged();

                    moreOnlineProductLoading.setVisibility(View.GONE);
                    horizontalMoreProductLoading.setVisibility(View.GONE);
                    loadInProgress = false;

                    onlineShopSwipeRefresh.setRefreshing(false);

                    if (advertsRepository.getItemCount() == 0)
                        emptyStateView.setVisibility(View.VISIBLE);
                    else
                        emptyStateView.setVisibility(View.GONE);
                } catch (JSONException e) {

                }

                // A full page of 50 means more items may follow
                if (response.length() == 0) {
                    advertsDone = true;
                } else if (response.length() > 0
                        && response.length() % 50 == 0) {
                    advertsOffset += 50;
                } else {
                    advertsDone = true;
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
        if (sortSpinner.getChildCount() == 0 || sortSpinner.getSelectedItemPosition() == 0)
            params.put("online_shop_type", " ");
        else
            params.put("online_shop_type", sortSpinner.getSelectedItem().toString());

        url = appPreferences.getString(getString(R.string.load_online_shops_list_), "");

        params.put("locale", locale);
        // onlineShopStartId is the paging cursor for shops, and resetListState zeroes it.
        params.put("start_id", onlineShopStartId);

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
        // Opportunities page through locationPage, not a counter of their own.
        params.put("start_id", locationPage);

        startLoading();
        NetworkRequests.postData(120000, url, params,
                new OpportunityListHandler(this, load_location, longitude, latitude, load_more));
    }

}
