/*
 * Shows a two-column grid of online shops fetched from a server for the id in the intent extra
 * "id". onCreate gives ShopItemAdapter the same list the activity fills. The first load, a
 * pull-to-refresh and each scroll to the bottom all call loadOnlineShops, which posts startIndex
 * as start_id and adds the rows it gets back. A watchdog thread started per request posts to
 * timeoutHandler when no reply comes within timeoutMillis, and the handler then opens a dialog.
 * Shared flags decide whether to clear, append or stop paging, and whether a late reply is
 * ignored.
 */
package belvitra.localizer.fragments.fragments_place;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.ShopItemAdapter;
import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.OnlineShopDetails;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import models.OnlineShopItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOnlineShops extends AppCompatActivity {
    // -----RECYCLER_VIEW----- //
    private Toolbar toolbar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout refreshLayout;
    private List<OnlineShopItem> shops;
    private ShopItemAdapter adapter = null;

    // -----PROPERTIES----- //
    public NetworkRequests httpClient;
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    private NetworkChecker networkChecker;
    private Thread timeoutThread;

    /**
     * Taken from the intent extra "id", with 0 when it is missing, and sent as the "id" parameter.
     */
    private int shopId = 0;
    /**
     * Offset sent as start_id. When it is 0, onSuccess clears the list before adding rows. Each
     * full page of 10 advances it by 10.
     */
    private int startIndex = 0;
    /**
     * Becomes true when a page has no rows or a count that is not a multiple of 10. Only onRefresh
     * resets it.
     */
    private boolean allLoaded = false;
    private String locale = "";

    // -----TIMEOUT PROPERTIES----- //
    private int timeoutMillis = 120000;
    /**
     * While true, onSuccess discards replies. It is reset when the next watchdog starts.
     */
    private boolean timedOut = false;
    /**
     * Created with the activity, so it handles the watchdog's message on the main thread. Clearing
     * threadRunning allows a new watchdog on the next load.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage (Message message) {
            timedOut = true;
            threadRunning = false;

            showTimeoutDialog();
        }
    };

    // -----THREADS----- //
    private boolean loadingMore = false;
    private boolean threadRunning = false;
    /**
     * Volatile because the watchdog thread polls it while the main thread sets it.
     */
    private volatile boolean responseReceived = false;

    // -----REQUEST CODES----- //
    private final int requestCode = 212;

    // -----TIMEOUT_METHODS----- //
    private void startTimeout () {
        if (!threadRunning) {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();

            threadRunning = true;

            timedOut = false;
        }
    }

    // -----SETUP----- //
    private void setItemClickListener (RecyclerView recyclerView, final int layout) {
        ItemClickSupport support = ItemClickSupport.attach(recyclerView, layout);
        support.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View view) {
                // Local name shadowing the field; it is the clicked shop's id.
                int shopId = shops.get(position).getId();

                openShopDetails(shopId, position);
            }
        });
    }

    // -----TIMEOUT_CREATION----- //
    public void createTimeoutThread () {
        timeoutThread = new Thread (new Runnable() {
            @Override
            public void run() {
                int connection_delta = 20;
                int timeout_factor = timeoutMillis / connection_delta;

                for (int i = 0; i < timeout_factor; i++) {
                    if (!responseReceived) {
                        try {
                            Thread.sleep(connection_delta);
                        } catch (InterruptedException ie) {
                            //Do nothing
                        }
                    }
                }

                // Rechecked after the loop so a reply arriving during the final sleep prevents the
                // message.
                if (!responseReceived) {
                    Message timeout = new Message();
                    timeoutHandler.sendMessage(timeout);
                }
            }
        });
    }

    // -----LOAD_SHOPS----- //
    public void loadOnlineShops () {
        loadingMore = true;

        RequestParams params = new RequestParams();
        // The endpoint comes from app preferences under a key held in a string resource; the
        // default is "".
        String url = appPreferences.getString(getResources().getString(R.string.load_online_shops_for_place_), "");

        params.put("id", shopId);
        params.put("user_id", userPreferences.getInt("user_id", 0));
        params.put("locale", locale);
        params.put("start_id", startIndex);

        // Started before posting so the watchdog spans the whole request.
        startTimeout();

        NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Releasing the watchdog here keeps it from posting a timeout after the failure.
                // timedOut is not checked, so a late failure still shows the toast.
                timeoutThread.interrupt();

                threadRunning = false;
                responseReceived = true;
                loadingMore = false;

                loadingBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);

                Toast.makeText(PlaceOnlineShops.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Sends JSON error replies through the string handler. A null errorResponse
                // becomes the text "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
                if (timedOut) {
                    return;
                }

                timeoutThread.interrupt();

                threadRunning = false;
                responseReceived = true;

                // Runs after the watchdog is released, so a finishing activity gets no dialog and
                // no list changes.
                if (isFinishing()) {
                    return;
                }

                //REFRESH_CASE_START
                if (startIndex == 0) {
                    recyclerView.smoothScrollToPosition(0);

                    shops.clear();
                }

                try {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject json_online_shop = json.getJSONObject(i);

                        int id = json_online_shop.getInt("id");
                        String type = json_online_shop.getString("type");
                        String name = json_online_shop.getString("name");
                        String main_media = json_online_shop.getString("main_media");
                        String already_seen = json_online_shop.getString("already_seen");

                        OnlineShopItem item = new OnlineShopItem(id, type, name, main_media, already_seen);

                        shops.add(item);
                    }

                    adapter.notifyDataSetChanged();

                    loadingBar.setVisibility(View.GONE);
                    loadingMore = false;

                    refreshLayout.setRefreshing(false);

                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    else {
                        emptyView.setVisibility(View.GONE);
                    }
                }catch(JSONException e){
                    // Rows parsed before the bad entry are still shown, and loadingMore is cleared
                    // so later loads can run.
                    adapter.notifyDataSetChanged();

                    loadingBar.setVisibility(View.GONE);
                    loadingMore = false;

                    refreshLayout.setRefreshing(false);
                }

                // Uses the raw array length, even after a parse error. Ten rows advance startIndex
                // by 10, while 4 rows or 0 rows set allLoaded.
                if (json.length()== 0) {
                    allLoaded = true;
                }

                else if (json.length() > 0) {
                    if (json.length() % 10 == 0) {
                        startIndex += 10;
                    }

                    else{
                        allLoaded = true;
                    }
                }
            }
        });
    }

    // -----OPEN_SHOP_DETAILS----- //
    public void openShopDetails (int shopId, int position) {
        Intent intent = new Intent(this, OnlineShopDetails.class);
        intent.putExtra("id", shopId);
        intent.putExtra("position", position);

        //SEND EXTRA INFORMATION
        intent.putExtra("message_for_user", "");
        intent.putExtra("suggestion_for_user", "");

        // requestCode 212 tags the result returned from OnlineShopDetails.
        startActivityForResult(intent, requestCode);
    }

    // -----TIMEOUT_DIALOG----- //
    public void showTimeoutDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.timeout_dialog, null);

        TextView btn_close = alertLayout.findViewById(R.id.positive_button);

        final Dialog timeoutDialog = new Dialog(this, R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(alertLayout);
        // The dialog cannot be cancelled by back or an outside touch; only the close button
        // dismisses it, with no retry.
        timeoutDialog.setCancelable(false);
        timeoutDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeoutDialog.show();

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeoutDialog.dismiss();
            }
        });
    }

    // -----LIFE_CYCLE----- //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it applies to the inflated layout.
        setTheme(R.style.OnlineShopTheme);

        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        // Only "fr" and "en" change the resource configuration; other values leave the device
        // locale in place.
        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();

        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;

                // Done before setContentView so resources load in the selected language.
                getResources().updateConfiguration(config, null);

                break;

            case "en":
                config.locale = Locale.ENGLISH;

                getResources().updateConfiguration(config, null);

                break;
        }

        setContentView(R.layout.activity_place_online_shop);

        networkChecker = new NetworkChecker(this);

        httpClient = new NetworkRequests();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        emptyView = (TextView) findViewById(R.id.online_shop_empty_view);
        recyclerView = (RecyclerView) findViewById(R.id.online_shop_recycler_view);

        // Two spans here match the GridLayoutManager with 2 columns below.
        int spanCount = 2;
        int spacing = getResources().getDimensionPixelSize(R.dimen.length2);
        recyclerView.addItemDecoration(new GridSpacingDecoration (spacing, spanCount));

        loadingBar = (ProgressBar) findViewById(R.id.more_online_shop_loading);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_opportunity_list);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.online_shops));

        httpClient = new NetworkRequests();
        // Gives timeoutThread an unstarted instance so it is non-null before any request.
        createTimeoutThread();

        Intent intent = getIntent();
        shopId = intent.getIntExtra("id", 0);

        //INSTANTIATE LIST AND ADAPTER
        shops = new ArrayList<>();
        // The adapter shares this list.
        adapter = new ShopItemAdapter(this, shops);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorGreen),
                getResources().getColor(R.color.colorBlue),
                getResources().getColor(R.color.colorRed),
                getResources().getColor(R.color.colorRedVin),
                getResources().getColor(R.color.colorYellow)
        );

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);

                // A zero offset makes onSuccess replace the list, and clearing allLoaded lets
                // scrolling page again.
                startIndex = 0;
                allLoaded = false;

                loadOnlineShops();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // False at the bottom of the grid, and also when the content does not fill the
                // view.
                if (!recyclerView.canScrollVertically(1)) {

                    if (!allLoaded) {
                        if (!loadingMore) {
                            loadingMore = true;

                            loadingBar.setVisibility(View.VISIBLE);

                            loadOnlineShops();
                        }
                    }
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });

        recyclerView.setNestedScrollingEnabled(true);

        setItemClickListener(recyclerView, R.layout.grid_viewlist_online_shop_item);

        // Deferred with post so the refresh spinner can show once the view is laid out, then the
        // first page loads.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);

                loadOnlineShops();
            }
        });
    }

    @Override
    protected void onDestroy () {
        // Stops the watchdog so no timeout reaches a destroyed activity. Setting responseReceived
        // lets its loop end without sleeping.
        if (threadRunning) {
            timeoutThread.interrupt();

            threadRunning = false;
            responseReceived = true;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar Up arrow is handled as a back press.
        if (id== android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
