/*
 * Runs the last step of adding an opportunity: finishButton calls processMedia, which writes JPEG
 * copies of the main photo or a video thumbnail and of the extra images off the UI thread,
 * compresses a video if there is one, and then calls submitOpportunity. submitOpportunity builds a
 * multipart request from AddOpportunityActivity's static fields, attaching files that it looks up
 * in AppConfig.TEMP_DIR_PATH by names built from sessionId, and posts it. A timer thread runs
 * while the request is pending and, unless cancelled, posts to timeoutHandler, which shows the
 * timeout dialog. The response handlers cancel the timer; on success the temp files are deleted
 * and the activity finishes with RESULT_OK, and on failure resetUpload restores the buttons.
 */
package app.contact;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;

import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizeMapIconFragment extends Fragment {
    private Button customizeButton, finishButton;
    private SharedPreferences appPrefs;
    private SharedPreferences userPrefs;
    private String locale = "";

    private ProgressBar loadingBar,uploadBar;
    private NetworkChecker networkChecker;

    /**
     * A Java Thread can be started only once, so startTimer replaces this with a fresh thread from
     * createTimerThread each time it starts the timer.
     */
    private Thread timeoutThread;
    /**
     * The timer thread reads this when it runs, so it must be set before startTimer;
     * submitOpportunity raises it to 500000 before starting the timer.
     */
    private int timeoutMillis = 120000;
    public NetworkRequests apiClient;
    /**
     * Set only by timeoutHandler; once true, onSuccess ignores the server reply because the user
     * has already been shown the timeout dialog.
     */
    private boolean timedOut = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage, and with it the dialog, runs there rather than on the timer thread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            timedOut = true;
            timerRunning=false;
            showTimeoutDialog();
        }
    };
    /**
     * Keeps startTimer from starting a second thread while one is counting; the handler, onDestroy
     * and both response handlers clear it.
     */
    private boolean timerRunning = false;
    /**
     * Volatile because the timer thread reads it while the UI thread's callbacks write it; setting
     * it stops the sleeps and keeps the timeout message from being sent.
     */
    private volatile boolean timerCancelled = false;
    private LinearLayout progressLayout;

    private void startTimer() {
        if (!timerRunning) {
            createTimerThread();
            // Cleared before start so the new thread does not see a true value left from an
            // earlier cancel and finish at once.
            timerCancelled = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    @Override
    public void onDestroy() {
        // Stops a pending timer so the timeout message is not sent after the fragment is gone;
        // interrupt only wakes the current sleep, and the flag does the rest.
        if (timerRunning) {
            timeoutThread.interrupt();
            timerRunning = false;
            timerCancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Replaces whatever is in R.id.container with the given fragment, using slide animations; a
     * non-null step is written to AddOpportunityActivity.currentStep, which onSuccess later
     * compares with "customise_map_icon".
     */
    public void openFragment(Fragment fragment, String step) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, fragment);
        transaction.commit();
        if (step != null) {
            AddOpportunityActivity.currentStep = step;
        }
    }
    /**
     * Builds the thread but does not start it; startTimer does that.
     */
    public void createTimerThread() {
        final int sleepTime = 20;
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This counts sleep passes, not milliseconds. For example, 120000 / 20 =
                // 6000 passes of 20 ms, and 500000 gives 25,000, which still fits in an
                // int. After a cancel, the loop runs its remaining passes without sleeping.
                int realTimeout = timeoutMillis / sleepTime;
                for (int i = 0; i < realTimeout; i++) {
                    // The flag is checked once per pass, so a cancel takes effect within one 20 ms
                    // sleep or at once if the sleep is interrupted.
                    if (!timerCancelled) try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                }
                if (!timerCancelled) {
                    // The message carries no data; timeoutHandler only needs to be called.
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }
    /**
     * Shows progress, then writes the main media and the extra images as JPEGs off the UI thread.
     * Upload starts only after that. When mainMediaPath is null, nothing is written, but
     * onPostExecute still runs.
     */
    public void processMedia(){
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
        // the files exist before onPostExecute starts compressing or submitting.
        new AsyncTask<Void, Void, String>() {
            protected void onPreExecute() {
                progressLayout.setVisibility(View.VISIBLE);
            }
            protected String doInBackground(Void... unused) {
                if (AddOpportunityActivity.mainMediaPath != null) {
                    // Any type other than "photo" or "video" writes no main file, but the extra
                    // images below are still processed.
                    if (AddOpportunityActivity.mainMediaType.equals("photo")) {
                        // Photos above 786432 pixels are scaled down; for example, a 4000 by 3000
                        // photo has 12,000,000 pixels and takes this branch.
                        if ((BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getHeight() * BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getWidth()) > 786432) {
                            // Scale down to about 786432 pixels, keeping the aspect ratio
                            int thumbWidth = (int) Math.sqrt(786432.0f / ((float) BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getHeight() / BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getWidth()));
                            // thumbWidth is truncated and the height is an int division; a 2000 by
                            // 2000 photo gives sqrt(786432) ≈ 886.8, so 886 wide and 786432 / 886
                            // = 887 high. extractThumbnail scales and center-crops the bitmap to
                            // that size.
                            Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath), thumbWidth, 786432 / thumbWidth);
                            ImageUtils.compressAndSave(getActivity(), bitmap, AddOpportunityActivity.mainMediaPath, 50, sessionId + ".jpg");
                        } else {
                            // Small enough already: the bitmap keeps its own width and height but
                            // still goes through compressAndSave with the same arguments as the
                            // scaled branch.
                            Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath), BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getWidth(), BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getHeight());
                            ImageUtils.compressAndSave(getActivity(), bitmap, AddOpportunityActivity.mainMediaPath, 50, sessionId + ".jpg");
                        }
                    } else {
                        if(AddOpportunityActivity.mainMediaType.equals("video")){
                            // A video gets a MINI_KIND thumbnail saved as sessionId + ".jpg",
                            // which submitOpportunity attaches as video_thumbnail; this call
                            // passes 100 instead of 50.
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(AddOpportunityActivity.mainMediaPath, MediaStore.Video.Thumbnails.MINI_KIND);
                            ImageUtils.compressAndSave(getActivity(), bitmap, AddOpportunityActivity.mainMediaPath, 100, sessionId + ".jpg");
                        }
                    }
                    // Extra images are named by appending the list index to sessionId with no
                    // separator, so the first is sessionId + "0.jpg"; submitOpportunity and
                    // onSuccess rebuild the same names.
                    if (AddOpportunityActivity.moreImagePaths.size() > 0) {
                        for (int i = 0; i < AddOpportunityActivity.moreImagePaths.size(); i++) {
                            if ((BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(i)).getHeight() * BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(i)).getWidth()) > 786432) {
                                int thumbWidth = (int) Math.sqrt(786432.0f / ((float) BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(i)).getHeight() / BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(i)).getWidth()));
                                Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(i)), thumbWidth, 786432 / thumbWidth);
                                ImageUtils.compressAndSave(getActivity(), bitmap, AddOpportunityActivity.moreImagePaths.get(i), 50, sessionId + i + ".jpg");
                            } else {
                                Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(i)), BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(i)).getWidth(), BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(i)).getHeight());
                                ImageUtils.compressAndSave(getActivity(), bitmap, AddOpportunityActivity.moreImagePaths.get(i), 50, sessionId + i + ".jpg");
                            }
                        }
                    }
                }
                // onPostExecute ignores this result.
                return("");
            }
            protected void onPostExecute(String result) {
                // mainMediaType is dereferenced before mainMediaPath is checked, so it must be
                // non-null here. A video is compressed first and submitted from the listener;
                // every other case submits at once.
                if(AddOpportunityActivity.mainMediaType.equals("video") && AddOpportunityActivity.mainMediaPath != null) {
                    // The compressed output is named sessionId plus the source file's extension,
                    // the same name that submitOpportunity attaches as main_media.
                    VideoCompressor.start(getActivity(),
                            new ArrayList<>(Arrays.asList(ImageUtils.getVideoUri(getActivity(),new File(AddOpportunityActivity.mainMediaPath)))),
                            new StorageConfiguration(sessionId + "." + ImageUtils.getFileExtension(AddOpportunityActivity.mainMediaPath), "", true),
                            new com.abedelazizshe.lightcompressorlibrary.config.Configuration(),
                            new CompressionListener() {
                                @Override
                                public void onStart(int index) {
                                }

                                @Override
                                public void onProgress(int index, float progress) {
                                    Log.e("FFmpeg onprogress? ", "progress");
                                }

                                @Override
                                public void onSuccess(int index, long timeTaken, String outputPath) {
                                    Log.e("FFmpeg onSuccess? ", outputPath);
                                    // The compressor output is copied under sessionId and then
                                    // deleted, and only after that does the upload start, so the
                                    // request sees the copied file.
                                    ImageUtils.copyFile(outputPath, sessionId);
                                    new File(outputPath).delete();
                                    CustomizeMapIconFragment.this.submitOpportunity();
                                }

                                @Override
                                public void onCancelled(int index) {
                                    Log.e("FFmpeg onSttttt? ", "sttttt");
                                }

                                @Override
                                public void onFailure(int index, String errorMessage) {
                                    Log.e("FFmpeg onflll? ", errorMessage);
                                    // A failed compression restores the buttons, so the user can
                                    // press finish again.
                                    resetUpload();
                                }
                            }
                    );
                }else{
                    CustomizeMapIconFragment.this.submitOpportunity();
                }
            }
        }.execute(null, null, null);
    }
    /**
     * Returns when the fragment is detached, since getActivity is null then. The dialog cannot be
     * cancelled by back or outside taps, only by its positive button; it is used both for the
     * timer running out and for a missing network.
     */
    public void showTimeoutDialog(){
        if (getActivity() == null) {
            return;
        }
        View favoriteView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        final TextView ok = favoriteView.findViewById(R.id.positive_button);
        final Dialog favoriteDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        favoriteDialog.setContentView(favoriteView);
        favoriteDialog.setCancelable(false);
        favoriteDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        favoriteDialog.show();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteDialog.dismiss();
            }
        });
    }

    /**
     * Undoes the view changes made by the finish click and submitOpportunity, then shows an error
     * toast; it does nothing once the fragment is detached.
     */
    private void resetUpload() {
        if (getActivity() == null) {
            return;
        }
        progressLayout.setVisibility(View.GONE);
        uploadBar.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setEnabled(true);
        customizeButton.setEnabled(true);
        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    public void submitOpportunity(){
        // Swaps the finish button for the upload bar before any check, so the views are already in
        // upload state when the request starts.
        loadingBar.setVisibility(View.INVISIBLE);
        finishButton.setVisibility(View.GONE);
        uploadBar.setVisibility(View.VISIBLE);
        // getInt returns 0 when no user is stored, and then no request is built or sent.
        int user_id=userPrefs.getInt("user_id", 0);
        if(user_id!=0){
            RequestParams opportunityParams = new RequestParams();
            opportunityParams.put("type_of_added_opportunity", AddOpportunityActivity.adderType);
            opportunityParams.put("id_of_place_adder", AddOpportunityActivity.placeOpportunityId);
            opportunityParams.put("user_id", user_id);
            opportunityParams.put("type", AddOpportunityActivity.opportunityType);
            opportunityParams.put("description", AddOpportunityActivity.opportunityDescription);
            opportunityParams.put("name", AddOpportunityActivity.opportunityName);
            opportunityParams.put("main_media_type", AddOpportunityActivity.mainMediaType);
            try {
                // Attachments, including the extra images, are added only when mainMediaPath is
                // non-empty. If a file is not found, nothing is sent and the controls are restored.
                if (AddOpportunityActivity.mainMediaPath != null && !AddOpportunityActivity.mainMediaPath.equals("")) {
                    if (AddOpportunityActivity.mainMediaType.equals("photo")) {
                        File myFile = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                        opportunityParams.put("main_media", myFile);
                    }else{
                        if(AddOpportunityActivity.mainMediaType.equals("video")) {
                            File bitmapFile = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                            opportunityParams.put("video_thumbnail", bitmapFile);
                            // The extension is taken from the source path so that the name matches
                            // the file written by the video compressor.
                            File myFile = new File(AppConfig.TEMP_DIR_PATH, sessionId + "." + ImageUtils.getFileExtension(AddOpportunityActivity.mainMediaPath));
                            opportunityParams.put("main_media", myFile);
                        }
                    }
                    if (AddOpportunityActivity.moreImagePaths.size() > 0) {
                        for (int i = 0; i < AddOpportunityActivity.moreImagePaths.size(); i++) {
                            File myFile = new File(AppConfig.TEMP_DIR_PATH, sessionId+ i + ".jpg");
                            // Keys follow the file indexes, giving more_image0, more_image1 and so
                            // on.
                            opportunityParams.put("more_image" + i, myFile);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                resetUpload();
                return;
            }
            // These location and contact fields are sent whether or not any files were attached.
            opportunityParams.put("country_fr", AddOpportunityActivity.opportunityCountry);
            opportunityParams.put("country_en", AddOpportunityActivity.opportunityCountryEn);
            opportunityParams.put("locality_fr", AddOpportunityActivity.opportunityLocalityFr);
            opportunityParams.put("locality_en", AddOpportunityActivity.opportunityLocalityEn);
            opportunityParams.put("location_latitude", AddOpportunityActivity.opportunityLatitude);
            opportunityParams.put("location_longitude", AddOpportunityActivity.opportunityLongitude);
            opportunityParams.put("telephone",AddOpportunityActivity.opportunityTelephones);
            opportunityParams.put("email",AddOpportunityActivity.opportunityEmails);
            opportunityParams.put("web_site",AddOpportunityActivity.opportunityWebSites);
            if (networkChecker.isConnected()) {
                timeoutMillis = 500000;
                startTimer();
                // The same 500000 is passed to postData as is given to the timer; the URL comes
                // from appPrefs under the key held in R.string.add_opportunity_, with "" if it is
                // absent.
                NetworkRequests.postData(500000,appPrefs.getString(getString(R.string.add_opportunity_), ""), opportunityParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // The timer is stopped and the controls are restored, with an error toast.
                        timeoutThread.interrupt();
                        timerRunning=false;
                        timerCancelled=true;
                        resetUpload();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The JSON-body failure is routed to the string variant, passing null when
                        // the server sent no body, so both failures share one cleanup path.
                        onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray result) {
                        if(timedOut){
                            return;
                        }
                        // Stopping the timer here keeps the timeout dialog from appearing after a
                        // reply has arrived.
                        timeoutThread.interrupt();
                        timerRunning=false;
                        timerCancelled=true;
                        // Acts only while the screen is still there, currentStep is still
                        // "customise_map_icon" and the first element's message is "success". Any
                        // other reply leaves the temp files in place.
                        if(getActivity() == null){
                            return;
                        }
                        if(AddOpportunityActivity.currentStep.equals("customise_map_icon")) {
                            try {
                                // The reply must be an array whose first element is an object with
                                // a "message" string; otherwise getJSONObject or getString throws
                                // and resetUpload restores the controls.
                                JSONObject type_jsonObject = result.getJSONObject(0);
                                if (type_jsonObject.getString("message").equals("success")) {
                                    if(AddOpportunityActivity.mainMediaType.equals("photo")) {
                                        File mFileTemp = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                                        mFileTemp.delete();
                                    }else{
                                        if(AddOpportunityActivity.mainMediaType.equals("video")) {
                                            File bitmapFile = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                                            bitmapFile.delete();
                                            File mFileTemp = new File(AppConfig.TEMP_DIR_PATH, sessionId + "." + ImageUtils.getFileExtension(AddOpportunityActivity.mainMediaPath));
                                            mFileTemp.delete();
                                        }
                                    }
                                    if (AddOpportunityActivity.moreImagePaths.size() > 0) {
                                        for (int i = 0; i < AddOpportunityActivity.moreImagePaths.size(); i++) {
                                            File mFileTemp = new File(AppConfig.TEMP_DIR_PATH,sessionId + i + ".jpg");
                                            mFileTemp.delete();
                                        }
                                    }
                                    // The new opportunity's coordinates are handed to MapsActivity
                                    // through its static fields before this activity finishes.
                                    MapsActivity.targetLatitude = AddOpportunityActivity.opportunityLatitude;
                                    MapsActivity.targetLongitude = AddOpportunityActivity.opportunityLongitude;
                                    Intent intent = new Intent();
                                    getActivity().setResult(getActivity().RESULT_OK, intent);
                                    Toast.makeText(getActivity(), getString(R.string.opportunity_added), Toast.LENGTH_LONG).show();
                                    getActivity().finish();
                                }
                            } catch (JSONException ex) {
                                resetUpload();
                            }
                        }
                    }
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        // Both values are divided by 1000 so that large byte counts fit in int;
                        // for example, 5,000,000 of 12,000,000 bytes gives progress 5000 of 12000.
                        uploadBar.setMax((int)(totalSize/1000));
                        uploadBar.setProgress((int)(bytesWritten/1000));
                    }
                });
            } else {
                showTimeoutDialog();
            }
        }
    }
    /**
     * One random UUID per fragment instance; every temp file name is built from it, so files from
     * different instances get different names.
     */
    final String sessionId = UUID.randomUUID().toString();
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddOpportunityActivity.setTitleText(getString(R.string.customize));
        apiClient = new NetworkRequests();
        networkChecker = new NetworkChecker(getActivity());
        createTimerThread();
        customizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomMapIconFragment customFragment = new CustomMapIconFragment();
                // Recording "custom_map_icon" as the step means a reply arriving later fails the
                // currentStep check in onSuccess.
                openFragment(customFragment, "custom_map_icon");
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling both buttons prevents a second processMedia run. They are enabled
                // again when the upload fails.
                finishButton.setEnabled(false);
                customizeButton.setEnabled(false);
                processMedia();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPrefs.getString("locale", "");
        Configuration config = new Configuration();
        switch (locale) {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }
        View view = inflater.inflate(R.layout.fragment_customize_map_icon, container, false);
        customizeButton = view.findViewById(R.id.customize);
        customizeButton.setBackgroundResource(R.drawable.red_button);
        finishButton = view.findViewById(R.id.finish);
        finishButton.setBackgroundResource(R.drawable.red_button);
        loadingBar = view.findViewById(R.id.loading);
        uploadBar= view.findViewById(R.id.uploading);
        progressLayout = view.findViewById(R.id.media_compress_progression);
        return view;
    }
}
