/*
 * Shows the comment thread for one shop item: a header with the item's name, type and main image,
 * and a list driven by eight parallel ArrayLists handed to CommentAdapter. loadComments posts the
 * item id and a paging offset, inserts each returned row at the front, and shows a "see more"
 * header row when a page of 15 arrives. send adds the user's own row at once as "not_sent", sends
 * it, and marks it "sent" when the answer reports success; photo comments go through the camera or
 * gallery, then OnlineShopMessageImageActivity, and are appended when that returns. Each request
 * calls startPolling, whose background thread posts to timeoutHandler unless a callback sets
 * responseReceived first. Pressing back returns the number of comments added here as "nb_comment".
 */
package belvitra.localizer.fragments.fragments_online_shop;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import app.adapters.CommentAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on ListActivity, so the list is the activity's own ListView, and its adapter is read back
 * with getListAdapter() after every change to the row lists.
 */
public class OnlineShopCommentsActivity extends ListActivity {
    public NetworkRequests apiClient;
    ImageView mainImage;
    ProgressBar loadingBar, seeMoreProgress;
    TextView typeView, nameView, seeMoreText;
    NetworkChecker networkChecker;
    EditText commentInput;
    LinearLayout seeMoreLayout, toolbar;
    ImageButton backButton, sendButton, takePhotoButton, selectPhotoButton;
    /**
     * The same index in ids, photos, identities, comments, images, dates, logins and statuses
     * describes one row. Every add, insert or remove in this class touches all eight lists at the
     * same position, so the adapter's rows stay aligned.
     */
    ArrayList<String> photos, identities, comments, images, dates, logins, statuses;
    ArrayList<Integer> ids;
    ImageUtils imageLoader;
    SharedPreferences appPrefs, userPrefs;
    /**
     * commentCount rises by one for each comment this user adds on this screen and falls by one
     * when a failed comment is retried, which re-adds it. onBackPressed returns it to the caller.
     */
    private int itemId, authorId, userId, commentCount = 0;
    private String itemName = "", itemType = "", locale = "", userLogin = "", userIdentity = "", userAvatar = "", userPhoto = "", mainMedia = "";
    /**
     * scrollPending is set by every successful load after the first one and is cleared by the
     * broadcast receiver once it has restored the scroll position. timedOut lets a late success
     * after the timeout dialog be ignored.
     */
    private boolean scrollPending, hasLoaded, timedOut = false;
    private Thread timeoutThread;

    /**
     * Holds the time of the last parsed server comment in milliseconds, shifted by the local zone
     * offset. send and the image result add the offset to it again.
     */
    private long lastTime = 0;

    /**
     * startId is the paging offset sent as start_id and grows by 15 after a full page.
     * scrollOffset is the number of rows shown just before a "see more" load.
     */
    private int timeoutMillis = 120000, startId = 0, scrollOffset = 0;
    /**
     * Counts the rows inserted at the front by loadComments since creation. send compares it with
     * the value it saw at send time to find its own row after older pages have pushed it down.
     */
    private int prependedCount = 0;
    /**
     * Created during construction on the main thread, so the Handler is tied to that looper. The
     * timeout thread's message is therefore handled on the UI thread, where the dialog can be
     * built.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Setting timedOut makes any success that arrives afterwards return early. Clearing
            // isPolling lets the next request start a fresh timer.
            timedOut = true;
            isPolling = false;
            showTimeoutDialog();
        }
    };

    // Initialize the BroadcastReceiver
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions first apply any pending "see more" scroll, so the list only
            // jumps to the older page when one of these broadcasts arrives.
            if (context == null) {
                return;
            }
            if (scrollPending) {
                // The list's count includes the header at position 0. For example, with the header
                // and 15 rows shown, scrollOffset is 15. After 15 more rows arrive the count is
                // 31, so this selects position 31 - 15 - 1 = 15, the last row of the new page,
                // which sits just above the rows shown before.
                getListView().setSelectionFromTop((getListView().getCount() - scrollOffset - 1), 0);
                scrollPending = false;
            }

            // Only this action opens a chat. It forwards the contact id, photo and avatar extras
            // unchanged to MessagesActivity.
            if (intent.getAction().equals("send_private_msg")) {
                Intent i = new Intent(OnlineShopCommentsActivity.this, MessagesActivity.class);
                i.putExtra("contact_id", intent.getIntExtra("contact_id", 0));
                i.putExtra("contact_photo", intent.getStringExtra("contact_photo"));
                i.putExtra("contact_avatar", intent.getStringExtra("contact_avatar"));
                startActivity(i);
            }
        }
    };
    /**
     * The three request codes let onActivityResult tell gallery, camera and image-preview results
     * apart. Gallery and camera results both lead on to the preview.
     */
    private final int galleryRequestCode = 1001;
    private final int cameraRequestCode = 1003;
    private final int messageImageRequestCode = 1002;
    /**
     * Set by the camera button before the camera is launched. The camera result later passes
     * tempPhotoPath on as the media path.
     */
    private File tempPhotoFile = null;
    private String tempPhotoPath = null;
    /**
     * volatile because these flags are written by the network callbacks and read by the timeout
     * thread's loop.
     */
    private volatile boolean isPolling = false, responseReceived = false;

