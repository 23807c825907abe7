/*
 * Shows the elements a notification points to and lets the user open each one. onCreate reads the
 * element id, category, motif and identity from the launching Intent, binds the adapter for that
 * category to the RecyclerView and calls loadItems once. The returned JSON array is parsed into
 * that category's list, the adapter is refreshed and the author photo is loaded. A watchdog thread
 * and timeoutHandler share the requestPending and requestDone flags with the HTTP callbacks and
 * onDestroy, and show a dialog if no answer arrives within 120 seconds. Idle scrolling reports
 * visible rows as seen, and a broadcast receiver routes comment and report actions.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.app.NotificationManager;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.EventAdapter;
import app.adapters.OpportunityAdapter2;
import app.adapters.PlaceAdapter2;
import app.adapters.ShopItemAdapter;
import app.adapters.TalvaTecListAdapter;

import app.util.AppConfig;
import app.util.GridSpacingDecoration;
import app.util.ImageUtils;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import de.hdodenhof.circleimageview.CircleImageView;

import belvitra.localizer.R;
import belvitra.localizer.fragments.fragments_small_ad.TalvaTecCommentsActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import models.EventItem;
import models.OnlineShopItem;
import models.OpportunityItem;
import models.PlaceItem;
import models.SmallAd;

/**
 * Holds one list and one adapter per supported category, but only the adapter matching the
 * Intent's category is attached to the RecyclerView, so only one list ever fills during a session.
 */
public class NotificationDetailsActivity extends AppCompatActivity {
    /**
     * Both are opened in onCreate: the first ("app_informations") supplies the locale and the
     * server URLs used for requests and images, the second ("user_informations") supplies the user
     * id.
     */
    private SharedPreferences appPreferences,
                              userPreferences;

    /**
     * Only "fr" and "en" change the resource configuration in onCreate and produce text in
     * formatDate; any other value leaves the configuration as it is and makes formatDate return an
     * empty string.
     */
    private String locale = "";

    //TIMEOUT THREAD
    private Thread timeoutThread;
    /**
     * The watchdog loop divides this by 20 to get its iteration count, so changing it changes the
     * maximum wait in steps of 20 ms.
     */
    private int timeoutMillis = 120000;
    private final int unusedDelayMillis = 2 * 1000;
    /**
     * Set on the main thread by timeoutHandler; a success callback that arrives afterwards sees it
     * and drops the response without touching the list.
     */
    private boolean timedOut = false;

    /**
     * Made visible at the start of loadItems and hidden again by the success path, the failure
     * path and showTimeoutDialog.
     */
    private ProgressBar loadingBar;

    /**
     * Receives the author photo of the last parsed row through loadPhoto.
     */
    private CircleImageView photoView;
    /**
     * Filled in onCreate from the "identity" extra, or with a fixed string for the two placeholder
     * values.
     */
    private TextView identityView;

    /**
     * Hidden at the start of every load.
     */
    private TextView emptyView;

    private LinearLayout loadingProgressLayout;

    /**
     * Collects one type tag per parsed row across all categories, appended in the same order as
     * the rows are added to their list.
     */
    private ArrayList<String> itemTypes;

    /**
     * Each list is passed to its adapter in onCreate and then only appended to, so
     * notifyDataSetChanged after a parse is enough to show new rows; the click listeners index
     * these lists by adapter position.
     */
    private List<EventItem> eventItems;
    private List<PlaceItem> placeItems;
    private List<OpportunityItem> opportunityItems;
    private List<OnlineShopItem> onlineShopItems;
    private List<SmallAd> talvaTecItems;

    /**
     * All five are built in onCreate; the category switch decides which one the RecyclerView
     * actually displays.
     */
    private EventAdapter eventAdapter = null;
    private PlaceAdapter2 placeAdapter = null;
    private OpportunityAdapter2 opportunityAdapter = null;
    private ShopItemAdapter onlineShopAdapter = null;
    private TalvaTecListAdapter talvaTecAdapter = null;

    private RecyclerView recyclerView;
    /**
     * Hidden after every response, whether it parsed, failed to parse or failed outright.
     */
    private ProgressBar moreLoadingBar;

    /**
     * Offsets that grow by 10 each time a response holds a multiple of 10 rows.
     */
    private int eventPage = 0,
                placePage = 0,
                opportunityPage = 0,
                onlineShopPage = 0,
                talvaTecPage = 0,
                talvaTecPageCount = 0;

