/*
 * Lets the user attach one or more gallery images and a comment to the message named by the "id"
 * extra, then uploads them. Thumbnails sit in imagesLayout before its last child, imagePaths holds
 * their files in the same order, and selectedIndex marks the one shown in the large preview; every
 * add and remove handler updates all three together. Sending runs an AsyncTask that writes a
 * resized JPEG copy of each image in the background, then on the UI thread builds the request from
 * those copies and starts a countdown thread. Whichever comes first, the server reply or the
 * countdown posting to timeoutHandler, sets the shared flags responded, timedOut and timerRunning
 * that make the other side stand down. On a "success" reply the copies are deleted and the
 * server's comment and image become the activity result.
 */
package belvitra.localizer.fragments.fragments_place;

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
import android.view.WindowManager;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import cz.msebera.android.httpclient.Header;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

/**
 * Started with an "id" extra, a "selection_type" of "unique_selection" or "multiple_selection",
 * and a "media_path" extra holding one path or a list. After a successful upload it finishes with
 * RESULT_OK and the extras "comment" and "image" taken from the server reply.
 */
public class PlaceMessageImageActivity extends AppCompatActivity {
    private NetworkChecker connectionChecker;
    public NetworkRequests apiClient;
    /**
     * Read from the "id" intent extra, 0 when it is missing, and sent unchanged as the "id"
     * request parameter.
     */
    private int messageId = 0;
    private String locale = "";
    /**
     * Countdown budget in milliseconds. createTimer splits it into 500000 / 20 = 25000 steps of 20
     * ms, so a silent server is reported after about 500 seconds.
     */
    private int timeout = 500000;
    /**
     * Only timeoutHandler sets timedOut, and the response callbacks return early once it is set.
     * timerRunning keeps startTimer from launching a second countdown while one is active.
     */
    private boolean timedOut = false, requestSucceeded, timerRunning;
    private FrameLayout photoLayout;
    private ImageView photoView;
    private LinearLayout imagesLayout;
    private ImageButton addImageButton, backButton, sendButton;
    private ProgressBar imageLoading;
    private EditText commentText;
    /**
     * Files of the attached images, in the same order as the thumbnails in imagesLayout, so a
     * thumbnail's child index is also its index here. uploadImages sends them in this order.
     */
    private ArrayList<String> imagePaths;

    /**
     * Index of the thumbnail shown in the large preview. It is valid both as a child index of
     * imagesLayout and as an index into imagePaths.
     */
    private int selectedIndex = 0;
    /**
     * Request code for the gallery that addImageButton opens. onActivityResult ignores results
     * that carry any other code.
     */
    private final int requestCode = 113;
    int imageCounter = 0;
    /**
     * Each uploadImages call creates a new one. It is kept here so the timeout dialog and the
     * response callbacks can close it.
     */
    private Dialog uploadDialog = null;
    /**
     * Written on the UI thread and polled by the countdown thread. volatile makes each write
     * visible to that thread without locking.
     */
    private volatile boolean responded = false;
    /**
     * Countdown thread of the current upload. createTimer replaces it, and it is interrupted when
     * a response arrives or the activity is destroyed.
     */
    private Thread timeoutThread;

    /**
     * appPreferences supplies the locale and the client token for the upload. userPreferences
     * supplies user_id.
     */
    private SharedPreferences appPreferences, userPreferences;

