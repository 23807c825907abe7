/*
 * Shows a list of entries loaded page by page from a server endpoint whose address is kept in app
 * preferences, and opens a conversation screen when a row is tapped. loadSeen posts the user id,
 * locale and start offset, and starts a background polling thread that acts as a timeout guard. A
 * response appends parsed rows to items and notifies the adapter. The timeout thread, the response
 * callbacks and onDestroy share responseReceived, requestRunning and timedOut, so whichever comes
 * first, a response or the two-minute limit, decides whether rows are used or a timeout dialog
 * appears.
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

import app.adapters.SeenAdapter;
import models.SeenItem;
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

public class SeenActivity extends AppCompatActivity {

  public NetworkRequests requestClient;

  private Toolbar toolbar;
  private RecyclerView recyclerView;
  private ProgressBar progressBar;

  private SharedPreferences appPreferences,userPreferences;

  private NetworkChecker networkHelper;

//user timeout network
  private Thread timeoutThread;
  /**
   * Created in the constructor, which runs on the main thread, so handleMessage runs on the main
   * looper and may touch views; it receives the empty message the timeout thread sends.
   */
  private Handler timeoutHandler;

  private List<SeenItem> items;

  private SwipeRefreshLayout swipeRefresh;

  /**
   * Offset sent as start_id; it advances by 10 only after a page whose length is a non-zero
   * multiple of 10.
   */
  private int startId = 0;
  /**
   * Set once a page is empty or its length is not divisible by 10; the scroll listener then stops
   * asking for more.
   */
  private boolean reachedEnd = false;


  private SeenAdapter adapter = null;

  private String locale = "";

//user timeout network
  private int timeoutMillis = 120000;
  /**
   * Set by the handler when the limit passes; a success arriving afterwards is dropped, and the
   * next startTimeoutTimer clears it.
   */
  private boolean timedOut = false;

  /**
   * True while a scroll-triggered load is pending, so repeated onScrolled calls at the bottom
   * issue a single request.
   */
  private boolean loadingMore = false;

  private boolean requestRunning = false;
  /**
   * Written on the main thread and read by the timeout thread, hence volatile; true tells that
   * thread to stop sleeping and not send the timeout message.
   */
  private volatile boolean responseReceived = false;

  public SeenActivity() {
    timeoutHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // Marks the request as finished so a new one can start; the dialog is skipped if the
        // activity is closing.
        timedOut = true;
        requestRunning = false;
        if (isFinishing()) return;
        showTimeoutDialog();
      }
    };
  }

