/*
 * Lets the user pick one or more photos, preview them, write a comment and send both to the server
 * as a message for an event, returning the server's comment and image strings to the caller.
 * onCreate builds a thumbnail strip from the intent's paths, and onActivityResult extends it with
 * results from GalleryActivity. Each thumbnail goes in just before the strip's last child, the add
 * button, so imagePaths and the strip's children share indices and selectedIndex names the
 * thumbnail shown in the large preview. The send button runs uploadImages, which resizes every
 * image on a background thread into a temporary JPEG and then posts them. At the same time
 * startTimeout runs a watchdog thread that posts to timeoutHandler unless a response arrives
 * first, and the timedOut and responseHandled flags decide which of the two ends the upload.
 */
package belvitra.localizer.fragments.fragments_event;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching intent must carry "selection_type" ("unique_selection" with a String "media_path",
 * or "multiple_selection" with a String list "media_path") and may carry the int "id" of the
 * event. A send whose answer has message "success" finishes with RESULT_OK and the extras
 * "comment" and "image".
 */
public class EventMessageImageActivity extends AppCompatActivity {
    /**
     * appPrefs supplies the "locale" value and the upload URL. userPrefs supplies "user_id", and 0
     * there means no request is sent.
     */
    private SharedPreferences appPrefs;
    private SharedPreferences userPrefs;
    private NetworkChecker connectivity;
    public NetworkRequests apiClient;
    private ImageButton backButton;
    private ImageButton sendButton;
    private ProgressBar imageLoading;

    private ImageButton addImageButton;
    private LinearLayout imagesLayout;

    private EditText commentText;

    /**
     * Holds one path per thumbnail, in the same order as the thumbnails in imagesLayout. Every add
     * and remove below changes both together so that an index into one is valid for the other.
     */
    private ArrayList<String> imagePaths;

    /**
     * Index of the thumbnail whose image is in photoView. It is valid for both imagePaths and
     * imagesLayout's children, and the remove handlers shift it when an earlier thumbnail
     * disappears.
     */
    private int selectedIndex = 0;
    /**
     * Links the startActivityForResult call in the add button's listener to the check at the top
     * of onActivityResult.
     */
    private final int selectImageRequestCode = 113;

    private int eventId = 0;
    private String locale = "";

    private FrameLayout photoLayout;
    private ImageView photoView;

    int counter = 0;

    /**
     * The same value goes to NetworkRequests.putData and to the watchdog, which waits about
     * timeout / 20 passes of 20 ms each, so 500000 gives roughly 500000 ms before the timeout
     * dialog appears.
     */
    private int timeout = 500000;
    private Thread uploadThread;

    /**
     * Set once the watchdog has fired. From then on both response callbacks return at once, which
     * leaves the timeout dialog's button as the only way the upload dialog gets closed.
     */
    private boolean timedOut = false;
    private boolean responded = false;

    /**
     * Built without a Looper argument, so the Handler belongs to the thread that builds the
     * activity, the main thread. A message sent from the watchdog thread is therefore handled on
     * the UI thread, where showing a dialog is allowed.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };
    private Dialog uploadDialog = null;
    /**
     * timerRunning stops startTimeout from starting a second watchdog while one is active.
     * responseHandled is written on the UI thread and read by the watchdog thread, so it is
     * volatile, which makes the write visible to that thread.
     */
    private boolean timerRunning = false;
    private volatile boolean responseHandled = false;