    /**
     * The isPolling guard means a request made while another is pending shares the running timer
     * instead of starting a second one.
     */
    private void startPolling() {
        if (!isPolling) {
            // Start polling...
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            isPolling = true;
            timedOut = false;
        }
    }

    /**
     * Builds, but does not start, the timer thread. It is called from onCreate so timeoutThread
     * has a value from the start, and from startPolling for each request.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            public void run() {
                // With timeoutMillis at 120000 this is 120000 / 20 = 6,000 loop
                // passes; each pass sleeps 20 ms only while responseReceived is still false.
                int maxWaitTime = timeoutMillis / 20;
                // Sleep in 20 ms steps while no response has been received
                for (int i = 0; i < maxWaitTime; i++) {
                    // Once a callback sets responseReceived, the remaining passes skip the sleep
                    // and the loop runs out almost at once. An interrupt from a callback only cuts
                    // the current 20 ms sleep short, and the exception is swallowed so the loop
                    // continues.
                    if (!responseReceived) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ignored) {}
                    }
                }

                // If there is no response, send a Message to the timeoutHandler
                if (!responseReceived) {
                    // The message carries no data because handleMessage does the same thing for
                    // any message.
                    Message timeout = new Message();
                    timeoutHandler.sendMessage(timeout);
                }

            }
        });
    }

    /**
     * Loads one page of comments for itemId starting at startId. It is called once from onCreate
     * and again for each "see more" tap. Nothing is sent unless a user id is stored.
     */
    public void loadComments() {
        // This is the default zone's offset from UTC at the current moment, in milliseconds. For
        // example, it is 3600000 for UTC+1. It is later added to every parsed server time.
        int systemTimezone = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime());
        // Neither format sets a zone, so both parse and format in the default zone. Adding the
        // offset therefore moves the shown clock time by that amount.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm:ss");

