/*
 * Lets a user attach either one main photo or video, or several extra photos, to an existing
 * event, and sends them with NetworkRequests.putData to a URL read from app preferences. The
 * gallery screen returns picks to onActivityResult, which fills imageLayout and the path fields;
 * the continue button then runs compressAndUploadMainMedia or uploadMoreImages depending on the
 * mode. Those methods scale or compress on a background task before sending. A watcher thread is
 * started just before each request and posts to timeoutHandler if no answer arrives within
 * uploadTimeoutMillis; the flags responseReceived, timeoutThreadRunning and uploadInProgress are
 * shared by that thread, the response handlers and the back key. A success reply deletes the
 * temporary files, returns the choice to the caller and finishes.
 */
package belvitra.localizer.fragments.fragments_event.fragments_edit_event;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import cz.msebera.android.httpclient.Header;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditImageActivity extends AppCompatActivity {

    public NetworkRequests apiClient;

    private Toolbar toolbar;

    /**
     * Its label is switched to the finish or cancel text as items are added or removed; when
     * nothing is picked, a press acts as the back key.
     */
    private Button continueButton;

    /**
     * Holds one child view per picked item plus the add button kept last; for extra photos the
     * child order matches selectedImagePaths, which the remove handlers rely on.
     */
    private LinearLayout imageLayout;

    private ImageButton addImageButton;

    private TextView imageHeaderText;

    private TextView sizeAdviseText;

    private ProgressBar loadingBar;

    private ProgressBar uploadProgressBar;

    private LinearLayout compressProgressLayout;

    /**
     * Raised for each added extra photo and lowered for each removal.
     */
    private int imageCount = 0;

    /**
     * Read from the "id" extra, 0 if absent, and sent as the "id" parameter.
     */
    private int eventId;

    /**
     * Expected to be "main_media" or "more_image"; it selects the title, the gallery request code
     * and which upload method the continue button runs.
     */
    private String setImageMode = "";

    /**
     * Original path of the chosen main media; "" means none is chosen, which the continue button
     * treats as nothing to send.
     */
    private String mediaPath = "";

    /**
     * "photo" or "video"; it is sent as main_media_type and decides which temporary files are
     * built, attached and deleted.
     */
    private String mediaType = "";

    /**
     * Original paths of the extra photos in the same order as their views; entry i becomes
     * temporary file prefix+i.jpg and parameter more_image+i.
     */
    private ArrayList<String> selectedImagePaths;

    /**
     * Request code for the main media pick, matched in onActivityResult.
     */
    private final int REQUEST_MAIN_MEDIA = 123;

    /**
     * Request code for extra photo picks, matched in onActivityResult.
     */
    private final int REQUEST_MORE_IMAGES = 113;

    private String localeCode = "";

    /**
     * Checked just before sending; when it reports no connection, the timeout dialog is shown in
     * place of the request.
     */
    private NetworkChecker connectionChecker;

    /*
     * Upload media timeout management
     * */

    private int uploadTimeoutMillis = 500000;

    // Check if timeout occurs
    private boolean uploadTimedOut = false;

    // Timeout thread
    private Thread uploadTimeoutThread;

    // Timeout handler
    private Handler timeoutHandler = new Handler() {
        // The Handler is built during field initialization on the main thread, so the empty
        // message posted by the watcher thread is handled there and the dialog can be shown from
        // the UI thread.
        @Override
        public void handleMessage(Message msg) {
            uploadTimedOut = true;
            timeoutThreadRunning = false;
            showTimeoutDialog();
        }
    };

    //Represents the upload status
    private boolean uploadInProgress = false;

    /**
     * Read for "user_id"; 0 stops both uploads with an error toast.
     */
    private SharedPreferences userPreferences;

    /**
     * Holds the stored locale and the upload URLs looked up by resource-string keys.
     */
    private SharedPreferences appPreferences;

    /**
     * One random name per activity instance: the photo or video thumbnail is saved as
     * fileBaseName.jpg and the compressed video as fileBaseName plus the source extension, so
     * upload and cleanup find the same files. A second send from the same screen reuses these
     * names.
     */
    final String fileBaseName = UUID.randomUUID().toString();

    private ImageUtils mediaLoader;

    /**
     * A failed upload stops the watcher and gives back the continue button and the back key, so
     * the user can send again or leave.
     */
    private void handleUploadFailure() {
        // Setting responseReceived makes the watcher loop stop sleeping and skip its timeout
        // message; the interrupt only wakes the sleep in progress.
        responseReceived = true;
        uploadTimeoutThread.interrupt();
        timeoutThreadRunning = false;
        uploadInProgress = false;
        uploadProgressBar.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        // Re-enables the controls disabled in onPreExecute so the user can retry with the same
        // picks.
        continueButton.setEnabled(true);
        imageLayout.setEnabled(true);
        Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new, unstarted watcher on each call; startUploadTimeout calls it again before each
     * start because a Java Thread can be started only once.
     */
    public void createTimeoutThread() {
        uploadTimeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With the default 500000, maxSteps is 500000 / 20 = 25,000
                // iterations. Each iteration sleeps 20 ms only while no response has arrived; once
                // responseReceived is set, the remaining iterations run without sleeping.
                int maxSteps = uploadTimeoutMillis / 20;
                for (int nbSteps = 0; nbSteps < maxSteps; nbSteps++) {
                    if (!responseReceived) {
                        try {
                            // An interrupt ends only the current sleep; the empty catch swallows
                            // it and the loop goes on, so stopping depends on responseReceived.
                            Thread.sleep(20);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
                // Checked again after the loop so that a reply arriving during the last steps
                // cancels the timeout; otherwise an empty Message goes to timeoutHandler on the
                // main thread.
                if (!responseReceived) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    //Start timeout thread
    private volatile boolean timeoutThreadRunning = false, responseReceived = false;

    /**
     * The guard keeps a second watcher from starting while one is running. responseReceived is
     * cleared before start so the new loop sleeps and a reply to an earlier request cannot cancel
     * this timeout.
     */
    private void startUploadTimeout() {
        if (!timeoutThreadRunning) {
            createTimeoutThread();
            responseReceived = false;
            uploadTimeoutThread.start();
            timeoutThreadRunning = true;
            uploadTimedOut = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is built with it.
        setTheme(R.style.EventTheme);

        super.onCreate(savedInstanceState);

        //get the user shared preference
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);

        //get the app shared preference
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);

        /*
         * Set application locale
         * */
        localeCode = appPreferences.getString("locale", "");
        // Only "fr" and "en" change the resources; any other stored value, including the empty
        // default, keeps the device locale. Updating before setContentView makes the layout
        // inflate with the chosen language.
        Configuration config = new Configuration();
        switch (localeCode) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_edit_image);

        //Set api client
        apiClient = new NetworkRequests();

        //Set connection checker
        connectionChecker = new NetworkChecker(this);

        // Gives uploadTimeoutThread a value before any upload, so the interrupt calls in the
        // success and failure paths have a thread to act on.
        createTimeoutThread();

        // Find the toolbar view
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Set the toolbar color
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen));

        // Set the support Action Bar to our toolbar
        setSupportActionBar(toolbar);

        // Get the helper Action Bar
        ActionBar actionBar = getSupportActionBar();

        // Set the back navigation arrow
        actionBar.setDisplayHomeAsUpEnabled(true);

        //Find continue button
        continueButton = (Button) findViewById(R.id.continu);

        imageLayout = (LinearLayout) findViewById(R.id.image_layout);

        addImageButton = (ImageButton) findViewById(R.id.add_image);

        imageHeaderText = (TextView) findViewById(R.id.image_header_text);

        sizeAdviseText = (TextView) findViewById(R.id.size_advise);

        loadingBar = (ProgressBar) findViewById(R.id.loading);

        uploadProgressBar = (ProgressBar) findViewById(R.id.uploading);

        compressProgressLayout = (LinearLayout) findViewById(R.id.media_compress_progression);

        selectedImagePaths = new ArrayList<String>();

        //Get the event id and the image mode
        final Intent thisIntent = getIntent();
        eventId = thisIntent.getIntExtra("id", 0);
        // The extra must be present because equals is called on it; a value other than the two
        // modes keeps the default title and leaves the add button inert.
        setImageMode = thisIntent.getStringExtra("set_image_mode");

        if (setImageMode.equals("main_media")) {
            setTitle(getString(R.string.media));
            imageHeaderText.setText(getString(R.string.add_main_media_to_event));
        } else if (setImageMode.equals("more_image")) {
            sizeAdviseText.setVisibility(View.GONE);
            setTitle(getString(R.string.more_image));
            imageHeaderText.setText(getString(R.string.add_more_image_to_event));
        }

        mediaLoader = new ImageUtils(this);

        // Reset each time the screen opens; the extra-photo picker is refused once it reaches
        // AppConfig.minZoom, and each removal here lowers it.
        AppConfig.pendingCount = 0;

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setImageMode.equals("main_media")) {
                    // The mode string is stored in the shared AppConfig.currentLanguage field and
                    // also passed to the gallery as the "extra" value.
                    AppConfig.currentLanguage = "main_media";

                    Intent intent = new Intent(EditImageActivity.this, GalleryActivity.class);
                    intent.putExtra("extra", "main_media");
                    startActivityForResult(intent, REQUEST_MAIN_MEDIA);
                } else if (setImageMode.equals("more_image")) {
                    AppConfig.currentLanguage = "more_image";

                    if (AppConfig.pendingCount >= AppConfig.minZoom) {
                        // The toast text has its "nb_item" placeholder replaced by the limit
                        // value.
                        Toast.makeText(EditImageActivity.this, getString(R.string.limit_image_selction_reached).replace("nb_item", "" + AppConfig.minZoom), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(EditImageActivity.this, GalleryActivity.class);
                        intent.putExtra("extra", "more_image");
                        startActivityForResult(intent, REQUEST_MORE_IMAGES);
                    }
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing picked in either mode, continue goes through onBackPressed, so it
                // still honours the upload guard.
                if (mediaPath.equals("") && selectedImagePaths.size() <= 0) {
                    onBackPressed();
                } else {
                    if (setImageMode.equals("main_media")) {
                        compressAndUploadMainMedia();
                    } else if (setImageMode.equals("more_image")) {
                        uploadMoreImages();
                    }
                }
            }
        });

        // Listens for broadcasts with action "okok" and shows their "path" extra in a toast.
        IntentFilter filter = new IntentFilter();
        filter.addAction("okok");
        registerReceiver(okReceiver, filter);
    }

    private BroadcastReceiver okReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("okok")) {
                Toast.makeText(context, intent.getStringExtra("path") + "", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Calls onBackPressed() when the back arrow is pressed
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow goes through the same back logic, so it is also ignored during
            // an upload; the item still reaches super afterwards.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Photo scaling or video thumbnail extraction runs off the main thread; onPostExecute then
     * either compresses the video with the LightCompressor library before uploading, or uploads
     * the photo at once. Both paths end in uploadMainMedia, which reads the files by fileBaseName.
     */
    public void compressAndUploadMainMedia() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                Bitmap finalBitmap = null;
                if (mediaType.equals("photo")) {
                    // Downscale pictures bigger than 786432 pixels
                    if ((BitmapFactory.decodeFile(mediaPath).getHeight() * BitmapFactory.decodeFile(mediaPath).getWidth()) > 786432) {
                        // Width is chosen so width times height stays near 786432 with the aspect
                        // kept: width = sqrt(786432 / (height / width)). For a photo 4000 wide and
                        // 3000 high, the ratio is 0.75, width is sqrt(1048576) = 1024 and height
                        // 786432 / 1024 = 768. For 3000 wide and 4000 high it gives 768 by 1024.
                        int scaledWidth = (int) Math.sqrt(786432f / ((float) BitmapFactory.decodeFile(mediaPath).getHeight() / (float) BitmapFactory.decodeFile(mediaPath).getWidth()));
                        // Integer division, together with the int cast above, can leave the
                        // product a little under 786432.
                        int scaledHeight = 786432 / scaledWidth;

                        // extractThumbnail scales and centre-crops to the target size; because the
                        // target keeps the source aspect, little or nothing is cropped.
                        finalBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mediaPath), scaledWidth, scaledHeight);

                        ImageUtils.compressAndSave(getApplicationContext(), finalBitmap, mediaPath, 50, fileBaseName + ".jpg");
                    } else {
                        // Photos within the pixel budget keep their own size but still pass
                        // through extractThumbnail and the same save step.
                        int scaledHeight = BitmapFactory.decodeFile(mediaPath).getHeight();
                        int scaledWidth = BitmapFactory.decodeFile(mediaPath).getWidth();

                        finalBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mediaPath), scaledWidth, scaledHeight);

                        ImageUtils.compressAndSave(getApplicationContext(), finalBitmap, mediaPath, 50, fileBaseName + ".jpg");
                    }
                } else if (mediaType.equals("video")) {
                    // A MINI_KIND frame serves as the thumbnail, saved as fileBaseName.jpg and
                    // sent as video_thumbnail.
                    finalBitmap = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Images.Thumbnails.MINI_KIND);
                    ImageUtils.compressAndSave(getApplicationContext(), finalBitmap, mediaPath, 50, fileBaseName + ".jpg");
                } else {
                    // Any other media type writes nothing; onPostExecute still falls through to
                    // uploadMainMedia.
                    return "";
                }

                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                if (mediaType.equals("video")) {
                    // Compresses the one picked video, located through the Uri from
                    // ImageUtils.getVideoUri, under the name fileBaseName plus the source
                    // extension; the upload waits for onSuccess.
                    com.abedelazizshe.lightcompressorlibrary.VideoCompressor.start(EditImageActivity.this, new ArrayList<Uri>(Arrays.asList(ImageUtils.getVideoUri(EditImageActivity.this, new File(mediaPath)))),
                            new com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration(fileBaseName + "." + ImageUtils.getFileExtension(mediaPath), "", true),
                            new com.abedelazizshe.lightcompressorlibrary.config.Configuration(), new com.abedelazizshe.lightcompressorlibrary.CompressionListener() {

                                @Override
                                public void onCancelled(int index) {

                                }

                                @Override
                                public void onProgress(int index, float p) {
                                    Log.e("FFmpeg onprogress? ", "progress");
                                }

                                @Override
                                public void onSuccess(int index, long size, String output) {
                                    Log.e("FFmpeg onSuccess? ", output);

                                    // The result is copied under fileBaseName and the output file
                                    // is removed before the upload. For a video, the upload starts
                                    // only from this callback; a failure gives the screen back.
                                    ImageUtils.copyFile(output, fileBaseName);
                                    new File(output).delete();

                                    uploadMainMedia();
                                }

                                @Override
                                public void onStart(int index) {
                                    Log.e("FFmpeg onSttttt? ", "sttttt");
                                }

                                @Override
                                public void onFailure(int index, String m) {
                                    Log.e("FFmpeg onflll? ", m);
                                    // Gives the controls back after a compression error so the
                                    // user can try again.
                                    compressProgressLayout.setVisibility(View.GONE);
                                    continueButton.setEnabled(true);
                                    imageLayout.setEnabled(true);
                                    Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    uploadMainMedia();
                }
            }

            @Override
            protected void onPreExecute() {
                // Disables continue and the item list so the selection cannot change while
                // compression runs.
                compressProgressLayout.setVisibility(View.VISIBLE);
                continueButton.setEnabled(false);
                imageLayout.setEnabled(false);
            }
        }.execute(null, null, null);
    }

    /**
     * Shown on a timeout and when there is no connection; clearing uploadInProgress lets the back
     * key work again. The dialog cannot be cancelled by back or an outside touch, only its button
     * closes it, and the screen stays with the progress bar shown and continue hidden.
     */
    public void showTimeoutDialog() {
        uploadInProgress = false;

        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = (TextView) dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        // Full width, height wrapped to the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the files prepared by compressAndUploadMainMedia; the continue button is swapped for a
     * progress bar driven by bytes written.
     */
    public void uploadMainMedia() {
        loadingBar.setVisibility(View.INVISIBLE);
        continueButton.setVisibility(View.GONE);
        uploadProgressBar.setVisibility(View.VISIBLE);

        // 0 is the default when no user_id is stored; then nothing is sent and an error toast is
        // shown while continue remains hidden.
        int userId = userPreferences.getInt("user_id", 0);
        if (userId != 0) {
            RequestParams params = new RequestParams();
            params.put("id", eventId);
            params.put("user_id", userId);
            params.put("main_media_type", mediaType);

            //Add image to params
            try {
                // A photo sends only main_media; a video sends the thumbnail plus the video file.
                // File names must match those written earlier, and RequestParams.put throws
                // FileNotFoundException for a missing file, which is caught so that file is left
                // out.
                if (mediaType.equals("photo")) {
                    File imageFile = new File(AppConfig.TEMP_DIR_PATH, fileBaseName + ".jpg");
                    params.put("main_media", imageFile);
                } else if (mediaType.equals("video")) {
                    File imageFile = new File(AppConfig.TEMP_DIR_PATH, fileBaseName + ".jpg");
                    params.put("video_thumbnail", imageFile);

                    File videoFile = new File(AppConfig.TEMP_DIR_PATH, fileBaseName + "." + ImageUtils.getFileExtension(mediaPath));
                    params.put("main_media", videoFile);
                }
            } catch (FileNotFoundException e) {
            }

            if (connectionChecker.isConnected()) {
                // Set before sending so back presses are ignored until the dialog, a failure or a
                // finish.
                uploadInProgress = true;
                // The watcher starts before the request so the countdown covers the whole
                // transfer.
                startUploadTimeout();

                // The URL comes from app preferences under the key named by the resource string,
                // "" if unset; the same timeout value is handed to the request.
                NetworkRequests.putData(uploadTimeoutMillis, this.appPreferences.getString(getString(R.string.edit_event_main_media_), ""), params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // The watcher is stopped first so the timeout dialog cannot appear after a
                        // reply.
                        uploadTimeoutThread.interrupt();
                        timeoutThreadRunning = false;
                        responseReceived = true;

                        // A reply that arrives after the activity began finishing is ignored.
                        if (isFinishing()) {
                            return;
                        }

                        try {
                            // The reply is read as a JSON array whose first object holds
                            // "message"; any other message, or a parse error, does nothing.
                            String message = response.getJSONObject(0).getString("message");
                            // On success the temporary copies are deleted, the choice is returned
                            // and the screen closes.
                            if (message.equals("success")) {
                                if (mediaType.equals("photo")) {
                                    File imageFile = new File(AppConfig.TEMP_DIR_PATH, fileBaseName + ".jpg");

                                    imageFile.delete();
                                } else if (mediaType.equals("video")) {
                                    File imageFile = new File(AppConfig.TEMP_DIR_PATH, fileBaseName + ".jpg");
                                    imageFile.delete();

                                    File videoFile = new File(AppConfig.TEMP_DIR_PATH, fileBaseName + "." + ImageUtils.getFileExtension(mediaPath));
                                    videoFile.delete();
                                }

                                // The caller receives the type and the original path, not the
                                // temporary copy, which has just been deleted.
                                Intent intent = new Intent();
                                intent.putExtra("main_media_type", mediaType);
                                intent.putExtra("main_media", mediaPath);
                                setResult(RESULT_OK, intent);

                                Toast.makeText(EditImageActivity.this, getString(R.string.main_image_changed), Toast.LENGTH_SHORT).show();

                                // Static flags read by those screens when they come back to the
                                // front.
                                MapsActivity.keepCameraForEvent = true;
                                MapsActivity.reloadOnReturn = true;

                                ViewListActivityNew.eventRefreshPending = true;

                                finish();
                            } else if (message.equals("failed")) {
                                // Only a toast is shown; the screen stays in its uploading state.
                                Toast.makeText(EditImageActivity.this, getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, Header[] headers, String res, Throwable t) {
                        // Both failure overloads of the handler share one path.
                        handleUploadFailure();
                    }

                    @Override
                    public void onFailure(int responseCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                        handleUploadFailure();
                    }

                    //Update  progress bar
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        // Byte counts are divided by 1000 so long totals fit the int progress
                        // range; a 25,000,000 byte body gives a maximum of 25000.
                        uploadProgressBar.setMax((int) (totalSize / 1000));
                        uploadProgressBar.setProgress((int) (bytesWritten / 1000));
                    }
                });
            } else {
                // With no connection, nothing is sent and the timeout dialog is shown.
                showTimeoutDialog();
            }
        } else {
            Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes, scales and saves each selected photo in the background under a fresh prefix, then
     * in onPostExecute sends them all in one request as more_image0, more_image1 and so on.
     */
    public void uploadMoreImages() {
        // A new prefix per call, so each send writes its own set of files.
        final String fileNamePrefix = UUID.randomUUID().toString();

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                Bitmap finalBitmap = null;

                // Each image goes through the same 786432-pixel budget as the main photo.
                for (int i = 0; i < selectedImagePaths.size(); i++) {
                    // Downscale pictures bigger than 786432 pixels
                    if ((BitmapFactory.decodeFile(selectedImagePaths.get(i)).getHeight() * BitmapFactory.decodeFile(selectedImagePaths.get(i)).getWidth()) > 786432) {
                        int scaledWidth = (int) Math.sqrt(786432f / ((float) BitmapFactory.decodeFile(selectedImagePaths.get(i)).getHeight() / (float) BitmapFactory.decodeFile(selectedImagePaths.get(i)).getWidth()));
                        int scaledHeight = 786432 / scaledWidth;

                        finalBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(selectedImagePaths.get(i)), scaledWidth, scaledHeight);

                        // Saved as prefix + i + ".jpg", so the second image becomes prefix1.jpg;
                        // the index must match the loops that attach and delete the files.
                        ImageUtils.compressAndSave(getApplicationContext(), finalBitmap, selectedImagePaths.get(i), 50, fileNamePrefix + i + ".jpg");
                    } else {
                        int scaledHeight = BitmapFactory.decodeFile(selectedImagePaths.get(i)).getHeight();
                        int scaledWidth = BitmapFactory.decodeFile(selectedImagePaths.get(i)).getWidth();

                        finalBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(selectedImagePaths.get(i)), scaledWidth, scaledHeight);

                        ImageUtils.compressAndSave(getApplicationContext(), finalBitmap, selectedImagePaths.get(i), 50, fileNamePrefix + i + ".jpg");
                    }
                }

                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // The loading bar shown during scaling gives way to the upload progress bar.
                loadingBar.setVisibility(View.INVISIBLE);
                continueButton.setVisibility(View.GONE);
                uploadProgressBar.setVisibility(View.VISIBLE);

                int userId = userPreferences.getInt("user_id", 0);
                if (userId != 0) {
                    RequestParams params = new RequestParams();
                    params.put("id", eventId);
                    params.put("user_id", userId);

                    //Add images to params
                    try {
                        // One file part per selected path; the catch sits outside the loop, so a
                        // missing file ends the loop and later images are not attached.
                        for (int i = 0; i < selectedImagePaths.size(); i++) {
                            File imageFile = new File(AppConfig.TEMP_DIR_PATH, fileNamePrefix + i + ".jpg");
                            params.put("more_image" + i, imageFile);
                        }
                    } catch (FileNotFoundException e) {
                    }

                    if (connectionChecker.isConnected()) {
                        uploadInProgress = true;
                        // As for the main media, the watcher starts just before the request.
                        startUploadTimeout();

                        NetworkRequests.putData(uploadTimeoutMillis, appPreferences.getString(getString(R.string.add_event_more_image_), ""), params, new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                uploadTimeoutThread.interrupt();
                                timeoutThreadRunning = false;
                                responseReceived = true;

                                if (isFinishing()) {
                                    return;
                                }

                                try {
                                    String message = response.getJSONObject(0).getString("message");

                                    if (message.equals("success")) {
                                        // Deletes the temporary files by the same names they were
                                        // saved under.
                                        for (int i = 0; i < selectedImagePaths.size(); i++) {
                                            File imageFile = new File(AppConfig.TEMP_DIR_PATH, fileNamePrefix + i + ".jpg");
                                            imageFile.delete();
                                        }

                                        Intent intent = new Intent();
                                        // Returns the original paths of all extra photos.
                                        intent.putExtra("more_image", selectedImagePaths);
                                        setResult(RESULT_OK, intent);

                                        Toast.makeText(EditImageActivity.this, getString(R.string.more_image_added), Toast.LENGTH_SHORT).show();

                                        finish();
                                    } else if (message.equals("failed")) {
                                        Toast.makeText(EditImageActivity.this, getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int responseCode, Header[] headers, String res, Throwable t) {
                                handleUploadFailure();
                            }

                            @Override
                            public void onFailure(int responseCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                                handleUploadFailure();
                            }

                            //Update  progress bar
                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                uploadProgressBar.setMax((int) (totalSize / 1000));
                                uploadProgressBar.setProgress((int) (bytesWritten / 1000));
                            }
                        });
                    } else {
                        showTimeoutDialog();
                    }
                } else {
                    Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPreExecute() {
                // Unlike the main media path, the loading bar marks the scaling step here.
                loadingBar.setVisibility(View.VISIBLE);
                continueButton.setEnabled(false);
                imageLayout.setEnabled(false);
            }
        }.execute(null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case (REQUEST_MAIN_MEDIA):
                if (resultCode == RESULT_OK) {
                    // The gallery returns "type" and "path"; a photo preview is inserted before
                    // the last child so the add button stays at the end.
                    if (intent.getStringExtra("type").equals("photo")) {
                        String photoPath = intent.getStringExtra("path");
                        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View itemView = inflater.inflate(R.layout.image_selector_item, null);
                        ImageView image = (ImageView) itemView.findViewById(R.id.image);

                        ImageButton removeImage = (ImageButton) itemView.findViewById(R.id.remove);
                        removeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                addImageButton.setVisibility(View.VISIBLE);
                                imageLayout.removeView(itemView);
                                // Removing the item clears mediaPath so that continue acts as
                                // back, and shows the add button again.
                                continueButton.setText(getString(R.string.finish));

                                mediaPath = "";
                            }
                        });

                        imageLayout.addView(itemView, imageLayout.getChildCount() - 1);

                        mediaPath = photoPath;
                        mediaType = "photo";
                        addImageButton.setVisibility(View.GONE);
                        continueButton.setText(getString(R.string.finish));

                        // Only one main photo is kept: the add button is hidden until the preview
                        // is removed.
                        mediaLoader.loadImage("file://" + photoPath, image);
                    } else if (intent.getStringExtra("type").equals("video")) {
                        String videoPath = intent.getStringExtra("path");
                        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View itemView = inflater.inflate(R.layout.video_item, null);
                        final TextView videoName = (TextView) itemView.findViewById(R.id.name);
                        final TextView videoLength = (TextView) itemView.findViewById(R.id.length);

                        ImageButton removeImage = (ImageButton) itemView.findViewById(R.id.remove);
                        removeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                addImageButton.setVisibility(View.VISIBLE);
                                imageLayout.removeView(itemView);
                                continueButton.setText(getString(R.string.cancel));

                                mediaPath = "";
                            }
                        });

                        // Videos are kept only in main_media mode.
                        if (setImageMode.equals("main_media")) {
                            videoName.setText(ImageUtils.getFileName(videoPath));

                            File videoFile = new File(videoPath);

                            // MediaPlayer.create gives no player for a file it cannot open.
                            MediaPlayer mp = MediaPlayer.create(this, Uri.fromFile(videoFile));
                            // A file that the player cannot open gives no player, and no length.
                            if (mp != null) {
                            // Minutes and leftover seconds: 125000 ms gives 2 and 125 − 120 = 5,
                            // printed as "2:5" with no zero padding.
                            videoLength.setText(String.format("%d:%d",
                                    TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()),
                                    TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration())))
                            );
                            mp.release();
                            }

                            // Videos over 25,000,000 bytes are refused with a toast; the item view
                            // is never added and mediaPath keeps its previous value.
                            if (videoFile.length() <= 25000000) {
                                imageLayout.addView(itemView, 0);
                                continueButton.setText(getString(R.string.finish));

                                mediaPath = videoPath;
                                mediaType = "video";
                                addImageButton.setVisibility(View.GONE);
                            } else {
                                Toast.makeText(this, getString(R.string.error_video_size), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case (REQUEST_MORE_IMAGES):
                if (resultCode == RESULT_OK) {
                    String mode = intent.getStringExtra("selection_type");
                    // "unique_selection" returns one path string; "multiple_selection" returns a
                    // list under the same "path" key.
                    if (mode.equals("unique_selection")) {
                        String photoPath = intent.getStringExtra("path");
                        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View itemView = inflater.inflate(R.layout.image_selector_item, null);
                        ImageView image = (ImageView) itemView.findViewById(R.id.image);

                        ImageButton removeImage = (ImageButton) itemView.findViewById(R.id.remove);
                        removeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                imageCount--;

                                /*
                                 * getChildCount() return imageCount + 1 because of add_image button
                                 *  and also getChildCount() return 1 even if image to remove index is 0
                                 * */
                                if (imageLayout.getChildCount() != 1)
                                    selectedImagePaths.remove(imageLayout.indexOfChild(itemView));

                                // The list entry is removed before removeView because indexOfChild
                                // returns -1 once the view is gone. With children [a, b, add],
                                // removing b finds index 1 and drops selectedImagePaths entry 1.
                                imageLayout.removeView(itemView);

                                // Only the add button left means no extra photos remain.
                                if (imageLayout.getChildCount() == 1)
                                    continueButton.setText(getString(R.string.finish));

                                // Frees one slot under the selection limit checked by the add
                                // button.
                                AppConfig.pendingCount--;
                            }
                        });

                        // Inserting before the last child keeps the add button at the end and the
                        // views in list order.
                        imageLayout.addView(itemView, imageLayout.getChildCount() - 1);

                        continueButton.setText(getString(R.string.finish));

                        imageCount++;
                        selectedImagePaths.add(photoPath);
                        mediaType = "photo";

                        mediaLoader.loadImage("file://" + photoPath, image);
                    } else if (mode.equals("multiple_selection")) {
                        ArrayList<String> photoPaths = intent.getStringArrayListExtra("path");
                        // Each returned path gets its own view and remove listener, built as in
                        // the single case.
                        for (int i = 0; i < photoPaths.size(); i++) {
                            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View itemView = inflater.inflate(R.layout.image_selector_item, null);
                            ImageView image = (ImageView) itemView.findViewById(R.id.image);

                            ImageButton removeImage = (ImageButton) itemView.findViewById(R.id.remove);
                            removeImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    imageCount--;

                                    /*
                                     * getChildCount() return imageCount + 1 because of add_image button
                                     *  and also getChildCount() return 1 even if image to remove index is 0
                                     * */
                                    if (imageLayout.getChildCount() != 1)
                                        selectedImagePaths.remove(imageLayout.indexOfChild(itemView));

                                    // As above, indexOfChild must be read before the view is
                                    // removed.
                                    imageLayout.removeView(itemView);

                                    if (imageLayout.getChildCount() == 1)
                                        continueButton.setText(getString(R.string.finish));

                                    AppConfig.pendingCount--;
                                }
                            });

                            imageLayout.addView(itemView, imageLayout.getChildCount() - 1);

                            continueButton.setText(getString(R.string.finish));

                            imageCount++;
                            selectedImagePaths.add(photoPaths.get(i));
                            mediaType = "photo";

                            mediaLoader.loadImage("file://" + photoPaths.get(i), image);
                        }
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while an upload runs; the flag is cleared by a failure or by the timeout
        // dialog.
        if (!uploadInProgress)
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        //Forces the thread to stop
        if (timeoutThreadRunning) {
            // Leaving stops the watcher: with responseReceived set, the loop runs out without
            // sleeping and posts no timeout message.
            uploadTimeoutThread.interrupt();

            timeoutThreadRunning = false;
            responseReceived = true;
        }

        super.onDestroy();
    }
}