    /**
     * Builds a new Thread on each call, because a Thread can be started only once and the one made
     * in onCreate or by an earlier send cannot be reused. responseHandled is reset before start so
     * the new watchdog waits again instead of skipping its sleeps.
     */
    private void startTimeout() {
        if (!timerRunning) {
            createTimeoutThread();
            responseHandled = false;
            uploadThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    /**
     * Builds the watchdog but does not start it; startTimeout does that. After its loop the
     * watchdog sends a message to timeoutHandler only if no response callback has set
     * responseHandled in the meantime.
     */
    public void createTimeoutThread() {
        uploadThread = new Thread( new Runnable() {
            public void run() {
                // With timeout at 500000, n is 500000 / 20 = 25,000 passes. Each pass sleeps
                // 20 ms only while responseHandled is false. Once it turns true, the remaining
                // passes run without sleeping.
                int n = timeout / 20;
                for (int i = 0; i < n; i++) {
                    if (!responseHandled) {
                        // An interrupt from a response callback ends the current sleep with
                        // InterruptedException. The exception is swallowed so the loop carries on,
                        // and with responseHandled now true the later passes skip sleeping.
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (!responseHandled) {
                    Message timeoutMsg = new Message();
                    timeoutHandler.sendMessage(timeoutMsg);
                }
            }
        });
    }

    /**
     * Asks whether to abandon the message. The positive button closes the dialog and finishes the
     * activity without a result, and the negative button only closes the dialog.
     */
    public void showCancelDialog() {
        View view = getLayoutInflater().inflate(R.layout.cancel_adding_dialog, null);
        TextView positiveButton = (TextView) view.findViewById(R.id.positive_button);
        TextView negativeButton = (TextView) view.findViewById(R.id.negative_button);

        // Cancelable, so back or a tap outside dismisses only the dialog and the activity stays
        // open.
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // positive button click listener
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EventMessageImageActivity.this.finish();
            }
        });

        // negative button click listener
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown when the watchdog fires and also when there is no connection before or after resizing.
     * It is not cancelable, so the user must press its button, which also closes uploadDialog if
     * one was created.
     */
    public void showTimeoutDialog() {
        View view = getLayoutInflater().inflate( R.layout.timeout_dialog,
                null);
        TextView positiveButton = (TextView) view.findViewById( R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable( false);
        dialog.getWindow().setLayout ( LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // positive button click listener
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (uploadDialog!= null) {
                    uploadDialog.dismiss();
                }

            }
        });
    }

    /**
     * Shows a progress dialog, resizes and re-encodes each selected image in doInBackground, then
     * in onPostExecute on the UI thread builds the request and posts it. The upload dialog closes
     * on failure, on an error answer or from the timeout dialog, and the activity finishes on
     * success.
     */
    public void uploadImages() {
        View view = getLayoutInflater().inflate( R.layout.advertising_upload_dialog,
                null);
        final ProgressBar progressBar = ( ProgressBar) view.findViewById( R.id. uploading);
        uploadDialog = new Dialog(this, R.style.MaterialDialogSheet);
        uploadDialog.setContentView(view);
        uploadDialog.setCancelable( false);
        uploadDialog.setCanceledOnTouchOutside( false);
        uploadDialog.getWindow().setLayout ( LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);

        // One random id per send keeps this send's temp files apart from any other send. Image
        // index i is saved and later looked up as requestId + i + ".jpg", for example index 2
        // becomes the id followed by "2.jpg".
        final String requestId = UUID.randomUUID().toString();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                // Runs off the UI thread and reads imagePaths as it was when the send began.
                for (int i = 0; i < imagePaths.size(); i++) {
                    // A path that doesn't decode (a video, a broken file) is skipped.
                    if (BitmapFactory.decodeFile(imagePaths.get(i)) == null) {
                        continue;
                    }
                    int h = BitmapFactory.decodeFile(imagePaths.get(i)).getHeight();
                    int w = BitmapFactory.decodeFile(imagePaths.get(i)).getWidth();
                    // shrink images larger than 786432 pixels, keeping the aspect ratio
                    if (h * w > 786432) {
                        float r = (float) BitmapFactory.decodeFile(imagePaths.get(i)).getHeight() / BitmapFactory.decodeFile(imagePaths.get(i)).getWidth();
                        // From width times height equal to 786432 and height equal to r times
                        // width comes width = sqrt(786432 / r). The height is then the limit
                        // divided by that width, so the product stays at or near the limit.
                        int newWidth = (int) Math.sqrt((float) 786432 / r);
                        int newHeight = 786432 / newWidth;
                        Bitmap adaptedBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), newWidth, newHeight);
                        // Passes quality 50 and the temp name that onPostExecute looks up under
                        // AppConfig.TEMP_DIR_PATH, so both places must build the name the same
                        // way.
                        ImageUtils.compressAndSave(getApplicationContext(), adaptedBitmap, imagePaths.get(i), 50, requestId + i + ".jpg");
                    }
                    else {
                        // An image at or under the limit is requested at its own width and height,
                        // so it keeps its size and is only re-encoded with the same quality and
                        // naming as the large case.
                        Bitmap adaptedBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), w, h);
                        ImageUtils.compressAndSave(getApplicationContext(), adaptedBitmap, imagePaths.get(i), 50, requestId + i + ".jpg");
                    }
                }

                // The returned string is ignored; onPostExecute uses only the fields and the temp
                // files.
                return "";
            }

            @Override
            protected void onPostExecute(String nothing) {
                // During resizing the bar is indeterminate. From here it uses the
                // uploading_progress drawable and is driven by the byte counts in onProgress.
                progressBar.setIndeterminate(false);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(EventMessageImageActivity.this, R.drawable.uploading_progress));

                // With no stored user id (0) no request is built or sent.
                int userId = userPrefs.getInt("user_id", 0);
                if (userId != 0) {
                    RequestParams requestParams = new RequestParams();
                    // The server receives the event id from the intent, the user id, the trimmed
                    // comment and one file part per image.
                    requestParams.put("id", eventId);
                    requestParams.put("user_id", userId);
                    requestParams.put("comment", commentText.getText().toString().trim());
                    try {
                        // Part names run message_image0, message_image1 and so on by the same
                        // index used for the temp file name. A FileNotFoundException from put ends
                        // this loop, and the request is still sent with the parts added so far.
                        for (int i = 0; i < imagePaths.size(); i++) {
                            requestParams.put("message_image" + i, new File(AppConfig.TEMP_DIR_PATH, requestId + i + ".jpg"));
                        }
                    } catch (FileNotFoundException e) {

                    }
                    // Connectivity is checked again after resizing. When offline, the timeout
                    // dialog is shown instead, and its button closes the upload dialog.
                    if (connectivity.isConnected()) {
                        // The endpoint URL is stored in appPrefs under the key named by the
                        // add_event_comment_ string resource, and defaults to "".
                        String advertUri = appPrefs.getString(getString(R.string.add_event_comment_), "");
                        // The watchdog starts just before the request so that it covers the whole
                        // transfer.
                        startTimeout();
                        NetworkRequests.putData( timeout,
                                advertUri, requestParams, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                                    {
                                        // When the watchdog already fired, the timeout dialog is
                                        // showing and owns the upload dialog, so a late answer is
                                        // ignored.
                                        responded = true;
                                        if (timedOut) {
                                            return;
                                        }
                                        // Interrupting wakes the sleeping watchdog. Setting
                                        // responseHandled makes it skip the rest of its sleeps and
                                        // stops it from posting the timeout message.
                                        uploadThread.interrupt();
                                        timerRunning = false;
                                        responseHandled = true;
                                        // Once the activity is finishing, the answer is dropped
                                        // without touching its dialogs or result.
                                        if (EventMessageImageActivity.this.isFinishing()) {
                                            return;
                                        }
                                        JSONObject infos = null;
                                        try {
                                            // The answer is a JSON array whose first object
                                            // carries "message" and, on success, "comment" and
                                            // "image".
                                            infos = response.getJSONObject(0);
                                            // Only a "success" message removes the temp files and
                                            // returns the comment and image strings to the caller
                                            // with RESULT_OK. Any other message, or JSON that
                                            // throws, leaves the activity open, closes the upload
                                            // dialog and shows an error.
                                            if (infos.getString("message").equals("success")) {
                                                for (int i = 0; i < imagePaths.size(); i++) {
                                                    new File(AppConfig.TEMP_DIR_PATH, requestId + i + ".jpg").delete();
                                                }
                                                Intent result = new Intent();
                                                result.putExtra("comment", infos.getString("comment"));
                                                result.putExtra("image", infos.getString("image"));
                                                setResult(RESULT_OK, result);
                                                finish();
                                            }
                                            else {
                                                uploadDialog.dismiss();
                                                Toast.makeText(EventMessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                            }

                                        } catch (JSONException e) {
                                            uploadDialog.dismiss();
                                            Toast.makeText(EventMessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onProgress(long bytesWritten, long totalSize) {
                                        super.onProgress(bytesWritten, totalSize);
                                        // Both counts are divided by 1000 so they fit the int
                                        // range of the progress bar. Example: 2,500,000 of
                                        // 1,200,000 bytes written gives max 2500 and progress
                                        // 1200.
                                        long totalInKbps = totalSize / 1000;
                                        long writingInKbps = bytesWritten / 1000;
                                        progressBar.setMax((int) totalInKbps);
                                        progressBar.setProgress((int) writingInKbps);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        // The timer is stopped, the upload dialog is closed and a
                                        // toast is shown, unless the timeout dialog is already up.
                                        responded = true;
                                        if (timedOut) {
                                            return;
                                        }
                                        uploadThread.interrupt();
                                        timerRunning = false;
                                        responseHandled = true;
                                        uploadDialog.dismiss();
                                        Toast.makeText(EventMessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        // Sends JSON error answers through the string overload,
                                        // turning the error object into text, or null when there
                                        // is none.
                                        onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                                    }
                                }
                        );
                    } else {
                        showTimeoutDialog();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                // The upload dialog is shown before resizing begins and cannot be dismissed by the
                // user. It is closed by a failed answer or from the timeout dialog's button.
                uploadDialog.show();
            }
        }.execute(null, null, null);
    }

    /**
     * Handles only results for selectImageRequestCode. RESULT_OK appends the returned path or
     * paths as new thumbnails after the existing ones. Any other result closes the screen when no
     * thumbnail is left.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == selectImageRequestCode) {
            if (resultCode == RESULT_OK) {
                // GalleryActivity must return "selection_type" and "type", plus "path" as a String
                // or as a String list depending on the selection type.
                final String selectionType = data.getStringExtra("selection_type");
                final String type = data.getStringExtra("type");
                if (selectionType.equals( "unique_selection")) {
                    final String path = data.getStringExtra("path");
                    // Only a "photo" result replaces the large preview; any other type is still
                    // added as a thumbnail and to imagePaths.
                    if (type.equals("photo")) {
                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        // Loads the local file as a bitmap. When ready, ImageUtils.setScaledBitmap
                        // puts it in photoView and the spinner is hidden. On failure only the
                        // default handling runs.
                        Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + path).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed( Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                            }

                            @Override
                            public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                ImageUtils.setScaledBitmap(photoView, resource);
                                imageLoading.setVisibility(View.GONE);
                            }

                        });
                    }
                    final LayoutInflater layoutInflater;
                    layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View spotView = layoutInflater.inflate(R.layout.spot_selector_item, null);
                    final ImageView imageView = (ImageView) spotView.findViewById(R.id.image);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click on the thumbnail already shown returns early, so the preview
                            // is not reloaded.
                            if (selectedIndex == imagesLayout.indexOfChild(spotView)) {
                                return;
                            }
                            selectedIndex = imagesLayout.indexOfChild(spotView);
                            if (type.equals("photo")) {
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + path).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed( Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                    }

                                    @Override
                                    public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, resource);
                                        imageLoading.setVisibility(View.GONE);
                                    }

                                });
                            }
                        }
                    });
                    ImageButton removeView = (ImageButton) spotView.findViewById(R.id.remove);
                    removeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The thumbnail's current child index is also its index in imagePaths,
                            // so both are removed at the same position. It is read at click time
                            // because earlier removals may have moved it.
                            int index = imagesLayout.indexOfChild(spotView);
                            imagePaths.remove(index);
                            imagesLayout.removeView(spotView);
                            // Removing frees a slot under AppConfig.thumbnailSize, which the add
                            // button checks.
                            AppConfig.pendingCount = AppConfig.pendingCount - 1;
                            if (index == selectedIndex) {
                                // A child count of 1 means only the add button is left, so the
                                // gallery is opened again through that button's own listener,
                                // limit check included.
                                if (imagesLayout.getChildCount() == 1) {
                                    addImageButton.performClick();
                                }
                                else {
                                    // Example: with A, B, C and the add button, removing the
                                    // selected C (index 2) leaves 3 children. Index 2 equals 3 -
                                    // 1, so selectedIndex moves back to 1 and B is shown.
                                    if (index == imagesLayout.getChildCount() - 1) {
                                        selectedIndex--;
                                        // For a thumbnail whose type is not "photo" the index is
                                        // still updated, but the preview is not reloaded.
                                        if (!type.equals("photo")) {
                                            return;
                                        }
                                        photoLayout.setVisibility(View.VISIBLE);
                                        imageLoading.setVisibility(View.VISIBLE);
                                        Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadFailed( Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);
                                            }

                                            @Override
                                            public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, resource);
                                                imageLoading.setVisibility(View.GONE);
                                            }

                                        });
                                    }
                                    else {
                                        // Removing a selected thumbnail that was not last keeps
                                        // selectedIndex. Example: removing A at 0 from A, B, C
                                        // leaves B at index 0, which is then previewed from
                                        // imagePaths.
                                        if (!type.equals("photo")) {
                                            return;
                                        }
                                        photoLayout.setVisibility(View.VISIBLE);
                                        imageLoading.setVisibility(View.VISIBLE);
                                        Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadFailed( Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);
                                            }

                                            @Override
                                            public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, resource);
                                                imageLoading.setVisibility(View.GONE);
                                            }

                                        });
                                    }
                                }
                            }
                            else if (index < selectedIndex) {
                                // Removing a thumbnail before the selected one shifts the selected
                                // one down by one. Example: selected C at 2 and removed A at 0
                                // leaves C at index 1.
                                selectedIndex--;
                            }
                        }
                    });
                    // Inserting at childCount - 1 places the thumbnail just before the add button.
                    // It is appended to imagePaths at the same time so the two stay aligned.
                    imagesLayout.addView(spotView, imagesLayout.getChildCount() - 1);
                    imagePaths.add(path);
                    selectedIndex = imagesLayout.indexOfChild(spotView);
                    // The thumbnail itself is filled straight from the file, separately from the
                    // large preview.
                    Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + path).into(imageView);
                }
                else if (selectionType.equals("multiple_selection")) {
                    // The large preview shows the last returned path. The loop below leaves
                    // selectedIndex on the last new thumbnail, so the preview and the selection
                    // agree.
                    final ArrayList<String> paths = data.getStringArrayListExtra("path");
                    if (type.equals("photo")) {
                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + paths.get(paths.size() - 1)).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed( Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                            }

                            @Override
                            public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                ImageUtils.setScaledBitmap(photoView, resource);
                                imageLoading.setVisibility(View.GONE);
                            }

                        });
                    }
                    for (int i = 0; i < paths.size(); i++) {
                        final LayoutInflater layoutInflater;
                        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View spotView = layoutInflater.inflate(R.layout.spot_selector_item, null);
                        final ImageView imageView = (ImageView) spotView.findViewById(R.id.image);
                        ImageButton removeView = (ImageButton) spotView.findViewById(R.id.remove);
                        // A focused thumbnail is drawn at 1.2 times its size and returns to 1 when
                        // focus leaves.
                        imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                imageView.setScaleX(hasFocus ? (float) 1.2 : 1);
                                imageView.setScaleY(hasFocus ? (float) 1.2 : 1);
                            }
                        });
                        // The click handler previews paths.get(position), the path this thumbnail
                        // was built with, while the remove handlers read imagePaths at the current
                        // selectedIndex.
                        final int position = i;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (selectedIndex == imagesLayout.indexOfChild(spotView)) {
                                    return;
                                }
                                selectedIndex = imagesLayout.indexOfChild(spotView);
                                if (type.equals("photo")) {
                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.VISIBLE);
                                    Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + paths.get(position)).into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed( Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                        }

                                        @Override
                                        public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                            ImageUtils.setScaledBitmap(photoView, resource);
                                            imageLoading.setVisibility(View.GONE);
                                        }

                                    });
                                }
                            }
                        });
                        removeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Follows the same removal rules as the single selection handler:
                                // it removes at the live index, lowers pendingCount, then moves
                                // the selection and the preview.
                                int index = imagesLayout.indexOfChild(spotView);
                                imagePaths.remove(index);
                                imagesLayout.removeView(spotView);
                                AppConfig.pendingCount = AppConfig.pendingCount - 1;
                                if (index == selectedIndex) {
                                    if (imagesLayout.getChildCount() == 1) {
                                        addImageButton.performClick();
                                    }
                                    else {
                                        if (index == imagesLayout.getChildCount() - 1) {
                                            selectedIndex--;
                                            if (!type.equals("photo")) {
                                                return;
                                            }
                                            photoLayout.setVisibility(View.VISIBLE);
                                            imageLoading.setVisibility(View.VISIBLE);
                                            Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed( Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);
                                                }

                                                @Override
                                                public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                                    ImageUtils.setScaledBitmap(photoView, resource);
                                                    imageLoading.setVisibility(View.GONE);
                                                }

                                            });
                                        }
                                        else {
                                            if (!type.equals("photo")) {
                                                return;
                                            }
                                            photoLayout.setVisibility(View.VISIBLE);
                                            imageLoading.setVisibility(View.VISIBLE);
                                            Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed( Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);
                                                }

                                                @Override
                                                public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                                    ImageUtils.setScaledBitmap(photoView, resource);
                                                    imageLoading.setVisibility(View.GONE);
                                                }

                                            });
                                        }
                                    }
                                }
                                else if (index < selectedIndex) {
                                    selectedIndex--;
                                }
                            }
                        });
                        // As above, the thumbnail goes before the add button, and its path is
                        // appended at the matching index.
                        imagesLayout.addView(spotView, imagesLayout.getChildCount() - 1);
                        imagePaths.add(paths.get(i));
                        selectedIndex = imagesLayout.indexOfChild(spotView);
                        Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + paths.get(i)).into(imageView);
                    }
                }
            }
            else if (imagesLayout.getChildCount() == 1) {
                finish();
            }
        }
    }

    /**
     * The system back key asks for confirmation through showCancelDialog instead of closing at
     * once.
     */
    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both preference files are private to the app. The locale value, when present, selects
        // the language before any view is built.
        appPrefs = getSharedPreferences( "app_informations", Context.MODE_PRIVATE);
        userPrefs = getSharedPreferences( "user_informations", Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");
        android.content.res.Configuration conf = new android.content.res.Configuration();
        // Only "fr" and "en" override the configuration; any other value, including the ""
        // default, keeps the device locale. This runs before setContentView so the layout is
        // inflated with the chosen strings.
        switch (locale) {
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
        setContentView(R.layout.activity_message_image);
        connectivity = new NetworkChecker(this);
        apiClient = new NetworkRequests();
        // Gives uploadThread a non-null value from the start; startTimeout replaces it with a
        // fresh thread before each send.
        createTimeoutThread();
        Intent intent = getIntent();
        // An intent without "id" sends event id 0.
        eventId = intent.getIntExtra( "id", 0);
        photoLayout = (FrameLayout) findViewById(R.id.photo_layout);
        photoView = (ImageView) findViewById(R.id.photo);
        commentText = (EditText) findViewById(R.id.comment_text);

        backButton = (ImageButton) findViewById(R.id.back);
        sendButton = (ImageButton) findViewById(R.id.send);
        imageLoading = (ProgressBar) findViewById(R.id.image_loading);
        imagesLayout = (LinearLayout) findViewById(R.id.images); 
        addImageButton = (ImageButton) findViewById(R.id.add_other_image);
        imagePaths = new ArrayList<>();
        // equals is called on this value, so the intent must supply "selection_type".
        String selectionType = intent.getStringExtra("selection_type");
        if (selectionType.equals( "unique_selection")) {
            final String mediaPath = intent.getStringExtra("media_path");

            photoLayout.setVisibility(View.VISIBLE);
            imageLoading.setVisibility(View.VISIBLE);
            // The initial preview assumes the media path is a photo; this branch does not check a
            // type.
            Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + mediaPath).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed( Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                    ImageUtils.setScaledBitmap(photoView, resource);
                    imageLoading.setVisibility(View.GONE);
                }

            });

            final LayoutInflater layoutInflater;
            layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View spotView = layoutInflater.inflate(R.layout.spot_selector_item, null);
            final ImageView imageView = (ImageView) spotView.findViewById(R.id.image);
            ImageButton removeView = (ImageButton) spotView.findViewById(R.id.remove);
            // The click handler in this branch always previews mediaPath, the single path passed
            // to the activity.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedIndex == imagesLayout.indexOfChild(spotView)) {
                        return;
                    }
                    selectedIndex = imagesLayout.indexOfChild(spotView);
                    photoLayout.setVisibility(View.VISIBLE);
                    imageLoading.setVisibility(View.VISIBLE);
                    Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + mediaPath).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed( Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                            ImageUtils.setScaledBitmap(photoView, resource);
                            imageLoading.setVisibility(View.GONE);
                        }

                    });
                }
            });
            // Same removal rules as in onActivityResult. This branch has no type check, so the new
            // selection is always previewed.
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = imagesLayout.indexOfChild(spotView);
                    imagePaths.remove(index);
                    imagesLayout.removeView(spotView);
                    AppConfig.pendingCount = AppConfig.pendingCount - 1;
                    if (index == selectedIndex) {
                        if (imagesLayout.getChildCount() == 1) {
                            addImageButton.performClick();
                        }
                        else {
                            // Example: with X, Y and the add button, removing the selected Y at
                            // index 1 leaves 2 children; 1 equals 2 - 1, so selectedIndex becomes
                            // 0 and X is shown.
                            if (index == imagesLayout.getChildCount() - 1) {
                                selectedIndex--;
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed( Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                    }

                                    @Override
                                    public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, resource);
                                        imageLoading.setVisibility(View.GONE);
                                    }

                                });
                            }
                            else {
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed( Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                    }

                                    @Override
                                    public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, resource);
                                        imageLoading.setVisibility(View.GONE);
                                    }

                                });
                            }
                        }
                    }
                    else if (index < selectedIndex) {
                        selectedIndex--;
                    }
                }
            });
            // The first thumbnail goes before the add button at index 0, and its path becomes
            // imagePaths entry 0, which selectedIndex then points at.
            imagesLayout.addView(spotView, imagesLayout.getChildCount() - 1);
            imagePaths.add(mediaPath);
            selectedIndex = imagesLayout.indexOfChild(spotView);
            // Fills the large preview from the selected path once the strip is set up.
            Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed( Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                    ImageUtils.setScaledBitmap(photoView, resource);
                    imageLoading.setVisibility(View.GONE);
                }

            });
            Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(imageView);
        }
        else if (selectionType.equals("multiple_selection")) {
            // The preview starts on the last path, and the loop leaves selectedIndex on the last
            // thumbnail to match it.
            final ArrayList<String> mediaPath = intent.getStringArrayListExtra("media_path");

            photoLayout.setVisibility(View.VISIBLE);
            imageLoading.setVisibility(View.VISIBLE);
            Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + mediaPath.get(mediaPath.size() - 1)).into(
                    new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed( Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                            ImageUtils.setScaledBitmap(photoView, resource);
                            imageLoading.setVisibility(View.GONE);
                        }

                    }
            );
            // Builds one thumbnail per path in the order given, each with focus scaling, a click
            // handler that previews its own path, and a remove handler.
            for (int i = 0; i < mediaPath.size(); i++) {
                final LayoutInflater layoutInflater;
                layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View imageSpotView = layoutInflater.inflate(R.layout.spot_selector_item, null);
                final ImageView imageView = (ImageView) imageSpotView.findViewById(R.id.image);
                ImageButton removeView = (ImageButton) imageSpotView.findViewById(R.id.remove);
                imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        imageView.setScaleX(hasFocus ? (float) 1.2 : 1);
                        imageView.setScaleY(hasFocus ? (float) 1.2 : 1);
                    }
                });
                // Captures the loop index so that each click handler keeps its own path.
                final int position = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedIndex == imagesLayout.indexOfChild(imageSpotView)) {
                            return;
                        }
                        selectedIndex = imagesLayout.indexOfChild(imageSpotView);

                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + mediaPath.get(position)).into(
                                new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed( Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                    }

                                    @Override
                                    public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, resource);
                                        imageLoading.setVisibility(View.GONE);
                                    }

                                }
                        );
                    }
                });
                // Removal reads the live child index, removes the same position from imagePaths,
                // lowers pendingCount, and moves selectedIndex as in the other remove handlers.
                removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = imagesLayout.indexOfChild(imageSpotView);
                        imagePaths.remove(index);
                        imagesLayout.removeView(imageSpotView);
                        AppConfig.pendingCount = AppConfig.pendingCount - 1;
                        if (index == selectedIndex) {
                            if (imagesLayout.getChildCount() == 1) {
                                addImageButton.performClick();
                            }
                            else {
                                if (index == imagesLayout.getChildCount() - 1) {
                                    selectedIndex--;
                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.VISIBLE);
                                    Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed( Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                        }

                                        @Override
                                        public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                            ImageUtils.setScaledBitmap(photoView, resource);
                                            imageLoading.setVisibility(View.GONE);
                                        }

                                    });
                                }
                                else {
                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.VISIBLE);
                                    Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed( Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                        }

                                        @Override
                                        public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                                            ImageUtils.setScaledBitmap(photoView, resource);
                                            imageLoading.setVisibility(View.GONE);
                                        }

                                    });
                                }
                            }
                        }
                        else if (index < selectedIndex) {
                            selectedIndex--;
                        }
                    }
                });
                // Keeps the add button last and imagePaths in step with the strip.
                imagesLayout.addView(imageSpotView, imagesLayout.getChildCount() - 1);
                imagePaths.add(mediaPath.get(i));
                selectedIndex = imagesLayout.indexOfChild(imageSpotView);
                Glide.with(EventMessageImageActivity.this).asBitmap().load("file://" + mediaPath.get(i)).into(imageView);
            }
        }
        // Opens GalleryActivity with the "spot_item" extra. Its answer arrives in onActivityResult
        // under selectImageRequestCode.
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding is refused once AppConfig.pendingCount reaches AppConfig.thumbnailSize.
                // The toast text replaces the placeholder nb_item with that limit.
                if (AppConfig.pendingCount >= AppConfig.thumbnailSize) {
                    // The placeholder nb_item in the limit message is replaced by the limit value.
                    Toast.makeText(EventMessageImageActivity.this, getString(R.string.limit_image_selction_reached).replace("nb_item", "" + AppConfig.thumbnailSize), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(EventMessageImageActivity.this, GalleryActivity.class);
                intent.putExtra("extra", "spot_item");
                startActivityForResult(intent, selectImageRequestCode);
            }
        });
        // The on-screen back button closes the activity without the confirmation that
        // onBackPressed asks for.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventMessageImageActivity.this.finish();
            }
        });
        // When online, sending starts uploadImages. Otherwise only the timeout dialog is shown and
        // nothing is resized or sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectivity.isConnected()) {
                    uploadImages();
                }
                else {
                    showTimeoutDialog();
                }
            }
        });
    }

    /**
     * Only the superclass runs here; a running watchdog thread or request is left as it is.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only the superclass runs here; the temp JPEGs, the dialogs and the watchdog thread are not
     * touched.
     */
    @Override
    public void onDestroy() {
        // Call the superclass onDestroy method
        super.onDestroy();
    }
}
