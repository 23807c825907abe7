/*
 * Shows a paged, pull-to-refresh list of notes fetched from a server for the user id stored in
 * preferences, and opens a details screen when a row is tapped. onCreateView applies the saved
 * locale and finds the views. onActivityCreated then wires the adapter, swipe refresh,
 * bottom-of-list paging and row clicks, and posts the first load. loadNotes posts user id, locale
 * and start_id, and starts a background countdown thread. Whichever ends first, the response
 * callback or the countdown's handler, clears the running and loading flags and stops the
 * spinners. startId and reachedEnd drive paging, loading blocks overlapping loads, and running,
 * stopped and timedOut keep the countdown and the callbacks in step.
 */
package app.account;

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
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;
import belvitra.localizer.activities.OpportunityDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNotesFragment extends Fragment
{
    /**
     * App-wide preferences that supply the saved locale and the request target string; set in
     * onCreateView.
     */
    private SharedPreferences            appPrefs;
    /**
     * Supplies the user_id sent with each request, which is 0 when none is stored.
     */
    private SharedPreferences           userPrefs;
    private NetworkChecker        networkChecker;
    private RecyclerView                  recyclerView;
    private TextView                          emptyView;
    private ProgressBar                    progressBar;
    private SwipeRefreshLayout             swipeRefresh;
    /**
     * Offset sent as start_id. At 0 the next successful response replaces the list instead of
     * appending, and each full page of 10 advances it by 10.
     */
    private int                                 startId = 0;
    /**
     * Once set, reaching the bottom no longer loads; only swipe refresh clears it.
     */
    private boolean                        reachedEnd = false;
    /**
     * Backing list handed to the adapter and indexed by the click handler; created in
     * onActivityCreated.
     */
    private List<OpportunityItem>               notes;
    private OpportunityAdapter2               adapter = null;
    /**
     * Saved locale code: "en" or "fr" also switch the resources in onCreateView, and any value is
     * sent with requests.
     */
    private String locale = "";

    // Thread to newtork timeout...
    private Thread timeoutThread;
    // Timeout duration
    private int timeoutMillis = 120000;
    // Set once the timeout has fired
    private boolean timedOut = false;
    // Shows the timeout dialog on the UI thread
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs on the Looper of the thread that built the fragment. Setting timedOut makes a
            // late onSuccess return early and keeps onFailure from touching the countdown thread.
            timedOut = true;
            running  = false;
            loading = false;
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            showTimeoutDialog();
        }
    };

    public NetworkRequests       api;
    /**
     * True from the start of a load until a callback or the countdown ends it; the scroll listener
     * will not start another load while it is set.
     */
    private boolean          loading = false;
    /**
     * True while a countdown thread is live; startTimeout only starts a new one when it is false.
     */
    private boolean          running = false;
    // Check if thread has been stopped...
    private volatile boolean          stopped = false;

    private void startTimeout()
    {
        // A load started while a countdown is live shares that countdown instead of starting a
        // second one.
        if (!running)
        {
            // A Thread can be started only once, so a fresh one is built for each countdown.
            createTimeoutThread();
            // Must be cleared before start, or the new thread would skip every sleep and end
            // without firing.
            stopped  = false;
            timeoutThread.start();
            running  = true;
            timedOut = false;
        }
    }

    private void setItemClick(RecyclerView rv, int viewId)
    {
        ItemClickSupport.attach(rv, viewId).setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v)
            {
                // The position indexes notes directly; the adapter was built over the same list,
                // so the tapped row and the item match.
                int noteId = notes.get(position).getId();
                openDetails(noteId, position);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Stop a running timeout
        if (running)
        {
            // interrupt wakes the sleeping thread. With stopped set, the remaining passes skip
            // their sleeps and no message is sent, so no dialog appears for a destroyed fragment.
            timeoutThread.interrupt();
            running = false;
            stopped = true;
        }
        super.onDestroy();
    }

    public void createTimeoutThread()
    {
        // Timeout system
        timeoutThread = new Thread(new Runnable()
        {
            public void run()
            {
                // Waiting time
                int maxTime = timeoutMillis / 20;

                // 120000 / 20 gives 6000 passes of 20 ms, about two minutes. Once stopped is set,
                // the remaining passes do nothing and the loop ends almost at once.
                for (int i=0; i < maxTime; i ++)
                    if (!stopped)
                    {
                        try
                        {
                            Thread.sleep(20);
                        }
                        catch (InterruptedException ee)
                        {
                            // Interrupted when the timeout is stopped
                        }
                    }

                // Show the timeout dialog on the UI thread
                if (!stopped)
                {
                    // handleMessage ignores the message contents, so an empty Message is enough.
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }

        });
    }

    public void loadNotes()
    {
        loading = true;
        final RequestParams params = new RequestParams();
        // Request target read from app preferences under the key named by the access_my_notes_
        // string resource; empty if never saved.
        final String noteAccess = appPrefs.getString(getString(R.string.access_my_notes_), "");
        params.put("user_id", userPrefs.getInt("user_id", 0));
        // We send locale to get good language...
        params.put("locale", locale);
        params.put("start_id", startId);

        // The countdown starts just before the request is sent.
        startTimeout();

        NetworkRequests.postData(120000, noteAccess, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t)
            {
                // If the countdown already fired, its handler has reset this state; otherwise the
                // countdown is stopped here.
                if (!timedOut)
                {
                    timeoutThread.interrupt();
                    running = false;
                    stopped = true;
                }
                progressBar.setVisibility(View.GONE);
                loading = false;
                swipeRefresh.setRefreshing(false);
                // The fragment may be detached by the time this runs, and the toast needs an
                // activity.
                if (getActivity() == null)
                {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse)
            {
                // Sends JSON error bodies through the string overload so both failure forms share
                // one cleanup path; a null body stays null.
                onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), t);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray resArray)
            {
                // Ignore the response once the timeout has fired
                if (timedOut)
                    return;

                // If everything is OK, we stop timeout thread
                timeoutThread.interrupt();
                running = false;
                stopped = true;

                // When the dashboard is on another screen, this returns before the list, the
                // loading flag or the spinners are touched.
                if (!DashboardActivity.currentScreen.equals("my_notes"))
                    return;

                // A start_id of 0 comes from the first load or a swipe refresh, so the old rows
                // are replaced, not appended.
                if (startId == 0)
                {
                    // First page: reset the list
                    recyclerView.smoothScrollToPosition(0);
                    notes.clear();
                }

                try
                {
                    for (int i=0; i < resArray.length(); i ++)
                    {
                        // getInt and getString throw if a key is missing or has the wrong type.
                        // Rows added before that stay in notes, and the catch below shows them and
                        // stops the spinners.
                        JSONObject obj = resArray.getJSONObject(i);
                        int    id            = obj.getInt("id");
                        String name          = obj.getString("name");
                        String type          = obj.getString("type");
                        String description   = obj.getString("description");
                        String mainMedia     = obj.getString("main_media");
                        String videoThumb    = obj.getString("video_thumbnail");;
                        String mapIcon       = obj.getString("map_icon");;
                        String alreadySeen   = obj.getString("already_seen");

                        // The constructor takes type before name, unlike the order the fields are
                        // read in.
                        OpportunityItem opportunityItem = new OpportunityItem(
                                id,
                                type,
                                name,
                                description,
                                mainMedia,
                                videoThumb,
                                mapIcon,
                                alreadySeen
                        );

                        notes.add(opportunityItem);
                    }

                    // Full rebind, since rows may have been both cleared and appended in this
                    // pass.
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    swipeRefresh.setRefreshing(false);

                    // The empty view depends on the adapter's count after this page, not on this
                    // page's size alone.
                    if (adapter.getItemCount() == 0)
                        emptyView.setVisibility(View.VISIBLE);
                    else
                        emptyView.setVisibility(View.GONE);
                }
                catch (JSONException e)
                {
                    // Rows parsed before the failure are still bound and shown.
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                // Runs even after a parse error and uses the raw array length. For example, 10
                // rows move startId from 0 to 10 and the next scroll asks for start_id 10; 7 rows
                // or 0 rows set reachedEnd; 20 rows still add only 10.
                if (resArray.length() == 0)
                    reachedEnd = true;
                else
                {
                    if (resArray.length() > 0)
                        if (resArray.length() % 10 == 0)
                            startId += 10;
                        else
                            reachedEnd = true;
                }
            }
        });
    }

    public void openDetails(int id, int position)
    {
        // Passes the note id and its list position to the details screen, started with request
        // code 0.
        Intent openDetails = new Intent(getActivity(), OpportunityDetails.class);
        openDetails.putExtra("id", id);
        openDetails.putExtra("position", position);
        startActivityForResult(openDetails, 0);
    }

    public void showTimeoutDialog()
    {
        if (getActivity() == null)
        {
            return;
        }
        LayoutInflater factory = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog hosts the view.
        final View deleteDialogView = factory.inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = deleteDialogView.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(deleteDialogView);
        // Back and outside taps cannot close it; only the button dismisses it.
        dialog.setCancelable(false);
        // Set after setContentView so the sheet spans the full width and wraps its height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View deleteDialogView)
            {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Is Internet available
        networkChecker = new NetworkChecker(getActivity());
        api = new NetworkRequests();

        // Thread to do some task with timeout...
        createTimeoutThread();

        // Update current activity title
        getActivity().setTitle(getString(R.string.my_notes));

        // Create the list that will fill the list view
        notes = new ArrayList<>();

        // The adapter shares notes, so list edits followed by notifyDataSetChanged update the
        // screen.
        adapter = new OpportunityAdapter2(getActivity(), notes);
        // Set the layout manager of the list
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Customize some colors...
        swipeRefresh.setColorSchemeColors
        (
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorGreen),
                getResources().getColor(R.color.colorBlue),
                getResources().getColor(R.color.colorRed),
                getResources().getColor(R.color.colorRedVin),
                getResources().getColor(R.color.colorYellow)
        );

        // Reload the list on swipe to refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                swipeRefresh.setRefreshing(true);
                // Resetting paging makes onSuccess replace the list and lets scrolling load pages
                // again.
                startId = 0;
                reachedEnd = false;
                loadNotes();
            }
        });

        // Detect if user reach end of activity to load another list data...
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // canScrollVertically(1) is false when no more content lies below.
                if
                (
                        // If user reach sreen bottom
                        !recyclerView.canScrollVertically(1) &&
                                // If no more data is available on server
                                !reachedEnd &&
                                // If app is not already loading
                                !loading
                )
                {
                    // Set before the call, as well as inside loadNotes, so scroll events during
                    // this load cannot start a duplicate.
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    loadNotes();
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Should activity nested scrolling be enabled
        recyclerView.setNestedScrollingEnabled(true);

        // Item clicks are bound through ItemClickSupport using the row layout id.
        setItemClick(recyclerView, R.layout.recycler_view_opportunity_item);

        // Posted so the first load and its spinner start after the refresh layout is attached.
        swipeRefresh.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Load notes from server
                swipeRefresh.setRefreshing(true);
                loadNotes();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // onCreateView runs before onActivityCreated, so the preferences and views set here are
        // ready there.
        appPrefs =  getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs =  getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // App locale
        locale = appPrefs.getString("locale", "");

        // Change language of fragment
        Configuration conf =  new Configuration();
        // Only "en" and "fr" change the resources; any other value, including the empty default,
        // leaves them as they are.
        switch (locale)
        {
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
        }

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_my_opportunities, container, false);
        // View to show when the list is empty...
        emptyView = view.findViewById(R.id.opportunity_empty_view);
        // View to show the list
        recyclerView = view.findViewById(R.id.opportunity_recycler_view);
        // Spacing between items
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length5),1));
        // Progress bar shown while more data is loaded from server...
        progressBar = view.findViewById(R.id.more_opportunity_loading);
        // Swipt to refresh list if new data...
        swipeRefresh = view.findViewById(R.id.refresh_opportunity_list);

        return view;
    }
}
