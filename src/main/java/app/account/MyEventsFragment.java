/*
 * Shows a paged, pull-to-refresh list of the user's events fetched from a URL kept in shared
 * preferences, with a watchdog thread that gives up on a request after two minutes. onCreateView
 * reads the preferences, applies the saved locale and binds the views; onActivityCreated builds
 * the adapter, wires the refresh, scroll-to-bottom and item-click handlers, then posts the first
 * loadEvents. Each loadEvents posts user_id, locale and start_id, starts the watchdog through
 * startTimeout, and its response handler appends parsed EventItem rows or shows an error. The
 * flags requesting, cancelled and timedOut are shared by the callbacks, onPause and the watchdog
 * so that a response after a timeout is dropped and a finished or paused request stops the dialog.
 */
package app.account;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;
import belvitra.localizer.activities.EventDetails;

import app.adapters.EventAdapter;
import models.EventItem;
import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEventsFragment extends Fragment {

    private NetworkChecker uiHelper;
    public NetworkRequests apiClient;
    private RecyclerView recyclerView;
    private SharedPreferences appPrefs;
    private SharedPreferences userPrefs;
    private TextView emptyView;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout refreshLayout;
    private List<EventItem> events;
    /**
     * Offset sent as start_id; 0 means the first page, which makes onSuccess clear the list first.
     * It grows in steps of 10.
     */
    private int startId = 0;
    /**
     * Set when a page is empty or has a row count not divisible by 10; blocks further scroll loads
     * until a refresh clears it.
     */
    private boolean endReached = false;
    private EventAdapter adapter = null;
    private String locale = "";
    /**
     * With 20 ms steps, 120000 gives 6000 watchdog iterations.
     */
    private int timeoutMillis = 120000;
    /**
     * Set by the handler when the watchdog fires; onSuccess then discards any late response.
     */
    private boolean timedOut = false;
    private Thread timeoutThread;
    /**
     * Created without an explicit Looper, so handleMessage runs on the thread that constructed the
     * fragment; it clears both in-flight flags, hides both progress indicators and shows the
     * dialog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            requesting = false;
            loading = false;
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            showTimeoutDialog();
        }
    };

    public MyEventsFragment() {

    }

    /**
     * True from the start of loadEvents until a response, failure or timeout; keeps the scroll
     * listener from firing overlapping page requests.
     */
    private boolean loading = false;
    /**
     * True while a watchdog runs; startTimeout starts a new one only when false.
     */
    private boolean requesting = false;
    /**
     * Volatile because the watchdog thread polls it while the callbacks and onPause write it from
     * another thread.
     */
    private volatile boolean cancelled = false;


    /**
     * A call during an in-flight request reuses the running watchdog. A fresh Thread is needed
     * because a started Thread cannot restart, and cancelled is reset before start so the new
     * thread does not exit at once on the previous request's value.
     */
    private void startTimeout() {
        if (!requesting) {
            createTimeoutThread();
            cancelled = false;
            timeoutThread.start();
            requesting = true;
            timedOut = false;
        }
    }

    /**
     * Splits "date time" text on a space, then on "-" and ":"; the end_date_undefinite sentinel is
     * returned as is. A month field of "05" selects months[4]. Locales other than fr and en yield
     * "".
     */
    private String formatDate(String datetime){
        if(!datetime.equals("end_date_undefinite")){
            String[] elements = datetime.split(" ");
            String[] date_elements = elements[0].split("-");
            String[] time_elements = elements[1].split(":");
            String[] months = getResources().getStringArray(R.array.months);
            String formatted_date = "";
            if(locale.equals("fr")){
                formatted_date = date_elements[2]+"\n"+months[Integer.parseInt(date_elements[1])-1]+"  "+getString(R.string.at_for_time)+" "+time_elements[0]+":"+time_elements[1];
            }
            if(locale.equals("en")){
                int hour = Integer.parseInt(time_elements[0]);
                // Hour 18 with minutes 30 gives "6:30 pm", hour 12 stays "12:30 pm", hour 09 keeps
                // its text as "09:30 am", and hour 00 gives "00:30 am".
                String am_pm=hour>=12 ? (hour>12 ? hour-12 : hour)+":"+time_elements[1]+" pm" : time_elements[0]+":"+time_elements[1]+" am";
                formatted_date = months[Integer.parseInt(date_elements[1])-1]+"\n"+date_elements[2]+"  "+getString(R.string.at_for_time)+" "+am_pm;
            }
            return formatted_date;
        }else {
            return "end_date_undefinite";
        }

    }

    private void setItemClickListener(RecyclerView recyclerView, int viewResourceId){
        ItemClickSupport.attach(recyclerView, viewResourceId).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // The position indexes events directly, so the list order must match the adapter's
                // rows.
                final int event_id = events.get(position).getId();
                openEventDetails(event_id, position);
            }
        });
    }

    @Override
    public void onPause() {
        // With cancelled true the watchdog sends no timeout message; requesting false lets the
        // next load start a new watchdog.
        if(requesting){
            timeoutThread.interrupt();
            requesting = false;
            cancelled = true;
        }
        super.onPause();
    }



    // Waits in 20 ms steps and reports a timeout unless the request was cancelled first
    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 120000 / 20 = 6000 steps.
                int iterations = timeoutMillis/20;
                for (int i = 0; i < iterations; i++) {
                    if(!cancelled){
                        // Interrupts are swallowed, so interrupt only cuts the current sleep
                        // short; with cancelled true the rest of the loop runs without sleeping
                        // and the thread ends soon.
                        try {
                            Thread.sleep(20);
                        }
                        catch(InterruptedException ex){
                        }
                    }
                }

                // onSuccess, onFailure and onPause set cancelled, so any one suppresses the
                // timeout message.
                if(!cancelled){
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Only loading is set here; callers show the refresh spinner or the bottom bar. Both the HTTP
     * request and the watchdog use 120000 ms.
     */
    public void loadEvents() {
        loading = true;
        RequestParams params = new RequestParams();
        // The endpoint is read from app preferences under a string-resource key, "" if absent.
        String url = appPrefs.getString(getString(R.string.access_my_events_), "");
        params.put("user_id", userPrefs.getInt("user_id",0));
        params.put("locale", locale);
        params.put("start_id", startId);

        startTimeout();
        NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Stops the watchdog whether or not it has already fired, then resets the loading
                // UI.
                timeoutThread.interrupt();
                requesting = false;
                cancelled = true;
                loading = false;
                loadingBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                // The fragment may be detached by now, and the toast needs a Context.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // JSON error bodies go through the string overload so both failure paths share one
                // reset.
                onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A response after the timeout dialog is ignored and the list stays unchanged.
                if(timedOut){
                    return;
                }else{
                    timeoutThread.interrupt();
                    requesting = false;
                    cancelled = true;
                }

                // The response is dropped if the dashboard has moved to another screen.
                if(!DashboardActivity.currentScreen.equals("my_events")){
                    return;
                }
                // startId 0 comes from the first load or a refresh, so this page replaces the
                // list.
                if(startId == 0){
                    recyclerView.smoothScrollToPosition(0);
                    events.clear();
                }
                try {
                    for (int i=0; i<response.length(); i++){
                        JSONObject eventObject = response.getJSONObject(i);
                        int id = eventObject.getInt("id");
                        String name = eventObject.getString("name");
                        String type = eventObject.getString("type");
                        String mainMedia = eventObject.getString("main_media");
                        String videoThumbnail = eventObject.getString("video_thumbnail");
                        String startDate = eventObject.getString("start_date");
                        String alreadySeen = eventObject.getString("already_seen");
                        EventItem event = new EventItem(id, formatDate(startDate), type, name, mainMedia, videoThumbnail, alreadySeen);
                        events.add(event);
                    }
                    adapter.notifyDataSetChanged();
                    loadingBar.setVisibility(View.GONE);
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    // Depends on the whole list, so an empty later page keeps existing rows
                    // visible.
                    if(adapter.getItemCount() == 0){
                        emptyView.setVisibility(View.VISIBLE);
                    }else {
                        emptyView.setVisibility(View.GONE);
                    }
                }catch(JSONException e){
                    // Rows parsed before the bad entry remain and are shown.
                    adapter.notifyDataSetChanged();
                    loadingBar.setVisibility(View.GONE);
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                // Runs after the try, so paging advances even after a parse error. Example: 10
                // rows move startId from 0 to 10; 7 or 0 rows set endReached.
                if(response.length()==0){
                    endReached = true;
                    return;
                }
                if(response.length()>0){
                    if(response.length()%10==0){
                        startId += 10;
                    }else{
                        endReached = true;
                    }
                }
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        uiHelper = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();
        createTimeoutThread();
        getActivity().setTitle(getString(R.string.my_events));

        events = new ArrayList<>();
        adapter = new EventAdapter(getActivity(), events);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        refreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorGreen),
                getResources().getColor(R.color.colorBlue),
                getResources().getColor(R.color.colorRed),
                getResources().getColor(R.color.colorRedVin),
                getResources().getColor(R.color.colorYellow)
        );
        // Resetting startId and endReached makes the next onSuccess clear the list and refill it
        // from the first page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startId = 0;
                endReached = false;
                refreshLayout.setRefreshing(true);
                loadEvents();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // canScrollVertically(1) is false at the bottom, and also when the content is
                // shorter than the list. A page is requested only if more pages remain and none is
                // loading.
                if (!recyclerView.canScrollVertically(1)) { //1 for down
                    if (!endReached) {
                        if(!loading) {
                            loading = true;
                            loadingBar.setVisibility(View.VISIBLE);
                            loadEvents();
                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        recyclerView.setNestedScrollingEnabled(true);

        int recyclerViewItemId = R.layout.recycler_view_event_item;
        setItemClickListener(recyclerView, recyclerViewItemId);

        // Posted so it runs after the layout is attached, letting the spinner appear for the first
        // page.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadEvents();
            }
        });

    }

    /**
     * Passes the event id and list position as extras, with request code 0.
     */
    public void openEventDetails(int event_id, int position){
        Intent intent = new Intent(getActivity(), EventDetails.class);
        intent.putExtra("id", event_id);
        intent.putExtra("position", position);
        startActivityForResult(intent, 0);
    }

    public void showTimeoutDialog(){
        if (getActivity() == null) {
            return;
        }
        final View sheetView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positive_button = sheetView.findViewById(R.id.positive_button);
        final Dialog timeoutDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(sheetView);
        // Not cancelable, so only the button dismisses it.
        timeoutDialog.setCancelable(false);
        timeoutDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeoutDialog.show();

        positive_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                timeoutDialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        appPrefs = getActivity().getSharedPreferences("app_informations", getActivity().MODE_PRIVATE);
        // userPrefs supplies the user_id sent with each request, 0 if absent.
        userPrefs = getActivity().getSharedPreferences("user_informations", getActivity().MODE_PRIVATE);
        // Only "fr" and "en" change the resource configuration; other values, including the empty
        // default, leave it unchanged.
        locale = appPrefs.getString("locale", "");
        Configuration conf = new Configuration();
        // Updating Configuration
        switch(locale){
            case "fr": conf.locale = Locale.FRENCH; getResources().updateConfiguration(conf, null); break;
            case "en": conf.locale = Locale.ENGLISH; getResources().updateConfiguration(conf, null); break;
        }

        View view = inflater.inflate(R.layout.fragment_my_events, container, false);

        emptyView = view.findViewById(R.id.event_empty_view);
        recyclerView = view.findViewById(R.id.event_recycler_view);
        // Spacing taken from a dimension resource, with a column count of 1.
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2), 1));
        loadingBar = view.findViewById(R.id.more_event_loading);

        refreshLayout = view.findViewById(R.id.refresh_event_list);
        return view;
    }

}
