/*
 * Lets the user gather local image files, preview one at a time, write a comment and send the
 * images with the comment in one multipart request. onCreate fills the thumbnail strip from the
 * launching intent's "selection_type" and "media_path" extras, and onActivityResult appends more
 * from GalleryActivity, which the add button opens. Each insert or removal changes imagePaths and
 * the children of imageContainer at the same index, so the two stay aligned. uploadImages
 * re-encodes every image into the temp folder on a background task, then sends the request from
 * the main thread. A watchdog thread races the response: uploadCancelled, timerRunning and
 * timedOut decide which side reacts and whether the timeout dialog appears.
 */
package belvitra.localizer.fragments.fragments_opportunity;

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

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpportunityMessageImageActivity extends AppCompatActivity {

    /**
     * Checked both when the send button is pressed and again in onPostExecute, after compression,
     * just before the request goes out.
     */
    private NetworkChecker networkChecker;
    private ImageView photoView;
    /**
     * Created in onCreate; the upload itself goes through the static NetworkRequests.putData.
     */
    public NetworkRequests apiClient;

    /**
     * Holds the "user_id" read before sending; 0, the default, makes the upload stop at the
     * timeout dialog.
     */
    private SharedPreferences userPreferences;
    /**
     * Holds the "locale" code applied in onCreate and the upload address, stored under a key taken
     * from a string resource.
     */
    private SharedPreferences appPreferences;

    private EditText commentText;
    private ImageButton backButton;
    private ImageButton sendButton;
    /**
     * Comes from the intent's "id" extra, default 0, and is sent as the "id" request parameter.
     */
    private int opportunityId = 0;
    /**
     * Only "en" and "fr" change the configuration in onCreate; any other value, including the
     * empty default, leaves it as it is.
     */
    private String localeCode = "";
    private ProgressBar loadingBar;

    private LinearLayout imageContainer;
    private ImageButton addImageButton;

    /**
     * Identifies gallery results in onActivityResult; that method's parameter has the same name,
     * so the comparison there uses this.requestCode.
     */
    private final int requestCode = 113;
    /**
     * Paths of the thumbnails now shown, in the same order as the children of imageContainer;
     * uploadImages derives each temp file name from an index into this list.
     */
    private ArrayList<String> imagePaths;
    /**
     * Index in imageContainer of the thumbnail shown in photoView; a tap on that same index does
     * nothing, and removals shift it so it keeps pointing at a valid item.
     */
    private int selectedIndex = 0;
    /**
     * The limit check and the removal handlers change AppConfig.pendingCount, not this field.
     */
    int pendingCount = 0;
    private Thread timerThread;


    /**
     * Milliseconds the watchdog waits: 500000 / 20 gives 25000 sleeps of 20 ms, about 500 seconds,
     * the same figure passed to putData.
     */
    private int timeoutValue = 500000;
    /**
     * Set in onSuccess whether or not the timeout has already fired.
     */
    private boolean uploadFinished = false;
    /**
     * Kept in a field so the timeout dialog's button can close it and the response callbacks can
     * dismiss it.
     */
    private Dialog uploadDialog = null;
    /**
     * Set by timeoutHandler; once true, both response callbacks ignore whatever arrives, because
     * the timeout dialog is already showing.
     */
    private boolean timedOut = false;
    /**
     * Guards startTimeout so a second call cannot start another watchdog while one is still
     * counting.
     */
    private boolean timerRunning = false;
    private FrameLayout photoLayout;
    /**
     * Written on the main thread and read by the watchdog thread on every step; volatile makes
     * that write visible to the other thread without locking.
     */
    private volatile boolean uploadCancelled = false;


    /**
     * A Thread can be started only once, so each upload builds a new one; the flag is cleared
     * before start, otherwise a watchdog left cancelled by the previous upload would finish at
     * once without posting.
     */
    private void startTimeout() {
        if(!timerRunning) {
            createTimeoutThread();
            uploadCancelled = false;
            timerThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }


    /**
     * Builds the watchdog without starting it. onCreate calls this too, so timerThread is never
     * null when onDestroy interrupts it, even if nothing was ever sent.
     */
    public void createTimeoutThread()
    {
        timerThread =new Thread(new Runnable() {
            @Override
            public void run()
            {
                // sleeps in 20 ms steps until the upload is cancelled or the time runs out
                int timeoutSteps = timeoutValue/20;
                // Once uploadCancelled turns true, the remaining iterations skip the sleep, so the
                // loop runs out almost at once instead of waiting out the full time.
                for(int i = 0; i < timeoutSteps; i++)
                {
                    if (!uploadCancelled){
                        try
                        {
                            // An interrupt only cuts the current 20 ms sleep short; the empty
                            // catch lets the loop go on, and it is the flag that ends the wait.
                            Thread.sleep(20);
                        }
                        catch (InterruptedException e)
                        {

                        }
                    }
                }
                // Posts nothing when the upload ended or the activity was destroyed; otherwise an
                // empty Message is enough, because handleMessage reads none of its fields.
                if(!uploadCancelled) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }


    /**
     * The no-argument Handler binds to the looper of the thread that runs this field initializer,
     * the activity's main thread, so the timeout dialog is built on the UI thread even though the
     * watchdog posts from its own thread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message timeoutMessage) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * Shown by onBackPressed as a full-width dialog that can be cancelled: the positive button
     * closes the activity and discards the selection, the negative one only closes the dialog.
     */
    public void showCancelDialog(){
        View view = getLayoutInflater().inflate(R.layout.cancel_adding_dialog,null);
        final TextView positiveButton = view.findViewById(R.id.positive_button);
        final TextView negativeButton = view.findViewById(R.id.negative_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);

        dialog.setContentView(view);
        dialog.setCancelable(true);
        // The window is resized after setContentView so the dialog spans the screen width and is
        // only as tall as its content.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
     * Shared error path for the watchdog timeout, no connection, a missing user id, a reply other
     * than "success" and an unparsable reply. It cannot be cancelled, and its button also closes
     * the upload dialog if one was created.
     */
    public void showTimeoutDialog(){
        View view = getLayoutInflater().inflate(R.layout.timeout_dialog,null);
        final TextView positiveButton = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(uploadDialog!=null) {
                    uploadDialog.dismiss();
                }
            }
        });

    }

    /**
     * Two stages: doInBackground rewrites each selected file as a JPEG in the temp folder, then
     * onPostExecute, on the main thread, attaches those files with the comment and sends them
     * while the watchdog runs. The upload dialog cannot be cancelled, so the user leaves it only
     * through a response or the timeout dialog.
     */
    public void uploadImages() {
        View view = getLayoutInflater().inflate(R.layout.advertising_upload_dialog,null);
        final ProgressBar uploadProgress = view.findViewById(R.id.uploading);

        uploadDialog = new Dialog(this, R.style.MaterialDialogSheet);
        uploadDialog.setContentView(view);
        uploadDialog.setCancelable(false);
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // A fresh UUID per upload keeps temp names from colliding between batches; image i becomes
        // batchId + i + ".jpg", so index 12 gives batchId followed by "12.jpg". The same names are
        // later attached and deleted.
        final String batchId = UUID.randomUUID().toString();
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                uploadDialog.show();
            }

            @Override
            protected String doInBackground(Void... voids) {

                // The index i is kept even when a file is skipped, so temp names stay matched to
                // positions in imagePaths, which onPostExecute relies on when it attaches files.
                for (int i=0; i < imagePaths.size(); i++) {
                    int targetWidth;
                    int targetHeight;
                    Bitmap photo = null;
                    // A file the decoder cannot read gets no temp file at all for that index.
                    if (BitmapFactory.decodeFile(imagePaths.get(i)) == null) {
                        continue;
                    }
                    // For a 4000 x 3000 photo the area is 12,000,000, above 786432, so it is
                    // downscaled; a 800 x 600 image has an area of 480,000 and keeps its size.
                    if (BitmapFactory.decodeFile(imagePaths.get(i)).getHeight() * BitmapFactory.decodeFile(imagePaths.get(i)).getWidth() > 786432) {
                        // shrink to about 786432 pixels, keeping the aspect ratio
                        float rate = (float) BitmapFactory.decodeFile(imagePaths.get(i)).getHeight() / (float) BitmapFactory.decodeFile(imagePaths.get(i)).getWidth();
                        // With rate = height / width, width * width * rate equals the pixel limit,
                        // hence the square root. For 4000 x 3000, rate is 0.75, 786432 / 0.75 =
                        // 1048576, so the width is 1024 and the height is 786432 / 1024 = 768.
                        // Truncation means the product never exceeds the limit.
                        targetWidth = (int) Math.sqrt(786432.0f / rate);
                        targetHeight = 786432/targetWidth;
                        // extractThumbnail scales and centre-crops to the requested size; since
                        // the target keeps the source's aspect ratio, the crop removes at most a
                        // rounding sliver.
                        photo = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), targetWidth, targetHeight);
                        // onPostExecute later looks for a file with this name under
                        // AppConfig.TEMP_DIR_PATH, so this call and the attachment loop must agree
                        // on batchId + i + ".jpg".
                        ImageUtils.compressAndSave(getApplicationContext(), photo, imagePaths.get(i), 50, batchId + i + ".jpg");
                    } else {
                        // A target equal to the source size makes extractThumbnail keep the full
                        // frame, so small images are still re-encoded with the same quality
                        // argument of 50, just not resized.
                        targetWidth = BitmapFactory.decodeFile(imagePaths.get(i)).getWidth();
                        targetHeight = BitmapFactory.decodeFile(imagePaths.get(i)).getHeight();
                        photo = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), targetWidth, targetHeight);
                        ImageUtils.compressAndSave(getApplicationContext(), photo, imagePaths.get(i), 50, batchId + i + ".jpg");
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String data) {
                // The bar turns from a spinner into a determinate bar that onProgress fills as
                // bytes go out.
                uploadProgress.setIndeterminate(false);
                uploadProgress.setProgressDrawable(ContextCompat.getDrawable(OpportunityMessageImageActivity.this, R.drawable.uploading_progress));
                // 0 is the default when no user is stored; in that case nothing is sent and the
                // timeout dialog is shown.
                int userId = userPreferences.getInt("user_id",0);
                if(userId!=0)
                {
                    RequestParams messageParams = new RequestParams();
                    messageParams.put("id", opportunityId);
                    messageParams.put("user_id", userId);
                    // The comment is trimmed, so text made only of spaces is sent as an empty
                    // string.
                    messageParams.put("comment", commentText.getText().toString().trim());
                    try {
                        // One part per list index, named message_image0, message_image1 and so on.
                        // Putting a File throws FileNotFoundException when the file is absent, and
                        // the catch leaves the loop.
                        for(int i=0; i < imagePaths.size(); i++) {
                            messageParams.put("message_image"+i, new File(AppConfig.TEMP_DIR_PATH, batchId+i+".jpg"));
                        }
                    } catch (final FileNotFoundException e) {}
                    if(networkChecker.isConnected()) {
                        // The target address comes from app preferences under a key named by a
                        // string resource, with an empty default.
                        String writeRequest = appPreferences.getString(getString(R.string.add_opportunity_comment_), "");

                        // Started right before the request so the watchdog and the response race
                        // from the same moment; whichever reports first decides what the user
                        // sees.
                        startTimeout();

                        // The first argument is the same 500000 figure as timeoutValue; the
                        // handler's callbacks below react to the reply.
                        NetworkRequests.putData(500000, writeRequest, messageParams, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                // Expects a JSON array whose first object carries "message" and,
                                // on success, "comment" and "image".
                                uploadFinished = true;
                                if(!timedOut) {

                                    // Stops the watchdog: the interrupt wakes the sleep, and
                                    // uploadCancelled both ends its loop and keeps it from posting
                                    // the timeout message.
                                    timerThread.interrupt();
                                    timerRunning = false;
                                    uploadCancelled = true;

                                    // If the activity is already closing, no dialog or result is
                                    // produced.
                                    if (isFinishing())
                                        return;
                                    try {
                                        JSONObject jsonData = response.getJSONObject(0);
                                        String requestStatus = jsonData.getString("message");
                                        // Only "success" counts: the temp files are removed, and
                                        // the server's "comment" and "image" values go back to the
                                        // caller with RESULT_OK before the activity closes.
                                        if (requestStatus.equals("success")) {
                                            for(int i=0; i < imagePaths.size(); i++) {
                                                // The result of delete is ignored; indices skipped
                                                // during compression simply have no file to remove.
                                                File fdelete = new File(AppConfig.TEMP_DIR_PATH, batchId + i + ".jpg");
                                                fdelete.delete();
                                            }
                                            Intent showContact = new Intent();
                                            showContact.putExtra("comment", jsonData.getString("comment"));
                                            showContact.putExtra("image", jsonData.getString("image"));
                                            setResult(RESULT_OK, showContact);
                                            finish();
                                        }
                                        else {
                                            // The upload dialog stays open under the timeout
                                            // dialog until its button dismisses both.
                                            showTimeoutDialog();
                                        }
                                    } catch (JSONException e) {
                                        // A reply without index 0 or without the expected keys
                                        // ends in the same dialog as a refused upload.
                                        showTimeoutDialog();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                if (timedOut)
                                    return;
                                timerThread.interrupt();
                                timerRunning = false;
                                uploadCancelled = true;
                                if (isFinishing())
                                    return;
                                uploadDialog.dismiss();
                                Toast.makeText(OpportunityMessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // The cast to String picks the other overload, so a failure with a
                                // JSON body is handled the same way as a failure with a text body.
                                onFailure(statusCode, headers, (String) null, throwable);
                            }


                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                // Byte counts are divided by 1000 before the int cast so large
                                // totals fit in the ProgressBar's int range; 2,500,000 of
                                // 5,000,000 bytes shows as 2500 of a maximum of 5000.
                                int progress = (int) (bytesWritten / 1000);
                                int max = (int) (totalSize / 1000);
                                uploadProgress.setMax(max);
                                uploadProgress.setProgress(progress);
                            }

                        });
                    }
                    else {
                        showTimeoutDialog();
                    }
                }
                else {
                    showTimeoutDialog();
                }
            }
        };
        // The task takes no parameters; compression starts in the background after onPreExecute
        // shows the dialog.
        asyncTask.execute(null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imagePath) {
        super.onActivityResult(requestCode, resultCode, imagePath);
        // The parameter hides the field of the same name, hence the explicit this.
        if(requestCode == this.requestCode) {
            if(resultCode == RESULT_OK) {
                String action = imagePath.getStringExtra("selection_type");
                final String mediaToLoad = imagePath.getStringExtra("type");
                if(action.equals("unique_selection")) {
                    final String path = imagePath.getStringExtra("path");
                    // The large preview is refreshed only for "photo" results; the thumbnail below
                    // is added whatever the type.
                    if(mediaToLoad.equals("photo")) {
                        photoLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.VISIBLE);
                        Glide.with(this)
                                .asBitmap()
                                .load("file://"+path)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, photo);
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                });
                    }
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent and inserted into imageContainer further down, in
                    // front of its last child.
                    final View itemView = inflater.inflate(R.layout.spot_selector_item, null);

                    ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap on the thumbnail already previewed changes nothing and starts
                            // no new load.
                            if(selectedIndex==imageContainer.indexOfChild(itemView))
                                return;
                            // The position is read from the container at tap time, not captured
                            // when the item was created, because removals shift every later item.
                            selectedIndex = imageContainer.indexOfChild(itemView);
                            if(mediaToLoad.equals("photo")) {
                                photoLayout.setVisibility(View.VISIBLE);
                                loadingBar.setVisibility(View.VISIBLE);
                                Glide.with(OpportunityMessageImageActivity.this)
                                        .asBitmap()
                                        .load("file://"+path)
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadFailed(Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);
                                            }

                                            @Override
                                            public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, photo);
                                                loadingBar.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        }
                    });

                    ImageButton removeImage = itemView.findViewById(R.id.remove);
                    removeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The index is read before the view is removed, so imagePaths drops
                            // the entry at the same position and the two stay aligned.
                            int selectedToRemove = imageContainer.indexOfChild(itemView);
                            imagePaths.remove(selectedToRemove);
                            imageContainer.removeView(itemView);
                            // Frees a slot for the add button's check against
                            // AppConfig.thumbnailSize.
                            AppConfig.pendingCount--;
                            if(selectedToRemove==selectedIndex) {
                                // A count of one means no thumbnail is left; the add button is
                                // clicked in code to reopen the gallery, and if the user cancels
                                // there, onActivityResult closes the activity.
                                if (imageContainer.getChildCount() == 1) {
                                    addImageButton.performClick();
                                    return;
                                }
                                // True when the removed thumbnail was the last one, since its old
                                // index now belongs to the trailing child. For [A, B, C, add] with
                                // C selected at 2, removing C leaves three children, 2 equals 3 -
                                // 1, and selection moves to B at 1.
                                if (selectedToRemove == imageContainer.getChildCount() - 1) {
                                    selectedIndex--;
                                    if (mediaToLoad.equals("photo")) {
                                        photoLayout.setVisibility(View.VISIBLE);
                                        loadingBar.setVisibility(View.VISIBLE);
                                        Glide.with(OpportunityMessageImageActivity.this)
                                                .asBitmap()
                                                .load("file://" + imagePaths.get(selectedIndex))
                                                .into(new SimpleTarget<Bitmap>() {
                                                    @Override
                                                    public void onLoadFailed(Drawable errorDrawable) {
                                                        super.onLoadFailed(errorDrawable);
                                                    }

                                                    @Override
                                                    public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                                        ImageUtils.setScaledBitmap(photoView, photo);
                                                        loadingBar.setVisibility(View.GONE);
                                                    }
                                                });
                                    }
                                } else {
                                    if (mediaToLoad.equals("photo")) {
                                        photoLayout.setVisibility(View.VISIBLE);
                                        loadingBar.setVisibility(View.VISIBLE);
                                        Glide.with(OpportunityMessageImageActivity.this)
                                                .asBitmap()
                                                .load("file://" + imagePaths.get(selectedIndex))
                                                .into(new SimpleTarget<Bitmap>() {
                                                    @Override
                                                    public void onLoadFailed(Drawable errorDrawable) {
                                                        super.onLoadFailed(errorDrawable);
                                                    }

                                                    @Override
                                                    public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                                        ImageUtils.setScaledBitmap(photoView, photo);
                                                        loadingBar.setVisibility(View.GONE);
                                                    }
                                                });
                                    }
                                }
                            }
                            else {
                                // Removing a thumbnail in front of the selected one shifts it down
                                // by one: with the selection at 2, removing index 0 moves it to 1.
                                if(selectedToRemove<selectedIndex) {
                                    selectedIndex--;
                                }
                            }
                        }
                    });
                    // Inserted in front of the container's last child; selection then moves to the
                    // new thumbnail, which matches the preview loaded above.
                    imageContainer.addView(itemView, imageContainer.getChildCount() - 1);
                    imagePaths.add(path);
                    selectedIndex = imageContainer.indexOfChild(itemView);
                    // The strip thumbnail is loaded straight into the item's own ImageView, apart
                    // from the large preview.
                    Glide.with(this)
                            .asBitmap()
                            .load("file://"+path)
                            .into(imageView);

                }
                else if (action.equals("multiple_selection")) {
                    // The preview shows the last path because the loop below leaves selectedIndex
                    // on the last thumbnail it adds.
                    final ArrayList<String> paths = imagePath.getStringArrayListExtra("path");
                    if(mediaToLoad.equals("photo")) {
                        photoLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.VISIBLE);
                        Glide.with(this)
                                .asBitmap()
                                .load("file://"+paths.get(paths.size()-1))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, photo);
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                });
                    }
                    // Each path gets its own item with the same tap and remove rules as a single
                    // selection.
                    for(int i=0; i < paths.size(); i++) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        final View itemView = inflater.inflate(R.layout.spot_selector_item, null);

                        final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                        // Captured so a tap reloads the path this thumbnail was created with.
                        final int pathIndex = i;
                        // A focused thumbnail grows to 1.2 times its size and returns to 1 when
                        // focus leaves.
                        imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                float scale = b?1.2f:1f;
                                imageView.setScaleX(scale);
                                imageView.setScaleY(scale);
                            }
                        });
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(selectedIndex==imageContainer.indexOfChild(itemView))
                                    return;
                                selectedIndex = imageContainer.indexOfChild(itemView);
                                if(mediaToLoad.equals("photo")) {
                                    photoLayout.setVisibility(View.VISIBLE);
                                    loadingBar.setVisibility(View.VISIBLE);
                                    Glide.with(OpportunityMessageImageActivity.this)
                                            .asBitmap()
                                            .load("file://"+paths.get(pathIndex))
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);
                                                }

                                                @Override
                                                public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                                    ImageUtils.setScaledBitmap(photoView, photo);
                                                    loadingBar.setVisibility(View.GONE);
                                                }
                                            });
                                }
                            }
                        });

                        ImageButton removeImage = itemView.findViewById(R.id.remove);
                        removeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same removal rules as for a single result: remove at the same
                                // index in both places, reopen the gallery when nothing remains,
                                // otherwise move or shift the selection.
                                int selectedToRemove = imageContainer.indexOfChild(itemView);
                                imagePaths.remove(selectedToRemove);
                                imageContainer.removeView(itemView);
                                AppConfig.pendingCount--;
                                if(selectedToRemove==selectedIndex) {
                                    if (imageContainer.getChildCount() == 1) {
                                        addImageButton.performClick();
                                        return;
                                    }
                                    if (selectedToRemove == imageContainer.getChildCount() - 1) {
                                        selectedIndex--;
                                        if (mediaToLoad.equals("photo")) {
                                            photoLayout.setVisibility(View.VISIBLE);
                                            loadingBar.setVisibility(View.VISIBLE);
                                            Glide.with(OpportunityMessageImageActivity.this)
                                                    .asBitmap()
                                                    .load("file://" + imagePaths.get(selectedIndex))
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable errorDrawable) {
                                                            super.onLoadFailed(errorDrawable);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                                            ImageUtils.setScaledBitmap(photoView, photo);
                                                            loadingBar.setVisibility(View.GONE);
                                                        }
                                                    });
                                        }
                                    } else {
                                        if (mediaToLoad.equals("photo")) {
                                            photoLayout.setVisibility(View.VISIBLE);
                                            loadingBar.setVisibility(View.VISIBLE);
                                            Glide.with(OpportunityMessageImageActivity.this)
                                                    .asBitmap()
                                                    .load("file://" + imagePaths.get(selectedIndex))
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable errorDrawable) {
                                                            super.onLoadFailed(errorDrawable);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                                            ImageUtils.setScaledBitmap(photoView, photo);
                                                            loadingBar.setVisibility(View.GONE);
                                                        }
                                                    });
                                        }
                                    }
                                }
                                else {
                                    if(selectedToRemove<selectedIndex) {
                                        selectedIndex--;
                                    }
                                }
                            }
                        });
                        imageContainer.addView(itemView, imageContainer.getChildCount() - 1);
                        // Added after the view so its position in imagePaths matches the one the
                        // view just took in the container.
                        imagePaths.add(paths.get(i));
                        selectedIndex = imageContainer.indexOfChild(itemView);
                        Glide.with(this)
                                .asBitmap()
                                .load("file://"+paths.get(i))
                                .into(imageView);
                    }
                }
            }
            else {
                // The gallery was closed without a choice; if no thumbnail remains, for example
                // after the last one was removed and the gallery reopened, the screen closes.
                if(imageContainer.getChildCount() == 1) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences =  getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        localeCode = appPreferences.getString("locale", "");
        Configuration config = new Configuration();
        // The locale is applied before setContentView so the layout inflated next already uses the
        // chosen language's strings.
        switch (localeCode) {
            case "en": {
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            }
            case "fr": {
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            }
        }
        setContentView(R.layout.activity_message_image);
        networkChecker = new NetworkChecker(this);
        apiClient = new NetworkRequests();
        // Gives timerThread a value from the start, so onDestroy can interrupt it even when no
        // upload ever ran.
        createTimeoutThread();
        Intent intent = getIntent();
        opportunityId = intent.getIntExtra("id", 0);
        photoLayout = (FrameLayout)findViewById(R.id.photo_layout);
        photoView = (ImageView)findViewById(R.id.photo);
        commentText = (EditText)findViewById(R.id.comment_text);
        backButton = (ImageButton)findViewById(R.id.back);
        sendButton = (ImageButton)findViewById(R.id.send);
        loadingBar = (ProgressBar)findViewById(R.id.image_loading);


        imageContainer = (LinearLayout)findViewById(R.id.images);
        addImageButton = (ImageButton)findViewById(R.id.add_other_image);

        // Starts empty; the intent's images are appended below in the same order as their
        // thumbnails.
        imagePaths = new ArrayList<String>();


        // The launching intent must carry "selection_type"; "media_path" is then a single path or
        // a list, matching the gallery result format.
        String action = intent.getStringExtra("selection_type");
        if(action.equals("unique_selection")) {
            final String mediaToLoad = intent.getStringExtra("media_path");
            photoLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .asBitmap()
                    .load("file://"+mediaToLoad)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                            ImageUtils.setScaledBitmap(photoView, photo);
                            loadingBar.setVisibility(View.GONE);
                        }
                    });
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View itemView = inflater.inflate(R.layout.spot_selector_item, null);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedIndex==imageContainer.indexOfChild(itemView))
                        return;
                    selectedIndex = imageContainer.indexOfChild(itemView);
                    photoLayout.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    Glide.with(OpportunityMessageImageActivity.this)
                            .asBitmap()
                            .load("file://"+mediaToLoad)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                }

                                @Override
                                public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                    ImageUtils.setScaledBitmap(photoView, photo);
                                    loadingBar.setVisibility(View.GONE);
                                }
                            });
                }
            });

            ImageButton removeImage = itemView.findViewById(R.id.remove);
            removeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedToRemove = imageContainer.indexOfChild(itemView);
                    imagePaths.remove(selectedToRemove);
                    imageContainer.removeView(itemView);
                    AppConfig.pendingCount--;
                    if (selectedToRemove == selectedIndex) {
                        if (imageContainer.getChildCount() == 1) {
                            addImageButton.performClick();
                            return;
                        }
                        if (selectedToRemove == imageContainer.getChildCount() - 1) {
                            selectedIndex--;
                            photoLayout.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.VISIBLE);
                            Glide.with(OpportunityMessageImageActivity.this)
                                    .asBitmap()
                                    .load("file://" + imagePaths.get(selectedIndex))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                            ImageUtils.setScaledBitmap(photoView, photo);
                                            loadingBar.setVisibility(View.GONE);
                                        }
                                    });
                        } else {
                            photoLayout.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.VISIBLE);
                            Glide.with(OpportunityMessageImageActivity.this)
                                    .asBitmap()
                                    .load("file://" + imagePaths.get(selectedIndex))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                            ImageUtils.setScaledBitmap(photoView, photo);
                                            loadingBar.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    } else {
                        if (selectedToRemove < selectedIndex) {
                            selectedIndex--;
                        }
                    }
                }
            });
            imageContainer.addView(itemView, imageContainer.getChildCount() - 1);
            imagePaths.add(mediaToLoad);
            selectedIndex = imageContainer.indexOfChild(itemView);
            // selectedIndex was just set to the new item, so this loads that item's path into the
            // large preview.
            Glide.with(this)
                    .asBitmap()
                    .load("file://" + imagePaths.get(selectedIndex))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                            ImageUtils.setScaledBitmap(photoView, photo);
                            loadingBar.setVisibility(View.GONE);
                        }
                    });
            Glide.with(this)
                    .asBitmap()
                    .load("file://"+mediaToLoad)
                    .into(imageView);
        }
        else if(action.equals("multiple_selection")) {
            // The list must hold at least one path, since the preview reads its last element and
            // get(size - 1) on an empty list throws.
            final ArrayList<String> mediaToLoad = intent.getStringArrayListExtra("media_path");
            photoLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .asBitmap()
                    .load("file://" + mediaToLoad.get(mediaToLoad.size() - 1))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                            ImageUtils.setScaledBitmap(photoView, photo);
                            loadingBar.setVisibility(View.GONE);
                        }
                    });
            // Thumbnails are added in list order, so the selection ends on the last one, the same
            // image the preview loads above.
            for (int i = 0; i < mediaToLoad.size(); i++) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View itemView = inflater.inflate(R.layout.spot_selector_item, null);

                final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                final int pathIndex = i;
                imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        float scale = b ? 1.2f : 1f;
                        imageView.setScaleX(scale);
                        imageView.setScaleY(scale);
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedIndex == imageContainer.indexOfChild(itemView))
                            return;
                        selectedIndex = imageContainer.indexOfChild(itemView);
                        photoLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.VISIBLE);
                        Glide.with(OpportunityMessageImageActivity.this)
                                .asBitmap()
                                .load("file://" + mediaToLoad.get(pathIndex))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, photo);
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                });
                    }
                });

                ImageButton removeImage = itemView.findViewById(R.id.remove);
                removeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int selectedToRemove = imageContainer.indexOfChild(itemView);
                        imagePaths.remove(selectedToRemove);
                        imageContainer.removeView(itemView);
                        AppConfig.pendingCount--;
                        if (selectedToRemove == selectedIndex) {
                            if (imageContainer.getChildCount() == 1) {
                                addImageButton.performClick();
                                return;
                            }
                            if (selectedToRemove == imageContainer.getChildCount() - 1) {
                                selectedIndex--;
                                photoLayout.setVisibility(View.VISIBLE);
                                loadingBar.setVisibility(View.VISIBLE);
                                Glide.with(OpportunityMessageImageActivity.this)
                                        .asBitmap()
                                        .load("file://" + imagePaths.get(selectedIndex))
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadFailed(Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);
                                            }

                                            @Override
                                            public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, photo);
                                                loadingBar.setVisibility(View.GONE);
                                            }
                                        });
                            } else {
                                photoLayout.setVisibility(View.VISIBLE);
                                loadingBar.setVisibility(View.VISIBLE);
                                Glide.with(OpportunityMessageImageActivity.this)
                                        .asBitmap()
                                        .load("file://" + imagePaths.get(selectedIndex))
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadFailed(Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);
                                            }

                                            @Override
                                            public void onResourceReady(Bitmap photo, Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, photo);
                                                loadingBar.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        } else {
                            if (selectedToRemove < selectedIndex) {
                                selectedIndex--;
                            }
                        }
                    }
                });
                imageContainer.addView(itemView, imageContainer.getChildCount() - 1);
                imagePaths.add(mediaToLoad.get(i));
                selectedIndex = imageContainer.indexOfChild(itemView);
                Glide.with(this)
                        .asBitmap()
                        .load("file://" + mediaToLoad.get(i))
                        .into(imageView);
            }
        }
        // Refuses to open the gallery once AppConfig.pendingCount reaches AppConfig.thumbnailSize,
        // putting the limit in place of "nb_item" in the message; otherwise GalleryActivity opens
        // with "extra" set to "spot_item" and the result returns to onActivityResult under
        // requestCode 113.
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppConfig.pendingCount>=AppConfig.thumbnailSize) {
                    Toast.makeText(OpportunityMessageImageActivity.this, getString(R.string.limit_image_selction_reached).replace("nb_item", ""+AppConfig.thumbnailSize), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(OpportunityMessageImageActivity.this, GalleryActivity.class);
                intent.putExtra("extra", "spot_item");
                startActivityForResult(intent, requestCode);
            }
        });
        // Closes the screen directly with no confirmation, and no result is set.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks the connection before compressing anything; onPostExecute checks it again
                // after compression and before the request goes out.
                if(networkChecker.isConnected()) {
                    uploadImages();
                }
                else {
                    showTimeoutDialog();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uploadCancelled = true;
        timerRunning = false;
        timerThread.interrupt();

    }
    @Override
    public void onPause() {
        super.onPause();
    }

}