//user timeout network
  private void startTimeoutTimer() {
    // While a request is pending this does nothing, so the first thread keeps timing that request.
    if (!requestRunning) {
      // A new Thread is built each time because a Java Thread can be started only once.
      createTimeoutThread();
      // Reset before start so the new thread does not see the previous request's true value and
      // exit without timing anything.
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
        // 120000 / 20 = 6000 steps of 20 ms, about two minutes; once responseReceived is true the
        // remaining steps skip the sleep, and an interrupt ends the current sleep early.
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
        if (!responseReceived) {
          Message msg = new Message();
          timeoutHandler.sendMessage(msg);
        }
      }
    });
  }

  /**
   * Needs onCreate to have set the preferences, networkHelper, items and adapter; when offline it
   * shows the timeout dialog and sends nothing.
   */
  public void loadSeen() {

    if(networkHelper.isConnected()) {

      RequestParams params = new RequestParams();
      params.put("user_id", userPreferences.getInt("user_id",0));
      params.put("locale", locale);
      params.put("start_id", startId);

      if(networkHelper.isConnected()) {

        // The endpoint address is stored in app preferences under a key held in a string resource,
        // and is empty if it was never saved.
        String seenUrl = appPreferences.getString(getString(R.string.get_all_seen_),"");

        startTimeoutTimer();

        NetworkRequests.postData(120000, seenUrl, params, new JsonHttpResponseHandler() {

          // When the timeout already fired, the handler has reset the flags, so only the views are
          // reset here.
          @Override
          public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {

            // A failure shows a toast and clears the progress bar, the refresh indicator and
            // loadingMore.
            if (!timedOut) {
              timeoutThread.interrupt();
              requestRunning = false;
              responseReceived = true;
            }
            loadingMore = false;
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            Toast.makeText(SeenActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();

          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            // A response arriving after the timeout dialog is discarded; requestRunning was
            // already cleared by the handler.
            if (timedOut) {
              return;
            }
            timeoutThread.interrupt();
            requestRunning = false;
            responseReceived = true;

            // Flags are reset before this check so a closing activity still leaves no timer
            // counting.
            if (isFinishing()) return;

            try {

              for(int i=0; i < response.length(); i++) {

                JSONObject jsonObject = response.getJSONObject(i);
                // Each row needs id_subscriber, identity, avatar, photo and a label keyed by an
                // underscore plus the locale, e.g. "_fr" when locale is fr; a missing key throws
                // JSONException.
                int id = jsonObject.getInt("id_subscriber");
                String identity = jsonObject.getString("identity");
                String avatar = jsonObject.getString("avatar");
                String photo = jsonObject.getString("photo");
                String type = jsonObject.getString("_"+locale);

                // A non-blank avatar replaces identity, so the item's identity holds the avatar
                // when one exists.
                if(!avatar.trim().equals("")) identity = avatar;

                SeenItem item = new SeenItem(id, identity, type, photo);

                items.add(item);

              }

              // If a row cannot be parsed, parsing stops there. Earlier rows stay in items, and
              // the catch below still shows them and clears the loading state.
              adapter.notifyDataSetChanged();
              progressBar.setVisibility(View.GONE);
              loadingMore = false;
              swipeRefresh.setRefreshing(false);

            } catch (JSONException e) {
              adapter.notifyDataSetChanged();
              progressBar.setVisibility(View.GONE);
              loadingMore = false;
              swipeRefresh.setRefreshing(false);
            }

            // Paging uses the array length, not the number of rows kept, so it runs the same way
            // when a row failed to parse.
            if(response.length() == 0) {
              reachedEnd = true;
              return;
            }
            // Example: 10 rows move startId from 0 to 10 for the next page; 7 rows mark a short
            // last page and set reachedEnd.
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
   * Used both when offline and on timeout; the dialog cannot be cancelled by back or outside taps,
   * so only the OK button closes it.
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
    // Only fr and en change the resource configuration, and this must precede setContentView so
    // inflated text uses it; other values, including empty, keep the device language.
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
    setContentView(R.layout.activity_seen);

    recyclerView = findViewById(R.id.recycler_view);
    recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2), 1));
    progressBar = findViewById(R.id.more_loading);
    swipeRefresh = findViewById(R.id.refresh_list);

    networkHelper = new NetworkChecker(this);
    requestClient = new NetworkRequests();

    // Gives timeoutThread an unstarted value so onDestroy, which interrupts it without a null
    // check, works even if no request was ever sent.
    createTimeoutThread();

    this.setTitle(getString(R.string.all_seens));

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    items = new ArrayList<>();

    // The cast holds because items was created as an ArrayList on the line above.
    adapter = new SeenAdapter(this, (ArrayList<SeenItem>) items);

    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);

    swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorGreen), getResources().getColor(R.color.colorBlue), getResources().getColor(R.color.colorRed), getResources().getColor(R.color.colorRedVin), getResources().getColor(R.color.colorYellow));

    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh() {

        // Ignored while a request is pending. Otherwise it loads the page at the current startId
        // and appends it; items and startId are not reset here.
        if (requestRunning) return;
        swipeRefresh.setRefreshing(true);
        loadSeen();

      }

    });

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        // canScrollVertically(1) is false at the list bottom; loadingMore is set before loadSeen
        // so the next scroll events do not issue another request.
        if(!recyclerView.canScrollVertically(1) && !reachedEnd && !loadingMore) {
          loadingMore = true;
          progressBar.setVisibility(View.VISIBLE);
          loadSeen();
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
        // The avatar extra carries getIdentity, which holds the avatar when the row had one.
        String avatar = items.get(position).getIdentity();
        String photo = items.get(position).getPhotoName();


        //send parameters to other activities
        Intent messages = new Intent(SeenActivity.this, MessagesActivity.class);
        messages.putExtra("contact_id", subscriberId);
        messages.putExtra("contact_photo", photo);
        messages.putExtra("contact_avatar", avatar);
        startActivity(messages);
      }
    });

    // Posting defers the first load until the view is attached, so the refresh spinner shows
    // during the initial request.
    swipeRefresh.post(new Runnable() {

      @Override
      public void run() {

        swipeRefresh.setRefreshing(true);
        loadSeen();

      }
    });

  }

  @Override
  protected void onDestroy() {
    // Set before interrupting so the woken thread skips the timeout message;
    // removeCallbacksAndMessages(null) drops a message already queued, so no dialog opens for a
    // destroyed activity.
    responseReceived = true;
    timeoutThread.interrupt();
    timeoutHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    // The up arrow acts as back; super still runs and its result is returned.
    if (id == android.R.id.home) onBackPressed();

    return super.onOptionsItemSelected(item);

  }

}
