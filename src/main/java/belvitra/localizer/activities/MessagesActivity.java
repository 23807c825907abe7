/*
 * Shows the conversation between the signed-in user and one contact as a list, loads older
 * messages from a server in pages, and sends text messages and photos. Six parallel lists (sender,
 * text, image, date, send state, read state) are shared with MessageAdapter and must grow
 * together, index by index; each network callback edits them and then calls notifyDataSetChanged.
 * Page loads and text sends share one watchdog: startTimeoutThread arms a polling thread, each
 * response sets responseReceived and interrupts it, and if time runs out the handler sets timedOut
 * so that late callbacks are ignored. Photos go through the camera or GalleryActivity, then
 * MessageImageActivity, whose result appends a row.
 */
package belvitra.localizer.activities;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import me.leolin.shortcutbadger.ShortcutBadger;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.MessageAdapter;

/**
 * This activity displays the messages exchanged with a contact
 */
public class MessagesActivity extends ListActivity {
    /**
     * Comes from the intent extra "contact_id", or 0 when absent; sent with every request and
     * passed to MessageAdapter.
     */
    private int contactId;
    private int userId;
    private String contactAvatar = "";
    private String contactPhoto = "";
    private ImageUtils imageLoader;
    /**
     * Unread count handed in by the caller; markMessagesRead subtracts it once from the stored
     * message badge counter and then zeroes it.
     */
    private int unreadMessageCount = 0;
    private String locale = "";
    private SharedPreferences userPreferences;
    private SharedPreferences appPreferences;
    /**
     * Created in onCreate; the requests in this class go through the static NetworkRequests
     * methods.
     */
    public NetworkRequests httpClient;

    private LinearLayout toolbar;
    private ImageButton backButton;
    private ImageButton sendButton;
    private ImageButton takePhotoButton;
    private ImageButton selectPhotoButton;
    private EditText messageInput;
    private ProgressBar loadingBar;
    private ImageView photoView;
    private TextView avatarView;

    /**
     * These six lists are parallel: position i in each of them describes the same row, so every
     * insert must touch all six at the same index.
     */
    private ArrayList<Integer> senderIds;
    private ArrayList<String> messages;
    private ArrayList<String> images;
    private ArrayList<String> dates;
    private ArrayList<String> sendStates;
    private ArrayList<String> readStates;