    /**
     * An exhausted flag is set when a response is empty or its size is not a multiple of 10;
     * loading is cleared after every response of any outcome.
     */
    private boolean eventsExhausted = false,
                    placesExhausted = false,
                    opportunitiesExhausted = false,
                    onlineShopsExhausted = false,
                    unusedFlagG = false,
                    smallAdsExhausted = false,
                    loading = false;

    /**
     * Created in onCreate; the first load builds and passes its own RequestParams instead.
     */
    private RequestParams requestParams = null;

    // UTILS
    public NetworkRequests apiClient;
    /**
     * Checked before each load; when it reports no connection, no request is sent and the timeout
     * dialog is shown at once.
     */
    private NetworkChecker networkHelper;
    /**
     * Loads the author photo either from a local file URI or from a remote URL built from
     * preferences.
     */
    private ImageUtils imageLoader;
    private View unusedView = null;
    private boolean unusedFlagT = false;

    /**
     * Read once in onCreate; the receiver compares a broadcast's author_id with it to decide
     * whether the user is commenting on their own ad.
     */
    private int userId = 0;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it only reacts while
     * this activity exists.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            // Returns early when no context is delivered, before any extra is read.
            if (context == null) return;

            if (intent.getAction().equals("comment_ad")){
                // Acts only when AppConfig.currentAddress still holds this class's local name,
                // which onCreate records, so a broadcast is ignored once that value has been
                // changed to another name.
                if (AppConfig.currentAddress.equals(getLocalClassName())){
                    // When the ad's author is the current user, the comments screen opens directly
                    // without asking which kind of reply to make.
                    if (intent.getIntExtra("author_id", 0) == userId) {
                        Intent intentA = new Intent(NotificationDetailsActivity.this, TalvaTecCommentsActivity.class);
                        intentA.putExtra("author_id", intent.getIntExtra("author_id", 0));
                        intentA.putExtra("id", intent.getIntExtra("id", 0));
                        intentA.putExtra("description", intent.getStringExtra("description"));
                        startActivity(intentA);
                    }
                    else{
                        // Otherwise a bottom-sheet style dialog offers a public comment or a
                        // private discussion.
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.dialog_comment, null);

                        TextView publicComment = dialogView.findViewById(R.id.public_comment),
                                privateDiscussion = dialogView.findViewById(R.id.private_discussion);

                        final Dialog dialog = new Dialog(NotificationDetailsActivity.this, R.style.MaterialDialogSheet);
                        dialog.setContentView(dialogView);
                        // The window size is set after setContentView so the sheet spans the full
                        // width and wraps its content height.
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dialog.show();

                        publicComment.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){
                                dialog.dismiss();

                                // Forwards the same author_id, id and description extras as the
                                // own-ad path, so both routes open the comments screen
                                // identically.
                                Intent intentA = new Intent(NotificationDetailsActivity.this, TalvaTecCommentsActivity.class);
                                intentA.putExtra("author_id", intent.getIntExtra("author_id", 0));
                                intentA.putExtra("id", intent.getIntExtra("id", 0));
                                intentA.putExtra("description", intent.getStringExtra("description"));
                                startActivity(intentA);
                            }
                        });

                        privateDiscussion.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){
                                dialog.dismiss();

                                // The private route opens MessagesActivity with the contact extras
                                // carried by the broadcast rather than the ad's extras.
                                Intent intentA = new Intent(NotificationDetailsActivity.this, MessagesActivity.class);
                                intentA.putExtra("contact_id", intent.getIntExtra("contact_id", 0));
                                intentA.putExtra("contact_photo", intent.getStringExtra("contact_photo"));
                                intentA.putExtra("contact_avatar", intent.getStringExtra("contact_avatar"));
                                startActivity(intentA);
                            }
                        });
                    }
                }
            }
            else if (intent.getAction().equals("signalize_ad")){
                // A report request opens SignalizeActivity for the ad id, always tagged with the
                // category "small_ad", under the same current-address check.
                if (AppConfig.currentAddress.equals(getLocalClassName())){
                    Intent intentA = new Intent(NotificationDetailsActivity.this, SignalizeActivity.class);
                    intentA.putExtra("id", intent.getIntExtra("id", 0));
                    intentA.putExtra("category_of_element", "small_ad");
                    startActivity(intentA);
                }
            }
        }
    };

    /**
     * Guarded by requestPending so a second call while a request is open neither starts a second
     * watchdog nor resets the flags.
     */
    private void startTimeout(){
        if (!requestPending) {
            // A new Thread is built every time because a Java Thread can be started only once, and
            // an earlier watchdog may already have run.
            createTimeoutThread();
            // requestDone is cleared before start so the new loop really sleeps; left true from a
            // previous request, the loop would run out at once and never fire.
            requestDone = false;
            timeoutThread.start();
            requestPending = true;
            timedOut = false;
        }
    }

    /**
     * category picks the parse branch in loadItems and the layout in onCreate; motif decides
     * whether the author photo is loaded from the location image path or the profile image path.
     */
    private String identity = "",
                   unusedStringA = "",
                   category = "",
                   motif = "";
    /**
     * Volatile because the watchdog thread reads these flags while the main thread and the HTTP
     * callbacks write them.
     */
    private volatile boolean requestPending = false,
                    requestDone = false;

    /**
     * Only builds the watchdog; nothing runs until startTimeout calls start. Each call replaces
     * timeoutThread with a fresh, unstarted Thread.
     */
    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable(){
            public void run(){
                int i = 0;
                // The bound is 120000 / 20 = 6,000 iterations, each sleeping 20 ms while the
                // request is still open. The counter
                // advances even when no sleep happens, so once requestDone is set the loop runs
                // out without further delay and no message is sent.
                while(i < timeoutMillis/20){
                    if(!requestDone){
                        try {
                            // An interrupt from a callback only cuts the current 20 ms sleep; the
                            // exception is swallowed and the loop continues, so it is requestDone,
                            // not the interrupt, that stops the waiting.
                            Thread.sleep(20);
                        }
                        catch(InterruptedException e){}
                    }
                    i++;
                }

                // Checked once more after the loop, so a request completing during the final sleep
                // does not trigger the dialog.
                if (!requestDone) {
                    // The empty Message only carries the signal; timeoutHandler reads nothing from
                    // it, and posting through the Handler moves the dialog work onto the main
                    // thread.
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the activity,
     * the main thread, where showing a dialog is allowed.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message message){
            // timedOut makes any later success callback return early, and clearing requestPending
            // lets a later startTimeout start a new watchdog.
            timedOut = true;
            requestPending = false;

            showTimeoutDialog();
        }
    };

    /**
     * The clicked position indexes eventItems directly, so it stays valid only while the adapter
     * shows that list in the same order.
     */
    private void attachEventClicks(RecyclerView recyclerView, int checked){
        ItemClickSupport.attach(recyclerView, checked).setOnItemClickListener(new ItemClickSupport.OnItemClickListener(){
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v){
                // Both the event id and the position are forwarded so the details screen knows
                // which row it was opened from.
                int eventId = eventItems.get(position).getId();
                openEventDetails(eventId, position);
            }
        });
    }

    private void attachOnlineShopClicks(RecyclerView recyclerView, int checked){
        ItemClickSupport.attach(recyclerView, checked).setOnItemClickListener(new ItemClickSupport.OnItemClickListener(){
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v){
                // Same position-to-list lookup as for events, on the online shop list.
                int onlineShopId = onlineShopItems.get(position).getId();
                openOnlineShopDetails(onlineShopId, position);
            }
        });
    }

    private void attachOpportunityClicks(RecyclerView recyclerView, int checked){
        ItemClickSupport.attach(recyclerView, checked).setOnItemClickListener(new ItemClickSupport.OnItemClickListener(){
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v){
                // Same position-to-list lookup as for events, on the opportunity list.
                int opportunityId = opportunityItems.get(position).getId();
                openOpportunityDetails(opportunityId, position);
            }
        });
    }

    private void attachPlaceClicks(RecyclerView recyclerView, int checked){
        ItemClickSupport.attach(recyclerView, checked).setOnItemClickListener(new ItemClickSupport.OnItemClickListener(){
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v){
                // Same position-to-list lookup as for events, on the place list.
                int placeId = placeItems.get(position).getId();
                openPlaceDetails(placeId, position);
            }
        });
    }

    /**
     * Expects text of the form "date time" with the date split by "-" into year, month and day and
     * the time split by ":"; input without a space, or with fewer date fields, makes the array
     * access throw.
     */
    private String formatDate(String date){
        // The "end_date_undefinite" marker is returned unchanged instead of being parsed.
        if (!date.equals("end_date_undefinite")) {
            String[] dateParams = date.split(" "),
                    dateF = dateParams[0].split("-"),
                    timeParams = dateParams[1].split(":");
            // Months are looked up by the numeric month minus one, so month "03" selects
            // months[2].
            String[] months = getResources().getStringArray(R.array.months);

            // French output keeps the 24-hour clock: day, a line break, the month name, the "at"
            // string, then hours and minutes.
            if (locale.equals("fr")) return dateF[2] + "\n" + months[Integer.parseInt(dateF[1]) - 1] + "  " + getString(R.string.at_for_time) + " " + timeParams[0] + ":" + timeParams[1];
            else if (locale.equals("en")){
                int hour = Integer.parseInt(timeParams[0]);
                String min = timeParams[1];

                // Hours above 12 drop by 12 and get "pm", hour 12 stays 12 with "pm", and earlier
                // hours keep their original text with "am"; for example 15:30 gives "3:30 pm",
                // 12:05 gives "12:05 pm" and 09:10 gives "09:10 am".
                String formattedTime = hour >= 12?(hour > 12 ? hour - 12 : hour) + ":" + min + " pm":timeParams[0] + ":" + timeParams[1] + " am";
                return dateF[2] + "\n" + months[Integer.parseInt(dateF[1]) - 1] + "  " + getString(R.string.at_for_time) + " " + formattedTime;
            }
        }
        else return "end_date_undefinite";

        // Reached only when the locale is neither "fr" nor "en".
        return "";
    }

    /**
     * A non-empty motif loads from the location image base with a white placeholder; an empty
     * motif loads from the profile image base with the default profile drawable.
     */
    public void loadPhoto(String motif, String photo){
        if (!motif.equals("")) {
            // A blank photo name only sets the placeholder and skips every file and network
            // lookup.
            if (photo.trim().equals("")) photoView.setImageResource(R.color.colorWhite);
            else {
                // Lookup order is the app's private files directory, then
                // AppConfig.DOWNLOAD_DIR_PATH, then the remote base URL from preferences, each
                // using the photo name plus ".jpg".
                if (getFileStreamPath(photo + ".jpg").exists())
                    imageLoader.loadImage("file://" + getFileStreamPath(photo + ".jpg").getPath(), photoView);
                else if (new File(AppConfig.DOWNLOAD_DIR_PATH, photo + ".jpg").exists())
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + photo + ".jpg", photoView);
                else
                    imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_location_), "") + photo + ".jpg", photoView);
            }
        }
        else{
            if (photo.trim().equals("")) photoView.setImageResource(R.drawable.profil_vieg);
            else {
                if (getFileStreamPath(photo + ".jpg").exists()) imageLoader.loadImage("file://" + getFileStreamPath(photo + ".jpg").getPath(), photoView);
                else if (new File(AppConfig.DOWNLOAD_DIR_PATH, photo + ".jpg").exists()) imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + photo + ".jpg", photoView);
                else imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_profil_), "") + photo + ".jpg", photoView);
            }
        }
    }

    /**
     * Sends the request described by params and parses the answer according to the current
     * category; the watchdog is started just before the post so both timeouts cover the same
     * request.
     */
    public void loadItems(RequestParams params){
        loadingBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        // Without a connection no watchdog is started and the timeout dialog is shown straight
        // away, which also hides loadingBar.
        if (networkHelper.isConnected()) {
            startTimeout();
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_element_by_id_), ""), params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response){
                    // A response arriving after the watchdog fired is discarded entirely.
                    if (timedOut) return;
                    // The watchdog is stopped and the flags updated before the isFinishing check,
                    // so a response arriving while the activity closes still ends the watchdog.
                    timeoutThread.interrupt();

                    requestPending = false;
                    requestDone = true;

                    if (isFinishing()) return;

                    try{
                        if (category.equals("event")){
                            // Overwritten by each row, so the photo shown is the author of the
                            // last row; with an empty array it stays empty and loadPhoto sets a
                            // placeholder.
                            String authorPhoto = "";
                            for (int i = 0; i < response.length(); i++){
                                JSONObject eventItem = response.getJSONObject(i);

                                int id = eventItem.getInt("id");
                                String name = eventItem.getString("name"),
                                       type = eventItem.getString("type");
                                final String mainImage = eventItem.getString("main_media"),
                                             videoThumbnail = eventItem.getString("video_thumbnail"),
                                             date = eventItem.getString("start_date");
                                authorPhoto = eventItem.getString("author_photo");
                                String seen = eventItem.getString("already_seen");

                                itemTypes.add("event");
                                // The start date is formatted here, so every event row must have a
                                // start_date that formatDate accepts.
                                EventItem emb = new EventItem(id, formatDate(date), type, name, mainImage, videoThumbnail, seen);
                                eventItems.add(emb);
                            }

                            // Only the motif "new_place_event_added" switches the photo to the
                            // location image path.
                            if (motif.equals("new_place_event_added")) loadPhoto(motif, authorPhoto);
                            else loadPhoto("", authorPhoto);
                            eventAdapter.notifyDataSetChanged();
                            loading = false;
                            if (response.length() == 0) eventsExhausted = true;
                            else {
                                if (response.length() > 0) {
                                    // Paging trace: 10 rows move eventPage from 0 to 10 and keep
                                    // paging open, 7 rows mark the list exhausted, and 20 rows
                                    // still add only 10.
                                    if (response.length() % 10 == 0) eventPage += 10;
                                    else eventsExhausted = true;
                                }
                            }
                        }
                        else if (category.equals("location")){
                            // The location branch always loads the author photo from the profile
                            // path, whatever the motif.
                            String authorPhoto = "";
                            for (int i = 0; i < response.length(); i++){
                                JSONObject placeItem = response.getJSONObject(i);

                                int Id = placeItem.getInt("id");
                                String name = placeItem.getString("name"),
                                       type = placeItem.getString("type"),
                                       description = placeItem.getString("description");
                                final String mainImage = placeItem.getString("main_media"),
                                             videoThumbnail = placeItem.getString("video_thumbnail"),
                                             mapMarker = placeItem.getString("map_icon");
                                authorPhoto = placeItem.getString("author_photo");
                                String seen = placeItem.getString("already_seen");

                                // Rows of category "location" are tagged "place" in itemTypes.
                                itemTypes.add("place");
                                PlaceItem emb = new PlaceItem(Id, type, name, description, mainImage, videoThumbnail, mapMarker, seen);
                                placeItems.add(emb);
                            }

                            loadPhoto("", authorPhoto);
                            placeAdapter.notifyDataSetChanged();
                            loading = false;
                            if (response.length() == 0) placesExhausted = true;
                            else {
                                if (response.length() > 0) {
                                    if (response.length() % 10 == 0) placePage += 10;
                                    else placesExhausted = true;
                                }
                            }
                        }
                        else if (category.equals("opportunity")){
                            String authorPhoto = "";
                            for (int i = 0; i < response.length(); i++){
                                JSONObject opportunityItem = response.getJSONObject(i);

                                int Id = opportunityItem.getInt("id");
                                String name = opportunityItem.getString("name"),
                                        type = opportunityItem.getString("type"),
                                        description = opportunityItem.getString("description");
                                final String mainImage = opportunityItem.getString("main_media"),
                                             videoThumbnail = opportunityItem.getString("video_thumbnail"),
                                             mapMarker = opportunityItem.getString("map_icon");
                                authorPhoto = opportunityItem.getString("author_photo");
                                String seen = opportunityItem.getString("already_seen");

                                itemTypes.add("opportunity");
                                OpportunityItem emb = new OpportunityItem(Id, type, name, description, mainImage, videoThumbnail, mapMarker, seen);
                                opportunityItems.add(emb);
                            }

                            // Only the motif "new_place_opportunity_added" switches the photo to
                            // the location image path.
                            if (motif.equals("new_place_opportunity_added")) loadPhoto(motif, authorPhoto);
                            else loadPhoto("", authorPhoto);
                            opportunityAdapter.notifyDataSetChanged();
                            loading = false;
                            if (response.length() == 0) opportunitiesExhausted = true;
                            else {
                                if (response.length() > 0) {
                                    if (response.length() % 10 == 0) opportunityPage += 10;
                                    else opportunitiesExhausted = true;
                                }
                            }
                        }
                        else if (category.equals("online_shop")){
                            String authorPhoto = "";
                            for (int i = 0; i < response.length(); i++){
                                JSONObject onlineShopItem = response.getJSONObject(i);

                                int Id = onlineShopItem.getInt("id");
                                String name = onlineShopItem.getString("name"),
                                        type = onlineShopItem.getString("type");
                                final String mainImage = onlineShopItem.getString("main_media");
                                authorPhoto = onlineShopItem.getString("author_photo");
                                String seen = onlineShopItem.getString("already_seen");

                                itemTypes.add("online_shop");
                                OnlineShopItem emb = new OnlineShopItem(Id, type, name, mainImage, seen);
                                onlineShopItems.add(emb);
                            }

                            // Only the motif "new_place_online_shop_added" switches the photo to
                            // the location image path.
                            if (motif.equals("new_place_online_shop_added")) loadPhoto(motif, authorPhoto);
                            else loadPhoto("", authorPhoto);
                            onlineShopAdapter.notifyDataSetChanged();
                            loading = false;
                            if (response.length() == 0) onlineShopsExhausted = true;
                            else {
                                if (response.length() > 0) {
                                    if (response.length() % 10 == 0) onlineShopPage += 10;
                                    else onlineShopsExhausted = true;
                                }
                            }
                        }
                        else if (category.equals("small_ad")){
                            String authorPhoto = "";
                            for (int i = 0; i < response.length(); i++){
                                JSONObject talvaTecItem = response.getJSONObject(i);

                                int adId = talvaTecItem.getInt("id"),
                                    authorId = talvaTecItem.getInt("author_id");
                                authorPhoto = talvaTecItem.getString("author_photo");
                                String authorName = talvaTecItem.getString("author_name"),
                                       type = talvaTecItem.getString("type"),
                                       desc = talvaTecItem.getString("description");
                                final String image = talvaTecItem.getString("image"),
                                             videoThumbnail = talvaTecItem.getString("video_thumbnail");
                                String tel = talvaTecItem.getString("telephone"),
                                       subscribed = talvaTecItem.getString("subscribed"),
                                       seen = talvaTecItem.getString("already_seen");

                                // Small ads are tagged "small_ads", a different string from the
                                // request category "small_ad".
                                itemTypes.add("small_ads");
                                // Each ad keeps its own author photo and name, while photoView
                                // shows only the last row's author.
                                SmallAd talvaTec = new SmallAd(adId, authorId, authorPhoto, authorName, type, desc, tel, image, videoThumbnail, subscribed, seen);
                                talvaTecItems.add(talvaTec);
                            }

                            loadPhoto("", authorPhoto);
                            talvaTecAdapter.notifyDataSetChanged();
                            loading = false;
                            if (response.length() == 0) smallAdsExhausted = true;
                            else {
                                if (response.length() > 0) {
                                    // Small ads advance talvaTecPageCount, not talvaTecPage, by the
                                    // same rule of 10 rows per full page.
                                    if (response.length() % 10 == 0) talvaTecPageCount += 10;
                                    else smallAdsExhausted = true;
                                }
                            }
                        }

                        // Reached for every category, including one that matches no branch, in
                        // which case nothing is added and only the bars are hidden.
                        loadingBar.setVisibility(View.GONE);
                        moreLoadingBar.setVisibility(View.GONE);
                    }
                    catch(JSONException except){
                        loading = false;
                        loadingBar.setVisibility(View.GONE);
                        moreLoadingBar.setVisibility(View.GONE);
                        Toast.makeText(NotificationDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t){
                    // requestDone is set before the interrupt so the woken watchdog sees it and
                    // runs out instead of sleeping again.
                    requestDone = true;
                    requestPending = false;
                    timeoutThread.interrupt();
                    loading = false;
                    loadingBar.setVisibility(View.GONE);
                    moreLoadingBar.setVisibility(View.GONE);
                    // Unlike the success path, this callback does not check timedOut, so a failure
                    // after the timeout dialog still shows the error toast.
                    Toast.makeText(NotificationDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else showTimeoutDialog();
    }

    /**
     * Reports one element as seen; the user id is read again from preferences rather than from the
     * field, and both handlers are empty, so the result is ignored and no watchdog is started.
     */
    public void markSeen(int id, String category){
        int userId = userPreferences.getInt("user_id", 0);

        RequestParams params = new RequestParams();

        params.put("user_id", userId);
        params.put("id", id);
        params.put("category_of_element", category);

        NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_seen_), ""), params, new JsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t){}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response){}
        });
    }

    /**
     * Each open*Details method starts its screen for a result with request code 0, passing the
     * element id and the row position.
     */
    public void openEventDetails(int id, int position){
        Intent intent = new Intent(NotificationDetailsActivity.this, EventDetails.class);
        intent.putExtra("id", id);
        intent.putExtra("position", position);
        startActivityForResult(intent, 0);
    }

    public void openOnlineShopDetails(int id, int position){
        Intent intent = new Intent(NotificationDetailsActivity.this, OnlineShopDetails.class);
        intent.putExtra("id", id);
        intent.putExtra("position", position);
        // The online shop screen also receives empty message and suggestion extras.
        intent.putExtra("message_for_user", "");
        intent.putExtra("suggestion_for_user", "");
        startActivityForResult(intent, 0);
    }

    public void openOpportunityDetails(int id, int position){
        Intent intent = new Intent(NotificationDetailsActivity.this, OpportunityDetails.class);
        intent.putExtra("id", id);
        intent.putExtra("position", position);
        startActivityForResult(intent, 0);
    }

    public void openPlaceDetails(int id, int position){
        Intent intent = new Intent(NotificationDetailsActivity.this, LocationDetails.class);
        intent.putExtra("id", id);
        intent.putExtra("position", position);
        startActivityForResult(intent, 0);
    }

    /**
     * Used both for a real timeout and for a missing connection before any request is sent.
     */
    public void showTimeoutDialog(){
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(NotificationDetailsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        // Not cancelable, so back presses and outside taps do not close it; only the positive
        // button dismisses it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();
        // Only the main loading bar is hidden here; moreLoadingBar keeps whatever visibility it
        // had.
        loadingBar.setVisibility(View.GONE);

        positiveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        // Read first so the resource locale is switched before setContentView inflates the layout
        // and its strings.
        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();

        switch (locale){
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;

            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_notification_details);
        // Recording this name is what lets the broadcast receiver's checks pass while this screen
        // is in use.
        AppConfig.currentAddress = getLocalClassName();
        userId = userPreferences.getInt("user_id", 0);

        photoView = findViewById(R.id.photo);
        identityView = findViewById(R.id.identity);
        emptyView = findViewById(R.id.empty_view);
        loadingBar = findViewById(R.id.loading);
        loadingProgressLayout = findViewById(R.id.loading_progress);
        recyclerView = findViewById(R.id.recycler_view);
        moreLoadingBar = findViewById(R.id.more_loading);

        setTitle("");

        apiClient = new NetworkRequests();
        networkHelper = new NetworkChecker(this);
        createTimeoutThread();

        imageLoader = new ImageUtils(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, not only the one that opened this screen.
        notificationManager.cancelAll();

        Intent intent = getIntent();
        // The element id arrives as a String and is forwarded to the server as is.
        String id = intent.getStringExtra("id");
        category = intent.getStringExtra("category_of_element");
        motif = intent.getStringExtra("motif_of_element");
        identity = intent.getStringExtra("identity");

        // "no_subscribed" and "no_favoried" are placeholder values replaced by a generic user or
        // place label; any other value is shown verbatim. The extra must be present, because
        // equals is called on it.
        if (identity.equals("no_subscribed") || identity.equals("no_favoried")){
            if (identity.equals("no_subscribed")) identityView.setText(getString(R.string.an_user));
            else if(identity.equals("no_favoried")) identityView.setText(getString(R.string.a_place));
        }
        else {
            identityView.setText(identity);
        }

        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2), 1));
        recyclerView.setNestedScrollingEnabled(true);

        itemTypes = new ArrayList<String>();
        eventItems = new ArrayList<EventItem>();
        eventAdapter = new EventAdapter(this, eventItems);
        placeItems = new ArrayList<PlaceItem>();
        placeAdapter = new PlaceAdapter2(this, placeItems);
        opportunityItems = new ArrayList<OpportunityItem>();
        opportunityAdapter = new OpportunityAdapter2(this, opportunityItems);
        onlineShopItems = new ArrayList<OnlineShopItem>();
        onlineShopAdapter = new ShopItemAdapter(this, onlineShopItems);
        talvaTecItems = new ArrayList<SmallAd>();
        talvaTecAdapter = new TalvaTecListAdapter(this, talvaTecItems);

        requestParams = new RequestParams();

        // Replaces the watchdog built a few lines earlier with another unstarted one; startTimeout
        // will build yet another before starting it.
        createTimeoutThread();
        loadingBar.setVisibility(View.VISIBLE);

        if (category.equals("event")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(eventAdapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int i){
                    super.onScrollStateChanged(recyclerView, i);

                    // State 0 is the idle state, so visible rows are reported only after scrolling
                    // stops, not during the scroll.
                    if (i == 0){
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition(),
                                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                        // Each visible position triggers its own markSeen request, so five visible
                        // rows send five requests each time scrolling stops.
                        for (int j = firstVisiblePosition; j <= lastVisiblePosition; j++){
                            markSeen(eventItems.get(j).getId(), "event");
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            attachEventClicks(recyclerView, R.layout.recycler_view_event_item);
        } else if (category.equals("location")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(placeAdapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int i){
                    super.onScrollStateChanged(recyclerView, i);

                    if (i == 0){
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition(),
                                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                        for (int j = firstVisiblePosition; j <= lastVisiblePosition; j++){
                            markSeen(placeItems.get(j).getId(), "location");
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            attachPlaceClicks(recyclerView, R.layout.recycler_view_place_item);
        } else if (category.equals("opportunity")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(opportunityAdapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int i){
                    super.onScrollStateChanged(recyclerView, i);

                    if (i == 0){
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition(),
                                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                        for (int j = firstVisiblePosition; j <= lastVisiblePosition; j++){
                            markSeen(opportunityItems.get(j).getId(), "opportunity");
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            attachOpportunityClicks(recyclerView, R.layout.recycler_view_opportunity_item);
        } else if (category.equals("online_shop")) {
            // Online shop items use a two-column grid; findFirstVisibleItemPosition and
            // findLastVisibleItemPosition still return flat adapter positions, so the same index
            // loop applies.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            recyclerView.setAdapter(onlineShopAdapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int i){
                    super.onScrollStateChanged(recyclerView, i);

                    if (i == 0){
                        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition(),
                                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                        for (int j = firstVisiblePosition; j <= lastVisiblePosition; j++){
                            markSeen(onlineShopItems.get(j).getId(), "online_shop");
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            attachOnlineShopClicks(recyclerView, R.layout.grid_viewlist_online_shop_item);
        } else if (category.equals("small_ad")) {
            // Small ads get the seen-marking scroll listener like the other categories, but no
            // item click handler is attached here.
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(talvaTecAdapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int i){
                    super.onScrollStateChanged(recyclerView, i);

                    if (i == 0){
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition(),
                                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                        for (int j = firstVisiblePosition; j <= lastVisiblePosition; j++){
                            markSeen(talvaTecItems.get(j).getId(), "small_ad");
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }

        // The request carries the element id, its category, the motif and the locale, and the
        // server's JSON array is parsed by the branch matching category.
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("category_of_element", category);
        params.put("motif_of_element", motif);
        params.put("locale", locale);

        loadItems(params);

        IntentFilter filter = new IntentFilter();
        filter.addAction("comment_ad");
        filter.addAction("signalize_ad");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; registration
        // happens after the first load is sent.
        ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy(){
        // Matches the registration at the end of onCreate.
        unregisterReceiver(actionReceiver);

        // An open request is closed by interrupting the watchdog and setting requestDone, so its
        // loop runs out and timeoutHandler never shows a dialog on a destroyed activity.
        if (requestPending) {
            timeoutThread.interrupt();
            requestPending = false;
            requestDone = true;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // The home case has no break and falls into the default branch, so the call still
                // reaches the superclass method after onBackPressed.
                onBackPressed();

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        // Only defers to the framework; the receiver stays registered and AppConfig.currentAddress
        // is not changed until onDestroy or another writer.
        super.onPause();
    }

    @Override
    protected void onResume(){
        // Only defers to the framework; no data is reloaded when the screen comes back into view.
        super.onResume();
    }
}
