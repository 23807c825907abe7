/*
 * Runs the last step of adding a location. The finish button shrinks the chosen photos, or saves a
 * thumbnail and a compressed copy of a chosen video, and then sends the fields collected in
 * AddLocationActivity's static fields, with those files, through NetworkRequests.putData. A
 * background thread counts down the request timeout and posts to timeoutHandler, which shows a
 * dialog. The success, failure and destroy paths stop that thread through the running and
 * cancelled flags, and responseReceived makes a late answer be ignored. Temp files are named from
 * uploadId, so the compress step, submitLocation and the cleanup after success must build the same
 * names.
 */
package app.contact2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views and timer state for one add-location attempt. uploadId is fixed per fragment
 * instance, so a retry after a failure reuses the same temp file names.
 */
public class CustomizeMapIconFragment extends Fragment {

    private Button customiseButton;
    private Button finishButton;

    private String locale = "";
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;

    private ProgressBar loadingBar;
    private ProgressBar uploadingBar;
    private LinearLayout layoutProgress;

    public NetworkRequests apiClient;
    private NetworkChecker networkChecker;

    /**
     * Length of the local countdown. submitLocation sets it to the request timeout before each
     * start, and the thread reads it when it runs, giving timeoutMillis / 20 sleeps.
     */
    private int timeoutMillis = 120000;
    private Thread timeoutThread;
    /**
     * Set to true by timeoutHandler when the countdown ends, after which a late success is
     * dropped; startTimeout clears it again.
     */
    private boolean responseReceived = false;

    /**
     * A Handler built without a looper binds to the thread that constructs the fragment, so
     * handleMessage runs there and not on the timer thread. It marks the attempt as answered and
     * finished before showing the dialog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            responseReceived = true;
            running = false;
            showTimeoutDialog();
        }
    };

    /**
     * True from startTimeout until a response, a failure, the timeout or onDestroy; it keeps
     * startTimeout from starting a second countdown while one runs.
     */
    private boolean running = false;
    /**
     * Volatile because the timer thread reads it while the UI thread sets it. Once it is true the
     * countdown stops sleeping and never posts the timeout message.
     */
    private volatile boolean cancelled = false;

    /**
     * One random id per fragment that prefixes every temp file of this upload, e.g. uploadId +
     * ".jpg" for the main photo and uploadId + "2.jpg" for the third extra image.
     */
    final String uploadId = UUID.randomUUID().toString();

    /**
     * Builds a fresh thread on each start because a Thread object can be started only once.
     * cancelled is cleared before start so the new thread sleeps, and a call while a countdown is
     * running does nothing.
     */
    private void startTimeout() {
        if (running == false) {

            createTimeoutThread();
            cancelled = false;
            timeoutThread.start();
            running = true;
            responseReceived = false;
        }

    }

    /**
     * Hides the progress views, enables the buttons again and shows an error after a failed
     * attempt.
     */
    private void restoreButtons() {
        // Callbacks can arrive after the fragment has left its activity, and there getString would
        // throw for lack of a context.
        if (getActivity() == null) {
            return;
        }
        layoutProgress.setVisibility(View.GONE);
        uploadingBar.setVisibility(View.INVISIBLE);
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setEnabled(true);
        customiseButton.setEnabled(true);
        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        // Stopping the countdown here keeps timeoutHandler from showing a dialog for a screen that
        // is gone. interrupt only cuts the current sleep short, and cancelled makes the rest of
        // the loop skip both the sleeps and the message.
        if (running == true) {
            timeoutThread.interrupt();
            running = false;
            cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * currentStep changes only when a level is given. The upload success handling checks this
     * value.
     */
    public void switchFragment(Fragment fragment, String level) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, fragment);

        transaction.commit();

        if (level != null)
            AddLocationActivity.currentStep = level;
    }

