/*
 * Shows a paged, pull-to-refresh list of opportunities for the user id stored in preferences,
 * fetched from a server with POST requests. onCreateView reads preferences, applies the stored
 * language and finds the views. onActivityCreated then wires the shared item list into the
 * adapter, adds the refresh, scroll-to-bottom and click listeners, and queues the first load. Each
 * loadOpportunities call sends user_id, locale and start_id and starts a background countdown
 * thread. The response callbacks stop that thread through the shared cancelled flag; if the
 * countdown ends first, it messages timeoutHandler, which resets state and shows a dialog.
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

import app.adapters.OpportunityAdapter2;
import models.OpportunityItem;
import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;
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

public class MyOpportunitiesFragment extends Fragment
{
    /**
     * Offset sent as start_id. At 0 the success handler clears the list before adding rows, and
     * after each full page of 10 it grows by 10.
     */
    private int startId = 0;
    /**
     * Set when a page comes back empty or with a size not divisible by 10. While set, reaching the
     * bottom starts no load, until pull-to-refresh clears it.
     */
    private boolean allLoaded = false;

    private RecyclerView recyclerView;

    private OpportunityAdapter2 adapter = null;
    /**
     * The same list instance is handed to the adapter, so adding or clearing here and then calling
     * notifyDataSetChanged is what changes the rows on screen.
     */
    private List<OpportunityItem> items;

    public NetworkRequests apiClient;
    private NetworkChecker connectionHelper;

    private ProgressBar progressBar;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;

    private SharedPreferences appPrefs, userPrefs;
    private String locale = "";

    private Thread loadThread;
    /**
     * Serves both as the HTTP timeout passed to postData and as the length of the countdown
     * thread's loop.
     */
    private int timeoutMillis = 2 * 60 * 1000;
    /**
     * Set by timeoutHandler and cleared when a new countdown starts. While true, a late onSuccess
     * is ignored and onFailure leaves the countdown flags alone.
     */
    private boolean timedOut = false;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. The countdown thread's message is therefore handled there, and the
     * view calls below do not run on the countdown thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message m)
        {
            // Clears both flags so a later scroll or refresh can start a fresh load and countdown
            // after the dialog.
            timedOut = true;
            requestRunning = false;
            loading = false;
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            showTimeoutDialog();
        }
    };

    /**
     * Stops the scroll listener from firing a second load while one is pending. It is cleared on
     * success, on a parse error, on failure and on timeout.
     */
    private boolean loading = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        connectionHelper = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();

        // Gives loadThread a value before any request, so the interrupt calls in loadOpportunities
        // and onDestroy never see null.
        createTimeoutThread();

        getActivity().setTitle(getString(R.string.my_opportunities));

        // set up the RecyclerView
        items = new ArrayList<>();

        adapter = new OpportunityAdapter2(getActivity(), items);
        // recyclerView and refreshLayout are assigned only in onCreateView, so it must have run
        // before this method.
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

        // Resetting the paging state makes the next response clear the list and reload it from the
        // first page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshLayout.setRefreshing(true);
                startId = 0;
                allLoaded = false;
                loadOpportunities();
            }
        });

        // DETECT RECYCLER REACHING BOTTOM
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // canScrollVertically(1) is false once the list cannot move further down. The two
                // flags block a load after the last page or while a request is still in flight.
                if (!recyclerView.canScrollVertically(1) && !allLoaded && loading==false)
                {
                    // Set here before the call as well, because onScrolled runs again on each
                    // scroll change and could otherwise queue duplicate loads.
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);

                    loadOpportunities();
                }

                super.onScrolled(recyclerView, dx, dy);
            }

        });

        // HANDLE CLICK ON RECYCLER VIEW ITEM
        recyclerView.setNestedScrollingEnabled(true);
        setupItemClick(recyclerView, R.layout.recycler_view_opportunity_item);

        // AUTO PULL TO REFRESH
        refreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The post queues the first load on the view's message queue, so it runs after
                // onActivityCreated has returned.
                refreshLayout.setRefreshing(true);
                loadOpportunities();
            }
        });
    }

    /**
     * The position passed to the listener indexes items directly, which matches the rows because
     * the adapter shares that list.
     */
    private void setupItemClick(RecyclerView recyclerView, int layoutResId)
    {
        ItemClickSupport.attach(recyclerView, layoutResId).setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v)
            {
                int opportunityIdToOpen = items.get(position).getId();

                openDetails(opportunityIdToOpen, position);
            }
        });
    }

    /**
     * Runs before onActivityCreated, so the preferences, locale and views assigned here are ready
     * when that method and loadOpportunities use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");

        // SET APPLICATION LANGUAGE
        final Configuration configuration = new Configuration();

        // Only "fr" and "en" change the resources' configuration. Any other stored value,
        // including the "" default, leaves the language as it is.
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

        View rootView = inflater.inflate(R.layout.fragment_my_opportunities, container, false);

        emptyView = rootView.findViewById(R.id.opportunity_empty_view);

        recyclerView = rootView.findViewById(R.id.opportunity_recycler_view);
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length5),1));
        progressBar = rootView.findViewById(R.id.more_opportunity_loading);

        refreshLayout = rootView.findViewById(R.id.refresh_opportunity_list);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Only a pending request has a live countdown. Setting cancelled lets its loop finish
        // without sleeping and keeps it from posting the timeout message after the fragment is
        // gone.
        if(requestRunning == true)
        {
            loadThread.interrupt();

            requestRunning = false;
            cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * True from startTimeoutTimer until a response, a failure, a timeout or onDestroy. While true,
     * a further load does not start a second countdown.
     */
    private boolean requestRunning = false;
    /**
     * Volatile because the countdown thread reads it while the main thread writes it in the
     * callbacks and onDestroy.
     */
    private volatile boolean cancelled = false;

    /**
     * A Thread can be started only once, so each countdown gets a new one from
     * createTimeoutThread. If one is already running, for example a refresh during a scroll load,
     * the new request shares it and no second countdown begins.
     */
    private void startTimeoutTimer()
    {
        if (requestRunning == false)
        {
            createTimeoutThread();
            // Cleared before start. Otherwise the new thread would see the previous request's
            // cancellation and end at once without ever timing out.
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
                // With timeoutMillis at 120000, this is 6000 iterations. Once
                // cancelled is true, the remaining iterations skip the sleep, so the loop runs out
                // quickly. An interrupt alone does not end the loop.
                int count = (timeoutMillis/20);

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

                // cancelled is set either by a response or by onDestroy. The timeout message is
                // sent only when neither has happened.
                if(!cancelled)
                {
                    // Sending the message hands the timeout work to timeoutHandler, whose
                    // handleMessage touches views.
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Builds the POST parameters from preferences and the current paging state, starts the
     * countdown, then sends the request. The callbacks update items, paging and the loading flags.
     */
    public void loadOpportunities()
    {
        loading = true;

        RequestParams params = new RequestParams();
        // The endpoint is stored in appPrefs under a key taken from a string resource, and falls
        // back to "" when absent.
        String URL = appPrefs.getString(getString(R.string.access_my_opportunities_), "");

        // user_id falls back to 0 when no id is stored.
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
                // A response that arrives after the timeout dialog is dropped; timeoutHandler has
                // already reset loading and the refresh indicator.
                if(timedOut==true)
                    return;

                // The interrupt wakes the countdown from its current sleep, and cancelled makes
                // the remaining iterations skip sleeping, so the thread ends without posting.
                loadThread.interrupt();

                requestRunning  = false;
                cancelled = true;

                // When the dashboard's currentScreen is no longer "my_opportunities", the response
                // is discarded before any list or view is touched.
                if(!DashboardActivity.currentScreen.equals("my_opportunities"))
                {
                    return;
                }

                // A start_id of 0 means a first page or a refresh, so the old rows are replaced
                // and the list scrolls to the top instead of appending.
                if(startId==0)
                {
                    recyclerView.smoothScrollToPosition(0);
                    items.clear();
                }

                try
                {
                    for (int i = 0; i < response.length(); i++)
                    {

                        // Each element needs all eight keys. A missing one makes getInt or
                        // getString throw JSONException, which ends the loop and leaves the rows
                        // parsed before it in items.
                        JSONObject job = response.getJSONObject(i);

                            int id = job.getInt("id");
                            String name = job.getString("name");
                            String type = job.getString("type");
                            String text = job.getString("description");
                            String map_icon = job.getString("map_icon");
                            String imageLink = job.getString("main_media");
                            String videoThumb = job.getString("video_thumbnail");
                            String hasBeenSeen = job.getString("already_seen");

                            OpportunityItem item = new OpportunityItem(id, type, name, text, imageLink,videoThumb,  map_icon, hasBeenSeen);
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
                    // The adapter is still notified, so any rows added before the failing element
                    // appear.
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                // Paging is decided from the raw response size, even after a parse error. A page
                // of 10 moves startId from 0 to 10 for the next scroll, while a page of 7 or 0
                // sets allLoaded.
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
                // After a timeout, timeoutHandler has already reset the countdown flags, so only a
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
                // The fragment may be detached by the time the failure arrives, and the Toast
                // needs the Activity as its context.
                if(getActivity() == null)
                {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                // Failures with a JSON body, or with none, are routed into the String overload,
                // with null passed when there is no body.
                onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), error);
            }
        });
    }

    /**
     * Starts the details screen with the item's id and list position as extras, using request code
     * 0.
     */
    public void openDetails(int opportunityIdToOpen, int positionToReturn)
    {
        Intent i = new Intent(getActivity(),OpportunityDetails.class);
        i.putExtra("id",opportunityIdToOpen);
        i.putExtra("position", positionToReturn);

        startActivityForResult(i, 0);
    }

    public void showTimeoutDialog()
    {
        // The timeout message can be handled after the fragment is detached, in which case no
        // dialog is shown.
        if(getActivity() == null)
        {
            return;
        }
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        // Not cancelable, so the back key does not close it; the positive button's listener is the
        // way it is dismissed.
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
