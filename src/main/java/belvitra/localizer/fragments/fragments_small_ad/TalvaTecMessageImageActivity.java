/*
 * Shows the selected images with a large preview and a strip of removable thumbnails, takes a
 * comment, and uploads the images and the comment for the message whose id came in the launching
 * intent. onCreate fills the strip from the intent's "media_path" extra, and onActivityResult
 * appends more images picked in GalleryActivity. Each thumbnail's delete handler keeps imagePaths,
 * the strip's children and selectedIndex aligned. Sending runs uploadImages: a background task
 * writes a compressed temp JPEG per image, then posts them with a watchdog thread from
 * startTimeout racing the HTTP callbacks. The flags uploading, uploadFinished and timedOut decide
 * which side reports the outcome, and success returns the server's comment and image to the
 * caller.
 */
package belvitra.localizer.fragments.fragments_small_ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class TalvaTecMessageImageActivity extends AppCompatActivity {
    /**
     * Its text is trimmed and sent as the "comment" field of the upload.
     */
    private EditText commentInput;
    /**
     * addImageButton opens the gallery, and the delete handlers also click it programmatically
     * when no thumbnail is left; backButton finishes at once and sendButton starts the upload.
     */
    private ImageButton backButton, sendButton, addImageButton;
    /**
     * Thumbnails are inserted before this layout's last child, so child i is the i-th thumbnail
     * and matches imagePaths.get(i), as long as that trailing child is the only other view.
     */
    private LinearLayout imagesLayout;
    private FrameLayout photoLayout;
    private ImageView photoView;
    private ProgressBar imageLoading;
    /**
     * File paths in strip order; position i here is also the i used to name the temp file and the
     * "message_image" part during upload.
     */
    private ArrayList<String> imagePaths;
    /**
     * Read from the launching intent's "id" extra, 0 if absent, and sent as the "id" field.
     */
    private int messageId = 0;

    /**
     * appInformations supplies the locale and the upload URL; userInformations supplies the
     * numeric "user_id" that must be nonzero for an upload to be sent.
     */
    private SharedPreferences appInformations, userInformations;
    private NetworkChecker networkHelper;

    /**
     * Only "en" and "fr" change the resource configuration in onCreate; any other stored value,
     * including the default "", leaves it as it is.
     */
    private String locale = "";
    public NetworkRequests client;
    /**
     * The watchdog for the current upload; a Thread can be started only once, so startTimeout
     * builds a new one for each upload.
     */
    private Thread imageThread;

    /**
     * Milliseconds the watchdog waits before reporting a timeout; the loop divides it into 20 ms
     * sleeps.
     */
    private int timeoutValue = 500000;
    /**
     * Set on the main thread by timeoutHandler; both HTTP callbacks check it and return early, so
     * a response that arrives after the timeout dialog has appeared changes nothing.
     */
    private boolean timedOut = false;
    /**
     * Created during activity construction, so the no-argument Handler is bound to the main
     * thread's looper, and handleMessage may show a dialog even though the message is sent from
     * the watchdog thread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            // Clearing uploading lets a later send start a fresh watchdog in startTimeout.
            uploading = false;
            showTimeoutDialog();
        }
    };

    /**
     * Tags the GalleryActivity request; onActivityResult has a parameter with the same name, which
     * is why it compares against this.requestCode.
     */
    private final int requestCode = 113;
    /**
     * Strip index of the image shown in the large preview; each newly added thumbnail becomes
     * selected.
     */
    private int selectedIndex = 0;
    int pendingCount = 0;
    private boolean responseReceived = false;
    /**
     * Stays null until the first send; the timeout dialog's button checks for null before
     * dismissing it.
     */
    private Dialog uploadDialog = null;
    /**
     * These flags are written on the main thread and read in the watchdog loop; volatile makes
     * each write visible to the other thread without locking.
     */
    private volatile boolean uploading = false, uploadFinished = false;

    /**
     * Does nothing while an upload is already running, so a repeated call cannot start a second
     * watchdog for the same upload.
     */
    private void startTimeout() {
        if (!uploading) {
            createTimeoutThread();
            // Reset before start() so the new thread sees false; a true left over from the last
            // upload would make it skip every sleep and never report a timeout.
            uploadFinished = false;
            imageThread.start();
            uploading = true;
            timedOut = false;
        }
    }

    /**
     * Only builds the thread and leaves it unstarted; startTimeout starts it.
     */
    public void createTimeoutThread() {
        // Waits in 20 ms steps and reports a timeout unless the upload finished first
        imageThread = new Thread(new Runnable() {

            public final void run() {
                // With timeoutValue 500000 this is 500000 / 20 = 25,000 steps. At 20
                // ms each, that is 500 seconds of waiting at most.
                int parts = (timeoutValue / 20);
                // The loop always runs all its iterations, but once uploadFinished is true each
                // remaining iteration skips the sleep, so the thread ends within microseconds.
                for (int i = 0; i < parts; i++) {
                    if (!uploadFinished) {
                        try {
                            // An interrupt from a callback only ends the current 20 ms sleep; the
                            // empty catch lets the loop continue, and it is the uploadFinished
                            // flag that stops further waiting.
                            Thread.sleep(20);
                        } catch (InterruptedException ex) {

                        }
                    }
                }
                // Checked once more after the loop, so a callback that finished in the last few
                // milliseconds still suppresses the timeout message.
                if (!uploadFinished) {
                    // The message carries no data; timeoutHandler reacts to any message it
                    // receives.
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Shown by onBackPressed as a confirmation: the positive button closes the screen without
     * setting a result, and the negative button only closes the dialog and keeps the user's
     * selection.
     */
    public void showCancelDialog() {
        View buttonsLayout = getLayoutInflater().inflate(R.layout.cancel_adding_dialog, null);
        TextView positiveButton = (TextView) buttonsLayout.findViewById(R.id.positive_button);
        TextView negativeButton = (TextView) buttonsLayout.findViewById(R.id.negative_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(buttonsLayout);
        // Cancelable, so the system back key can dismiss this dialog the same way the negative
        // button does.
        dialog.setCancelable(true);
        // Window layout full width and content height, applied before show().
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Serves both a real timeout and the offline cases in uploadImages and the send button; the
     * screen stays open, so the user can press send again.
     */
    public void showTimeoutDialog() {
        View buttonsLayout = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = (TextView) buttonsLayout.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(buttonsLayout);
        // Not cancelable, so back and outside taps are ignored and the positive button is the only
        // way to close it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The upload dialog also blocks back, so this button is what frees the screen
                // after a timeout or an offline attempt.
                if (uploadDialog != null) {
                    uploadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Compression runs in an AsyncTask so decoding full-size bitmaps stays off the main thread;
     * the network request is only built in onPostExecute, after every temp file has been written.
     */
    public void uploadImages() {
        View uploadLayout = getLayoutInflater().inflate(R.layout.advertising_upload_dialog, null);
        final ProgressBar uploadingView = (ProgressBar) uploadLayout.findViewById(R.id.uploading);

        uploadDialog = new Dialog(this, R.style.MaterialDialogSheet);
        uploadDialog.setContentView(uploadLayout);
        // The dialog cannot be dismissed by back or by touches, so it stays up until a callback,
        // or the timeout dialog's button, closes it.
        uploadDialog.setCancelable(false);
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // A fresh random prefix per send, so temp files from different sends never share a name;
        // file i becomes uploadId + i + ".jpg", e.g. the prefix followed by "0.jpg" for the first
        // image.
        final String uploadId = UUID.randomUUID().toString();

        AsyncTask<Void, Void, String> imageCompressorTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                for (int i = 0; i < imagePaths.size(); i++) {
                    // This first decode is used only to read the dimensions; the branches below
                    // decode the file again to get the source for the thumbnail.
                    Bitmap image = BitmapFactory.decodeFile(imagePaths.get(i));
                    // A file that cannot be decoded is skipped, so no temp file is written for
                    // that index.
                    if (image == null) {
                        continue;
                    }
                    int imageHeight = image.getHeight();
                    int imageWidth = image.getWidth();

                    // Images above 786432 pixels are scaled down, keeping their aspect ratio
                    if ((imageHeight * imageWidth) > 786432) {
                        float ratio = (float) imageHeight / (float) imageWidth;
                        // Worked example: a 4000 wide by 3000 high photo has 12,000,000 pixels;
                        // ratio = 3000 / 4000 = 0.75, targetWidth = sqrt(786432 / 0.75) =
                        // sqrt(1048576) = 1024, and targetHeight = 786432 / 1024 = 768, giving
                        // 1024 x 768.
                        int targetWidth = (int) Math.sqrt((786432f) / ratio);
                        int targetHeight = 786432 / targetWidth;

                        // extractThumbnail scales and centre-crops to exactly targetWidth x
                        // targetHeight; because the target keeps the source ratio, almost nothing
                        // is cropped.
                        image = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)),
                                targetWidth, targetHeight);

                        // The upload step later looks for a file named uploadId + i + ".jpg" in
                        // AppConfig.TEMP_DIR_PATH, so this name must stay in step with the one
                        // built in onPostExecute.
                        ImageUtils.compressAndSave(getApplicationContext(), image, imagePaths.get(i), 50,
                                uploadId + i + ".jpg");
                    } else {
                        // Images at or under the limit keep their own width and height, so
                        // extractThumbnail returns them unscaled before they are saved.
                        image = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)),
                                imageWidth, imageHeight);

                        ImageUtils.compressAndSave(getApplicationContext(), image, imagePaths.get(i), 50,
                                uploadId + i + ".jpg");
                    }
                }
                // The result string is not used; onPostExecute starts from the saved files
                // instead.
                return "";
            }

            @Override
            protected void onPreExecute() {

                // Runs on the main thread before doInBackground, so the blocking dialog is already
                // visible while the images are compressed.
                uploadDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                // The bar spins during compression; from here on it shows upload progress in
                // kilobyte units set by onProgress.
                uploadingView.setIndeterminate(false);
                uploadingView.setProgressDrawable(ContextCompat.getDrawable(
                        TalvaTecMessageImageActivity.this, R.drawable.uploading_progress));

                int userId = userInformations.getInt("user_id", 0);

                // Without a stored user id no request is built and the upload dialog is left open.
                if (userId != 0) {

                    RequestParams params = new RequestParams();
                    params.put("id", messageId);
                    params.put("user_id", userId);
                    // Field names the server receives: id, user_id, comment, and one
                    // message_image0, message_image1, and so on, per position in imagePaths.
                    params.put("comment", commentInput.getText().toString().trim());

                    try {
                        for (int i = 0; i < imagePaths.size(); i++) {
                            // Attaching a File can throw FileNotFoundException; the catch is
                            // outside the loop, so the first missing file ends the loop and no
                            // later images are attached.
                            params.put("message_image" + i, new File(AppConfig.TEMP_DIR_PATH, uploadId + i + ".jpg"));
                        }
                    } catch (FileNotFoundException e) {

                    }

                    // Connectivity is checked again here because compressing several large images
                    // can take long enough for the connection to drop after send was pressed.
                    if (networkHelper.isConnected()) {
                        // The endpoint is stored in preferences under the key named by the string
                        // resource; when no URL is stored the default is "".
                        String url = appInformations.getString(getString(R.string.add_small_ad_comment_), "");

                        // The watchdog starts just before the request is sent, so the time spent
                        // compressing does not count against timeoutValue.
                        startTimeout();

                        // The handler is created in onPostExecute on the main thread, so the
                        // library delivers these callbacks there and they may touch views and
                        // dialogs directly.
                        NetworkRequests.putData(500000, url, params, new JsonHttpResponseHandler() {

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                                // The timer is stopped, the upload dialog is closed and a short
                                // error toast is shown, unless the timeout dialog is already up.
                                if (timedOut) {
                                    return;
                                }
                                // Wakes the watchdog from its current sleep; once uploadFinished
                                // is true its later checks skip sleeping and it sends no timeout
                                // message.
                                imageThread.interrupt();
                                uploading = false;
                                uploadFinished = true;
                                uploadDialog.dismiss();
                                Toast.makeText(TalvaTecMessageImageActivity.this,
                                        getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // The JSON error variants forward to the string variant, so a
                                // failure is handled in one place whatever the error body was.
                                onFailure(statusCode, headers, (String) null, throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                onFailure(statusCode, headers, (String) null, throwable);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                responseReceived = true;
                                // A success that arrives after the timeout dialog is ignored, so
                                // the user does not see both outcomes.
                                if (timedOut) {
                                    return;
                                }

                                imageThread.interrupt();
                                uploading = false;
                                uploadFinished = true;

                                // If the activity is already closing, it skips dialogs, toasts and
                                // setResult, though the watchdog has already been released above.
                                if (isFinishing()) {
                                    return;
                                }

                                try {
                                    // The server is expected to answer with an array whose first
                                    // object holds "message", "comment" and "image"; an empty
                                    // array or a missing key throws JSONException and leads to the
                                    // error toast below.
                                    JSONObject result = response.getJSONObject(0);
                                    if (result.getString("message").equals("success")) {

                                        // The temp JPEGs are deleted only on this success path,
                                        // using the same names that were attached to the request.
                                        for (int i = 0; i < imagePaths.size(); i++) {
                                            new File(AppConfig.TEMP_DIR_PATH, uploadId + i + ".jpg").delete();
                                        }

                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("comment", result.getString("comment"));
                                        returnIntent.putExtra("image", result.getString("image"));
                                        // The caller receives RESULT_OK with the server's
                                        // "comment" and "image" strings as extras.
                                        setResult(RESULT_OK, returnIntent);
                                        uploadDialog.dismiss();
                                        finish();
                                        return;
                                    }
                                } catch (JSONException ex) {

                                }
                                // Reached when "message" is not "success" or the response could
                                // not be parsed; the screen stays open with the selection intact.
                                uploadDialog.dismiss();
                                Toast.makeText(TalvaTecMessageImageActivity.this,
                                        getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                            // Byte counts are divided by 1000 before the int casts, e.g. 5,000,000
                            // of 12,000,000 bytes becomes progress 5000 of max 12000, which keeps
                            // large uploads within int range.
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                uploadingView.setMax((int) (totalSize / 1000));
                                uploadingView.setProgress((int) (bytesWritten / 1000));
                            }
                        });
                    } else {
                        // Offline after compression: no watchdog was started, and the timeout
                        // dialog's button is what closes the upload dialog.
                        showTimeoutDialog();
                    }
                }
            }
        };
        // The three null arguments are ignored; doInBackground takes everything it needs from
        // fields and the captured uploadId.
        imageCompressorTask.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Handles images returned by GalleryActivity through the "selection_type", "type" and "path"
     * extras. When the gallery is cancelled with no thumbnail left, the screen closes; this
     * completes the path in which deleting the last thumbnail reopens the gallery.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK, data and its "selection_type" and "type" extras are assumed
                // present; equals would throw on a null value.
                String selectionType = data.getStringExtra("selection_type");
                final String type = data.getStringExtra("type");

                if (selectionType.equals("unique_selection")) {
                    final String path = data.getStringExtra("path");

                    // Only a "photo" result updates the large preview; other types are still added
                    // to the strip and to imagePaths.
                    if (type.equals("photo")) {
                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        // Glide decodes asynchronously; the spinner is hidden in onResourceReady
                        // once the bitmap has been scaled into the preview.
                        Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                .load("file://" + path).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);

                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                ImageUtils.setScaledBitmap(photoView, bitmap);
                                imageLoading.setVisibility(View.GONE);
                            }
                        });
                    }

                    LayoutInflater inflater = (LayoutInflater)
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Inflated without a parent; addView below attaches it to the strip.
                    final View itemView = inflater.inflate(R.layout.spot_selector_item, null);
                    final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);

                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The index is looked up at click time rather than captured, so it
                            // stays correct after earlier thumbnails have been deleted; clicking
                            // the current selection does nothing.
                            if (selectedIndex == imagesLayout.indexOfChild(itemView)) {
                                return;
                            }
                            selectedIndex = imagesLayout.indexOfChild(itemView);

                            if (type.equals("photo")) {
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                        .load("file://" + path).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);

                                    }

                                    @Override
                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, bitmap);
                                        imageLoading.setVisibility(View.GONE);
                                    }
                                });

                            }
                        }
                    });

                    ImageButton deleteButton = (ImageButton) itemView.findViewById(R.id.remove);
                    deleteButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The position is read at click time, and the same index is removed
                            // from imagePaths and from the strip, which keeps the two aligned.
                            int index = imagesLayout.indexOfChild(itemView);

                            imagePaths.remove(index);
                            imagesLayout.removeView(itemView);
                            // The shared counter the add button compares with
                            // AppConfig.thumbnailSize, so each deletion frees one slot for further
                            // picks.
                            AppConfig.pendingCount--;

                            // Worked example with thumbnails A, B, C at 0 to 2 plus the trailing
                            // child: deleting selected C leaves 3 children, index 2 equals 3 - 1,
                            // so selection moves to B at 1; deleting selected B leaves index 1,
                            // which now holds C, so only the preview reloads; deleting A while C
                            // is selected shifts selection from 2 to 1, still C.
                            if (index == selectedIndex) {

                                // Only the trailing child remains, so the gallery is reopened, or
                                // the limit toast is shown, instead of leaving an empty preview.
                                if (imagesLayout.getChildCount() == 1) {
                                    addImageButton.performClick();
                                } else {

                                    if (index == imagesLayout.getChildCount() - 1) {
                                        selectedIndex--;

                                        if (type.equals("photo")) {
                                            photoLayout.setVisibility(View.VISIBLE);
                                            imageLoading.setVisibility(View.VISIBLE);
                                            Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                                    .load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);

                                                }

                                                @Override
                                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                    ImageUtils.setScaledBitmap(photoView, bitmap);
                                                    imageLoading.setVisibility(View.GONE);
                                                }
                                            });

                                        }
                                    } else {

                                        if (type.equals("photo")) {
                                            photoLayout.setVisibility(View.VISIBLE);
                                            imageLoading.setVisibility(View.VISIBLE);
                                            Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                                    .load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);

                                                }

                                                @Override
                                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                    ImageUtils.setScaledBitmap(photoView, bitmap);
                                                    imageLoading.setVisibility(View.GONE);
                                                }
                                            });

                                        }
                                    }
                                }
                            } else if (index < selectedIndex) {
                                // An earlier thumbnail was removed, so the selected one slid down
                                // by one and its index must follow.
                                selectedIndex--;
                            }
                        }
                    });


                    // Inserted before the strip's last child, and the path is appended afterwards,
                    // so the strip position and the list position match.
                    imagesLayout.addView(itemView, imagesLayout.getChildCount() - 1);
                    imagePaths.add(path);
                    // The new thumbnail becomes the selection, matching the preview that was just
                    // loaded for it.
                    selectedIndex = imagesLayout.indexOfChild(itemView);
                    Glide.with(TalvaTecMessageImageActivity.this).asBitmap().load("file://" +
                            path).into(imageView);

                } else if (selectionType.equals("multiple_selection")) {
                    // The list must not be empty, since the preview reads its last element; that
                    // last image is also what selectedIndex points to when the loop ends.
                    final ArrayList<String> path = data.getStringArrayListExtra("path");

                    if (type.equals("photo")) {
                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                .load("file://" + path.get(path.size() - 1)).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);

                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                ImageUtils.setScaledBitmap(photoView, bitmap);
                                imageLoading.setVisibility(View.GONE);
                            }
                        });
                    }

                    for (int i = 0; i < path.size(); i++) {
                        LayoutInflater inflater = (LayoutInflater)
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        final View itemView = inflater.inflate(R.layout.spot_selector_item, null);
                        final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                        ImageButton deleteButton = (ImageButton) itemView.findViewById(R.id.remove);
                        // While the thumbnail has focus it is drawn at 1.2 times its size in both
                        // directions, and back at 1.0 when focus leaves.
                        imageView.setOnFocusChangeListener(new OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View technicalName, boolean pressed) {

                                imageView.setScaleX(pressed ? 1.2f : 1.0f);
                                imageView.setScaleY(pressed ? 1.2f : 1.0f);
                            }
                        });

                        // A copy of the loop index for the listener; it indexes this batch's path
                        // list, not imagePaths, so it stays valid after deletions elsewhere in the
                        // strip.
                        final int position = i;
                        itemView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Same rule as for single picks: clicking the thumbnail that is
                                // already selected is ignored.
                                if (selectedIndex == imagesLayout.indexOfChild(itemView)) {
                                    return;
                                }
                                selectedIndex = imagesLayout.indexOfChild(itemView);

                                if (type.equals("photo")) {
                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.VISIBLE);
                                    Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                            .load("file://" + path.get(position)).into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);

                                        }

                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            ImageUtils.setScaledBitmap(photoView, bitmap);
                                            imageLoading.setVisibility(View.GONE);
                                        }
                                    });

                                }
                            }
                        });

                        deleteButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Same bookkeeping as the single-pick delete handler: remove the
                                // same index from list and strip, then move or keep selectedIndex
                                // by the cases traced there.
                                int index = imagesLayout.indexOfChild(itemView);

                                imagePaths.remove(index);
                                imagesLayout.removeView(itemView);
                                AppConfig.pendingCount--;

                                if (index == selectedIndex) {

                                    // No thumbnail is left, so the gallery is opened again through
                                    // the add button and its limit check.
                                    if (imagesLayout.getChildCount() == 1) {
                                        addImageButton.performClick();
                                    } else {

                                        if (index == imagesLayout.getChildCount() - 1) {
                                            selectedIndex--;

                                            if (type.equals("photo")) {
                                                photoLayout.setVisibility(View.VISIBLE);
                                                imageLoading.setVisibility(View.VISIBLE);
                                                Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                                        .load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                                    @Override
                                                    public void onLoadFailed(Drawable errorDrawable) {
                                                        super.onLoadFailed(errorDrawable);

                                                    }

                                                    @Override
                                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                        ImageUtils.setScaledBitmap(photoView, bitmap);
                                                        imageLoading.setVisibility(View.GONE);
                                                    }
                                                });

                                            }
                                        } else {

                                            if (type.equals("photo")) {
                                                photoLayout.setVisibility(View.VISIBLE);
                                                imageLoading.setVisibility(View.VISIBLE);
                                                Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                                        .load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                                    @Override
                                                    public void onLoadFailed(Drawable errorDrawable) {
                                                        super.onLoadFailed(errorDrawable);

                                                    }

                                                    @Override
                                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                        ImageUtils.setScaledBitmap(photoView, bitmap);
                                                        imageLoading.setVisibility(View.GONE);
                                                    }
                                                });

                                            }
                                        }
                                    }
                                } else if (index < selectedIndex) {
                                    // Keeps the selection on the same image after an earlier one
                                    // is removed.
                                    selectedIndex--;
                                }
                            }
                        });


                        // Each path in the batch is added in order, so after the loop the last one
                        // is selected, matching the preview loaded above.
                        imagesLayout.addView(itemView, imagesLayout.getChildCount() - 1);
                        imagePaths.add(path.get(i));
                        selectedIndex = imagesLayout.indexOfChild(itemView);
                        Glide.with(TalvaTecMessageImageActivity.this).asBitmap().load("file://" +
                                path.get(i)).into(imageView);
                    }
                }
            } else {
                // The gallery was left without a pick and the strip has no thumbnails, so there is
                // nothing to send and the screen closes.
                if (imagesLayout.getChildCount() == 1) {
                    finish();
                }
            }
        }
    }

    /**
     * System back asks for confirmation through showCancelDialog, unlike the on-screen back
     * button, which closes immediately.
     */
    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appInformations = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userInformations = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // Read before any view is inflated so the locale can be applied first.
        locale = appInformations.getString("locale", "");
        final Configuration conf = new Configuration();

        // updateConfiguration runs before setContentView, so the layout and every getString call
        // afterwards use the chosen language.
        switch (locale) {
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
            default:
                break;
        }

        setContentView(R.layout.activity_message_image);

        networkHelper = new NetworkChecker(this);
        client = new NetworkRequests();
        // Gives imageThread a value before any upload; startTimeout replaces it with a new thread
        // when sending starts.
        createTimeoutThread();

        Intent data = getIntent();
        messageId = data.getIntExtra("id", 0);

        photoLayout = (FrameLayout) findViewById(R.id.photo_layout);
        photoView = (ImageView) findViewById(R.id.photo);
        commentInput = (EditText) findViewById(R.id.comment_text);
        backButton = (ImageButton) findViewById(R.id.back);
        sendButton = (ImageButton) findViewById(R.id.send);
        imageLoading = (ProgressBar) findViewById(R.id.image_loading);
        imagesLayout = (LinearLayout) findViewById(R.id.images);
        addImageButton = (ImageButton) findViewById(R.id.add_other_image);

        imagePaths = new ArrayList<>();
        // The launcher must supply "selection_type"; the images themselves arrive under
        // "media_path", a different key from the "path" extra GalleryActivity returns.
        String selectionType = data.getStringExtra("selection_type");

        if (selectionType.equals("unique_selection")) {
            // A single image: it becomes the only thumbnail and the initial preview.
            final String path = data.getStringExtra("media_path");

            photoLayout.setVisibility(View.VISIBLE);
            imageLoading.setVisibility(View.VISIBLE);
            Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                    .load("file://" + path).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);

                }

                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    ImageUtils.setScaledBitmap(photoView, bitmap);
                    imageLoading.setVisibility(View.GONE);
                }
            });

            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View itemView = inflater.inflate(R.layout.spot_selector_item, null);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
            ImageButton deleteButton = (ImageButton) itemView.findViewById(R.id.remove);

            // The index is looked up when clicked, and a click on the current selection does
            // nothing.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (selectedIndex == imagesLayout.indexOfChild(itemView)) {
                        return;
                    }
                    selectedIndex = imagesLayout.indexOfChild(itemView);

                    photoLayout.setVisibility(View.VISIBLE);
                    imageLoading.setVisibility(View.VISIBLE);
                    Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                            .load("file://" + path).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);

                        }

                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            ImageUtils.setScaledBitmap(photoView, bitmap);
                            imageLoading.setVisibility(View.GONE);
                        }
                    });
                }
            });

            deleteButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removes the same index from imagePaths and from the strip, then fixes
                    // selectedIndex by the same cases as the gallery-added thumbnails.
                    int index = imagesLayout.indexOfChild(itemView);

                    imagePaths.remove(index);
                    imagesLayout.removeView(itemView);
                    AppConfig.pendingCount--;

                    if (index == selectedIndex) {

                        // Deleting the only image reopens the gallery; cancelling there closes the
                        // screen in onActivityResult.
                        if (imagesLayout.getChildCount() == 1) {
                            addImageButton.performClick();
                        } else {

                            if (index == imagesLayout.getChildCount() - 1) {
                                // The deleted thumbnail was the last one, so selection moves to
                                // the new last; otherwise the same index now holds the next image
                                // and only the preview reloads.
                                selectedIndex--;
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                        .load("file://" + imagePaths.get(selectedIndex))
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadFailed(Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);

                                            }

                                            @Override
                                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, bitmap);
                                                imageLoading.setVisibility(View.GONE);
                                            }
                                        });

                            } else {
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                        .load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);

                                    }

                                    @Override
                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, bitmap);
                                        imageLoading.setVisibility(View.GONE);
                                    }
                                });

                            }
                        }
                    } else if (index < selectedIndex) {
                        // An earlier thumbnail was removed, so the selected index shifts down by
                        // one.
                        selectedIndex--;
                    }
                }
            });


            // Inserted before the trailing child, as everywhere else, and the path is appended in
            // the same order.
            imagesLayout.addView(itemView, imagesLayout.getChildCount() - 1);
            imagePaths.add(path);
            selectedIndex = imagesLayout.indexOfChild(itemView);

            Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                    .load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);

                }

                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    ImageUtils.setScaledBitmap(photoView, bitmap);
                    imageLoading.setVisibility(View.GONE);
                }
            });

            // Fills the thumbnail itself; the calls above target the large preview.
            Glide.with(TalvaTecMessageImageActivity.this).asBitmap().load("file://" +
                    imagePaths.get(selectedIndex)).into(imageView);

        } else if (selectionType.equals("multiple_selection")) {
            // Several images: the preview shows the last one, which the loop below also leaves
            // selected.
            ArrayList<String> path = data.getStringArrayListExtra("media_path");

            photoLayout.setVisibility(View.VISIBLE);
            imageLoading.setVisibility(View.VISIBLE);
            Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                    .load("file://" + path.get(path.size() - 1)).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);

                }

                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    ImageUtils.setScaledBitmap(photoView, bitmap);
                    imageLoading.setVisibility(View.GONE);
                }
            });

            for (int i = 0; i < path.size(); i++) {
                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View itemView = inflater.inflate(R.layout.spot_selector_item, null);
                final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                ImageButton deleteButton = (ImageButton) itemView.findViewById(R.id.remove);
                // Scales a focused thumbnail by 1.2 and restores 1.0 when focus moves away.
                imageView.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View technicalName, boolean pressed) {

                        imageView.setScaleX(pressed ? 1.2f : 1.0f);
                        imageView.setScaleY(pressed ? 1.2f : 1.0f);
                    }
                });

                // Captured so the click listener loads this thumbnail's own entry from the launch
                // list.
                final int position = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (selectedIndex == imagesLayout.indexOfChild(itemView)) {
                            return;
                        }
                        selectedIndex = imagesLayout.indexOfChild(itemView);

                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                .load("file://" + path.get(position)).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);

                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                ImageUtils.setScaledBitmap(photoView, bitmap);
                                imageLoading.setVisibility(View.GONE);
                            }
                        });
                    }
                });

                deleteButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Index taken at click time, so deletions made earlier in the strip do not
                        // make it stale.
                        int index = imagesLayout.indexOfChild(itemView);

                        imagePaths.remove(index);
                        imagesLayout.removeView(itemView);
                        AppConfig.pendingCount--;

                        if (index == selectedIndex) {

                            // With only the trailing child left, the gallery opens so the user can
                            // pick a replacement.
                            if (imagesLayout.getChildCount() == 1) {
                                addImageButton.performClick();
                            } else {

                                if (index == imagesLayout.getChildCount() - 1) {
                                    selectedIndex--;
                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.VISIBLE);
                                    Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                            .load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);

                                        }

                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            ImageUtils.setScaledBitmap(photoView, bitmap);
                                            imageLoading.setVisibility(View.GONE);
                                        }
                                    });

                                } else {
                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.VISIBLE);
                                    Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                                            .load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);

                                        }

                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            ImageUtils.setScaledBitmap(photoView, bitmap);
                                            imageLoading.setVisibility(View.GONE);
                                        }
                                    });

                                }
                            }
                        } else if (index < selectedIndex) {
                            // Keeps the selection on the same image after an earlier entry
                            // disappears.
                            selectedIndex--;
                        }
                    }
                });


                // Strip position and imagePaths position advance together for each launch image.
                imagesLayout.addView(itemView, imagesLayout.getChildCount() - 1);
                imagePaths.add(path.get(i));
                selectedIndex = imagesLayout.indexOfChild(itemView);
                Glide.with(TalvaTecMessageImageActivity.this).asBitmap()
                        .load("file://" + path.get(i)).into(imageView);
            }
        }

        addImageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The limit is checked against the shared AppConfig counter, not the number of
                // thumbnails on this screen; the toast text replaces "nb_item" with the limit.
                if (AppConfig.pendingCount >= AppConfig.thumbnailSize) {

                    Toast.makeText(TalvaTecMessageImageActivity.this, getString(R.string.limit_image_selction_reached)
                            .replace("nb_item", "" + AppConfig.thumbnailSize), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Intent intent = new Intent(TalvaTecMessageImageActivity.this, GalleryActivity.class);
                    intent.putExtra("extra", "spot_item");
                    // The result comes back to onActivityResult under request code 113.
                    startActivityForResult(intent, requestCode);
                }
            }
        });

        // Closes without the confirmation dialog and without setting a result.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked before compression starts so no work is done while offline; uploadImages
                // checks again before sending.
                if (networkHelper.isConnected()) {
                    uploadImages();
                } else {
                    showTimeoutDialog();
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
