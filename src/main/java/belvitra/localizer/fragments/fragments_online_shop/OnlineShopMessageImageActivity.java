/*
 * Collects one or more local images plus a comment and uploads them to an address read from
 * preferences, then passes the server's reply back to the caller. The starting images come from
 * the launching intent, and more come from GalleryActivity through onActivityResult. Each image
 * becomes a thumbnail in imagesLayout, and selectedPaths keeps the same order as those thumbnails,
 * so one index, selectedIndex, addresses both and picks the path shown large in photoView.
 * Pressing send runs uploadImages, which re-saves each image off the main thread and then posts
 * them with NetworkRequests.putData while a separate timer thread waits. Whichever comes first, a
 * response callback or the timer's message to timeoutHandler, settles the outcome through shared
 * flags. When the reply's message is success, the batch's temporary files are deleted and the
 * reply's comment and image fields become the activity result.
 */
package belvitra.localizer.fragments.fragments_online_shop;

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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;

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

/**
 * Expects the launching intent to carry selection_type set to unique_selection or
 * multiple_selection, with media_path holding a single path or a list to match, plus an int id
 * that is sent as the upload's id field. onCreate calls equals on selection_type, so an intent
 * without that extra throws as the screen opens.
 */
public class OnlineShopMessageImageActivity extends AppCompatActivity {
    private ImageView photoView;
    private EditText commentText;
    private ImageButton backButton,sendButton;
    /**
     * appPreferences supplies the locale and the upload address. userPreferences supplies user_id,
     * and when no id is stored (the default 0) the upload stops before any request is made.
     */
    private SharedPreferences appPreferences, userPreferences;
    /**
     * Sent as the id field of the upload request; stays 0 when the intent has no id extra.
     */
    private int shopId = 0;
    private String locale = "";
    private ImageButton addImageButton;
    /**
     * Total wait of the timer thread in milliseconds, spent in 20 ms sleeps, so 500000 gives a
     * wait of about 500 seconds before the timeout dialog can appear.
     */
    private int timeoutDuration = 500000;
    /**
     * Set only by timeoutHandler. Once it is true, a late onSuccess returns at once, so a reply
     * arriving after the timeout dialog was shown is dropped. startTimeout clears it for the next
     * attempt.
     */
    private boolean timedOut = false;
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which is the main
     * thread because the activity's fields are initialised there. The timer thread only posts to
     * it, and handleMessage then runs on the main thread, where showing a dialog is allowed.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };
    private FrameLayout photoLayout;
    private NetworkChecker accountHelper;
    /**
     * File paths of the images to send, in the same order as the thumbnail children of
     * imagesLayout. The removal handlers delete a path at the index of its thumbnail child, so the
     * two must always change together.
     */
    private ArrayList<String> selectedPaths;
    public NetworkRequests apiClient;
    /**
     * Compared in onActivityResult to recognise replies from the GalleryActivity started by the
     * add button.
     */
    private final int galleryRequestCode = 113;//new Intent request code
    /**
     * Holds one thumbnail per selected path followed by one more child. New thumbnails are
     * inserted just before that last child, so thumbnail i sits at child index i, and a child
     * count of 1 means no thumbnails remain.
     */
    private LinearLayout imagesLayout;
    /**
     * Index of the thumbnail, and of its path in selectedPaths, whose image is shown in photoView.
     * Every removal handler moves or shifts it so that it keeps pointing at the item the user
     * expects.
     */
    private int selectedIndex = 0;
    int uploadCount = 0;
    private ProgressBar imageLoading;
    private boolean responseReceived = false;
    /**
     * Kept in a field so that showTimeoutDialog and the response callbacks can close the progress
     * dialog built in uploadImages. It stays null until the first upload starts.
     */
    private Dialog uploadDialog = null;
    /**
     * Replaced on each new timer because a Java Thread can be started only once. onCreate creates
     * one at once, so the interrupt calls in onDestroy and in the response callbacks always have a
     * thread to act on.
     */
    private Thread timerThread;
    /**
     * Both flags are written on the main thread and read by the timer thread, which is why they
     * are volatile. timerRunning keeps startTimeout from launching a second timer, and
     * responseDone tells the timer that a reply arrived.
     */
    private volatile boolean timerRunning = false, responseDone = false;
    /**
     * Does nothing while a timer is already running, so a second call during an upload shares the
     * first timer. A fresh thread is built before starting, because the earlier one may already
     * have run to completion.
     */
    private void startTimeout( ) {
        if(!timerRunning ) {
            createTimeoutThread( );
            timerThread.start( );
            timerRunning =  true;
            timedOut = false;
            responseDone = false;
        }
    }
    /**
     * Only builds the thread; startTimeout is what starts it. Reassigning timerThread drops the
     * reference to any earlier thread, so later interrupt calls reach only the newest one.
     */
    public void createTimeoutThread( ) {
        // Waits in 20 ms steps and reports a timeout unless a response arrived meanwhile
        timerThread = new Thread(new Runnable( ) {
            @Override
            public void run( ) {
                // Polling interval in milliseconds. A smaller value makes the timer notice
                // responseDone sooner, at the cost of more wake-ups over the same total wait.
                int checkRatio = 20;
                // With timeoutDuration at 500000 this is 500000 / 20 = 25,000 rounds.
                // Each round sleeps 20 ms only while no response has arrived; once responseDone
                // turns true the remaining rounds run without sleeping.
                int maxCount = timeoutDuration / checkRatio;
                for( int waitCounter = 0; waitCounter < maxCount; waitCounter ++ ) {
                    if( responseDone == false ) {
                        // An interrupt ends the timer without posting the timeout message.
                        // Otherwise only responseDone stops the sleeps and keeps the timeout
                        // message from being posted.
                        try {
                            Thread.sleep( checkRatio );
                        }
                        catch( InterruptedException ex ) {
                            return;
                        }
                    }
                }
                // Reached after all rounds have run. The message is posted only if no reply was
                // flagged meanwhile. It carries no data, because handleMessage reacts to its
                // arrival alone.
                if( responseDone == false ) {
                    Message message = new Message( );
                    timeoutHandler.sendMessage( message );
                }
            }
        } );
    }
    /**
     * Asks for confirmation before leaving. The positive button finishes the activity without
     * setting a result. The negative button only closes the dialog, and because the dialog is
     * cancelable, the back key or a tap outside closes it too.
     */
    public void showCancelDialog( ) {
        LayoutInflater li = getLayoutInflater( );
        View dialogLayout = li.inflate(R.layout.cancel_adding_dialog, null);
        TextView positiveButton = (TextView) dialogLayout.findViewById(R.id.positive_button);
        TextView negativeButton = (TextView) dialogLayout.findViewById(R.id.negative_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogLayout);
        dialog.setCancelable(true);
        // Setting the window size after setContentView makes the sheet span the full screen width
        // while its height follows the content. showTimeoutDialog and uploadImages size their
        // dialogs the same way.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show( );
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish( );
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
     * Shown both when the timer fires and when the device is found offline. It is not cancelable,
     * so only its button closes it. That button also closes the upload dialog, if one exists, so
     * the screen can be used again for another send.
     */
    public void showTimeoutDialog( ) {
        LayoutInflater li = getLayoutInflater( );
        View dialogLayout = li.inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = (TextView) dialogLayout.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogLayout);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show( );
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if( uploadDialog != null )
                    uploadDialog.dismiss( );
            }
        });
    }
    /**
     * Runs in three stages. onPreExecute shows the non-cancelable progress dialog. doInBackground
     * decodes and re-saves each selected image off the main thread. onPostExecute then builds the
     * multipart request and starts both the upload and the timer. The progress dialog remains open
     * until a callback, the timeout dialog or finishing the screen removes it.
     */
    public void uploadImages( ) {
        LayoutInflater li = getLayoutInflater( );
        View dialogLayout = li.inflate(R.layout.advertising_upload_dialog, null);
        final ProgressBar progressBar = (ProgressBar)dialogLayout.findViewById(R.id.uploading);
        uploadDialog = new Dialog(this, R.style.MaterialDialogSheet);
        uploadDialog.setContentView(dialogLayout);
        uploadDialog.setCancelable(false);
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Temporary file names are batchId followed directly by the image's position in
        // selectedPaths, e.g. batchId + 2 + .jpg for the third image. The same formula is rebuilt
        // when saving, when attaching and when deleting, so all three places must stay in step. A
        // fresh UUID per send keeps one attempt's names apart from another's.
        final String batchId = UUID.randomUUID().toString();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground( Void... voids ) {
                for( int index = 0; index < selectedPaths.size( ); index ++ ) {
                    // A path that cannot be decoded as an image gives null and is skipped, so no
                    // file is written for that index.
                    if( BitmapFactory.decodeFile( selectedPaths.get( index ) ) == null )
                        continue;
                    int height = BitmapFactory.decodeFile( selectedPaths.get( index ) ).getHeight( );
                    int width = BitmapFactory.decodeFile( selectedPaths.get( index ) ).getWidth( );
                    // Only images above 786432 pixels are shrunk. For example, 4000 x 3000 =
                    // 12,000,000 takes this branch, while 1024 x 768 = 786432 exactly does not,
                    // since the test is strictly greater.
                    if( height * width > 786432 ) {
                        // Downscale to about 786432 pixels while keeping the aspect ratio
                        int maxSize = 786432;
                        int targetWidth = BitmapFactory.decodeFile( selectedPaths.get( index ) ).getWidth( );
                        int targetHeight = BitmapFactory.decodeFile( selectedPaths.get( index ) ).getHeight( );
                        float aspectRatio = (float)targetHeight / targetWidth;
                        // Solving width x height = maxSize with height = width x ratio gives width
                        // = sqrt(maxSize / ratio). For 4000 x 3000 the ratio is 0.75, so width =
                        // sqrt(786432 / 0.75) = sqrt(1048576) = 1024, and the next line gives
                        // height = 786432 / 1024 = 768. A portrait 3000 x 4000 gives 768 x 1024.
                        // Both int steps round down, so width x height never exceeds maxSize.
                        targetWidth = (int)Math.sqrt( maxSize / aspectRatio );
                        targetHeight = maxSize / targetWidth;
                        // extractThumbnail scales the decoded image to the target size and crops
                        // the centre when the proportions differ. Because the target keeps the
                        // source ratio, only the rounding of the int sizes can cause any crop.
                        Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile( selectedPaths.get( index ) ), targetWidth, targetHeight);
                        // Receives the source path and the name built from batchId and index.
                        // onPostExecute later attaches a file of exactly that name from
                        // AppConfig.TEMP_DIR_PATH.
                        ImageUtils.compressAndSave( getApplicationContext( ), bitmap, selectedPaths.get( index ), 50, "" + batchId + index + ".jpg" );
                    }
                    else {
                        // Images at or below the limit are passed at their own width and height,
                        // so they keep their size and are saved under the batch name just like the
                        // large ones.
                        Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile( selectedPaths.get( index ) ), width, height);
                        ImageUtils.compressAndSave( getApplicationContext( ), bitmap, selectedPaths.get( index ), 50, "" + batchId + index + ".jpg" );
                    }
                }
                return "";
            }
            @Override
            protected void onPostExecute( String result ) {
                // Switches the dialog's bar from the indeterminate style shown during compression
                // to a determinate bar, which onProgress then fills.
                progressBar.setIndeterminate( false );
                progressBar.setProgressDrawable(ContextCompat.getDrawable(OnlineShopMessageImageActivity.this, R.drawable.uploading_progress));
                // Reads 0 when no user id is stored. In that case the block below is skipped and
                // no request is sent.
                final int userId = userPreferences.getInt( "user_id", 0 );
                if( userId != 0 ) {
                    final RequestParams data = new RequestParams( );
                    data.put( "id", shopId );
                    data.put( "user_id", userId );
                    // The comment is trimmed, so text made only of spaces is sent as an empty
                    // string.
                    data.put( "comment", commentText.getText( ).toString( ).trim( ) );
                    try {
                        // Attaches each selected index as message_image0, message_image1 and so
                        // on, each pointing at the file written for that index in doInBackground.
                        for( int index = 0; index < selectedPaths.size(); index ++ )
                            data.put("message_image" + index , new File( AppConfig.TEMP_DIR_PATH, batchId + index  + ".jpg" ) );
                    }
                    catch( FileNotFoundException e ) {

                    }
                    // Connectivity is checked again here because compression can take a while
                    // after the send button's own check.
                    if( accountHelper.isConnected( ) ) {
                        // The upload address is stored in appPreferences under a key taken from a
                        // string resource. An empty string is used when the address was never
                        // stored.
                        String url = appPreferences.getString(getString(R.string.add_online_shop_comment_), "");
                        // Started just before the request, so the wait covers the whole upload and
                        // the server's answer.
                        startTimeout( );
                        NetworkRequests.putData( 500000, url, data, new JsonHttpResponseHandler( ) {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                responseReceived = true;
                                if (timedOut)
                                    return;
                                timerThread.interrupt();
                                timerRunning = false;
                                responseDone = true;
                                if (isFinishing())
                                    return;
                                try {
                                    JSONObject serverResponse = response.getJSONObject( 0 );
                                    // Only a first array element whose message is "success" closes
                                    // the screen. Any other message leaves it open with no
                                    // feedback; a JSON error closes the upload dialog with an error.
                                    if( serverResponse.getString( "message" ).equals( "success" ) ) {
                                        // Deletes the temporary files by the same batchId + index
                                        // names once the server has accepted them. A file that was
                                        // never written for a skipped index simply is not found.
                                        for( int index = 0; index < selectedPaths.size(); index ++ ) {
                                            File favoritePlaceFile = new File( AppConfig.TEMP_DIR_PATH, batchId + index + ".jpg" );
                                            favoritePlaceFile.delete( );
                                        }
                                        // The caller receives the server's comment and image
                                        // strings as extras named comment and image, together with
                                        // RESULT_OK.
                                        Intent intent = new Intent( );
                                        intent.putExtra( "comment", serverResponse.getString( "comment" ) );
                                        intent.putExtra( "image", serverResponse.getString( "image" ) );
                                        setResult( Activity.RESULT_OK, intent );
                                        finish( );
                                    }
                                } catch (JSONException e) {
                                    // A reply without the expected array element or fields closes
                                    // the progress dialog and shows the generic error, leaving the
                                    // screen open for another try.
                                    uploadDialog.dismiss( );
                                    Toast.makeText(OnlineShopMessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                responseDone = true;
                                timerThread.interrupt();
                                timerRunning = false;
                                uploadDialog.dismiss( );
                                Toast.makeText(OnlineShopMessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onProgress( long bytesWritten, long totalSize ) {
                                super.onProgress( bytesWritten, totalSize );
                                // Progress is kept in units of 1000 bytes so that the long sizes
                                // fit the int range the bar takes. For a 2,500,000-byte body, max
                                // becomes 2500; after 1,000,000 bytes the progress reads 1000,
                                // i.e. 40 percent.
                                progressBar.setMax( (int)( totalSize / 1000 ) );
                                progressBar.setProgress( (int)( bytesWritten / 1000 ) );
                            }
                        } );
                    }
                    else
                        showTimeoutDialog( );
                }
            }
            @Override
            protected void onPreExecute( ) {
                // Runs on the main thread before doInBackground starts, so the progress dialog is
                // already visible while the images are being compressed.
                uploadDialog.show( );
            }
        }.execute( null, null, null );
    }
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        if( requestCode == galleryRequestCode ) {
            if( resultCode == RESULT_OK ) {
                // selection_type decides whether the path extra holds one string or a list. The
                // large preview is updated only when type equals photo.
                String selectionType = data.getStringExtra("selection_type");
                final String type = data.getStringExtra("type");
                if( selectionType.equals( "unique_selection" ) ) {
                    final String path = data.getStringExtra("path");
                    if( type.equals( "photo" ) ) {
                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        Glide.with(this)
                                .asBitmap()
                                .load("file://" + path)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                        super.onLoadCleared(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, bitmap);
                                        imageLoading.setVisibility(View.GONE);
                                    }
                                });
                    }
                    // Each thumbnail is its own inflated item. Its listeners capture itemView and
                    // path, and they look up the item's current position at the moment of each
                    // tap, so they keep working after other items move.
                    final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    final View itemView = layoutInflater.inflate(R.layout.spot_selector_item, null);
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the thumbnail that is already selected does nothing.
                            // Otherwise the tapped item becomes selected, and its captured path is
                            // loaded into the preview.
                            if( selectedIndex == imagesLayout.indexOfChild( itemView ) )
                                return;
                            selectedIndex = imagesLayout.indexOfChild( itemView );
                            if( type.equals( "photo" ) ) {
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(OnlineShopMessageImageActivity.this)
                                        .asBitmap()
                                        .load("file://" + path)
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                                super.onLoadCleared(placeholder);
                                            }

                                            @Override
                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, bitmap);
                                                imageLoading.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        }
                    });
                    ImageButton button = itemView.findViewById(R.id.remove);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The child index equals the path's index in selectedPaths, so both
                            // are removed at the same position, and AppConfig.pendingCount is
                            // lowered by one for the freed slot.
                            int currentIndex = imagesLayout.indexOfChild(itemView);
                            selectedPaths.remove( currentIndex );
                            imagesLayout.removeView(itemView);
                            AppConfig.pendingCount --;
                            // When the selected item is removed, the selection moves to a
                            // neighbour. With A, B, C plus the trailing child, removing selected C
                            // at 2 leaves 3 children; 2 equals 3 - 1, so the selection moves back
                            // to B at 1. Removing selected B at 1 leaves selectedIndex at 1, which
                            // now holds C.
                            if( currentIndex == selectedIndex ) {
                                // A count of 1 means only the trailing child remains, so the
                                // gallery is opened through the add button to pick a new image.
                                // Cancelling there finishes the screen through onActivityResult.
                                if( imagesLayout.getChildCount( ) == 1 )
                                    addImageButton.performClick( );
                                else {
                                    if( currentIndex == imagesLayout.getChildCount( ) - 1 ) {
                                        selectedIndex = selectedIndex - 1;
                                        // For a non-photo item, selectedIndex is still moved, but
                                        // the preview is left as it was.
                                        if( !type.equals("photo"))
                                            return;
                                        photoLayout.setVisibility(View.VISIBLE);
                                        imageLoading.setVisibility(View.VISIBLE);
                                        Glide.with(OnlineShopMessageImageActivity.this)
                                                .asBitmap()
                                                .load("file://" + selectedPaths.get( selectedIndex ) )
                                                .into(new SimpleTarget<Bitmap>() {
                                                    @Override
                                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                                        super.onLoadCleared(placeholder);
                                                    }
                                                    @Override
                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                        ImageUtils.setScaledBitmap(photoView, bitmap);
                                                        imageLoading.setVisibility(View.GONE);
                                                    }
                                                });
                                    }
                                    else {
                                        if( !type.equals("photo"))
                                            return;
                                        photoLayout.setVisibility(View.VISIBLE);
                                        imageLoading.setVisibility(View.VISIBLE);
                                        Glide.with(OnlineShopMessageImageActivity.this)
                                                .asBitmap()
                                                .load("file://" + selectedPaths.get( selectedIndex ) )
                                                .into(new SimpleTarget<Bitmap>() {
                                                    @Override
                                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                                        super.onLoadCleared(placeholder);
                                                    }
                                                    @Override
                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                        ImageUtils.setScaledBitmap(photoView, bitmap);
                                                        imageLoading.setVisibility(View.GONE);
                                                    }
                                                });
                                    }
                                }
                            }
                            else {
                                // Removing an item before the selected one shifts the selected
                                // item down by one. For example, with C selected at 2, removing A
                                // at 0 sets selectedIndex to 1, which is still C. Removing an item
                                // after the selection needs no change.
                                if( currentIndex < selectedIndex )
                                    selectedIndex = selectedIndex - 1;
                            }
                        }
                    });
                    // Inserting at childCount - 1 keeps the trailing child last and puts the new
                    // item at the same position that selectedPaths.add gives its path, at the end
                    // of the item list.
                    imagesLayout.addView(itemView, imagesLayout.getChildCount() - 1);
                    selectedPaths.add(path);
                    // The newly added item becomes the selected one, matching the preview loaded
                    // above.
                    selectedIndex = imagesLayout.indexOfChild(itemView);
                    // Glide loads the same file straight into the thumbnail's own ImageView,
                    // without the scaling step used for the preview.
                    Glide.with(this)
                            .asBitmap()
                            .load("file://" + path )
                            .into(imageView);
                }
                else if( selectionType.equals( "multiple_selection" ) ) {
                    // Assumes a non-empty list, since the preview below reads its last element.
                    final ArrayList<String> paths = data.getStringArrayListExtra("path");
                    if( type.equals( "photo" ) ) {
                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        // Only the last picked image is previewed, because the loop below leaves
                        // selectedIndex on the last item it adds.
                        Glide.with(this)
                                .asBitmap()
                                .load("file://" + paths.get( paths.size( ) - 1 ) )
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                        super.onLoadCleared(placeholder);
                                    }
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, bitmap);
                                        imageLoading.setVisibility(View.GONE);
                                    }
                                });
                    }
                    // Each returned path gets its own item, built like the single-selection item
                    // but with a focus effect and an index-based click handler.
                    for( int index = 0; index < paths.size( ); index ++ ) {
                        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        final View itemView = layoutInflater.inflate(R.layout.spot_selector_item, null);
                        final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                        ImageButton button = itemView.findViewById(R.id.remove);
                        // A focused thumbnail is drawn 20 percent larger in both directions and
                        // returns to normal size when focus leaves it.
                        imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                imageView.setScaleX( b ? 1.2f : 1.0f );
                                imageView.setScaleY( b ? 1.2f : 1.0f );
                            }
                        });
                        // itemIndex freezes the loop counter for the click listener. A tap
                        // therefore loads paths.get(itemIndex) from this reply's own list, which
                        // does not change, instead of reading from selectedPaths, whose indices
                        // shift on removal.
                        final int itemIndex = index;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if( selectedIndex == imagesLayout.indexOfChild( itemView ) )
                                    return;
                                selectedIndex = imagesLayout.indexOfChild( itemView );
                                if( type.equals( "photo" ) ) {
                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.VISIBLE);
                                    Glide.with(OnlineShopMessageImageActivity.this)
                                            .asBitmap()
                                            .load("file://" + paths.get( itemIndex ) )
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                    super.onLoadCleared(placeholder);
                                                }

                                                @Override
                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                    ImageUtils.setScaledBitmap(photoView, bitmap);
                                                    imageLoading.setVisibility(View.GONE);
                                                }
                                            });
                                }
                            }
                        });
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Follows the same removal rules as the single-selection item:
                                // remove at the same index from both lists, lower pendingCount,
                                // then move or shift selectedIndex.
                                int currentIndex = imagesLayout.indexOfChild(itemView);
                                selectedPaths.remove( currentIndex );
                                imagesLayout.removeView(itemView);
                                AppConfig.pendingCount --;
                                if( currentIndex == selectedIndex ) {
                                    if( imagesLayout.getChildCount( ) == 1 )
                                        addImageButton.performClick( );
                                    else {
                                        if( currentIndex == imagesLayout.getChildCount( ) - 1 ) {
                                            selectedIndex = selectedIndex - 1;
                                            if( !type.equals("photo"))
                                                return;
                                            photoLayout.setVisibility(View.VISIBLE);
                                            imageLoading.setVisibility(View.VISIBLE);
                                            Glide.with(OnlineShopMessageImageActivity.this)
                                                    .asBitmap()
                                                    .load("file://" + selectedPaths.get( selectedIndex ) )
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                                            super.onLoadCleared(placeholder);
                                                        }
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                            ImageUtils.setScaledBitmap(photoView, bitmap);
                                                            imageLoading.setVisibility(View.GONE);
                                                        }
                                                    });
                                        }
                                        else {
                                            if( !type.equals("photo"))
                                                return;
                                            photoLayout.setVisibility(View.VISIBLE);
                                            imageLoading.setVisibility(View.VISIBLE);
                                            Glide.with(OnlineShopMessageImageActivity.this)
                                                    .asBitmap()
                                                    .load("file://" + selectedPaths.get( selectedIndex ) )
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                                            super.onLoadCleared(placeholder);
                                                        }
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                            ImageUtils.setScaledBitmap(photoView, bitmap);
                                                            imageLoading.setVisibility(View.GONE);
                                                        }
                                                    });
                                        }
                                    }
                                }
                                else {
                                    if( currentIndex < selectedIndex )
                                        selectedIndex = selectedIndex - 1;
                                }
                            }
                        });
                        imagesLayout.addView(itemView, imagesLayout.getChildCount() - 1);
                        selectedPaths.add(paths.get( index ) );
                        selectedIndex = imagesLayout.indexOfChild(itemView);
                        Glide.with(this)
                                .asBitmap()
                                .load("file://" + paths.get( index ) )
                                .into(imageView);
                    }
                }
            }
            else {
                // Cancelling the gallery with no thumbnails left closes the screen, e.g. after the
                // last image was removed and the add button reopened the gallery. With thumbnails
                // still present, cancelling changes nothing.
                if( imagesLayout.getChildCount( ) == 1 )
                    finish( );
            }
        }
    }
    @Override
    public void onBackPressed( ) {
        showCancelDialog( );
    }
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE );
        userPreferences = getSharedPreferences( "user_informations", Context.MODE_PRIVATE );
        locale = appPreferences.getString( "locale", "" );
        Configuration config = new Configuration( );
        // Only fr and en change the resource configuration. Any other stored value, including the
        // empty default, leaves the system language in place. This runs before setContentView, so
        // the inflated layout already uses the chosen strings.
        switch( locale ) {
            case "fr":
                config.locale =  Locale.FRENCH;
                getResources( ).updateConfiguration(config, null);
                break;
            case "en":
                config.locale =  Locale.ENGLISH;
                getResources( ).updateConfiguration(config, null);
                break;
        }
        setContentView( R.layout.activity_message_image );
        accountHelper = new NetworkChecker(this);
        apiClient = new NetworkRequests( );
        // Created here but not started, so timerThread is never null when onDestroy or a response
        // callback interrupts it. Interrupting a thread that was never started does not throw.
        createTimeoutThread( );
        Intent args = getIntent( );
        shopId = args.getIntExtra("id", 0 );
        photoLayout = (FrameLayout)findViewById(R.id.photo_layout);
        photoView = (ImageView)findViewById(R.id.photo);
        commentText = (EditText)findViewById(R.id.comment_text);
        backButton = (ImageButton)findViewById(R.id.back);
        sendButton = (ImageButton)findViewById(R.id.send);
        imageLoading = (ProgressBar) findViewById(R.id.image_loading);
        imagesLayout = (LinearLayout)findViewById(R.id.images);
        addImageButton = (ImageButton)findViewById(R.id.add_other_image);
        selectedPaths = new ArrayList<>();
        String selectionType = args.getStringExtra("selection_type");
        // An unknown selection_type value matches neither branch and adds no thumbnails, leaving
        // the strip with only its trailing child until the user adds one.
        if( selectionType.equals( "unique_selection" ) ) {
            final String mediaPath = args.getStringExtra("media_path");
            photoLayout.setVisibility(View.VISIBLE);
            imageLoading.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .asBitmap()
                    .load("file://" + mediaPath)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            super.onLoadCleared(placeholder);
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            ImageUtils.setScaledBitmap(photoView, bitmap);
                            imageLoading.setVisibility(View.GONE);
                        }
                    });
            final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View itemView = layoutInflater.inflate(R.layout.spot_selector_item, null);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
            ImageButton button = itemView.findViewById(R.id.remove);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In this branch a tap always refreshes the preview, because there is no
                    // photo-type check here.
                    if( selectedIndex == imagesLayout.indexOfChild( itemView ) )
                        return;
                    selectedIndex = imagesLayout.indexOfChild( itemView );
                    photoLayout.setVisibility(View.VISIBLE);
                    imageLoading.setVisibility(View.VISIBLE);
                    Glide.with(OnlineShopMessageImageActivity.this)
                            .asBitmap()
                            .load("file://" + mediaPath)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                    super.onLoadCleared(placeholder);
                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                    ImageUtils.setScaledBitmap(photoView, bitmap);
                                    imageLoading.setVisibility(View.GONE);
                                }
                            });
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Follows the same removal rules as the items added from the gallery: same
                    // index in both lists, pendingCount lowered, and selectedIndex moved or
                    // shifted.
                    int currentIndex = imagesLayout.indexOfChild(itemView);
                    selectedPaths.remove( currentIndex );
                    imagesLayout.removeView( itemView );
                    AppConfig.pendingCount --;
                    if( currentIndex == selectedIndex ) {
                        if( imagesLayout.getChildCount( ) == 1 )
                            addImageButton.performClick( );
                        else {
                            if( currentIndex == imagesLayout.getChildCount( ) - 1 ) {
                                selectedIndex = selectedIndex - 1;
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(OnlineShopMessageImageActivity.this)
                                        .asBitmap()
                                        .load("file://" + selectedPaths.get( selectedIndex ) )
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                                super.onLoadCleared(placeholder);
                                            }
                                            @Override
                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, bitmap);
                                                imageLoading.setVisibility(View.GONE);
                                            }
                                        });
                            }
                            else {
                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.VISIBLE);
                                Glide.with(OnlineShopMessageImageActivity.this)
                                        .asBitmap()
                                        .load("file://" + selectedPaths.get( selectedIndex ) )
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                                super.onLoadCleared(placeholder);
                                            }
                                            @Override
                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                ImageUtils.setScaledBitmap(photoView, bitmap);
                                                imageLoading.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        if( currentIndex < selectedIndex )
                            selectedIndex = selectedIndex - 1;
                    }
                }
            });
            // As in onActivityResult, the item goes before the trailing child and its path is
            // appended, so the first image sits at index 0 in both lists.
            imagesLayout.addView(itemView, imagesLayout.getChildCount() - 1);
            selectedPaths.add(mediaPath);
            selectedIndex = imagesLayout.indexOfChild(itemView);
            // Loads the same mediaPath into the preview a second time, because selectedIndex now
            // points at the path just added.
            Glide.with(this)
                    .asBitmap()
                    .load("file://" + selectedPaths.get( selectedIndex ) )
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            super.onLoadCleared(placeholder);
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            ImageUtils.setScaledBitmap(photoView, bitmap);
                            imageLoading.setVisibility(View.GONE);
                        }
                    });
            Glide.with(this)
                    .asBitmap()
                    .load("file://" + selectedPaths.get( selectedIndex ) )
                    .into(imageView);
        }
        else if( selectionType.equals( "multiple_selection" ) ) {
            // Assumes a non-empty list. The preview reads the last element, which is also the item
            // that stays selected after the loop.
            final ArrayList<String> mediasPaths = args.getStringArrayListExtra("media_path");
            photoLayout.setVisibility(View.VISIBLE);
            imageLoading.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .asBitmap()
                    .load("file://" + mediasPaths.get( mediasPaths.size( ) - 1 ) )
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            super.onLoadCleared(placeholder);
                        }
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            ImageUtils.setScaledBitmap(photoView, bitmap);
                            imageLoading.setVisibility(View.GONE);
                        }
                    });
            for( int index = 0; index < mediasPaths.size( ); index ++ ) {
                final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View itemView = layoutInflater.inflate(R.layout.spot_selector_item, null);
                final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                ImageButton button = itemView.findViewById(R.id.remove);
                imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        imageView.setScaleX( b ? 1.2f : 1.0f );
                        imageView.setScaleY( b ? 1.2f : 1.0f );
                    }
                });
                // Captures the loop index so that a later tap reads this intent's own list, which
                // does not shift when thumbnails are removed.
                final int itemIndex = index;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( selectedIndex == imagesLayout.indexOfChild( itemView ) )
                            return;
                        selectedIndex = imagesLayout.indexOfChild( itemView );
                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoading.setVisibility(View.VISIBLE);
                        Glide.with(OnlineShopMessageImageActivity.this)
                                .asBitmap()
                                .load("file://" + mediasPaths.get( itemIndex ) )
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                        super.onLoadCleared(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                        ImageUtils.setScaledBitmap(photoView, bitmap);
                                        imageLoading.setVisibility(View.GONE);
                                    }
                                });
                    }
                });
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int currentIndex = imagesLayout.indexOfChild(itemView);
                        selectedPaths.remove( currentIndex );
                        imagesLayout.removeView(itemView);
                        AppConfig.pendingCount --;
                        if( currentIndex == selectedIndex ) {
                            if( imagesLayout.getChildCount( ) == 1 )
                                addImageButton.performClick( );
                            else {
                                if( currentIndex == imagesLayout.getChildCount( ) - 1 ) {
                                    selectedIndex = selectedIndex - 1;
                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.VISIBLE);
                                    Glide.with(OnlineShopMessageImageActivity.this)
                                            .asBitmap()
                                            .load("file://" + selectedPaths.get( selectedIndex ) )
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                    super.onLoadCleared(placeholder);
                                                }
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                    ImageUtils.setScaledBitmap(photoView, bitmap);
                                                    imageLoading.setVisibility(View.GONE);
                                                }
                                            });
                                }
                                else {
                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.VISIBLE);
                                    Glide.with(OnlineShopMessageImageActivity.this)
                                            .asBitmap()
                                            .load("file://" + selectedPaths.get( selectedIndex ) )
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                    super.onLoadCleared(placeholder);
                                                }
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                    ImageUtils.setScaledBitmap(photoView, bitmap);
                                                    imageLoading.setVisibility(View.GONE);
                                                }
                                            });
                                }
                            }
                        }
                        else {
                            if( currentIndex < selectedIndex )
                                selectedIndex = selectedIndex - 1;
                        }
                    }
                });
                imagesLayout.addView(itemView, imagesLayout.getChildCount() - 1);
                selectedPaths.add(mediasPaths.get( index ) );
                selectedIndex = imagesLayout.indexOfChild(itemView);
                Glide.with(this)
                        .asBitmap()
                        .load("file://" + mediasPaths.get( index ) )
                        .into(imageView);
            }
        }
        // Opens GalleryActivity unless AppConfig.pendingCount has reached AppConfig.thumbnailSize.
        // In that case the limit message has its nb_item placeholder replaced by the limit, e.g. 5
        // when thumbnailSize is 5. Within this class, pendingCount is only read here and lowered
        // on removal.
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( AppConfig.pendingCount >= AppConfig.thumbnailSize ) {
                    Toast.makeText(OnlineShopMessageImageActivity.this, getString(R.string.limit_image_selction_reached).replace("nb_item", AppConfig.thumbnailSize + ""), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(OnlineShopMessageImageActivity.this, GalleryActivity.class);
                // The gallery receives the extra value spot_item, and its reply returns through
                // onActivityResult under galleryRequestCode.
                intent.putExtra("extra", "spot_item");
                startActivityForResult(intent, galleryRequestCode);
            }
        });

        // Leaves without the confirmation dialog that the system back key shows, and without
        // setting a result.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish( );
            }
        });
        // When offline at the moment of sending, the timeout dialog appears and nothing is
        // compressed or sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( accountHelper.isConnected( ) )
                    uploadImages( );
                else
                    showTimeoutDialog( );
            }
        });
    }
    @Override
    public void onDestroy( ) {
        timerThread.interrupt( );
        super.onDestroy( );
    }
    @Override
    public void onPause( ) {
        super.onPause( );
    }
}