    /**
     * The system back key asks for confirmation through showCancelDialog, whereas backButton
     * finishes at once.
     */
    @Override
    public void onBackPressed() {
        showCancelDialog();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marking the request as answered makes a running countdown skip its remaining sleeps and
        // never post a timeout.
        responded = true;
        if (timeoutThread != null)
            timeoutThread.interrupt();
        // Drops any timeout message the countdown has already queued, so no dialog appears for a
        // destroyed activity.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A new thread is made for each start because a Java Thread can be started only once.
     * responded is cleared before the start so the new countdown does not end at once because of
     * the previous upload's answer.
     */
    private void startTimer() {
        if (!timerRunning) {
            createTimer();
            responded = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    /**
     * Builds the countdown thread without starting it; startTimer starts it. The thread stops
     * waiting when its steps run out or when responded turns true, and it posts to timeoutHandler
     * only in the first case.
     */
    public void createTimer() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Counts down in 20 ms steps until a response arrives
                int i = timeout / 20;
                // Once responded is true, the remaining passes skip the sleep and the loop runs
                // out almost at once. An interrupt only cuts one sleep short, because the
                // exception is swallowed and the loop goes on, so it is the responded flag that
                // ends the wait.
                while(i > 0) {
                    if (!responded){
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                    i--;
                }
                // Checked again after the loop because a response may have arrived during the last
                // sleep. The message carries no data; its arrival alone means time is up.
                if (!responded){
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }

            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, the
     * main thread. So handleMessage runs there and may show a dialog even though the countdown
     * thread sends the message.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Any later response callback sees this flag and ignores the answer. Nothing here
            // cancels the upload itself, so a late reply still reaches the callbacks.
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * Confirmation sheet for leaving. The positive button finishes the activity without setting a
     * result; the negative one only closes the sheet.
     */
    public void showCancelDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.cancel_adding_dialog, null);
        final TextView positiveButton = (TextView) dialogView.findViewById(R.id.positive_button);
        final TextView negativeButton = (TextView) dialogView.findViewById(R.id.negative_button);
        final Dialog dialog = new Dialog(PlaceMessageImageActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();


        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }

        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
    }

    /**
     * Shown when the countdown expires or when no connection is found at send time. The dialog
     * cannot be cancelled, so its button is the only way out. That button also closes
     * uploadDialog, which is not cancellable either, and the activity stays open so the user can
     * press send again.
     */
    public void showTimeoutDialog(){
        final View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        final TextView positiveButton = (TextView) dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(PlaceMessageImageActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (uploadDialog != null)
                    uploadDialog.dismiss();
            }

        });
    }

