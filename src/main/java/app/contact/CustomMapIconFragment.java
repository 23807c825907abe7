/*
 * Lets the user pick an image for the opportunity's map marker, previews it on a MapView at the
 * opportunity's coordinates, and on finish uploads the whole opportunity. The upload runs in
 * steps: uploadMedia prepares scaled copies of the main media, the extra images and the icon in an
 * AsyncTask. It then compresses a video main media through a callback, and only after that calls
 * submitOpportunity, which builds the multipart request from AddOpportunityActivity's static
 * fields. A separate timer thread runs while the request is pending. The timer thread, its Handler
 * and the response callbacks coordinate through the uploading, cancelled and timedOut flags. The
 * icon is built from mediaPath, which is only set when the gallery result arrives in
 * onActivityResult.
 */
package app.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.ui.IconGenerator;
import com.google.android.gms.common.ConnectionResult;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomMapIconFragment extends Fragment {

    private Button selectImageButton, finishButton;
    private LinearLayout overviewLayout, compressProgressLayout;
    private MapView mapView;
    private com.google.android.gms.maps.GoogleMap googleMap;
    /**
     * mediaPath holds the gallery's "path" extra and feeds both the marker preview and the icon
     * file built in uploadMedia; localeCode is the stored "locale" preference that onCreateView
     * reads.
     */
    private String mediaPath = "", localeCode = "";
    private TextView playServiceErrorText;
    public NetworkRequests requestClient;
    private SharedPreferences appPreferences, userPreferences;
    private NetworkChecker connectionChecker;
    private ProgressBar loadingBar;
    /**
     * Static, so it refers to the bar bound by the most recently created view of this fragment;
     * onProgress scales it in units of 1000 bytes.
     */
    public static ProgressBar uploadProgress;
    /**
     * Read by the timer thread when it starts: 120000 gives 6000 sleeps of 20 ms.
     * submitOpportunity raises it to 500000 before starting the timer, which gives 25000 sleeps.
     */
    private int timeoutMillis = 120000;
    /**
     * Replaced by createTimeoutThread before each start, because a Thread object can be started
     * only once.
     */
    private Thread timeoutThread;
    /**
     * Set when the timer fires; onSuccess then ignores a late response, since the user has already
     * been shown the timeout dialog.
     */
    private boolean timedOut = false;
    /**
     * Receives the single message the timer thread sends when it was not cancelled. Clearing
     * uploading lets a later startTimeout create and start a fresh timer.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            uploading = false;
            showTimeoutDialog();
        }
    };
    /**
     * Fixed for the fragment's lifetime and used as the prefix of every temp file name. Examples
     * are sessionId.jpg, sessionId0.jpg for the first extra image, iconsessionId.jpg and sessionId
     * plus the video's extension. Preparation, upload and cleanup rebuild the same names to find
     * the same files.
     */
    final String sessionId = UUID.randomUUID().toString();
    /**
     * Volatile because the timer thread reads cancelled while the main thread writes both flags.
     */
    private volatile boolean uploading = false, cancelled = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddOpportunityActivity.setTitleText(getString(R.string.customize));
        connectionChecker = new NetworkChecker(getActivity());
        requestClient = new NetworkRequests();
        // Creates an unstarted timer so timeoutThread is not null before the first upload;
        // startTimeout replaces it anyway.
        createTimeoutThread();
        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("extra", "map_icon");
                // Request code 1 is the only code onActivityResult handles, and it reads the
                // chosen file from the "path" extra.
                startActivityForResult(intent, 1);
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled before the upload so a second tap can't start another
                // one. They are enabled again when the upload fails.
                selectImageButton.setEnabled(false);
                finishButton.setEnabled(false);
                uploadMedia();
            }
        });
    }

    /**
     * The uploading guard keeps a second timer from starting while one is running. cancelled is
     * reset before start(), so the new thread does not see a cancel left over from the previous
     * upload and exit at once.
     */
    private void startTimeout() {
        if (!uploading) {
            createTimeoutThread();
            cancelled = false;
            timeoutThread.start();
            uploading = true;
            timedOut = false;
        }
    }

    /**
     * Returns early when the fragment is detached, because getString and the Toast need an
     * attached activity. Called on every failure path: video compression failure, a missing upload
     * file, a failed request, or an unreadable response.
     */
    private void resetUploadViews() {
        if (getActivity() == null) {
            return;
        }
        compressProgressLayout.setVisibility(View.GONE);
        uploadProgress.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
        selectImageButton.setEnabled(true);
        finishButton.setEnabled(true);
        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    /**
     * The marker is drawn asynchronously, once getMapAsync delivers the map. The chosen image is
     * scaled to about 10000 pixels, placed in an ImageView sized by the custom_profile_image
     * dimension, and rendered into a bubble bitmap by IconGenerator.
     */
    private void addLocationMarker(final LatLng latLng, final String imagePath) {
        mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap aGoogleMap) {
                googleMap = aGoogleMap;
                IconGenerator iconGenerator = new IconGenerator(getActivity());
                ImageView mImageView = new ImageView(getActivity());
                int profileSize = (int) getResources().getDimension(R.dimen.custom_profile_image);
                mImageView.setLayoutParams(new ViewGroup.LayoutParams(profileSize, profileSize));
                mImageView.setAdjustViewBounds(true);
                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iconGenerator.setContentView(mImageView);
                // With 10000 pixels a square image becomes 100 by 100, which is small enough to
                // serve as a marker icon.
                mImageView.setImageBitmap(loadScaledBitmap(imagePath, 10000f, true));
                Bitmap icon = iconGenerator.makeIcon();
                com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions().position(latLng);
                options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon));
                // Clearing first means picking another image replaces the marker instead of
                // stacking a second one.
                googleMap.clear();
                googleMap.addMarker(options);
                CameraPosition mPosition = new CameraPosition.Builder().target(latLng).zoom(8f).build();
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(mPosition));
                mapView.invalidate();
                // MapView needs its lifecycle calls forwarded; onCreate is called in onCreateView,
                // and this onResume lets the map draw the new marker.
                mapView.onResume();
            }
        });
    }

    private boolean isPlayServicesAvailable() {
        // Any result other than SUCCESS, such as missing, outdated or disabled services, counts as
        // unavailable.
        return com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    /**
     * Reads the EXIF orientation first, then decodes and scales the image to about the given pixel
     * area, and finally rotates the small result. Rotating after scaling keeps the rotation cheap.
     */
    public static Bitmap loadScaledBitmap(String path, float pixels, boolean filter) {
        Matrix matrix = new Matrix();
        // If the file has no readable EXIF data the exception is swallowed and the matrix stays
        // the identity, so the image is only scaled.
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationAngle = 0;
            // Only the three plain rotations are mapped; mirrored or transposed orientations leave
            // the angle at 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
            matrix.postRotate(rotationAngle);
        } catch (Exception e) {

        }
        // decodeFile returns null when the file can't be decoded, and the following getHeight call
        // then throws a NullPointerException.
        Bitmap srcBitmap = BitmapFactory.decodeFile(path);
        // Scale to roughly the given pixel count while keeping the aspect ratio
        float ratio = (float) srcBitmap.getHeight() / srcBitmap.getWidth();
        // Example: a 4000 by 3000 photo gives ratio 0.75, w = (int) sqrt(10000 / 0.75) = 115 and h
        // = (int) (10000 / 115) = 86. That is 9890 pixels, and the aspect ratio is kept.
        int w = (int) Math.sqrt(pixels / ratio);
        int h = (int) (pixels / w);
        srcBitmap = Bitmap.createScaledBitmap(srcBitmap, w, h, filter);
        // Applies the EXIF rotation; with 90 degrees, the 115 by 86 bitmap becomes 86 by 115.
        srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
        return srcBitmap;
    }

    @Override
    public void onDestroy() {
        // Only a started upload has a running timer to stop. Setting cancelled makes the timer's
        // remaining iterations skip their sleeps and suppresses its message, so no dialog opens
        // for a destroyed fragment.
        if (uploading) {
            timeoutThread.interrupt();
            uploading = false;
            cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Only builds the thread; startTimeout starts it.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits in 20 ms steps and reports a timeout unless cancelled meanwhile
                int timeInMillis = timeoutMillis / 20;
                // An interrupt only cuts the current 20 ms sleep short and is swallowed. What ends
                // the wait early is cancelled, which makes every later iteration skip the sleep.
                for (int i = 0; i < timeInMillis; i++) {
                    if (!cancelled) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }
                // The Handler gets at most one message per timer, and none when the upload was
                // cancelled before the count finished.
                if (!cancelled) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Runs the file preparation off the main thread. onPreExecute shows the compression progress
     * layout, doInBackground writes the temp files, and onPostExecute either compresses a video
     * first or submits directly.
     */
    public void uploadMedia() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // When mainMediaPath is null, no main media or extra images are prepared, but
                // the map icon below is still made.
                if (AddOpportunityActivity.mainMediaPath != null) {

                    // Images above 786432 pixels are scaled down before being saved
                    if (AddOpportunityActivity.mainMediaType.equals("photo")) {
                        // Example: a 4000 by 3000 photo has 12000000 pixels, which is above the
                        // limit. width = (int) sqrt(786432 / 0.75) = 1024 and height = 786432 /
                        // 1024 = 768, so the size falls to the limit and the ratio is kept.
                        if (BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getHeight() * BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getWidth() > 786432) {
                            int width = (int) Math.sqrt(786432f / ((float) BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getHeight() / BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getWidth()));
                            int height = 786432 / width;
                            // extractThumbnail center-crops to the target size; the target keeps
                            // the source ratio, so at most a few pixels are lost to rounding.
                            Bitmap backgroundImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath), width, height);
                            ImageUtils.compressAndSave(getActivity(), backgroundImage, AddOpportunityActivity.mainMediaPath, 50, sessionId + ".jpg");
                        } else {
                            // Small photos keep their own size and are only re-encoded at quality
                            // 50 under the session name.
                            int height = (BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getHeight());
                            int width = (BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath).getWidth());
                            Bitmap backgroundImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddOpportunityActivity.mainMediaPath), width, height);
                            ImageUtils.compressAndSave(getActivity(), backgroundImage, AddOpportunityActivity.mainMediaPath, 50, sessionId + ".jpg");
                        }
                    } else if (AddOpportunityActivity.mainMediaType.equals("video")) {
                        // Only "photo" and "video" produce a main media file; any other
                        // mainMediaType value leaves none. The video thumbnail uses the same
                        // sessionId.jpg name as a main photo, and submitOpportunity attaches it
                        // under a different field.
                        Bitmap backgroundImage = ThumbnailUtils.createVideoThumbnail(AddOpportunityActivity.mainMediaPath, MediaStore.Images.Thumbnails.MINI_KIND);
                        // Saved at quality 100, unlike the photos, which are saved at quality 50.
                        ImageUtils.compressAndSave(getActivity(), backgroundImage, AddOpportunityActivity.mainMediaPath, 100, sessionId + ".jpg");
                    }

                    // Index n fixes the file name sessionId plus n plus .jpg, and
                    // submitOpportunity sends that file as "more_image" plus n. The order of
                    // moreImagePaths therefore decides which field holds which image.
                    if (AddOpportunityActivity.moreImagePaths.size() > 0) {

                        for (int n = 0; n < AddOpportunityActivity.moreImagePaths.size(); n++) {
                            if (BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(n)).getHeight() * BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(n)).getWidth() > 786432) {
                                int width = (int) Math.sqrt(786432f / ((float) BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(n)).getHeight() / BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(n)).getWidth()));
                                int height = 786432 / width;
                                Bitmap backgroundImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(n)), width, height);
                                ImageUtils.compressAndSave(getActivity(), backgroundImage, AddOpportunityActivity.moreImagePaths.get(n), 50, sessionId + n + ".jpg");
                            } else {
                                int height = (BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(n)).getHeight());
                                int width = (BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(n)).getWidth());
                                Bitmap backgroundImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddOpportunityActivity.moreImagePaths.get(n)), width, height);
                                ImageUtils.compressAndSave(getActivity(), backgroundImage, AddOpportunityActivity.moreImagePaths.get(n), 50, sessionId + n + ".jpg");
                            }
                        }
                    }
                }

                // The icon file is prepared on every upload, from the image chosen in
                // onActivityResult, at the same scale of about 10000 pixels as the marker preview.
                Bitmap backgroundImage = loadScaledBitmap(mediaPath, 10000f, true);
                ImageUtils.rotateAndSave(backgroundImage, mediaPath, "icon" + sessionId + ".jpg");
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // submitOpportunity runs only from the success callback onSuccess. A failed conversion
                // logs and restores the controls, and nothing is sent.
                if (AddOpportunityActivity.mainMediaType.equals("video")) {
                    ArrayList<Uri> mUriList = new ArrayList<Uri>(Arrays.asList(ImageUtils.getVideoUri(getActivity(), new File(AddOpportunityActivity.mainMediaPath))));
                    // The output name sessionId plus the original extension is the same name
                    // submitOpportunity attaches as main_media and onSuccess deletes after upload.
                    com.abedelazizshe.lightcompressorlibrary.VideoCompressor.start(getActivity(), mUriList, new com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration(sessionId + "." + ImageUtils.getFileExtension(AddOpportunityActivity.mainMediaPath), "", true), new com.abedelazizshe.lightcompressorlibrary.config.Configuration(), new com.abedelazizshe.lightcompressorlibrary.CompressionListener() {
                        @Override
                        public void onCancelled(int videoUriPosition) {

                        }

                        @Override
                        public void onProgress(int converted, float progress) {
                            // Progress is only logged; the compression layout shown in
                            // onPreExecute is the only visible progress indicator.
                            Log.e("FFmpeg onprogress? ", "progress");
                        }

                        @Override
                        public void onSuccess(int converted, long timeTaken, String filePath) {
                            Log.e("FFmpeg onSuccess? ", filePath);
                            // ImageUtils.copyFile is given the compressed output path and the
                            // sessionId. The output at filePath is then deleted, and the request
                            // is built.
                            ImageUtils.copyFile(filePath, sessionId);
                            File videoFile = new File(filePath);
                            videoFile.delete();
                            submitOpportunity();
                        }

                        @Override
                        public void onStart(int videoUriPosition) {
                            Log.e("FFmpeg onSttttt? ", "sttttt");
                        }

                        @Override
                        public void onFailure(int videoUriPosition, String errorMessage) {
                            Log.e("FFmpeg onflll? ", errorMessage);
                            // The compression progress layout is hidden again here, and both
                            // buttons are re-enabled.
                            resetUploadViews();
                        }
                    });
                } else {
                    submitOpportunity();
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground, so the layout appears before any
                // file work starts.
                compressProgressLayout.setVisibility(View.VISIBLE);
            }
        }.execute(null, null, null);
    }

    public void showTimeoutDialog() {
        // Skipped when detached, because the inflater and the Dialog need the activity.
        if (getActivity() == null) {
            return;
        }
        View timeoutDialog = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView okButton = timeoutDialog.findViewById(R.id.positive_button);
        final Dialog mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(timeoutDialog);
        // Not cancelable, so only the OK button closes it. The same dialog serves both a timer
        // expiry and a missing connection.
        mBottomSheetDialog.setCancelable(false);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    public void submitOpportunity() {
        // The view switches to the upload state before the user id check, and from here on the
        // upload bar shows progress instead of the finish button.
        loadingBar.setVisibility(View.INVISIBLE);
        finishButton.setVisibility(View.GONE);
        uploadProgress.setVisibility(View.VISIBLE);

        // 0 is the default when no id is stored, and in that case no request is built or sent.
        int mUserId = userPreferences.getInt("user_id", 0);

        if (mUserId != 0) {
            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
            params.put("type_of_added_opportunity", AddOpportunityActivity.adderType);
            params.put("id_of_place_adder", AddOpportunityActivity.placeOpportunityId);
            params.put("user_id", mUserId);
            params.put("type", AddOpportunityActivity.opportunityType);
            params.put("description", AddOpportunityActivity.opportunityDescription);
            params.put("name", AddOpportunityActivity.opportunityName);
            params.put("main_media_type", AddOpportunityActivity.mainMediaType);

            // params.put can throw FileNotFoundException. A missing file stops the upload and
            // restores the controls, so no request is sent.
            try {
                // The file names here must match the ones uploadMedia wrote. Extra images are
                // attached only when a main media path is set and not empty.
                if (AddOpportunityActivity.mainMediaPath != null && !AddOpportunityActivity.mainMediaPath.equals("")) {
                    if (AddOpportunityActivity.mainMediaType.equals("photo")) {
                        File myImage = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                        // A photo goes out as main_media; a video adds its thumbnail as
                        // video_thumbnail and the compressed video as main_media.
                        params.put("main_media", myImage);
                    } else if (AddOpportunityActivity.mainMediaType.equals("video")) {
                        File myVideoThumbnail = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                        params.put("video_thumbnail", myVideoThumbnail);
                        File myVideo = new File(AppConfig.TEMP_DIR_PATH, sessionId + "." + ImageUtils.getFileExtension(AddOpportunityActivity.mainMediaPath));
                        params.put("main_media", myVideo);
                    }

                    if (AddOpportunityActivity.moreImagePaths.size() > 0) {

                        for (int n = 0; n < AddOpportunityActivity.moreImagePaths.size(); n++) {
                            File otherImage = new File(AppConfig.TEMP_DIR_PATH, sessionId + n + ".jpg");
                            // Produces fields more_image0, more_image1 and so on, one for each
                            // entry in moreImagePaths.
                            params.put("more_image" + n, otherImage);
                        }
                    }
                }
                File iconMapImage = new File(AppConfig.TEMP_DIR_PATH, "icon" + sessionId + ".jpg");
                // The map icon is attached whether or not any main media exists.
                params.put("map_icon", iconMapImage);
            } catch (FileNotFoundException e) {
                resetUploadViews();
                return;
            }

            params.put("country_fr", AddOpportunityActivity.opportunityCountry);
            params.put("country_en", AddOpportunityActivity.opportunityCountryEn);
            params.put("locality_fr", AddOpportunityActivity.opportunityLocalityFr);
            params.put("locality_en", AddOpportunityActivity.opportunityLocalityEn);
            params.put("location_latitude", AddOpportunityActivity.opportunityLatitude);
            params.put("location_longitude", AddOpportunityActivity.opportunityLongitude);
            params.put("telephone", AddOpportunityActivity.opportunityTelephones);
            params.put("email", AddOpportunityActivity.opportunityEmails);
            params.put("web_site", AddOpportunityActivity.opportunityWebSites);

            if (connectionChecker.isConnected()) {
                // Set before startTimeout so the new thread reads 500000 when it runs, about 500
                // seconds in 20 ms steps, matching the timeout value passed to putData.
                timeoutMillis = 500000;
                startTimeout();
                // The endpoint comes from the app preferences under the key named by
                // R.string.add_opportunity_, with "" as the default.
                NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.add_opportunity_), ""), params, new com.loopj.android.http.JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                            timeoutThread.interrupt();
                            uploading = false;
                            cancelled = true;
                            resetUploadViews();
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                        // Handles JSON error bodies by passing them to the string variant, as text
                        // or as null when the body is missing.
                        onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                        // A response after the timer fired is dropped; uploading was already
                        // cleared by the Handler.
                        if (timedOut) return;
                        timeoutThread.interrupt();
                        uploading = false;
                        cancelled = true;

                        // The timer is stopped before this check, so a response that arrives after
                        // the user left this step or the screen can't later raise the timeout
                        // dialog.
                        if (getActivity() == null || !AddOpportunityActivity.currentStep.equals("custom_map_icon")) {
                            return;
                        }

                        try {
                            // Only a first array element whose "message" is "success" leads to
                            // cleanup and closing. An empty array or a missing key throws
                            // JSONException, which restores the controls.
                            if (response.getJSONObject(0).getString("message").equals("success")) {
                                if (AddOpportunityActivity.mainMediaType.equals("photo")) {
                                    File myImage = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                                    // The cleanup rebuilds the same session file names used for
                                    // the upload, so each temp file from this upload is removed.
                                    myImage.delete();
                                } else if (AddOpportunityActivity.mainMediaType.equals("video")) {
                                    File myVideoThumbnail = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                                    myVideoThumbnail.delete();
                                    File myVideo = new File(AppConfig.TEMP_DIR_PATH, sessionId + "." + ImageUtils.getFileExtension(AddOpportunityActivity.mainMediaPath));
                                    myVideo.delete();
                                }

                                if (AddOpportunityActivity.moreImagePaths.size() > 0) {

                                    for (int n = 0; n < AddOpportunityActivity.moreImagePaths.size(); n++) {
                                        File otherImage = new File(AppConfig.TEMP_DIR_PATH, sessionId + n + ".jpg");
                                        otherImage.delete();
                                    }
                                }
                                File iconMapImage = new File(AppConfig.TEMP_DIR_PATH, "icon" + sessionId + ".jpg");
                                iconMapImage.delete();

                                // Hands the new opportunity's coordinates to MapsActivity through
                                // its static fields.
                                MapsActivity.targetLatitude = AddOpportunityActivity.opportunityLatitude;
                                MapsActivity.targetLongitude = AddOpportunityActivity.opportunityLongitude;
                                Intent returnIntent = new Intent();
                                // RESULT_OK tells the calling activity the opportunity was added;
                                // finish then closes the whole add flow.
                                CustomMapIconFragment.this.getActivity().setResult(Activity.RESULT_OK, returnIntent);
                                Toast.makeText(CustomMapIconFragment.this.getActivity(), getString(R.string.opportunity_added), Toast.LENGTH_LONG).show();
                                CustomMapIconFragment.this.getActivity().finish();
                            }
                        } catch (JSONException e) {
                            resetUploadViews();
                        }
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        // Dividing by 1000 keeps the long byte counts in int range. For example,
                        // 2500000 of 5000000 bytes sets max 5000 and progress 2500, which is half.
                        uploadProgress.setMax((int) (totalSize / 1000));
                        uploadProgress.setProgress((int) (bytesWritten / 1000));
                    }
                });
            } else {
                // Without a connection no timer starts and no request is sent; only the timeout
                // dialog is shown.
                showTimeoutDialog();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        localeCode = appPreferences.getString("locale", "");

        Configuration config = new Configuration();

        // Only "fr" and "en" change the resources' locale; any other value, including the empty
        // default, keeps the current configuration.
        switch (localeCode) {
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

        View v = inflater.inflate(R.layout.fragment_custom_map_icon, container, false);
        selectImageButton = v.findViewById(R.id.select_image);
        finishButton = v.findViewById(R.id.finish);
        finishButton.setBackgroundResource(R.drawable.red_button);
        loadingBar = v.findViewById(R.id.loading);
        uploadProgress = v.findViewById(R.id.uploading);
        overviewLayout = v.findViewById(R.id.overview_layout);
        mapView = v.findViewById(R.id.map_view);
        playServiceErrorText = v.findViewById(R.id.play_service_error);
        // MapView must receive onCreate with the saved state before use; addLocationMarker later
        // calls its onResume.
        mapView.onCreate(savedInstanceState);
        compressProgressLayout = v.findViewById(R.id.media_compress_progression);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the gallery request started by the select button. A cancelled pick leaves
        // mediaPath and the map unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (isPlayServicesAvailable()) {
                    overviewLayout.setVisibility(View.VISIBLE);
                    // mediaPath is set only when Play Services is available; otherwise the map is
                    // hidden and an error text is shown, and mediaPath keeps its earlier value.
                    mediaPath = data.getStringExtra("path");
                    addLocationMarker(new LatLng(AddOpportunityActivity.opportunityLatitude, AddOpportunityActivity.opportunityLongitude), mediaPath);
                } else {
                    mapView.setVisibility(View.GONE);
                    playServiceErrorText.setVisibility(View.VISIBLE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
