/*
 * Shows a paged, pull-to-refresh list of places for the user id kept in preferences, fetched from
 * a server with POST requests. onCreateView reads preferences, applies the stored language and
 * binds the views. After that, onActivityCreated connects the shared item list to the adapter,
 * adds the refresh, bottom-of-list and click listeners, and queues the first load. Each loadPlaces
 * call posts user_id, locale and start_id and starts a countdown thread. A response stops that
 * thread through the cancelled flag; if time runs out first, the thread messages timeoutHandler,
 * which resets state and shows a dialog.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.PlaceAdapter2;
import models.PlaceItem;
import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;
import belvitra.localizer.activities.LocationDetails;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPlacesFragment extends Fragment
{
    /**
     * Offset sent as start_id. At 0 the success handler clears the list first, and each full page
     * of 10 advances it by 10.
     */
    private int startId = 0;
    /**
     * Becomes true when a page is empty or its size is not divisible by 10. After that, reaching
     * the bottom loads nothing until pull-to-refresh resets it.
     */
    private boolean allLoaded = false;

    private RecyclerView recyclerView;

    private PlaceAdapter2 adapter = null;
    /**
     * Shared with the adapter by reference, so changing it and then calling notifyDataSetChanged
     * updates the rows on screen.
     */
    private List<PlaceItem> items;

    public NetworkRequests apiClient;
    private NetworkChecker connectionHelper;

    private ProgressBar progressBar;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;

    private SharedPreferences appPrefs, userPrefs;
    private String locale = "";

    private Thread loadThread;
    /**
     * Used as the HTTP timeout for postData and as the length of the countdown loop.
     */
    private int timeoutMillis = 2 * 60 * 1000;
    /**
     * Set when the countdown fires and cleared by startTimeoutTimer. While true, onSuccess drops
     * the response and onFailure leaves the countdown flags untouched.
     */
    private boolean timedOut = false;

    /**
     * The no-argument Handler binds to the looper of the thread constructing the fragment, so the
     * countdown thread's message is processed there and the view updates below stay off the
     * countdown thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message m)
        {
            // Both request flags are cleared so a later scroll or refresh can begin a new load and
            // countdown.
            timedOut = true;
            requestRunning = false;
            loading = false;
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            showTimeoutDialog();
        }
    };

    /**
     * Guards against a second scroll-triggered load while one is pending. It is reset on success,
     * on a parse error, on failure and on timeout.
     */
    private boolean loading = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        connectionHelper = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();

        // Ensures loadThread is set before any request, so the interrupts in loadPlaces and
        // onDestroy never hit null.
        createTimeoutThread();

        getActivity().setTitle(getString(R.string.my_places));

        // set up the RecyclerView
        items = new ArrayList<>();
        adapter = new PlaceAdapter2(getActivity(), items);
        // recyclerView and refreshLayout are only assigned in onCreateView, so it has to run before
        // this method.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // SET CUSTOM COLORS
        refreshLayout.setColorSchemeColors
                (
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorGreen),
                getResources().getColor(R.color.colorBlue),
                getResources().getColor(R.color.colorRed),
                getResources().getColor(R.color.colorRedVin),
                getResources().getColor(R.color.colorYellow)
                );

        // Resetting startId and allLoaded makes the next response replace the list from the first
        // page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshLayout.setRefreshing(true);
                startId = 0;
                allLoaded = false;
                loadPlaces();
            }
        });

        // DETECT RECYCLER REACHING BOTTOM
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // canScrollVertically(1) returns false at the bottom of the list. allLoaded and
                // loading stop requests past the last page or while one is outstanding.
                if (!recyclerView.canScrollVertically(1) && !allLoaded && loading==false)
                {
                    // Set before calling loadPlaces, because onScrolled keeps firing as the list
                    // moves and would otherwise start repeated loads.
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);

                    loadPlaces();
                }

                super.onScrolled(recyclerView, dx, dy);
            }

        });

        // HANDLE CLICK ON RECYCLER VIEW ITEM
        recyclerView.setNestedScrollingEnabled(true);
        setupItemClick(recyclerView, R.layout.recycler_view_place_item);

        // AUTO PULL TO REFRESH
        refreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The post defers the first load to the view's message queue, so it runs after
                // this setup has returned.
                refreshLayout.setRefreshing(true);
                loadPlaces();
            }
        });
    }

    /**
     * The click position indexes items directly; it lines up with the rows because the adapter
     * holds the same list.
     */
    private void setupItemClick(RecyclerView recyclerView, int layoutResId)
    {
        ItemClickSupport.attach(recyclerView, layoutResId).setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v)
            {
                int placeIdToOpen = items.get(position).getId();

                openDetails(placeIdToOpen, position);
            }
        });
    }

    /**
     * Runs before onActivityCreated, so the preferences, locale and views set here exist by the
     * time that method and loadPlaces need them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");

        // SET APPLICATION LANGUAGE
        final Configuration configuration = new Configuration();

        // Only "fr" and "en" update the configuration. Any other value, including the "" default,
        // keeps the current language.
        switch (locale)
        {
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;

            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        View rootView = inflater.inflate(R.layout.fragment_my_locations, container, false);

        emptyView = rootView.findViewById(R.id.place_empty_view);

        recyclerView = rootView.findViewById(R.id.place_recycler_view);
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2),1));
        progressBar = rootView.findViewById(R.id.more_place_loading);

        refreshLayout = rootView.findViewById(R.id.refresh_place_list);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Only a pending request has a live countdown. cancelled lets that loop run out without
        // sleeping and stops it from sending the timeout message once the fragment is destroyed.
        if(requestRunning == true)
        {
            loadThread.interrupt();

            requestRunning = false;
            cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * True from startTimeoutTimer until success, failure, timeout or onDestroy. While it holds,
     * later loads do not start another countdown.
     */
    private boolean requestRunning = false;
    /**
     * Volatile since the countdown thread polls it while the main thread sets it in the callbacks
     * and onDestroy.
     */
    private volatile boolean cancelled = false;

    /**
     * A Thread can only be started once, so a new one is created for every countdown. When one is
     * already running, for example a refresh during a scroll load, the new request shares it.
     */
    private void startTimeoutTimer()
    {
        if (requestRunning == false)
        {
            createTimeoutThread();
            // Reset before start; otherwise the thread would inherit the last request's
            // cancellation and end immediately without timing out.
            cancelled = false;
            loadThread.start();

            requestRunning = true;
            timedOut = false;
        }
    }

    // Counts down and shows the timeout dialog unless the request was cancelled first
    public void createTimeoutThread()
    {
        loadThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // With timeoutMillis at 120000, this gives 6000 iterations of 20 ms each.
                // After cancelled becomes true, the iterations stop sleeping and the loop finishes
                // quickly. Interrupting alone does not stop it.
                int count = timeoutMillis/20;

                for(int i=0; i<count; i++)
                {
                    if(cancelled == false)
                    {
                        try
                        {
                            Thread.sleep(20);
                        }
                        catch (InterruptedException ignored)
                        {}
                    }
                }

                // Only when neither a response nor onDestroy has set cancelled is the timeout
                // message sent.
                if(!cancelled)
                {
                    // The message passes control to timeoutHandler, which does the view work.
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Collects the POST parameters from preferences and paging state, starts the countdown, and
     * sends the request. The callbacks then update items, paging and the flags.
     */
    public void loadPlaces()
    {
        loading = true;

        RequestParams params = new RequestParams();
        // The endpoint comes from appPrefs under a key held in a string resource, with "" if
        // unset.
        String URL = appPrefs.getString(getString(R.string.access_my_locations_), "");

        // A missing stored id is sent as 0.
        params.put("user_id", userPrefs.getInt("user_id",0));
        params.put("locale", locale);
        params.put("start_id", startId);

        // START COUNTING TIMEOUT
        startTimeoutTimer();

        NetworkRequests.postData(timeoutMillis, URL, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response)
            {
                // Late responses after the timeout dialog are ignored; timeoutHandler has already
                // reset loading and the refresh indicator.
                if(timedOut==true)
                    return;

                // The interrupt breaks the current sleep, and cancelled makes the rest of the loop
                // skip sleeping, so the countdown ends without posting.
                loadThread.interrupt();

                requestRunning  = false;
                cancelled = true;

                // When the dashboard's currentScreen is not "my_places", the response is dropped
                // before the list or views change.
                if(!DashboardActivity.currentScreen.equals("my_places"))
                {
                    return;
                }

                // start_id 0 means a first page or a refresh, so existing rows are replaced and
                // the list scrolls back to the top.
                if(startId==0)
                {
                    recyclerView.smoothScrollToPosition(0);
                    items.clear();
                }

                try
                {
                    for (int i = 0; i < response.length(); i++)
                    {

                        // All eight keys are required. A missing one throws JSONException, ending
                        // the loop with the earlier rows already in items.
                        JSONObject job = response.getJSONObject(i);

                            int id = job.getInt("id");
                            String name = job.getString("name");
                            String type = job.getString("type");
                            String text = job.getString("description");
                            String map_icon = job.getString("map_icon");
                            String imageLink = job.getString("main_media");
                            String videoThumb = job.getString("video_thumbnail");
                            String hasBeenSeen = job.getString("already_seen");

                            PlaceItem item = new PlaceItem(id, type, name, text, imageLink,videoThumb,  map_icon, hasBeenSeen);
                            items.add(item);
                    }

                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    loading = false;

                    // STOP REFRESHING NOW
                    refreshLayout.setRefreshing(false);

                    if(adapter.getItemCount() == 0)
                        emptyView.setVisibility(View.VISIBLE);
                    else
                        emptyView.setVisibility(View.GONE);
                }
                catch (JSONException e)
                {
                    // Notifying here still shows the rows parsed before the failing element.
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                // Paging uses the raw response size even after a parse error. For example, 10
                // results move startId from 10 to 20, while 4 or 0 results set allLoaded.
                if((response.length() == 0))
                {
                    allLoaded = true;
                }
                else if(response.length() > 0)
                {
                    if(response.length()%10 == 0)
                    {
                        startId += 10;
                    }
                    else
                    {
                        allLoaded = true;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage, Throwable error)
            {
                // When the countdown already fired, its handler reset these flags, so only a
                // failure within the time limit stops the countdown here.
                if(!timedOut)
                {
                    loadThread.interrupt();
                    requestRunning = false;
                    cancelled = true;
                }
                progressBar.setVisibility(View.GONE);
                loading = false;
                refreshLayout.setRefreshing(false);
                // By the time a failure arrives the fragment may be detached, and the Toast needs
                // the Activity.
                if (getActivity() == null)
                {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                // Failures carrying a JSON body, or none, go through the String overload, with
                // null when there is no body.
                onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), error);
            }
        });
    }

    /**
     * Launches LocationDetails with the place id and list position as extras, using request code
     * 0.
     */
    public void openDetails(int locationIdToOpen, int positionToReturn)
    {
        Intent i = new Intent(getActivity(),LocationDetails.class);
        i.putExtra("id",locationIdToOpen);
        i.putExtra("position",positionToReturn);

        startActivityForResult(i, 0);
    }

    public void showTimeoutDialog()
    {
        // If the fragment has been detached when the timeout is handled, nothing is shown.
        if (getActivity() == null)
        {
            return;
        }
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        // Not cancelable, so the back key leaves it open; the positive button's listener is what
        // closes it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
    }
}
