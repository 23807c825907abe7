/*
 * Shows a paged list of the user's subscribers and opens a message screen for the one tapped.
 * loadSubscribers asks the server for a page starting at startIndex, appends the parsed rows to
 * the subscribers list behind the adapter, then either moves startIndex on by 10 or sets
 * allLoaded, depending on the page size. Loads start once after layout, on pull to refresh after
 * the list is cleared, and when the list is scrolled to its bottom; loadingMore and watchRunning
 * keep these from overlapping. Each request runs a watch thread that posts a timeout dialog after
 * 120 seconds without a response, and the callbacks and onDestroy stop it.
 */
package belvitra.localizer.activities;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.SubscriberAdapter;

import models.Subscriber;

public class SubscribersActivity extends AppCompatActivity
{
    private Toolbar toolbar;

    private RecyclerView recyclerView;

    /**
     * The same list object is handed to the adapter, so it is only changed in place (add, clear)
     * and followed by notifyDataSetChanged.
     */
    private List<Subscriber> subscribers;

    /**
     * Sent as start_id; grows by 10 after each full page and goes back to 0 on refresh.
     */
    private int startIndex = 0;

    /**
     * Once set, scrolling to the bottom loads nothing more until a refresh clears it.
     */
    private boolean allLoaded = false;

    private ProgressBar moreProgressBar;

    private SwipeRefreshLayout swipeRefreshLayout;

    private SubscriberAdapter adapter = null;

    private String locale = "";

    public NetworkRequests client;

    private SharedPreferences appPreferences;

    private SharedPreferences userPreferences;

    private NetworkChecker checker;

    private Thread thread;

    private int waitMilliSeconds = 120000;

    private boolean alreadyResponded = false;

    private boolean watchRunning = false;

    /**
     * Volatile because the watch thread reads it while the main thread writes it; once it is true
     * the loop stops sleeping and no timeout message is sent.
     */
    private volatile boolean responseReceived = false;

    /**
     * Runs on the main thread and skips the dialog when the activity is finishing, since a dialog
     * cannot be shown for a closing window.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message message)
        {
            alreadyResponded = true;

            watchRunning = false;

            if(!isFinishing())
            {
                showDialog();
            }
        }
    };

    /**
     * Builds a new Thread each time because a Java Thread can be started only once; when a watch
     * is already running the new request shares that timer.
     */
    private void startWatchThread()
    {
        if(!watchRunning)
        {
            createWatchThread();

            thread.start();

            watchRunning = true;

            alreadyResponded = false;

            responseReceived = false;
        }
    }

    /**
     * True from the moment a load is asked for until its response or failure arrives; the scroll
     * listener and the first post check it so a load starts only when none is pending.
     */
    private boolean loadingMore = false;

    /**
     * Callers set loadingMore, and show the bottom spinner or refresh spinner, before calling; the
     * response, failure and offline paths clear them again.
     */
    public void loadSubscribers()
    {
        if(checker.isConnected())
        {
            RequestParams params = new RequestParams();

            params.put("user_id", userPreferences.getInt("user_id", 0));

            params.put("locale", locale);

            params.put("start_id", startIndex);

            if(checker.isConnected())
            {
                String url = appPreferences.getString(getString(R.string.get_all_subscriber_), "");

                startWatchThread();

                NetworkRequests.getJson(120000, url, params, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onFailure(int code, Header[] headers, String responseString, Throwable throwable)
                    {
                        // This stops the watch, and clears loadingMore, moreProgressBar and the
                        // refresh spinner.
                        responseReceived = true;

                        watchRunning = false;

                        thread.interrupt();

                        loadingMore = false;

                        moreProgressBar.setVisibility(View.GONE);

                        swipeRefreshLayout.setRefreshing(false);

                        Toast.makeText(SubscribersActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        // Failures that carry a JSON body, object or array, go to the string
                        // overload so every failure gets the same cleanup.
                        onFailure(code, headers, (String) null, throwable);
                    }

                    @Override
                    public void onFailure(int code, Header[] headers, Throwable throwable, JSONArray errorResponse)
                    {
                        onFailure(code, headers, (String) null, throwable);
                    }

                    @Override
                    public void onSuccess(int code, Header[] headers, JSONArray response)
                    {
                        // A response that comes after the timeout dialog is dropped; otherwise the
                        // watch is stopped first, and nothing is updated on a finishing screen.
                        if(alreadyResponded)
                        {
                            return;
                        }

                        thread.interrupt();

                        watchRunning = false;

                        responseReceived = true;

                        if(isFinishing())
                        {
                            return;
                        }

                        try
                        {
                            for(int i = 0; i < response.length(); i++)
                            {
                                JSONObject json = response.getJSONObject(i);

                                // A row missing any of these keys throws and jumps to the catch,
                                // and the rows parsed before it stay in the list.
                                int id = json.getInt("id_subscriber");

                                String identity = json.getString("identity");

                                String avatar = json.getString("avatar");

                                String photo = json.getString("photo");

                                // The display name sits under a key built from the locale, for
                                // example "_en" for English.
                                String username = json.getString("_" + locale);

                                // A non-blank avatar takes the place of identity, so the
                                // Subscriber gets the avatar when there is one and the identity
                                // otherwise.
                                if( ! avatar.trim().equals(""))
                                {
                                    identity = avatar;
                                }

                                Subscriber subscriber = new Subscriber(id, identity, username, photo);

                                subscribers.add(subscriber);
                            }

                            adapter.notifyDataSetChanged();

                            moreProgressBar.setVisibility(View.GONE);

                            loadingMore = false;

                            swipeRefreshLayout.setRefreshing(false);
                        }

                        catch (JSONException e)
                        {
                            // On a parse error the rows added so far are still shown and the
                            // loading state is cleared.
                            adapter.notifyDataSetChanged();

                            moreProgressBar.setVisibility(View.GONE);

                            loadingMore = false;

                            swipeRefreshLayout.setRefreshing(false);
                        }

                        // A full page of 10 means more may follow
                        if(response.length() == 0)
                        {
                           allLoaded = true;
                        }

                        else if(response.length() > 0)
                        {
                            // For example, 10 rows move startIndex from 0 to 10, while 7 rows or 0
                            // rows set allLoaded and end paging.
                            if(response.length() % 10 == 0)
                            {
                                startIndex += 10;
                            }

                            else
                            {
                                allLoaded = true;
                            }
                        }
                    }
                });
            }
        }

        else
        {
            // Offline, the loading state is cleared at once so a later scroll or refresh can try
            // again, and the timeout dialog is shown.
            loadingMore = false;

            moreProgressBar.setVisibility(View.GONE);

            swipeRefreshLayout.setRefreshing(false);

            showDialog();
        }
    }

