/*
 * Shows the signed-in user's notifications as a paged list and opens the matching screen when one
 * is tapped. onCreate applies the stored language, builds eight parallel lists behind a
 * NotificationAdapter, posts a "seen" request, and then either asks for storage permission or
 * calls loadNotifications for the first page. Each page is appended to the lists, and a
 * "notification_broadcast_listener" broadcast asks for the next page until endReached is set.
 * beginRequest starts a polling thread that, if no response arrives within timeoutMillis, wakes
 * timeoutHandler; the response callbacks check timedOut and ignore answers that arrive after that.
 * Tapping a row fires a read request and routes on the row's category and motif.
 */
package belvitra.localizer.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.NotificationAdapter;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.fragments.fragments_event.EventCommentsActivity;
import belvitra.localizer.fragments.fragments_online_shop.OnlineShopCommentsActivity;
import belvitra.localizer.fragments.fragments_opportunity.OpportunityCommentsActivity;
import belvitra.localizer.fragments.fragments_place.PlaceCommentsActivity;
import belvitra.localizer.fragments.fragments_small_ad.TalvaTecCommentsActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ListActivity whose list view is backed by the NotificationAdapter set in onCreate, with the
 * progress bar added as a footer row.
 */
public class NotificationsActivity extends ListActivity{

    private LinearLayout toolbar;
    private ProgressBar loadingBar;
    private TextView emptyView;
    private ImageButton backButton;
    /**
     * Holds the author id of each notification, parallel to the string lists below.
     */
    private ArrayList<Integer> authorIds;
    /**
     * Parallel lists: index i in each of these and in authorIds describes the same notification,
     * so they are only ever appended together in the success callback and cleared together in
     * onRefresh.
     */
    private ArrayList<String> ids, names, categories, mainImages, motifs, reads, extras;
    /**
     * Offset sent as start_id; it is reset to 0 by pull-to-refresh and moved forward by 10 after
     * each page whose size is a multiple of 10.
     */
    private int startId = 0;
    /**
     * Set once a page comes back empty or with a size that is not a multiple of 10; the broadcast
     * receiver loads no more pages while it is true.
     */
    private boolean endReached = false;
    /**
     * Read from user_informations in onCreate; 0 means no stored user, and then no first page is
     * loaded automatically.
     */
    private int userId = 0;
    /**
     * Read from app_informations; it picks the resource language in onCreate and is sent with
     * every page request.
     */
    private String locale = "";
    private SharedPreferences appPrefs, userPrefs;
    /**
     * True while a broadcast-triggered page load runs; cleared on success, failure, no connection
     * and timeout, so the next broadcast can load again.
     */
    private boolean loading = false;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created in onCreate, but the requests in this class go through the static
     * NetworkRequests.postData instead.
     */
    public NetworkRequests apiClient;
    private NetworkChecker connectionChecker;

    /**
     * Loads the next page each time the broadcast arrives; it is registered at the end of onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                // Both checks are needed: without endReached an exhausted list would be requested
                // again, and without loading two overlapping requests would append the same page
                // twice.
                if (!endReached && !loading) {
                    loading = true;
                    loadingBar.setVisibility(View.VISIBLE);
                    loadNotifications();
                }
            }
        }
    };

    private Thread timeoutThread; //Will contain the thread to dismiss request on timeout
    /**
     * With 20 ms per loop, 120000 ms gives 6000 loops in createTimeoutThread, so about two minutes
     * pass before the timeout dialog.
     */
    private int timeoutMillis = 120000; //The milliseconds after which the request will be considered as a timeout
    private boolean timedOut = false; //Tells wether the request timed out or not
    /**
     * beginRequest starts a new timeout thread only while this is false; response callbacks,
     * timeoutHandler and onDestroy set it back to false.
     */
    private boolean requestInProgress; //Tells wether there's a request in progress
    /**
     * Volatile because the timeout thread polls it while network callbacks write it on another
     * thread.
     */
    private volatile boolean responseReceived; //Tells wether we received a response

    //The following variables contain request codes used to execute intents for results and the request codes
    // used when requesting permissions to the system
    private final int storagePermissionRequest = 201;
    private final int extraRequestCode = 202;
    /**
     * Shared by both validation screens so onActivityResult can recognise either result with one
     * comparison.
     */
    public static int validationRequestCode = 99;
    /**
     * Created only by showAccountVerificationDialog and dismissed in onActivityResult once a
     * validation screen returns RESULT_OK.
     */
    private Dialog verificationDialog = null;

