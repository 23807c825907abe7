/*
 * Lists profiles tied to one element, given by the id and category_of_element extras of the
 * launching intent, paging through a server endpoint whose address is kept in app preferences.
 * loadItems posts user, element, category, locale and offset, starts a polling thread that acts as
 * a timeout guard, then appends parsed rows to items and notifies the adapter. The callbacks, the
 * timeout handler and onDestroy share responseReceived, requestRunning and timedOut to decide
 * whether a response is used or the timeout dialog is shown. Swipe refresh restarts at offset 0,
 * reaching the bottom fetches the next page, and tapping another user's row opens a conversation.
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

import app.adapters.SeenAndAddAdapter;
import models.ProfileItem;
import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeenAndAddActivity extends AppCompatActivity {

  public NetworkRequests requestClient;

  private Toolbar toolbar;
  private RecyclerView recyclerView;
  private ProgressBar progressBar;

  private SharedPreferences appPreferences,userPreferences;

  private NetworkChecker networkHelper;

//user timeout network
  private Thread timeoutThread;
  /**
   * Built in the constructor on the main thread, so its handleMessage runs on the main looper and
   * may show the dialog.
   */
  private Handler timeoutHandler;

  private List<ProfileItem> items;

  private SwipeRefreshLayout swipeRefresh;

  /**
   * Offset sent as start_id; it grows by 10 after each page whose length is a non-zero multiple of
   * 10, and refresh sets it back to 0.
   */
  private int startId = 0;
  /**
   * Set when a page is empty or short; stops scroll loading until a refresh clears it.
   */
  private boolean reachedEnd = false;

  private SeenAndAddAdapter adapter = null;

  private String locale = "";

//user timeout network
  private int timeoutMillis = 120000;
  private boolean timedOut = false;

  private boolean loadingMore = false;
  /**
   * Element id from the intent extra id, 0 when absent; sent with every request.
   */
  private int itemId = 0;
  /**
   * Read from the intent; it picks the screen title and is sent as category_of_element.
   */
  private String categoryOfElement = "";
  /**
   * Keeps a single request and timer at a time; cleared by either callback or by the timeout
   * handler.
   */
  private boolean requestRunning = false;
  /**
   * Volatile because the main thread writes it while the timeout thread reads it in its loop.
   */
  private volatile boolean responseReceived = false;

  public SeenAndAddActivity() {
    timeoutHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // Frees the request slot so a refresh can start again; nothing is shown if the activity is
        // finishing.
        timedOut = true;
        requestRunning = false;
        if (isFinishing()) return;
        showTimeoutDialog();
      }
    };
  }