    /**
     * Inflates the timeout layout into a full-width, non-cancelable dialog that only its positive
     * button closes.
     */
    public void showDialog()
    {
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);

        dialog.setContentView(view);

        dialog.setCancelable(false);

        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        dialog.show();

        positiveButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The locale is applied before setContentView so that the layout and every getString call
        // use that language's resources; only "en" and "fr" change it.
        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");

        Configuration configuration = new Configuration();

        switch(locale)
        {
            case "en":

                configuration.locale = Locale.ENGLISH;

                getResources().updateConfiguration(configuration, null);

                break;

            case "fr":

                configuration.locale = Locale.FRENCH;

                getResources().updateConfiguration(configuration, null);
        }

        setContentView(R.layout.activity_subscribers);

        recyclerView = findViewById(R.id.subscriber_recycler_view);

        recyclerView.addItemDecoration(new GridSpacingDecoration(this.getResources().getDimensionPixelSize(R.dimen.length2), 1));

        moreProgressBar = findViewById(R.id.more_subscriber_loading);

        swipeRefreshLayout = findViewById(R.id.refresh_subscribers_list);

        checker = new NetworkChecker(this);

        client = new NetworkRequests();

        // Gives thread a value from the start, because onDestroy interrupts it unconditionally
        // even if no load ever started.
        createWatchThread();

        setTitle(getString(R.string.all_subscribers));

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        subscribers = new ArrayList<>();

        // The adapter keeps this list, which is why later loads only add to it or clear it.
        adapter = new SubscriberAdapter(this, subscribers);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorGreen), getResources().getColor(R.color.colorBlue),
                getResources().getColor(R.color.colorRed), getResources().getColor(R.color.colorRedVin), getResources().getColor(R.color.colorYellow));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Refresh clears the list and reloads from the first page. A load already in
                // flight is left to finish and turn the spinner off.
                if(watchRunning)
                {
                    return;
                }

                // Marks a load as pending so the scroll listener does not start a second one while
                // the refresh runs.
                loadingMore = true;

                startIndex = 0;

                allLoaded = false;

                subscribers.clear();

                adapter.notifyDataSetChanged();

                swipeRefreshLayout.setRefreshing(true);

                loadSubscribers();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // canScrollVertically(1) is false once the list cannot scroll further down, that
                // is, the user has reached the last row.
                if(!SubscribersActivity.this.recyclerView.canScrollVertically(1))
                {
                    if(!allLoaded)
                    {
                        if(!loadingMore)
                        {
                            loadingMore = true;

                            moreProgressBar.setVisibility(View.VISIBLE);

                            loadSubscribers();
                        }
                    }
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });

        recyclerView.setNestedScrollingEnabled(true);

        ItemClickSupport.attach(recyclerView, R.layout.recycler_view_subscriber_item).setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View view)
            {
                // The position indexes subscribers directly, since the adapter shows that same
                // list in order.
                int id = subscribers.get(position).getId();

                String avatar = subscribers.get(position).getAvatar();

                String photo = subscribers.get(position).getPhotoName();

                // The tapped subscriber's id, photo and avatar go to the message screen as extras.
                Intent intent = new Intent(SubscribersActivity.this, MessagesActivity.class);

                intent.putExtra("contact_id", id);

                intent.putExtra("contact_photo", photo);

                intent.putExtra("contact_avatar", avatar);

                startActivity(intent);
            }
        });

        // Posting waits until the layout is attached, so the refresh spinner can show during the
        // first load; the loadingMore check skips it if a load has already begun.
        swipeRefreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(loadingMore)
                {
                    return;
                }

                loadingMore = true;

                swipeRefreshLayout.setRefreshing(true);

                loadSubscribers();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:

                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // Set before the interrupt so the watch loop stops sleeping and sends no message; removing
        // the handler's messages also drops a timeout already queued, so no dialog appears after
        // the screen is destroyed.
        responseReceived = true;

        thread.interrupt();

        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    // Shows the timeout dialog unless a response arrives first
    public void createWatchThread()
    {
        // Only builds the thread; startWatchThread starts it. An interrupt ends only the current
        // sleep, but once responseReceived is true the loop stops sleeping and finishes at once.
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // With waitMilliSeconds at 120000, this is 6,000 iterations. At 20 ms each,
                // the dialog comes after 120 seconds without a response.
                int timedOutTime = waitMilliSeconds / 20;

                for(int i = 0; i < timedOutTime; i++)
                {
                    if( ! responseReceived)
                    {
                        try
                        {
                            Thread.sleep(20);
                        }

                        catch (InterruptedException e)
                        {
                        }
                    }
                }

                if( ! responseReceived)
                {
                    Message message = new Message();

                    handler.sendMessage(message);
                }
            }
        });
    }
}
