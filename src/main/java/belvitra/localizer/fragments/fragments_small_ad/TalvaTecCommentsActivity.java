/*
 * Shows the comment thread of one small ad in a list, loads it from the server in pages of 15, and
 * lets the signed-in user post text comments or image comments. Eight parallel lists hold one
 * comment per index and are shared by reference with the CommentAdapter, so each change must keep
 * them the same length and be followed by notifyDataSetChanged. Every request starts a background
 * timer thread that, unless a callback cancels it first, posts to a main-thread handler after two
 * minutes to show a timeout dialog; a success that arrives after that is ignored. Image comments
 * go from the gallery or camera through TalvaTecMessageImageActivity, whose result is appended as
 * a new row. On back, the number of comments added here is returned to the caller.
 */
package belvitra.localizer.fragments.fragments_small_ad;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import app.adapters.CommentAdapter;
import app.util.AppConfig;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ListActivity it works on the list inside the comments layout; getListView and
 * getListAdapter below refer to that list and to the CommentAdapter installed in onCreate.
 */
public class TalvaTecCommentsActivity extends ListActivity {

    private String description = "";
    private SharedPreferences userPrefs, appPrefs;
    private String userLogin = "";
    private String userIdentity = "";
    private String userAvatar = "";
    private String userPhoto = "";
    /**
     * Read from the user_informations preferences in onCreate; 0 means nobody is signed in, which
     * makes onCreate show an error and finish.
     */
    private int userId;
    private String locale = "";
    /**
     * Ad whose comments are shown, taken from the "id" extra; it is sent as "id" in both requests
     * and passed on to the image activity.
     */
    private int adId;
    private int authorId;
    private TextView nameText, typeText;
    private ImageButton sendButton, backButton, takePhotoButton, selectPhotoButton;
    private ImageView mainImage;
    private LinearLayout moreLayout, toolbar;
    private TextView seeMoreText;
    private ProgressBar moreProgress, loadingBar;
    private EditText commentInput;
    /**
     * First of eight parallel lists (ids, photos, avatars, texts, images, dates, logins,
     * statuses): index i of each describes the same row, so every add or remove must touch all
     * eight at the same index.
     */
    private ArrayList<Integer> commentIds;
    private ArrayList<String> commentPhotos;
    private ArrayList<String> commentAuthorAvatars;
    private NetworkChecker network;
    public NetworkRequests apiClient;
    /**
     * Local timeout in milliseconds; the timer thread turns it into 120000 / 20 = 6000 slices of
     * 20 ms.
     */
    private int timeoutMillis = 120000;
    /**
     * Set by the timeout handler once the dialog has been shown; callbacks then skip their success
     * handling so a late answer changes nothing.
     */
    private boolean timedOut = false;
    private Thread timeoutThread;//timeout des requêtes vers le serveur
    /**
     * Sent as start_id; it grows by 15 each time a full page comes back, so the next "see more"
     * asks for the following page.
     */
    private int pageOffset = 0;
    private boolean firstPageLoaded = false;//passer à true lorsque le premier chargement des commentaires est effectué
    private boolean scrollPending = false;//devient true lorsque l'on a besoin de scroller
    /**
     * List position count, header included, taken just before a "see more" load so the list can be
     * placed back after the older rows are inserted above.
     */
    private int scrollOffset = 0;
    /**
     * Handles the "end" and "send_private_msg" broadcasts registered in onCreate; any of them
     * first applies a pending scroll.
     */
    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null) {
                return;
            }
            if (scrollPending) {
                // Example: 16 positions before loading gives scrollOffset 15; after 15 more rows
                // the count is 31, so position 31 - 15 - 1 = 15 is put at the top.
                getListView().setSelectionFromTop(getListView().getCount() - scrollOffset - 1, 0);
                scrollPending = false;
            }
            if (intent.getAction().equals("send_private_msg")) {//ouvrir la page pour envoyer un message privé
                Intent messageIntent = new Intent(TalvaTecCommentsActivity.this, MessagesActivity.class);
                // A missing contact id arrives as 0.
                messageIntent.putExtra("contact_id", intent.getIntExtra("contact_id", 0));
                messageIntent.putExtra("contact_photo", intent.getStringExtra("contact_photo"));
                messageIntent.putExtra("contact_avatar", intent.getStringExtra("contact_avatar"));
                startActivity(messageIntent);
            }
        }
    };
    /**
     * Comments added on this screen, returned as "nb_comment" on back; raised per sent text or
     * image comment and lowered when a failed comment is removed for a retry.
     */
    private int newCommentCount = 0;
    /**
     * Last comment time in milliseconds, written from parsed server dates; nothing in this class
     * reads it back.
     */
    private long lastCommentTime = 0;
    private ArrayList<String> commentTexts;
    private ArrayList<String> commentImages;
    private ArrayList<String> commentDates;
    private ArrayList<String> commentUserLogins;
    private ArrayList<String> commentStatuses;
    /**
     * Request codes that onActivityResult uses to tell the gallery, camera and image-preview
     * results apart.
     */
    private final int REQUEST_GALLERY = 1001, REQUEST_CAMERA = 1003;
    private final int REQUEST_MESSAGE_IMAGE = 1002;
    /**
     * Temporary photo file for the camera; its absolute path is kept in cameraPath so the camera
     * result can hand it to the image activity.
     */
    private File cameraFile = null;
    private String cameraPath = null;

    /**
     * True while a timer thread is counting; it makes startTimeout a no-op so overlapping requests
     * share one timer.
     */
    private boolean timerRunning = false;
    /**
     * Written on the main thread and polled by the timer thread; volatile makes the cancel visible
     * to the sleeping loop.
     */
    private volatile boolean timerCancelled = false;

    /**
     * Starts one timer unless one is already running; the later callback of either request stops
     * it.
     */
    private void startTimeout() {
        if (!timerRunning) {
            // A Thread can only be started once, so a fresh one is built for every timeout.
            createTimeoutThread();
            // Cleared before start, otherwise the new thread would see the previous cancel and
            // never fire.
            timerCancelled = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    /**
     * Created with the activity, so messages from the timer thread are handled on the main thread,
     * where the dialog can be shown.
     */
    private Handler timeoutHandler = new Handler() {//reçoit le message du thread de timeout => afficher le dialogue de timeout
        @Override
        public void handleMessage(Message m) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * Builds, but does not start, the timer thread; startTimeout starts it and the request
     * callbacks interrupt it.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            public void run() {
                int time = timeoutMillis / 20;
                // Each pass sleeps 20 ms; once cancelled the passes no longer sleep, so the loop
                // ends quickly.
                for (int i = 0; i < time; i++) {
                    if (!timerCancelled) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // An interrupt from a callback or onDestroy ends the thread without
                            // posting the timeout message.
                            return;
                        }
                    }
                }
                // Posts only if nobody cancelled during the wait, so a request answered in time
                // never shows the dialog.
                if (!timerCancelled) {
                    Message msg = new Message();
                    //aucune réponse reçue dans le délai => afficher le dialogue de timeout
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Fetches the next page for adId starting at pageOffset and prepends its rows; used for the
     * first load and for each "see more" tap.
     */
    public void loadComments() {
        Date date = Calendar.getInstance().getTime();
        TimeZone tz = TimeZone.getDefault();
        // Current offset of the local time zone from UTC in milliseconds, added to each server
        // time so rows show local time.
        int offset = tz.getOffset(date.getTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm:ss");
        // Nothing is requested without a stored user id; in that case the loading bar stays as it
        // is.
        if (userPrefs.getInt("user_id", 0) != 0) {
            //Envoi en arrière plan
            RequestParams parameters = new RequestParams();
            parameters.put("id", adId);
            parameters.put("start_id", pageOffset);
            if (network.isConnected()) {
                // The local timer covers this request; the request itself gets the same 120000 ms
                // limit.
                startTimeout();
                // The endpoint address is read from app_informations under the key named by the
                // access_small_ad_comments_ string.
                NetworkRequests.postData(timeoutMillis, appPrefs.getString(getString(R.string.access_small_ad_comments_), ""), parameters, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        //message reçu =>annuler le déclenchement du timeout
                        if (timedOut) {
                            // The timeout dialog was already shown for this request, so the answer
                            // is dropped.
                            return;
                        }
                        timeoutThread.interrupt();
                        timerRunning = false;
                        timerCancelled = true;

                        // The activity is closing; its views and lists are no longer updated.
                        if (isFinishing()) {
                            return;
                        }

                        // Only loads after the first one scroll; the first page keeps the list's
                        // default position.
                        if (firstPageLoaded) {
                            scrollPending = true;
                        } else {
                            firstPageLoaded = true;
                        }

                        if (response.length() != 0) {
                            if (response.length() > 0) {
                                //nombre de résultats multiple de 15 => il peut encore y en avoir => proposer d'en charger plus
                                if (response.length() % 15 == 0) {
                                    pageOffset += 15;
                                    moreLayout.setVisibility(View.VISIBLE);
                                    moreProgress.setVisibility(View.GONE);
                                    seeMoreText.setVisibility(View.VISIBLE);
                                } else {//sinon => il n'y a plus d'élément possible
                                    moreLayout.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            moreLayout.setVisibility(View.GONE);
                        }
                        try {
                            // Each row is inserted at index 0, so the last item of the response
                            // ends up first in the list, above rows already shown.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject json = response.getJSONObject(i);
                                int id = json.getInt("id");
                                String photo = json.getString("photo");
                                String identity = json.getString("identity");
                                String comment = json.getString("comment");
                                String image = json.getString("image");
                                String userLogin = json.getString("user_login");
                                String date2 = json.getString("date_of_comment");
                                commentIds.add(0, id);
                                commentPhotos.add(0, photo);
                                commentAuthorAvatars.add(0, identity);
                                commentTexts.add(0, comment);
                                commentImages.add(0, image);
                                String dateStr;
                                // A value with '-' holds a date and time; otherwise it is a time
                                // of day only.
                                if (date2.contains("-")) {
                                    lastCommentTime = dateFormat.parse(date2).getTime();
                                    lastCommentTime += offset;
                                    dateStr = dateFormat.format(new Date(lastCommentTime));
                                    // Parsed in the default zone, shifted by the offset and cut by
                                    // three characters to drop the seconds; "14:05:30" with a
                                    // one-hour offset shows as "15:05".
                                    commentDates.add(0, dateStr.substring(0, dateStr.length() - 3));
                                } else {
                                    lastCommentTime = hourFormat.parse(date2).getTime();
                                    lastCommentTime += offset;
                                    dateStr = hourFormat.format(new Date(lastCommentTime));
                                    commentDates.add(0, dateStr.substring(0, dateStr.length() - 3));
                                }
                                commentUserLogins.add(0, userLogin);
                                // Rows from the server are already stored, so they are marked
                                // sent.
                                commentStatuses.add(0, "sent");
                            }
                            ((CommentAdapter) getListAdapter()).notifyDataSetChanged();
                            loadingBar.setVisibility(View.GONE);
                        } catch (JSONException e) {

                        } catch (ParseException e) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        // The timer is stopped only if it has not fired yet.
                        if (!timedOut) {
                            timeoutThread.interrupt();
                            timerRunning = false;
                            timerCancelled = true;
                        }
                        loadingBar.setVisibility(View.GONE);
                        // Brings back the "see more" text so the user can tap it to retry.
                        moreProgress.setVisibility(View.GONE);
                        seeMoreText.setVisibility(View.VISIBLE);
                        Toast.makeText(TalvaTecCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                        // JSON error bodies take the same path as string errors.
                        onFailure(statusCode, headers, (String) null, t);
                    }

                });
            } else {
                // With no connection, the timeout dialog is shown at once instead of sending.
                showTimeoutDialog();
            }
        }
    }

    public void showTimeoutDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positive = (TextView) dialogView.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        // Not cancelable, so only its positive button closes it.
        dialog.setCancelable(false);
        // Stretches the dialog window to the full screen width.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery result: the chosen media goes to TalvaTecMessageImageActivity, whose own result
        // comes back as REQUEST_MESSAGE_IMAGE.
        if (requestCode == REQUEST_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(TalvaTecCommentsActivity.this, TalvaTecMessageImageActivity.class);
                intent.putExtra("id", adId);
                // A single pick carries a string path, a multiple pick a list of paths; the
                // selection type is forwarded so the next screen can read the matching extra.
                if (data.getStringExtra("selection_type").equals("unique_selection")) {
                    intent.putExtra("media_path", data.getStringExtra("path"));
                } else if (data.getStringExtra("selection_type").equals("multiple_selection")) {
                    intent.putExtra("media_path", data.getStringArrayListExtra("path"));
                }
                intent.putExtra("selection_type", data.getStringExtra("selection_type"));
                startActivityForResult(intent, REQUEST_MESSAGE_IMAGE);
            }
        } else if (requestCode == REQUEST_MESSAGE_IMAGE) {
            // The image activity returned a posted comment; it is appended as the newest row using
            // the signed-in user's details.
            if (resultCode == Activity.RESULT_OK) {
                Date date = Calendar.getInstance().getTime();
                TimeZone tz = TimeZone.getDefault();
                int offset = tz.getOffset(date.getTime());
                SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
                commentInput.setText("");
                commentIds.add(userId);
                commentPhotos.add(userPhoto);
                // A blank avatar falls back to the user's identity string, as in send.
                if (userAvatar.trim().equals("")) {
                    commentAuthorAvatars.add(userIdentity);
                } else {
                    commentAuthorAvatars.add(userAvatar);
                }

                commentTexts.add(data.getStringExtra("comment"));
                commentImages.add(data.getStringExtra("image"));
                commentUserLogins.add(userLogin);
                commentStatuses.add("not_sent");
                lastCommentTime += offset;
                // New rows show the current local time as HH:mm, the same shape as loaded rows.
                commentDates.add(hourFormat.format(Calendar.getInstance().getTime()));
                final int index = commentDates.size() - 1;
                newCommentCount++;
                commentStatuses.set(index, "sent");
                ((CommentAdapter) getListAdapter()).notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // Camera result: the photo written to cameraPath is sent on as a single selection.
                Intent intent = new Intent(TalvaTecCommentsActivity.this, TalvaTecMessageImageActivity.class);
                intent.putExtra("id", adId);
                intent.putExtra("media_path", cameraPath);
                intent.putExtra("selection_type", "unique_selection");
                startActivityForResult(intent, REQUEST_MESSAGE_IMAGE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // The caller receives how many comments were added here.
        resultIntent.putExtra("nb_comment", newCommentCount);
        setResult(Activity.RESULT_OK, resultIntent);
        super.onBackPressed();
    }

    //création de la vue

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate so the views are created with this theme.
        setTheme(R.style.TalvaTecTheme);
        super.onCreate(savedInstanceState);
        userPrefs = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        appPrefs = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");
        // Only "en" and "fr" override the resource locale; any other stored value keeps the device
        // setting.
        Configuration config = new Configuration();
        switch (locale) {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }
        // Inflated after the locale update so the layout's strings use the chosen language.
        setContentView(R.layout.comments);
        apiClient = new NetworkRequests();
        network = new NetworkChecker(TalvaTecCommentsActivity.this);
        // Ensures timeoutThread is not null before any callback or onDestroy interrupts it.
        createTimeoutThread();
        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorYellow));
        commentInput = (EditText) findViewById(R.id.comment);
        sendButton = (ImageButton) findViewById(R.id.send);
        takePhotoButton = (ImageButton) findViewById(R.id.take_photo);
        selectPhotoButton = (ImageButton) findViewById(R.id.select_photo);
        // The "see more" bar is built in code: a 48dp row holding the text and a hidden progress
        // bar, added as the list header.
        moreLayout = new LinearLayout(this);
        int greyHeight = (int) getResources().getDimension(R.dimen.length48);
        moreLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, greyHeight));
        moreLayout.setGravity(Gravity.CENTER);
        moreLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlackTransparent));
        seeMoreText = new TextView(this);
        seeMoreText.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        seeMoreText.setText(getString(R.string.see_more_comment));
        seeMoreText.setGravity(Gravity.CENTER);
        seeMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        moreProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        moreProgress.setIndeterminate(true);
        moreProgress.setVisibility(View.GONE);
        moreLayout.addView(seeMoreText);
        moreLayout.addView(moreProgress);
        // The header is added before setListAdapter, which the ListView needs, and stays hidden
        // until a full page arrives.
        getListView().addHeaderView(moreLayout);
        moreLayout.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        mainImage = (ImageView) findViewById(R.id.main_image);
        nameText = (TextView) findViewById(R.id.name);
        typeText = (TextView) findViewById(R.id.type);
        // This screen shows no type line; the name line shows the ad description on up to two
        // lines.
        typeText.setVisibility(View.GONE);
        nameText.setMaxLines(2);
        setTitle("");
        Intent thisIntent = getIntent();
        // Author id, ad id and description come from the opening intent; author id and description
        // are only passed to the adapter.
        authorId = thisIntent.getIntExtra("author_id", 0);
        adId = thisIntent.getIntExtra("id", 0);
        description = thisIntent.getStringExtra("description");
        nameText.setText(description);
        mainImage.setImageResource(R.mipmap.ic_ad_white);
        userId = userPrefs.getInt("user_id", 0);
        userLogin = userPrefs.getString("user_login", "");
        userIdentity = userPrefs.getString("user_identity", "");
        userAvatar = userPrefs.getString("user_avatar", "");
        userPhoto = userPrefs.getString("user_photo", "");
        if (userId == 0) {
            Toast.makeText(TalvaTecCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            finish();
        }
        // The lists are created before the adapter so it gets these same instances.
        commentIds = new ArrayList<>();
        commentAuthorAvatars = new ArrayList<>();
        commentPhotos = new ArrayList<>();
        commentTexts = new ArrayList<>();
        commentImages = new ArrayList<>();
        commentDates = new ArrayList<>();
        commentUserLogins = new ArrayList<>();
        commentStatuses = new ArrayList<>();
        // Sending starts disabled until the text field has content.
        sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
        sendButton.setEnabled(false);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Only if some app can take a picture is a temporary .jpg created in the app's
                // pictures folder.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    try {
                        cameraFile = File.createTempFile("picked", ".jpg", mediaStorageDir);
                        cameraPath = cameraFile.getAbsolutePath();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    if (cameraFile != null) {
                        // The file is shared with the camera app through a content URI from the
                        // FileProvider authority, and the camera writes the photo into it.
                        Uri photoURI = FileProvider.getUriForFile(TalvaTecCommentsActivity.this, "belvitra.localizer.android.fileprovider", cameraFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, REQUEST_CAMERA);

                    }
                }
            }
        });
        selectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.pendingCount = 0;
                Intent intent = new Intent(TalvaTecCommentsActivity.this, GalleryActivity.class);
                // Tells GalleryActivity the pick is for a message image; the result returns as
                // REQUEST_GALLERY.
                intent.putExtra("extra", "message_image");
                startActivityForResult(intent, REQUEST_GALLERY);
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The raw text is checked, so spaces alone enable the button, but send trims and
                // then does nothing.
                if (commentInput.getText().toString().equals("")) {
                    sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setBackgroundResource(R.mipmap.send_small_ad_comment);
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The adapter reads the same eight lists plus the user's login.
        setListAdapter(new CommentAdapter(TalvaTecCommentsActivity.this, authorId, description, commentIds, commentPhotos, commentAuthorAvatars, commentTexts, commentImages, commentDates, commentUserLogins, userLogin, commentStatuses));
        seeMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the current position count before the next page is requested, for the
                // scroll done by the receiver.
                scrollOffset = getListView().getCount() - 1;
                moreProgress.setVisibility(View.VISIBLE);
                seeMoreText.setVisibility(View.GONE);
                loadComments();
            }
        });

        // The receiver is unregistered in onDestroy.
        IntentFilter f = new IntentFilter();
        f.addAction("end");
        f.addAction("send_private_msg");
        registerReceiver(commentReceiver, f);
        // First page load; it also creates the list content shown when the screen opens.
        loadComments();

    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate.
        unregisterReceiver(commentReceiver);
        // Stops a running timer so no dialog is posted to a destroyed activity.
        if (timerRunning) {
            timeoutThread.interrupt();
            timerRunning = false;
            timerCancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Passes the clicked view on; send uses it as the Snackbar anchor.
     */
    public void onSendClicked(View v) {
        send(v);
    }

    /**
     * Searches from the newest row and compares references, not text, so it finds the row holding
     * this exact String object even when another row has equal text; returns -1 if absent.
     */
    private int rowOf(String text) {
        for (int i = commentTexts.size() - 1; i >= 0; i--) {
            if (commentTexts.get(i) == text) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Posts the typed comment, showing it at once as a new row and then updating that row when the
     * server answers.
     */
    public void send(final View v) {
        Date date = Calendar.getInstance().getTime();
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(date.getTime());
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
        final String comment = commentInput.getText().toString().trim();
        // Empty or space-only input sends nothing.
        if (comment.trim().equals("")) {

        } else {
            RequestParams parameters = new RequestParams();
            parameters.put("id", adId);
            parameters.put("user_id", userId);
            parameters.put("comment", comment);

            // Without a connection the text stays in the field and the timeout dialog is shown.
            if (network.isConnected()) {
                commentInput.setText("");
                commentIds.add(userId);
                commentPhotos.add(userPhoto);
                if (userAvatar.trim().equals("")) {
                    commentAuthorAvatars.add(userIdentity);
                } else {
                    commentAuthorAvatars.add(userAvatar);
                }
                commentTexts.add(comment);
                commentImages.add("");
                commentUserLogins.add(userLogin);
                // The row is shown at once as "not_sent" before the server answers. The callback
                // finds that row again through its comment text object and marks it.
                commentStatuses.add("not_sent");
                lastCommentTime += offset;
                commentDates.add(hourFormat.format(Calendar.getInstance().getTime()));
                // Counted as soon as the row is shown; the retry path below lowers it again.
                newCommentCount++;
                ((CommentAdapter) getListAdapter()).notifyDataSetChanged();
                // Shares the timer with any load in progress; this request itself gets a 500000 ms
                // limit.
                startTimeout();
                NetworkRequests.postData(500000, appPrefs.getString(getString(R.string.add_small_ad_comment_), ""), parameters, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        //réponse reçue => annuler le timeout
                        if (timedOut) {
                            return;
                        }
                        timeoutThread.interrupt();
                        timerRunning = false;
                        timerCancelled = true;
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            JSONObject json = response.getJSONObject(0);
                            String message = json.getString("message");
                            // Only the first response object is read, and its "message" decides
                            // the row's fate.
                            if (message.equals("success")) {
                                // The captured comment reference locates this request's row even
                                // if rows were added or removed meanwhile.
                                commentStatuses.set(rowOf(comment), "sent");
                            } else if (message.equals("failed")) {
                                Snackbar.make(v, getString(R.string.comment_not_added), Snackbar.LENGTH_LONG).setAction(getString(R.string.try_again), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Retry removes the failed row from all eight lists and
                                        // the count, then puts the text back and sends it again,
                                        // which adds a fresh row.
                                        int row = rowOf(comment);
                                        commentIds.remove(row);
                                        commentPhotos.remove(row);
                                        commentAuthorAvatars.remove(row);
                                        commentTexts.remove(row);
                                        commentImages.remove(row);
                                        commentDates.remove(row);
                                        commentUserLogins.remove(row);
                                        commentStatuses.remove(row);
                                        newCommentCount--;
                                        ((CommentAdapter) getListAdapter()).notifyDataSetChanged();
                                        commentInput.setText(comment);
                                        send(commentInput);
                                    }
                                }).setActionTextColor(ContextCompat.getColor(TalvaTecCommentsActivity.this, R.color.colorPrimary)).show();
                            }
                            ((CommentAdapter) getListAdapter()).notifyDataSetChanged();
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        if (!timedOut) {
                            timeoutThread.interrupt();
                            timerRunning = false;
                            timerCancelled = true;
                        }
                        // A failed request leaves its row in the list with the status it had.
                        Toast.makeText(TalvaTecCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, t);
                    }
                });
            } else {
                showTimeoutDialog();
            }
        }
    }


}