//user timeout network
  private void startTimeoutTimer() {
    // A call while a request is pending is a no-op, leaving the first thread to time that request.
    if (!requestRunning) {
      // A new Thread is needed per request because a Java Thread cannot be started twice.
      createTimeoutThread();
      // Reset before start, or the new thread would see the previous request's true value and
      // never time out.
      responseReceived = false;
      timeoutThread.start();
      requestRunning = true;
      timedOut = false;
    }
  }

  //user timeout network
  public void createTimeoutThread() {
    timeoutThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // 120000 / 20 = 6000 steps of 20 ms; after responseReceived turns true the steps skip
        // sleeping, and an interrupt cuts the current sleep short.
        final int numInteration = timeoutMillis / 20;
        for (int i = 0; i < numInteration; i++) {
          if (!responseReceived) {
            try {
              Thread.sleep(20);
            } catch(InterruptedException ex) {
              // interrupted when the response arrives
            }
          }
        }
        // The timeout message is sent only when neither a callback nor onDestroy set
        // responseReceived.
        if (!responseReceived) {
          Message msg = new Message();
          timeoutHandler.sendMessage(msg);
        }
      }
    });
  }

  /**
   * Requires onCreate to have run; when offline it shows the timeout dialog and no request is
   * made.
   */
  public void loadItems() {

    if(networkHelper.isConnected()) {

      RequestParams params = new RequestParams();
      // user_id defaults to 0 when no user is stored.
      params.put("user_id", userPreferences.getInt("user_id",0));
      params.put("id", itemId);
      params.put("category_of_element", categoryOfElement);
      params.put("locale", locale);
      params.put("start_id", startId);

      if(networkHelper.isConnected()) {

        // Address read from app preferences under a key kept in a string resource; empty if never
        // stored.
        String seenUrl = appPreferences.getString(getString(R.string.get_all_seen_and_add_),"");

        // Started before posting so the timer covers the whole request.
        startTimeoutTimer();

        NetworkRequests.postData(120000, seenUrl, params, new JsonHttpResponseHandler() {

          @Override
          public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {

            // A failure after the timeout returns at once, leaving views and flags as the timeout
            // handler set them.
            if (timedOut) {
              return;
            }
            timeoutThread.interrupt();
            requestRunning = false;
            responseReceived = true;
            progressBar.setVisibility(View.GONE);
            loadingMore = false;
            swipeRefresh.setRefreshing(false);

            // On failure a toast is shown after the spinners and loadingMore are reset.
            Toast.makeText(SeenAndAddActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();

          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            // A late success is dropped because the timeout dialog has already been shown.
            if (timedOut) {
              return;
            }
            timeoutThread.interrupt();
            requestRunning = false;
            responseReceived = true;

            // The flags are reset first, so a closing activity still stops the timer.
            if (isFinishing()) return;

            try {

              for(int i=0; i < response.length(); i++) {

                JSONObject jsonObject = response.getJSONObject(i);
                // Rows need id, identity, avatar, photo and a label keyed by an underscore plus
                // the locale, e.g. "_en" for en; any missing key throws JSONException.
                int id = jsonObject.getInt("id");
                String identity = jsonObject.getString("identity");
                String avatar = jsonObject.getString("avatar");
                String photo = jsonObject.getString("photo");
                String type = jsonObject.getString("_"+locale);

                // A non-blank avatar replaces identity in the stored item.
                if(!avatar.trim().equals("")) identity = avatar;

                ProfileItem item = new ProfileItem(id, identity, type, photo);

                items.add(item);

              }

              // A row that fails to parse ends the loop. Rows added before it are kept, and the
              // adapter and spinner updates below still run.

            } catch (JSONException e) {}

            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            loadingMore = false;
            swipeRefresh.setRefreshing(false);

            // Paging relies on the array length even if parsing stopped early.
            if(response.length() == 0) {
              reachedEnd = true;
              return;
            }
            // Example: 10 rows take startId from 0 to 10; 4 rows mark the last page and set
            // reachedEnd.
            if(response.length() > 0 && (response.length() % 10) == 0) {
              startId = startId + 10;
            } else {
              reachedEnd = true;
            }

          }

        });

      }

    } else {
      showTimeoutDialog();

    }

  }

  /**
   * Non-cancellable, so the dialog stays until OK is pressed; it is stretched to full width.
   */
  public void showTimeoutDialog() {

    final View dialogLayout = (View)getLayoutInflater().inflate(R.layout.timeout_dialog, null);

    TextView okBtn = dialogLayout.findViewById(R.id.positive_button);

    final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
    dialog.setContentView(dialogLayout);
    dialog.setCancelable(false);
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.show();

    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
    userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

    locale = appPreferences.getString("locale","");

    //locale
    Configuration configuration = new Configuration();
    // Applied before setContentView so the layout inflates in the chosen language; values other
    // than fr and en keep the device setting.
    switch(locale) {
      case "fr":
        configuration.locale = Locale.FRENCH;
        getResources().updateConfiguration(configuration ,null);
        break;
      case "en":
        configuration.locale = Locale.ENGLISH;
        getResources().updateConfiguration(configuration ,null);
        break;
    }
      //locale
    setContentView(R.layout.activity_seen_and_add);

    recyclerView = findViewById(R.id.recycler_view);
    recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2), 1));
    progressBar = findViewById(R.id.more_loading);
    swipeRefresh = findViewById(R.id.refresh_list);

    networkHelper = new NetworkChecker(this);
    requestClient = new NetworkRequests();

    // Ensures a thread object exists before any request; onDestroy also checks it for null.
    createTimeoutThread();

    //read intent arguments
    Intent args = getIntent();
    itemId = args.getIntExtra("id", 0);
    // The intent must carry category_of_element, since equals is called on it directly below.
    categoryOfElement = args.getStringExtra("category_of_element");

    // Each matching category sets its own title; any other value keeps the default title.
    if (categoryOfElement.equals("event")) {
      this.setTitle(getString(R.string.added_s_calendar));
    }

    if (categoryOfElement.equals("place")) {
      this.setTitle(getString(R.string.added_s_favories));
    }

    if (categoryOfElement.equals("opportunity")) {
      this.setTitle(getString(R.string.added_s_notes));
    }

    if (categoryOfElement.equals("online_shop")) {
      this.setTitle(getString(R.string.followers));
    }

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    items = new ArrayList<>();

    // The cast holds because items was created as an ArrayList just above.
    adapter = new SeenAndAddAdapter(this, (ArrayList<ProfileItem>) items);

    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);

    swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorGreen), getResources().getColor(R.color.colorBlue), getResources().getColor(R.color.colorRed), getResources().getColor(R.color.colorRedVin), getResources().getColor(R.color.colorYellow));

    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh() {

        // A swipe while a request is pending is ignored.
        if (requestRunning) return;
        startId = 0;
        reachedEnd = false;
        // Clearing and notifying before the request removes stale rows at once, and the reset
        // offset makes the load start from the first page.
        items.clear();
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(true);
        loadItems();

      }

    });

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        // At the bottom, with more pages and none loading, loadingMore is set before loadItems so
        // further scroll events do not repeat the request.
        if(!recyclerView.canScrollVertically(1) && !reachedEnd && !loadingMore) {
          loadingMore = true;
          progressBar.setVisibility(View.VISIBLE);
          loadItems();
        }

        super.onScrolled(recyclerView, dx, dy);

      }
    });

    recyclerView.setNestedScrollingEnabled(true);

    final ItemClickSupport recyclerViewSubscriberItemClickSupport = ItemClickSupport.attach(recyclerView, R.layout.recycler_view_subscriber_item);
    recyclerViewSubscriberItemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

      @Override
      public void onItemClick(RecyclerView recyclerView, int position, View v) {

        int subscriberId = items.get(position).getId();

        //do not open a conversation with myself
        if (subscriberId != userPreferences.getInt("user_id", 0)) {

          String avatar = items.get(position).getIdentity();
          String photo = items.get(position).getPhotoName();


          //send parameters to other activities
          Intent messages = new Intent(SeenAndAddActivity.this, MessagesActivity.class);
          messages.putExtra("contact_id", subscriberId);
          messages.putExtra("contact_photo", photo);
          messages.putExtra("contact_avatar", avatar);
          startActivity(messages);

        }

      }
    });

    // Deferred until the view is attached so the refresh spinner can show during the first load.
    swipeRefresh.post(new Runnable() {

      @Override
      public void run() {

        swipeRefresh.setRefreshing(true);
        loadItems();

      }
    });

  }

  @Override
  protected void onDestroy() {
    // Setting responseReceived first keeps the interrupted thread from sending a message; removing
    // queued messages stops a pending dialog on a destroyed activity.
    responseReceived = true;
    if (timeoutThread != null) timeoutThread.interrupt();
    timeoutHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    // The up arrow triggers back; super still runs and its result is returned.
    if (id == android.R.id.home) onBackPressed();

    return super.onOptionsItemSelected(item);

  }

}
