/*
 * Shows a paged list of opportunities for the place whose id arrives in the launching intent.
 * loadOpportunities posts the place id, the stored user id, the locale and the current startId.
 * Its success handler parses a JSON array, appends the items to the list the adapter displays, and
 * decides whether another page exists. Reaching the bottom of the list loads the next page, and a
 * swipe refresh resets the paging to reload from the start. Each request starts a watchdog thread
 * that shows a timeout dialog through a main-thread Handler if no reply arrives within 120
 * seconds. Tapping an item opens its details screen.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.OpportunityAdapter2;
import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.OpportunityDetails;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import models.OpportunityItem;

public class PlaceOpportunities extends AppCompatActivity {

    //Layout View
    private Toolbar toolbar;
    private TextView emptyView;
    //RecyclerView
    private RecyclerView opportunityRecyclerView;
    private ProgressBar loadingMoreProgress;

    private SwipeRefreshLayout swipeRefreshLayout;

    //data
    private int placeId = 0;
    /**
     * Offset sent as start_id. A value of 0 means first page, and onSuccess then clears the list
     * before adding. It grows by 10 after each full page.
     */
    private int startId = 0;
    /**
     * Set once a page comes back empty or short. It stops the scroll listener from requesting more
     * until a swipe refresh clears it.
     */
    private boolean lastPageReached = false;
    private List<OpportunityItem> opportunities;
    private OpportunityAdapter2 adapter = null;
    private String localeCode = "";
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    private NetworkChecker networkChecker;
    private Thread timeoutThread;
    public NetworkRequests networkRequests;

    //To avoid displaying timeout message already displayed
    private int timeout = 120000;
    /**
     * Set only by timeoutHandler when the watchdog fires. onSuccess then drops the late reply.
     * startTimer clears it when the next request begins.
     */
    private boolean timedOut = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. So handleMessage may touch views and show the dialog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };
    /**
     * Guards the scroll listener, which fires many times per scroll, against starting overlapping
     * requests. It is cleared in both the success and failure paths.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle state) {
        setTheme(R.style.OpportunityTheme);
        super.onCreate(state);

        //Shared Preferences to get user identifier
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        //Get parameters
        localeCode = appPreferences.getString("locale", "");

        // Force the locale language
        Configuration config = new Configuration();
        // Only "fr" and "en" change the resource configuration. Any other stored value, including
        // the default, keeps the device locale. This runs before setContentView so the inflated
        // layout uses the forced language.
        switch (localeCode){
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        // Set the layout of activity
        setContentView(R.layout.activity_place_opportunities);

        //Connection Detector
        networkChecker = new NetworkChecker(this);

        //Layout
        //Recycler View
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        emptyView = (TextView) findViewById(R.id.opportunity_empty_view);
        opportunityRecyclerView = (RecyclerView) findViewById(R.id.opportunity_recycler_view);
        opportunityRecyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length5), 1));
        loadingMoreProgress = (ProgressBar) findViewById(R.id.more_opportunity_loading);

        //Swipe Refresh list
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_opportunity_list);

        //Define toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.opportunities));

        networkRequests = new NetworkRequests();

        // Timer
        createTimerThread();

        //Intent
        placeId = getIntent().getIntExtra("id", 0);

        //Recycler list
        opportunities = new ArrayList<OpportunityItem>();
        adapter = new OpportunityAdapter2(this, opportunities);
        opportunityRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        opportunityRecyclerView.setAdapter(adapter);

        //SwipeList
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorGreen),
                getResources().getColor(R.color.colorBlue),
                getResources().getColor(R.color.colorRed),
                getResources().getColor(R.color.colorRedVin),
                getResources().getColor(R.color.colorYellow)
        );

        //Listener
        //Swipe refresh event

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Requests the first page again, so the list is replaced.
                swipeRefreshLayout.setRefreshing(true);
                startId = 0;
                lastPageReached = false;
                loadOpportunities();
            }
        });

        //Scroll event
        opportunityRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the last item is in view. A request starts only if more pages may exist and none
                // is already running.
                if (!opportunityRecyclerView.canScrollVertically(1)&&!lastPageReached&&!loading){
                    loading = true;
                    loadingMoreProgress.setVisibility(View.VISIBLE);
                    loadOpportunities();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        opportunityRecyclerView.setNestedScrollingEnabled(true);

        setupItemClick(opportunityRecyclerView, R.layout.recycler_view_opportunity_item);

        // Posting to the view's queue runs the first load after onCreate has finished, with the
        // refresh spinner shown while it runs.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadOpportunities();
            }
        });
    }

    /**
     * Sends the current startId with place, user and locale. loading stays true until a response
     * or a failure is handled.
     */
    public void loadOpportunities(){

        //Update status params
        loading = true;

        // Params
        RequestParams params = new RequestParams();
        // The endpoint URL is stored in preferences under a key taken from a string resource. It
        // is empty when nothing was stored.
        String url = appPreferences.getString(getString(R.string.load_opportunities_for_place_), "");
        // Sends 0 when no user id has been saved.
        params.put("user_id", userPreferences.getInt("user_id", 0));
        params.put("id", placeId);
        params.put("locale", localeCode);
        params.put("start_id", startId);

        //Do the http call
        startTimer();

        // The 120000 ms request timeout equals the watchdog's timeout, so both give up after the
        // same span.
        NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure stops the watchdog and clears loading, so a later scroll or swipe can
                // retry the same startId.
                Toast.makeText(PlaceOpportunities.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                timeoutThread.interrupt();
                timerRunning = false;
                responseReceived = true;
                loadingMoreProgress.setVisibility(View.GONE);
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A JSON error body is converted to text and handled by the string variant. A null
                // body becomes the text "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                //Response in JSON
                if (timedOut)
                    return;
                // The interrupt ends the watchdog thread, so no timeout message is sent.
                timeoutThread.interrupt();
                timerRunning = false;
                responseReceived = true;

                // Skips list and view updates once the activity is finishing. The watchdog is
                // still stopped first.
                if (!isFinishing()) {

                    // A startId of 0 comes from the first load or a swipe refresh. Clearing here
                    // makes the new page replace the list instead of extending it.
                    if (startId==0) {
                        opportunityRecyclerView.scrollToPosition(0);
                        opportunities.clear();
                    }

                    //Adding items
                    try {
                        // Every key is read as required. A missing key throws; the items already
                        // added are kept and shown, with an error message.
                        for(int i=0 ; i<response.length(); i++) {
                            JSONObject object = response.getJSONObject(i);
                            int sid = object.getInt("id");
                            String sName = object.getString("name");
                            String sType = object.getString("type");
                            String sDescription = object.getString("description");
                            String sMainMedia = object.getString("main_media");
                            String sVideo = object.getString("video_thumbnail");
                            String sMapIcon = object.getString("map_icon");
                            String sAlreadySeen = object.getString("already_seen");

                            OpportunityItem Opportunity = new OpportunityItem(sid, sType, sName, sDescription, sMainMedia, sVideo, sMapIcon, sAlreadySeen);
                            opportunities.add(Opportunity);
                        }
                        adapter.notifyDataSetChanged();
                        loadingMoreProgress.setVisibility(View.GONE);
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        if (adapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    } catch (JSONException e){
                        // Items parsed before the bad entry stay in the list and are shown. The
                        // paging check below still runs on the full response length.
                        adapter.notifyDataSetChanged();
                        loadingMoreProgress.setVisibility(View.GONE);
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(PlaceOpportunities.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    //Check last page
                    if (response.length() == 0)
                        lastPageReached = true;
                    else
                    if (response.length()>0) {
                        // A page of exactly 10 items advances startId from 0 to 10 so the next
                        // scroll asks for more. A page of 7 items marks the end, and so does an
                        // empty page.
                        if (response.length() % 10 == 0)
                            startId += 10;
                        else
                            lastPageReached = true;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops a running watchdog so it cannot post the timeout dialog after the activity is
        // gone. Marking the response received also makes the thread skip its message.
        if (timerRunning) {
            timeoutThread.interrupt();
            timerRunning = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    //Interface click on item

    private void setupItemClick(RecyclerView recyclerview, int itemToClick) {

        ItemClickSupport.attach(recyclerview, itemToClick)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // The adapter position indexes opportunities directly, so it relies on the
                        // adapter showing that list in its own order.
                        int sId = opportunities.get(position).getId();
                        openOpportunityDetails(sId, position);
                    }
                });
    }

    public void openOpportunityDetails(int id, int position){
        Intent intent = new Intent(this, OpportunityDetails.class);
        intent.putExtra("id", id);
        intent.putExtra("position", position);
        startActivityForResult(intent, 0);
    }

    //Custom dialog
    public void showTimeoutDialog(){
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.timeout_dialog, null);
        final TextView positiveButton = (TextView) view.findViewById(R.id.positive_button);
        // Not cancelable, so only the positive button closes the dialog.
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //Handling action bar event

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem){
        int id = menuItem.getItemId();

        // There is no break, so the home case goes on to the superclass call after onBackPressed.
        switch (id){
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    //Time out handling
    public void createTimerThread(){
        // Only builds the thread. startTimer starts it, after replacing it with a fresh one.
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // timeout/20 is evaluated in int: 120000/20 = 6000
                // passes. Each pass sleeps 20 ms while no response has arrived. An
                // interrupt ends the thread.
                for (int i=0; i<timeout/20; i++) {
                    if (!responseReceived){
                        try {
                            Thread.sleep(20);
                        }
                        catch (InterruptedException e) {
                            return;
                        }
                    }
                }

                // Reached after about 6,000 sleeps of 20 ms, roughly 120 s, without a reply. The
                // message makes the main thread show the timeout dialog.
                if (!responseReceived) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    private void startTimer(){
        // A request made while a watchdog is already running reuses that watchdog instead of
        // starting a second one.
        if (!timerRunning) {
            createTimerThread();
            responseReceived = false;
            // A Java Thread can be started only once, so every request needs the new thread that
            // createTimerThread just built.
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    /**
     * Read and written only on the main thread, through callbacks, the handler and lifecycle
     * methods.
     */
    private boolean timerRunning = false;
    /**
     * Volatile because the watchdog thread polls it while the main thread sets it.
     */
    private volatile boolean responseReceived = false;
}