    /**
     * Only builds the thread; startTimeout starts it. The thread reads timeoutMillis when it runs,
     * so the value set just before start is the one used.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // number of 20 ms steps
                int iterationNumbers = timeoutMillis / 20;

                // Each pass sleeps 20 ms until cancelled is set, and after that the passes run
                // without sleeping. With timeoutMillis = 500000 the loop makes 25000 passes.
                for (int i = 0; i < iterationNumbers; i++) {
                    if (cancelled == false) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }

                    }

                }
                // Reached after the full countdown or after cancellation. Only an uncancelled
                // countdown posts, and the empty message just wakes timeoutHandler.
                if (cancelled == false) {
                    Message timeoutMessage = new Message();
                    timeoutHandler.sendMessage(timeoutMessage);
                }
            }
        });

    }

    /**
     * Writes the upload images off the UI thread. Then, on the UI thread, it either compresses the
     * video first or calls submitLocation at once.
     */
    public void compressAndUploadMedia() {
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                layoutProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {

                // Without a main media nothing is written. Extra images are handled only inside
                // this branch, which matches the same check in submitLocation.
                if (!AddLocationActivity.mainMediaPath.equals("")) {
                    if (AddLocationActivity.mainMediaType.equals("photo")) {
                        Bitmap photoBitmap;
                        int bitmapHeight = BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath).getHeight();
                        int bitmapWidth = BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath).getWidth();
                        // Images above 786432 pixels are scaled down to that many pixels with the
                        // same aspect. A 4000 x 3000 photo gives sqrt(786432 / 0.75) = 1024 wide
                        // and 786432 / 1024 = 768 high.
                        if (bitmapHeight * bitmapWidth > 786432) {
                            int newBitmapWidth = (int) Math.sqrt(786432.0F / (BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath).getHeight() / (float) BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath).getWidth()));
                            int newBitmapHeight = 786432 / newBitmapWidth;
                            photoBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath), newBitmapWidth, newBitmapHeight);
                            ImageUtils.compressAndSave(getActivity(), photoBitmap, AddLocationActivity.mainMediaPath, 50, uploadId + ".jpg");

                        } else {
                            // At or below the limit the thumbnail keeps the original size, so only
                            // the JPEG quality of 50 shrinks the file.
                            photoBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath), bitmapWidth, bitmapHeight);
                            ImageUtils.compressAndSave(getActivity(), photoBitmap, AddLocationActivity.mainMediaPath, 50, uploadId + ".jpg");

                        }
                    } else if (AddLocationActivity.mainMediaType.equals("video")) {
                        // For a video only a small frame thumbnail is saved here, at quality 100,
                        // under the same uploadId + ".jpg" name a photo would use. The video
                        // itself is compressed in onPostExecute.
                        Bitmap photoBitmap = ThumbnailUtils.createVideoThumbnail(AddLocationActivity.mainMediaPath, MediaStore.Images.Thumbnails.MINI_KIND);
                        ImageUtils.compressAndSave(getActivity(), photoBitmap, AddLocationActivity.mainMediaPath, 100, uploadId + ".jpg");
                    }

                    // Extra images follow the same size rule and are saved as uploadId + i +
                    // ".jpg", so index 0 gives uploadId + "0.jpg". submitLocation attaches them as
                    // more_image0, more_image1 and so on, using the same index.
                    if (AddLocationActivity.moreImagePaths.size() > 0) {


                        for (int i = 0; i < AddLocationActivity.moreImagePaths.size(); i++) {
                            int bitmapHeight = BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(i)).getHeight();
                            int bitmapWidth = BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(i)).getWidth();
                            Bitmap photoBitmap;
                            if (bitmapHeight * bitmapWidth > 786432) {
                                int newBitmapWidth = (int) Math.sqrt(786432.0F / (BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(i)).getHeight() / (float) BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(i)).getWidth()));
                                int newBitmapHeight = 786432 / newBitmapWidth;
                                photoBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(i)), newBitmapWidth, newBitmapHeight);
                                ImageUtils.compressAndSave(getActivity(), photoBitmap, AddLocationActivity.moreImagePaths.get(i), 50, uploadId + i + ".jpg");
                            } else {
                                photoBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(i)), bitmapWidth, bitmapHeight);
                                ImageUtils.compressAndSave(getActivity(), photoBitmap, AddLocationActivity.moreImagePaths.get(i), 50, uploadId + i + ".jpg");
                            }
                        }
                    }
                }

                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // A video must be compressed before sending, so submitLocation runs from the
                // compressor's success callback instead of right away.
                if (AddLocationActivity.mainMediaType.equals("video")) {
                    ArrayList<Uri> videoList = new ArrayList<>(Arrays.asList(
                            ImageUtils.getVideoUri(getActivity(), new File(AddLocationActivity.mainMediaPath))));

                    // The output name, uploadId plus the source file's extension, matches the
                    // main_media file name that submitLocation builds.
                    com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration fFmpegOptions = new com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration(uploadId + "."
                            + ImageUtils.getFileExtension(AddLocationActivity.mainMediaPath), "", true);

                    com.abedelazizshe.lightcompressorlibrary.VideoCompressor.start(getActivity(), videoList,
                            fFmpegOptions, new com.abedelazizshe.lightcompressorlibrary.config.Configuration(), new com.abedelazizshe.lightcompressorlibrary.CompressionListener() {
                                @Override
                                public void onCancelled(int index) {

                                }

                                @Override
                                public void onProgress(int index, float progress) {
                                    Log.e("FFmpeg onprogress? ", "progress");

                                }

                                @Override
                                public void onSuccess(int i, long newSize, String outputVideoPath) {
                                    Log.e("FFmpeg onSuccess? ", outputVideoPath);
                                    // The compressed result is copied by ImageUtils.copyFile under
                                    // the uploadId name, and the compressor's own output is
                                    // deleted before the send starts.
                                    ImageUtils.copyFile(outputVideoPath, uploadId);
                                    new File(outputVideoPath).delete();

                                    submitLocation();

                                }

                                @Override
                                public void onStart(int i) {
                                    Log.e("FFmpeg onSttttt? ", "sttttt");

                                }

                                @Override
                                public void onFailure(int i, String s) {
                                    Log.e("FFmpeg onflll? ", s);
                                    // A failed compression sends nothing and enables the buttons
                                    // again.
                                    restoreButtons();

                                }

                            });

                } else {
                    submitLocation();

                }
            }

        }.execute(null, null, null);
    }

    /**
     * Used both when the countdown runs out and when there is no connection. Its OK button only
     * dismisses the non-cancelable dialog and leaves the finish and customize buttons as they are.
     */
    public void showTimeoutDialog() {
        if (getActivity() == null) {
            return;
        }
        final View checkBoxView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView okButton = checkBoxView.findViewById(R.id.positive_button);

        final Dialog timeoutDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(checkBoxView);
        timeoutDialog.setCancelable(false);

        timeoutDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        timeoutDialog.show();


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeoutDialog.dismiss();
            }
        });

    }

    /**
     * Builds the request from AddLocationActivity's static fields and the temp files, starts the
     * countdown and sends. With no stored user id (default 0) only the progress views change and
     * nothing is sent.
     */
    public void submitLocation() {
        loadingBar.setVisibility(View.INVISIBLE);
        finishButton.setVisibility(View.GONE);
        uploadingBar.setVisibility(View.VISIBLE);

        int userId = userPreferences.getInt("user_id", 0);
        if (userId != 0) {

            //setup request params
            RequestParams params = new RequestParams();
            params.put("user_id", userId);
            params.put("type", AddLocationActivity.locationType);
            params.put("name", AddLocationActivity.locationName);
            params.put("description", AddLocationActivity.description);
            params.put("full_description", AddLocationActivity.fullDescription);
            params.put("service_product", AddLocationActivity.servicesProducts);
            params.put("business_hours", AddLocationActivity.locationBusinessHours);
            params.put("main_media_type", AddLocationActivity.mainMediaType);
            try {
                // File names here must match those written by compressAndUploadMedia. A missing
                // file stops the upload and restores the buttons, so nothing is sent.
                if (!AddLocationActivity.mainMediaPath.equals("")) {
                    if (AddLocationActivity.mainMediaType.equals("photo")) {
                        params.put("main_media", new File(AppConfig.TEMP_DIR_PATH, uploadId + ".jpg"));
                    } else if (AddLocationActivity.mainMediaType.equals("video")) {
                        // For a video two files go up: the thumbnail from doInBackground as
                        // video_thumbnail and the compressed video as main_media.
                        params.put("video_thumbnail", new File(AppConfig.TEMP_DIR_PATH, uploadId + ".jpg"));
                        params.put("main_media", new File(AppConfig.TEMP_DIR_PATH, uploadId + "." + ImageUtils.getFileExtension(AddLocationActivity.mainMediaPath)));
                    }
                    if (AddLocationActivity.moreImagePaths.size() > 0) {
                        for (int i = 0; i < AddLocationActivity.moreImagePaths.size(); i++) {
                            params.put("more_image" + i, new File(AppConfig.TEMP_DIR_PATH, uploadId + i + ".jpg"));
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                restoreButtons();
                return;
            }
            params.put("location_latitude", AddLocationActivity.latitude);
            params.put("location_longitude", AddLocationActivity.longitude);
            params.put("country_fr", AddLocationActivity.countryFr);
            params.put("country_en", AddLocationActivity.countryEn);
            params.put("locality_fr", AddLocationActivity.localityFr);
            params.put("locality_en", AddLocationActivity.localityEn);
            params.put("telephone", AddLocationActivity.locationPhone);
            params.put("email", AddLocationActivity.email);
            params.put("web_site", AddLocationActivity.webSite);

            // The same 500 s serves as the HTTP timeout and, as 500000 ms, as the local countdown.
            int timeoutSeconds = 500;
            if (networkChecker.isConnected()) {
                timeoutMillis = timeoutSeconds * 1000;
                startTimeout();

                NetworkRequests.putData(timeoutSeconds * 1000, appPreferences.getString(getString(R.string.add_location_), ""), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);

                        // Progress is kept in thousands of bytes so that long byte counts fit the
                        // int range of ProgressBar; a 5,000,000-byte body gives a max of 5000.
                        uploadingBar.setMax((int) (totalSize / 1000));
                        uploadingBar.setProgress((int) (bytesWritten / 1000));
                    }

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                        // A true flag means timeoutHandler has already shown the timeout dialog,
                        // so a late answer is dropped.
                        if (responseReceived)
                            return;
                        // Stops the countdown first, so it cannot post the timeout dialog for a
                        // request that has been answered.
                        timeoutThread.interrupt();
                        running = false;
                        cancelled = true;

                        // The result is acted on only while the screen is still there and the flow
                        // is still at this step.
                        if (getActivity() == null) {
                            return;
                        }
                        if (AddLocationActivity.currentStep.equals("customise_map_icon")) {

                            try {
                                // Expects a JSON array whose first object has a "message" field.
                                // Any message other than "success" leaves the screen and the temp
                                // files as they are, and a malformed body restores the buttons.
                                JSONObject jsonObject = response.getJSONObject(0);
                                String message = jsonObject.getString("message");
                                if (message.equals("success")) {

                                    // Cleanup builds the names exactly as doInBackground and
                                    // submitLocation did, so a change to the naming must be made
                                    // in all three places.
                                    if (AddLocationActivity.mainMediaType.equals("photo")) {
                                        //delete only photo
                                        new File(AppConfig.TEMP_DIR_PATH, uploadId + ".jpg").delete();
                                    } else if (AddLocationActivity.mainMediaType.equals("video")) {
                                        //first delete video thumbnail
                                        new File(AppConfig.TEMP_DIR_PATH, uploadId + ".jpg").delete();
                                        //delete real video
                                        new File(AppConfig.TEMP_DIR_PATH, uploadId + "." + ImageUtils.getFileExtension(AddLocationActivity.mainMediaPath)).delete();

                                    }
                                    if (AddLocationActivity.moreImagePaths.size() > 0) {
                                        for (int i = 0; i < AddLocationActivity.moreImagePaths.size(); i++) {
                                            new File(AppConfig.TEMP_DIR_PATH, uploadId + i + ".jpg").delete();
                                        }
                                    }

                                    // pass the new location's coordinates to the map screen
                                   MapsActivity.targetLatitude = AddLocationActivity.latitude;
                                   MapsActivity.targetLongitude = AddLocationActivity.longitude;

                                    // RESULT_OK with an empty intent tells the calling activity
                                    // that a location was added, and finish then closes this
                                    // activity.
                                    Intent returnIntent = new Intent();
                                    CustomizeMapIconFragment.this.getActivity().setResult(CustomizeMapIconFragment.this.getActivity().RESULT_OK, returnIntent);
                                    Toast.makeText(CustomizeMapIconFragment.this.getActivity(), CustomizeMapIconFragment.this.getString(R.string.location_added), Toast.LENGTH_LONG).show();
                                    CustomizeMapIconFragment.this.getActivity().finish();

                                }


                            } catch (JSONException e) {
                                restoreButtons();
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String errorResponse, Throwable throwable) {
                        // An HTTP or network failure stops the countdown, then enables the buttons
                        // again with an error toast.
                        timeoutThread.interrupt();
                        running = false;
                        cancelled = true;
                        restoreButtons();
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The JSON error body is turned into text, or null when it is absent, so
                        // both failure forms share one path.
                        onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                    }

                });

            } else {
                showTimeoutDialog();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddLocationActivity.setTitleText(getString(R.string.customize));

        apiClient = new NetworkRequests();
        // submitLocation asks networkChecker for the connection state before each send.
        networkChecker = new NetworkChecker(getActivity());

        // Gives timeoutThread a value before any upload; startTimeout replaces it with a fresh
        // thread each time the countdown starts.
        createTimeoutThread();

        customiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CustomMapIconFragment mCurrentFragment = new CustomMapIconFragment();

                // The step name custom_map_icon differs from customise_map_icon, so an upload
                // result checked against currentStep after this switch is not acted on.
                switchFragment(mCurrentFragment, "custom_map_icon");
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons are disabled so a second tap cannot start another compress and
                // upload with the same uploadId. They are enabled again after a failure.
                finishButton.setEnabled(false);
                customiseButton.setEnabled(false);
                compressAndUploadMedia();
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Preferences are loaded here because onActivityCreated and submitLocation read them, and
        // onCreateView runs first.
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");

        // Only fr and en change the resource locale before the layout is inflated; any other
        // stored value leaves the resources as they are.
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
        }

        View rootView = inflater.inflate(R.layout.fragment_customize_map_icon, container, false);

        // The upload code and onActivityCreated use these views, so they must be found here before
        // either of them runs.
        customiseButton = rootView.findViewById(R.id.customize);

        finishButton = rootView.findViewById(R.id.finish);

        loadingBar = rootView.findViewById(R.id.loading);
        uploadingBar = rootView.findViewById(R.id.uploading);
        layoutProgress = rootView.findViewById(R.id.media_compress_progression);

        return rootView;
    }
}
