/*
 * Lets the user gather one or more photos or videos as advertising spots, give each its own text,
 * preview them and upload them together through NetworkRequests.putData. onCreate seeds the first
 * items from the starting intent, and onActivityResult appends more picked in GalleryActivity;
 * both keep four parallel lists and the item views in spotsLayout aligned by index, while
 * selectedIndex names the item shown in the preview and edited in the text field. The send button
 * runs compressAndUpload, which writes a jpg per item and a compressed copy of each video under
 * names built from sessionId and the item index, then calls uploadAdvert. uploadAdvert sends those
 * files with the texts and starts a timer thread that shows a timeout dialog unless a response
 * arrives first. A "success" response deletes this session's temporary files and finishes with
 * RESULT_OK.
 */
package belvitra.localizer.activities;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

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
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAdvertisingSpotActivity extends AppCompatActivity
{
    /**
     * Language code read from app_informations in onCreate; only "fr" and "en" change the resource
     * configuration, and any other value, including the empty default, leaves it as it is.
     */
    private String locale="";
    /**
     * app_informations: holds the locale and, keyed by the add_advertising_spot_ string resource,
     * the address uploadAdvert sends to. userPrefs holds user_id, and uploadAdvert sends nothing
     * while that is 0 or missing.
     */
    private SharedPreferences appPrefs;
    private SharedPreferences userPrefs;

    /**
     * Request code for the GalleryActivity picker that addSpotButton starts; onActivityResult acts
     * only on results that carry this code.
     */
    private final int selectRequestCode=113;
    /**
     * Parallel lists with one entry per spot: entry i of each belongs to the item view at child
     * index i of spotsLayout. Every add and remove in this class touches all four at the same
     * index, so their sizes stay equal; spotLabels only ever receives empty strings here.
     */
    private ArrayList<String> mediaTypes,mediaPaths,spotLabels,advertTexts;
    /**
     * The code treats spotsLayout as the item views followed by one trailing child, which is why
     * new items go in at getChildCount()-1 and a count of 1 means no item is left.
     * mediaCompressProgress is shown from the start of compression until an error or a response.
     */
    private LinearLayout spotsLayout,mediaCompressProgress;
    /**
     * Index of the item shown in the preview and edited through advertTextField, used for both the
     * lists and spotsLayout's children. Every handler updates it before calling setText, so the
     * TextWatcher writes into the right entry.
     */
    private int selectedIndex=0;
    private ImageButton backButton,sendButton,addSpotButton;
    private FrameLayout photoLayout;
    private ImageView photoView;
    private EditText advertTextField;
    private ProgressBar imageLoadingBar;
    private VideoView videoView;
    private TextView currentPositionText,totalDurationText;
    private SeekBar videoSeekBar;
    private ImageButton playPauseButton,fullScreenButton;
    private RelativeLayout videoLayout;
    private LinearLayout controlLayout;
    /**
     * Loaded in onCreate; its listener sets controlLayout to GONE when the animation ends, so
     * starting it is how scheduleHideControls hides the controls.
     */
    private Animation disappearAnimation=null;
    /**
     * autoHideThread keeps only the most recently started hide timer, and that is the one the
     * play/pause handler and compression code interrupt. progressThread polls playback every 20 ms
     * and is replaced each time a video is prepared.
     */
    private Thread autoHideThread,progressThread;
    /**
     * pausedPosition is where the play button resumes, in ms, and goes back to 0 when a video
     * completes. lastPosition is the position the tracker last showed; reading the same value
     * again while playing makes the buffer bar appear.
     */
    int pausedPosition,lastPosition=0;
    private ProgressBar videoBufferBar;
    /**
     * Random per activity instance and prefixed to every temporary file name, so compression
     * output and upload input agree; item 0 of this session becomes sessionId followed by 0.jpg.
     */
    final String sessionId=UUID.randomUUID().toString();
    /**
     * Kind of owner read from the intent, "place" or "online_shop"; adderId is the matching id and
     * stays 0 for any other kind. Both are put into every upload.
     */
    private String adder="";
    private int adderId=0;
    /**
     * Set to true as soon as any success response arrives, including one that comes after the
     * timer already fired.
     */
    private boolean  uploadSucceeded=false;

    public NetworkRequests uploader;
    private NetworkChecker connectionChecker;
    /**
     * Upload timer length in ms: createTimeoutThread runs 500000/20 = 25000 steps of 20 ms, about
     * 500 s, the same figure passed as the first argument of NetworkRequests.putData.
     */
    private int timeoutMillis=500000;
    /**
     * Set by timeoutHandler when the timer runs out; a success response arriving later then
     * returns early and leaves the temporary files and the activity as they are.
     */
    private boolean timedOut=false;
    /**
     * Only closed, when non-null, by the button of the dialog that showTimeoutDialog builds; that
     * method keeps its own dialog in a local variable of the same name.
     */
    private Dialog timeoutDialog=null;
    private Thread timeoutThread;
    /**
     * True from startTimeout until the timer fires or a response stops it; it keeps startTimeout
     * from launching a second timer thread while one is counting.
     */
    private boolean timerRunning=false;
    /**
     * Written on the main thread and read by the timer thread, hence volatile; once true the timer
     * thread stops sleeping and never posts the timeout message.
     */
    private volatile boolean cancelled=false;
    /**
     * Built with no Looper argument, so it binds to the thread that constructs the activity, the
     * main thread, and handleMessage may touch views. Any message it receives means the timer ran
     * out.
     */
    private Handler timeoutHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // timedOut is set before the dialog appears so that a late success response returns
            // without cleaning up or finishing.
            timedOut=true;
            timerRunning=false;
            showTimeoutDialog();
        }
    };

    /**
     * Starts a fresh timer unless one is already counting. A new Thread is built each time because
     * a Java thread can be started only once, and cancelled is cleared before start so the new
     * thread does not inherit the stop flag left by the previous response.
     */
    private void startTimeout()
    {
        if(!timerRunning)
        {
            createTimeoutThread();
            cancelled=false;
            timeoutThread.start();
            timerRunning=true;
            timedOut=false;
        }
    }

    /**
     * Hides controlLayout 3 s from now by starting disappearAnimation on the UI thread, and does
     * nothing when the controls are already hidden. Interrupting the thread during its sleep
     * cancels the hide, since the catch simply lets run() end.
     */
    public void scheduleHideControls()
    {
        if(controlLayout.getVisibility()==View.VISIBLE)
        {
            // A new thread per call; an earlier timer still sleeping keeps running and can start
            // the animation too, while the field then refers only to the new one.
            autoHideThread=new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(3000);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Started on the UI thread because view animations must begin
                                // there; the animation's end listener set in onCreate then sets
                                // the layout to GONE.
                                controlLayout.startAnimation(disappearAnimation);
                            }
                        });
                    }
                    catch(InterruptedException e){}
                }
            });
            autoHideThread.start();
        }
    }

    /**
     * Only builds the thread, startTimeout starts it. onCreate also calls this so the field holds
     * a thread from the start.
     */
    public void createTimeoutThread()
    {
        // Waits in 20 ms steps and reports a timeout unless the upload was answered first
        timeoutThread=new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // With the default timeoutMillis this is 25000 iterations. An interrupt only cuts
                // one 20 ms sleep short and the loop goes on; once cancelled is true the remaining
                // iterations skip their sleeps and finish at once.
                int factor=timeoutMillis/20;
                int countTo=factor;
                for(int i=0;i<countTo;i++)
                {
                    if(!cancelled)
                    {
                        try
                        {
                            Thread.sleep(20);
                        }
                        catch(InterruptedException ex){}
                    }
                }
                // Checked again after the loop so that a response arriving during the last steps
                // still suppresses the timeout.
                if(!cancelled)
                {
                    Message message = new Message();
                    // Posted to the main thread, where the handler sets timedOut and timerRunning
                    // and shows the dialog.
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Writes every item's jpg on a background thread, then in onPostExecute starts video
     * compression and, once nothing is pending, the upload. The progress view goes up first in
     * onPreExecute and stays until an error, a response or finish.
     */
    public void compressAndUpload()
    {
        AsyncTask<Void,Void,String> putData=new AsyncTask<Void,Void,String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                // Never changed, and onPostExecute does not use the value it receives.
                String status = "";
                // Items are handled by their type string; an entry that is neither "photo" nor
                // "video" gets no file here.
                for(int i=0;i< mediaTypes.size(); i++)
                {
                    if(mediaTypes.get(i).equals("photo"))
                    {
                        Bitmap image= null;
                        // Height and width are each read from a full decode of the source file.
                        int height = BitmapFactory.decodeFile(mediaPaths.get(i)).getHeight();
                        int width = BitmapFactory.decodeFile(mediaPaths.get(i)).getWidth();
                        // Photos with more than 786432 pixels are scaled down; smaller ones are
                        // re-encoded at their own size.
                        if((height*width)>786432)
                        {
                            // Shrink to about 786432 pixels while keeping the aspect ratio
                            float fractionYbyX = (float)BitmapFactory.decodeFile(mediaPaths.get(i)).getHeight()/BitmapFactory.decodeFile(mediaPaths.get(i)).getWidth();
                            // Worked example for a 4000x3000 photo: fractionYbyX = 0.75, calcRatio
                            // = 786432/0.75 = 1048576, x = sqrt(1048576) = 1024 and y =
                            // 786432/1024 = 768, so the output is 1024x768 with the same 4:3
                            // shape.
                            float calcRatio = 786432.0f/fractionYbyX;
                            int x = (int)Math.sqrt(calcRatio);
                            int y = 786432/x;
                            // extractThumbnail scales and centre-crops the decoded bitmap to x by
                            // y; because x:y follows the source ratio, little or nothing is
                            // cropped.
                            image = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mediaPaths.get(i)),x,y);
                            // The name sessionId+i+".jpg" is the file uploadAdvert later sends as
                            // main_media for a photo and deletes after a success response.
                            ImageUtils.compressAndSave(getApplicationContext(),image,mediaPaths.get(i),50,sessionId+i+".jpg");
                        }
                        else
                        {
                            // Same size in and out, so the bitmap keeps its dimensions before
                            // being saved under the session name.
                            image = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mediaPaths.get(i)),width,height);
                            ImageUtils.compressAndSave(getApplicationContext(),image,mediaPaths.get(i),50,sessionId+i+".jpg");
                        }
                    }
                    else if(mediaTypes.get(i).equals("video"))
                    {
                        // A frame of the video serves as its thumbnail and is saved as
                        // sessionId+i+".jpg", the file uploadAdvert sends as video_thumbnail.
                        Bitmap image= ThumbnailUtils.createVideoThumbnail(mediaPaths.get(i),MediaStore.Video.Thumbnails.MINI_KIND);
                        ImageUtils.compressAndSave(getApplicationContext(),image,mediaPaths.get(i),100,sessionId+i+".jpg");

                        // Pausing is posted to the UI thread because the VideoView must not be
                        // touched from this background thread; a "pause" description means the
                        // video is currently playing.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(playPauseButton.getContentDescription().equals("pause"))
                                {
                                    videoView.pause();
                                    playPauseButton.setContentDescription("play");
                                    playPauseButton.setImageResource(R.mipmap.media_play);
                                    // Cancels the pending auto-hide so the controls stay visible
                                    // while paused.
                                    autoHideThread.interrupt();
                                }
                            }
                        });
                    }
                }
                return status;
            }

            @Override
            protected void onPostExecute(String status)
            {
                // The upload starts once every video is done. Without videos it starts right here
                // in the loop at the last index; otherwise the last video to finish starts it in
                // callback c. With no items the loops do nothing, and uploadAdvert is never called.
                int videoCount=0;
                for(String type : mediaTypes)
                {
                    if(type.equals("video"))
                    {
                        videoCount++;
                    }
                }
                // Starts at the number of videos and counts down as compressions finish;
                // decrementAndGet lets exactly one callback see zero and start the upload.
                final AtomicInteger remainingVideos=new AtomicInteger(videoCount);
                for(int index=0;index< mediaTypes.size(); index++)
                {
                    if(mediaTypes.get(index).equals("video"))
                    {
                        // Copied into a final local so the callback knows which item's file it
                        // just produced.
                        final int finalIndex = index;
                        // The output name is sessionId, the item's index, a dot and the extension.
                        // uploadAdvert sends a file of that same name as main_media for videos.
                        com.abedelazizshe.lightcompressorlibrary.VideoCompressor.start(AddAdvertisingSpotActivity.this, new ArrayList<>(Arrays.asList(ImageUtils.getVideoUri(AddAdvertisingSpotActivity.this,new File(mediaPaths.get(index))))),
                                new com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration(sessionId+index+"."+ImageUtils.getFileExtension(mediaPaths.get(index)),"",true),
                                new com.abedelazizshe.lightcompressorlibrary.config.Configuration(),
                                new com.abedelazizshe.lightcompressorlibrary.CompressionListener()
                        {
                            // Does nothing, so a cancelled compression never counts down and the
                            // upload does not start from it.
                            @Override
                            public void onCancelled(int i) {

                            }
                            @Override
                            public void onProgress(int i, float v)
                            {
                                // Only logs; the runnable it posts to the UI thread is empty.
                                Log.e("FFmpeg onprogress? ","progress");
                                AddAdvertisingSpotActivity.this.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {

                                    }
                                });
                            }

                            @Override
                            public void onSuccess(int i, long l, String s)
                            {
                                Log.e("FFmpeg onSuccess? ",s);
                                // In onSuccess, the file at path s goes to ImageUtils.copyFile with
                                // sessionId+finalIndex, then deleted. Only the callback of the last
                                // video to finish starts the upload.
                                ImageUtils.copyFile(s,sessionId+finalIndex);
                                File videoFile = new File(s);
                                videoFile.delete();
                                if(remainingVideos.decrementAndGet()==0)
                                {
                                    uploadAdvert();
                                }
                            }
                            @Override
                            public void onStart(int i)
                            {
                                Log.e("FFmpeg onSttttt? ","sttttt");
                            }
                            @Override
                            public void onFailure(int i, String s)
                            {
                                // A failed video hides the progress view and shows an error toast,
                                // but remainingVideos is not counted down, so no upload follows
                                // from this compression run.
                                Log.e("FFmpeg onflll? ",s);
                                AddAdvertisingSpotActivity.this.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mediaCompressProgress.setVisibility(View.GONE);
                                        Toast.makeText(AddAdvertisingSpotActivity.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                    else
                    {
                        if(index== mediaTypes.size()-1 && remainingVideos.get()==0)
                        {
                            uploadAdvert();
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute()
            {
                // Runs on the UI thread before doInBackground, so the progress view is up before
                // any file work starts.
                mediaCompressProgress.setVisibility(View.VISIBLE);
            }
        };
        // No inputs; doInBackground runs off the main thread, while onPreExecute and onPostExecute
        // run on it.
        putData.execute(null,null,null);
    }

    /**
     * Asks before leaving: the positive button closes the dialog and finishes the activity, the
     * negative one only closes it, and setCancelable(true) lets back or an outside tap close it as
     * well.
     */
    public void showCancelDialog()
    {
        View report_element=getLayoutInflater().inflate(R.layout.cancel_adding_dialog,null,false);
        TextView positiveButton=report_element.findViewById(R.id.positive_button),negativeButton=report_element.findViewById(R.id.negative_button);
        final Dialog cancelAddingDialog=new Dialog(AddAdvertisingSpotActivity.this,R.style.MaterialDialogSheet);
        cancelAddingDialog.setContentView(report_element);
        cancelAddingDialog.setCancelable(true);
        // The window is sized to full width and the height of its content, shown with the
        // MaterialDialogSheet style.
        cancelAddingDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        cancelAddingDialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                cancelAddingDialog.dismiss();
                AddAdvertisingSpotActivity.this.finish();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                cancelAddingDialog.dismiss();
            }
        });
    }

    /**
     * Not cancelable, so only its single button closes it; shown when the timer runs out and when
     * no connection is found before sending.
     */
    public  void showTimeoutDialog()
    {
        View report_element=getLayoutInflater().inflate(R.layout.timeout_dialog,null,false);
        TextView positiveButton=report_element.findViewById(R.id.positive_button);
        final Dialog timeoutDialog=new Dialog(AddAdvertisingSpotActivity.this,R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(report_element);
        timeoutDialog.setCancelable(false);
        timeoutDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        timeoutDialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The local dialog shadows the timeoutDialog field; the button closes both, the
                // field only when it is set.
                timeoutDialog.dismiss();
                if(AddAdvertisingSpotActivity.this.timeoutDialog!=null)
                {
                    AddAdvertisingSpotActivity.this.timeoutDialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds the request from the four lists and the temporary files and sends it to the stored
     * address through NetworkRequests.putData. It is reached from onPostExecute or from the last
     * video callback, once the compression steps have run.
     */
    public void uploadAdvert()
    {
        // Without a stored user id, 0 by default, nothing is built or sent and the progress view
        // stays.
        int userId=userPrefs.getInt("user_id",0);

        if(userId!=0)
        {
            RequestParams params=new RequestParams();

            // The same id_of_place_adder key carries adderId for both place and online_shop
            // owners.
            params.put("adder",adder);
            params.put("id_of_place_adder",adderId);

            try
            {
                // A missing file throws out of this loop, so later items are left out of params.
                // The request is then not sent and an error is shown.
                for(int i=0;i< mediaTypes.size(); i++)
                {
                    // Keys carry the item index as suffix, e.g. media_type0 and advert_text0 for
                    // the first item, media_type1 for the second; the text is whatever was typed
                    // for that item.
                    params.put("media_type"+i, mediaTypes.get(i));
                    params.put("advert_text"+i, advertTexts.get(i));
                    if(mediaTypes.get(i).equals("photo"))
                    {
                        params.put("main_media" + i, new File(AppConfig.TEMP_DIR_PATH, sessionId + i + ".jpg"));
                    }
                    else if(mediaTypes.get(i).equals("video"))
                    {
                        // Videos send the jpg as video_thumbnail and the converted file, named
                        // with sessionId, the index and the source extension, as main_media.
                        params.put("video_thumbnail" + i, new File(AppConfig.TEMP_DIR_PATH, sessionId + i + ".jpg"));
                        params.put("main_media"+i,new File(AppConfig.TEMP_DIR_PATH, sessionId + i + "." + ImageUtils.getFileExtension(mediaPaths.get(i))));
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                mediaCompressProgress.setVisibility(View.GONE);
                Toast.makeText(AddAdvertisingSpotActivity.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
                return;
            }

            // Checked again because the connection may have dropped during compression; offline,
            // the timeout dialog appears and the progress view stays.
            if(connectionChecker.isConnected())
            {
                // The address is read from app_informations under the add_advertising_spot_ string
                // as key, with an empty string when none is stored.
                String address = appPrefs.getString(getString(R.string.add_advertising_spot_),"");
                // The timer starts right before the request so it measures only the wait for the
                // response.
                startTimeout();
                NetworkRequests.putData(500000, address, params, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, String s, Throwable throwable)
                    {
                        // This callback stops the timer, hides the progress and shows a toast.
                        cancelled=true;
                        // The interrupt cuts the current 20 ms sleep short; with cancelled already
                        // true the timer thread then runs out without posting.
                        timeoutThread.interrupt();
                        timerRunning=false;
                        mediaCompressProgress.setVisibility(View.GONE);
                        Toast.makeText(AddAdvertisingSpotActivity.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        // Error responses that carry a JSON body are routed to the same handling
                        // as plain failures.
                        onFailure(i,headers,(String)null,throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray)
                    {

                        uploadSucceeded=true;
                        // If the timeout already fired its dialog is showing and nothing more
                        // happens: the temporary files stay and the activity stays open.
                        if(timedOut)
                        {
                            return;
                        }

                        // Stops the timer so it cannot show the timeout dialog for a request that
                        // was answered.
                        timeoutThread.interrupt();
                        timerRunning=false;
                        cancelled=true;
                        // No UI work and no cleanup when the activity is already closing.
                        if (isFinishing())
                        {
                            return;
                        }
                        try
                        {
                            // The body is read as an array whose first object has a message field;
                            // an empty array or a missing field throws JSONException, which is
                            // ignored, and the progress view stays up.
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String result= jsonObject.getString("message");
                            // Any message other than "success" leaves everything as it is: no
                            // cleanup and no result.
                            if(result.equals("success"))
                            {
                                // Deletes only this session's files: the jpg of a photo, or for a
                                // video both its thumbnail jpg and its compressed copy; other
                                // types are skipped by continue.
                                for(int i=0;i< mediaTypes.size(); i++)
                                {
                                    File f=null;
                                    if(mediaTypes.get(i).equals("photo"))
                                    {
                                        f = new File(AppConfig.TEMP_DIR_PATH,sessionId+i+".jpg");
                                    }
                                    else if(mediaTypes.get(i).equals("video"))
                                    {
                                        File thumb = new File(AppConfig.TEMP_DIR_PATH,sessionId+i+".jpg");
                                        thumb.delete();
                                        f = new File(AppConfig.TEMP_DIR_PATH,sessionId+i+"."+ImageUtils.getFileExtension(mediaPaths.get(i)));
                                    }
                                    else {
                                        continue;
                                    }
                                    f.delete();
                                }
                                // RESULT_OK tells the activity that started this one that the
                                // spots were added, and finish closes this screen.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                        catch (JSONException e){
                        }
                    }

                    @Override
                    public void onProgress(long l, long l2)
                    {
                        super.onProgress(l, l2);
                    }
                });
            }
            else {
                showTimeoutDialog();
            }
        }
    }

    /**
     * Handles GalleryActivity results for selectRequestCode. On RESULT_OK it appends the picked
     * item or items after the existing ones, selects the last, and shows it; on any other result
     * it finishes only if no item exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==selectRequestCode)
        {
            if(resultCode==RESULT_OK)
            {
                // selection_type decides whether the path extra holds one string or a string list;
                // the single type value applies to every path in the result.
                String selectionType=data.getStringExtra("selection_type");
                final String mediaType=data.getStringExtra("type");
                if(selectionType.equals("unique_selection"))
                {
                    final String mediaPath = data.getStringExtra("path");
                    if(mediaType.equals("photo"))
                    {
                        // The video views are hidden and playback suspended before the photo
                        // preview is shown.
                        videoLayout.setVisibility(View.GONE);
                        controlLayout.setVisibility(View.GONE);
                        videoBufferBar.setVisibility(View.GONE);

                        if(videoView.isPlaying())
                        {
                            videoView.suspend();
                        }

                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoadingBar.setVisibility(View.VISIBLE);
                        // Loads off the main thread; the loading bar stays up until
                        // onResourceReady hides it, and a failed load leaves it visible.
                        Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPath).into(new SimpleTarget<Bitmap>()
                        {
                            @Override
                            public void onLoadFailed(@Nullable Drawable drawable) {
                                super.onLoadFailed(drawable);
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                            {
                                ImageUtils.setScaledBitmap(photoView,bitmap);
                                imageLoadingBar.setVisibility(View.GONE);
                            }
                        });
                    } else if(mediaType.equals("video")) {

                        photoLayout.setVisibility(View.GONE);
                        imageLoadingBar.setVisibility(View.GONE);
                        videoLayout.setVisibility(View.VISIBLE);
                        controlLayout.setVisibility(View.VISIBLE);

                        // Setting the URI prepares the video; the listeners from onCreate then
                        // start playback and hide the buffer bar once the video size is known.
                        videoView.setVideoURI(Uri.parse(mediaPath));
                        videoBufferBar.setVisibility(View.VISIBLE);
                    }

                    LayoutInflater inflater=(LayoutInflater)AddAdvertisingSpotActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Each item view comes from spot_selector_item and has an image that selects
                    // the item and a remove button.
                    final View itemView=inflater.inflate(R.layout.spot_selector_item,null);
                    final ImageView imageView=itemView.findViewById(R.id.image);
                    imageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Tapping the already selected item does nothing. Positions are looked
                            // up from the view on every tap, because removals of earlier items
                            // shift them.
                            if(AddAdvertisingSpotActivity.this.selectedIndex ==spotsLayout.indexOfChild(itemView))
                            {
                                return;
                            }
                            AddAdvertisingSpotActivity.this.selectedIndex =spotsLayout.indexOfChild(itemView);

                            // selectedIndex is set before setText, so the TextWatcher that fires
                            // on setText writes the item's own text back to its own entry instead
                            // of over the previous item's.
                            advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                            // The hint numbers items from 1: selectedIndex 2 shows the
                            // add_text_to_spot text followed by " 3".
                            advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                            advertTextField.setSelection(advertTextField.getText().length());

                            // mediaType is the type this item was picked with, captured when its
                            // view was built.
                            if(mediaType.equals("photo"))
                            {
                                videoLayout.setVisibility(View.GONE);
                                controlLayout.setVisibility(View.GONE);
                                videoBufferBar.setVisibility(View.GONE);

                                if(videoView.isPlaying())
                                {
                                    videoView.suspend();
                                }

                                photoLayout.setVisibility(View.VISIBLE);
                                imageLoadingBar.setVisibility(View.VISIBLE);
                                Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPath).into(new SimpleTarget<Bitmap>()
                                {
                                    @Override
                                    public void onLoadFailed(@Nullable Drawable drawable) {
                                        super.onLoadFailed(drawable);
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                    {
                                        ImageUtils.setScaledBitmap(photoView,bitmap);
                                        imageLoadingBar.setVisibility(View.GONE);
                                    }
                                });
                            } else if(mediaType.equals("video")) {

                                photoLayout.setVisibility(View.GONE);
                                imageLoadingBar.setVisibility(View.GONE);
                                videoLayout.setVisibility(View.VISIBLE);
                                controlLayout.setVisibility(View.VISIBLE);

                                videoView.setVideoURI(Uri.parse(mediaPath));
                                videoBufferBar.setVisibility(View.VISIBLE);
                            }

                        }
                    });

                    ImageButton removeButton=itemView.findViewById(R.id.remove);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // The four lists and the view are removed at the same index, keeping
                            // them aligned; AppConfig.pendingCount drops by one, freeing room
                            // under the thumbnailSize limit that addSpotButton checks.
                            int index=spotsLayout.indexOfChild(itemView);
                            mediaTypes.remove(index);
                            mediaPaths.remove(index);
                            spotLabels.remove(index);
                            advertTexts.remove(index);
                            spotsLayout.removeView(itemView);
                            AppConfig.pendingCount--;
                            // Removing the selected item needs a new selection; removing any other
                            // item is handled in the else branch.
                            if(index== AddAdvertisingSpotActivity.this.selectedIndex)
                            {
                                // One child left means only the trailing child remains, so no item
                                // exists and the add button is clicked to pick a new one.
                                if(spotsLayout.getChildCount()==1)
                                {
                                    addSpotButton.performClick();
                                }
                                else {
                                    // After removal the item count is getChildCount()-1, so index
                                    // equals it only when the removed item was last. With 3 items
                                    // and item 2 selected and removed, 3 children remain; 2 ==
                                    // 3-1, so the selection moves to 1.
                                    if(index==spotsLayout.getChildCount()-1)
                                    {
                                        AddAdvertisingSpotActivity.this.selectedIndex--;

                                        advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                                        advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                                        advertTextField.setSelection(advertTextField.getText().length());

                                        if(mediaType.equals("photo"))
                                        {
                                            videoLayout.setVisibility(View.GONE);
                                            controlLayout.setVisibility(View.GONE);
                                            videoBufferBar.setVisibility(View.GONE);

                                            if(videoView.isPlaying())
                                            {
                                                videoView.suspend();
                                            }

                                            photoLayout.setVisibility(View.VISIBLE);
                                            imageLoadingBar.setVisibility(View.VISIBLE);
                                            Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)).into(new SimpleTarget<Bitmap>()
                                            {
                                                @Override
                                                public void onLoadFailed(@Nullable Drawable drawable) {
                                                    super.onLoadFailed(drawable);
                                                }

                                                @Override
                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                {
                                                    ImageUtils.setScaledBitmap(photoView,bitmap);
                                                    imageLoadingBar.setVisibility(View.GONE);
                                                }
                                            });
                                        } else if(mediaType.equals("video")) {

                                            photoLayout.setVisibility(View.GONE);
                                            imageLoadingBar.setVisibility(View.GONE);
                                            videoLayout.setVisibility(View.VISIBLE);
                                            controlLayout.setVisibility(View.VISIBLE);

                                            videoView.setVideoURI(Uri.parse(mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)));
                                            videoBufferBar.setVisibility(View.VISIBLE);
                                        }

                                    } else {
                                        // The item after the removed one has moved into its index,
                                        // so selectedIndex now points at that item and only the
                                        // preview is reloaded.
                                        if(mediaType.equals("photo"))
                                        {
                                            videoLayout.setVisibility(View.GONE);
                                            controlLayout.setVisibility(View.GONE);
                                            videoBufferBar.setVisibility(View.GONE);

                                            if(videoView.isPlaying())
                                            {
                                                videoView.suspend();
                                            }

                                            photoLayout.setVisibility(View.VISIBLE);
                                            imageLoadingBar.setVisibility(View.VISIBLE);
                                            Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)).into(new SimpleTarget<Bitmap>()
                                            {
                                                @Override
                                                public void onLoadFailed(@Nullable Drawable drawable) {
                                                    super.onLoadFailed(drawable);
                                                }

                                                @Override
                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                {
                                                    ImageUtils.setScaledBitmap(photoView,bitmap);
                                                    imageLoadingBar.setVisibility(View.GONE);
                                                }
                                            });
                                        } else if(mediaType.equals("video")) {

                                            photoLayout.setVisibility(View.GONE);
                                            imageLoadingBar.setVisibility(View.GONE);
                                            videoLayout.setVisibility(View.VISIBLE);
                                            controlLayout.setVisibility(View.VISIBLE);

                                            videoView.setVideoURI(Uri.parse(mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)));
                                            videoBufferBar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                            else {
                                // Removing an item before the selection shifts the selected item
                                // down by one: selected 3 and removing 1 makes it 2. Removing an
                                // item after it changes nothing.
                                if(index< AddAdvertisingSpotActivity.this.selectedIndex)
                                {
                                    AddAdvertisingSpotActivity.this.selectedIndex--;

                                    advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                                    advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                                    advertTextField.setSelection(advertTextField.getText().length());
                                }
                            }
                        }
                    });


                    // Inserts before the trailing child, so the new item's child index equals the
                    // list index it receives just below.
                    spotsLayout.addView(itemView, spotsLayout.getChildCount()-1);

                    // Appended in the same order as the view, keeping entry i aligned with child
                    // i.
                    mediaTypes.add(mediaType);
                    mediaPaths.add(mediaPath);
                    spotLabels.add("");
                    advertTexts.add("");

                    // The new item becomes the selection; its text is empty, so the field shows
                    // only the numbered hint.
                    selectedIndex =spotsLayout.indexOfChild(itemView);

                    advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                    advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                    advertTextField.setSelection(advertTextField.getText().length());

                    // Thumbnail loaded into the item's own image view in the strip.
                    Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+ mediaPath).into(imageView);
                }
                else if(selectionType.equals("multiple_selection")) {
                    // For multiple_selection the path extra is a list, and every entry shares the
                    // type read above.
                    ArrayList<String> currentExtraS=data.getStringArrayListExtra("path");

                    if(mediaType.equals("photo"))
                    {
                        videoLayout.setVisibility(View.GONE);
                        controlLayout.setVisibility(View.GONE);
                        videoBufferBar.setVisibility(View.GONE);

                        if(videoView.isPlaying())
                        {
                            videoView.suspend();
                        }

                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoadingBar.setVisibility(View.VISIBLE);
                        // The preview shows the last path, the item that ends up selected after
                        // the loop below.
                        Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+currentExtraS.get(currentExtraS.size()-1)).into(new SimpleTarget<Bitmap>()
                        {
                            @Override
                            public void onLoadFailed(@Nullable Drawable drawable) {
                                super.onLoadFailed(drawable);
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                            {
                                ImageUtils.setScaledBitmap(photoView,bitmap);
                                imageLoadingBar.setVisibility(View.GONE);
                            }
                        });
                    } else if(mediaType.equals("video")) {

                        photoLayout.setVisibility(View.GONE);
                        imageLoadingBar.setVisibility(View.GONE);
                        videoLayout.setVisibility(View.VISIBLE);
                        controlLayout.setVisibility(View.VISIBLE);

                        videoView.setVideoURI(Uri.parse(currentExtraS.get(currentExtraS.size()-1)));
                        videoBufferBar.setVisibility(View.VISIBLE);
                    }

                    // One item view per picked path, appended in list order.
                    for(int i=0;i<currentExtraS.size();i++)
                    {
                        LayoutInflater inflater=(LayoutInflater)AddAdvertisingSpotActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View itemView=inflater.inflate(R.layout.spot_selector_item,null);
                        final ImageView imageView=itemView.findViewById(R.id.image);

                        // A focused thumbnail grows to 1.2 times its size and returns to 1.0 when
                        // focus leaves.
                        imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean focused)
                            {
                                imageView.setScaleX(focused ? 1.2f : 1.0f);
                                imageView.setScaleY(focused ? 1.2f : 1.0f);
                            }
                        });

                        // finalI keeps this entry's position in the picked list for the click
                        // listener; it is not the item's index in spotsLayout, which removals can
                        // change.
                        final int finalI = i;
                        imageView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Same selection steps as for a single pick, but the preview path
                                // comes from currentExtraS at finalI rather than from mediaPaths.
                                if(AddAdvertisingSpotActivity.this.selectedIndex ==spotsLayout.indexOfChild(itemView))
                                {
                                    return;
                                }
                                AddAdvertisingSpotActivity.this.selectedIndex =spotsLayout.indexOfChild(itemView);

                                advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                                advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                                advertTextField.setSelection(advertTextField.getText().length());

                                if(mediaType.equals("photo"))
                                {
                                    videoLayout.setVisibility(View.GONE);
                                    controlLayout.setVisibility(View.GONE);
                                    videoBufferBar.setVisibility(View.GONE);

                                    if(videoView.isPlaying())
                                    {
                                        videoView.suspend();
                                    }

                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoadingBar.setVisibility(View.VISIBLE);
                                    Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+currentExtraS.get(finalI)).into(new SimpleTarget<Bitmap>()
                                    {
                                        @Override
                                        public void onLoadFailed(@Nullable Drawable drawable) {
                                            super.onLoadFailed(drawable);
                                        }

                                        @Override
                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                        {
                                            ImageUtils.setScaledBitmap(photoView,bitmap);
                                            imageLoadingBar.setVisibility(View.GONE);
                                        }
                                    });
                                } else if(mediaType.equals("video")) {

                                    photoLayout.setVisibility(View.GONE);
                                    imageLoadingBar.setVisibility(View.GONE);
                                    videoLayout.setVisibility(View.VISIBLE);
                                    controlLayout.setVisibility(View.VISIBLE);

                                    videoView.setVideoURI(Uri.parse(currentExtraS.get(finalI)));
                                    videoBufferBar.setVisibility(View.VISIBLE);
                                }

                            }
                        });

                        ImageButton removeButton=itemView.findViewById(R.id.remove);
                        removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view)
                            {
                                // Removal keeps the lists and views aligned exactly as for single
                                // picks, and lowers AppConfig.pendingCount by one.
                                int index=spotsLayout.indexOfChild(itemView);
                                mediaTypes.remove(index);
                                mediaPaths.remove(index);
                                spotLabels.remove(index);
                                advertTexts.remove(index);
                                spotsLayout.removeView(itemView);
                                AppConfig.pendingCount--;
                                if(index== AddAdvertisingSpotActivity.this.selectedIndex)
                                {
                                    // No item left: the add button is clicked to pick again, which
                                    // also respects the thumbnailSize limit.
                                    if(spotsLayout.getChildCount()==1)
                                    {
                                        addSpotButton.performClick();
                                    }
                                    else {
                                        // Example: 5 items with item 4 selected and removed leave
                                        // 5 children (4 items plus the trailing one); 4 == 5-1, so
                                        // the selection becomes 3.
                                        if(index==spotsLayout.getChildCount()-1)
                                        {
                                            AddAdvertisingSpotActivity.this.selectedIndex--;

                                            advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                                            advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                                            advertTextField.setSelection(advertTextField.getText().length());

                                            if(mediaType.equals("photo"))
                                            {
                                                videoLayout.setVisibility(View.GONE);
                                                controlLayout.setVisibility(View.GONE);
                                                videoBufferBar.setVisibility(View.GONE);

                                                if(videoView.isPlaying())
                                                {
                                                    videoView.suspend();
                                                }

                                                photoLayout.setVisibility(View.VISIBLE);
                                                imageLoadingBar.setVisibility(View.VISIBLE);
                                                Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)).into(new SimpleTarget<Bitmap>()
                                                {
                                                    @Override
                                                    public void onLoadFailed(@Nullable Drawable drawable) {
                                                        super.onLoadFailed(drawable);
                                                    }

                                                    @Override
                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                    {
                                                        ImageUtils.setScaledBitmap(photoView,bitmap);
                                                        imageLoadingBar.setVisibility(View.GONE);
                                                    }
                                                });
                                            } else if(mediaType.equals("video")) {

                                                photoLayout.setVisibility(View.GONE);
                                                imageLoadingBar.setVisibility(View.GONE);
                                                videoLayout.setVisibility(View.VISIBLE);
                                                controlLayout.setVisibility(View.VISIBLE);

                                                videoView.setVideoURI(Uri.parse(mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)));
                                                videoBufferBar.setVisibility(View.VISIBLE);
                                            }

                                        } else {
                                            // The removed item was not last, so the following item
                                            // now sits at selectedIndex and its file is shown.
                                            if(mediaType.equals("photo"))
                                            {
                                                videoLayout.setVisibility(View.GONE);
                                                controlLayout.setVisibility(View.GONE);
                                                videoBufferBar.setVisibility(View.GONE);

                                                if(videoView.isPlaying())
                                                {
                                                    videoView.suspend();
                                                }

                                                photoLayout.setVisibility(View.VISIBLE);
                                                imageLoadingBar.setVisibility(View.VISIBLE);
                                                Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)).into(new SimpleTarget<Bitmap>()
                                                {
                                                    @Override
                                                    public void onLoadFailed(@Nullable Drawable drawable) {
                                                        super.onLoadFailed(drawable);
                                                    }

                                                    @Override
                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                    {
                                                        ImageUtils.setScaledBitmap(photoView,bitmap);
                                                        imageLoadingBar.setVisibility(View.GONE);
                                                    }
                                                });
                                            } else if(mediaType.equals("video")) {

                                                photoLayout.setVisibility(View.GONE);
                                                imageLoadingBar.setVisibility(View.GONE);
                                                videoLayout.setVisibility(View.VISIBLE);
                                                controlLayout.setVisibility(View.VISIBLE);

                                                videoView.setVideoURI(Uri.parse(mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)));
                                                videoBufferBar.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Selection stays on the same item when an earlier one goes:
                                    // selected 4 and removing 0 makes it 3.
                                    if(index< AddAdvertisingSpotActivity.this.selectedIndex)
                                    {
                                        AddAdvertisingSpotActivity.this.selectedIndex--;

                                        advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                                        advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                                        advertTextField.setSelection(advertTextField.getText().length());
                                    }
                                }
                            }
                        });

                        // Inserted before the trailing child, so each new item's child index
                        // matches its list index.
                        spotsLayout.addView(itemView, spotsLayout.getChildCount()-1);

                        mediaTypes.add(mediaType);
                        mediaPaths.add(currentExtraS.get(i));
                        spotLabels.add("");
                        advertTexts.add("");

                        // The selection advances with every appended entry, so after the loop it
                        // is the last picked item, the one shown in the preview above.
                        selectedIndex =spotsLayout.indexOfChild(itemView);

                        advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                        advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                        advertTextField.setSelection(advertTextField.getText().length());

                        // Each item's thumbnail comes from its own picked path.
                        Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+currentExtraS.get(i)).into(imageView);
                    }
                }

            } else {

                // Non-OK result: with no item left, e.g. the last one was removed and the gallery
                // was then cancelled, the activity closes.
                if(spotsLayout.getChildCount()==1)
                {
                    finish();
                }

            }
        }

    }

    /**
     * Back asks for confirmation through showCancelDialog instead of closing at once; the
     * on-screen back button finishes without asking.
     */
    @Override
    public void onBackPressed()
    {
        showCancelDialog();
    }

    /**
     * Sets the locale, binds views, wires playback, seeds the item lists from the starting intent
     * and then attaches the add, text, back and send handlers. Extras read: adder, the matching
     * owner id, media_type, selection_type and media_path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appPrefs=getSharedPreferences("app_informations",MODE_PRIVATE);
        userPrefs=getSharedPreferences("user_informations",MODE_PRIVATE);
        locale=appPrefs.getString("locale","");
        // The locale is applied before setContentView so the layout and its strings are inflated
        // in the chosen language.
        Configuration configuration=new Configuration();
        switch (locale)
        {
            case "fr":
                configuration.locale=Locale.FRENCH;
                getResources().updateConfiguration(configuration,null);
                break;
            case "en":
                configuration.locale=Locale.ENGLISH;
                getResources().updateConfiguration(configuration,null);
                break;
        }

        setContentView(R.layout.activity_add_advertising_spot);

        connectionChecker=new NetworkChecker(this);
        uploader = new NetworkRequests();

        // Gives timeoutThread a value from the start; startTimeout replaces it for each upload.
        createTimeoutThread();

        Intent service=getIntent();
        // adder must be present in the intent; equals is called on it directly.
        adder=service.getStringExtra("adder");

        // Only these two kinds set adderId, and each reads its id from a different extra.
        if(adder.equals("place"))
        {
            adderId=service.getIntExtra("id_of_place_adder",0);
        }
        else if(adder.equals("online_shop"))
        {
            adderId=service.getIntExtra("id_of_online_shop_adder",0);
        }

        photoLayout=findViewById(R.id.photo_layout);
        photoView=findViewById(R.id.photo);
        advertTextField=findViewById(R.id.advert_text);
        backButton=findViewById(R.id.back);
        sendButton=findViewById(R.id.send);
        imageLoadingBar=findViewById(R.id.image_loading);
        mediaCompressProgress = findViewById(R.id.media_compress_progression);

        videoView=findViewById(R.id.video);
        currentPositionText=findViewById(R.id.seek_current_position);
        totalDurationText=findViewById(R.id.seek_total_duration);
        videoSeekBar=findViewById(R.id.video_progressing);
        playPauseButton=findViewById(R.id.play_pause);
        fullScreenButton=findViewById(R.id.full_screen);
        videoLayout=findViewById(R.id.video_layout);
        controlLayout=findViewById(R.id.control_layout);
        // The content description doubles as playback state: "pause" while playing and "play"
        // while paused; the play/pause handler and compression code branch on it.
        playPauseButton.setContentDescription("pause");
        // The fade that scheduleHideControls starts; its end listener below does the actual
        // hiding.
        disappearAnimation=AnimationUtils.loadAnimation(this,R.anim.disapearing);
        videoBufferBar=findViewById(R.id.loading_video_buffer);

        spotsLayout=findViewById(R.id.spots);
        addSpotButton=findViewById(R.id.add_other_spot);

        // When a video is ready: start it, schedule the controls to hide, show its duration, size
        // the seek bar and start a thread that tracks the position.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                mediaPlayer.start();

                // Playback starts on prepare, so the button switches to the pause icon and the
                // controls are set to hide after 3 s.
                playPauseButton.setImageResource(R.mipmap.media_pause);
                playPauseButton.setContentDescription("pause");

                scheduleHideControls();

                // Once the video size is reported, the tap-to-show handler is installed, playback
                // is sought back to 0 and the buffer bar is hidden.
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
                {
                    @Override
                    public void onVideoSizeChanged(final MediaPlayer player, int i, int i1)
                    {
                        AddAdvertisingSpotActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A tap on the video shows hidden controls and schedules them to
                                // hide again; a tap while they are visible does nothing.
                                videoLayout.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        if(controlLayout.getVisibility()==View.VISIBLE)
                                        {

                                        }
                                        else {
                                            controlLayout.setVisibility(View.VISIBLE);
                                            scheduleHideControls();
                                        }
                                    }
                                });
                            }
                        });

                        player.seekTo(0);
                        videoBufferBar.setVisibility(View.GONE);
                    }
                });

                // The four branches pad minutes and seconds with a leading 0 below 10. E.g. 125000
                // ms gives 2 minutes and 125-120 = 5 seconds, shown by the last branch as 02:05;
                // 754000 ms gives 12 and 34, shown by the first as 12:34.
                if(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())>=10 && (TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())))>=10)
                {
                    totalDurationText.setText(String.format("%d:%d",TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration()),(TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())))));
                }
                else if(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())<10 && (TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())))>=10)
                {
                    totalDurationText.setText(String.format("0%d:%d",TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration()),(TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())))));
                }
                else if(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())>=10 && (TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())))<10)
                {
                    totalDurationText.setText(String.format("%d:0%d",TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration()),(TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())))));
                }
                else if(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())<10 && (TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())))<10)
                {
                    totalDurationText.setText(String.format("0%d:0%d",TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration()),(TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration())))));
                }

                // The seek bar range is the duration in ms, so every progress value is a position
                // in ms.
                videoSeekBar.setMax(videoView.getDuration());

                // The tracker of an earlier prepared video is stopped before the new one starts.
                if(progressThread!=null)
                {
                    progressThread.interrupt();
                }
                progressThread=new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Loops until interrupted; an interrupt during the sleep ends the thread
                        // through the catch.
                        while(!Thread.currentThread().isInterrupted())
                        {
                            try
                            {
                                Thread.sleep(20);
                            }
                            catch(InterruptedException e){return;}
                            // Nothing is updated while the video is paused or stopped.
                            if(videoView.isPlaying())
                            {
                                // Checks the thread now stored in progressThread; when that thread
                                // is interrupted this round is skipped.
                                if(progressThread.isInterrupted())
                                {
                                    continue;
                                }
                                int currentPosition=videoView.getCurrentPosition();
                                // An unchanged position while not at the end means the video is buffering
                                if(currentPosition==lastPosition && currentPosition!=videoView.getDuration())
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            videoBufferBar.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                                else {
                                    // Splits the position into whole minutes and remaining
                                    // seconds, e.g. 65400 ms gives 1 and 65-60 = 5, shown below as
                                    // 01:05.
                                    final long minutes = TimeUnit.MILLISECONDS.toMinutes(videoView.getCurrentPosition());
                                    final long seconds = TimeUnit.MILLISECONDS.toSeconds(videoView.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getCurrentPosition()));

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            videoBufferBar.setVisibility(View.GONE);

                                            if ((minutes) >= 10 && (seconds) >= 10) {
                                                currentPositionText.setText(String.format("%d:%d", minutes, seconds));
                                            } else if ((minutes) < 10 && (seconds) >= 10) {
                                                currentPositionText.setText(String.format("0%d:%d", minutes, seconds));
                                            } else if ((minutes) >= 10 && (seconds) < 10) {
                                                currentPositionText.setText(String.format("%d:0%d", minutes, seconds));
                                            } else if ((minutes) < 10 && (seconds) < 10) {
                                                currentPositionText.setText(String.format("0%d:0%d", minutes, seconds));
                                            }
                                            videoSeekBar.setProgress(videoView.getCurrentPosition());
                                            // lastPosition is written on the UI thread after the
                                            // display updates, so the next poll compares against
                                            // the value last shown.
                                            lastPosition = videoView.getCurrentPosition();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                progressThread.start();
            }
        });
        // Reacts to every progress change, from the user or from the tracker's setProgress. It
        // seeks only if the new value is ahead of the current position or more than 1000 ms behind
        // it, so the tracker's just-read positions pass through, while a drag from 5000 back to
        // 2000 ms falls below 4000 and seeks.
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progess,boolean fromUser)
            {
                if(progess>videoView.getCurrentPosition()||progess<(videoView.getCurrentPosition()-1000))
                {
                    videoView.seekTo(progess);
                    // Seeking also resumes playback, even when the video was paused.
                    videoView.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){}
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // Reset so the play button restarts the finished video from the start.
                pausedPosition=0;
                playPauseButton.setImageResource(R.mipmap.media_play);
                playPauseButton.setContentDescription("play");
                controlLayout.setVisibility(View.VISIBLE);
                videoBufferBar.setVisibility(View.GONE);
            }
        });
        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The layout goes GONE only at the end of the fade, so the fade is seen first.
                controlLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Resumes from pausedPosition, the point saved at the last pause or 0 after
                // completion.
                if(playPauseButton.getContentDescription().toString().equals("play"))
                {
                    videoView.seekTo(pausedPosition);
                    videoView.start();

                    playPauseButton.setImageResource(R.mipmap.media_pause);
                    playPauseButton.setContentDescription("pause");

                    scheduleHideControls();
                }
                else if(playPauseButton.getContentDescription().equals("pause"))
                {
                    // The position is saved before pausing so the next play can seek back to it.
                    pausedPosition=videoView.getCurrentPosition();
                    videoView.pause();

                    playPauseButton.setContentDescription("play");
                    playPauseButton.setImageResource(R.mipmap.media_play);

                    // Cancels the pending auto-hide so the controls stay up while paused.
                    autoHideThread.interrupt();
                }
            }
        });

        // The lists are created before the initial items below are appended to them.
        mediaTypes=new ArrayList<>();
        mediaPaths=new ArrayList<>();
        spotLabels=new ArrayList<>();
        advertTexts=new ArrayList<>();

        // The first item or items come from the starting intent, in the same two shapes as the
        // gallery result but under the names media_type and media_path.
        String mediaType=service.getStringExtra("media_type");

        String selectionType=service.getStringExtra("selection_type");
        // selection_type must be present; equals is called on it directly.
        if(selectionType.equals("unique_selection"))
        {
            // For unique_selection, media_path holds a single path string.
            final String mediaPath = service.getStringExtra("media_path");

            if(mediaType.equals("photo"))
            {
                videoLayout.setVisibility(View.GONE);
                controlLayout.setVisibility(View.GONE);
                videoBufferBar.setVisibility(View.GONE);

                if(videoView.isPlaying())
                {
                    videoView.suspend();
                }

                photoLayout.setVisibility(View.VISIBLE);
                imageLoadingBar.setVisibility(View.VISIBLE);
                Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPath).into(new SimpleTarget<Bitmap>()
                {
                    @Override
                    public void onLoadFailed(@Nullable Drawable drawable) {
                        super.onLoadFailed(drawable);
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                    {
                        ImageUtils.setScaledBitmap(photoView,bitmap);
                        imageLoadingBar.setVisibility(View.GONE);
                    }
                });
            } else if(mediaType.equals("video")) {

                photoLayout.setVisibility(View.GONE);
                imageLoadingBar.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.VISIBLE);

                videoView.setVideoURI(Uri.parse(mediaPath));
                videoBufferBar.setVisibility(View.VISIBLE);
            }

            LayoutInflater inflater=(LayoutInflater)AddAdvertisingSpotActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The item view is built before being added, so its listeners can look up its position
            // in spotsLayout when they fire.
            final View itemView=inflater.inflate(R.layout.spot_selector_item,null);
            final ImageView imageView=itemView.findViewById(R.id.image);
            ImageButton removeButton=itemView.findViewById(R.id.remove);

            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Tapping the selected item does nothing; otherwise the selection changes
                    // before setText so the TextWatcher writes to the right entry.
                    if(AddAdvertisingSpotActivity.this.selectedIndex ==spotsLayout.indexOfChild(itemView))
                    {
                        return;
                    }
                    AddAdvertisingSpotActivity.this.selectedIndex =spotsLayout.indexOfChild(itemView);

                    advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                    advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                    advertTextField.setSelection(advertTextField.getText().length());

                    if(mediaType.equals("photo"))
                    {
                        videoLayout.setVisibility(View.GONE);
                        controlLayout.setVisibility(View.GONE);
                        videoBufferBar.setVisibility(View.GONE);

                        if(videoView.isPlaying())
                        {
                            videoView.suspend();
                        }

                        photoLayout.setVisibility(View.VISIBLE);
                        imageLoadingBar.setVisibility(View.VISIBLE);
                        Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPath).into(new SimpleTarget<Bitmap>()
                        {
                            @Override
                            public void onLoadFailed(@Nullable Drawable drawable) {
                                super.onLoadFailed(drawable);
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                            {
                                ImageUtils.setScaledBitmap(photoView,bitmap);
                                imageLoadingBar.setVisibility(View.GONE);
                            }
                        });
                    } else if(mediaType.equals("video")) {

                        photoLayout.setVisibility(View.GONE);
                        imageLoadingBar.setVisibility(View.GONE);
                        videoLayout.setVisibility(View.VISIBLE);
                        controlLayout.setVisibility(View.VISIBLE);

                        videoView.setVideoURI(Uri.parse(mediaPath));
                        videoBufferBar.setVisibility(View.VISIBLE);
                    }
                }
            });

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Removes this item's entry from all four lists and its view, and lowers
                    // AppConfig.pendingCount, at the index the view holds now.
                    int index=spotsLayout.indexOfChild(itemView);
                    mediaTypes.remove(index);
                    mediaPaths.remove(index);
                    spotLabels.remove(index);
                    advertTexts.remove(index);
                    spotsLayout.removeView(itemView);
                    AppConfig.pendingCount--;
                    if(index== AddAdvertisingSpotActivity.this.selectedIndex)
                    {
                        // Only the trailing child left: no item remains, so the add button is
                        // clicked.
                        if(spotsLayout.getChildCount()==1)
                        {
                            addSpotButton.performClick();
                        }
                        else {
                            // Example: 2 items with item 1 selected and removed leave 2 children;
                            // 1 == 2-1, so the selection moves to 0.
                            if(index==spotsLayout.getChildCount()-1)
                            {
                                AddAdvertisingSpotActivity.this.selectedIndex--;

                                advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                                advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                                advertTextField.setSelection(advertTextField.getText().length());

                                // Here the preview kind comes from the type stored at the new
                                // selectedIndex in mediaTypes.
                                if(mediaTypes.get(AddAdvertisingSpotActivity.this.selectedIndex).equals("photo"))
                                {
                                    videoLayout.setVisibility(View.GONE);
                                    controlLayout.setVisibility(View.GONE);
                                    videoBufferBar.setVisibility(View.GONE);

                                    if(videoView.isPlaying())
                                    {
                                        videoView.suspend();
                                    }

                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoadingBar.setVisibility(View.VISIBLE);
                                    Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)).into(new SimpleTarget<Bitmap>()
                                    {
                                        @Override
                                        public void onLoadFailed(@Nullable Drawable drawable) {
                                            super.onLoadFailed(drawable);
                                        }

                                        @Override
                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                        {
                                            ImageUtils.setScaledBitmap(photoView,bitmap);
                                            imageLoadingBar.setVisibility(View.GONE);
                                        }
                                    });
                                } else if(mediaTypes.get(AddAdvertisingSpotActivity.this.selectedIndex).equals("video")) {

                                    photoLayout.setVisibility(View.GONE);
                                    imageLoadingBar.setVisibility(View.GONE);
                                    videoLayout.setVisibility(View.VISIBLE);
                                    controlLayout.setVisibility(View.VISIBLE);

                                    videoView.setVideoURI(Uri.parse(mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)));
                                    videoBufferBar.setVisibility(View.VISIBLE);
                                }

                            } else {
                                // The item after the removed one now sits at selectedIndex; its
                                // text is loaded and the hint keeps its number, since the index
                                // did not change.
                                advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                                advertTextField.setSelection(advertTextField.getText().length());

                                if(mediaTypes.get(AddAdvertisingSpotActivity.this.selectedIndex).equals("photo"))
                                {
                                    videoLayout.setVisibility(View.GONE);
                                    controlLayout.setVisibility(View.GONE);
                                    videoBufferBar.setVisibility(View.GONE);

                                    if(videoView.isPlaying())
                                    {
                                        videoView.suspend();
                                    }

                                    photoLayout.setVisibility(View.VISIBLE);
                                    imageLoadingBar.setVisibility(View.VISIBLE);
                                    Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)).into(new SimpleTarget<Bitmap>()
                                    {
                                        @Override
                                        public void onLoadFailed(@Nullable Drawable drawable) {
                                            super.onLoadFailed(drawable);
                                        }

                                        @Override
                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                        {
                                            ImageUtils.setScaledBitmap(photoView,bitmap);
                                            imageLoadingBar.setVisibility(View.GONE);
                                        }
                                    });
                                } else if(mediaTypes.get(AddAdvertisingSpotActivity.this.selectedIndex).equals("video")) {

                                    photoLayout.setVisibility(View.GONE);
                                    imageLoadingBar.setVisibility(View.GONE);
                                    videoLayout.setVisibility(View.VISIBLE);
                                    controlLayout.setVisibility(View.VISIBLE);

                                    videoView.setVideoURI(Uri.parse(mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)));
                                    videoBufferBar.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    else {
                        // An earlier removal shifts the selection down: selected 1 and removing 0
                        // makes it 0, and the field reloads that item's text.
                        if(index< AddAdvertisingSpotActivity.this.selectedIndex)
                        {
                            AddAdvertisingSpotActivity.this.selectedIndex--;

                            advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                            advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                            advertTextField.setSelection(advertTextField.getText().length());
                        }
                    }
                }
            });
            // Same insertion rule as in onActivityResult: before the trailing child, aligned with
            // the lists.
            spotsLayout.addView(itemView, spotsLayout.getChildCount()-1);

            mediaTypes.add(mediaType);
            mediaPaths.add(mediaPath);
            spotLabels.add("");
            advertTexts.add("");

            selectedIndex =spotsLayout.indexOfChild(itemView);

            advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
            advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
            advertTextField.setSelection(advertTextField.getText().length());

            // Loads the selected file into photoView whatever its type; for a video the photo
            // layout was hidden above, so only the bitmap and loading bar change.
            Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+ mediaPaths.get(selectedIndex)).into(new SimpleTarget<Bitmap>()
            {
                @Override
                public void onLoadFailed(@Nullable Drawable drawable) {
                    super.onLoadFailed(drawable);
                }

                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                {
                    ImageUtils.setScaledBitmap(photoView,bitmap);
                    imageLoadingBar.setVisibility(View.GONE);
                }
            });

            // Thumbnail for the item's own image view in the strip.
            Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+ mediaPaths.get(selectedIndex)).into(imageView);
        }
        else if(selectionType.equals("multiple_selection")) {

            // For multiple_selection, media_path is a string list whose entries share media_type.
            ArrayList<String> currentExtraS=service.getStringArrayListExtra("media_path");

            if(mediaType.equals("photo"))
            {
                videoLayout.setVisibility(View.GONE);
                controlLayout.setVisibility(View.GONE);
                videoBufferBar.setVisibility(View.GONE);

                if(videoView.isPlaying())
                {
                    videoView.suspend();
                }

                photoLayout.setVisibility(View.VISIBLE);
                imageLoadingBar.setVisibility(View.VISIBLE);
                // The preview shows the last path, which becomes the selected item after the loop.
                Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+currentExtraS.get(currentExtraS.size()-1)).into(new SimpleTarget<Bitmap>()
                {
                    @Override
                    public void onLoadFailed(@Nullable Drawable drawable) {
                        super.onLoadFailed(drawable);
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                    {
                        ImageUtils.setScaledBitmap(photoView,bitmap);
                        imageLoadingBar.setVisibility(View.GONE);
                    }
                });
            } else if(mediaType.equals("video")) {

                photoLayout.setVisibility(View.GONE);
                imageLoadingBar.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.VISIBLE);

                videoView.setVideoURI(Uri.parse(currentExtraS.get(currentExtraS.size()-1)));
                videoBufferBar.setVisibility(View.VISIBLE);
            }

            // Builds, wires and appends one item per path, in list order.
            for(int i=0;i<currentExtraS.size();i++)
            {
                LayoutInflater inflater=(LayoutInflater)AddAdvertisingSpotActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View itemView=inflater.inflate(R.layout.spot_selector_item,null);
                final ImageView imageView=itemView.findViewById(R.id.image);
                ImageButton removeButton=itemView.findViewById(R.id.remove);

                imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused)
                    {
                        imageView.setScaleX(focused ? 1.2f : 1.0f);
                        imageView.setScaleY(focused ? 1.2f : 1.0f);
                    }
                });

                // Position within the picked list, used by the click listener to find this item's
                // path.
                final int finalI = i;
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Same selection steps as the other items; the path for the preview is
                        // taken from currentExtraS at finalI.
                        if(AddAdvertisingSpotActivity.this.selectedIndex ==spotsLayout.indexOfChild(itemView))
                        {
                            return;
                        }
                        AddAdvertisingSpotActivity.this.selectedIndex =spotsLayout.indexOfChild(itemView);

                        advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                        advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                        advertTextField.setSelection(advertTextField.getText().length());

                        if(mediaType.equals("photo"))
                        {
                            videoLayout.setVisibility(View.GONE);
                            controlLayout.setVisibility(View.GONE);
                            videoBufferBar.setVisibility(View.GONE);

                            if(videoView.isPlaying())
                            {
                                videoView.suspend();
                            }

                            photoLayout.setVisibility(View.VISIBLE);
                            imageLoadingBar.setVisibility(View.VISIBLE);
                            Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+currentExtraS.get(finalI)).into(new SimpleTarget<Bitmap>()
                            {
                                @Override
                                public void onLoadFailed(@Nullable Drawable drawable) {
                                    super.onLoadFailed(drawable);
                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                {
                                    ImageUtils.setScaledBitmap(photoView,bitmap);
                                    imageLoadingBar.setVisibility(View.GONE);
                                }
                            });
                        } else if(mediaType.equals("video")) {

                            photoLayout.setVisibility(View.GONE);
                            imageLoadingBar.setVisibility(View.GONE);
                            videoLayout.setVisibility(View.VISIBLE);
                            controlLayout.setVisibility(View.VISIBLE);

                            videoView.setVideoURI(Uri.parse(currentExtraS.get(finalI)));
                            videoBufferBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Removal at the view's current index keeps the four lists and the views
                        // aligned.
                        int index=spotsLayout.indexOfChild(itemView);
                        mediaTypes.remove(index);
                        mediaPaths.remove(index);
                        spotLabels.remove(index);
                        advertTexts.remove(index);
                        spotsLayout.removeView(itemView);
                        AppConfig.pendingCount--;
                        if(index== AddAdvertisingSpotActivity.this.selectedIndex)
                        {
                            if(spotsLayout.getChildCount()==1)
                            {
                                addSpotButton.performClick();
                            }
                            else {
                                // Example: 4 items with item 0 selected and removed leave 4
                                // children; 0 != 3, so the else branch keeps selection 0, now the
                                // former item 1.
                                if(index==spotsLayout.getChildCount()-1)
                                {
                                    AddAdvertisingSpotActivity.this.selectedIndex--;

                                    advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                                    advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                                    advertTextField.setSelection(advertTextField.getText().length());

                                    if(mediaType.equals("photo"))
                                    {
                                        videoLayout.setVisibility(View.GONE);
                                        controlLayout.setVisibility(View.GONE);
                                        videoBufferBar.setVisibility(View.GONE);

                                        if(videoView.isPlaying())
                                        {
                                            videoView.suspend();
                                        }

                                        photoLayout.setVisibility(View.VISIBLE);
                                        imageLoadingBar.setVisibility(View.VISIBLE);
                                        Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)).into(new SimpleTarget<Bitmap>()
                                        {
                                            @Override
                                            public void onLoadFailed(@Nullable Drawable drawable) {
                                                super.onLoadFailed(drawable);
                                            }

                                            @Override
                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                            {
                                                ImageUtils.setScaledBitmap(photoView,bitmap);
                                                imageLoadingBar.setVisibility(View.GONE);
                                            }
                                        });
                                    } else if(mediaType.equals("video")) {

                                        photoLayout.setVisibility(View.GONE);
                                        imageLoadingBar.setVisibility(View.GONE);
                                        videoLayout.setVisibility(View.VISIBLE);
                                        controlLayout.setVisibility(View.VISIBLE);

                                        videoView.setVideoURI(Uri.parse(mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)));
                                        videoBufferBar.setVisibility(View.VISIBLE);
                                    }

                                } else {
                                    // The removed item was not last, so the item now at
                                    // selectedIndex is shown.
                                    if(mediaType.equals("photo"))
                                    {
                                        videoLayout.setVisibility(View.GONE);
                                        controlLayout.setVisibility(View.GONE);
                                        videoBufferBar.setVisibility(View.GONE);

                                        if(videoView.isPlaying())
                                        {
                                            videoView.suspend();
                                        }

                                        photoLayout.setVisibility(View.VISIBLE);
                                        imageLoadingBar.setVisibility(View.VISIBLE);
                                        Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)).into(new SimpleTarget<Bitmap>()
                                        {
                                            @Override
                                            public void onLoadFailed(@Nullable Drawable drawable) {
                                                super.onLoadFailed(drawable);
                                            }

                                            @Override
                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                            {
                                                ImageUtils.setScaledBitmap(photoView,bitmap);
                                                imageLoadingBar.setVisibility(View.GONE);
                                            }
                                        });
                                    } else if(mediaType.equals("video")) {

                                        photoLayout.setVisibility(View.GONE);
                                        imageLoadingBar.setVisibility(View.GONE);
                                        videoLayout.setVisibility(View.VISIBLE);
                                        controlLayout.setVisibility(View.VISIBLE);

                                        videoView.setVideoURI(Uri.parse(mediaPaths.get(AddAdvertisingSpotActivity.this.selectedIndex)));
                                        videoBufferBar.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                        else {
                            // Removing an earlier item moves the selection down by one so it stays
                            // on the same item.
                            if(index< AddAdvertisingSpotActivity.this.selectedIndex)
                            {
                                AddAdvertisingSpotActivity.this.selectedIndex--;

                                advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                                advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                                advertTextField.setSelection(advertTextField.getText().length());
                            }
                        }
                    }
                });

                // Inserted before the trailing child, so child index and list index agree.
                spotsLayout.addView(itemView, spotsLayout.getChildCount()-1);

                mediaTypes.add(mediaType);
                mediaPaths.add(currentExtraS.get(i));
                spotLabels.add("");
                advertTexts.add("");

                // Selection advances with each appended entry and ends on the last picked item.
                selectedIndex =spotsLayout.indexOfChild(itemView);

                advertTextField.setText(advertTexts.get(AddAdvertisingSpotActivity.this.selectedIndex));
                advertTextField.setHint(getString(R.string.add_text_to_spot)+" "+(AddAdvertisingSpotActivity.this.selectedIndex +1));
                advertTextField.setSelection(advertTextField.getText().length());

                Glide.with(AddAdvertisingSpotActivity.this).asBitmap().load("file://"+currentExtraS.get(i)).into(imageView);

            }
        }

        // Opens GalleryActivity to pick another spot unless AppConfig.pendingCount has reached
        // AppConfig.thumbnailSize; the toast text has its nb_item placeholder replaced by that
        // limit, e.g. a limit of 5 puts 5 in the message.
        addSpotButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(AppConfig.pendingCount>=AppConfig.thumbnailSize)
                {
                    Toast.makeText(AddAdvertisingSpotActivity.this,getString(R.string.limit_image_selction_reached).replace("nb_item",AppConfig.thumbnailSize+""),Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent=new Intent(AddAdvertisingSpotActivity.this,GalleryActivity.class);
                intent.putExtra("extra","spot_item");
                // The pick comes back in onActivityResult with selectRequestCode.
                startActivityForResult(intent,selectRequestCode);
            }
        });

        // Attached after the initial items exist, so the setText calls above ran before it and did
        // not reach it.
        advertTextField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Every change stores the whole field content in the selected item's entry; this
                // is where advertTexts receives typed text.
                advertTexts.set(selectedIndex,advertTextField.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable){}
        });

        // Finishes directly, without the confirmation dialog that the system back key shows.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AddAdvertisingSpotActivity.this.finish();
            }
        });
        // Checks connectivity before compressing; offline, it shows the timeout dialog without
        // writing any files.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(connectionChecker.isConnected())
                {
                    compressAndUpload();
                }
                else {
                    showTimeoutDialog();
                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Stops the position tracker, which would otherwise keep polling the VideoView after the
        // activity is gone.
        if(progressThread!=null && progressThread.isAlive())
        {
            progressThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Pauses playback when the activity leaves the foreground.
        videoView.pause();
        super.onPause();
    }
}