        if (userPrefs.getInt("user_id", 0) != 0) {
            RequestParams params = new RequestParams();
            params.put("id", itemId);
            // start_id is the paging offset: 0 for the first page, then 15, 30 and so on after
            // each full page.
            params.put("start_id", startId);

            // When offline, no request is made and no timer starts. The timeout dialog is shown
            // straight away.
            if (networkChecker.isConnected()) {
                startPolling();
                // The request timeout passed here is 120000, the same as timeoutMillis. The URL is
                // read from app preferences under a key held in a string resource, with an empty
                // default.
                NetworkRequests.postData(120000, appPrefs.getString(
                        getString(R.string.access_online_shop_comments_), ""), params, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                // Sets the flag before interrupting so the woken timer finds it
                                // set and posts nothing. The "see more" text is restored so the
                                // user can tap it again.
                                responseReceived = true;
                                timeoutThread.interrupt();
                                isPolling = false;
                                loadingBar.setVisibility(View.GONE);
                                seeMoreProgress.setVisibility(View.GONE);
                                seeMoreText.setVisibility(View.VISIBLE);
                                Toast.makeText(OnlineShopCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT)
                                        .show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                                // Routes failures that carry a JSON body to the same handling as
                                // plain-text failures.
                                onFailure(statusCode, headers, (String) null, t);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, final JSONArray m) {
                                // If the timeout dialog has already fired, the rows are not added
                                // at all.
                                if (timedOut) {
                                    return;
                                }

                                timeoutThread.interrupt();
                                isPolling = false;
                                responseReceived = true;
                                // The timer is still stopped, but an activity that is closing gets
                                // no view updates.
                                if (isFinishing()) {
                                    return;
                                }

                                // The first page only records that a load happened. Later pages
                                // come from "see more", so they ask the receiver to restore the
                                // scroll position.
                                if (hasLoaded) {
                                    scrollPending = true;
                                } else {
                                    hasLoaded = true;
                                }

                                if (m.length() == 0) {
                                    seeMoreLayout.setVisibility(View.GONE);
                                } else if (m.length() > 0) {
                                    // A page length that is a multiple of 15 is read as possibly
                                    // more to come. For example, 15 rows move startId from 0 to 15
                                    // and show the header. With 7 rows the header is hidden and
                                    // startId stays the same.
                                    if (m.length() % 15 == 0) {
                                        startId += 15;
                                        seeMoreLayout.setVisibility(View.VISIBLE);
                                        seeMoreProgress.setVisibility(View.GONE);
                                        seeMoreText.setVisibility(View.VISIBLE);
                                    } else {
                                        seeMoreLayout.setVisibility(View.GONE);
                                    }
                                }

                                try {
                                    for (int i = 0; i < m.length(); i++) {
                                        JSONObject c = m.getJSONObject(i);
                                        int id = c.getInt("id");
                                        String photo = c.getString("photo");
                                        String identity = c.getString("identity");
                                        String comment = c.getString("comment");
                                        String image = c.getString("image");
                                        String userLogin = c.getString("user_login");
                                        String dateTimeString = c.getString("date_of_comment");

                                        // Inserting at index 0 in all eight lists keeps them
                                        // aligned. Array element i+1 lands above element i, so the
                                        // last element of the array becomes the top row.
                                        ids.add(0, id);
                                        photos.add(0, photo);
                                        identities.add(0, identity);
                                        comments.add(0, comment);
                                        images.add(0, image);

                                        String timeString = null;
                                        // A value containing "-" is a full date and time.
                                        // Otherwise it is a time of day only. Both paths shift by
                                        // the zone offset and keep only hours and minutes.
                                        if (dateTimeString.contains("-")) {
                                            lastTime = dateTimeFormat.parse(dateTimeString).getTime();
                                            lastTime += systemTimezone;
                                            timeString = dateTimeFormat.format(new Date(lastTime));
                                            // The format always ends in ":ss", so dropping the
                                            // last three characters leaves the minutes. For
                                            // example, "13:00:00" becomes "13:00".
                                            dates.add(0, timeString.substring(0, timeString.length() - 3));
                                        } else {
                                            lastTime = timeOnlyFormat.parse(dateTimeString).getTime();
                                            lastTime += systemTimezone;
                                            timeString = timeOnlyFormat.format(new Date(lastTime));
                                            dates.add(0, timeString.substring(0, timeString.length() - 3));
                                        }
                                        logins.add(0, userLogin);
                                        // Rows from the server are always shown as sent.
                                        statuses.add(0, "sent");
                                        // Increased once per inserted row, so a pending send can
                                        // work out how far its own row has moved down.
                                        prependedCount++;
                                    }
                                    ((CommentAdapter)getListAdapter()).notifyDataSetChanged();

                                    loadingBar.setVisibility(View.GONE);
                                } catch (JSONException e) {
                                } catch (ParseException e) {
                                }
                            }
                        });

            } else {
                // Also reached when offline; this path shows the dialog without a timer having
                // run.
                showTimeoutDialog();
            }

        }
    }

    /**
     * Shows a full-width dialog that cannot be cancelled; only its positive button closes it. It
     * is used both by timeoutHandler and by the offline paths of loadComments and send.
     */
    public void showTimeoutDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.timeout_dialog, null);

        TextView positive_button = (TextView) dialogLayout.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogLayout);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == galleryRequestCode) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(OnlineShopCommentsActivity.this, OnlineShopMessageImageActivity.class);
                intent.putExtra("id", itemId);
                // The gallery reports its mode in selection_type. A unique selection passes a
                // single path string and a multiple selection passes a list of paths, and the mode
                // itself is forwarded so the next screen knows which to read.
                if (data.getStringExtra("selection_type").equals("unique_selection")) {
                    intent.putExtra("media_path", data.getStringExtra("path"));
                } else if (data.getStringExtra("selection_type").equals("multiple_selection")) {
                    intent.putExtra("media_path", data.getStringArrayListExtra("path"));
                }
                intent.putExtra("selection_type", data.getStringExtra("selection_type"));
                startActivityForResult(intent, messageImageRequestCode);
            }
        } else if (requestCode == cameraRequestCode) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(OnlineShopCommentsActivity.this, OnlineShopMessageImageActivity.class);
                intent.putExtra("id", itemId);
                // tempPhotoPath was filled by the camera button just before the camera was
                // started, and the camera wrote into that file.
                intent.putExtra("media_path", tempPhotoPath);
                intent.putExtra("selection_type", "unique_selection");
                startActivityForResult(intent, messageImageRequestCode);
            }
        } else if (requestCode == messageImageRequestCode) {
            if (resultCode == RESULT_OK) {
                // The row is appended at the end, after every loaded comment, with the device's
                // current time in HH:mm.
                int systemTimezone = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime());
                SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm");

                commentInput.setText("");
                ids.add(userId);
                photos.add(userPhoto);
                identities.add((userAvatar.trim()).equals("") ? userIdentity : userAvatar);
                comments.add(data.getStringExtra("comment"));
                images.add(data.getStringExtra("image"));
                logins.add(userLogin);
                // The status is added as "not_sent" and set to "sent" a few lines later in the
                // same step, so the row always shows as sent.
                statuses.add("not_sent");
                lastTime += systemTimezone;
                String timeString = timeOnlyFormat.format(Calendar.getInstance().getTime());
                dates.add(timeString);
                int index = dates.size() - 1;
                ++commentCount;
                statuses.set(index, "sent");
                ((CommentAdapter)getListAdapter()).notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The caller receives how many comments were added here. This runs both for the system
        // back key and the toolbar back button.
        Intent intent = new Intent();
        intent.putExtra("nb_comment", commentCount);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.OnlineShopTheme);
        super.onCreate(savedInstanceState);

        userPrefs = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        appPrefs = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");
        Configuration configuration = new Configuration();
        // Only "fr" and "en" override the configuration; any other stored value, including the
        // empty default, keeps the device settings.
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

        apiClient = new NetworkRequests();
        networkChecker = new NetworkChecker(this);
        createTimeoutThread();

        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRedVin));

        commentInput = (EditText) findViewById(R.id.comment);
        sendButton = (ImageButton) findViewById(R.id.send);
        takePhotoButton = (ImageButton) findViewById(R.id.take_photo);
        selectPhotoButton = (ImageButton) findViewById(R.id.select_photo);

        // The "see more" row is built in code and added as a list header. It stays hidden until a
        // page of 15 arrives.
        seeMoreLayout = new LinearLayout(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) (getResources().getDimension(R.dimen.length48)));
        seeMoreLayout.setLayoutParams(params);
        seeMoreLayout.setGravity(Gravity.CENTER);
        seeMoreLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBlackTransparent));
        seeMoreText = new TextView(this);
        AbsListView.LayoutParams paramsText = new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT);
        seeMoreText.setLayoutParams(paramsText);
        seeMoreText.setText(getString(R.string.see_more_comment));
        seeMoreText.setGravity(Gravity.CENTER);
        seeMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        // A horizontal indeterminate bar takes the text's place while an older page loads.
        seeMoreProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        seeMoreProgress.setIndeterminate(true);
        seeMoreProgress.setVisibility(View.GONE);
        seeMoreLayout.addView(seeMoreText);
        seeMoreLayout.addView(seeMoreProgress);

        // Added before setListAdapter, which older platform versions require. Being a header, it
        // occupies position 0, so list counts are one more than the number of comments.
        getListView().addHeaderView(seeMoreLayout);
        seeMoreLayout.setVisibility(View.GONE);

        backButton = (ImageButton)findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadingBar = (ProgressBar)findViewById(R.id.loading);
        mainImage = (ImageView) findViewById(R.id.main_image);
        nameView = (TextView) findViewById(R.id.name);
        typeView = (TextView) findViewById(R.id.type);

        setTitle("");

        imageLoader = new ImageUtils(this);

        // The caller supplies the author id, item id, name, type and main_media. The image lookup
        // below calls trim() on main_media.
        Intent intent = getIntent();
        authorId = intent.getIntExtra("author_id", 0);
        itemId = intent.getIntExtra("id", 0);
        itemName = intent.getStringExtra("name");
        itemType = intent.getStringExtra("type");
        mainMedia = intent.getStringExtra("main_media");

        userId = userPrefs.getInt("user_id", 0);
        userLogin = userPrefs.getString("user_login", "");
        userIdentity = userPrefs.getString("user_identity", "");
        userAvatar = userPrefs.getString("user_avatar", "");
        userPhoto = userPrefs.getString("user_photo", "");
        // finish() does not stop the rest of onCreate. No request is sent, because loadComments
        // checks the stored user id itself.
        if (userId == 0)
        {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            finish();
        }

        nameView.setText(itemName);
        typeView.setText(itemType);
        // The image is looked up in order: the app's private files, then the download directory,
        // then a remote URL made from a preference prefix plus mainMedia and ".jpg". An empty name
        // shows a plain white image.
        if (!mainMedia.trim().equals("")) {
            if (!getFileStreamPath(mainMedia + ".jpg").exists()) {
                if (!(new File(AppConfig.DOWNLOAD_DIR_PATH, mainMedia + ".jpg")).exists()) {
                    imageLoader.loadImageWithFallback(appPrefs.getString(getString(R.string.get_image_online_shop_), "") + mainMedia + ".jpg", mainImage);
                } else {
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg", mainImage);
                }
            } else {
                imageLoader.loadImage("file://" + getFileStreamPath(mainMedia + ".jpg").getPath(), mainImage);
            }
        } else {
            mainImage.setImageResource(R.color.colorWhite);
        }

        // These lists are created before the adapter and given to it. Every later change is
        // followed by notifyDataSetChanged so the list redraws.
        ids = new ArrayList<Integer>();
        identities = new ArrayList<String>();
        photos = new ArrayList<String>();
        comments = new ArrayList<String>();
        images = new ArrayList<String>();
        dates = new ArrayList<String>();
        logins = new ArrayList<String>();
        statuses = new ArrayList<String>();

        // The send button starts disabled. The TextWatcher below enables it as soon as the input
        // is not empty.
        sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
        sendButton.setEnabled(false);

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create intent to take a picture and return control to the calling application
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If there's a camera activity to handle the intent
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // Create the temporary File where the photo should go
                    File storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    try {
                        // The photo goes to a uniquely named temporary file in the app's external
                        // pictures directory. Its absolute path is kept for the camera result.
                        tempPhotoFile = File.createTempFile("picked", ".jpg", storageDirectory);
                        tempPhotoPath = tempPhotoFile.getAbsolutePath();
                    } catch (IOException e) {
                        // Error occurred while creating the File
                        e.printStackTrace();
                    }
                    // If the temporary File was successfully created
                    if (tempPhotoFile != null) {
                        // getUriForFile needs an authority that matches a declared FileProvider.
                        // The content URI is what lets the camera app write into this app's file.
                        Uri photoURI = FileProvider.getUriForFile(OnlineShopCommentsActivity.this, "belvitra.localizer.android.fileprovider", tempPhotoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(intent, cameraRequestCode);
                    }
                }
            }
        });

        selectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.pendingCount = 0;
                Intent intent = new Intent(OnlineShopCommentsActivity.this, GalleryActivity.class);
                intent.putExtra("extra", "message_image");
                startActivityForResult(intent, galleryRequestCode);
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the whole current text, so any non-empty value enables the button. send
                // still ignores input that is only whitespace.
                if (commentInput.getText().toString().equals("")) {
                    sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setBackgroundResource(R.mipmap.send_online_shop_comment);
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The adapter receives the author id, item name, the eight row lists and the user's login.
        setListAdapter(new CommentAdapter(this, authorId, itemName, ids, photos, identities, comments, images, dates, logins, userLogin, statuses));

        seeMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count includes the header, so this is the number of comment rows now shown.
                // For example, header plus 15 rows gives 16, and scrollOffset becomes 15.
                scrollOffset = (getListView().getCount() - 1);
                seeMoreProgress.setVisibility(View.VISIBLE);
                seeMoreText.setVisibility(View.GONE);
                loadComments();
            }
        });

        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter();
        // "end" only triggers the pending scroll, while "send_private_msg" also opens a chat.
        filter.addAction("end");
        filter.addAction("send_private_msg");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(messageReceiver, filter);

        // The first load uses startId 0.
        loadComments();
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer here keeps it from posting a timeout dialog for a destroyed activity.
        // responseReceived makes its loop end without sleeping.
        unregisterReceiver(messageReceiver);
        if (isPolling) {
            timeoutThread.interrupt();
            isPolling = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    /**
     * Takes a View so it can act as a click handler, and passes that view on as the anchor for a
     * possible Snackbar.
     */
    public void onSendClicked(View view) {
        send(view);
    }

    /**
     * Sends the typed comment and shows it at once as the user's own row. The answer then marks it
     * sent, or offers a retry that removes the row and sends the text again.
     */
    public void send(final View view) {
        int systemTimezone = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime());
        // The shown time is the device's current time in HH:mm, not the value kept in lastTime.
        SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm");

        String comment = commentInput.getText().toString().trim();
        if (!comment.trim().equals("")) {
            RequestParams params = new RequestParams();
            params.put("id", itemId);
            params.put("user_id", userId);
            params.put("comment", comment);

            // When offline, no row is added and the input keeps its text. Only the timeout dialog
            // appears.
            if (networkChecker.isConnected()) {
                commentInput.setText("");
                ids.add(userId);
                photos.add(userPhoto);
                identities.add((userAvatar.trim()).equals("") ? userIdentity : userAvatar);
                comments.add(comment);
                images.add("");
                logins.add(userLogin);
                // The row is shown at once as "not_sent". index remembers its position so the
                // response can mark it "sent", moved by the older rows prepended since then.
                statuses.add("not_sent");
                lastTime += systemTimezone;
                String timeString = timeOnlyFormat.format(Calendar.getInstance().getTime());
                dates.add(timeString);
                int index = dates.size() - 1;
                int prependedAtSend = prependedCount;
                ++commentCount;
                ((CommentAdapter)getListAdapter()).notifyDataSetChanged();

                startPolling();
                // The request timeout here is 500000, but the timer still fires after
                // timeoutMillis. If no answer arrives by then, the dialog appears and a later
                // success is dropped by the timedOut check, leaving the row as "not_sent".
                NetworkRequests.putData(500000, appPrefs.getString(
                        getString(R.string.add_online_shop_comment_), ""), params, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                // A failed request only shows a toast; the row stays "not_sent".
                                responseReceived = true;
                                timeoutThread.interrupt();
                                isPolling = false;
                                Toast.makeText(OnlineShopCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT)
                                        .show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, final JSONArray m) {
                                if (timedOut) {
                                    return;
                                }

                                timeoutThread.interrupt();
                                isPolling = false;
                                responseReceived = true;
                                if (isFinishing()) {
                                    return;
                                }

                                try {
                                    // The answer is an array whose first object carries "message",
                                    // either "success" or "failed".
                                    JSONObject c = m.getJSONObject(0);
                                    String okMessage = c.getString("message");
                                    if (okMessage.equals("success")) {
                                        // For example, a comment sent at index 4 while
                                        // prependedCount was 15 is found at 4 + 30 - 15 = 19 if
                                        // one page of 15 older rows arrived before the answer.
                                        statuses.set(index + prependedCount - prependedAtSend, "sent");
                                    } else if (okMessage.equals("failed")) {
                                        // On "failed" the row stays "not_sent", and the Snackbar
                                        // offers a retry anchored to the send view.
                                        Snackbar snackbar = Snackbar.make(view, getString(R.string.comment_not_added), Snackbar.LENGTH_LONG)
                                                .setAction(getString(R.string.try_again), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // The position is worked out when the button is
                                                        // tapped, so pages loaded meanwhile are counted. The
                                                        // row is removed from all eight lists and
                                                        // commentCount is lowered. send then re-adds the
                                                        // same text as a new row at the end and raises the
                                                        // count again.
                                                        int row = index + prependedCount - prependedAtSend;
                                                        ids.remove(row);
                                                        photos.remove(row);
                                                        identities.remove(row);
                                                        comments.remove(row);
                                                        images.remove(row);
                                                        logins.remove(row);
                                                        statuses.remove(row);
                                                        dates.remove(row);
                                                        --commentCount;
                                                        commentInput.setText(comment);
                                                        send(view);
                                                    }
                                                });

                                        snackbar.setActionTextColor(ContextCompat.getColor(OnlineShopCommentsActivity.this, R.color.colorPrimary));
                                        snackbar.show();
                                    }
                                    ((CommentAdapter)getListAdapter()).notifyDataSetChanged();
                                } catch (JSONException e) {
                                }
                            }
                        });
            } else
                showTimeoutDialog();
        }
    }
}
