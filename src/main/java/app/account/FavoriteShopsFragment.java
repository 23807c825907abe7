/*
 * Shows the favorite online shops of the user whose id is stored in preferences, in a two-column
 * grid loaded page by page from an endpoint URL kept in shared preferences. onCreateView reads
 * both preference files, applies the stored locale and binds the views. onActivityCreated then
 * wires the adapter, pull-to-refresh, end-of-list paging and item clicks, and posts the first
 * loadShops call. Each loadShops sends user_id, locale and start_id and arms a timer thread. The
 * response callbacks stop that timer through the shared running and paused flags; if it expires,
 * timeoutHandler shows a dialog on the UI thread.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.ShopItemAdapter;
import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;
import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;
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

public class FavoriteShopsFragment extends Fragment {


    private TextView emptyView;
    public NetworkRequests apiClient;
    private  Thread timeoutThread;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private NetworkChecker helper;
    /**
     * Filled by onSuccess and read by the click listener to turn a clicked grid position into a
     * shop id.
     */
    private List<OnlineShopItem> items;
    /**
     * Offset sent as start_id. A value of 0 means a first page that replaces the rows; each full
     * page of 10 moves it up by 10.
     */
    private int  startId=0;
    /**
     * Set by a short page; it stops scroll-triggered loads until a pull-to-refresh clears it.
     */
    private boolean endReached=false;
    private ShopItemAdapter adapter=null;
    private String locale="";

    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences userPrefs, appPrefs;
    /**
     * Counted in 20 ms sleeps, so 120000 gives 6000 steps, about 120 s.
     */
    private int timeoutMillis=120000;
    /**
     * Raised by the handler on expiry; while it is true onSuccess ignores responses, and only
     * startTimeout arming a new timer clears it.
     */
    private boolean timedOut=false;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread creating
     * the fragment and can touch views; the timer thread only sends an empty message.
     */
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Clearing running and loadingMore lets a later refresh or scroll start a new request
            // and timer.
            timedOut=true;
            running=false;
            loadingMore=false;
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            showTimeoutDialog();
        }
    };
    private boolean loadingMore=false;
    /**
     * Request code used when opening OnlineShopDetails.
     */
    private final int requestCode=212;
    /**
     * volatile because paused is read by the timer thread while the UI thread writes it.
     */
    private volatile boolean running=false,paused=false;
    private void startTimeout(){
        // Only one timer runs at a time; a load started while it runs keeps the earlier deadline.
        if(!running) {
            // A Thread can be started only once, so each arm builds a new one.
            createTimeoutThread();
            paused=false;
            timeoutThread.start();
            running = true;
            timedOut = false;
        }
    }
    private void setupItemClicks(RecyclerView recyclerView, int position){

        // When an item is clicked, the details screen of that shop is opened
        ItemClickSupport.attach(recyclerView, position)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // Maps the clicked position to the shop in items and opens its details.
                        int id = items.get(position).getId();
                        openShopDetails(id,position);
                    }
                });

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        helper=new NetworkChecker(getActivity());
        apiClient=new NetworkRequests();
        // Built here so the unconditional interrupt calls in the response callbacks always find a
        // thread.
        createTimeoutThread();
        getActivity().setTitle(getString(R.string.my_favorites_online_shop));


        // Create adapter
        items=new ArrayList<>();
        adapter=new ShopItemAdapter(getActivity(), items);
        // Two columns, which matches the column count given to the spacing decoration in
        // onCreateView.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);



        //Add refresh color
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),getResources().getColor(R.color.colorGreen),getResources().getColor(R.color.colorBlue),getResources().getColor(R.color.colorRed),getResources().getColor(R.color.colorRedVin),getResources().getColor(R.color.colorYellow));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Setting startId to 0 makes the next success clear the grid and scroll to the
                // top; clearing endReached turns paging back on.
                refreshLayout.setRefreshing(true);
                startId=0;
                endReached=false;
                loadShops();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // canScrollVertically(1) turns false at the bottom. The flags keep requests to one
                // at a time and stop them after the last page.
                if (!recyclerView.canScrollVertically(1) && !endReached && !loadingMore) {




                    loadingMore=true;
                    loadingBar.setVisibility(View.VISIBLE);
                    loadShops();

                }


                super.onScrolled(rv, dx, dy);
            }
        });
        recyclerView.setNestedScrollingEnabled(true);
        setupItemClicks(recyclerView,  R.layout.grid_viewlist_online_shop_item);
        // Posted to the view's queue, so the first load and its spinner start after this method
        // returns and the layout is attached.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {

                refreshLayout.setRefreshing(true);

                loadShops();

            }
        });


    }

    @Override
    public void onDestroy() {

        // Halts a live timer so that nothing is posted after the fragment is destroyed.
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
                // 20 ms slices keep paused checked often; here an interrupt ends the thread at
                // once without a message.
                for(int i=0;i< timeoutMillis/20;i++) {
                    if(!paused) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            return;
                        }

                    }
                }
                // A timer stopped by a response or by onDestroy must not raise the timeout dialog.
                if(!paused) {
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }
    public void loadShops(){
        // Also set for a refresh or the first load, so scrolling cannot start a second request
        // meanwhile.
        loadingMore=true;
        RequestParams params=new RequestParams();
        // The endpoint comes from app preferences under a key held in a string resource; user_id
        // defaults to 0.
        String url=appPrefs.getString(getString(R.string.access_my_favorites_online_shops_),"");
        int user_id=userPrefs.getInt("user_id",0);
        params.put("user_id",user_id);
        params.put("locale",locale);
        params.put("start_id",startId);
        // Armed before the request goes out, so it covers the whole round trip.
        startTimeout();
        NetworkRequests.postData(120000, url, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,String response,Throwable throwable) {

                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                // Stops the timer and resets every loading flag and spinner, so a new refresh or
                // scroll can start.
                timeoutThread.interrupt();
                running=false;
                paused=true;
                loadingMore=false;
                loadingBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Turns the JSON failure into the string overload, passing null when there is no
                // error body, so both failures share one reset path.
                onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                // A response that arrives after the timeout dialog is dropped, and the grid stays
                // unchanged.
                if (timedOut){
                    return;
                }
                else{
                    timeoutThread.interrupt();
                    running=false;
                    paused=true;
                }
                // The rows are discarded when the dashboard's current screen string is no longer
                // this one.
                if (!DashboardActivity.currentScreen.equals("my_favories_onlie_shops")){
                    return;
                }

                // startId 0 means a first load or a refresh, so rows are replaced rather than
                // appended.
                if(startId==0){
                    //Scroll back to top and clear online shop list
                    recyclerView.smoothScrollToPosition(0);
                    items.clear();
                }

                try{
                    // Each element needs id, type, name, main_media and already_seen; a missing
                    // key throws JSONException and ends the loop with the rows added so far.
                    for(int i=0; i<response.length();i++){
                        JSONObject obj = response.getJSONObject(i);
                        int id =obj.getInt("id");
                        String type=obj.getString("type");
                        String  name=obj.getString("name");
                        String mainMedia=obj.getString("main_media");
                        String alreadySeen= obj.getString("already_seen");

                        OnlineShopItem item= new OnlineShopItem(id,type,name,mainMedia,alreadySeen);
                        items.add(item);
                    }

                    adapter.notifyDataSetChanged();
                    loadingBar.setVisibility(View.GONE);
                    loadingMore=false;
                    refreshLayout.setRefreshing(false);

                    // Checks the total after this page, so the empty view shows only when the grid
                    // has no rows at all.
                    if(adapter.getItemCount()==0){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else{
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                }
                // A length divisible by 10 counts as a full page and moves startId along (0, 10,
                // 20); any other length, such as 0 or 7, ends paging.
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
     * Opens OnlineShopDetails with the shop id, its position and two empty message extras, under
     * requestCode.
     */
    public void openShopDetails(int id,int position){
        Intent intent=new Intent(getActivity(), OnlineShopDetails.class);
        intent.putExtra("id",id);
        intent.putExtra("position",position);
        intent.putExtra("message_for_user","");
        intent.putExtra("suggestion_for_user","");
        startActivityForResult(intent,requestCode);
    }



    public void showTimeoutDialog(){
        // The timer's message can arrive after the fragment has left its activity; with no
        // activity there is no context, so no dialog is shown.
        if(getActivity()==null){
            return;
        }
        View vg= getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog,null);
        TextView button= vg.findViewById(R.id.positive_button);

        final Dialog mBottomSheetDialog = new Dialog (getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView (vg); // your custom view.
        // Not cancelable, so only the button below closes it.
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
        appPrefs=getActivity().getSharedPreferences("app_informations",Context.MODE_PRIVATE);
        userPrefs=getActivity().getSharedPreferences("user_informations",Context.MODE_PRIVATE);
        // The stored locale drives both the resource configuration and the locale request
        // parameter.
        locale=appPrefs.getString("locale","");
        Configuration conf=new Configuration();
        // Only "en" and "fr" update the configuration; any other value leaves it as it is.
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



        View view=inflater.inflate(R.layout.fragment_my_online_shops,container,false);
        emptyView=view.findViewById(R.id.online_shop_empty_view);

        recyclerView=view.findViewById(R.id.online_shop_recycler_view);

        // Spacing for two columns, which matches the GridLayoutManager set in onActivityCreated.
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2),2));

        loadingBar=view.findViewById(R.id.more_online_shop_loading);
        refreshLayout=view.findViewById(R.id.refresh_online_shop_list);


        return view;
    }

}