    /**
     * The "see more" header views are built in code in onCreate rather than inflated from a
     * layout.
     */
    private ProgressBar loadMoreProgress;
    private TextView loadMoreText;
    private LinearLayout loadMoreLayout;
    private NetworkChecker connectivityChecker;
    /**
     * Watchdog limit in milliseconds; the polling thread divides it by its 20 ms step.
     */
    private int timeoutMillis = 120000;
    /**
     * Set only by timeoutHandler; callbacks that find it true return without touching the views or
     * the lists. startTimeoutThread resets it to false.
     */
    private boolean timedOut = false;
    private Thread timeoutThread;

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views even though the message is sent from the watchdog thread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //if request timed out, reset isLoading
            MessagesActivity.this.timedOut = true;
            MessagesActivity.this.isLoading = false;
            MessagesActivity.this.showTimeoutDialog();
        }
    };

    /**
     * Returned to the caller as extra "extra" by onBackPressed; "sent" after any successful text
     * or image send, otherwise empty.
     */
    private String lastSendState = "";
    /**
     * Paging cursor sent as "start_id"; it advances by 15 after each page whose size is a multiple
     * of 15.
     */
    private int startId = 0;
    /**
     * False until the first successful page; later pages set scrollPending instead, so the list
     * keeps its position.
     */
    private boolean hasLoaded = false;
    private boolean scrollPending = false;
    /**
     * Number of list rows before a "see more" load, header excluded; endReceiver uses it to
     * restore the position.
     */
    private int previousCount = 0;
    /**
     * Registered for the action "end" in onCreate. After an older page is prepended, it selects
     * the newest of the newly loaded rows. Example: 15 messages plus the header give previousCount
     * 15; after 15 more arrive, getCount() is 31, so position 31 - 15 - 1 = 15 is selected, which
     * is the last prepended row, just above the previous first message.
     */
    private BroadcastReceiver endReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (c == null)
                return;

            if (scrollPending) {
                getListView().setSelectionFromTop(getListView().getCount() - previousCount - 1, 0);
                scrollPending = false;
            }
        }

    };


    /**
     * Scratch value: holds the shifted epoch time while each loaded message is parsed, and is also
     * increased by the zone offset in send and onActivityResult.
     */
    private long timeOffset = 0;
    /**
     * Request codes that onActivityResult uses to tell the gallery, camera and image-send results
     * apart.
     */
    private final int galleryRequestCode = 1001;
    private final int cameraRequestCode = 1003;
    private final int imageRequestCode = 1002;
    private File photoFile = null;
    private String photoPath = null;
    /**
     * True while a watchdog is armed; startTimeoutThread checks it, so a second request made while
     * one is pending shares the running watchdog instead of starting another.
     */
    private volatile boolean isLoading = false;
    /**
     * Read by the watchdog thread while callbacks write it, so it is volatile to make the main
     * thread's writes visible without locking.
     */
    private volatile boolean responseReceived = false;


    /**
     * Arms the watchdog only when none is running. A new Thread is built each time because a Java
     * Thread can be started only once, and responseReceived is cleared before start so the new
     * thread does not see the previous request's true value.
     */
    private void startTimeoutThread() {
        if (!isLoading) {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            isLoading = true;
            timedOut = false;
        }
    }

    /**
     * Builds the watchdog thread without starting it. Interrupts from the callbacks only cut the
     * current sleep short, because the InterruptedException is swallowed and the loop goes on.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With the default 120000, 120000 / 20 gives 6,000 passes of up to 20 ms each.
                // Once responseReceived is set, the remaining passes skip the sleep, so the loop
                // runs out quickly.
                int totalMillis = timeoutMillis / 20;
                for (int i = 0; i < totalMillis; i++) {
                    if (!responseReceived) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Checked again after the loop, so that a response arriving during the last passes
                // still suppresses the timeout message.
                if (!responseReceived) {
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }


    /**
     * This function loads the messages with a given contact
     */
    public void loadMessages() {
        // The local zone's offset from UTC at this moment, in ms (for example 3,600,000 for one
        // hour ahead); it is added to each parsed server time so that times display in local time.
        int initialOffset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime());
        // Both formatters use the default zone; whether a server string contains "-" decides
        // whether it is parsed as a full date-time or as a time only.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm:ss");
        final int offset = initialOffset;
        int uid = userPreferences.getInt("user_id", 0);
        // When no user id is stored (0), nothing is requested and the list stays empty.
        if (uid != 0) {
            //prepare the request
            RequestParams params = new RequestParams();
            params.put("user_id", uid);
            params.put("contact_id", contactId);
            params.put("start_id", startId);
            // The watchdog is armed only when connected; when offline, the timeout dialog is shown
            // at once.
            if (connectivityChecker.isConnected()) {
                startTimeoutThread();
                // The endpoint URL is read from appPreferences under a string-resource key, with
                // an empty string used when it is absent.
                NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_user_messages_), ""), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray arr) {
                        // Once the watchdog has fired, its dialog is already showing, so late data
                        // is dropped and the lists stay unchanged.
                        if (timedOut) {
                            return;
                        }

                        //stop the timeout thread
                        timeoutThread.interrupt();
                        isLoading = false;
                        responseReceived = true;

                        // Skips all UI and list updates once the activity is closing.
                        if (isFinishing())
                            return;

                        // The first page positions nothing; every later page asks endReceiver to
                        // restore the scroll position.
                        if (hasLoaded)
                            scrollPending = true;
                        else
                            hasLoaded = true;

                        if (arr.length() == 0) {//no data to download
                            loadMoreLayout.setVisibility(View.GONE);
                        } else if (arr.length() > 0) {
                            // A length that is a multiple of 15 means more may exist, so the
                            // header shows "see more" and startId advances by 15. For example, 15
                            // rows leave the header visible and move startId from 0 to 15, while 7
                            // rows hide the header and leave startId unchanged.
                            if (arr.length() % 15 == 0) {
                                startId += 15;
                                loadMoreLayout.setVisibility(View.VISIBLE);
                                loadMoreProgress.setVisibility(View.GONE);
                                loadMoreText.setVisibility(View.VISIBLE);
                            } else {
                                loadMoreLayout.setVisibility(View.GONE);
                            }
                        }

                        //read data from the server
                        try {
                            // Each row is inserted at index 0 in all six lists, so later entries
                            // in the server array end up higher in the list, and a loaded page
                            // goes above the rows already shown.
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject message = arr.getJSONObject(i);
                                int senderId = message.getInt("sender_id");
                                String messageText = message.getString("message");
                                String image = message.getString("image");
                                String dateOfMessage = message.getString("date_of_message");
                                String readState = message.getString("read_state");

                                String date;
                                // Example with an offset of 3,600,000: "10:15:42" parses, becomes
                                // "11:15:42" after the shift, and the substring that drops the
                                // last three characters stores "11:15".
                                if (dateOfMessage.contains("-")) {
                                    timeOffset = formatter.parse(dateOfMessage).getTime();
                                    timeOffset += offset;
                                    date = formatter.format(new Date(timeOffset));
                                } else {
                                    timeOffset = formatter1.parse(dateOfMessage).getTime();
                                    timeOffset += offset;
                                    date = formatter1.format(new Date(timeOffset));
                                }

                                senderIds.add(0, senderId);
                                messages.add(0, messageText);
                                images.add(0, image);
                                dates.add(0, date.substring(0, date.length()-3));
                                // Rows that come from the server are always marked "sent"; only
                                // the local send path uses "not_sent".
                                sendStates.add(0, "sent");
                                readStates.add(0, readState);
                            }

                            // Refreshes once after all inserts, then hides the initial loading
                            // bar.
                            MessageAdapter messageAdapter = (MessageAdapter) MessagesActivity.this.getListAdapter();
                            messageAdapter.notifyDataSetChanged();
                            loadingBar.setVisibility(View.GONE);

                            //mark all messages as read
                            markMessagesRead(contactId);
                        } catch (JSONException | ParseException e) {
                            // On a malformed row or date, rows parsed before the error stay shown,
                            // markMessagesRead is skipped, and the timeout dialog doubles as the
                            // error notice.
                            MessageAdapter messageAdapter = (MessageAdapter) MessagesActivity.this.getListAdapter();
                            messageAdapter.notifyDataSetChanged();
                            loadingBar.setVisibility(View.GONE);
                            showTimeoutDialog();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        if (timedOut) {
                            return;
                        }

                        // Same shutdown as on success: the watchdog is stopped and the flags
                        // cleared before the finishing check, so a closed screen does not later
                        // get a timeout dialog.
                        timeoutThread.interrupt();
                        isLoading = false;
                        responseReceived = true;

                        if (isFinishing())
                            return;

                        loadingBar.setVisibility(View.GONE);
                        // Restores the "see more" text so the user can retry; startId is unchanged
                        // on failure, so the same page is requested again.
                        loadMoreProgress.setVisibility(View.GONE);
                        loadMoreText.setVisibility(View.VISIBLE);
                        showTimeoutDialog();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                        // Failures with a JSON body are routed to the string variant, so both
                        // share one path.
                        onFailure(statusCode, headers, (String) null, t);
                    }
                });
            } else {
                showTimeoutDialog();
            }
        }
    }

    /**
     * This function marks all messages from a given contact as read
     *
     * @param contactId: the id of the contact
     */
    public void markMessagesRead(int contactId) {
        //prepare the request
        RequestParams params = new RequestParams();
        // Uses the userId field read in onCreate, whereas loadMessages reads the id from
        // preferences again.
        params.put("user_id", userId);
        params.put("contact_id", contactId);
        if (connectivityChecker.isConnected()) {
            //indicate that the messages from "contactId" were read
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_message_read_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray arr) {
                    // Example: a stored message count of 5 and unreadMessageCount 3 give 2; with 1
                    // stored notification the launcher badge shows 3, and a total of 0 removes the
                    // badge. unreadMessageCount is then zeroed, so later page loads, which call
                    // this again, do not subtract it twice.
                    int number_of_notification = appPreferences.getInt("number_of_notification", 0);
                    int number_of_message = appPreferences.getInt("number_of_message", 0) - unreadMessageCount;
                    SharedPreferences.Editor editor = appPreferences.edit();
                    editor.putInt("number_of_message", number_of_message);
                    editor.apply();
                    unreadMessageCount = 0;

                    if (number_of_notification + number_of_message > 0)
                        ShortcutBadger.applyCount(MessagesActivity.this, appPreferences.getInt("number_of_notification", 0) + appPreferences.getInt("number_of_message", 0));
                    else
                        ShortcutBadger.removeCount(MessagesActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                }
            });
        } else {
            showTimeoutDialog();
        }

    }

    /**
     * Shows a non-cancelable, full-width dialog from the timeout_dialog layout that only its
     * positive button closes. It is used for timeouts, parse errors and being offline alike.
     */
    public void showTimeoutDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(MessagesActivity.this, R.style.MaterialDialogSheet);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Photo flow: a gallery or camera result opens MessageImageActivity with imageRequestCode,
        // and that activity's OK result appends the sent image row.
        if (requestCode == galleryRequestCode) {
            if (resultCode == RESULT_OK) {//get selected image
                Intent intent = new Intent(this, MessageImageActivity.class);
                intent.putExtra("contact_id", contactId);
                // "unique_selection" carries one path string and "multiple_selection" a list of
                // paths; the selection type is forwarded so that the next screen knows which extra
                // type to read.
                if (data.getStringExtra("selection_type").equals("unique_selection")) {
                    intent.putExtra("media_path", data.getStringExtra("path"));
                } else if (data.getStringExtra("selection_type").equals("multiple_selection")) {
                    intent.putExtra("media_path", data.getStringArrayListExtra("path"));
                }
                intent.putExtra("selection_type", data.getStringExtra("selection_type"));
                startActivityForResult(intent, imageRequestCode);
            }
        } else if (requestCode == cameraRequestCode) {//get the captured image
            if (resultCode == RESULT_OK) {
                //request the activity that allows you to send it as a message
                Intent intent = new Intent(this, MessageImageActivity.class);
                intent.putExtra("contact_id", contactId);
                // photoPath was set when the camera was launched; the capture writes into that
                // file through EXTRA_OUTPUT.
                intent.putExtra("media_path", photoPath);
                intent.putExtra("selection_type", "unique_selection");
                startActivityForResult(intent, imageRequestCode);
            }
        } else if (requestCode == imageRequestCode) {//come back from sending an image to a given contact
            if (resultCode == RESULT_OK) {//send image successfully
                //append the message to the list of messages
                int initialOffset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime());
                SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm");

                messageInput.setText("");

                // Appends at the end, the newest position, as send does. The row is switched to
                // "sent" right away because MessageImageActivity returned OK, and its time is the
                // current local clock in "HH:mm".
                senderIds.add(userId);
                messages.add(data.getStringExtra("message"));
                images.add(data.getStringExtra("image"));
                sendStates.add("not_sent");
                readStates.add("");
                timeOffset += initialOffset;
                String time = formatter1.format(Calendar.getInstance().getTime());
                dates.add(time);
                sendStates.set(dates.size() - 1, "sent");
                lastSendState = "sent";

                MessageAdapter arrayAdapter = (MessageAdapter) this.getListAdapter();
                arrayAdapter.notifyDataSetChanged();
            }
        }

        // super is called for every request code, including the unhandled ones.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK; the caller reads the send outcome from "extra".
        Intent data = new Intent();
        data.putExtra("extra", lastSendState);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "user_informations" holds user_id; "app_informations" holds the locale, endpoint URLs
        // and badge counters.
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");
        Configuration config = new Configuration();
        //This function set the locale languages of the app
        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_messages);

        httpClient = new NetworkRequests();
        connectivityChecker = new NetworkChecker(this);
        // Gives timeoutThread a value from the start, so it is never null when a callback or
        // onDestroy interrupts it.
        createTimeoutThread();

        //initialize the interface component
        toolbar = findViewById(R.id.toolbar);
        messageInput = findViewById(R.id.message);
        sendButton = findViewById(R.id.send);
        takePhotoButton = findViewById(R.id.take_photo);
        selectPhotoButton = findViewById(R.id.select_photo);


        // Header bar with a height from R.dimen.length48, holding the "see more" text and an
        // indeterminate horizontal progress bar that swap visibility while a page loads. It is
        // added before setListAdapter and stays hidden until a full page arrives.
        loadMoreLayout = new LinearLayout(this);
        int padding = (int) getResources().getDimension(R.dimen.length48);
        loadMoreLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, padding));
        loadMoreLayout.setGravity(Gravity.CENTER);
        loadMoreLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlackTransparent));
        loadMoreText = new TextView(this);
        loadMoreText.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        loadMoreText.setText(getString(R.string.see_more_message));
        loadMoreText.setGravity(Gravity.CENTER);
        loadMoreText.setTextColor(ContextCompat.getColor(this,R.color.colorWhite));
        loadMoreProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadMoreProgress.setIndeterminate(true);
        loadMoreProgress.setVisibility(View.GONE);
        loadMoreLayout.addView(loadMoreText);
        loadMoreLayout.addView(loadMoreProgress);
        getListView().addHeaderView(loadMoreLayout);
        loadMoreLayout.setVisibility(View.GONE);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        loadingBar = findViewById(R.id.loading);

        photoView = findViewById(R.id.photo);
        avatarView = findViewById(R.id.avatar);
        setTitle("");
        imageLoader = new ImageUtils(this);

        //Read extra data from the activity that start this one
        Intent intent = getIntent();
        // Absent extras give contact_id 0 and an unread count of 0; contact_photo is trimmed
        // below.
        contactId = intent.getIntExtra("contact_id", 0);
        contactAvatar = intent.getStringExtra("contact_avatar");
        contactPhoto = intent.getStringExtra("contact_photo");
        unreadMessageCount = intent.getIntExtra("no_read_message_number", 0);

        //display info on the message
        userId = userPreferences.getInt("user_id", 0);
        avatarView.setText(contactAvatar);
        // Photo lookup order: the app's internal files, then AppConfig.DOWNLOAD_DIR_PATH, then the
        // remote profile image URL with a fallback. A blank name loads no photo.
        if (!contactPhoto.trim().equals("")) {
            if (!getFileStreamPath(contactPhoto + ".jpg").exists()) {
                if (!new File(AppConfig.DOWNLOAD_DIR_PATH, contactPhoto + ".jpg").exists()) {
                    imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_profil_), "") + contactPhoto + ".jpg", photoView);
                } else {
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + contactPhoto + ".jpg", photoView);
                }
            } else {
                imageLoader.loadImage("file://" + getFileStreamPath(contactPhoto + ".jpg").getPath(), photoView);
            }
        }

        senderIds = new ArrayList<>();
        messages = new ArrayList<>();
        images = new ArrayList<>();
        dates = new ArrayList<>();
        sendStates = new ArrayList<>();
        readStates = new ArrayList<>();

        // Send starts disabled; the text watcher enables it once the input is non-empty.
        sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
        sendButton.setEnabled(false);

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera is launched only when some app can handle image capture.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File parentDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    try {
                        // Temporary file in the app's external pictures folder. photoPath is kept
                        // for onActivityResult because the camera returns no path, and the
                        // FileProvider URI with this authority lets the camera app write the file.
                        photoFile = File.createTempFile("picked", ".jpg", parentDir);
                        photoPath = photoFile.getAbsolutePath();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (null != photoFile) {
                        Uri photoURI = FileProvider.getUriForFile(MessagesActivity.this, "belvitra.localizer.android.fileprovider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, cameraRequestCode);
                    }
                }
            }
        });

        selectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the shared AppConfig.pendingCount before GalleryActivity opens with extra
                // "message_image".
                AppConfig.pendingCount = 0;

                //request the media selection activity
                Intent intent = new Intent(MessagesActivity.this, GalleryActivity.class);
                intent.putExtra("extra", "message_image");
                startActivityForResult(intent, galleryRequestCode);
            }
        });

        //enable or disable "send button" depending on the input
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace-only text still enables the button; send trims such input and then
                // ignores it.
                if (messageInput.getText().toString().equals("")) {
                    sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setBackgroundResource(R.mipmap.ic_send_message);
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        //initialize a new message adapter for filling the list of messages
        MessageAdapter messageAdapter = new MessageAdapter(MessagesActivity.this, contactId, userId, senderIds, messages, images, dates, sendStates, readStates);
        setListAdapter(messageAdapter);

        loadMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row count without the header, saved before the load adds rows; endReceiver uses
                // it afterwards.
                previousCount = getListView().getCount() - 1;
                loadMoreProgress.setVisibility(View.VISIBLE);
                loadMoreText.setVisibility(View.GONE);
                loadMessages();
            }
        });

        //set up a broadcast receiver for controlling the smooth scrolling
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction("end");
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(endReceiver, screenStateFilter);

        //start fetching the messages data
        loadMessages();
    }

    @Override
    protected void onDestroy() {
        // Stopping a pending watchdog here sets responseReceived, so the thread ends without
        // posting the timeout dialog to a destroyed activity.
        this.unregisterReceiver(endReceiver);
        if (isLoading) {
            timeoutThread.interrupt();
            isLoading = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    public void onSendClicked(View view) {
        // The clicked view is passed on because send anchors its Snackbar to it.
        send(view);
    }

    /**
     * Optimistic send: the row is appended as "not_sent" before the request, and its index is
     * captured in newIndex so that the server's answer can update it.
     */
    public void send(final View view) {
        int initialOffset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime());
        SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm");

        // The trimmed text is both what is sent and what is shown.
        String message = messageInput.getText().toString().trim();
        if (!message.trim().equals("")) {
            //prepare the request
            RequestParams params = new RequestParams();
            params.put("user_id", userId);
            params.put("contact_id", contactId);
            params.put("message", message);

            if (connectivityChecker.isConnected()) {
                // The input is cleared at once; sentText keeps the text for a retry.
                messageInput.setText("");
                final int offset = initialOffset;
                final String sentText = message;

                senderIds.add(userId);
                messages.add(message);
                images.add("");
                sendStates.add("not_sent");
                readStates.add("");
                timeOffset += offset;
                String time = formatter1.format(Calendar.getInstance().getTime());
                dates.add(time);
                // Position of the new row, read by the success callback.
                final int newIndex = dates.size() - 1;

                MessageAdapter messageAdapter = (MessageAdapter) MessagesActivity.this.getListAdapter();
                messageAdapter.notifyDataSetChanged();

                startTimeoutThread();
                // The request's own timeout (500000) is longer than the watchdog's 120000, so the
                // watchdog dialog normally appears first.
                NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.send_message_), ""), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray arr) {
                        if (timedOut) {
                            return;
                        }

                        //stop the timeout thread
                        timeoutThread.interrupt();
                        isLoading = false;
                        responseReceived = true;

                        if (isFinishing())
                            return;

                        try {
                            // The reply is an array whose first object's "message" is "success" or
                            // "failed"; any other value, or a JSON error, leaves the row
                            // "not_sent".
                            JSONObject message = arr.getJSONObject(0);
                            String response = message.getString("message");

                            if (response.equals("success")) {
                                sendStates.set(newIndex, "sent");
                                lastSendState = "sent";
                            } else if (response.equals("failed")) {
                                // Retry puts the text back and calls send again, which appends a
                                // new row; the original row stays "not_sent".
                                Snackbar.make(view, getString(R.string.message_not_sent), Snackbar.LENGTH_LONG)
                                        .setAction(getString(R.string.try_again), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                messageInput.setText(sentText);
                                                send(view);
                                            }
                                        })
                                        .setActionTextColor(ContextCompat.getColor(MessagesActivity.this, R.color.colorPrimary))
                                        .show();
                            }

                            MessageAdapter messageAdapter = (MessageAdapter) MessagesActivity.this.getListAdapter();
                            messageAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        if (timedOut) {
                            return;
                        }

                        timeoutThread.interrupt();
                        isLoading = false;
                        responseReceived = true;

                        if (isFinishing())
                            return;

                        // A network failure leaves the row "not_sent" and offers the same retry
                        // Snackbar.
                        Snackbar.make(view, getString(R.string.message_not_sent), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.try_again), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageInput.setText(sentText);
                                        send(v);
                                    }
                                })
                                .setActionTextColor(ContextCompat.getColor(MessagesActivity.this, R.color.colorPrimary))
                                .show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                        onFailure(statusCode, headers, (String) null, t);
                    }
                });
            } else {
                // Offline: nothing is appended and the typed text stays in the input.
                showTimeoutDialog();
            }
        }
    }

}