    //The method to load notifications
    public void loadNotifications(){
        // Offline: no request is made, the loading state is reset and the same dialog as for a
        // timeout is shown.
        if(connectionChecker.isConnected()) {

            // If a request is already being watched, no new timer starts and this request shares
            // the running one.
            beginRequest(); //Begin the network request

            //Prepare the request parameters
            RequestParams params = new RequestParams();
            params.put("locale", locale);
            // The user id is read again from preferences here rather than taken from the userId
            // field.
            params.put("user_id", userPrefs.getInt("user_id", 0));
            // The server returns the notifications that follow this offset, so the first page uses
            // 0 and the next one 10.
            params.put("start_id", startId);

            //From the app preferences, we take the address where we make our POST request
            String address = appPrefs.getString(getString(R.string.access_notification_), "");

            //Make the request
            NetworkRequests.postData(120000, address, params, new JsonHttpResponseHandler() {

                // Callback method to handle the successful response
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                    //Firstly, we check if the request was not timed out already
                    if(timedOut){
                        // A late response after timeoutHandler ran is dropped whole; the handler
                        // has already hidden the progress and shown the dialog.
                        return;
                    }

                    //We stop the timeout thread, as we got a response
                    timeoutThread.interrupt();
                    requestInProgress = false;
                    responseReceived = true;

                    // The activity is closing, so the lists and views are left untouched.
                    if (isFinishing()) {
                        return;
                    }

                    //If the request returned 0 elements, stop future requests
                    if (response.length() == 0) {
                        endReached = true;

                        //If the request returned positive number of elements, and that number is the 10 multiples,
                        // suppose the response might be incomplete, so we should make another request
                    } else if (response.length() > 0) {
                        // A full page such as 10 or 20 rows moves startId from 0 to 10 so the next
                        // broadcast fetches more; a page of 7 sets endReached. Only 10 is ever
                        // added here, even when 20 rows arrive.
                        if (response.length() % 10 == 0) {
                            startId += 10;
                        } else {
                            endReached = true;
                        }
                    }

                    try {

                        //We populate our arrays
                        for (int i = 0; i < response.length(); i++) {
                            // All eight values of an object are read before anything is added, so
                            // an object missing a key throws before any list grows and the lists
                            // stay aligned.
                            JSONObject object = response.getJSONObject(i);

                            String id = object.getString("id_of_element");
                            int authorId = object.getInt("author_id");
                            String category = object.getString("category_of_element");
                            String name = object.getString("name_of_element");
                            String mainImage = object.getString("main_image_of_element");
                            String motif = object.getString("motif_of_element");
                            String read = object.getString("read_of_element");
                            String extra = object.getString("extra_of_element");

                            ids.add(id);
                            authorIds.add(authorId);
                            categories.add(category);
                            names.add(name);
                            mainImages.add(mainImage);
                            motifs.add(motif);
                            reads.add(read);
                            extras.add(extra);
                        }

                        //And refresh our adapter; in this case we don't need to call clear adapter
                        NotificationAdapter adapter = (NotificationAdapter) getListAdapter();
                        adapter.notifyDataSetChanged();
                        loadingBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        loading = false;

                        //We also show a message if the list is empty
                        if (getListAdapter().getCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }

                    }catch(JSONException e){
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    if(timedOut){
                        return;
                    }
                    timeoutThread.interrupt();
                    requestInProgress = false;
                    responseReceived = true;
                    if (isFinishing()) {
                        return;
                    }
                    loadingBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    loading = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                    // An error answered with a JSON body goes through the string overload so both
                    // failure forms share one cleanup.
                    onFailure(statusCode, headers, (String) null, error);
                }
            });
        }else{
            // Clearing loading lets a later broadcast try again once the connection is back.
            loading = false;
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            showTimeoutDialog();
        }
    }

    /**
     * The "type" extra tells the validation screen which channel to check; the result comes back
     * to onActivityResult under validationRequestCode.
     */
    public void openEmailValidation(){
        Intent emailValidationIntent = new Intent(NotificationsActivity.this, EmailValidationActivity.class);
        emailValidationIntent.putExtra("type", "email");
        startActivityForResult(emailValidationIntent, validationRequestCode);
    }

