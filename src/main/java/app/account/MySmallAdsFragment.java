/*
 * Shows the current user's own small ads in a paged, pull-to-refresh list and answers broadcast
 * requests to delete, comment on or report an ad. onCreateView reads the two preference stores,
 * applies the saved locale and finds the views; onActivityCreated then wires the adapter, scroll
 * paging and refresh, registers the receiver and posts the first loadAds. Each request calls
 * startTimer, which runs a background countdown thread; a response interrupts it and sets
 * timerCancelled, otherwise the thread messages timeoutHandler, which resets the loading UI and
 * shows the timeout dialog. The refresh listener, the scroll listener, the delete path and
 * loadAds' success handler all share pageOffset, reachedEnd and loading.
 */
package app.account;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.TalvaTecListAdapter;
import app.util.AppConfig;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.SignalizeActivity;
import belvitra.localizer.fragments.fragments_small_ad.TalvaTecCommentsActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import models.SmallAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySmallAdsFragment extends Fragment {
    private List<SmallAd> ads;
    public NetworkRequests apiClient;
    /**
     * Sent as start_id. It is reset to 0 on refresh or after a delete, and raised by 10 after each
     * response whose length is a multiple of 10.
     */
    private int pageOffset = 0;
    /**
     * Set once a page comes back empty or with a count that is not a multiple of 10. The scroll
     * listener then stops loading until a refresh clears it.
     */
    private boolean reachedEnd = false;
    private TalvaTecListAdapter adapter = null;
    private String locale = "";
    /**
     * The countdown thread sleeps in 20 ms steps, so 120000 gives 6000 steps, about two minutes.
     */
    private int timeoutMillis = 120000;
    /**
     * Set by the timeout handler so that a success arriving after the timeout dialog is ignored in
     * loadAds; startTimer clears it for the next request.
     */
    private boolean responseReceived = false;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the fragment, so the
     * timer thread's message is handled there and can touch views.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Marks the request as answered so a late success is dropped, and clears the timer and
            // loading flags so the next startTimer and scroll-triggered load can proceed.
            responseReceived = true;
            timerRunning = false;
            loading = false;
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            showTimeoutDialog();
        }
    };

    /**
     * A Thread can only be started once, so createTimer builds a fresh one before every countdown.
     */
    private Thread loaderThread;
    private NetworkChecker networkChecker;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private TextView emptyView;
    private SharedPreferences appPrefs;
    private SharedPreferences userPrefs;
    /**
     * Guards the scroll listener against starting a second load while one is in flight; loadAds
     * sets it and its callbacks clear it.
     */
    private boolean loading = false;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Dispatches on the intent action: delete asks for confirmation and calls the server, comment
     * opens public comments or offers a choice, signalize opens the report screen.
     */
    private BroadcastReceiver adDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent receivedIntent) {
            // With no context there is nothing to show dialogs or start activities from.
            if (context == null) {
                return;
            }
            if (receivedIntent.getAction().equals("ad_deleted")) { // s-a primit cererea de stergere a unui anunt.
                // Acts only when AppConfig.currentAddress, set in onActivityCreated, names this
                // fragment's activity.
                if (!AppConfig.currentAddress
                        .equals(getActivity().getLocalClassName())) {
                    return;
                }

                // Confirmation sheet; nothing is sent until the positive button is pressed.
                View view = getLayoutInflater().inflate(
                        R.layout.delete_small_ad_dialog, null);
                TextView dialogPositiveButton = view
                        .findViewById(R.id.positive_button);
                TextView dialogNegativeButton = view
                        .findViewById(R.id.negative_button);

                final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                dialog.setContentView(view);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.show();

                dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RequestParams params = new RequestParams();
                        // getInt falls back to 0 when no user id is stored, and the ad id likewise
                        // defaults to 0 when the intent lacks it.
                        params.put("user_id", userPrefs.getInt("user_id", 0));
                        params.put("id", receivedIntent.getIntExtra("id", 0));

                        // When offline, the confirmation stays open and the timeout dialog is
                        // shown instead of sending the request.
                        if (networkChecker.isConnected()) {
                            dialog.dismiss();
                            View view = getLayoutInflater().inflate(
                                    R.layout.progress_dialog, null);
                            // Neither a back press nor a touch outside closes this dialog, so it
                            // stays up until a callback dismisses it.
                            final Dialog progressDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                            progressDialog.setContentView(view);
                            progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // If a countdown is already running, startTimer does nothing and the
                            // existing one keeps counting for this request too.
                            startTimer();

                            // The delete URL comes from the app preferences under the
                            // delete_small_ad_ string key, or is empty when absent. The first
                            // argument, 500000, is handed to putData as its timeout.
                            NetworkRequests.putData(500000, appPrefs.getString(getString(R.string.delete_small_ad_), ""), params, new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                                    // Interrupt cuts the current sleep short; timerCancelled makes
                                    // the remaining loop steps skip sleeping and stops the timeout
                                    // message.
                                    loaderThread.interrupt();
                                    timerRunning = false;
                                    timerCancelled = true;
                                    progressDialog.dismiss();
                                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                                    // A JSON error body is turned into text and routed to the
                                    // string overload, so both failure forms share one path.
                                    onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), error);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                    // stop the timeout timer
                                    loaderThread.interrupt();
                                    timerRunning = false;
                                    timerCancelled = true;
                                    // Once DashboardActivity.currentScreen is no longer
                                    // my_small_ads, the result is not acted on.
                                    if (!DashboardActivity.currentScreen.equals("my_small_ads")) {
                                        return;
                                    }
                                    String messageType = "";
                                    try {
                                        // The first array element's message field decides the
                                        // outcome; only success and failed are handled.
                                        messageType = response.getJSONObject(0).getString("message");
                                        if (messageType.equals("success")) {
                                            progressDialog.dismiss();
                                            Toast.makeText(getActivity(), getString(R.string.ad_deleted), Toast.LENGTH_SHORT).show();
                                            // Posted to the refresh layout so the spinner shows;
                                            // resetting pageOffset to 0 makes loadAds clear and
                                            // rebuild the list from the first page.
                                            refreshLayout.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    refreshLayout.setRefreshing(true);
                                                    pageOffset = 0;
                                                    reachedEnd = false;
                                                    loadAds();
                                                }
                                            });
                                        } else if (messageType.equals("failed")) {
                                            progressDialog.dismiss();
                                            Toast.makeText(getActivity(), getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {

                            // Reached only when there is no connection.
                            showTimeoutDialog();
                        }
                    }
                });

                dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else if (receivedIntent.getAction().equals("comment_ad")) { // s-a primit cererea de comentare a unui anunt.
                if (!AppConfig.currentAddress
                        .equals(getActivity().getLocalClassName())) {
                    return;
                }

                // Authors go straight to the public comment thread, because a private discussion
                // with oneself is not offered.
                if (receivedIntent.getIntExtra("author_id", 0) == userPrefs.getInt(
                        "user_id", 0)) { // daca userul curent este autorul anuntului, lansam activitatea de discutii publice
                    Intent intent = new Intent(getActivity(),
                            TalvaTecCommentsActivity.class);
                    intent.putExtra("author_id",
                            receivedIntent.getIntExtra("author_id", 0));
                    intent.putExtra("id", receivedIntent.getIntExtra("id", 0));
                    intent.putExtra("description",
                            receivedIntent.getStringExtra("description"));
                    startActivity(intent);
                } else {

                    // anunt al altui utilizator: alegere intre comentariu public si discutie privata.
                    View view = getLayoutInflater().inflate(
                            R.layout.dialog_comment, null);
                    // Sheet offering a public comment or a private discussion for another user's
                    // ad.
                    TextView dialogPublicComment = view
                            .findViewById(R.id.public_comment);
                    TextView dialogPrivateDiscussion = view
                            .findViewById(R.id.private_discussion);

                    final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                    dialog.setContentView(view);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.show();

                    dialogPublicComment
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getActivity(),
                                            TalvaTecCommentsActivity.class);
                                    intent.putExtra("author_id",
                                            receivedIntent.getIntExtra("author_id", 0));
                                    intent.putExtra("id",
                                            receivedIntent.getIntExtra("id", 0));
                                    intent.putExtra("description",
                                            receivedIntent.getStringExtra("description"));
                                    startActivity(intent);
                                }
                            });

                    // The private discussion uses the contact extras carried by the broadcast, not
                    // the ad fields.
                    dialogPrivateDiscussion
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getActivity(),
                                            MessagesActivity.class);
                                    intent.putExtra("contact_id",
                                            receivedIntent.getIntExtra("contact_id", 0));
                                    intent.putExtra("contact_photo",
                                            receivedIntent.getStringExtra("contact_photo"));
                                    intent.putExtra("contact_avatar",
                                            receivedIntent.getStringExtra("contact_avatar"));
                                    startActivity(intent);
                                }
                            });
                }
            } else if (receivedIntent.getAction().equals("signalize_ad")) { // s-a primit cerere de signalize a unui anunt
                // Unlike the other branches, this one tests for a match rather than returning
                // early on a mismatch; the effect is the same.
                if (AppConfig.currentAddress
                        .equals(getActivity().getLocalClassName())) {
                    Intent intent = new Intent(getActivity(),
                            SignalizeActivity.class);
                    intent.putExtra("id", receivedIntent.getIntExtra("id", 0));
                    intent.putExtra("category_of_element", "small_ad");
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Touched only on the main thread; prevents a second countdown thread while one is running.
     */
    private boolean timerRunning = false;
    /**
     * Volatile because the timer thread reads it in its loop while main-thread callbacks write it.
     */
    private volatile boolean timerCancelled = false;
    /**
     * Builds a new thread, clears responseReceived and timerCancelled, then starts it. The order
     * matters: a thread started before the clear would see a stale cancel flag.
     */
    private void startTimer() {
        if (timerRunning == false) {
            createTimer();
            responseReceived = false;
            timerCancelled = false;
            loaderThread.start();
            timerRunning = true;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before teardown and stops a running countdown so no timeout dialog is raised
        // for a destroyed fragment.
        getActivity().unregisterReceiver(adDeletedReceiver);
        if (timerRunning == true) {
            loaderThread.interrupt();
            timerRunning = false;
            timerCancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        networkChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();

        // Gives loaderThread a value before the first startTimer, so an interrupt from a callback
        // never meets null.
        createTimer();

        getActivity().setTitle(getString(R.string.my_small_ads));
        ads = new ArrayList<>();

        // The adapter holds the same list object, so clearing and adding to ads and then calling
        // notifyDataSetChanged updates what is shown.
        adapter = new TalvaTecListAdapter(getActivity(), this.ads);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        refreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorGreen),
                getResources().getColor(R.color.colorBlue),
                getResources().getColor(R.color.colorRed),
                getResources().getColor(R.color.colorRedVin),
                getResources().getColor(R.color.colorYellow));
        // Resets paging and loads from the first page, which clears the list in the success
        // handler.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                pageOffset = 0;
                reachedEnd = false;
                loadAds();
            }
        });

        // incarcare de anunturi suplimentare la capatul listei
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false at the bottom, and also when the whole list fits
                // on screen. In that case a short list still triggers the next page until
                // reachedEnd is set.
                if (!recyclerView.canScrollVertically(1)) {
                    // trebuie incarcate reclamele
                    if (!reachedEnd && loading == false) {
                        loading = true;
                        loadingBar.setVisibility(View.VISIBLE);
                        loadAds();
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        recyclerView.setNestedScrollingEnabled(true);

        // Posting lets the layout finish first, so the refresh spinner is visible during the first
        // load.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadAds();
            }
        });

        // Must be set before the receiver can fire, because each branch compares against it.
        AppConfig.currentAddress = getActivity().getLocalClassName();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ad_deleted");
        intentFilter.addAction("ad_edited");
        intentFilter.addAction("comment_ad");
        intentFilter.addAction("signalize_ad"); // s-a primit cerere de signalize a unui anunt
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(getActivity(), adDeletedReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // timeout timer: unless cancelled, shows the timeout dialog after timeoutMillis
    public void createTimer() {
        // Loops timeoutMillis / 20 times, for example 120000 / 20 = 6000 steps, sleeping 20 ms per
        // step only while not cancelled. An interrupt ends just the current sleep, and the loop
        // carries on without sleeping once timerCancelled is set.
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int internalCount = timeoutMillis / 20;
                for (int iter = 0; iter < internalCount; iter++) {
                    if (timerCancelled == false) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }

                // Checked again after the loop so a cancel during the last step still suppresses
                // the timeout.
                if (timerCancelled == false) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }


    /**
     * Requests one page of the user's ads, starting at pageOffset, in the saved locale. The
     * success handler either replaces or extends the list and then updates the paging state.
     */
    public void loadAds() {

        // evitam sa se faca mai multe cereri in acelasi timp
        loading = true;

        RequestParams params = new RequestParams();
        final String accessUrl = appPrefs.getString(getString(R.string.access_my_small_ads_), "");

        params.put("user_id", userPrefs.getInt("user_id", 0));
        params.put("locale", locale);
        params.put("start_id", pageOffset);

        // Must come before the request so that a fast callback finds a started thread to
        // interrupt.
        startTimer();

        // The list URL is read from app preferences; the 120000 passed here matches timeoutMillis.
        NetworkRequests.postData(120000, accessUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                // Resets every loading indicator so refresh and scroll paging can retry.
                loaderThread.interrupt();
                timerRunning = false;
                timerCancelled = true;
                loading = false;
                loadingBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // True only when the timeout already fired for this request.
                if (responseReceived) {
                    return;
                }

                // stop the timeout timer
                loaderThread.interrupt();
                timerRunning = false;
                timerCancelled = true;
                if (!DashboardActivity.currentScreen.equals("my_small_ads")) {
                    return;
                }
                // Offset 0 means a fresh load, so the old items are dropped and the view returns
                // to the top before new items are added.
                if (pageOffset == 0) {
                    recyclerView.scrollToPosition(0);
                    ads.clear();
                }
                try {
                    // A missing field throws JSONException and jumps to the catch. Items already
                    // parsed remain in ads, but notifyDataSetChanged and the empty-view update are
                    // skipped.
                    for (int contor = 0; contor < response.length(); contor++) {
                        JSONObject mAdd = response.getJSONObject(contor);
                        int id = mAdd.getInt("id");
                        int author_id = mAdd.getInt("author_id");
                        String author_photo = mAdd.getString("author_photo");
                        String author_name = mAdd.getString("author_name");
                        String type = mAdd.getString("type");
                        String description = mAdd.getString("description");
                        String image = mAdd.getString("image");
                        String video_thumbnail = mAdd.getString("video_thumbnail");
                        String telephone = mAdd.getString("telephone");
                        String subscribed = mAdd.getString("subscribed");
                        String already_seen = mAdd.getString("already_seen");

                        SmallAd itemData = new SmallAd(id, author_id, author_photo, author_name, type, description, telephone, image, video_thumbnail, subscribed, already_seen);
                        ads.add(itemData);
                    }
                    adapter.notifyDataSetChanged();
                    loadingBar.setVisibility(View.GONE);
                    loading = false;
                    refreshLayout.setRefreshing(false);

                    // Counts the adapter's items after the update, so on a later page it reflects
                    // the whole list, not just this response.
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    loadingBar.setVisibility(View.GONE);
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                // Runs even after a parse error. For example, 10 items move pageOffset from 0 to
                // 10, 7 items set reachedEnd, and 20 items still add only 10.
                if (response.length() == 0) {
                    reachedEnd = true;
                } else {
                    if (response.length() > 0) {
                        if (response.length() % 10 == 0) {
                            pageOffset += 10;
                        } else {
                            reachedEnd = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Can run from the timer handler after the fragment has detached, hence the null activity
     * check.
     */
    public void showTimeoutDialog() {
        if (getActivity() == null) {
            return;
        }
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.timeout_dialog, null);
        TextView dialogPositiveButton = view
                .findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        // Not cancelable, so only the positive button closes it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both stores are private to the app. The locale and URLs come from app_informations, and
        // user_id comes from user_informations.
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");

        Configuration cfg = new Configuration();
        // Only fr and en change the configuration; any other value, including an empty one, leaves
        // the resources as they are.
        switch (locale) {
            case "fr":
                cfg.locale = Locale.FRENCH;
                getResources().updateConfiguration(cfg, null);
                break;

            case "en":
                cfg.locale = Locale.ENGLISH;
                getResources().updateConfiguration(cfg, null);
                break;
        }

        // The views found here are used in onActivityCreated, which runs after onCreateView
        // returns.
        View view = inflater.inflate(R.layout.fragment_my_small_ads, container, false);

        emptyView = view.findViewById(R.id.small_ad_empty_view);
        recyclerView = view.findViewById(R.id.small_ad_recycler_view);
        loadingBar = view.findViewById(R.id.more_small_ad_loading);
        refreshLayout = view.findViewById(R.id.refresh_small_ad_list);

        return view;
    }
}