    /**
     * Sends in two stages. The background stage writes a resized JPEG copy of each image; the
     * UI-thread stage builds the request from those copies, starts the countdown and handles the
     * reply. The dialog's bar is switched to byte-based progress once uploading starts.
     */
    public void uploadImages(){
        View dialogView = getLayoutInflater().inflate(R.layout.advertising_upload_dialog, null);
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.uploading);
        uploadDialog = new Dialog(PlaceMessageImageActivity.this, R.style.MaterialDialogSheet);
        uploadDialog.setContentView(dialogView);
        uploadDialog.setCancelable(false);
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // A random prefix shared by all temporary files of this send, so both stages agree on
        // names and a later send does not reuse these files. File i is named batchId followed by i
        // and ".jpg", so the first image is the prefix plus "0.jpg".
        final String batchId = UUID.randomUUID().toString();

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                uploadDialog.show();
            }

            // Runs off the main thread, so decoding the images here does not block the UI. The
            // empty string it returns is not used by onPostExecute.
            protected String doInBackground(Void... params) {
                for(int i = 0; i < imagePaths.size(); i++){
                    Bitmap scaledBitmap;
                    // A path that does not decode to a bitmap gets no temporary file. Its index is
                    // skipped, not renumbered, so later files keep names that match their
                    // imagePaths index.
                    if (BitmapFactory.decodeFile(imagePaths.get(i)) == null) {
                        continue;
                    }

                    // Images above 786432 pixels are scaled down to that pixel count, keeping the aspect ratio
                    if ((BitmapFactory.decodeFile(imagePaths.get(i)).getHeight()) * (BitmapFactory.decodeFile(imagePaths.get(i)).getWidth()) > 786432){
                        // For a 4000x3000 image (12,000,000 px) the scale is 3000/4000 = 0.75,
                        // targetWidth = sqrt(786432 / 0.75) = 1024 and targetHeight =
                        // 786432 / 1024 = 768. That gives a 1024x768 result, which holds exactly
                        // 786432 px.
                        float imageScale = (float) (BitmapFactory.decodeFile(imagePaths.get(i)).getHeight()) / (float) BitmapFactory.decodeFile(imagePaths.get(i)).getWidth();
                        float pixel = 786432.0F;
                        int targetWidth = (int) Math.sqrt(pixel / imageScale);
                        // The height comes from the pixel budget divided by the truncated width,
                        // so width times height stays at or just under 786432.
                        int targetHeight = 786432 / targetWidth;
                        // extractThumbnail scales and centre-crops to the target. Because the
                        // target keeps the source aspect ratio, little or nothing is cropped.
                        scaledBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), targetWidth, targetHeight);
                        ImageUtils.compressAndSave(getApplicationContext(),scaledBitmap,imagePaths.get(i), 50, batchId+i+".jpg");
                    } else {
                        // Images within the budget go through extractThumbnail at their own size,
                        // so their dimensions do not change. They then get the same
                        // compressAndSave call and naming as scaled images.
                        scaledBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), BitmapFactory.decodeFile(imagePaths.get(i)).getWidth(), BitmapFactory.decodeFile(imagePaths.get(i)).getHeight());
                        ImageUtils.compressAndSave(getApplicationContext(),scaledBitmap,imagePaths.get(i),  50 , batchId+i+".jpg");
                    }
                }
                return "";
            }

            // Runs on the main thread after every image has been prepared, which is why views,
            // preferences and the network call are handled from here.
            protected void onPostExecute(String code) {
                // The bar switches to determinate mode with its own drawable so onProgress can
                // show how much of the request body has been written.
                progressBar.setIndeterminate(false);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(PlaceMessageImageActivity.this, R.drawable.uploading_progress));
                // A user_id of 0, the default when none is stored, ends the send with an error
                // toast and no request.
                final int user_id = userPreferences.getInt("user_id", 0);
                if (user_id != 0) {
                    RequestParams params = new RequestParams();
                    params.put("id", messageId);
                    params.put("user_id", user_id);
                    params.put("comment", commentText.getText().toString().trim());
                    try {
                        // Each image is added as a file part named message_image plus its index.
                        // The file is read from AppConfig.TEMP_DIR_PATH under the name the
                        // background stage used.
                        for(int i = 0; i < imagePaths.size(); i++){
                            params.put("message_image"+i, new File(AppConfig.TEMP_DIR_PATH, (batchId+i)+".jpg"));
                        }
                    } catch(FileNotFoundException e) {}

                    if(connectionChecker.isConnected()) {
                        // The client token is read from appPreferences under a key held in a
                        // string resource. An empty string is passed when none is stored.
                        final String client_token = appPreferences.getString(getString(R.string.add_location_comment_), "");
                        // The countdown starts just before the request, so it covers the whole
                        // upload and the wait for the reply.
                        startTimer();
                        // The first argument is the same 500000 as the timeout field.
                        NetworkRequests.putData(500000, client_token, params, new JsonHttpResponseHandler(){
                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                // Byte counts are divided by 1000 before the int cast, so the bar
                                // counts kilobytes. A 3,500,000-byte body gives a max of 3500, and
                                // 1,200,000 bytes written shows as 1200.
                                progressBar.setMax((int)(totalSize/1000));
                                progressBar.setProgress((int)(bytesWritten/1000));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // The timer is stopped, the upload dialog is closed and a toast is
                                // shown, unless the timeout dialog is already up.
                                if (timedOut)
                                    return;
                                // Interrupting the thread and setting responded stop the countdown
                                // before it can post a timeout.
                                timeoutThread.interrupt();
                                timerRunning = false;
                                responded = true;
                                uploadDialog.dismiss();
                                Toast.makeText(PlaceMessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // Failures that carry a JSON object body get the same handling as
                                // the string variant; the body itself is not used.
                                onFailure(statusCode, headers, (String) null, throwable);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline){
                                // Set before the timedOut check, so it records a success even when
                                // the reply came after the timeout dialog appeared.
                                requestSucceeded = true;
                                if (timedOut)
                                    return;
                                timeoutThread.interrupt();
                                timerRunning = false;
                                responded = true;

                                // A reply that arrives while the activity is finishing is ignored,
                                // apart from stopping the countdown above.
                                if (!PlaceMessageImageActivity.this.isFinishing())
                                    try {
                                        // The server answers with a JSON array, and only its first
                                        // object is read. Any other "message" value leaves the
                                        // activity open, closes the upload dialog and shows an error.
                                        JSONObject obj = timeline.getJSONObject(0);
                                        if (obj.getString("message").equals("success")) {
                                            // Temporary copies are deleted only after a successful
                                            // reply, found by the same batchId names used to write
                                            // them.
                                            for(int i = 0; i < imagePaths.size(); i++){
                                                File tempFile = new File(AppConfig.TEMP_DIR_PATH, (batchId+i)+".jpg");
                                                tempFile.delete();
                                            }
                                            // The caller receives the server's "comment" and
                                            // "image" strings. A reply missing either key throws
                                            // JSONException and takes the error branch instead of
                                            // finishing.
                                            Intent intent = new Intent();
                                            intent.putExtra("comment", obj.getString("comment"));
                                            intent.putExtra("image", obj.getString("image"));
                                            PlaceMessageImageActivity.this.setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            uploadDialog.dismiss();
                                            Toast.makeText(PlaceMessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException je) {
                                        uploadDialog.dismiss();
                                        Toast.makeText(PlaceMessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                            }
                        });
                    } else {
                        // Without a connection, no request is made and the countdown does not
                        // start. uploadDialog, already shown by onPreExecute, stays up until the
                        // timeout dialog's button dismisses it.
                        showTimeoutDialog();
                    }
                } else {
                    uploadDialog.dismiss();
                    Toast.makeText(PlaceMessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Receives the gallery's choice. For RESULT_OK, the extras "selection_type", "type" and "path"
     * describe one path or a list, and each chosen image becomes a new thumbnail appended after
     * the others and selected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parameter shadows the field, so this.requestCode is needed to compare against 113.
        if (requestCode == this.requestCode) {
            // Any result other than RESULT_OK closes the activity only when imagesLayout holds
            // nothing but its trailing child. That is the case when no image is left, for example
            // after the last thumbnail was removed and the gallery was reopened.
            if (resultCode == RESULT_OK) {
                String selectionType = data.getStringExtra("selection_type");
                final String type = data.getStringExtra("type");

                if (selectionType.equals("unique_selection")) {
                    final String imagePath = data.getStringExtra("path");

                    // The large preview is reloaded only for the "photo" type. For other types the
                    // thumbnail is still added, but the preview keeps its previous image.
                    if (type.equals("photo")){
                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        Glide.with(this).asBitmap().load("file://"+imagePath).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                ImageUtils.setScaledBitmap(photoView, resource);
                                imageLoading.setVisibility(View.GONE);
                            }
                        });
                    }

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View itemView = inflater.inflate(R.layout.spot_selector_item, null);
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the thumbnail that is already selected does nothing.
                            // Otherwise its current child index becomes selectedIndex and the
                            // preview reloads the path captured when the thumbnail was made.
                            if(selectedIndex == imagesLayout.indexOfChild(itemView))
                                return;
                            selectedIndex = imagesLayout.indexOfChild(itemView);

                            if (type.equals("photo")){
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePath).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, resource);
                                        imageLoading.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });

                    ImageButton removeButton = (ImageButton) itemView.findViewById(R.id.remove);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The child index is read at click time because earlier removals shift
                            // thumbnails left. It is also this image's index in imagePaths.
                            int position = imagesLayout.indexOfChild(itemView);
                            imagePaths.remove(position);
                            imagesLayout.removeView(itemView);
                            // Shared counter that the add button compares against
                            // AppConfig.thumbnailSize; removing a thumbnail frees one slot.
                            AppConfig.pendingCount--;
                            // If the selected thumbnail is removed and none remain, the gallery
                            // opens again through addImageButton. If the selected one was last,
                            // the selection moves back: with A, B, C plus the trailing child,
                            // removing C (position 2) leaves 3 children, and since 2 == 3 - 1, B
                            // is shown. Otherwise the next thumbnail has slid into the same index
                            // and is shown. Removing one before the selection decrements
                            // selectedIndex so it keeps its image; removing one after it changes
                            // nothing.
                            if(position == selectedIndex){
                                if(imagesLayout.getChildCount() == 1)
                                    addImageButton.performClick();
                                else if(position == imagesLayout.getChildCount()-1) {
                                    selectedIndex = selectedIndex - 1;
                                    if(type.equals("photo")){
                                        photoLayout.setVisibility(View.VISIBLE);
                                        imageLoading.setVisibility(View.VISIBLE);
                                        Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadFailed(Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);
                                            }

                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, resource);
                                                imageLoading.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } else {
                                    if(type.equals("photo")){
                                        photoLayout.setVisibility(View.VISIBLE);
                                        imageLoading.setVisibility(View.VISIBLE);
                                        Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadFailed(Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);
                                            }

                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, resource);
                                                imageLoading.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            }
                            else if(position < selectedIndex)
                                selectedIndex = selectedIndex - 1;
                        }
                    });
                    // Inserting at getChildCount() - 1 keeps imagesLayout's last child after every
                    // thumbnail. That keeps child indexes equal to imagePaths indexes and lets a
                    // child count of 1 mean there are no thumbnails.
                    imagesLayout.addView(itemView, imagesLayout.getChildCount()-1);

                    imagePaths.add(imagePath);
                    // The new thumbnail becomes selected, matching the preview just loaded for it.
                    selectedIndex = imagesLayout.indexOfChild(itemView);

                    // The thumbnail is loaded straight into its own ImageView, separately from the
                    // large preview.
                    Glide.with(this).asBitmap().load("file://"+imagePath).into(imageView);
                }

                else if (selectionType.equals("multiple_selection")) {
                    // For a multiple selection, "path" is a list. The preview shows its last entry
                    // because the loop below leaves that entry selected.
                    final ArrayList<String> selectedPaths = data.getStringArrayListExtra("path");

                    if (type.equals("photo")){
                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        Glide.with(this).asBitmap().load("file://" + selectedPaths.get(selectedPaths.size()-1)).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                ImageUtils.setScaledBitmap(photoView, resource);
                                imageLoading.setVisibility(View.GONE);
                            }
                        });
                    }

                    for(int index = 0; index < selectedPaths.size(); index++){
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View itemView = inflater.inflate(R.layout.spot_selector_item, null);
                        final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                        ImageButton removeButton = (ImageButton) itemView.findViewById(R.id.remove);

                        // When the thumbnail gains focus, for example through keyboard or D-pad
                        // navigation, it grows to 120%, and it returns to normal size when focus
                        // leaves.
                        imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                float scale = hasFocus ? (float) 1.2 : 1;
                                imageView.setScaleX(scale);
                                imageView.setScaleY(scale);
                            }
                        });

                        // position indexes selectedPaths, a list this code never changes, so the
                        // click keeps loading this thumbnail's own file after other thumbnails are
                        // removed. The selection itself uses the live child index.
                        final int position = index;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(selectedIndex == imagesLayout.indexOfChild(itemView))
                                    return;
                                selectedIndex = imagesLayout.indexOfChild(itemView);
                                if (type.equals("photo")){
                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.VISIBLE);
                                    Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + selectedPaths.get(position)).into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            ImageUtils.setScaledBitmap(photoView, resource);
                                            imageLoading.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        });

                        // Same removal rules as for a single selection. The inner position shadows
                        // the captured one, so the live child index is used.
                        removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int position = imagesLayout.indexOfChild(itemView);
                                imagePaths.remove(position);
                                imagesLayout.removeView(itemView);
                                AppConfig.pendingCount--;
                                if(position == selectedIndex){
                                    if(imagesLayout.getChildCount() == 1)
                                        addImageButton.performClick();
                                    else if(position == imagesLayout.getChildCount()-1) {
                                        selectedIndex = selectedIndex - 1;
                                        if(type.equals("photo")){
                                            photoLayout.setVisibility(View.VISIBLE);
                                            imageLoading.setVisibility(View.VISIBLE);
                                            Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);
                                                }

                                                @Override
                                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                    ImageUtils.setScaledBitmap(photoView, resource);
                                                    imageLoading.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    } else {
                                        if(type.equals("photo")){
                                            photoLayout.setVisibility(View.VISIBLE);
                                            imageLoading.setVisibility(View.VISIBLE);
                                            Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);
                                                }

                                                @Override
                                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                    ImageUtils.setScaledBitmap(photoView, resource);
                                                    imageLoading.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }
                                }
                                else if(position < selectedIndex)
                                    selectedIndex = selectedIndex - 1;
                            }
                        });
                        // Each thumbnail goes before the trailing child, so the order in
                        // imagesLayout and imagePaths follows the order of selectedPaths.
                        imagesLayout.addView(itemView, imagesLayout.getChildCount()-1);
                        imagePaths.add(selectedPaths.get(index));
                        // After the loop, selectedIndex points at the last added thumbnail, the
                        // one shown in the preview.
                        selectedIndex = imagesLayout.indexOfChild(itemView);
                        Glide.with(this).asBitmap().load("file://"+selectedPaths.get(index)).into(imageView);
                    }
                }
            } else
                if(imagesLayout.getChildCount() == 1)
                    finish();
        }
    }

    /**
     * Applies the stored language, binds the views and builds the starting thumbnail strip from
     * the intent extras with the same rules as onActivityResult, then wires the add, back and send
     * buttons. Unlike onActivityResult, it loads the preview here without checking a media type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferences = this.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = this.getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        // Only "en" and "fr" change the configuration. Any other stored value, including the empty
        // default, leaves the device language in place.
        locale = appPreferences.getString("locale", "");
        Configuration config = new Configuration();
        switch(locale) {
            case "en":
                config.locale = Locale.ENGLISH;
                // Resources are updated before setContentView so the layout is inflated with the
                // chosen language's strings.
                getResources().updateConfiguration(config, null);
                break;

            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_message_image);
        connectionChecker = new NetworkChecker(this);
        apiClient = new NetworkRequests();
        // Gives timeoutThread a value from the start; startTimer replaces it with a new thread for
        // each send.
        createTimer();

        Intent intent = getIntent();
        messageId = intent.getIntExtra("id", 0);

        photoLayout = (FrameLayout) findViewById(R.id.photo_layout);
        photoView = (ImageView) findViewById(R.id.photo);
        commentText = (EditText) findViewById(R.id.comment_text);
        backButton = (ImageButton) findViewById(R.id.back);
        sendButton = (ImageButton) findViewById(R.id.send);
        imageLoading = (ProgressBar) findViewById(R.id.image_loading);
        imagesLayout = (LinearLayout) findViewById(R.id.images);
        addImageButton = (ImageButton) findViewById(R.id.add_other_image);

        imagePaths = new ArrayList<>();

        // Decides how the "media_path" extra is read: as one string or as a list of strings.
        String selectionType = intent.getStringExtra("selection_type");

        if (selectionType.equals("unique_selection")) {
            final String imagePath_ = intent.getStringExtra("media_path");

            photoLayout.setVisibility(View.VISIBLE);
            imageLoading.setVisibility(View.VISIBLE);
            Glide.with(this).asBitmap().load("file://" + imagePath_).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    ImageUtils.setScaledBitmap(photoView, resource);
                    imageLoading.setVisibility(View.GONE);
                }
            });

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View itemView = inflater.inflate(R.layout.spot_selector_item, null);
            ImageView imageView =  (ImageView) itemView.findViewById(R.id.image);
            ImageButton removeButton = (ImageButton) itemView.findViewById(R.id.remove);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedIndex == imagesLayout.indexOfChild(itemView))
                        return;
                    selectedIndex = imagesLayout.indexOfChild(itemView);
                    photoLayout.setVisibility(View.VISIBLE);
                    imageLoading.setVisibility(View.VISIBLE);
                    Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePath_).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            ImageUtils.setScaledBitmap(photoView, resource);
                            imageLoading.setVisibility(View.GONE);
                        }
                    });
                }
            });

            // Same removal rules as in onActivityResult, except that the preview is always
            // reloaded without checking a media type.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = imagesLayout.indexOfChild(itemView);
                    imagePaths.remove(position);
                    imagesLayout.removeView(itemView);
                    AppConfig.pendingCount--;
                    if(position == selectedIndex){
                        if(imagesLayout.getChildCount() == 1)
                            addImageButton.performClick();
                        else if(position == imagesLayout.getChildCount()-1) {
                            selectedIndex = selectedIndex - 1;
                            photoLayout.setVisibility(View.VISIBLE);
                            imageLoading.setVisibility(View.VISIBLE);
                            Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    ImageUtils.setScaledBitmap(photoView, resource);
                                    imageLoading.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            photoLayout.setVisibility(View.VISIBLE);
                            imageLoading.setVisibility(View.VISIBLE);
                            Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    ImageUtils.setScaledBitmap(photoView, resource);
                                    imageLoading.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    else if(position < selectedIndex)
                        selectedIndex = selectedIndex - 1;
                }
            });

            // Inserted before the trailing child like every later thumbnail, so imagePaths then
            // holds this path at the same index.
            imagesLayout.addView(itemView, imagesLayout.getChildCount()-1);
            imagePaths.add(imagePath_);
            selectedIndex = imagesLayout.indexOfChild(itemView);

            Glide.with(this).asBitmap().load("file://"+imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    ImageUtils.setScaledBitmap(photoView, resource);
                    imageLoading.setVisibility(View.GONE);
                }
            });

            Glide.with(this).asBitmap().load("file://"+imagePaths.get(selectedIndex)).into(imageView);
        }

        else if (selectionType.equals("multiple_selection")) {
            // The starting list of paths. The preview shows its last entry, matching the selection
            // the loop leaves behind.
            final ArrayList<String> imagePaths_ = intent.getStringArrayListExtra("media_path");

            photoLayout.setVisibility(View.VISIBLE);
            imageLoading.setVisibility(View.VISIBLE);
            Glide.with(this).asBitmap().load("file://"+imagePaths_.get(imagePaths_.size()-1)).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    ImageUtils.setScaledBitmap(photoView, resource);
                    imageLoading.setVisibility(View.GONE);
                }
            });

            for(int index = 0; index < imagePaths_.size(); index++){
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View itemView = inflater.inflate(R.layout.spot_selector_item, null);
                final ImageView imageView =  (ImageView) itemView.findViewById(R.id.image);
                ImageButton removeButton = (ImageButton) itemView.findViewById(R.id.remove);

                imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        float scale = hasFocus ? (float) 1.2 : 1;
                        imageView.setScaleX(scale);
                        imageView.setScaleY(scale);
                    }
                });

                final int position = index;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(selectedIndex == imagesLayout.indexOfChild(itemView))
                            return;
                        selectedIndex = imagesLayout.indexOfChild(itemView);
                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        // Loads from the captured list by creation index. This stays correct after
                        // other removals because that list never changes.
                        Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePaths_.get(position)).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                ImageUtils.setScaledBitmap(photoView, resource);
                                imageLoading.setVisibility(View.GONE);
                            }
                        });
                    }
                });

                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = imagesLayout.indexOfChild(itemView);
                        imagePaths.remove(position);
                        imagesLayout.removeView(itemView);
                        AppConfig.pendingCount--;
                        if(position == selectedIndex){
                            if(imagesLayout.getChildCount() == 1)
                                addImageButton.performClick();
                            else if(position == imagesLayout.getChildCount()-1) {
                                selectedIndex = selectedIndex - 1;
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, resource);
                                        imageLoading.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(PlaceMessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, resource);
                                        imageLoading.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                        else if(position < selectedIndex)
                            selectedIndex = selectedIndex - 1;
                    }
                });

                imagesLayout.addView(itemView, imagesLayout.getChildCount()-1);
                imagePaths.add(imagePaths_.get(index));
                selectedIndex = imagesLayout.indexOfChild(itemView);
                Glide.with(this).asBitmap().load("file://"+imagePaths_.get(index)).into(imageView);
            }
        }

        // Opens the gallery for more images unless the shared pendingCount has reached
        // AppConfig.thumbnailSize.
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppConfig.pendingCount >= AppConfig.thumbnailSize){
                    // The placeholder "nb_item" in the message is replaced by the limit, so a
                    // limit of 5 shows as 5 in the toast.
                    Toast.makeText(PlaceMessageImageActivity.this, getString(R.string.limit_image_selction_reached).replace("nb_item", ""+AppConfig.thumbnailSize), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(PlaceMessageImageActivity.this, GalleryActivity.class);
                // Tags the request with "spot_item". The chosen images come back through
                // onActivityResult under requestCode.
                intent.putExtra("extra", "spot_item");
                startActivityForResult(intent, requestCode);
            }
        });

        // Leaves at once, without the confirmation used for the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Connectivity is checked before any image is prepared, so an offline send shows the
        // timeout dialog without writing temporary files.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connectionChecker.isConnected()) {
                    uploadImages();
                } else {
                    showTimeoutDialog();
                }
            }
        });

    }
}
