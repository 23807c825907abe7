/*
 * Lets the user attach either one main photo or video, or a batch of extra photos, to a place and
 * upload them. GalleryActivity returns each pick through onActivityResult, which adds a preview
 * row to imageLayout and records mediaPath or imagePaths. The continue button then runs
 * uploadMainMedia or uploadMoreImages, chosen by the set_image_mode extra. Each upload first
 * resizes images, and compresses a video, into temporary files named from a random UUID on a
 * background AsyncTask, then sends them through NetworkRequests.putData while a separate watchdog
 * thread counts down a timeout. The volatile flags uploading, timerRunning and responseReceived
 * are shared between the UI callbacks and that thread: a reply or failure stops the watchdog, and
 * if the watchdog runs out first a dialog is shown.
 */
package belvitra.localizer.fragments.fragments_place.fragments_edit_place;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;

import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditImageActivity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult for GalleryActivity; onActivityResult
     * branches on them to tell a main-media pick from an extra-images pick.
     */
    private final int REQUEST_MAIN_MEDIA = 123;
    private final int REQUEST_MORE_IMAGES = 113;
    /**
     * Holds the intent's "id" extra, 0 when absent, and is sent unchanged as the "id" parameter by
     * both uploads.
     */
    private int selectedCount;
    private SharedPreferences appPrefs, userPrefs;
    private int imageCount = 0;
    private ImageButton addImageButton;
    private Button continueButton;
    private LinearLayout imageLayout;
    private TextView headerText, sizeAdviseText;
    /**
     * setImageMode must be "main_media" or "more_image". mediaPath stays "" until a main photo or
     * video is chosen and goes back to "" when its row is removed, which is what the continue
     * button checks. mediaType ("photo" or "video") selects the processing and the upload fields.
     */
    private String setImageMode = "", mediaPath = "", mediaType = "", locale = "";
    /**
     * Paths of the extra photos in the order their rows were added; the remove handlers rely on a
     * row's child index matching its position here.
     */
    private ArrayList<String> imagePaths;
    private ImageUtils imageLoader;
    private ProgressBar loadingBar, uploadBar;
    private LinearLayout compressProgressLayout;
    private NetworkChecker connectionChecker;
    /**
     * Total watchdog time: 500000 / 20 gives 25000 polls of 20 ms, about 500 seconds.
     */
    private int timeoutMillis = 500000;
    private boolean timedOut = false;
    private Thread timeoutThread;
    /**
     * Created as a field initializer during activity construction, so it binds to the main
     * thread's looper and handleMessage can update views and show the dialog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };
    public NetworkRequests client;
    /**
     * Volatile because the watchdog thread reads responseReceived while the UI thread and network
     * callbacks write these flags; uploading also makes the back button do nothing.
     */
    private volatile boolean uploading = false, timerRunning = false, responseReceived = false;
    private Toolbar toolbar;
    /**
     * One random name per activity instance for the main-media temporary files, so the preparation
     * step, submitMainMedia and the cleanup after success all derive the same file names from it.
     */
    final String sessionId = UUID.randomUUID().toString();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window is created with it.
        setTheme(R.style.PlaceTheme);
        super.onCreate(savedInstanceState);
        userPrefs = getSharedPreferences("user_informations", MODE_PRIVATE);
        appPrefs = getSharedPreferences("app_informations", MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");
        // Only "en" and "fr" override the resources' locale; any other stored value, including the
        // default "", keeps the device setting. It runs before setContentView so the inflated
        // layout and later getString calls use the chosen language.
        Configuration conf = new Configuration();
        switch (locale) {
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
        }
        setContentView(R.layout.activity_edit_image);
        connectionChecker = new NetworkChecker(this);
        client = new NetworkRequests();
        // Gives timeoutThread a value from the start so later interrupt calls never meet a null
        // field; only startTimeoutTimer actually starts a thread.
        createTimeoutThread();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlue));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        continueButton = findViewById(R.id.continu);
        continueButton.setBackgroundResource(R.drawable.blue_button);
        imageLayout = findViewById(R.id.image_layout);
        addImageButton = findViewById(R.id.add_image);
        headerText = findViewById(R.id.image_header_text);
        sizeAdviseText = findViewById(R.id.size_advise);
        loadingBar = findViewById(R.id.loading);
        uploadBar = findViewById(R.id.uploading);
        compressProgressLayout = findViewById(R.id.media_compress_progression);
        imagePaths = new ArrayList<>();
        Intent recup = getIntent();
        selectedCount = recup.getIntExtra("id", 0);
        setImageMode = recup.getStringExtra("set_image_mode");
        // Title and header text depend on the mode; only more_image hides the size advice.
        if (setImageMode.equals("main_media")) {
            setTitle(getString(R.string.media));
            headerText.setText(getString(R.string.add_main_media_to_location));
        } else if (setImageMode.equals("more_image")) {
            sizeAdviseText.setVisibility(View.GONE);
            setTitle(getString(R.string.more_image));
            headerText.setText(getString(R.string.add_more_image_to_location));
        }
        imageLoader = new ImageUtils(this);
        // Resets the shared counter that gates the gallery in more_image mode: the add button
        // opens GalleryActivity only while it is below 18, and each removed row lowers it by one.
        AppConfig.pendingCount = 0;
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AppConfig.currentLanguage is set to the mode name, and the same name goes in the
                // "extra" value, before the gallery opens.
                if (setImageMode.equals("main_media")) {
                    AppConfig.currentLanguage = "main_media";
                    Intent i = new Intent(EditImageActivity.this, GalleryActivity.class);
                    i.putExtra("extra", "main_media");
                    startActivityForResult(i, REQUEST_MAIN_MEDIA);
                } else if (setImageMode.equals("more_image")) {
                    AppConfig.currentLanguage = "more_image";
                    if (AppConfig.pendingCount < 18) {
                        Intent i = new Intent(EditImageActivity.this, GalleryActivity.class);
                        i.putExtra("extra", "more_image");
                        startActivityForResult(i, REQUEST_MORE_IMAGES);
                    } else {
                        Toast.makeText(EditImageActivity.this, getString(R.string.limit_image_selction_reached), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads only when something was picked, either a main media path or at least one
                // extra image; otherwise the button acts as back.
                if (!mediaPath.equals("") || imagePaths.size() > 0) {
                    if (setImageMode.equals("main_media")) {
                        uploadMainMedia();
                    } else if (setImageMode.equals("more_image")) {
                        uploadMoreImages();
                    }
                } else {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * A Java Thread can be started only once, so a fresh one is built for every upload.
     * responseReceived is cleared before the start so the new thread does not see the previous
     * reply's flag, and the timerRunning guard keeps a second watchdog from starting while one is
     * running.
     */
    private void startTimeoutTimer() {
        if (!timerRunning) {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    /**
     * Returns the text after the last "/": "/storage/DCIM/clip.mp4" gives "clip.mp4", and a path
     * without "/" comes back whole. Because split drops trailing empty strings, "a/b/" gives "b".
     */
    public String getFileName(String filePath) {
        String[] separedmPaths = filePath.split("/");
        int count = separedmPaths.length - 1;
        return separedmPaths[count];
    }

    /**
     * Shared by the failure callbacks of both uploads. It marks the reply as received before
     * interrupting, so the watchdog stops sleeping and posts no timeout. It then clears uploading
     * so back works again and restores the continue button for a retry.
     */
    private void handleUploadFailure() {
        responseReceived = true;
        timeoutThread.interrupt();
        timerRunning = false;
        uploading = false;
        uploadBar.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setEnabled(true);
        imageLayout.setEnabled(true);
        Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Polls responseReceived every 20 ms for timeoutMillis / 20 rounds. Once the flag is true, the
     * remaining rounds skip the sleep and end at once; an interrupt only cuts the current sleep
     * short. If the flag is still false after every round, an empty message goes to
     * timeoutHandler, which shows the dialog on the main thread.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int timeoutTiming = timeoutMillis / 20;
                for (int i = 0; i < timeoutTiming; i++) {
                    if (!responseReceived) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (!responseReceived) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Works in two stages. doInBackground writes a JPEG named sessionId + ".jpg": the resized
     * photo, or the video's thumbnail. onPostExecute then either compresses the video and submits
     * when compression succeeds, or submits the photo directly. The names used here must match the
     * ones submitMainMedia reads from AppConfig.TEMP_DIR_PATH.
     */
    public void uploadMainMedia() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread; disabling the button and the layout stops a second upload
                // and edits while the files are prepared.
                compressProgressLayout.setVisibility(View.VISIBLE);
                continueButton.setEnabled(false);
                imageLayout.setEnabled(false);
            }

            @Override
            protected String doInBackground(Void... voids) {
                if (mediaType.equals("photo")) {
                    // Images over 786432 pixels are scaled to about that area with the same aspect
                    // ratio. Example: 4000 x 3000 has area 12,000,000 and height/width 0.75;
                    // 786432 / 0.75 = 1048576, whose square root is 1024, so maxWidth is 1024 and
                    // maxHeight is 786432 / 1024 = 768.
                    int imageArea = BitmapFactory.decodeFile(mediaPath).getHeight() * BitmapFactory.decodeFile(mediaPath).getWidth();
                    if (imageArea > 786432) {
                        int maxWidth = (int) Math.sqrt(786432.0F / ((float) (BitmapFactory.decodeFile(mediaPath).getHeight()) / (BitmapFactory.decodeFile(mediaPath).getWidth())));
                        int maxHeight = 786432 / maxWidth;
                        // extractThumbnail scales and centre-crops to the target size; since the
                        // target keeps the source ratio, only rounding from the int casts gets
                        // cropped.
                        Bitmap ImageToUpload = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mediaPath), maxWidth, maxHeight);
                        ImageUtils.compressAndSave(getApplicationContext(), ImageToUpload, mediaPath, 50, sessionId + ".jpg");
                    } else {
                        // At or under the limit the target equals the source size, so the bitmap
                        // is re-encoded but not resized.
                        Bitmap ImageToUpload = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mediaPath), BitmapFactory.decodeFile(mediaPath).getWidth(), BitmapFactory.decodeFile(mediaPath).getHeight());
                        ImageUtils.compressAndSave(getApplicationContext(), ImageToUpload, mediaPath, 50, sessionId + ".jpg");
                    }
                } else {
                    // For a video, a MINI_KIND frame of the clip becomes the JPEG thumbnail,
                    // passed with 100 where photos use 50.
                    if (mediaType.equals("video")) {
                        // il faut extraire l'image de la video ici
                        Bitmap ImageToUpload = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        ImageUtils.compressAndSave(getApplicationContext(), ImageToUpload, mediaPath, 100, sessionId + ".jpg");
                    }
                }
                // The result string is not used; onPostExecute reads mediaType and mediaPath from
                // the fields.
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // The video is compressed only after its thumbnail exists. The output name is
                // sessionId plus the source extension, e.g. "<uuid>.mp4" for an mp4 source.
                if (mediaType.equals("video")) {
                    ArrayList<Uri> list = new ArrayList<Uri>();
                    list.add(ImageUtils.getVideoUri(EditImageActivity.this, new File(mediaPath)));
                    VideoCompressor.start(EditImageActivity.this, list, new StorageConfiguration(sessionId + "." + ImageUtils.getFileExtension(mediaPath), "", true), new com.abedelazizshe.lightcompressorlibrary.config.Configuration(), new CompressionListener() {
                        @Override
                        public void onCancelled(int index) {

                        }

                        @Override
                        public void onProgress(int index, float progress) {
                            Log.e("FFmpeg onprogress? ", "progress");
                        }

                        @Override
                        public void onSuccess(int index, long videoLenght, String foutPath) {
                            Log.e("FFmpeg onSuccess? ", foutPath);
                            // The compressed file is handed to ImageUtils.copyFile with the
                            // session name, and the compressor's own output is deleted.
                            // submitMainMedia then attaches sessionId + "." + extension from
                            // AppConfig.TEMP_DIR_PATH, so the copy must end up there under that
                            // name.
                            ImageUtils.copyFile(foutPath, sessionId);
                            File file = new File(foutPath);
                            file.delete();
                            submitMainMedia();
                        }

                        @Override
                        public void onStart(int index) {
                            Log.e("FFmpeg onSttttt? ", "sttttt");
                        }

                        @Override
                        public void onFailure(int index, String errorMessage) {
                            Log.e("FFmpeg onflll? ", errorMessage);
                            // On compression failure the screen returns to its pre-upload state
                            // for a retry; nothing has been sent.
                            compressProgressLayout.setVisibility(View.GONE);
                            continueButton.setEnabled(true);
                            imageLayout.setEnabled(true);
                            Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    submitMainMedia();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Used when the watchdog runs out and also when no connection is found before sending.
     * Clearing uploading lets back leave the screen again. The dialog is not cancelable, so only
     * its button closes it.
     */
    public void showTimeoutDialog() {
        uploading = false;
        final View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = (TextView) dialogView.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        // Full width, with height fitted to the content.
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the multipart parameters from the temporary files prepared by uploadMainMedia and
     * sends them. A stored user_id of 0 counts as no user and only shows an error toast.
     */
    public void submitMainMedia() {
        loadingBar.setVisibility(View.INVISIBLE);
        continueButton.setVisibility(View.GONE);
        uploadBar.setVisibility(View.VISIBLE);
        int userId = userPrefs.getInt("user_id", 0);
        if (userId != 0) {
            RequestParams params = new RequestParams();
            params.put("id", selectedCount); // selectedCount = id du lieu
            params.put("user_id", userId);
            params.put("main_media_type", mediaType);
            // A photo is sent as a single main_media part; a video is sent with its thumbnail JPEG
            // as video_thumbnail plus the compressed clip as main_media. RequestParams.put throws
            // FileNotFoundException for an absent file; the empty catch then leaves out that part
            // and every put after it in this block, and the request is still sent.
            try {
                File Media;
                if (mediaType.equals("photo")) {
                    Media = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                    params.put("main_media", Media);
                } else if (mediaType.equals("video")) {
                    File thumbnail = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                    params.put("video_thumbnail", thumbnail);
                    Media = new File(AppConfig.TEMP_DIR_PATH, sessionId + "." + ImageUtils.getFileExtension(mediaPath));
                    params.put("main_media", Media);
                }
            } catch (FileNotFoundException e) {
            }
            // With no connection nothing is sent and the timeout dialog appears instead.
            if (connectionChecker.isConnected()) {
                // uploading is set before sending so back stays blocked until a reply, a failure
                // or the timeout clears it; the watchdog starts just before the request.
                uploading = true;
                startTimeoutTimer();
                // 500000, the same value as timeoutMillis, is passed to putData. The URL is read
                // from appPrefs under a key taken from a string resource, defaulting to "".
                NetworkRequests.putData(500000, appPrefs.getString(getString(R.string.edit_location_main_media_), ""), params,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                // Stops the watchdog first; if the activity is already finishing,
                                // the reply is dropped without touching any view.
                                timeoutThread.interrupt();
                                timerRunning = false;
                                responseReceived = true;
                                if (isFinishing()) {
                                    return;
                                }
                                String message = "";
                                try {
                                    // Only a JSON array reply reaches this override, and its first
                                    // object's "message" decides the outcome: "success" cleans up
                                    // and returns a result, "failed" shows a toast, and any other
                                    // value does nothing.
                                    message = response.getJSONObject(0).getString("message");
                                    if (message.equals("success")) {
                                        // Deletes exactly the temporary files that were attached,
                                        // chosen by the same mediaType test.
                                        if (mediaType.equals("photo")) {
                                            File f = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                                            f.delete();
                                        } else if (mediaType.equals("video")) {
                                            File thumbnail = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                                            thumbnail.delete();
                                            File Media = new File(AppConfig.TEMP_DIR_PATH, sessionId + "." + ImageUtils.getFileExtension(mediaPath));
                                            Media.delete();
                                        }
                                        // The caller gets the original local path, not the
                                        // compressed copy, together with its type.
                                        Intent returnMedia = new Intent();
                                        returnMedia.putExtra("main_media_type", mediaType);
                                        returnMedia.putExtra("main_media", mediaPath);
                                        setResult(RESULT_OK, returnMedia);
                                        Toast.makeText(EditImageActivity.this, getString(R.string.main_image_changed), Toast.LENGTH_SHORT).show();
                                        // These static flags on MapsActivity and
                                        // ViewListActivityNew are set only on a successful
                                        // main-media change, just before finish.
                                        MapsActivity.keepCameraForLocation = true;
                                        MapsActivity.reloadOnReturn = true;
                                        ViewListActivityNew.horizontalAdvertisingSpotsReady = true;
                                        finish();
                                    } else if (message.equals("failed")) {
                                        Toast.makeText(EditImageActivity.this, getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                }

                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                {
                                    // Byte counts are divided by 1000 to fit the int progress
                                    // range: 25,000,000 of 50,000,000 bytes gives progress 25000
                                    // of max 50000.
                                    uploadBar.setMax((int) (totalSize / 1000));
                                    uploadBar.setProgress((int) (bytesWritten / 1000));
                                }
                            }

                            // Both failure overloads, with a text or a JSON error body, reset the
                            // screen the same way.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                                handleUploadFailure();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                handleUploadFailure();
                            }
                        });
            } else {
                showTimeoutDialog();
            }
        } else {
            Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method makes a new UUID on each call, hiding the field of the same name, so each
     * attempt writes fresh temporary names "<uuid>0.jpg", "<uuid>1.jpg" and so on, one per
     * imagePaths entry in order. Resizing runs in the background; the request is built and sent in
     * onPostExecute.
     */
    public void uploadMoreImages() {
        final String sessionId = UUID.randomUUID().toString();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                loadingBar.setVisibility(View.VISIBLE);
                continueButton.setEnabled(false);
                imageLayout.setEnabled(false);
            }

            @Override
            protected String doInBackground(Void... voids) {
                for (int i = 0; i < imagePaths.size(); i++) {
                    // Same area limit and arithmetic as the main photo, applied to each image.
                    // Example: a 1000 x 2000 portrait has area 2,000,000 and ratio 2; the square
                    // root of 393216 truncates to 627, and 786432 / 627 gives 1254, so the target
                    // is 627 x 1254.
                    int imageArea = BitmapFactory.decodeFile(imagePaths.get(i)).getHeight() * BitmapFactory.decodeFile(imagePaths.get(i)).getWidth();
                    if (imageArea > 786432) {
                        int maxWidth = (int) Math.sqrt(786432.0F / ((float) (BitmapFactory.decodeFile(imagePaths.get(i)).getHeight()) / (BitmapFactory.decodeFile(imagePaths.get(i)).getWidth())));
                        int maxHeight = 786432 / maxWidth;
                        Bitmap ImageToUpload = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), maxWidth, maxHeight);
                        ImageUtils.compressAndSave(getApplicationContext(), ImageToUpload, imagePaths.get(i), 50, sessionId + i + ".jpg");
                    } else {
                        Bitmap ImageToUpload = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), BitmapFactory.decodeFile(imagePaths.get(i)).getWidth(), BitmapFactory.decodeFile(imagePaths.get(i)).getHeight());
                        ImageUtils.compressAndSave(getApplicationContext(), ImageToUpload, imagePaths.get(i), 50, sessionId + i + ".jpg");
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // Swaps the preparation spinner for the upload progress bar and hides the continue
                // button.
                loadingBar.setVisibility(View.INVISIBLE);
                continueButton.setVisibility(View.GONE);
                uploadBar.setVisibility(View.VISIBLE);
                int userId = userPrefs.getInt("user_id", 0);
                if (userId != 0) {
                    RequestParams params = new RequestParams();
                    params.put("id", selectedCount); // selectedCount = id du lieu
                    params.put("user_id", userId);
                    try {
                        // Part names follow the list index, more_image0 up to more_imageN-1,
                        // matching the temporary file suffixes. A missing file throws, and no
                        // further parts are added.
                        for (int i = 0; i < imagePaths.size(); i++) {
                            File Image = new File(AppConfig.TEMP_DIR_PATH, sessionId + i + ".jpg");
                            params.put("more_image" + i, Image);
                        }
                    } catch (FileNotFoundException e) {
                    }
                    if (connectionChecker.isConnected()) {
                        uploading = true;
                        startTimeoutTimer();
                        NetworkRequests.putData(500000, appPrefs.getString(getString(R.string.add_location_more_image_), ""), params,
                                new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                        // Same watchdog shutdown and finishing check as the main
                                        // media upload.
                                        timeoutThread.interrupt();
                                        timerRunning = false;
                                        responseReceived = true;
                                        if (isFinishing()) {
                                            return;
                                        }
                                        String message = "";
                                        try {
                                            message = response.getJSONObject(0).getString("message");
                                            if (message.equals("success")) {
                                                // Deletes the same indexed files that were attached.
                                                for (int i = 0; i < imagePaths.size(); i++) {
                                                    File f = new File(AppConfig.TEMP_DIR_PATH, sessionId + i + ".jpg");
                                                    f.delete();
                                                }
                                                Intent returnImages = new Intent();
                                                // Returns the original local paths as a String
                                                // ArrayList under "more_image".
                                                returnImages.putExtra("more_image", imagePaths);
                                                setResult(RESULT_OK, returnImages);
                                                Toast.makeText(EditImageActivity.this, getString(R.string.more_image_added), Toast.LENGTH_SHORT).show();
                                                finish();
                                            } else if (message.equals("failed")) {
                                                Toast.makeText(EditImageActivity.this, getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                                            }

                                        } catch (JSONException e) {
                                        }

                                    }

                                    @Override
                                    public void onProgress(long bytesWritten, long totalSize) {
                                        super.onProgress(bytesWritten, totalSize);
                                        {
                                            uploadBar.setMax((int) (totalSize / 1000));
                                            uploadBar.setProgress((int) (bytesWritten / 1000));
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                                        handleUploadFailure();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        handleUploadFailure();
                                    }
                                });
                    } else {
                        showTimeoutDialog();
                    }
                } else {
                    Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

        }.execute(null, null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it is blocked during an upload
        // too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while an upload runs; a failure callback or showTimeoutDialog clears
        // the flag.
        if (!uploading)
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stops a running watchdog so it neither keeps polling nor posts a dialog to a destroyed
        // activity; setting responseReceived makes its remaining rounds end without sleeping.
        if (timerRunning) {
            timeoutThread.interrupt();
            timerRunning = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A main media result must carry "type" and "path": a photo adds a preview row and a video
        // adds a name-and-length row.
        if (requestCode == REQUEST_MAIN_MEDIA) {
            if (resultCode == RESULT_OK) {
                if (data.getStringExtra("type").equals("photo")) {
                    final String picturePath = data.getStringExtra("path");
                    final View itemView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_selector_item, null);
                    ImageView mPicture = itemView.findViewById(R.id.image);
                    ImageButton removeImageButton = itemView.findViewById(R.id.remove);
                    removeImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removing the row clears mediaPath, so a later continue click goes
                            // back instead of uploading; mediaType keeps its last value.
                            addImageButton.setVisibility(View.VISIBLE);
                            imageLayout.removeView(itemView);
                            continueButton.setText(getString(R.string.finish));
                            mediaPath = "";
                        }
                    });
                    // The row is inserted ahead of the layout's last child. Hiding the add button
                    // limits the main media to one item until its row is removed.
                    imageLayout.addView(itemView, imageLayout.getChildCount() - 1);
                    mediaPath = picturePath;
                    mediaType = "photo";
                    addImageButton.setVisibility(View.GONE);
                    continueButton.setText(getString(R.string.finish));
                    imageLoader.loadImage("file://" + picturePath, mPicture);
                } else if (data.getStringExtra("type").equals("video")) {
                    final String videoPath = data.getStringExtra("path");
                    final View itemView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_item, null);
                    TextView videoTitle = itemView.findViewById(R.id.name);
                    TextView videoLength = itemView.findViewById(R.id.length);
                    ImageButton removeVideoButton = itemView.findViewById(R.id.remove);
                    removeVideoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addImageButton.setVisibility(View.VISIBLE);
                            imageLayout.removeView(itemView);
                            continueButton.setText(getString(R.string.cancel));
                            mediaPath = "";
                        }
                    });
                    // Videos are accepted only in main_media mode.
                    if (setImageMode.equals("main_media")) {
                        videoTitle.setText(getFileName(videoPath));
                        File VideoFile = new File(videoPath);
                        MediaPlayer mPlayer = MediaPlayer.create(this, Uri.fromFile(VideoFile));
                        // Shows the duration as minutes:seconds without zero padding: 125000 ms
                        // gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:5".
                        videoLength.setText(String.format("%d:%d",
                                TimeUnit.MILLISECONDS.toMinutes(mPlayer.getDuration()),
                                TimeUnit.MILLISECONDS.toSeconds(mPlayer.getDuration()) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayer.getDuration()))));
                        // The player is created only to read the duration and is released right
                        // after.
                        mPlayer.release();
                        // Files over 25,000,000 bytes are rejected with a toast and their row is
                        // never added, so mediaPath keeps its previous value.
                        if (VideoFile.length() <= 25000000L) {
                            // Unlike the photo row, the video row is placed first in the layout.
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
        } else if (requestCode == REQUEST_MORE_IMAGES) {
            if (resultCode == RESULT_OK) {
                // "unique_selection" returns one path as a String extra; "multiple_selection"
                // returns a String ArrayList under the same "path" key.
                String type = data.getStringExtra("selection_type");
                if (type.equals("unique_selection")) {
                    final String picturePath = data.getStringExtra("path");
                    final View itemView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_selector_item, null);
                    ImageView mPicture = itemView.findViewById(R.id.image);
                    ImageButton removeImageButton = itemView.findViewById(R.id.remove);
                    removeImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row's child index, read before removeView while the row is still
                            // attached, serves as its position in imagePaths. This works because
                            // rows are inserted before the last child in the same order their
                            // paths are appended.
                            imageCount--;
                            if (imageLayout.getChildCount() != 1) {
                                imagePaths.remove(imageLayout.indexOfChild(itemView));
                            }
                            imageLayout.removeView(itemView);
                            // A single remaining child means no extra image rows are left.
                            if (imageLayout.getChildCount() == 1) {
                                continueButton.setText(getString(R.string.finish));
                            }
                            // Frees one of the 18 slots checked by the add button.
                            AppConfig.pendingCount--;
                        }
                    });
                    imageLayout.addView(itemView, imageLayout.getChildCount() - 1);
                    continueButton.setText(getString(R.string.finish));
                    imageCount++;
                    imagePaths.add(picturePath);
                    mediaType = "photo";
                    imageLoader.loadImage("file://" + picturePath, mPicture);
                } else if (type.equals("multiple_selection")) {
                    ArrayList<String> picturePaths = data.getStringArrayListExtra("path");
                    // Each returned path gets its own row and listener, appended in order so rows
                    // and imagePaths stay aligned.
                    for (int i = 0; i < picturePaths.size(); i++) {
                        final View itemView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_selector_item, null);
                        ImageView mPicture = itemView.findViewById(R.id.image);
                        ImageButton removeImageButton = itemView.findViewById(R.id.remove);
                        removeImageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageCount--;
                                if (imageLayout.getChildCount() != 1) {
                                    imagePaths.remove(imageLayout.indexOfChild(itemView));
                                }
                                imageLayout.removeView(itemView);
                                if (imageLayout.getChildCount() == 1) {
                                    continueButton.setText(getString(R.string.finish));
                                }
                                AppConfig.pendingCount--;
                            }
                        });
                        imageLayout.addView(itemView, imageLayout.getChildCount() - 1);
                        continueButton.setText(getString(R.string.finish));
                        imageCount++;
                        imagePaths.add(picturePaths.get(i));
                        mediaType = "photo";
                        imageLoader.loadImage("file://" + picturePaths.get(i), mPicture);
                    }
                }
            }
        }
        // Every result, handled or not, is passed on to the superclass afterwards.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
