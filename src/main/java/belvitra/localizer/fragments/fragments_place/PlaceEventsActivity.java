/*
 * Shows a paged list of events fetched from a server for the id passed in the intent extra "id".
 * onCreate shares one list between this activity and EventAdapter. The first load, a
 * pull-to-refresh and each scroll to the bottom all go through loadEvents, which posts startIndex
 * as start_id and appends the returned rows. Every request arms a watchdog thread; if no reply
 * arrives within timeoutMillis, the thread posts to timeoutHandler, which shows a dialog on the
 * main thread. The flags loadingMore, allLoaded, threadRunning, responseReceived and timedOut tie
 * these callbacks together.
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

import app.adapters.EventAdapter;
import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.EventDetails;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import models.EventItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceEventsActivity extends AppCompatActivity {

    // -----RECYCLER_VIEW----- //
    private Toolbar toolbar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private List<EventItem> events;
    private SwipeRefreshLayout refreshLayout;

    // -----PROPERTIES----- //
    public NetworkRequests httpClient;
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    private NetworkChecker networkChecker;
    private Thread timeoutThread;

    /**
     * Read from the intent extra "id" in onCreate, with 0 when the extra is absent, and sent as
     * the "id" request parameter.
     */
    private int eventId = 0;
    /**
     * Offset sent as start_id. A value of 0 marks a first load or refresh, which makes onSuccess
     * clear the list. It grows by 10 after each full page.
     */
    private int startIndex = 0;

    /**
     * Set once a page comes back with no rows or a row count that is not a multiple of 10. It
     * blocks further scroll loads until onRefresh resets it.
     */
    private boolean allLoaded = false;

    private EventAdapter adapter = null;
    private String locale = "";

    /**
     * 120000 ms is two minutes. The watchdog sleeps in 20 ms steps, so it loops 120000 / 20 = 6000
     * times.
     */
    private int timeoutMillis = 120000;
    /**
     * Set by timeoutHandler and cleared by the next startTimeout. While it is true, onSuccess
     * drops any late reply.
     */
    private boolean timedOut = false;
    /**
     * Built during activity construction, so it binds to the main looper and the watchdog's
     * message is handled on the UI thread, where the dialog may be shown. Clearing threadRunning
     * lets the next startTimeout create a fresh watchdog.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage (Message message) {
            timedOut = true;
            threadRunning = false;

            showTimeoutDialog();
        }
    };

    /**
     * Set before each request and cleared on success or failure. The scroll listener checks it so
     * that only one bottom-triggered load runs at a time.
     */
    private boolean loadingMore = false;
    private boolean threadRunning = false;
    /**
     * Volatile because the main thread writes it and the watchdog thread polls it in its loop.
     */
    private volatile boolean responseReceived = false;

    /**
     * A Thread can be started only once, so each call builds a new one. If a watchdog is still
     * running, for example when a refresh comes during a load, nothing is started and the old
     * watchdog keeps counting from its own start. responseReceived is reset before start so the
     * new loop does not exit at once.
     */
    private void startTimeout () {
        if (!threadRunning) {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();

            threadRunning = true;

            timedOut = false;
        }
    }

    /**
     * Splits the raw value on a space, then the date on "-" and the time on ":". Locale "fr" gives
     * day, newline, month name, the at-word and HH:mm. Locale "en" gives month name, newline, day
     * and a 12-hour time. Any other locale returns "". The marker "end_date_undefinite" is passed
     * through unchanged.
     */
    private String formatStartDate(String start_date) {
        String event_start_date = "";
        if (!start_date.equals("end_date_undefinite")) {
            String[] date_time = start_date.split(" ");
            String[] calendar_date = date_time[0].split("-");
            String[] time = date_time[1].split(":");

            String[] months = getResources().getStringArray(R.array.months);

            if (locale.equals("fr")) {
                String day = calendar_date[2];
                // Month numbers are 1-based while the array is 0-based, so month "03" reads
                // months[2].
                String month = months[(Integer.parseInt(calendar_date[1]) - 1)];
                String hour = time[0];
                String minute = time[1];

                event_start_date = day + "\n" + month + "  " + getString(R.string.at_for_time) + " " + hour + ":" + minute;
            }

            else if (locale.equals("en")) {
                String day = calendar_date[2];
                String month = months[(Integer.parseInt(calendar_date[1]) - 1)];
                String hour = time[0];
                String minute = time[1];

                // Hour 0 becomes "12 am". Hours 1 to 11 keep their original text, so "09" stays
                // "09". Hour 12 stays 12 pm, and hours 13 to 23 subtract 12, so "14:30" becomes
                // "2:30 pm".
                int i = Integer.parseInt(hour);
                String my_final_hour = "";
                if (i >= 12) {
                    my_final_hour = (i == 12 ? 12 : i - 12) + ":" + minute + " pm";
                }
                else {
                    my_final_hour = (i == 0 ? "12" : hour) + ":" + minute + " am";
                }

                event_start_date = month + "\n" + day + "  " + getString(R.string.at_for_time) + " " + my_final_hour;
            }
        }

        else {
            event_start_date = "end_date_undefinite";
        }

        return event_start_date;
    }

    /**
     * Maps a clicked adapter position straight into events. This works because the adapter was
     * built on the same list, so positions line up.
     */
    private void setItemClickListener (RecyclerView recyclerView, final int layout) {
        ItemClickSupport support = ItemClickSupport.attach(recyclerView, layout);
        support.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View view) {
                // This local shadows the field of the same name; it holds the clicked row's id.
                int eventId = events.get(position).getId();

                openEventDetails(eventId, position);
            }
        });
    }

    /**
     * Builds the watchdog without starting it. While no response has been seen, each of the
     * timeoutMillis / 20 iterations sleeps 20 ms. Once responseReceived turns true, the remaining
     * iterations just spin without sleeping. An interrupt only cuts the current sleep short; the
     * exception is swallowed and the loop goes on.
     */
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

                // Checked again after the loop, so a reply that lands during the last sleep
                // suppresses the timeout message.
                if (!responseReceived) {
                    Message timeout = new Message();
                    timeoutHandler.sendMessage(timeout);
                }
            }
        });
    }

    public void loadEvents () {
        loadingMore = true;

        RequestParams params = new RequestParams();
        // The URL is stored in app preferences under a key that is itself a string resource, and
        // it defaults to "" when absent.
        String url = appPreferences.getString(getResources().getString(R.string.load_events_for_place_), "");

        params.put("id", eventId);
        params.put("user_id", userPreferences.getInt("user_id", 0));
        params.put("locale", locale);
        params.put("start_id", startIndex);

        // Armed before the post so the watchdog covers the whole request.
        startTimeout();

        NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(PlaceEventsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();

                // Stopping the watchdog and setting responseReceived keeps it from also posting a
                // timeout. This path does not check timedOut, so the toast still appears after a
                // timeout.
                timeoutThread.interrupt();
                threadRunning = false;
                responseReceived = true;

                loadingBar.setVisibility(View.GONE);
                loadingMore = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // JSON error replies are routed to the string variant so both share one cleanup
                // path. String.valueOf turns a null errorResponse into "null".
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

                // Checked only after the watchdog is released, so a closing activity gets neither
                // a timeout message nor list updates.
                if (isFinishing()) {
                    return;
                }

                // A first load or refresh replaces the list instead of appending to it, and
                // scrolls back to the top.
                if (startIndex == 0) {
                    recyclerView.smoothScrollToPosition(0);

                    events.clear();
                }

                try {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject json_event = json.getJSONObject(i);

                        int id = json_event.getInt("id");
                        String name = json_event.getString("name");
                        String type = json_event.getString("type");
                        String main_media = json_event.getString("main_media");
                        String video_thumbnail = json_event.getString("video_thumbnail");
                        String start_date = json_event.getString("start_date");
                        String already_seen = json_event.getString("already_seen");

                        String event_start_date = formatStartDate(start_date);
                        EventItem event = new EventItem(id, event_start_date, type, name, main_media, video_thumbnail, already_seen);

                        events.add(event);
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
                    // Shows the rows added before the bad one and allows further loads.
                    adapter.notifyDataSetChanged();

                    loadingBar.setVisibility(View.GONE);
                    loadingMore = false;

                    refreshLayout.setRefreshing(false);
                }

                // Paging uses the raw array length, even after a parse error. Ten rows move
                // startIndex from 0 to 10 and leave loading open. Seven rows, or zero, set
                // allLoaded.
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

    public void openEventDetails (int event_id, int position) {
        Intent intent = new Intent(this, EventDetails.class);
        intent.putExtra("id", event_id);
        intent.putExtra("position", position);

        // Request code 0 tags the result coming back from EventDetails, which receives the event
        // id and its list position.
        startActivityForResult(intent, 0);
    }

    public void showTimeoutDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.timeout_dialog, null);

        TextView btn_close = alertLayout.findViewById(R.id.positive_button);

        final Dialog timeoutDialog = new Dialog(this, R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(alertLayout);
        // Not cancelable, so only the close button dismisses the dialog. Nothing is retried.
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
        // Applied before super.onCreate so the theme is in place when views are inflated.
        setTheme(R.style.EventTheme);

        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        // Only "fr" and "en" override the resource locale. Any other value keeps the device
        // default and makes formatStartDate return "".
        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();

        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;

                // Runs before setContentView so the layout and strings resolve in the chosen
                // language.
                getResources().updateConfiguration(config, null);

                break;

            case "en":
                config.locale = Locale.ENGLISH;

                getResources().updateConfiguration(config, null);

                break;
        }

        setContentView(R.layout.activity_place_events);

        networkChecker = new NetworkChecker(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        emptyView = (TextView) findViewById(R.id.event_empty_view);

        recyclerView = (RecyclerView) findViewById(R.id.event_recycler_view);

        int spanCount = 1;
        int spacing = getResources().getDimensionPixelSize(R.dimen.length2);
        // A span count of 1 matches the single-column LinearLayoutManager set below.
        recyclerView.addItemDecoration(new GridSpacingDecoration (spacing, spanCount));

        loadingBar = (ProgressBar) findViewById(R.id.more_event_loading);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.events));

        httpClient = new NetworkRequests();
        // Leaves an unstarted thread in timeoutThread so it is never null; startTimeout replaces
        // it before each request.
        createTimeoutThread();

        Intent intent = getIntent();
        eventId = intent.getIntExtra("id", 0);

        events = new ArrayList<>();
        // The adapter and this activity share the same list.
        adapter = new EventAdapter (this, events);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_event_list);

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorGreen),
                getResources().getColor(R.color.colorBlue),
                getResources().getColor(R.color.colorRed),
                getResources().getColor(R.color.colorRedVin),
                getResources().getColor(R.color.colorYellow)
        );

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh () {
                refreshLayout.setRefreshing(true);

                // Resetting the offset makes onSuccess clear the list, and resetting allLoaded
                // re-enables scroll loads.
                startIndex = 0;
                allLoaded = false;

                loadEvents();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled (RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false at the bottom, and also whenever the list is too
                // short to scroll.
                if (!recyclerView.canScrollVertically(1)) {

                    //yes we have reached the bottom

                    if (!allLoaded) {
                        if (!loadingMore) {
                            loadingMore = true;

                            loadingBar.setVisibility(View.VISIBLE);

                            loadEvents();
                        }
                    }
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });

        recyclerView.setNestedScrollingEnabled(true);

        setItemClickListener(recyclerView, R.layout.recycler_view_event_item);

        // Posting defers the first load until the layout is attached, so the refresh spinner can
        // be shown.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);

                loadEvents();
            }
        });
    }

    @Override
    protected void onDestroy () {
        // Releases the watchdog so it sends no timeout message after the activity is gone. Setting
        // responseReceived lets its loop finish without sleeping.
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

        // The toolbar Up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
