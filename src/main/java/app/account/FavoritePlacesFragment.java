/*
 * Shows the favorite places of the user whose id is stored in preferences, as a vertical list
 * loaded page by page from an endpoint URL kept in shared preferences. onCreateView reads both
 * preference files, applies the stored locale and binds the views. onActivityCreated then wires
 * the adapter, pull-to-refresh, end-of-list paging and item clicks, and posts the first loadPlaces
 * call. Each loadPlaces sends user_id, locale and start_id and arms a background timer thread. The
 * response callbacks or finishLoading stop that timer through the shared running and paused flags;
 * if the timer runs out, timeoutHandler shows a dialog on the UI thread.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.PlaceAdapter2;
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
import models.PlaceItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritePlacesFragment extends Fragment {


    private TextView emptyView;
    public NetworkRequests apiClient;
    private  Thread timeoutThread;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private NetworkChecker helper;
    /**
     * Filled by onSuccess and read by the click listener to turn a clicked position into a place
     * id; each change is followed by notifyDataSetChanged.
     */
    private List<PlaceItem> items;
    /**
     * Offset sent as start_id. A value of 0 marks a first page, which replaces the rows on
     * success; each full page of 10 moves it up by 10.
     */
    private int  startId=0;
    /**
     * Set when a page comes back short, which stops scroll-triggered loads until a pull-to-refresh
     * clears it.
     */
    private boolean endReached=false;
    private PlaceAdapter2 adapter=null;
    private String locale="";

    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences userPrefs, appPrefs;
    /**
     * The timer sleeps in 20 ms steps, so 120000 gives 6000 steps, about 120 s.
     */
    private int timeoutMillis=120000;
    /**
     * Set by the handler when the timer expires; onSuccess ignores responses while it is true, and
     * only startTimeout arming a new timer clears it.
     */
    private boolean timedOut=false;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread creating
     * the fragment and handleMessage can update views; the timer thread only sends it an empty
     * message.
     */
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Clearing running and loadingMore lets the next refresh or scroll start a new request
            // and a new timer.
            timedOut=true;
            running=false;
            loadingMore=false;
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            showTimeoutDialog();
        }
    };
    /**
     * volatile because the timer thread reads paused while the UI thread writes it; loadingMore
     * keeps scroll loads from overlapping, and running keeps the timer count at one.
     */
    private volatile boolean loadingMore=false,running=false,paused=false;
    private void startTimeout(){
        // A load started while a timer is already running reuses that timer, so the deadline still
        // counts from the earlier request.
        if(!running) {
            // A Thread can be started only once, so every arm builds a fresh one.
            createTimeoutThread();
            paused=false;
            timeoutThread.start();
            running = true;
            timedOut = false;
        }
    }
    private void setupItemClicks(RecyclerView recyclerView, int position){

        // When an item is clicked, the details screen of that place is opened
        ItemClickSupport.attach(recyclerView, position)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // Looks up the clicked row in items to pass its id and position on to the
                        // details screen.
                        int id = items.get(position).getId();
                        openPlaceDetails(id,position);
                    }
                });

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        helper=new NetworkChecker(getActivity());
        apiClient=new NetworkRequests();
        // Created here so that finishLoading, which interrupts timeoutThread without checking, has
        // a thread to act on before any timer has been armed.
        createTimeoutThread();
        getActivity().setTitle(getString(R.string.my_favorites_locations));


        // Create adapter
        items=new ArrayList<>();
        adapter=new PlaceAdapter2(getActivity(), items);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);


        //Add refresh color
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),getResources().getColor(R.color.colorGreen),getResources().getColor(R.color.colorBlue),getResources().getColor(R.color.colorRed),getResources().getColor(R.color.colorRedVin),getResources().getColor(R.color.colorYellow));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
               // Setting startId to 0 makes the next successful response clear the list and scroll
               // to the top; clearing endReached turns paging back on.
               refreshLayout.setRefreshing(true);
                startId=0;
                endReached=false;
                loadPlaces();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // canScrollVertically(1) is false once the list is at its bottom. The loadingMore
                // and endReached checks allow one page request at a time and none after the last
                // page.
                if (!recyclerView.canScrollVertically(1) && !endReached && !loadingMore) {




                    loadingMore=true;
                    // Shows the footer spinner; finishLoading, the success path or the timeout
                    // handler hides it again.
                    loadingBar.setVisibility(View.VISIBLE);
                    loadPlaces();

                }


                super.onScrolled(rv, dx, dy);
            }
        });
        recyclerView.setNestedScrollingEnabled(true);
        setupItemClicks(recyclerView,  R.layout.recycler_view_place_item);
        // Posted to the view's queue, so the first load and its spinner start after this method
        // returns and the layout is attached.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {

                refreshLayout.setRefreshing(true);

                loadPlaces();

            }
        });


    }

    @Override
    public void onDestroy() {

        // Stops a live timer so it cannot post a timeout once the fragment is gone; paused makes
        // the loop skip its remaining sleeps and send nothing.
        if(running){
            timeoutThread.interrupt();
            running=false;
            paused=true;

        }

        super.onDestroy();
    }

    public void createTimeoutThread(){
        timeoutThread=new Thread(new Runnable() {
            public void run(){
                // The 20 ms slices keep paused checked often. An interrupt is swallowed here and
                // the loop carries on, but once paused is true the remaining iterations skip the
                // sleep and finish quickly.
                for(int i=0;i< timeoutMillis/20;i++) {
                    if(!paused) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }

                    }
                }
                // Only a run that was not paused reaches the handler; a timer stopped by a
                // response, a failure or onDestroy ends without a message.
                if(!paused) {
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }
    /**
     * Shared stop for the failure and parse-error paths. It halts the timer, clears the loading
     * flags and hides both spinners.
     */
    private void finishLoading(){
        timeoutThread.interrupt();
        running=false;
        paused=true;
        loadingBar.setVisibility(View.GONE);
        loadingMore=false;
        refreshLayout.setRefreshing(false);
    }
    public void loadPlaces(){
        // Set here as well so that a refresh or the first load also blocks scroll-triggered loads
        // until this request ends.
        loadingMore=true;
        RequestParams params=new RequestParams();
        // The endpoint comes from app preferences under a key held in a string resource.
        String url=appPrefs.getString(getString(R.string.access_favorites_locations_),"");
        int user_id=userPrefs.getInt("user_id",0);
        params.put("user_id",user_id);
        params.put("locale",locale);
        params.put("start_id",startId);
        // Armed before the request goes out, so the timer covers the whole round trip.
        startTimeout();
        NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,String response,Throwable throwable) {

                // Both failure overloads show the same error toast and reset state through
                // finishLoading.
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                finishLoading();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                finishLoading();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                // A response that arrives after the timeout dialog is dropped, and the list stays
                // as it was.
                if (timedOut){
                    return;
                }
                else{
                    timeoutThread.interrupt();
                    running=false;
                    paused=true;
                }
                // The rows are discarded when the dashboard's current screen is no longer this
                // one.
                if (!DashboardActivity.currentScreen.equals("my_favorites_places")){
                    return;
                }


                // startId 0 means a first load or a refresh, so old rows are replaced rather than
                // appended.
                if(startId==0){
                    //Scroll back to top and clear place list
                    recyclerView.smoothScrollToPosition(0);
                    items.clear();
                }

                try{
                    // Every element needs all eight keys. getInt or getString throws JSONException
                    // on a missing key, which ends the loop and keeps the rows already added.
                    for(int i=0; i<response.length();i++){
                        JSONObject obj = response.getJSONObject(i);
                        int id =obj.getInt("id");
                        String  name=obj.getString("name");
                        String type= obj.getString("type");
                        String description= obj.getString("description");
                        String mainMedia=obj.getString("main_media");
                        String videoThumbnail=obj.getString("video_thumbnail");
                        String mapIcon=obj.getString("map_icon");
                        String alreadySeen=obj.getString("already_seen");

                        PlaceItem item= new PlaceItem(id,type,name,description,mainMedia,videoThumbnail,mapIcon,alreadySeen);
                        items.add(item);
                    }

                    adapter.notifyDataSetChanged();
                    loadingBar.setVisibility(View.GONE);
                    loadingMore=false;
                    refreshLayout.setRefreshing(false);

                    // Tests the adapter's total after this page, so the empty view shows only when
                    // the whole list has no rows.
                    if(adapter.getItemCount()==0){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else{
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // Shows the rows added before the bad element and resets the loading state.
                    adapter.notifyDataSetChanged();
                    finishLoading();
                }
                // A length divisible by 10 counts as a full page and moves startId along (0, then
                // 10, then 20). Any other length, such as 0 or 7, marks the end. This also runs
                // after a parse error.
                if(response.length()==0){
                    endReached=true;
                }
                else if(response.length()>0){
                    if(response.length()%10== 0){
                        startId+=10;
                    }
                    else{
                        endReached=true;
                    }
                }






            }

        });

    }

    /**
     * Opens LocationDetails with the place id and its list position as extras, under request code
     * 0.
     */
    public void openPlaceDetails(int id,int position){
        Intent intent=new Intent(getActivity(), LocationDetails.class);
        intent.putExtra("id",id);
        intent.putExtra("position",position);
        startActivityForResult(intent,0);
    }



    public void showTimeoutDialog(){
        // The handler can fire after the fragment has left its activity. Without an activity there
        // is no context for a dialog, so none is shown.
        if(getActivity()==null){
            return;
        }
        View vg= getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog,null);
        TextView button= vg.findViewById(R.id.positive_button);

        final Dialog mBottomSheetDialog = new Dialog (getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView (vg); // your custom view.
        // Not cancelable, so back or an outside tap does not close it; only the button wired below
        // dismisses it.
        mBottomSheetDialog.setCancelable (false);
        mBottomSheetDialog.getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show ();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // loadPlaces later takes the URL from appPrefs and user_id from userPrefs, defaulting to
        // 0.
        appPrefs=getActivity().getSharedPreferences("app_informations",Context.MODE_PRIVATE);

        userPrefs=getActivity().getSharedPreferences("user_informations",Context.MODE_PRIVATE);

        locale=appPrefs.getString("locale","");
        Configuration conf=new Configuration();
        // Only "en" and "fr" change the resource configuration; any other stored value leaves it
        // as it is, and the raw string is still sent as the locale parameter.
        switch(locale){
            case "en":
                conf.locale= Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;
            case "fr":
                conf.locale= Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
        }


        View view=inflater.inflate(R.layout.fragment_my_locations,container,false);
        emptyView=view.findViewById(R.id.place_empty_view);

        recyclerView=view.findViewById(R.id.place_recycler_view);

        // Spacing for a single column, which matches the LinearLayoutManager set in
        // onActivityCreated.
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2),1));


        loadingBar=view.findViewById(R.id.more_place_loading);
        refreshLayout=view.findViewById(R.id.refresh_place_list);


        return view;
    }

}
