/*
 * Shows the comments of one place in a list and lets the signed-in user post text comments or
 * attach photos. Eight parallel lists hold one entry per comment at the same index. loadComments
 * inserts older pages at index 0, and send and the media result append new rows at the end; each
 * change is followed by notifyDataSetChanged on the CommentAdapter built over those lists. Each
 * network request starts a watchdog thread that, if no reply arrives within timeoutMill, posts to
 * timeoutHandler, which marks the request as answered and shows the timeout dialog. Photos come
 * from the gallery or the camera and go through PlaceMessageImageActivity before a row is added. A
 * broadcast receiver applies the scroll position after a page loads and opens private messages.
 */
package belvitra.localizer.fragments.fragments_place;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import app.adapters.CommentAdapter;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.MessagesActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceCommentsActivity extends ListActivity{
    public NetworkRequests client;
    private TextView name;
    private TextView type;
    private LinearLayout header;
    private ProgressBar progressBar;
    private ProgressBar loadingBar;
    private ImageView mainImage;
    private EditText commentText;
    private ImageButton sendButton;
    private ImageButton cameraIcon;
    private ImageButton pictureIcon;
    private ImageButton backButton;
    private int user_id;
    private String user_login = "";
    private String user_identity = "";
    private String user_avatar = "";
    private String user_photo = "";
    private SharedPreferences user_information;
    private SharedPreferences app_information;
    private int authorID;
    private int placeID;
    private String placeName = "";
    private String placeType = "";
    private String main_image = "";
    private String locale = "";
    /**
     * commentID, identity, photo, comments, images, times, userLogins and statuses are parallel
     * lists. Row i of the adapter uses element i of each list, so every insert must touch all
     * eight lists at the same index.
     */
    private ArrayList<Integer> commentID;
    private ArrayList<String> identity;
    private ArrayList<String> photo;
    private ArrayList<String> comments;
    private ArrayList<String> images;
    private ArrayList<String> times;
    private ArrayList<String> userLogins;
    private ArrayList<String> statuses;
    /**
     * Watchdog length in milliseconds. The watchdog thread splits it into 20 ms sleeps.
     */
    private int timeoutMill = 120000;
    private NetworkChecker ncheck;
    /**
     * Set by timeoutHandler when the watchdog fires. The success handlers check it and drop a
     * reply that arrives after the timeout dialog was shown.
     */
    private boolean responded = false;
    private LinearLayout footer;
    private TextView text;
    /**
     * True while a watchdog is running. startTimeout uses it so that a request made during another
     * one starts no second thread.
     */
    private boolean loadingActivated;
    /**
     * Volatile because the main thread sets it and the watchdog thread reads it. True means a
     * reply came and the watchdog must not post its message.
     */
    private volatile boolean timeoutActivated;
    private Thread timeoutThread;
    /**
     * Built by a field initializer while the activity is constructed, so handleMessage runs on
     * that thread and may touch views. It resets loadingActivated so that the next request can
     * start a new watchdog.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            responded = true;
            loadingActivated = false;
            showTimeoutDialog();
        }
    };
    /**
     * Paging offset sent to the server. It grows by 15 after each reply whose length is a multiple
     * of 15.
     */
    private int start_id = 0;
    /**
     * ok is set by the first successful load. Each later load sets scroll, which asks the receiver
     * to keep the user's place after older rows are prepended.
     */
    private boolean ok = false;
    private boolean scroll = false;
    /**
     * Row count before a "see more" load, not counting the list header. The receiver uses it to
     * find the scroll target.
     */
    private int numberOfCommentsToScroll = 0;
    /**
     * Number of rows prepended so far. send uses it to find its optimistic row again after older
     * rows were inserted in front of it.
     */
    private int prependedCount = 0;
    /**
     * Handles both registered actions ("end" and "send_private_msg"). Either one first applies any
     * pending scroll.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(context == null)
                return;
            if(scroll){
                // Worked example: 15 rows plus the header gave numberOfCommentsToScroll = 15.
                // After 15 older rows are prepended the count is 31, so position 31 - 15 - 1 = 15
                // is selected. That is the last newly loaded row, just above the earlier first
                // comment at position 16.
                getListView().setSelectionFromTop(getListView().getCount() - numberOfCommentsToScroll - 1, 0);
                scroll = false;
            }
            // Opens a conversation with the contact carried in the broadcast extras. contact_id
            // defaults to 0 when it is absent.
            if(intent.getAction().equals("send_private_msg")){
                Intent messageIntent = new Intent(PlaceCommentsActivity.this, MessagesActivity.class);
                messageIntent.putExtra("contact_id", intent.getIntExtra("contact_id", 0));
                messageIntent.putExtra("contact_photo", intent.getStringExtra("contact_photo"));
                messageIntent.putExtra("contact_avatar", intent.getStringExtra("contact_avatar"));
                startActivity(messageIntent);
            }
        }
    };
    /**
     * Comments added in this session, sent back to the caller by onBackPressed.
     */
    private int nb_comment = 0;
    private long lastTime = 0;
    private LinearLayout toolbar;
    private ImageUtils imageLoader;
    /**
     * Request codes telling onActivityResult which screen returned: the gallery, the camera, or
     * the media-comment screen that both of them lead to.
     */
    private final int GALLERY = 1001;
    private final int CAMERA = 1003;
    private final int MESSAGE_MEDIA = 1002;
    /**
     * Temp file given to the camera as its output. Its absolute path is kept in outUri and passed
     * on when the camera returns.
     */
    private File outFile = null;
    private String outUri = null;

    /**
     * Starts a watchdog only when none is running. timeoutActivated is cleared before start(), so
     * the new thread sleeps rather than ending at once. responded is cleared so the coming reply
     * is accepted.
     */
    private void startTimeout(){
        if(loadingActivated){
            return;
        }
        createTimeoutThread();
        timeoutActivated = false;
        timeoutThread.start();
        loadingActivated = true;
        responded = false;
    }

    /**
     * A Thread can be started only once, so a new one is built for each request. The reply
     * handlers interrupt it and set timeoutActivated, which ends its sleeping.
     */
    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {
            public void run() {
                int intervalle = 20;
                // Worked example: 120000 / 20 = 6,000 passes of the loop. Each pass
                // sleeps 20 ms only while timeoutActivated is false. Once a reply sets it, the
                // remaining passes run without sleeping and no message is sent.
                int passes = timeoutMill/intervalle;
                // An interrupt only cuts short the current sleep. The loop still runs all its
                // passes, sleeping again unless timeoutActivated has been set.
                for (int i = 0; i < passes; i++) {
                    if (!timeoutActivated) {
                        try {
                            Thread.sleep(intervalle);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // The handler is reached only when no reply set timeoutActivated within the loop,
                // so the dialog appears once per unanswered request.
                if (!timeoutActivated) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // A gallery pick is forwarded with the place id. A single pick is passed as a String path
        // and a multiple pick as a list of paths, and selection_type tells the next screen which
        // one to read.
        if(requestCode == GALLERY){
            if(resultCode == Activity.RESULT_OK){
                Intent intent = new Intent(PlaceCommentsActivity.this, PlaceMessageImageActivity.class);
                intent.putExtra("id", placeID);
                if(data.getStringExtra("selection_type").equals("unique_selection")){
                    intent.putExtra("media_path", data.getStringExtra("path"));
                }else if (data.getStringExtra("selection_type").equals("multiple_selection")){
                    intent.putExtra("media_path", data.getStringArrayListExtra("path"));
                }
                intent.putExtra("selection_type", data.getStringExtra("selection_type"));
                startActivityForResult(intent, MESSAGE_MEDIA);
            }
        }else if(requestCode == CAMERA){
            if(resultCode == Activity.RESULT_OK){
                Intent intent = new Intent(PlaceCommentsActivity.this, PlaceMessageImageActivity.class);
                intent.putExtra("id", placeID);
                intent.putExtra("media_path", outUri);
                intent.putExtra("selection_type", "unique_selection");
                startActivityForResult(intent, MESSAGE_MEDIA);
            }
        }else if(requestCode == MESSAGE_MEDIA){
            if(resultCode == Activity.RESULT_OK){
                TimeZone tz = TimeZone.getDefault();
                int offset = tz.getOffset(Calendar.getInstance().getTime().getTime());
                SimpleDateFormat date = new SimpleDateFormat("HH:mm");

                commentText.setText("");
                commentID.add(user_id);
                photo.add(user_photo);
                // A non-blank avatar is shown in place of user_identity. send makes the same
                // choice.
                if(user_avatar.trim().equals("")){
                    identity.add(user_identity);
                }else {
                    identity.add(user_avatar);
                }
                comments.add(data.getStringExtra("comment"));
                images.add(data.getStringExtra("image"));
                userLogins.add(user_login);
                statuses.add("not_sent");
                lastTime += offset;
                // Local wall time formatted as HH:mm, for example 14:07.
                times.add(date.format(Calendar.getInstance().getTime()));
                int num = times.size() - 1;
                nb_comment ++;
                statuses.set(num, "sent");
                ((CommentAdapter)getListAdapter()).notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns nb_comment with RESULT_OK so that the caller can update its comment count.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent();
        intent.putExtra("nb_comment", nb_comment);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The theme is set before super.onCreate so that the activity's views are built with it.
        setTheme(R.style.PlaceTheme);
        super.onCreate(savedInstanceState);
        user_information = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        app_information = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        locale = app_information.getString("locale", "");
        Locale mLocale;
        Configuration config = new Configuration();
        // Only "en" and "fr" change the resources' locale. Any other value, including the ""
        // default, keeps the device locale.
        switch (locale){
            case "en":{
                mLocale = Locale.ENGLISH;
                config.locale = mLocale;
                getResources().updateConfiguration(config, null);
                break;
            }
            case "fr":{
                mLocale = Locale.FRENCH;
                config.locale = mLocale;
                getResources().updateConfiguration(config, null);
                break;
            }
        }
        setContentView(R.layout.comments);
        client = new NetworkRequests();
        ncheck = new NetworkChecker(this);
        createTimeoutThread();
        imageLoader = new ImageUtils(this);
        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlue));
        commentText = (EditText) findViewById(R.id.comment);
        sendButton = (ImageButton) findViewById(R.id.send);
        cameraIcon = (ImageButton) findViewById(R.id.take_photo);
        pictureIcon = (ImageButton) findViewById(R.id.select_photo);
        int height = (int) getResources().getDimension(R.dimen.length48);
        // Despite its name, this bar is added as a list header and sits above the oldest comment.
        // It stays hidden until a reply returns a full page of 15, and then offers to load more.
        footer = new LinearLayout(this);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        footer.setGravity(Gravity.CENTER);
        footer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlackTransparent));
        text = new TextView(this);
        text.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        text.setText(getString(R.string.see_more_comment));
        text.setGravity(Gravity.CENTER);
        text.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        // An indeterminate bar that replaces the "see more" text while a page is loading.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        footer.addView(text);
        footer.addView(progressBar);
        getListView().addHeaderView(footer);
        footer.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        mainImage = (ImageView)findViewById(R.id.main_image);
        name = (TextView) findViewById(R.id.name);
        type = (TextView)findViewById(R.id.type);
        setTitle("");

        Intent intent = getIntent();
        authorID = intent.getIntExtra("author_id", 0);
        placeID = intent.getIntExtra("id", 0);
        placeName = intent.getStringExtra("name");
        placeType = intent.getStringExtra("type");
        main_image = intent.getStringExtra("main_media");

        // The sender's details come from the stored login. A user_id of 0 means no one is signed
        // in, so the activity is finished.
        user_id = user_information.getInt("user_id", 0);
        user_login = user_information.getString("user_login", "");
        user_identity = user_information.getString("user_identity", "");
        user_avatar = user_information.getString("user_avatar", "");
        user_photo = user_information.getString("user_photo", "");

        if(user_id == 0){
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            finish();
        }

        name.setText(placeName);
        type.setText(placeType);
        // The cover image is looked up first in app-internal storage, then in the download folder,
        // and only then fetched from the image URL in settings, which is followed by main_image +
        // ".jpg". A blank name shows plain white.
        if(!main_image.trim().equals("")){
            if(!getFileStreamPath(main_image + ".jpg").exists()){
                if(!(new File(AppConfig.DOWNLOAD_DIR_PATH, main_image + ".jpg").exists())) {
                    imageLoader.loadImageWithFallback(app_information.getString(getString(R.string.get_image_location_), "") + main_image + ".jpg", mainImage);
                }else {
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + main_image + ".jpg", mainImage);
                }
            }else{
                imageLoader.loadImage("file://" + getFileStreamPath(main_image + ".jpg").getPath(), mainImage);
            }
        }else {
            mainImage.setImageResource(R.color.colorWhite);
        }

        // The lists are created before the adapter is built over them. Every later change to them
        // is followed by notifyDataSetChanged.
        commentID = new ArrayList<>();
        identity = new ArrayList<>();
        photo = new ArrayList<>();
        comments = new ArrayList<>();
        images = new ArrayList<>();
        times = new ArrayList<>();
        userLogins =new ArrayList<>();
        statuses = new ArrayList<>();

        // Sending starts disabled. The text watcher enables it only while the box holds at least
        // one character.
        sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
        sendButton.setEnabled(false);

        cameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(PlaceCommentsActivity.this.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    final File mediaStorage = PlaceCommentsActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    try {
                        // The temp file gets a unique "picked…jpg" name in the app's external
                        // pictures folder. If creation fails, the camera is not launched.
                        outFile = File.createTempFile(
                                "picked",
                                ".jpg",
                                mediaStorage
                        );
                        outUri = outFile.getAbsolutePath();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (outFile != null) {
                        // The camera app gets a content URI from the app's FileProvider authority,
                        // not the raw file path.
                        Uri photoURI = FileProvider.getUriForFile(PlaceCommentsActivity.this, "belvitra.localizer.android.fileprovider", outFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        PlaceCommentsActivity.this.startActivityForResult(takePictureIntent, CAMERA);
                    }
                }
            }
        });

        pictureIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // AppConfig.pendingCount is reset before the gallery opens with the
                // "message_image" extra.
                AppConfig.pendingCount = 0;
                Intent intent = new Intent(PlaceCommentsActivity.this, GalleryActivity.class);
                intent.putExtra("extra", "message_image");
                PlaceCommentsActivity.this.startActivityForResult(intent, GALLERY);
            }
        });

        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This checks the raw text, so spaces alone enable the button. send still ignores
                // a comment that is blank after trim.
                if(commentText.getText().toString().equals("")){
                    sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
                    sendButton.setEnabled(false);
                }else {
                    sendButton.setBackgroundResource(R.mipmap.send_location_comment);
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        setListAdapter(new CommentAdapter(this, authorID, placeName, commentID, photo, identity, comments, images, times, userLogins, user_login, statuses));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row count is taken before loading starts, minus one for the header, so that
                // the receiver can later scroll back to this point.
                numberOfCommentsToScroll = getListView().getCount() - 1;
                progressBar.setVisibility(View.VISIBLE);
                text.setVisibility(View.GONE);
                loadComments();
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("end");
        intentFilter.addAction("send_private_msg");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, intentFilter);

        // First page. start_id is 0 here.
        loadComments();
    }

    @Override
    protected void onDestroy(){
        // A running watchdog is stopped and flagged as answered so that it posts no timeout to a
        // destroyed activity.
        unregisterReceiver(receiver);
        if(loadingActivated){
            timeoutThread.interrupt();
            loadingActivated = false;
            timeoutActivated = true;
        }
        super.onDestroy();
    }

    /**
     * Entry point that takes a View argument, as used for click handlers declared in layout XML.
     */
    public void onSendClicked(View view){
        send(view);
    }

    /**
     * Posts the trimmed comment for the place. When online, the row appears at once as "not_sent"
     * and is switched to "sent" when the server answers "success". When offline, only the timeout
     * dialog is shown and the typed text is kept.
     */
    public void send(final View view){
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(Calendar.getInstance().getTime().getTime());
        SimpleDateFormat date = new SimpleDateFormat("HH:mm");

        final String comment = commentText.getText().toString().trim();
        if(comment.trim().equals("")){
            return;
        }
        final RequestParams params = new RequestParams();
        params.put("id", placeID);
        params.put("user_id", user_id);
        params.put("comment", comment);
        if(ncheck.isConnected()) {
            // The comment is shown at once with status "not_sent". num records its index so the
            // reply can update that same row, moved by the older rows prepended since then.
            commentID.add(user_id);
            photo.add(user_photo);
            if(user_avatar.trim().equals("")){
                identity.add(user_identity);
            }else {
                identity.add(user_avatar);
            }
            comments.add(comment);
            images.add("");
            userLogins.add(user_login);
            statuses.add("not_sent");
            lastTime += offset;
            times.add(date.format(Calendar.getInstance().getTime()));
            final int num = times.size() - 1;
            // Worked example: a comment sent at num = 20 while prependedCount is 30. A page of 15
            // then loads, making prependedCount 45. The reply updates index 20 + 45 - 30 = 35, the
            // same row.
            final int prependedAtSend = prependedCount;
            nb_comment ++;
            ((CommentAdapter)getListAdapter()).notifyDataSetChanged();

            // The watchdog starts before the request. The text box is cleared once the comment has
            // been copied into params and the list.
            startTimeout();
            commentText.setText("");
            // This request uses a 500000 ms limit, while the watchdog fires after timeoutMill
            // (120000 ms). The dialog can therefore appear before the request itself gives up.
            NetworkRequests.putData(500000, app_information.getString(getString(R.string.add_location_comment_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // On failure the watchdog is stopped unless it already fired. The row keeps
                    // its "not_sent" status.
                    if(!responded){
                        timeoutThread.interrupt();
                        loadingActivated = false;
                        timeoutActivated = true;
                    }
                    Toast.makeText(PlaceCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, JSONArray array) {
                    // A reply that comes after the timeout dialog is ignored. Otherwise the
                    // watchdog is stopped first, so it cannot fire while the reply is processed.
                    if (responded) return;
                    timeoutThread.interrupt();
                    loadingActivated = false;
                    timeoutActivated = true;
                    if (PlaceCommentsActivity.this.isFinishing()) {
                        return;
                    }
                    try {
                        JSONObject object = array.getJSONObject(0);
                        String message = object.getString("message");
                        if(message.equals("success")){
                            statuses.set(num + prependedCount - prependedAtSend, "sent");
                        }else if(message.equals("failed")){
                            // Retry puts the text back and calls send again. That appends a new
                            // "not_sent" row, and the earlier row stays as it was.
                            Snackbar.make(view, getString(R.string.comment_not_added), Snackbar.LENGTH_LONG).setAction(getString(R.string.try_again), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    commentText.setText(comment);
                                    send(view);
                                }
                            }).setActionTextColor(ContextCompat.getColor(PlaceCommentsActivity.this, R.color.colorPrimary)).show();
                        }
                        ((CommentAdapter) getListAdapter()).notifyDataSetChanged();
                    } catch (JSONException e) {
                    }
                }
            });
        }else{
            showTimeoutDialog();
        }
    }

    /**
     * Fetches one page of a place's comments, starting at start_id, and inserts it above the rows
     * already shown. Nothing happens when no user id is stored. When offline, only the timeout
     * dialog is shown.
     */
    public void loadComments(){
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(Calendar.getInstance().getTime().getTime());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat df1 = new SimpleDateFormat("HH:mm:ss");
        // The stored id is read again here, not the cached user_id field.
        if(user_information.getInt("user_id", 0) != 0){
            RequestParams params = new RequestParams();
            params.put("id", placeID);
            params.put("start_id", start_id);
            if(ncheck.isConnected()){
                startTimeout();
                NetworkRequests.postData(120000, app_information.getString(getString(R.string.access_location_comments_), ""), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        if(!responded){
                            timeoutThread.interrupt();
                            loadingActivated = false;
                            timeoutActivated = true;
                        }
                        loadingBar.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        text.setVisibility(View.VISIBLE);
                        Toast.makeText(PlaceCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                        // The JSONObject error form is routed to the String form so that both
                        // failure paths share the same cleanup.
                        onFailure(statusCode, headers, String.valueOf(errorResponse), t);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] header, JSONArray array) {
                        if(responded) return;
                        timeoutThread.interrupt();
                        loadingActivated = false;
                        timeoutActivated = true;
                        if(PlaceCommentsActivity.this.isFinishing()) return;
                        // The first success only sets ok. Every later one sets scroll, which the
                        // receiver applies on its next broadcast.
                        if(ok){
                            scroll = true;
                        }else {
                            ok = true;
                        }
                        if(array.length() == 0){
                            footer.setVisibility(View.GONE);
                        }else if(array.length() > 0){
                            // A page is 15 comments. A multiple of 15 means more may exist, so the
                            // offset moves on and "see more" is shown. For example, 15 rows give
                            // start_id 15 and show the header, while 7 rows hide it.
                            if(array.length() % 15 == 0){
                                start_id += 15;
                                footer.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                text.setVisibility(View.VISIBLE);
                            }else {
                                footer.setVisibility(View.GONE);
                            }
                        }
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                int comment_id = object.getInt("id");
                                String photo1 = object.getString("photo");
                                String identity1 = object.getString("identity");
                                String s = object.getString("comment");
                                String image = object.getString("image");
                                String userLogin = object.getString("user_login");
                                String date = object.getString("date_of_comment");
                                // Each element is inserted at index 0, so the last element of the
                                // array ends up as the top row. All eight lists are inserted
                                // together so that they stay aligned.
                                commentID.add(0, comment_id);
                                photo.add(0, photo1);
                                identity.add(0, identity1);
                                comments.add(0, s);
                                images.add(0, image);
                                // Values containing "-" are full timestamps and are shown as
                                // "yyyy-MM-dd HH:mm". Other values are times only. Both are
                                // shifted by the zone offset and lose their seconds. For example,
                                // "09:15:42" with a one-hour offset becomes "10:15:42", shown as
                                // "10:15".
                                if(date.contains("-")) {
                                    Date date1 = df.parse(date);
                                    lastTime = date1.getTime();
                                    lastTime += offset;
                                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastTime));
                                    times.add(0, date.substring(0, date.length() - 3));
                                }else {
                                    Date date1 = df1.parse(date);
                                    lastTime = date1.getTime();
                                    lastTime += offset;
                                    date = new SimpleDateFormat("HH:mm:ss").format(new Date(lastTime));
                                    times.add(0, date.substring(0, date.length() - 3));
                                }
                                userLogins.add(0, userLogin);
                                statuses.add(0, "sent");
                                // Counts every prepended row, for send's index correction.
                                prependedCount++;
                            }
                            ((CommentAdapter) getListAdapter()).notifyDataSetChanged();
                            // The initial spinner is hidden after a reply has been parsed without
                            // error, or when the request fails.
                            loadingBar.setVisibility(View.GONE);
                        } catch (JSONException | ParseException e) {
                        }
                    }
                });
            }else {
                showTimeoutDialog();
            }
        }
    }

    /**
     * Builds a non-cancelable sheet dialog that closes only from its button. It is used both when
     * the watchdog fires and when no connection is found before a request.
     */
    public void showTimeoutDialog() {
        View view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView button = (TextView) view.findViewById(R.id.positive_button);
        final Dialog timeoutDialog = new Dialog(this, R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(view);
        timeoutDialog.setCancelable(false);
        timeoutDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        timeoutDialog.show();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeoutDialog.dismiss();
            }
        });
    }
}
