/*
 * Shows the signed-in user's conversation list. The list is fetched from a server endpoint in
 * pages of 15 and shown through a RecyclerView adapter. Loads start on creation, on
 * pull-to-refresh, when scrolling reaches the bottom, and after a message is sent from
 * MessagesActivity. Every load goes through loadConversations, which posts the user id and startId
 * and appends parsed rows to the conversations list shared with the adapter. A background watcher
 * thread paired with timeoutHandler turns 120 s without a response into a dialog, and the
 * requesting, responseReceived and timedOut flags coordinate that thread with the HTTP callbacks.
 * Tapping a row opens MessagesActivity, and the sum of the unread counts opened is returned to the
 * caller on back.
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

import app.adapters.ConversationAdapter;
import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import belvitra.localizer.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import models.Conversation;

public class ConversationsActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private RecyclerView recyclerView;

    private SharedPreferences appPreferences;

    private SharedPreferences userPreferences;

    /**
     * Locale code read from "app_informations"; onCreate changes the resources only for "fr" and
     * "en".
     */
    private String locale = "";

    private NetworkChecker apiHelper;

    /**
     * Time limit for one request, in milliseconds. The watcher thread splits it into 20 ms steps:
     * 120000 / 20 = 6000 steps.
     */
    private int timeoutMillis = 120000;

    /**
     * Set by timeoutHandler. Once it is true, the HTTP callbacks of the current request skip their
     * UI work.
     */
    private boolean timedOut = false;

    /**
     * Created while the activity is being constructed, so its messages run on that thread's
     * looper, which lets it update views. It clears the loading flags so the next scroll or
     * refresh can start a new request.
     */
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            timedOut = true;
            requesting = false;
            loadingMore = false;

            loadingBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);

            // No dialog once the screen is closing or gone.
            if (!destroyed && !isFinishing()) {

                showTimeoutDialog();
            }
        }
    };

    /**
     * startTimeout replaces this with a fresh Thread each time, because a Thread can be started
     * only once.
     */
    private Thread timeoutThread;

    /**
     * Paging offset sent as start_id. It grows by 15 after each full page and goes back to 0 on
     * refresh.
     */
    private int startId = 0;

    /**
     * Set when a page comes back empty or shorter than 15 rows; the scroll listener then stops
     * asking for more.
     */
    private boolean reachedEnd = false;

    /**
     * Keeps a run of bottom-of-list scroll events from starting several loads at once.
     */
    private boolean loadingMore = false;

    /**
     * Backing list given to conversationAdapter. Rows are added to this same instance and the
     * adapter is then notified.
     */
    private List<Conversation> conversations;

    private ProgressBar loadingBar;

    private SwipeRefreshLayout refreshLayout;

    private ConversationAdapter conversationAdapter = null;

    private boolean messagesRead = false;

    /**
     * Sum of the unread counts of the conversations opened; onBackPressed returns it as
     * "message_read".
     */
    private int unreadCount = 0;

    /**
     * Reused as scratch for each parsed row's time, so after a page it holds only the last row's
     * value.
     */
    private long lastMessageTime = 0;

    private TextView emptyView;

    /**
     * True while a timeout watcher is running; startTimeout does nothing while it is set.
     */
    private boolean requesting = false;

    /**
     * Volatile because the watcher thread reads it while the HTTP callbacks write it.
     */
    private volatile boolean responseReceived = false;

    private boolean destroyed = false;

    /**
     * Increased for every request sent, so only the latest request's response is applied.
     */
    private int requestGeneration = 0;

    public NetworkRequests httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");

        // Only "fr" and "en" override the resource locale; any other stored value keeps the device
        // locale. This runs before setContentView so the layout and strings load in the chosen
        // language.
        Configuration config = new Configuration();

        switch (locale) {

            case "fr" :

                config.locale = Locale.FRENCH;

                getResources().updateConfiguration(config, null);

                break;

            case "en" :

                config.locale = Locale.ENGLISH;

                getResources().updateConfiguration(config, null);

                break;
        }

        setContentView(R.layout.activity_conversations);

        setTitle(getString(R.string.my_messages));

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        httpClient = new NetworkRequests();

        apiHelper = new NetworkChecker(this);

        // Gives timeoutThread a value before any request is sent; startTimeout replaces it.
        createTimeoutThread();

        emptyView = findViewById(R.id.conversation_empty_view);

        recyclerView = findViewById(R.id.conversation_recycler_view);

        // Spacing comes from the length5 dimension, with a column count of 1 to match the
        // single-column linear list.
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length5), 1);

        recyclerView.addItemDecoration(itemDecoration);

        loadingBar = findViewById(R.id.more_conversation_loading);

        conversations = new ArrayList<Conversation>();

        conversationAdapter = new ConversationAdapter(this, conversations);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(conversationAdapter);

        refreshLayout = findViewById(R.id.refresh_conversation);

        refreshLayout.setColorSchemeColors(
            getResources().getColor(R.color.colorPrimary),
            getResources().getColor(R.color.colorGreen),
            getResources().getColor(R.color.colorBlue),
            getResources().getColor(R.color.colorRed),
            getResources().getColor(R.color.colorRedVin),
            getResources().getColor(R.color.colorYellow)
        );

        refreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh()
                {
                    refreshLayout.setRefreshing(true);

                    // A refresh resets paging so loadConversations starts again from the first
                    // page and rebuilds the list, rather than appending after the old rows.
                    conversations.clear();

                    startId = 0;

                    reachedEnd = false;

                    loadConversations();
                }
            }
        );

        recyclerView.addOnScrollListener(
            new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView view, int dx, int dy)
                {
                    // canScrollVertically(1) is false once the list cannot move further down,
                    // meaning the last row is visible. The reachedEnd and loadingMore flags block
                    // requests past the end and repeated requests.
                    if (!recyclerView.canScrollVertically(1) && !reachedEnd && !loadingMore) {

                        loadingMore = true;
                        loadingBar.setVisibility(View.VISIBLE);

                        loadConversations();
                    }

                    super.onScrolled(view, dx, dy);
                }
            }
        );

        recyclerView.setNestedScrollingEnabled(true);

        setItemClickListener(recyclerView, R.layout.recycler_view_conversation_item);

        // Posting delays the first load until the refresh layout is attached, so the spinner
        // turned on here actually shows.
        refreshLayout.post(
            new Runnable() {

                @Override
                public void run()
                {
                    refreshLayout.setRefreshing(true);

                    loadConversations();
                }
            }
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a watcher only when none is running. A load sent while another is in flight still
     * raises requestGeneration, but it keeps the running watcher and its deadline.
     */
    private void startTimeout()
    {
        if (!requesting) {

            createTimeoutThread();

            // Cleared before start so the new thread does not see the previous request's flag and
            // exit at once.
            responseReceived = false;
            timeoutThread.start();

            requesting = true;
            timedOut = false;
        }
    }

    private void setItemClickListener(RecyclerView recyclerView, int resource)
    {
        ItemClickSupport.attach(recyclerView, resource).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

            @Override
            public void onItemClick(RecyclerView parent, int position, View v)
            {
                // Clears the row's unread badge locally but passes the old count on, so
                // MessagesActivity and unreadCount still receive it. Example: for a row with 3
                // unread, the badge shows 0 after the tap and openMessages gets 3.
                int idOfContact = 0;

                idOfContact = conversations.get(position).getContactId();

                String avatar = conversations.get(position).getAvatar();

                String photo = conversations.get(position).getPhoto();

                int numberOfUnreadMessages = conversations.get(position).getUnreadCount();

                Conversation conversation = conversations.get(position);

                conversation.setUnreadCount(0);

                conversations.set(position, conversation);

                conversationAdapter.notifyDataSetChanged();

                openMessages(idOfContact, avatar, photo, numberOfUnreadMessages);
            }
        });
    }

    // Waits for the request timeout in 20 ms steps and reports a timeout unless a response arrived
    public void createTimeoutThread()
    {
        timeoutThread = new Thread( new Runnable() {

            @Override
            public void run()
            {
                // With the default 120000 ms this gives 6000 steps. Once responseReceived is true,
                // the loop stops sleeping and runs through its remaining steps at once.
                int totalLength = timeoutMillis / 20;

                for (int i = 0; i < totalLength; i++) {

                    if (!responseReceived) {

                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }

                // Posts to timeoutHandler only if no response arrived within the whole window.
                if (!responseReceived) {

                    Message message = new Message();

                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    public void loadConversations()
    {
        TimeZone tz = TimeZone.getDefault();

        Calendar calendar = Calendar.getInstance();

        Date now = calendar.getTime();

        // Offset of the default time zone from UTC at the current moment, in milliseconds. The
        // same offset is added to every server time below, even for older messages.
        int currentOffsetFromUTC = tz.getOffset(now.getTime());

        // New formatter objects are made on each call. Both parse and format in the default time
        // zone.
        final SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

        RequestParams prm = new RequestParams();

        // The user id falls back to 0 when none is stored.
        prm.put("user_id", userPreferences.getInt("user_id", 0));
        prm.put("start_id", startId);

        if (apiHelper.isConnected()) {

            // Captured by the handler. Any later request raises requestGeneration, so this
            // request's callbacks stop matching and are ignored.
            final int generation = ++requestGeneration;

            startTimeout();

            NetworkRequests.postData(
                120000,
                appPreferences.getString(this.getString(R.string.access_user_conversations_), ""),
                prm,
                new JsonHttpResponseHandler()
                {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                    {
                        // Applies the response only if the watcher has not already reported a
                        // timeout and no newer request has been sent.
                        if (!timedOut && generation == requestGeneration) {

                            timeoutThread.interrupt();

                            requesting = false;

                            responseReceived = true;

                            if (isFinishing()) {

                                return;
                            }

                            try {

                                // Each array element is one conversation. getInt and getString
                                // throw JSONException on a missing key, which ends the loop and
                                // skips the UI updates that follow.
                                for (int i = 0; i < response.length(); i++) {

                                    JSONObject jsonObject = response.getJSONObject(i);

                                    int contactId = jsonObject.getInt("contact_id");
                                    String resourcePhoto = jsonObject.getString("photo");
                                    String avatar = jsonObject.getString("user_avatar");
                                    String lastMessage = jsonObject.getString("last_message");
                                    String lastImage = jsonObject.getString("last_image");
                                    String dateOfMessage = jsonObject.getString("date_of_message");
                                    String readState = jsonObject.getString("read_state");
                                    int lastSenderId = jsonObject.getInt("last_sender_id");
                                    int noReadNumber = jsonObject.getInt("no_read_number");

                                    String lastMessageDate = "";

                                    // Values containing "-" include a date and use the full
                                    // format; the rest are a time of day only.
                                    if (dateOfMessage.contains("-")) {

                                        Date date = dateformat.parse(dateOfMessage);

                                        lastMessageTime = date.getTime();

                                        // Parsing in the local zone and then adding the offset
                                        // treats the server value as UTC and shows it in local
                                        // time. Example: "14:30:00" with an offset of 3600000 ms
                                        // formats to "15:30:00".
                                        lastMessageTime += currentOffsetFromUTC;

                                        Date d = new Date(lastMessageTime);

                                        lastMessageDate = dateformat.format(d);

                                        // Cuts the last three characters, ":ss", so "15:30:00"
                                        // becomes "15:30".
                                        lastMessageDate = lastMessageDate.substring(0, lastMessageDate.length() - 3);

                                    } else {

                                        Date date = timeFormat.parse(dateOfMessage);

                                        lastMessageTime = date.getTime();

                                        lastMessageTime += currentOffsetFromUTC;

                                        Date d = new Date(lastMessageTime);

                                        lastMessageDate = timeFormat.format(d);

                                        lastMessageDate = lastMessageDate.substring(0, lastMessageDate.length() - 3);
                                    }

                                    Conversation conversation = new Conversation(
                                        contactId,
                                        avatar,
                                        resourcePhoto,
                                        lastMessage,
                                        lastImage,
                                        readState,
                                        lastMessageDate,
                                        lastSenderId,
                                        noReadNumber
                                    );

                                    conversations.add(conversation);
                                }

                                // Called once, after the whole page has been added.
                                conversationAdapter.notifyDataSetChanged();

                                loadingBar.setVisibility(View.GONE);

                                loadingMore = false;

                                refreshLayout.setRefreshing(false);

                                // The empty view appears only when the adapter has no rows at all,
                                // so an empty later page keeps earlier rows visible.
                                if (conversationAdapter.getItemCount() == 0) {

                                    emptyView.setVisibility(View.VISIBLE);

                                } else {

                                    emptyView.setVisibility(View.GONE);
                                }

                            } catch (JSONException e) {

                            } catch (ParseException pe) {

                            }

                            // Based only on the array length, so it runs even if parsing failed. A
                            // multiple of 15, such as 15, advances startId by 15 for the next
                            // scroll; any other length, such as 7 or 0, marks the end.
                            if (response.length() == 0) {

                                reachedEnd = true;

                            } else if (response.length() > 0) {

                                if (response.length() % 15 == 0) {

                                    startId += 15;

                                } else {

                                    reachedEnd = true;
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        // Same guard as in onSuccess. The toast below shows for every failure,
                        // including stale or timed-out ones.
                        if (!timedOut && generation == requestGeneration) {

                            responseReceived = true;

                            timeoutThread.interrupt();

                            requesting = false;

                            loadingBar.setVisibility(View.GONE);

                            loadingMore = false;

                            refreshLayout.setRefreshing(false);
                        }

                        Toast.makeText(ConversationsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                        // Routes JSON error bodies into the string overload so one path resets the
                        // UI.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                }
            );

        } else {

            // Without a connection no request or watcher starts; the loading indicators are reset
            // and the timeout dialog is shown instead.
            loadingBar.setVisibility(View.GONE);

            loadingMore = false;

            refreshLayout.setRefreshing(false);

            showTimeoutDialog();
        }
    }

    public void openMessages(int id, String avatar, String photo, int numberOfUnreadMessages)
    {
        Intent intent = new Intent(ConversationsActivity.this, MessagesActivity.class);

        intent.putExtra("contact_id", id);
        intent.putExtra("contact_avatar", avatar);
        intent.putExtra("contact_photo", photo);
        intent.putExtra("no_read_message_number", numberOfUnreadMessages);

        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);

        messagesRead = true;

        // Adds to the running total, so opening several conversations sums their counts.
        unreadCount = unreadCount + numberOfUnreadMessages;
    }

    /**
     * Cannot be cancelled; only its button closes it. Shown both on timeout and when there is no
     * connection.
     */
    public void showTimeoutDialog()
    {
        View view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();

        positiveButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a result from MessagesActivity (request code 1) whose "extra" is "sent" triggers a
        // reload. The reload is posted with the same reset as pull-to-refresh.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            if (intent.getStringExtra("extra").equals("sent")) {

                refreshLayout.post(
                    new Runnable() {

                        @Override
                        public void run()
                        {
                            refreshLayout.setRefreshing(true);

                            conversations.clear();

                            startId = 0;

                            reachedEnd = false;

                            loadConversations();
                        }
                    }
                );
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // timeoutHandler reads this to skip the dialog after destruction.
        destroyed = true;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Returns the opened unread total to the caller when it is above 0. Otherwise back works
        // as usual and no result is set.
        if (unreadCount > 0) {

            Intent intent = new Intent();

            intent.putExtra("message_read", unreadCount);

            setResult(RESULT_OK, intent);

            finish();

        } else {

            super.onBackPressed();
        }
    }
}
