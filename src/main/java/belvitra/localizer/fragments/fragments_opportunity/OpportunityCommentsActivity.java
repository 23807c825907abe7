/*
 * Shows one opportunity's comment thread as a list, loads older comments into the top of it page
 * by page, and posts new text or image comments. Eight parallel lists hold the rows and are handed
 * to the list adapter, so each insertion updates all of them at one index and then notifies the
 * adapter. Every network call goes through startWaitThread, which starts a watch thread. A reply
 * sets responded and interrupts the watch; if no reply comes within timeoutMillis, timeoutHandler
 * sets timedOut so that late replies are ignored. Image comments go through a gallery or camera
 * step and then an editor activity before being appended, and pressing back returns how many
 * comments were added.
 */
package belvitra.localizer.fragments.fragments_opportunity;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.view.WindowManager;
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

/**
 * Extends ListActivity so that the comment adapter and the see-more header both sit on the
 * built-in list view.
 */
public class OpportunityCommentsActivity extends android.app.ListActivity {
    /**
     * onCreate fills the opportunity details from the launching intent and the user details from
     * the user_informations preferences; locale comes from app_informations.
     */
    private String opportunityName="", opportunityType="", mainMedia="", userLogin="", userIdentity="", userAvatar="", userPhoto="", locale="";
    /**
     * Parallel row data shared with CommentAdapter: together with commentIds, these eight lists
     * must stay index-aligned, and every insertion in this class adds to all eight at the same
     * index (0 for loaded pages, the end for new comments).
     */
    private ArrayList<String> photos, identities, comments, images, dates, logins, statuses;
    private SharedPreferences userPrefs, appPrefs;
    private ImageButton backButton, sendButton, takePhotoButton, selectPhotoButton;
    private LinearLayout toolbar, seeMoreLayout;
    /**
     * userId comes from preferences, and zero means no user is stored; authorId is passed to the
     * adapter unchanged.
     */
    private int authorId, opportunityId, userId;
    private ArrayList<Integer> commentIds;
    public NetworkRequests httpClient;
    private EditText commentInput;
    private TextView nameView, typeView, seeMoreText;
    private ProgressBar loadingBar, seeMoreProgress;
    private ImageUtils imageLoader;
    private ImageView mainImage;
    /**
     * Deadline for the watch thread, which polls in 20 ms steps, so 120000 gives 6000 steps.
     */
    private int timeoutMillis = 120000;
    private Thread timeoutThread;
    private boolean timedOut = false;
    /**
     * The handler is created while the activity is constructed, so handleMessage runs on the main
     * thread and can show the dialog; clearing loading lets the next request start a new watch.
     */
    private Handler timeoutHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            loading = false;
            showTimeoutDialog();
        }
    };
    /**
     * Offset sent as start_id; it grows by 15 only when a reply is a full page, so the next "see
     * more" asks for the following page.
     */
    private int loadedCount = 0;
    private NetworkChecker networkChecker;
    /**
     * firstLoad tells the initial load apart from later "see more" loads; scrollPending marks that
     * the list should be repositioned after a later load.
     */
    private boolean firstLoad = false, scrollPending = false;
    /**
     * Item count minus one, recorded when "see more" is tapped, before new rows are prepended.
     */
    private int scrollOffset = 0;
    /**
     * Distinct request codes used by onActivityResult to route the gallery, camera and editor
     * results.
     */
    private final int pickImageRequest = 1001, captureImageRequest = 1003, messageImageRequest = 1002;
    private File photoFile = null;
    /**
     * Absolute path of the temporary camera file; it is read back when the camera result arrives.
     */
    private String photoPath = null;
    /**
     * Comments added in this session by send or by the image flow; onBackPressed returns it as
     * nb_comment.
     */
    private int commentCount = 0;

    /**
     * Written by the main thread and read by the watch thread, so both are volatile to keep the
     * polling loop seeing fresh values.
     */
    private volatile boolean loading = false, responded = false;

    /**
     * Millisecond time of the most recently parsed comment after the device zone offset has been
     * added.
     */
    private long lastTimestamp = 0;

    /**
     * Running total of rows inserted at index 0 by loaded pages; send uses it to find its own row
     * again after older pages shift it down.
     */
    private int prependedCount = 0;

    /**
     * Listens for the "end" and "send_private_msg" broadcasts registered in onCreate; either one
     * applies a pending scroll first.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null)
            {
                return;
            }
            // Item 0 is the header. Example: after tapping see more with 15 rows loaded, count is
            // 16 and scrollOffset 15; after 15 more arrive, count is 31, so this selects 31-15-1 =
            // 15, the last prepended row, just above the rows shown before.
            if (scrollPending)
            {
                // scroll to the correct position
                getListView().setSelectionFromTop(getListView().getCount()-scrollOffset-1, 0);
                scrollPending = false;
            }
            // Forwards the contact id, photo and avatar extras to MessagesActivity; an "end"
            // broadcast does nothing more here.
            if (intent.getAction().equals("send_private_msg"))
            {
                Intent messageIntent = new Intent(OpportunityCommentsActivity.this, MessagesActivity.class);
                messageIntent.putExtra("contact_id", intent.getIntExtra("contact_id", 0));
                messageIntent.putExtra("contact_photo", intent.getStringExtra("contact_photo"));
                messageIntent.putExtra("contact_avatar", intent.getStringExtra("contact_avatar"));
                startActivity(messageIntent);
            }
        }
    };

    /**
     * Starts a watch only when none is running, so a request made while another is pending shares
     * the first deadline rather than restarting it. responded is cleared before start so the new
     * thread does not exit at once.
     */
    private void startWaitThread()
    {
        if (!loading)
        {
            createTimeoutThread();
            responded = false;
            timeoutThread.start();
            loading = true;
            timedOut = false;
        }
    }

    public void createTimeoutThread()
    {
        // Each call builds a fresh unstarted thread, because a Java Thread cannot be started
        // twice.
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = timeoutMillis/20;
                // The loop always runs all steps, but once responded is set it stops sleeping and
                // finishes quickly; an interrupt only cuts the current 20 ms sleep short.
                for (int c = 0; c < count; c++)
                {
                    if (!responded)
                    {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }

                }
                // Posts the timeout only when no callback has set responded within roughly
                // timeoutMillis.
                if (!responded)
                {
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }
        /**
         * Requests the next page of comments for opportunityId starting at loadedCount. It does
         * nothing when no user id is stored, and shows the timeout dialog without a request when
         * offline. Rows from the reply are inserted at the top in reverse order, so the last
         * element of the array ends up first in the list.
         */
        public void loadComments()
        {
            // Device zone offset in milliseconds at the current instant (for example 3600000 for
            // one hour ahead); it is added to every server time parsed below.
            final int timezone = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime());
            final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

            if (userPrefs.getInt("user_id", 0)!=0)
            {
                RequestParams params = new RequestParams();

                params.put("id", opportunityId);
                params.put("start_id", loadedCount);
                // load the comments from the server
                if (networkChecker.isConnected()) {
                    startWaitThread();
                    NetworkRequests.postData(120000, appPrefs.getString(getString(R.string.access_opportunity_comments_), ""), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                            // A reply arriving after the timeout dialog has shown is dropped, so
                            // the UI is not updated twice.
                            if (timedOut) { return; }
                            timeoutThread.interrupt();
                            loading = false;
                            responded = true;
                            seeMoreProgress.setVisibility(View.GONE);
                            seeMoreText.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.GONE);
                            Toast.makeText(OpportunityCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                            onFailure(statusCode, headers, (String) null, error);
                        }
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            if (timedOut) { return; }
                            timeoutThread.interrupt();
                            loading = false;
                            responded = true;
                            if (isFinishing())
                            {
                                return;
                            }
                            // The first successful load keeps the natural scroll position; later
                            // loads request a reposition, which the broadcast receiver applies.
                            if (firstLoad)
                            {
                                scrollPending = true;
                            }
                            else
                            {
                                firstLoad = true;
                            }
                            if (response.length()==0)
                            {
                                // hide the see more
                                seeMoreLayout.setVisibility(View.GONE);
                            }
                            else if (response.length()>0)
                            {
                                // A length that is a multiple of 15 counts as a full page and
                                // keeps "see more" visible. For example, 15 rows move loadedCount
                                // from 0 to 15; a later reply of 7 rows hides the header. An array
                                // of 30 still adds only 15.
                                if (response.length()%15==0)
                                {
                                    loadedCount += 15;
                                    // show the see more
                                    seeMoreLayout.setVisibility(View.VISIBLE);
                                    seeMoreProgress.setVisibility(View.GONE);
                                    seeMoreText.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    // hide the see more
                                    seeMoreLayout.setVisibility(View.GONE);
                                }
                            }
                            try {
                                // Each row goes to index 0, so parsing stops at the first bad
                                // field, leaving the rows already inserted in place; the catch
                                // blocks below still refresh the adapter for those rows.
                                for (int c = 0; c<response.length(); c++) {
                                    JSONObject data = response.getJSONObject(c);
                                    int commentId = data.getInt("id");
                                    String photo = data.getString("photo");
                                    String identity = data.getString("identity");
                                    String comment = data.getString("comment");
                                    String image = data.getString("image");
                                    String login = data.getString("user_login");
                                    String date = data.getString("date_of_comment");
                                    // Values with a '-' are full date-times and the others are
                                    // times of day. Both are shifted by the zone offset and lose
                                    // their last three characters (":ss"); for example, 14:05:30
                                    // with a one-hour offset becomes "15:05".
                                    if (date.contains("-"))
                                    {
                                        lastTimestamp = dateTimeFormat.parse(date).getTime();
                                        lastTimestamp += timezone;
                                        date = dateTimeFormat.format(new Date(lastTimestamp));
                                        dates.add(0, date.substring(0,date.length()-3));
                                    }
                                    else
                                    {
                                        lastTimestamp = timeFormat.parse(date).getTime();
                                        lastTimestamp += timezone;
                                        date = timeFormat.format(new Date(lastTimestamp));
                                        dates.add(0, date.substring(0,date.length()-3));
                                    }

                                    // add the comment to the data set
                                    commentIds.add(0, commentId);
                                    photos.add(0, photo);
                                    identities.add(0, identity);
                                    comments.add(0, comment);
                                    images.add(0, image);
                                    logins.add(0, login);
                                    statuses.add(0, "sent");
                                    // Counts every prepended row so that send can correct the
                                    // position of a comment still in flight.
                                    prependedCount++;
                                }
                                ((CommentAdapter)getListAdapter()).notifyDataSetChanged();
                                // The loading bar is hidden here, and also when a row fails to
                                // parse.
                                loadingBar.setVisibility(View.GONE);
                            }
                            catch (JSONException e)
                            {
                                ((CommentAdapter)getListAdapter()).notifyDataSetChanged();
                                loadingBar.setVisibility(View.GONE);
                                Toast.makeText(OpportunityCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                            catch (ParseException e)
                            {
                                ((CommentAdapter)getListAdapter()).notifyDataSetChanged();
                                loadingBar.setVisibility(View.GONE);
                                Toast.makeText(OpportunityCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                else
                {
                    // Offline loads reuse the timeout dialog as their message.
                    showTimeoutDialog();
                }
            }
        }
    /**
     * Non-cancelable dialog that only its positive button closes; it is shown for timeouts and for
     * missing connectivity.
     */
    public void showTimeoutDialog()
    {
        View view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positive = (TextView) view.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        // Let's show the dialog
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Image comments take two steps: the gallery or the camera result opens
     * OpportunityMessageImageActivity, and that activity's result adds the row locally. Canceled
     * results at any step are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==pickImageRequest)
        {
            if (resultCode == RESULT_OK) {
                Intent messageImageIntent = new Intent(OpportunityCommentsActivity.this, OpportunityMessageImageActivity.class);
                messageImageIntent.putExtra("id", opportunityId);
                // The gallery returns either one path string or a list of paths, and the same
                // extra name carries whichever type matches selection_type to the editor.
                if (data.getStringExtra("selection_type").equals("unique_selection"))
                {
                    messageImageIntent.putExtra("media_path", data.getStringExtra("path"));
                }
                else if (data.getStringExtra("selection_type").equals("multiple_selection"))
                {
                    messageImageIntent.putExtra("media_path", data.getStringArrayListExtra("path"));
                }
                messageImageIntent.putExtra("selection_type", data.getStringExtra("selection_type"));
                startActivityForResult(messageImageIntent, messageImageRequest);
            }
        }
        else if (requestCode==captureImageRequest)
        {
            if (resultCode == RESULT_OK) {
                Intent messageImageIntent = new Intent(OpportunityCommentsActivity.this, OpportunityMessageImageActivity.class);
                messageImageIntent.putExtra("id", opportunityId);
                // photoPath was set when the temp file was created in the camera click listener,
                // and the camera wrote the picture to that file.
                messageImageIntent.putExtra("media_path", photoPath);
                messageImageIntent.putExtra("selection_type", "unique_selection");
                startActivityForResult(messageImageIntent, messageImageRequest);
            }
        }
        else if (requestCode==messageImageRequest)
        {
            if (resultCode == RESULT_OK) {
                // Appends the comment returned by the editor at the end of all eight lists with
                // the current local time in HH:mm, as send does, then counts it for the result
                // given back on exit.
                final int timezone = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime());
                final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

                commentInput.setText("");
                // add the sent message to the local data set to show it rapidly
                commentIds.add(userId);
                // add the sent message to the local data set to show it rapidly
                photos.add(userPhoto);
                // Uses the stored avatar when one is set and otherwise the stored identity, the
                // same choice send makes.
                if (userAvatar.trim().equals(""))
                {
                    identities.add(userIdentity);
                }
                else
                {
                    identities.add(userAvatar);
                }
                comments.add(data.getStringExtra("comment"));
                images.add(data.getStringExtra("image"));
                logins.add(userLogin);
                statuses.add("not_sent");

                lastTimestamp += timezone;
                dates.add(timeFormat.format(Calendar.getInstance().getTime()));
                int position = dates.size()-1;
                commentCount++;

                // position is the last index, just appended, so this overwrites the "not_sent"
                // status added a few lines above.
                statuses.set(position, "sent");
                ((CommentAdapter)getListAdapter()).notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns nb_comment to the caller, for example 2 after one text and one image comment; the
     * back button in the toolbar calls this too.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        intent.putExtra("nb_comment", commentCount);
        setResult(Activity.RESULT_OK, intent);
        finish();
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and the locale are applied before setContentView so that the layout and its
        // strings are inflated with them.
        setTheme(R.style.OpportunityTheme);
        super.onCreate(savedInstanceState);
        userPrefs = getSharedPreferences("user_informations", MODE_PRIVATE);
        appPrefs = getSharedPreferences("app_informations", MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");
        Configuration conf = new Configuration();
        // Only "fr" and "en" change the resources' locale; any other stored value, including the
        // default empty string, keeps the system locale.
        switch (locale)
        {
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;
            default:
                break;
        }
        setContentView(R.layout.comments);
        httpClient = new NetworkRequests();
        // detect network
        networkChecker = new NetworkChecker(this);

        // Gives timeoutThread an unstarted thread before any request; startWaitThread replaces it
        // when a load actually begins.
        createTimeoutThread();
        // decorate the toolbar
        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed));
        commentInput = (EditText) findViewById(R.id.comment);
        sendButton = (ImageButton) findViewById(R.id.send);
        takePhotoButton = (ImageButton) findViewById(R.id.take_photo);
        selectPhotoButton = (ImageButton) findViewById(R.id.select_photo);
        // add the see more box
        seeMoreLayout = new LinearLayout(this);
        // get the dimension of the item
        int itemHeight = (int)getResources().getDimension(R.dimen.length48);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        seeMoreLayout.setLayoutParams(params);
        seeMoreLayout.setGravity(Gravity.CENTER);
        seeMoreLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlackTransparent));
        seeMoreText = new TextView(this);
        AbsListView.LayoutParams params2 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        seeMoreText.setLayoutParams(params2);
        seeMoreText.setText(getString(R.string.see_more_comment));
        seeMoreText.setGravity(Gravity.CENTER);
        seeMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        seeMoreProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        seeMoreProgress.setIndeterminate(true);
        seeMoreProgress.setVisibility(View.GONE);
        seeMoreLayout.addView(seeMoreText);
        seeMoreLayout.addView(seeMoreProgress);
        // add the see more box at the top of the list
        getListView().addHeaderView(seeMoreLayout);
        seeMoreLayout.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.back);
        // set actions to the back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        mainImage = (ImageView)findViewById(R.id.main_image);
        nameView = (TextView) findViewById(R.id.name);
        typeView = (TextView) findViewById(R.id.type);
        // replace the activity title
        setTitle("");
        imageLoader = new ImageUtils(this);
        Intent data = getIntent();
        // initialize the parent parameters
        authorId = data.getIntExtra("author_id", 0);
        opportunityId = data.getIntExtra("id", 0);
        opportunityName = data.getStringExtra("name");
        opportunityType = data.getStringExtra("type");
        mainMedia = data.getStringExtra("main_media");
        userId = userPrefs.getInt("user_id", 0);
        userLogin = userPrefs.getString("user_login", "");
        userIdentity = userPrefs.getString("user_identity", "");
        userAvatar = userPrefs.getString("user_avatar", "");
        userPhoto = userPrefs.getString("user_photo", "");
        // finish() does not stop the rest of onCreate; loadComments checks the same preference and
        // makes no request in this case.
        if (userId==0)
        {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            finish();
        }
        nameView.setText(opportunityName);
        typeView.setText(opportunityType);
        // Image lookup order: a file of the same name in the app's private files, then the
        // download directory, then the server URL built from the stored prefix.
        if (!mainMedia.trim().equals("")) {
            if (getFileStreamPath(mainMedia+".jpg").exists()) {
                imageLoader.loadImage("file://" + getFileStreamPath(mainMedia+".jpg").getPath(), mainImage);
            }
            else
            {
                // check if the image has been already downloaded
                File image = new File(AppConfig.DOWNLOAD_DIR_PATH, mainMedia+".jpg");
                if (!image.exists())
                {
                    // load the image from the server
                    imageLoader.loadImage(appPrefs.getString(getString(R.string.get_image_opportunity_), "")+mainMedia+".jpg", mainImage);
                }
                else
                {
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + mainMedia+".jpg", mainImage);
                }

            }
        }
        else
        {
            // white background
            mainImage.setImageResource(R.color.colorWhite);
        }
        // The lists are created before the adapter is built, so the adapter and this activity
        // share the same instances.
        commentIds = new ArrayList<Integer>();
        identities = new ArrayList<String>();
        photos = new ArrayList<String>();
        comments = new ArrayList<String>();
        images = new ArrayList<String>();
        dates = new ArrayList<String>();
        logins = new ArrayList<String>();
        statuses = new ArrayList<String>();

        // show the disabled send icon initially
        sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
        // disable send
        sendButton.setEnabled(false);
        // set on clicked button for the take photo button
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera writes into a temporary file under the app's external Pictures
                // folder, exposed through the FileProvider authority so that the camera app can
                // write to it.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null)
                {
                    // Create the File where the photo should go
                    // create a Directory in the memory
                    File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    try {
                        // On failure photoFile keeps its previous value, which may be a file from
                        // an earlier capture.
                        photoFile = File.createTempFile("picked", ".jpg", file);
                        photoPath = photoFile.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null)
                    {
                        Uri photoURI = FileProvider.getUriForFile(OpportunityCommentsActivity.this, "belvitra.localizer.android.fileprovider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, captureImageRequest);
                    }
                }
            }
        });
        // set on clicked button for the select photo button
        selectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // forget previously counted files
                AppConfig.pendingCount = 0;
                // The "message_image" extra is passed to GalleryActivity, which replies with a
                // selection_type and a path or list of paths.
                Intent galleryIntent = new Intent(OpportunityCommentsActivity.this, GalleryActivity.class);
                galleryIntent.putExtra("extra", "message_image");
                startActivityForResult(galleryIntent, pickImageRequest);
            }
        });
        // change the value of the message
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Enables sending whenever the raw text is non-empty, including whitespace; send
                // trims the text and ignores it if nothing remains.
                if (commentInput.getText().toString().equals(""))
                {
                    sendButton.setBackgroundResource(R.mipmap.send_comment_disabled);
                    // disable send
                    sendButton.setEnabled(false);
                }
                else
                {
                    sendButton.setBackgroundResource(R.mipmap.send_opportunity_comment);
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        setListAdapter(new CommentAdapter(this, authorId, opportunityName, commentIds, photos, identities, comments, images, dates, logins, userLogin, statuses));
        // Records the count before loading so that the receiver can restore the view, and swaps
        // the text for the progress bar until a reply arrives.
        seeMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // calculate the current position of the list view
                scrollOffset = getListView().getCount()-1;
                seeMoreProgress.setVisibility(View.VISIBLE);
                seeMoreText.setVisibility(View.GONE);
                loadComments();
            }
        });
        // The receiver stays registered until onDestroy and loads the first page right after the
        // adapter is in place.
        IntentFilter filter = new IntentFilter();
        filter.addAction("end");
        filter.addAction("send_private_msg");
        registerReceiver(messageReceiver, filter);
        loadComments();


    }

    @Override
    protected void onDestroy() {
        // cancel the broadcast receiver
        unregisterReceiver(messageReceiver);
        // Setting responded makes a running watch thread finish without posting the timeout to a
        // destroyed activity.
        if (loading)
        {
            timeoutThread.interrupt();
            loading = false;
            responded = true;
        }
        super.onDestroy();
    }

    /**
     * Forwards to send, which also handles the Snackbar retry.
     */
    public void onSendClicked(View v)
    {
        send(v);
    }
    /**
     * Adds the comment to the list at once with status "not_sent", clears the input, then PUTs it
     * to the server. On "success" the status becomes "sent"; on "failed" a Snackbar offers a
     * retry. Offline input is left in the box and the timeout dialog is shown instead.
     */
    public void send(View view) {
        final int timezone = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime());
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        final String comment = commentInput.getText().toString().trim();
        if (!comment.equals(""))
        {
            // build the request parameters
            RequestParams params = new RequestParams();
            params.put("id", opportunityId);
            params.put("user_id", userId);
            params.put("comment", comment);
            if (networkChecker.isConnected()) {
                // Rows are added only when online, so an offline attempt leaves the lists and
                // commentCount unchanged.
                commentIds.add(userId);
                // add the sent message to the local data set to show it rapidly
                photos.add(userPhoto);
                if (userAvatar.trim().equals(""))
                {
                    identities.add(userIdentity);
                }
                else
                {
                    identities.add(userAvatar);
                }
                comments.add(comment);
                images.add("");
                logins.add(userLogin);
                statuses.add("not_sent");

                lastTimestamp += timezone;
                dates.add(timeFormat.format(Calendar.getInstance().getTime()));
                // position is the index of this comment in every parallel list when it is added.
                // Older pages inserted at index 0 later shift it, so the reply adds the rows
                // prepended since then.
                final int position = dates.size()-1;
                final int prependedAtSend = prependedCount;
                commentCount++;
                ((CommentAdapter)getListAdapter()).notifyDataSetChanged();

                // start the timeout watch
                startWaitThread();
                commentInput.setText("");
                // The request timeout passed here is 500000 ms, but the watch thread from
                // startWaitThread still fires after timeoutMillis.
                NetworkRequests.putData(500000, appPrefs.getString(getString(R.string.add_opportunity_comment_), ""), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                        // Once timed out, the reply is ignored and the row keeps its "not_sent"
                        // status.
                        if (timedOut) { return; }
                        timeoutThread.interrupt();
                        loading = false;
                        responded = true;
                        Toast.makeText(OpportunityCommentsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, error);
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        if (timedOut) { return; }
                        timeoutThread.interrupt();
                        loading = false;
                        responded = true;
                        if (isFinishing())
                        {
                            return;
                        }
                        try {
                            // Only the first object of the reply is read, and its "message" field
                            // decides the outcome.
                            JSONObject data = response.getJSONObject(0);
                            String message = data.getString("message");
                            if (message.equals("success"))
                            {
                                // Example: sent at index 20 while prependedCount was 15; if a
                                // 15-row page arrived before the reply, prependedCount is 30 and
                                // the row is now at 20 + 30 - 15 = 35.
                                statuses.set(position + prependedCount - prependedAtSend, "sent");
                            }
                            else if (message.equals("failed"))
                            {
                                // The retry puts the text back and calls send again, which appends
                                // a new row; the earlier row stays as it was.
                                Snackbar.make(view, getString(R.string.comment_not_added), Snackbar.LENGTH_LONG)
                                        .setAction(getString(R.string.try_again), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                commentInput.setText(comment);
                                                send(v);
                                            }
                                        }).setActionTextColor(ContextCompat.getColor(OpportunityCommentsActivity.this, R.color.colorPrimary)).show();
                            }
                            ((CommentAdapter)getListAdapter()).notifyDataSetChanged();
                        }
                        catch (JSONException e)
                        {

                        }
                    }
                });
            }
            else
            {
                showTimeoutDialog();
            }
        }
    }
}