    /**
     * Only builds the thread; beginRequest builds a fresh one each time because a Java Thread
     * cannot be started twice. The loop sleeps 20 ms at a time only while no response has arrived,
     * then messages timeoutHandler if there is still none.
     */
    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int i;
                //Each loop sleeps 20 milliseconds
                int totalLoops = timeoutMillis/20;

                for (i = 0; i < totalLoops; i++) {
                    // Once a response is flagged, the remaining iterations pass without sleeping,
                    // so the thread ends almost at once.
                    if(!responseReceived) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                //Execute if we reached the timeout period
                if(!responseReceived){
                    // The message carries nothing; it only makes timeoutHandler run its code on
                    // the main thread, where views may be changed.
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Same flow as openEmailValidation, with "telephone" as the type.
     */
    public void openPhoneValidation(){
        Intent phoneValidation = new Intent(NotificationsActivity.this, PhoneValidationActivity.class);
        phoneValidation.putExtra("type", "telephone");
        startActivityForResult(phoneValidation, validationRequestCode);
    }

    //A method to display account verification dialog
    public void showAccountVerificationDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_account_verification, null);
        TextView phoneButton = dialogView.findViewById(R.id.phone);
        TextView emailButton = dialogView.findViewById(R.id.email);

        verificationDialog = new Dialog(this, R.style.MaterialDialogSheet);
        verificationDialog.setContentView(dialogView);
        verificationDialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Touches outside are ignored, but the back key still cancels, and the cancel listener
        // then closes the whole screen.
        verificationDialog.setCanceledOnTouchOutside(false);

        verificationDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish(); //Close the activity in the case the dialog was cancelled
            }
        });

        verificationDialog.show();

        phoneButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openPhoneValidation();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openEmailValidation();
            }
        });
    }

    //Shows the request for storage and location permission dialog
    public void showStoragePermissionDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.enable_storage_dialog, null);

        TextView positiveButton = dialogView.findViewById(R.id.positive_button);
        TextView negativeButton = dialogView.findViewById(R.id.negative_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Only permissions not yet granted are collected, and onRequestPermissionsResult
                // then sees just these.
                ArrayList<String> permissions = new ArrayList<>();

                //If write external storage is not granted, add to permissions to request
                if(ContextCompat.checkSelfPermission(NotificationsActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                //If read external storage it not granted, add to permission to request
                if(ContextCompat.checkSelfPermission(NotificationsActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                //If location permission it not granted, add it to permission to request
                if(ContextCompat.checkSelfPermission(NotificationsActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // requestPermissions takes a String array, so the list is copied in order.
                String[] permissionsArray = new String[permissions.size()];
                for(int i = 0; i < permissions.size(); i++){
                    permissionsArray[i] = permissions.get(i);
                }

                //Request permissions from the system
                ActivityCompat.requestPermissions(NotificationsActivity.this, permissionsArray, storagePermissionRequest);
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish(); //Close activity
            }
        });
    }

    //Displays a dialog in case of no internet or a timed out request
    public void showTimeoutDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Only a successful validation closes the verification dialog; a cancelled validation leaves
     * it showing so the user has to choose again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == validationRequestCode && resultCode == RESULT_OK){
            verificationDialog.dismiss();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: the language is set before setContentView so inflated text uses it, and the
     * receiver is registered last, after the lists and adapter it uses exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Extract the current locale
        appPrefs = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        locale = appPrefs.getString("locale", "");

        Configuration configuration  = new Configuration();
        // Only "en" and "fr" change the configuration; any other stored value keeps the device's
        // default resources.
        switch (locale){
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        setContentView(R.layout.activity_notifications);

        connectionChecker = new NetworkChecker(this);
        apiClient = new NetworkRequests();
        // Makes sure timeoutThread is not null before any request or callback uses it.
        createTimeoutThread();
        toolbar = findViewById(R.id.toolbar);
        // The progress bar is a list footer, so it takes one row after the notifications; the
        // click listener ignores that row.
        loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingBar.setIndeterminate(true);
        getListView().addFooterView(loadingBar);
        loadingBar.setVisibility(View.GONE);
        emptyView = findViewById(R.id.empty_view);
        backButton = findViewById(R.id.back);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //authorIds, ids, names, categories, mainImages, motifs, reads, extras
        authorIds = new ArrayList<>();
        ids = new ArrayList<>();
        names = new ArrayList<>();
        categories = new ArrayList<>();
        mainImages = new ArrayList<>();
        motifs = new ArrayList<>();
        reads = new ArrayList<>();
        extras = new ArrayList<>();

        // These lists are later changed in place and the adapter is notified; the lists are never
        // replaced, so the adapter always sees the current data.
        NotificationAdapter adapter = new NotificationAdapter(this, ids, authorIds, categories, names, mainImages, motifs, reads, extras);
        setListAdapter(adapter);

        refreshLayout = findViewById(R.id.refresh_notification);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorGreen),
                getResources().getColor(R.color.colorBlue), getResources().getColor(R.color.colorRed),
                getResources().getColor(R.color.colorRedVin), getResources().getColor(R.color.colorYellow));

        // Pull-to-refresh reloads from the first page: paging is reset and all eight lists are
        // cleared and shown empty before the request, so page 0 is not appended after the old
        // rows.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                startId = 0;
                endReached = false;

                //Clear the arraylists because we'll reload the notifications
                authorIds.clear();
                ids.clear();
                names.clear();
                categories.clear();
                mainImages.clear();
                motifs.clear();
                reads.clear();
                extras.clear();
                ((NotificationAdapter) getListAdapter()).notifyDataSetChanged();

                loadNotifications();
            }
        });

        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes this app's notifications from the status bar, since the user is now viewing
        // them.
        manager.cancelAll();

        Intent clear_number_notification = new Intent();
        clear_number_notification.setAction("clear_number_notification_broadcast_listener");
        // Sends a broadcast with this action and no extras.
        sendBroadcast(clear_number_notification);

        // A tap marks the row as read on the server, turns its background white, then picks a
        // screen from the row's category and motif; within each category the motif checks come
        // before the check for an id containing "/".
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(position >= ids.size()){
                    return; //The loading bar footer row has no notification
                }
                //set read_of_element to yes and remove background color
                RequestParams params = new RequestParams();
                params.put("user_id", userPrefs.getInt("user_id", 0));
                params.put("id", ids.get(position));
                params.put("category_of_element", categories.get(position));

                // The row turns white at once, whatever the read request later returns.
                view.setBackgroundColor(ContextCompat.getColor(NotificationsActivity.this, R.color.colorWhite));

                //From the app preferences, we take the address where we make our POST request
                String address = appPrefs.getString(getString(R.string.set_notification_read_), "");

                //Make the request
                NetworkRequests.postData(120000, address, params, new JsonHttpResponseHandler() {

                    //Callback method to handle the successful response
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    }

                });


                // Stays null only for an unknown category, which returns before startActivity.
                Intent activityDetails = null;

                if(categories.get(position).equals("event")){

                    if(motifs.get(position).equals("commented")){
                        activityDetails = new Intent(NotificationsActivity.this, EventCommentsActivity.class);
                        // Ids without "/" are numeric here and passed as int; ids with "/" reach
                        // NotificationDetailsActivity as strings.
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                        activityDetails.putExtra("author_id", authorIds.get(position));
                        activityDetails.putExtra("name", names.get(position));

                        // extras holds fields joined by "##": for "a##b##7", details[0] is "a",
                        // details[1] is "b" and details[2] is "7". Comment screens use the first
                        // field as the type.
                        String[] details = extras.get(position).split("##");
                        String type = details[0];
                        activityDetails.putExtra("type", type);
                        activityDetails.putExtra("main_media", mainImages.get(position));

                    }else if(motifs.get(position).equals("element_deleted_by_admin")){
                        activityDetails = new Intent(NotificationsActivity.this,
                                EventDetails.class);

                        // For events the whole extras string is the message, while locations and
                        // opportunities pass only its second "##" field.
                        activityDetails.putExtra("message_for_user", extras.get(position));
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));

                    }else if(motifs.get(position).equals("suggestion_by_admin")){
                        activityDetails = new Intent(NotificationsActivity.this, EventDetails.class);
                        activityDetails.putExtra("suggestion_for_user", extras.get(position));
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));

                    }else if(ids.get(position).contains("/")){
                        activityDetails = new Intent(NotificationsActivity.this,
                                NotificationDetailsActivity.class);
                        activityDetails.putExtra("id", ids.get(position));
                        activityDetails.putExtra("category_of_element", "event");
                        activityDetails.putExtra("motif_of_element", motifs.get(position));
                        activityDetails.putExtra("identity", names.get(position));

                    }else {
                        activityDetails = new Intent(NotificationsActivity.this,
                                EventDetails.class);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                    }

                }else if(categories.get(position).equals("location")){

                    if(motifs.get(position).equals("commented")){
                        activityDetails = new Intent(NotificationsActivity.this,
                                PlaceCommentsActivity.class);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                        activityDetails.putExtra("author_id", authorIds.get(position));
                        activityDetails.putExtra("name", names.get(position));

                        String[] details = extras.get(position).split("##");
                        String type = details[0];
                        activityDetails.putExtra("type", type);
                        activityDetails.putExtra("main_media", mainImages.get(position));

                    }else if(motifs.get(position).equals("element_deleted_by_admin")){
                        activityDetails = new Intent(NotificationsActivity.this, LocationDetails.class);

                        String[] details = extras.get(position).split("##");
                        // The deletion message is the second "##" field of extras.
                        String message = details[1];
                        activityDetails.putExtra("message_for_user", message);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                    }else if(motifs.get(position).equals("suggestion_by_admin")){
                        activityDetails = new Intent(NotificationsActivity.this, LocationDetails.class);
                        activityDetails.putExtra("suggestion_for_user", extras.get(position));
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));

                    }else if(motifs.get(position).equals("new_place_advertisment_spot_added")){
                        activityDetails = new Intent(NotificationsActivity.this, LocationDetails.class);

                        String[] details = extras.get(position).split("##");
                        // The third "##" field is the id of the element to open, so "x##y##42"
                        // opens element 42.
                        String elementId = details[2];
                        activityDetails.putExtra("id", Integer.parseInt(elementId));

                    }else if(ids.get(position).contains("/")){
                        activityDetails = new Intent(NotificationsActivity.this,
                                NotificationDetailsActivity.class);
                        activityDetails.putExtra("id", ids.get(position));
                        activityDetails.putExtra("category_of_element", "location");
                        activityDetails.putExtra("motif_of_element", motifs.get(position));
                        activityDetails.putExtra("identity", names.get(position));

                    }else {
                        activityDetails = new Intent(NotificationsActivity.this,
                                LocationDetails.class);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                    }

                }else if(categories.get(position).equals("opportunity")){

                    if(motifs.get(position).equals("commented")){

                        activityDetails = new Intent(NotificationsActivity.this, OpportunityCommentsActivity.class);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                        activityDetails.putExtra("author_id", authorIds.get(position));
                        activityDetails.putExtra("name", names.get(position));

                        String[] details = extras.get(position).split("##");
                        String type = details[0];
                        activityDetails.putExtra("type", type);
                        activityDetails.putExtra("main_media", mainImages.get(position));

                    }else if(motifs.get(position).equals("element_deleted_by_admin")){
                        activityDetails = new Intent(NotificationsActivity.this, OpportunityDetails.class);

                        String[] details = extras.get(position).split("##");
                        String message = details[1];
                        activityDetails.putExtra("message_for_user", message);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));

                    }else if(motifs.get(position).equals("suggestion_by_admin")){
                        activityDetails = new Intent(NotificationsActivity.this, OpportunityDetails.class);
                        activityDetails.putExtra("suggestion_for_user", extras.get(position));
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));

                    }else if(ids.get(position).contains("/")){
                        activityDetails = new Intent(NotificationsActivity.this, NotificationDetailsActivity.class);
                        activityDetails.putExtra("id", ids.get(position));
                        activityDetails.putExtra("category_of_element", "opportunity");
                        activityDetails.putExtra("motif_of_element", motifs.get(position));
                        activityDetails.putExtra("identity", names.get(position));

                    }else {
                        activityDetails = new Intent(NotificationsActivity.this, OpportunityDetails.class);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                    }

                }else if(categories.get(position).equals("small_ad")){

                    if(motifs.get(position).equals("commented")){

                        activityDetails = new Intent(NotificationsActivity.this, TalvaTecCommentsActivity.class);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                        activityDetails.putExtra("author_id", authorIds.get(position));
                        // The comments screen for this category takes the name under "description"
                        // rather than "name".
                        activityDetails.putExtra("description", names.get(position));

                        String[] details = extras.get(position).split("##");
                        String type = details[0];
                        activityDetails.putExtra("type", type);
                        activityDetails.putExtra("main_media", mainImages.get(position));

                    }else if(motifs.get(position).equals("element_deleted_by_admin")){
                        // This category has no suggestion branch, so a suggestion motif goes on to
                        // the "/" check or the plain details screen.
                        activityDetails = new Intent(NotificationsActivity.this, TalvaTecDetails.class);
                        activityDetails.putExtra("message_for_user", extras.get(position));
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));

                    }else if(ids.get(position).contains("/")){
                        activityDetails = new Intent(NotificationsActivity.this, NotificationDetailsActivity.class);
                        activityDetails.putExtra("id", ids.get(position));
                        activityDetails.putExtra("category_of_element", "small_ad");
                        activityDetails.putExtra("motif_of_element", motifs.get(position));
                        activityDetails.putExtra("identity", names.get(position));

                    }else {
                        activityDetails = new Intent(NotificationsActivity.this, TalvaTecDetails.class);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                    }

                }else if(categories.get(position).equals("online_shop")){

                    if(motifs.get(position).equals("commented")){

                        activityDetails = new Intent(NotificationsActivity.this, OnlineShopCommentsActivity.class);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                        activityDetails.putExtra("author_id", authorIds.get(position));
                        activityDetails.putExtra("name", names.get(position));

                        String[] details = extras.get(position).split("##");
                        String type = details[0];
                        activityDetails.putExtra("type", type);
                        activityDetails.putExtra("main_media", mainImages.get(position));

                    }else if(motifs.get(position).equals("element_deleted_by_admin")){
                        activityDetails = new Intent(NotificationsActivity.this, OnlineShopDetails.class);
                        activityDetails.putExtra("message_for_user", extras.get(position));
                        // Every online-shop route sets both message_for_user and
                        // suggestion_for_user, using an empty string for the one that does not
                        // apply.
                        activityDetails.putExtra("suggestion_for_user", "");
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));

                    }else if(motifs.get(position).equals("suggestion_by_admin")){
                        activityDetails = new Intent(NotificationsActivity.this, OnlineShopDetails.class);
                        activityDetails.putExtra("suggestion_for_user", extras.get(position));
                        activityDetails.putExtra("message_for_user", "");
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));

                    }else if(motifs.get(position).equals("new_online_shop_advertisment_spot_added")){
                        activityDetails = new Intent(NotificationsActivity.this, OnlineShopDetails.class);

                        String[] details = extras.get(position).split("##");
                        String elementId = details[2];
                        activityDetails.putExtra("id", Integer.parseInt(elementId));
                        activityDetails.putExtra("message_for_user", "");
                        activityDetails.putExtra("suggestion_for_user", "");

                    }else if(ids.get(position).contains("/")){
                        activityDetails = new Intent(NotificationsActivity.this, NotificationDetailsActivity.class);
                        activityDetails.putExtra("id", ids.get(position));
                        activityDetails.putExtra("category_of_element", "online_shop");
                        activityDetails.putExtra("motif_of_element", motifs.get(position));
                        activityDetails.putExtra("identity", names.get(position));

                    }else {
                        activityDetails = new Intent(NotificationsActivity.this, OnlineShopDetails.class);
                        activityDetails.putExtra("id", Integer.parseInt(ids.get(position)));
                        activityDetails.putExtra("message_for_user", "");
                        activityDetails.putExtra("suggestion_for_user", "");
                    }

                }else if(categories.get(position).equals("information")){

                    // Information notifications have no element screen: a "/" id opens the generic
                    // details screen under the app's name, and any other id opens
                    // InformationActivity with extras as the link.
                    if(ids.get(position).contains("/")){
                        activityDetails = new Intent(NotificationsActivity.this, NotificationDetailsActivity.class);
                        activityDetails.putExtra("id", ids.get(position));
                        activityDetails.putExtra("category_of_element", "information");
                        activityDetails.putExtra("motif_of_element", motifs.get(position));
                        activityDetails.putExtra("identity", getString(R.string.app_name));

                    }else {
                        activityDetails = new Intent(NotificationsActivity.this, InformationActivity.class);
                        activityDetails.putExtra("detail_link", extras.get(position));
                    }

                }else{
                    // Unknown categories open nothing, though the read request has already been
                    // sent and the row whitened.
                    return;
                }
                startActivity(activityDetails);

            }
        });

        //Now prepare request parameters, to save that every notification was seen
        RequestParams params = new RequestParams();
        params.put("user_id", userPrefs.getInt("user_id", 0));

        // This request and the first page load may run together; they share one timeout thread,
        // and the first response to arrive stops it for both.
        beginRequest(); //Begin the network request

        //From the app preferences, we take the address where we make our POST request
        String address = appPrefs.getString(getString(R.string.set_notification_seen_), "");

        //Make the request
        NetworkRequests.postData(120000, address, params, new JsonHttpResponseHandler() {

            //Callback method to handle the successful response
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                //Firstly, we check if the request was not timed out already
                if(timedOut){
                    return;
                }

                //We stop the timeout thread, as we got a response
                timeoutThread.interrupt();
                requestInProgress = false;
                responseReceived = true;

                if (isFinishing()) {
                    return;
                }

                // After the notification count is removed, the launcher badge shows only the
                // stored message count, or is removed when that count is 0.
                int numberOfMessages = appPrefs.getInt("number_of_message", 0);
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.remove("number_of_notification");
                editor.apply();
                if (numberOfMessages > 0) {
                    ShortcutBadger.applyCount(getApplicationContext(), numberOfMessages);
                } else {
                    ShortcutBadger.removeCount(NotificationsActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {

            }

        });

        // The verification dialog appears when sign-up is marked as started but no login is
        // stored.
        if(userPrefs.getString("sign_state", "").equals("sign_started") &&
                userPrefs.getString("user_login", "").equals("")){
            showAccountVerificationDialog();
        }

        //Extract the user id to prevent loading notifications while user id not extracted
        userId = userPrefs.getInt("user_id", 0);

        // With no stored user id, neither the permission dialog nor the first load happens.
        if(userId != 0){
            // From API 23 on, storage permissions are granted at runtime, so if either is missing
            // the dialog is shown and the first load waits for onRequestPermissionsResult.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED){
                    showStoragePermissionDialog();

                }else{
                    // Posting runs the load after the layout pass, so setRefreshing can show the
                    // spinner on the laid-out view.
                    refreshLayout.post(new Runnable(){
                        @Override
                        public void run(){
                            refreshLayout.setRefreshing(true);
                            loadNotifications();
                        }
                    });
                }
            }else{
                refreshLayout.post(new Runnable(){
                    @Override
                    public void run(){
                        refreshLayout.setRefreshing(true);
                        loadNotifications();
                    }
                });
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("notification_broadcast_listener");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Stopping the timeout thread with responseReceived set keeps timeoutHandler from showing
        // a dialog after the activity is gone.
        unregisterReceiver(receiver);
        if(requestInProgress) {
            timeoutThread.interrupt();
            requestInProgress = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    //Handles the permission results
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean writePermission = false;
        boolean locationPermission = false;
        boolean readPermission = false;

        // Only storagePermissionRequest is handled; any other code does nothing.
        switch (requestCode){
            case storagePermissionRequest:
                // An empty result, such as an interrupted request, closes the screen.
                if(grantResults.length > 0){
                    //The check stops at the first denied storage permission;
                    // any permission passed before it counts as granted storage
                    for(int i = 0; i < permissions.length; i++){
                        if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && grantResults[i] != PackageManager.PERMISSION_GRANTED){
                            break;
                        }

                        if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                                && grantResults[i] != PackageManager.PERMISSION_GRANTED){
                            break;
                        }

                        // The location result is recorded but does not decide whether loading
                        // starts.
                        if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                            if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                                locationPermission = true;
                            }
                        }

                        // Reached for each permission checked before any break; e.g. a result
                        // holding only a granted or denied location permission still sets both
                        // flags and loads.
                        writePermission = true;
                        readPermission = true;
                    }

                    // If the first entry is a denied storage permission, the loop breaks before
                    // setting the flags and the screen closes.
                    if(writePermission && readPermission){
                        refreshLayout.post(new Runnable(){
                            @Override
                            public void run(){
                                refreshLayout.setRefreshing(true);
                                loadNotifications();
                            }
                        });
                    }else {
                        finish();
                    }
                }else{
                    finish();
                }
                break;

            default:
                break;
        }
    }

    //Will manage things in case of time out
    private Handler timeoutHandler = new Handler(){

        @Override
        public void handleMessage(Message message){
            timedOut = true;
            requestInProgress = false;
            loading = false;
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);

            //Display a dialog telling the user the connection is not good
            showTimeoutDialog();
        }
    };


    //This method can be called before any request is started
    private void beginRequest(){
        //Starts only if no thread is available
        if(!requestInProgress) {
            //Start the timeout system
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            requestInProgress = true;
            timedOut = false;
        }
    }
}
