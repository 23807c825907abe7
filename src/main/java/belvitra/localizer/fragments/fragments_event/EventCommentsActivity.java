/*
 * Shows the comment thread of one event, loads older comments from a server fifteen at a time
 * through a "see more" list header, and lets the user post text or photo comments. Eight parallel
 * lists hold one row per index and are handed to a CommentAdapter. Loaded pages are inserted at
 * index 0 and the user's own comments are appended at the end, and the adapter is notified after
 * each change. Network calls share one timeout thread and the loading, cancelled and timedOut
 * flags: startTimeout starts a countdown that posts to timeoutHandler unless a response handler
 * cancels it first. On back, the number of comments added is returned to the caller.
 */
package belvitra.localizer.fragments.fragments_event;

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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.MessagesActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import cz.msebera.android.httpclient.Header;

import app.adapters.CommentAdapter;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCommentsActivity extends ListActivity {
    /**
     * authorId is only passed to the adapter, eventId is sent as "id" in every request, and userId
     * comes from preferences, where 0 means no signed-in user.
     */
    private int authorId, eventId, userId;
    /**
     * The user* values are read from the user_informations preferences and copied into each row
     * the user posts; the event values come from the launching intent.
     */
    private String eventName = "", eventType = "", mainMedia = "", userLogin = "", userIdentity = "", userAvatar = "", userPhoto = "", locale = "";
    private TextView nameView, typeView, seeMoreText;
    private EditText commentInput;
    private ImageButton sendButton, takePhotoButton, selectPhotoButton, backButton;
    private ImageView mainImage;
    private LinearLayout toolbar, seeMoreLayout;
    private ProgressBar loadingBar, seeMoreProgress;

    // Loading data stuff
    private int timeout = 120000;
    /**
     * Set only by timeoutHandler; once true, response handlers skip their work because the timeout
     * dialog has already been shown.
     */
    private boolean timedOut = false;
    private Thread timeoutThread;
    public NetworkRequests httpClient;
    /**
     * Built on the thread that constructs the activity, so handleMessage runs on the UI thread and
     * can mark the request as ended and show the dialog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            loading = false;
            showTimeoutDialog();
        }
    };

    // Comment loading stuff
    private int loadedCount = 0;
    /**
     * loadedOnce separates the first page from later ones; scrollToBottom marks a pending scroll
     * restore that the broadcast receiver consumes.
     */
    private boolean loadedOnce = false, scrollToBottom = false;
    /**
     * Number of comment rows before a see-more load, taken as list count minus the header row.
     */
    private int scrollOffset = 0;
    /**
     * Total rows ever inserted at index 0; send uses its growth to find where its row has moved.
     */
    private int prependedCount = 0;
    /**
     * One entry per row, kept at the same index across all eight lists.
     */
    private ArrayList<Integer> commentIds;
    private ArrayList<String> identities, photos, comments, images, dates, logins, statuses;

    private SharedPreferences userPrefs, appPrefs;
    private ImageUtils imageLoader;
    private NetworkChecker networkChecker;
    /**
     * Any broadcast matching the filter first applies a pending scroll restore; only
     * "send_private_msg" also opens a private conversation with the contact fields from the
     * broadcast.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                // Keep the previously first comment in place after loading older ones
                if (scrollToBottom) {
                    // Worked case: header plus 15 rows gives scrollOffset 15; after 15 older rows
                    // arrive the count is 31, and the selection moves to position 31 - 15 - 1 =
                    // 15.
                    getListView().setSelectionFromTop(getListView().getCount() - scrollOffset - 1, 0);
                    scrollToBottom = false;
                }

                String action = intent.getAction();
                if (action.equals("send_private_msg")) {
                    Intent messageIntent = new Intent(EventCommentsActivity.this, MessagesActivity.class);
                    messageIntent.putExtra("contact_id", intent.getIntExtra("contact_id", 0));
                    messageIntent.putExtra("contact_photo", intent.getStringExtra("contact_photo"));
                    messageIntent.putExtra("contact_avatar", intent.getStringExtra("contact_avatar"));
                    startActivity(messageIntent);
                }
            }
        }
    };

    /**
     * Returned as nb_comment; it counts a row when it is added, before any server reply.
     */
    private int newCommentCount = 0;
    /**
     * Holds the time of the last parsed comment, shifted by the zone offset.
     */
    private long lastTimestamp = 0;

    // Picking photo stuff
    private final int galleryRequest = 1001;
    private final int imageRequest = 1002;
    private final int cameraRequest = 1003;
    /**
     * Created just before the camera starts; its path is forwarded to the image screen when the
     * camera returns.
     */
    private File tempPhotoFile = null;
    private String tempPhotoPath = null;

    /**
     * Volatile because the timeout thread reads these while the UI thread writes them.
     */
    private volatile boolean loading = false, cancelled = false;

    /**
     * Failure path for page loads: it stops the countdown unless it already fired, then resets
     * both progress indicators and brings back the see-more text.
     */
    private void endCommentLoading() {
        if (!timedOut) {
            timeoutThread.interrupt();
            loading = false;
            cancelled = true;
        }
        loadingBar.setVisibility(View.GONE);
        seeMoreProgress.setVisibility(View.GONE);
        seeMoreText.setVisibility(View.VISIBLE);
    }

    private void startTimeout() {
        // Does nothing while a request is already loading, so a second request shares the running
        // timer and the first reply cancels it.
        if (!loading) {
            // A fresh thread is needed each time because a Thread cannot be started twice;
            // cancelled is cleared before start so the new loop does not exit at once.
            createTimeoutThread();
            cancelled = false;
            timeoutThread.start();
            loading = true;
            timedOut = false;
        }
    }

    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            public void run() {
                // Interrupting wakes the current sleep, and once cancelled is true the remaining
                // iterations skip sleeping, so the loop ends quickly.
                int count = timeout/20;
                for (int i = 0; i < count; i++) {
                    if (!cancelled) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // The handler is messaged only if no response cancelled the wait within the full
                // timeout.
                if (!cancelled) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    public void loadComments() {
        Date date = Calendar.getInstance().getTime();

        TimeZone timeZone = TimeZone.getDefault();
        // Offset of the default zone from UTC at the current moment, in milliseconds; for example,
        // UTC+2 gives 7200000.
        int diff = timeZone.getOffset(date.getTime());

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

        // Load comments only if user data are defined
        int id = userPrefs.getInt("user_id", 0);
        // Without a stored user id nothing is requested and no dialog is shown.
        if (id != 0) {
            // Load data only if device is online
            RequestParams requestParams = new RequestParams();
            requestParams.put("id", eventId);
            requestParams.put("start_id", loadedCount);

            // When offline, the timeout dialog is shown in place of a request.
            if (networkChecker.isConnected()) {
                startTimeout();
                // The endpoint URL is read from app preferences under a key taken from a string
                // resource.
                NetworkRequests.postData(120000, appPrefs.getString(getString(R.string.access_event_comments_), ""), requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // A reply that arrives after the timeout dialog is dropped, and the lists
                        // stay unchanged.
                        if (!timedOut) {
                            timeoutThread.interrupt();
                            loading = false;
                            cancelled = true;

                            // The flags are cleared before this check, so a closing activity still
                            // stops its timer.
                            if (isFinishing()) {
                                return;
                            }

                            // Restore the scroll position on later loads
                            if (loadedOnce)
                                scrollToBottom = true;
                            else
                                loadedOnce = true;

                            // Check if we have to show the see more link
                            if (response.length() != 0) {
                                if (response.length() > 0) {
                                    // A page of 15 suggests more may exist: 15 rows move the
                                    // offset by 15 and show the see-more header, while 7 rows hide
                                    // it.
                                    if (response.length() % 15 == 0) {
                                        loadedCount += 15;
                                        seeMoreLayout.setVisibility(View.VISIBLE);
                                        seeMoreProgress.setVisibility(View.GONE);
                                        seeMoreText.setVisibility(View.VISIBLE);
                                    } else {
                                        seeMoreLayout.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                seeMoreLayout.setVisibility(View.GONE);
                            }

                            // Load data
                            try {
                                // Each row is inserted at index 0, so the page ends up reversed
                                // above the existing rows; a response [a, b, c] yields [c, b, a,
                                // ...].
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject obj = response.getJSONObject(i);
                                    int id = obj.getInt("id");
                                    String photo = obj.getString("photo");
                                    String author_identity = obj.getString("identity");
                                    String comment = obj.getString("comment");
                                    String image = obj.getString("image");
                                    String comment_user = obj.getString("user_login");

                                    String date_of_comment = obj.getString("date_of_comment");
                                    String final_date = "";

                                    commentIds.add(0, id);
                                    photos.add(0, photo);
                                    identities.add(0, author_identity);
                                    comments.add(0, comment);
                                    images.add(0, image);

                                    // A dash marks a full date-time string; otherwise the value
                                    // holds only a time.
                                    if (date_of_comment.contains("-")) {
                                        lastTimestamp = (sdfDate.parse(date_of_comment)).getTime();
                                        lastTimestamp = lastTimestamp + diff;
                                        date_of_comment = sdfDate.format(new Date(lastTimestamp));
                                        // Times are parsed in the default zone and then shifted by
                                        // diff before formatting. With UTC+2, "12:30:00" becomes
                                        // "14:30:00", and dropping the last three characters
                                        // leaves "14:30".
                                        final_date = date_of_comment.substring(0, date_of_comment.length() - 3);
                                    } else {
                                        lastTimestamp = (sdfTime.parse(date_of_comment)).getTime();
                                        lastTimestamp = lastTimestamp + diff;
                                        final_date = sdfTime.format(new Date(lastTimestamp));
                                        final_date = final_date.substring(0, final_date.length() - 3);
                                    }

                                    dates.add(0, final_date);
                                    logins.add(0, comment_user);

                                    // Rows from the server are always shown as sent.
                                    statuses.add(0, "sent");
                                    prependedCount++;
                                }

                                // Refresh list
                                ((CommentAdapter) getListAdapter()).notifyDataSetChanged();

                                // Hide loading progress
                                loadingBar.setVisibility(View.GONE);

                            } catch (JSONException e) {
                            } catch (ParseException e) {
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        // Resets the timer and both progress indicators so the see-more text can
                        // be tapped again.
                        endCommentLoading();
                        Toast.makeText(EventCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                        // The JSON-object failure is routed to the string variant, turning the
                        // body into text or null.
                        onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), t);
                    }
                });
            } else {
                showTimeoutDialog();
            }
        }
    }

    /**
     * Used both for a timeout and for an offline device; it is not cancelable, so only its button
     * closes it.
     */
    public void showTimeoutDialog() {
        // Show timeout dialog
        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        // Stretches the dialog to full width with its height wrapping the content.
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent;

        // Photo comments chain through this switch: the camera or gallery result opens
        // EventMessageImageActivity, and its result appends the row.
        switch (requestCode) {
            case cameraRequest:
                if (resultCode == RESULT_OK) {
                    intent = new Intent(this, EventMessageImageActivity.class);
                    intent.putExtra("id", eventId);
                    // The camera wrote into the temp file created before launch, so its stored
                    // path is the media to show.
                    intent.putExtra("media_path", tempPhotoPath);
                    intent.putExtra("selection_type", "unique_selection");
                    startActivityForResult(intent, imageRequest);
                }
                break;

            case galleryRequest:
                if (resultCode == RESULT_OK) {
                    // Open image view
                    intent = new Intent(this, EventMessageImageActivity.class);
                    intent.putExtra("id", eventId);
                    // The gallery returns "path" as one string for unique_selection or a string
                    // list for multiple_selection, and it is forwarded under the same key.
                    if (data.getStringExtra("selection_type").equals("unique_selection")) {
                        intent.putExtra("media_path", data.getStringExtra("path"));
                    } else if (data.getStringExtra("selection_type").equals("multiple_selection")) {
                        intent.putExtra("media_path", data.getStringArrayListExtra("path"));
                    }
                    intent.putExtra("selection_type", data.getStringExtra("selection_type"));
                    startActivityForResult(intent, imageRequest);
                }
                break;

            case imageRequest:
                if (resultCode == RESULT_OK) {
                    Date date = Calendar.getInstance().getTime();

                    TimeZone timeZone = TimeZone.getDefault();
                    int diff = timeZone.getOffset(date.getTime());

                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                    commentInput.setText("");
                    // Own rows use userId in the id list, the same as text comments appended by
                    // send.
                    commentIds.add(userId);
                    photos.add(userPhoto);
                    // A non-blank avatar is preferred over the identity value.
                    if (userAvatar.trim().equals(""))
                        identities.add(userIdentity);
                    else
                        identities.add(userAvatar);
                    // The comment text and image name come from the image screen's result.
                    comments.add(data.getStringExtra("comment"));
                    images.add(data.getStringExtra("image"));
                    logins.add(userLogin);
                    statuses.add("not_sent");

                    lastTimestamp = lastTimestamp + diff;
                    dates.add(sdf.format(Calendar.getInstance().getTime()));
                    // The row is added as "not_sent" and then set to "sent" at its index before
                    // the refresh, so it appears as sent.
                    int index = dates.size() - 1;

                    newCommentCount++;
                    statuses.set(index, "sent");

                    // Refresh comment list
                    ((CommentAdapter) getListAdapter()).notifyDataSetChanged();
                }
                break;
        }

        // The superclass is called after every case, including unhandled codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Return number of added comments
        Intent intent = new Intent();
        // The caller receives RESULT_OK together with the count of text and photo comments added
        // here.
        intent.putExtra("nb_comment", newCommentCount);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is created with it.
        setTheme(R.style.EventTheme);

        super.onCreate(savedInstanceState);

        userPrefs = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        appPrefs = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        // Only "fr" and "en" override the resources locale, and they do so before setContentView
        // so inflated text uses it; any other value keeps the system language.
        locale = appPrefs.getString("locale", "");

        Configuration configuration = new Configuration();
        switch (locale) {
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;

            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        setContentView(R.layout.comments);

        httpClient = new NetworkRequests();
        networkChecker = new NetworkChecker(this);

        // Ensures timeoutThread is non-null before any request; startTimeout replaces it for each
        // new request.
        createTimeoutThread();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen));
        commentInput = findViewById(R.id.comment);
        sendButton = findViewById(R.id.send);
        takePhotoButton = findViewById(R.id.take_photo);
        selectPhotoButton = findViewById(R.id.select_photo);

        // The see-more header is built in code with a fixed 48-unit height, text and an
        // indeterminate bar stacked in it. It is added to the list before setListAdapter below and
        // stays hidden until a full page arrives.
        seeMoreLayout = (LinearLayout) new LinearLayout(this);
        int seeMoreHeight = (int) getResources().getDimension(R.dimen.length48);
        seeMoreLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, seeMoreHeight));
        seeMoreLayout.setGravity(Gravity.CENTER);
        seeMoreLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlackTransparent));

        seeMoreText = (TextView) new TextView(this);
        seeMoreText.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        seeMoreText.setText(getString(R.string.see_more_comment));
        seeMoreText.setGravity(Gravity.CENTER);
        seeMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

        seeMoreProgress = (ProgressBar) new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        seeMoreProgress.setIndeterminate(true);
        seeMoreProgress.setVisibility(View.GONE);

        seeMoreLayout.addView(seeMoreText);
        seeMoreLayout.addView(seeMoreProgress);
        getListView().addHeaderView(seeMoreLayout);
        seeMoreLayout.setVisibility(View.GONE);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadingBar = findViewById(R.id.loading);

        mainImage = findViewById(R.id.main_image);
        nameView = findViewById(R.id.name);
        typeView = findViewById(R.id.type);
        setTitle("");

        // Image loader
        imageLoader = new ImageUtils(this);

        // Get extras from intent
        Intent intent = getIntent();
        // A missing "id" extra gives event id 0, which is still sent to the server.
        authorId = intent.getIntExtra("author_id", 0);
        eventId = intent.getIntExtra("id", 0);
        eventName = intent.getStringExtra("name");
        eventType = intent.getStringExtra("type");
        mainMedia = intent.getStringExtra("main_media");

        // Load user data
        userId = userPrefs.getInt("user_id", 0);
        userLogin = userPrefs.getString("user_login", "");
        userIdentity = userPrefs.getString("user_identity", "");
        userAvatar = userPrefs.getString("user_avatar", "");
        userPhoto = userPrefs.getString("user_photo", "");

        // finish() does not stop the rest of onCreate; loadComments later does nothing because the
        // stored id is 0.
        if (userId == 0) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            finish();
        }

        // Display event info
        nameView.setText(eventName);
        typeView.setText(eventType);

        // The event image is looked up in app-private files first, then the download directory,
        // and finally fetched from the server URL with a fallback. A blank media name shows plain
        // white.
        if (!mainMedia.trim().equals("")) {
            if (!getFileStreamPath(mainMedia + ".jpg").exists()) {
                File file = new File(AppConfig.DOWNLOAD_DIR_PATH, mainMedia + ".jpg");
                if (!file.exists()) {
                    imageLoader.loadImageWithFallback(appPrefs.getString(getString(R.string.get_image_event_), "") + mainMedia + ".jpg", mainImage);
                } else {
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg", mainImage);
                }
            } else {
                imageLoader.loadImage("file://" + getFileStreamPath(mainMedia + ".jpg").getPath(), mainImage);
            }
        } else {
            mainImage.setImageResource(R.color.colorWhite);
        }

        // Init vars for message list display
        commentIds = new ArrayList<Integer>();
        identities = new ArrayList<String>();
        photos = new ArrayList<String>();
        comments = new ArrayList<String>();
        images = new ArrayList<String>();
        dates = new ArrayList<String>();
        logins = new ArrayList<String>();
        statuses = new ArrayList<String>();

        // Disable send button until user enters message
        sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
        // The watcher below enables sending once the raw text is non-empty; whitespace-only text
        // enables the button, but send ignores it after trimming.
        sendButton.setEnabled(false);

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is launched only if some app handles capture, writing into a temp
                // file in the external pictures directory.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File storageDir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);

                    try {
                        tempPhotoFile = File.createTempFile("picked", ".jpg", storageDir);
                        tempPhotoPath = tempPhotoFile.getAbsolutePath();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    // Continue only if the File was successfully created
                    if (tempPhotoFile != null) {
                        // The FileProvider authority string must match the provider the app
                        // declares, or no content URI can be built for the camera.
                        Uri photoURI = FileProvider.getUriForFile(EventCommentsActivity.this, "belvitra.localizer.android.fileprovider", tempPhotoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, cameraRequest);
                    }
                }
            }
        });

        selectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset the shared counter before opening the gallery
                AppConfig.pendingCount = 0;

                // The "message_image" extra is passed to the gallery; its result comes back under
                // galleryRequest.
                Intent galleryIntent = new Intent(EventCommentsActivity.this, GalleryActivity.class);
                galleryIntent.putExtra("extra", "message_image");
                startActivityForResult(galleryIntent, galleryRequest);
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (commentInput.getText().toString().equals("")) {
                    sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setBackgroundResource(R.mipmap.send_event_comment);
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Set adapter for comment list
        setListAdapter(new CommentAdapter(this, authorId, eventName, commentIds, photos, identities, comments, images, dates, logins, userLogin, statuses));

        seeMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before loading so the receiver can keep the previous rows in view after
                // older ones are prepended.
                scrollOffset = getListView().getCount() - 1;
                seeMoreProgress.setVisibility(View.VISIBLE);
                seeMoreText.setVisibility(View.GONE);
                loadComments();
            }
        });

        // Register broadcast receiver
        IntentFilter filter = new IntentFilter();
        // Both actions only reach this activity because the receiver is registered as not
        // exported.
        filter.addAction("end");
        filter.addAction("send_private_msg");
        ContextCompat.registerReceiver(this, messageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Initial getting comments
        loadComments();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered here to match its registration in onCreate.
        unregisterReceiver(messageReceiver);
        // Cancels a running countdown so the handler does not show a dialog after the activity is
        // destroyed.
        if (loading) {
            timeoutThread.interrupt();
            loading = false;
            cancelled = true;
        }
        super.onDestroy();
    }

    public void onSendClicked(View v) {
        // Delegates to send with the clicked view, which also anchors the failure snackbar.
        send(v);
    }

    public void send(View v) {
        Date date = Calendar.getInstance().getTime();

        TimeZone timeZone = TimeZone.getDefault();
        int diff = timeZone.getOffset(date.getTime());

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        final String message = commentInput.getText().toString().trim();

        // Blank or whitespace-only text sends nothing.
        if (!message.trim().equals("")) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("id", eventId);
            requestParams.put("user_id", userId);
            requestParams.put("comment", message);

            // Update interface only if device is online
            if (networkChecker.isConnected()) {
                commentInput.setText("");
                commentIds.add(userId);
                photos.add(userPhoto);
                if (userAvatar.trim().equals(""))
                    identities.add(userIdentity);
                else
                    identities.add(userAvatar);
                comments.add(message);
                images.add("");
                logins.add(userLogin);
                // The row is shown at once as "not_sent", and index remembers its position so the
                // reply can update the same row, moved by the older rows prepended since then.
                statuses.add("not_sent");

                lastTimestamp = lastTimestamp + diff;
                dates.add(sdf.format(Calendar.getInstance().getTime()));
                final int index = dates.size() - 1;
                final int prependedAtSend = prependedCount;

                // Counted before the reply, so a failed send still counts toward nb_comment.
                newCommentCount++;

                // Refresh list
                ((CommentAdapter) getListAdapter()).notifyDataSetChanged();

                // Send data
                startTimeout();
                // This call uses a 500000 ms network timeout, while the shared countdown still
                // fires after 120000 ms.
                NetworkRequests.putData(500000, appPrefs.getString(getString(R.string.add_event_comment_), ""), requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        if (!timedOut) {
                            timeoutThread.interrupt();
                            loading = false;
                            cancelled = true;

                            if (isFinishing()) {
                                return;
                            }

                            try {
                                String response_message = response.getJSONObject(0).getString("message");
                                if (response_message.equals("success")) {
                                    // Worked case: a row sent at index 20 while prependedCount was
                                    // 15, followed by a see-more load that raises it to 30, is
                                    // updated at 20 + 30 - 15 = 35.
                                    statuses.set(index + prependedCount - prependedAtSend, "sent");
                                } else if (response_message.equals("failed")) {
                                    // "Try again" refills the input and calls send again, which
                                    // appends a new row; the earlier row keeps "not_sent".
                                    Snackbar snackbar = Snackbar.make(v, getString(R.string.comment_not_added), Snackbar.LENGTH_LONG);
                                    snackbar.setAction(getString(R.string.try_again), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            commentInput.setText(message);
                                            send(commentInput);
                                        }
                                    });
                                    snackbar.setActionTextColor(ContextCompat.getColor(EventCommentsActivity.this, R.color.colorPrimary));
                                    snackbar.show();
                                }

                                // Refresh list
                                ((CommentAdapter) getListAdapter()).notifyDataSetChanged();
                            } catch (JSONException e) {
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        // Network failure leaves the row marked "not_sent" and only shows a toast.
                        if (!timedOut) {
                            timeoutThread.interrupt();
                            loading = false;
                            cancelled = true;
                        }
                        Toast.makeText(EventCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                showTimeoutDialog();
            }
        }
    }
}
