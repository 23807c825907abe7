/*
 * Lets the user pick either one main photo or video, or several extra photos, for the opportunity
 * whose id arrives in the launching intent, then shrinks them and uploads them with
 * NetworkRequests.putData. The add button opens GalleryActivity, onActivityResult stores the
 * chosen paths and adds a preview with its own remove button, and the continue button starts
 * uploadMainMedia or submitMoreImages depending on "set_image_mode". Each pipeline compresses on
 * an AsyncTask into temp files, sends them, and on a "success" reply deletes those files and
 * returns the paths through setResult. A countdown thread runs from the moment a request is sent,
 * and it is cancelled by a reply, by a failure or by onDestroy. The isUploading and timer flags
 * are the state shared by these paths.
 */
package belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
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

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the launching intent to carry "id" and "set_image_mode". Results go back to the caller
 * through setResult just before finish, and only after the server answers "success".
 */
public class EditImageActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Button continueButton;
    private LinearLayout imageLayout;
    private ImageButton addImageButton;
    private TextView imageHeaderText, sizeAdviseText;

    private ProgressBar loadingBar, uploadBar;

    private NetworkChecker connectionChecker;

    private SharedPreferences userPrefs;
    private SharedPreferences appPrefs;

    /**
     * The thread is replaced by createTimerThread on every startTimer, because a Java Thread can
     * be started only once. onCreate builds the first one, so the field is non-null from then on.
     */
    private Thread timeoutThread;

    public NetworkRequests apiClient;

    /**
     * Copied from the "set_image_mode" extra in onCreate. "main_media" and "more_image" are the
     * only values the button handlers act on.
     */
    private String setImageMode = "";
    /**
     * Path and kind ("photo" or "video") of the chosen main media. The remove buttons reset
     * mediaPath to "" but leave mediaType as it was, so the continue button's emptiness test
     * relies on mediaPath and selectedImagePaths alone.
     */
    private String mediaPath = "";
    private String mediaType = "";
    /**
     * Set when a request is sent and cleared by restoreAfterFailedUpload and showTimeoutDialog.
     * While it is true, onBackPressed ignores back presses, and the toolbar home button goes
     * through the same check.
     */
    private boolean isUploading = false;

    /**
     * Paths of extra images, in the same order their preview views were inserted into imageLayout.
     * This lets a remove button use its view's position in the layout as the list index.
     */
    private ArrayList<String> selectedImagePaths;

    private ImageUtils imageLoader;
    private int selectedCount = 0;
    /**
     * The main media and the extra images come back on separate request codes, so onActivityResult
     * can tell which kind of preview to build.
     */
    private final int singleImageRequestCode = 123, multiImageRequestCode = 113;
    private String locale = "";

    private int opportunityId;
    /**
     * Length of the client-side countdown. 500000 ms is about 8 min 20 s, and the same value is
     * passed as the first argument of NetworkRequests.putData.
     */
    private int timeoutMillis = 500000;
    private boolean timedOut = false;
    private LinearLayout compressProgressLayout;

    /**
     * The handler is built during activity construction on the main thread, so handleMessage runs
     * there and may show a dialog. The timer thread reaches the UI only through the empty message
     * it sends here.
     */
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            isTimerRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * These flags are volatile because the timer thread reads isTimerCancelled while the main
     * thread writes it. isTimerRunning stops a second countdown from starting while one is active.
     */
    private volatile boolean isTimerRunning = false, isTimerCancelled = false;
    /**
     * A fresh thread is built and the cancel flag is cleared before start. Without this, a
     * countdown cancelled earlier would end the new one at once, and the new thread would post no
     * message.
     */
    private void startTimer() {
        if (!isTimerRunning) {
            createTimerThread();
            isTimerCancelled = false;
            timeoutThread.start();
            isTimerRunning = true;
            timedOut = false;
        }
    }
    /**
     * Random name shared by every temp file of the main-media upload in this activity instance.
     * The photo or video thumbnail becomes tempFileBase.jpg, and the compressed video is named
     * tempFileBase plus the source extension. submitMainMedia and its success handler look for the
     * files under exactly these names.
     */
    final String tempFileBase = UUID.randomUUID().toString();
    /**
     * the timer thread, using the time out method
     * **/
    public void createTimerThread() {
        timeoutThread = new Thread(new Runnable() {

            public void run() {
                // Counting in 20 ms steps, instead of one long sleep, lets a cancel take effect
                // within one step. An interrupt only cuts the current sleep short and is
                // swallowed, so the isTimerCancelled flag is what stops the timeout.
                int iterationInterval = 20;
                int millis = 0;
                // Total iterations are 500000 / 20 = 25,000, each sleeping 20 ms.
                // Once isTimerCancelled is set, the remaining iterations run without sleeping and
                // the loop ends without posting a message.
                for (millis = 0; millis < timeoutMillis / iterationInterval; millis++) {
                    if (!isTimerCancelled)
                        try {
                            Thread.sleep((long) iterationInterval);

                        } catch (InterruptedException ie) {
                        }
                }
                // The flag is checked again after the loop, so a cancel that lands during the last
                // step still suppresses the timeout dialog.
                if (!isTimerCancelled) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * First stage of the main-media upload. It prepares the temp files on a background thread,
     * then on the main thread either hands the video to the compressor or goes straight to
     * submitMainMedia.
     */
    public void uploadMainMedia() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... args) {


                Bitmap bitmap;
                if (mediaType.equals("photo")) {
                    // The original height and width decide whether the photo is scaled down to the
                    // 786432-pixel budget.
                    int imgHeight = BitmapFactory.decodeFile(mediaPath).getHeight();
                    int imgWidth = BitmapFactory.decodeFile(mediaPath).getWidth();
                    if (imgHeight * imgWidth > 786432) {
                        //Check the ratio of the image
                        float ratio = BitmapFactory.decodeFile(
                                mediaPath).getHeight() / (float) BitmapFactory
                                .decodeFile(mediaPath)
                                .getWidth();
                        // Worked example: a 4000 x 3000 photo has 12,000,000 pixels. The ratio is
                        // 3000/4000 = 0.75, width = sqrt(786432/0.75) = sqrt(1048576) = 1024, and
                        // height = 786432/1024 = 768. The aspect ratio is kept while width times
                        // height stays within the budget.
                        imgWidth = (int) Math.sqrt((786432) / ratio);
                        imgHeight = (786432) / imgWidth;
                        bitmap = ThumbnailUtils.extractThumbnail(
                                BitmapFactory.decodeFile(mediaPath), imgWidth,
                                imgHeight);
                        ImageUtils.compressAndSave(getApplicationContext(), bitmap, mediaPath, 50, tempFileBase + ".jpg");
                    } else {
                        // Photos at or under the budget keep their own size. extractThumbnail
                        // still yields a new bitmap, and that bitmap is what compressAndSave
                        // writes.
                        bitmap = ThumbnailUtils.extractThumbnail(
                                BitmapFactory.decodeFile(mediaPath), imgWidth,
                                imgHeight);
                        ImageUtils.compressAndSave(getApplicationContext(), bitmap, mediaPath, 50, tempFileBase + ".jpg");
                    }
                } else if (mediaType.equals("video")) {
                    // For a video, a MINI_KIND frame becomes the thumbnail part. It is saved under
                    // the same tempFileBase.jpg name a photo would use, with 100 passed instead of
                    // the 50 used for photos.
                    bitmap = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Video.Thumbnails.MINI_KIND);
                    ImageUtils.compressAndSave(getApplicationContext(), bitmap, mediaPath, 100, tempFileBase + ".jpg");
                } else {
                    // Any other mediaType writes nothing. onPostExecute still runs and calls
                    // submitMainMedia.
                    return "";
                }
                return "";
            }

            @Override
            protected void onPreExecute() {
                // The continue button and image row are locked while compression runs. On failure,
                // restoreAfterFailedUpload is what unlocks them again.
                compressProgressLayout.setVisibility(View.VISIBLE);
                continueButton.setEnabled(false);
                imageLayout.setEnabled(false);
            }

            @Override
            protected void onPostExecute(String result) {
                if (mediaType.equals("video")) {
                    // VideoCompressor.start is given a list of URIs, so the source file is turned
                    // into a one-element list through ImageUtils.getVideoUri.
                    ArrayList<Uri> videoUris= new ArrayList<>(Arrays.asList(ImageUtils.getVideoUri(EditImageActivity.this, new File(mediaPath))));
                    // The output is named tempFileBase plus the source extension so
                    // submitMainMedia can find it. Of the callbacks below, only onSuccess moves on
                    // to the upload, and onFailure unlocks the screen.
                    VideoCompressor.start(
                            EditImageActivity.this,
                            videoUris,
                            new StorageConfiguration(
                                    tempFileBase + "."+ ImageUtils.getFileExtension(mediaPath),  //fileName
                                    "",
                                    true
                            ),
                            new com.abedelazizshe.lightcompressorlibrary.config.Configuration(),
                            new CompressionListener() {
                                @Override
                                public void onCancelled(int index) {
                                }

                                @Override
                                public void onProgress(int index, float progress) {
                                    Log.e("FFmpeg onprogress? ", "progress");
                                }

                                @Override
                                public void onSuccess(int index, long size, String filePath) {
                                    Log.e("FFmpeg onSuccess? ", filePath);
                                    // The compressor's output is copied under tempFileBase and its
                                    // own file is deleted before the request starts.
                                    ImageUtils.copyFile(filePath, tempFileBase );
                                    new File(filePath).delete();
                                    submitMainMedia();
                                }

                                @Override
                                public void onStart(int index) {
                                    Log.e("FFmpeg onSttttt? ", "sttttt");
                                }

                                @Override
                                public void onFailure(int index, String message) {
                                    Log.e("FFmpeg onflll? ", message);
                                    // The timer has not been started at this stage, so
                                    // restoreAfterFailedUpload skips its cancel branch and only
                                    // resets the views and isUploading.
                                    restoreAfterFailedUpload();
                                    Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }

                            }
                    );
                }
                else{
                    // A photo is already saved as tempFileBase.jpg after doInBackground, so the
                    // request can go out at once.
                    submitMainMedia();
                }
            }

        }.execute(null, null, null);
    }

    /**
     * Shared recovery path for compression errors, HTTP failures, a "failed" server reply and a
     * missing connection. It cancels a running countdown, clears isUploading so back works again,
     * and swaps the progress widgets back for the enabled continue button. The temp files are not
     * deleted here.
     */
    private void restoreAfterFailedUpload() {
        if (isTimerRunning) {
            timeoutThread.interrupt();
            isTimerRunning = false;
            isTimerCancelled = true;
        }
        isUploading = false;
        compressProgressLayout.setVisibility(View.GONE);
        uploadBar.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setEnabled(true);
        imageLayout.setEnabled(true);
    }

    /**
     * Reached from the timer handler and from the no-connection branches. It clears isUploading
     * but leaves the other views as the caller set them, and its one button only dismisses the
     * dialog.
     */
    public void showTimeoutDialog() {
        isUploading = false;
        TextView positiveBtn;
        View view = this.getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        positiveBtn = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        // The dialog is not cancelable, so the positive button is the only way to close it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
    }
    /**
     * Builds the multipart request from the temp files written by uploadMainMedia or the
     * compressor. It sends the request to the URL stored in appPrefs under the
     * edit_opportunity_main_media_ key, and the views are switched to upload mode before anything
     * is checked.
     */
    public void submitMainMedia() {
        loadingBar.setVisibility(View.INVISIBLE);
        continueButton.setVisibility(View.GONE);
        uploadBar.setVisibility(View.VISIBLE);
        // 0 is the default when no user_id is stored. In that case nothing is sent and only an
        // error toast shows, while the upload bar stays visible.
        int userId = userPrefs.getInt("user_id", 0);
        if(userId != 0) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("id", opportunityId);
            requestParams.put("user_id", userId);
            requestParams.put("main_media_type", mediaType);
            try {
                File file;
                // A photo sends one file part, main_media. A video sends its thumbnail as
                // video_thumbnail and the compressed file as main_media, both read from
                // AppConfig.TEMP_DIR_PATH.
                if(mediaType.equals("photo")){
                    file = new File(AppConfig.TEMP_DIR_PATH, tempFileBase + ".jpg");
                    requestParams.put("main_media", file);
                }
                else if(mediaType.equals("video")) {
                    file = new File(AppConfig.TEMP_DIR_PATH, tempFileBase + ".jpg");
                    requestParams.put("video_thumbnail", file);
                    file = new File(AppConfig.TEMP_DIR_PATH, tempFileBase + "." + ImageUtils.getFileExtension(mediaPath));
                    requestParams.put("main_media", file);
                }
            } catch (FileNotFoundException exception) {
            }

            if (connectionChecker.isConnected()) {
                isUploading = true;
                startTimer();
                // The timer starts before the request so a response that never arrives still ends
                // in the timeout dialog. A response cancels it.
                NetworkRequests.putData(500000, appPrefs.getString(getString(R.string.edit_opportunity_main_media_), ""), requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

                            restoreAfterFailedUpload();
                            Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                        // The JSON-error overload is routed into the string overload, so both
                        // kinds of failure share one recovery path.
                        onFailure(statusCode, headers, (String) null, t);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // The countdown is cancelled before anything else, so a reply that arrives
                        // while the activity is finishing still stops the timer.
                        timeoutThread.interrupt();
                        isTimerRunning = false;
                        isTimerCancelled = true;
                        // No result, toast or file cleanup happens for an activity that is already
                        // finishing.
                        if (isFinishing())
                            return;
                        try {
                            // The reply is a JSON array whose first object carries "message".
                            // "success" and "failed" are the two values handled.
                            String message = response.getJSONObject(0).getString("message");
                            if (message.equals("success")) {
                                // The temp files are removed by the same names that were used to
                                // build the request.
                                File file;
                                if(mediaType.equals("photo")){
                                    file = new File(AppConfig.TEMP_DIR_PATH, tempFileBase + ".jpg");
                                    file.delete();
                                }
                                else if(mediaType.equals("video")) {
                                    file = new File(AppConfig.TEMP_DIR_PATH, tempFileBase + ".jpg");
                                    file.delete();
                                    file = new File(AppConfig.TEMP_DIR_PATH, tempFileBase + "." + ImageUtils.getFileExtension(mediaPath));
                                    file.delete();
                                }

                                // The caller receives the media kind and the original local path,
                                // not the compressed copy, which has just been deleted.
                                Intent intent = new Intent();
                                intent.putExtra("main_media_type", mediaType);
                                intent.putExtra("main_media", mediaPath);
                                setResult(RESULT_OK, intent);
                                Toast.makeText(EditImageActivity.this, getString(R.string.main_image_changed), Toast.LENGTH_SHORT).show();
                                MapsActivity.keepCameraForOpportunity = true;
                                MapsActivity.reloadOnReturn = true;
                                ViewListActivityNew.horizontalProductsReady = true;
                                finish();
                            } else if (message.equals("failed")) {

                                    restoreAfterFailedUpload();
                                    Toast.makeText(EditImageActivity.this, getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException ignored) {
                        }
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        // Byte counts are divided by 1000 before the int cast, so large uploads
                        // fit the ProgressBar's int range. For example, 25,000,000 bytes gives a
                        // max of 25000.
                        uploadBar.setMax((int) (totalSize / 1000L));
                        uploadBar.setProgress((int) (bytesWritten / 1000L));
                    }
                });
            } else {
                // Without a connection nothing is sent. The screen is unlocked first, then the
                // timeout dialog serves as the message.
                restoreAfterFailedUpload();
                showTimeoutDialog();
            }
        }
        else {
            Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shrinks every selected extra image in the background, then sends them all in one request.
     * Each call picks a new key, so the temp names (key followed by the index and .jpg) belong to
     * this call, and its success handler deletes exactly those files.
     */
    public void submitMoreImages() {
        final String key = UUID.randomUUID().toString();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... args) {
                Bitmap bitmap;
                for (int index = 0; index < selectedImagePaths.size(); index++) {
                    int imgHeight = BitmapFactory.decodeFile(selectedImagePaths.get(index)).getHeight();
                    int imgWidth = BitmapFactory.decodeFile(selectedImagePaths.get(index)).getWidth();
                    // This uses the same 786432-pixel budget as uploadMainMedia, applied to each
                    // path. A 3000 x 3000 image gives ratio 1, width = sqrt(786432) truncated to
                    // 886, and height = 786432/886 truncated to 887.
                    if (imgHeight * imgWidth > 786432) {
                        //Check the ratio of the image
                        float ratio = BitmapFactory.decodeFile(
                                selectedImagePaths.get(index)).getHeight() / (float) BitmapFactory
                                .decodeFile(selectedImagePaths.get(index))
                                .getWidth();
                        imgWidth = (int) Math.sqrt((786432) / ratio);
                        imgHeight = (786432) / imgWidth;
                        bitmap = ThumbnailUtils.extractThumbnail(
                                BitmapFactory.decodeFile(selectedImagePaths.get(index)), imgWidth,
                                imgHeight);
                        ImageUtils.compressAndSave(getApplicationContext(), bitmap, selectedImagePaths.get(index), 50, key + index + ".jpg");
                    } else {
                        bitmap = ThumbnailUtils.extractThumbnail(
                                BitmapFactory.decodeFile(selectedImagePaths.get(index)), imgWidth,
                                imgHeight);
                        ImageUtils.compressAndSave(getApplicationContext(), bitmap, selectedImagePaths.get(index), 50, key + index + ".jpg");
                    }
                }
                return "";
            }

            @Override
            protected void onPreExecute() {
                // Here loadingBar, not compressProgressLayout, shows the compression stage.
                loadingBar.setVisibility(View.VISIBLE);
                continueButton.setEnabled(false);
                imageLayout.setEnabled(false);
            }

            @Override
            protected void onPostExecute(String result) {
                loadingBar.setVisibility(View.INVISIBLE);
                continueButton.setVisibility(View.GONE);
                uploadBar.setVisibility(View.VISIBLE);
                int userId = userPrefs.getInt("user_id", 0);
                if(userId != 0) {
                    File file = null;
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("id", opportunityId);
                    requestParams.put("user_id", userId);
                    try {
                        // Part names follow list order (more_image0, more_image1 and so on) and
                        // match the temp file for the same index.
                        for (int index = 0; index < selectedImagePaths.size(); index++) {
                            file = new File(AppConfig.TEMP_DIR_PATH, key + index + ".jpg");
                            requestParams.put("more_image" + index, file);
                        }
                    } catch (FileNotFoundException exception) {
                    }

                    if (connectionChecker.isConnected()) {
                        isUploading = true;
                        startTimer();
                        // The target URL is read from appPrefs under the
                        // add_opportunity_more_image_ key, with the same 500000 value and response
                        // shape as the main-media request.
                        NetworkRequests.putData(500000, appPrefs.getString(getString(R.string.add_opportunity_more_image_), ""), requestParams, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                restoreAfterFailedUpload();
                                Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                                onFailure(statusCode, headers, (String) null, t);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                timeoutThread.interrupt();
                                isTimerRunning = false;
                                isTimerCancelled = true;
                                if (isFinishing())
                                    return;
                                try {
                                    String message = response.getJSONObject(0).getString("message");
                                    if (message.equals("success")) {
                                        File file = null;
                                        for (int i = 0; i < selectedImagePaths.size(); i++) {
                                            file = new File(AppConfig.TEMP_DIR_PATH, key + i + ".jpg");
                                            file.delete();
                                        }
                                        Intent intent = new Intent();
                                        // The original paths, not the deleted temp copies, go back
                                        // as the "more_image" extra.
                                        intent.putExtra("more_image", selectedImagePaths);
                                        setResult(RESULT_OK, intent);
                                        Toast.makeText(EditImageActivity.this, getString(R.string.more_image_added), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else if (message.equals("failed")) {
                                        restoreAfterFailedUpload();
                                        Toast.makeText(EditImageActivity.this, getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException ignored) {
                                }
                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                uploadBar.setMax((int) (totalSize / 1000L));
                                uploadBar.setProgress((int) (bytesWritten / 1000L));
                            }
                        });
                    } else {
                        restoreAfterFailedUpload();
                        showTimeoutDialog();
                    }
                }
                else {
                    Toast.makeText(EditImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

            }

        }.execute(null, null, null);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == singleImageRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if(data.getStringExtra("type").equals("photo")) {
                    final String path = data.getStringExtra("path");
                    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View itemView = inflater.inflate(R.layout.image_selector_item, null);
                    ImageView image = (ImageView) itemView
                            .findViewById(R.id.image);

                    ImageButton removeButton = (ImageButton) itemView
                            .findViewById(R.id.remove);
                    removeButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Removing the main photo brings the add button back and clears
                            // mediaPath, so the continue button acts as back until something new
                            // is chosen.
                            addImageButton.setVisibility(View.VISIBLE);
                            imageLayout.removeView(itemView);
                            continueButton.setText(getString(R.string.finish));
                            mediaPath = "";
                        }
                    });
                    // The photo preview goes just before the last child of imageLayout, and the
                    // add button is hidden so only one main photo is held.
                    imageLayout
                            .addView(itemView, imageLayout.getChildCount() - 1);
                    mediaPath = path;
                    mediaType = "photo";
                    addImageButton.setVisibility(View.GONE);
                    continueButton.setText(getString(R.string.finish));
                    imageLoader.loadImage("file://" + path, image);
                }
                else if(data.getStringExtra("type").equals("video")){
                    String videoPath = data.getStringExtra("path");
                    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View itemView = inflater.inflate(R.layout.video_item, null);
                    TextView name = itemView.findViewById(R.id.name);
                    TextView length = itemView.findViewById(R.id.length);


                    ImageButton removeButton = itemView
                            .findViewById(R.id.remove);
                    removeButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            addImageButton.setVisibility(View.VISIBLE);
                            imageLayout.removeView(itemView);
                            // After the video is removed, the label reads cancel, and with
                            // mediaPath cleared the continue button acts as back.
                            continueButton.setText(getString(R.string.cancel));
                            mediaPath = "";
                        }
                    });
                    // The video preview is only filled and added in main_media mode. In any other
                    // mode the inflated view is dropped.
                    if(setImageMode.equals("main_media")) {

                        name.setText(ImageUtils.getFileName(videoPath));
                        File file = new File(videoPath);

                        MediaPlayer player = MediaPlayer.create(this , Uri.fromFile(file));
                        // Shows minutes and leftover seconds without zero padding. For example,
                        // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:5".
                        length.setText(String.format("%d:%d",
                                TimeUnit.MILLISECONDS.toMinutes( player.getDuration()),
                                TimeUnit.MILLISECONDS.toSeconds( player.getDuration()) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes( player.getDuration()))));
                        // The player is created only to read the duration and is released right
                        // away.
                        player.release();
                        // Videos over 25,000,000 bytes are refused with a toast before they become
                        // mediaPath, so they never reach the compressor.
                        if (file.length() <= 25000000L) {
                            // Unlike the photo preview, the video item is inserted at position 0.
                            imageLayout
                                    .addView(itemView, 0);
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
        }
        else if (requestCode == multiImageRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                final String selectionType = data.getStringExtra("selection_type");
                // Single selection type
                if (selectionType.equals("unique_selection")) {
                    final String path = data.getStringExtra("path");

                    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View itemView = inflater.inflate(R.layout.image_selector_item, null);
                    ImageView image = (ImageView) itemView
                            .findViewById(R.id.image);
                    ImageButton removeButton = (ImageButton) itemView
                            .findViewById(R.id.remove);
                    // The view's current index in imageLayout is read before the view is removed,
                    // so it still matches the path's position in selectedImagePaths.
                    // AppConfig.pendingCount, which the add button compares with
                    // AppConfig.minZoom, is lowered by one.
                    removeButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectedCount--;
                            if (imageLayout.getChildCount() != 1) {
                                selectedImagePaths.remove(imageLayout.indexOfChild(itemView));
                            }
                            imageLayout.removeView(itemView);
                            if (imageLayout.getChildCount() == 1) {
                                continueButton.setText(getString(R.string.finish));
                            }
                            AppConfig.pendingCount--;
                        }
                    });
                    imageLayout
                            .addView(itemView, imageLayout.getChildCount() - 1);
                    // Adding any image sets mediaType to "photo". The continue button, however,
                    // starts submitMoreImages from the mode, not from this field.
                    continueButton.setText(getString(R.string.finish));
                    selectedCount++;
                    selectedImagePaths.add(path);
                    mediaType = "photo";
                    imageLoader.loadImage("file://" + path, image);
                }
                else if (selectionType.equals("multiple_selection")) {
                    // A multiple selection returns an ArrayList under the same "path" key. Each
                    // entry gets its own preview, appended in list order so view positions and
                    // list indices stay matched.
                    ArrayList<String> selectedImages = data.getStringArrayListExtra("path");
                    int imgCount = selectedImages.size();

                    for (int index = 0; index < imgCount; index++) {
                        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View itemView = inflater.inflate(R.layout.image_selector_item, null);
                        ImageView image = (ImageView) itemView
                                .findViewById(R.id.image);

                        ImageButton removeButton = (ImageButton) itemView
                                .findViewById(R.id.remove);
                        // This handler does the same as the single-selection remove handler, so
                        // removals in either case keep the list and the layout in step.
                        removeButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                selectedCount--;
                                if (imageLayout.getChildCount() != 1) {
                                    selectedImagePaths.remove(imageLayout.indexOfChild(itemView));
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
                        selectedCount++;
                        selectedImagePaths.add(selectedImages.get(index));
                        mediaType = "photo";
                        imageLoader.loadImage("file://" + selectedImages.get(index), image);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while an upload is running, so the activity cannot close before
        // the reply or the timeout.
        if(!isUploading) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so the window and toolbar are built with it.
        setTheme(R.style.OpportunityTheme);
        super.onCreate(savedInstanceState);
        userPrefs = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        appPrefs = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");
        // The stored locale ("fr" or "en") is applied to the resources before setContentView, so
        // the layout and every later getString use it. Any other value keeps the current
        // configuration.
        Configuration config = new Configuration();
        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            default:
                break;
        }
        setContentView(R.layout.activity_edit_image);
        connectionChecker =  new NetworkChecker(this);
        // The first timer thread is built here, so the interrupt calls in the reply handlers have
        // a thread to act on even before any countdown runs.
        createTimerThread();
        apiClient = new NetworkRequests();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        continueButton = findViewById(R.id.continu);
        continueButton.setBackgroundResource(R.drawable.red_button);

        imageLayout = findViewById(R.id.image_layout);
        addImageButton = findViewById(R.id.add_image);

        imageHeaderText = findViewById(R.id.image_header_text);
        sizeAdviseText = findViewById(R.id.size_advise);
        loadingBar = findViewById(R.id.loading);
        uploadBar = findViewById(R.id.uploading);

        compressProgressLayout = findViewById(R.id.media_compress_progression);

        selectedImagePaths = new ArrayList<>();

        Intent intent = getIntent();
        // If the intent has no "id" extra, 0 is sent as the opportunity id.
        opportunityId = intent.getIntExtra("id", 0);
        setImageMode = intent.getStringExtra("set_image_mode");

        if (setImageMode.equals("main_media")) {
            setTitle(getString(R.string.media));
            imageHeaderText.setText(getString(R.string.add_main_media_to_opportunity));
        } else if (setImageMode.equals("more_image")) {
            sizeAdviseText.setVisibility(View.GONE);
            setTitle(getString(R.string.more_image));
            imageHeaderText.setText(getString(R.string.add_more_image_to_opportunity));
        }
        imageLoader = new ImageUtils(this);
        // This static counter is reset each time the screen opens, so earlier selections do not
        // count against the limit below.
        AppConfig.pendingCount = 0;
        addImageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent imageIntent;
                if (setImageMode.equals("main_media")) {
                    AppConfig.currentLanguage = "main_media";
                    imageIntent = new Intent(EditImageActivity.this, GalleryActivity.class);
                    imageIntent.putExtra("extra", "main_media");
                    startActivityForResult(imageIntent, singleImageRequestCode);
                } else if (setImageMode.equals("more_image")) {
                    AppConfig.currentLanguage = "more_image";
                    // Extra images are limited by comparing AppConfig.pendingCount with
                    // AppConfig.minZoom. At the limit, a toast shows that number in place of
                    // nb_item in the message.
                    if (AppConfig.pendingCount < AppConfig.minZoom) {
                        imageIntent = new Intent(EditImageActivity.this, GalleryActivity.class);
                        imageIntent.putExtra("extra", "more_image");
                        startActivityForResult(imageIntent, multiImageRequestCode);
                    } else {
                        Toast.makeText(EditImageActivity.this, getString(R.string.limit_image_selction_reached).replace("nb_item", "" + AppConfig.minZoom), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        continueButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // With nothing chosen, the button behaves like back, which the upload guard can
                // still block. Otherwise the mode decides which upload pipeline starts.
                if (mediaPath.equals("") && selectedImagePaths.size()<=0) {
                    onBackPressed();
                } else {
                        if (setImageMode.equals("main_media")) {
                            uploadMainMedia();
                        } else if (setImageMode.equals("more_image")) {
                            submitMoreImages();
                        }
                    }

            }

        });

    }

    @Override
    public void onDestroy() {

        // Setting the cancel flag here stops a running countdown from posting its message to a
        // destroyed activity.
        if (isTimerRunning) {
            timeoutThread.interrupt();
            isTimerRunning = false;
            isTimerCancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar home button goes through onBackPressed, so it is blocked during an
                // upload just like the system back button.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
