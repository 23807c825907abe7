/*
 * Lets the user pick an image for the place's map marker, previews it at the place's coordinates,
 * and on finish uploads the whole place built up in AddLocationActivity's static fields.
 * onActivityResult takes the picked path from GalleryActivity and calls addLocationMarker, and the
 * finish button runs uploadMedia. Its background task writes resized copies to temp files named
 * from sessionId, then calls submitLocation, for a video only after the compressor succeeds.
 * submitLocation sends those files plus the text fields with a 500 s limit and, on a "success"
 * reply, deletes the temp files and finishes the activity with RESULT_OK. A timer thread,
 * timeoutHandler and the uploading, cancelled and timedOut flags track that request.
 */
package app.contact2;

/*
 * Custom map icon step ("custom_map_icon") of the place wizard, written from its callers
 * (CustomizeMapIconFragment, AddLocationActivity) as the place copy of app.contact.CustomMapIconFragment:
 * it previews the chosen icon on the map and uploads the place as CustomizeMapIconFragment does, plus map_icon.
 */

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
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;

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
     * mediaPath is the picked icon image, set only by onActivityResult; localeCode is the stored
     * language code.
     */
    private String mediaPath = "", localeCode = "";
    private TextView playServiceErrorText;
    public NetworkRequests requestClient;
    private SharedPreferences appPreferences, userPreferences;
    private NetworkChecker connectionChecker;
    private ProgressBar loadingBar;
    /**
     * Static, so the field is shared by every instance and points at the bar of the most recently
     * created view.
     */
    public static ProgressBar uploadProgressBar;
    /**
     * Read by the timer thread when it runs; submitLocation raises it to 500000 before starting
     * the timer, giving 25000 sleeps of 20 ms.
     */
    private int timeoutMillis = 120000;
    private Thread timeoutThread;
    private boolean timedOut = false;

    /**
     * Runs on the looper of the thread that constructed the fragment; once timedOut is set,
     * onSuccess ignores the reply, while onFailure still resets the views.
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
     * Random per fragment instance and the prefix of every temp file of this upload, so the names
     * uploadMedia writes match those submitLocation attaches and later deletes.
     */
    final String sessionId = UUID.randomUUID().toString();
    /**
     * Volatile because the timer thread reads cancelled; uploading blocks a second timer in
     * startTimeout.
     */
    private volatile boolean uploading = false, cancelled = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddLocationActivity.setTitleText(getString(R.string.customize));
        connectionChecker = new NetworkChecker(getActivity());
        requestClient = new NetworkRequests();
        createTimeoutThread();
        // Request code 1 is the one onActivityResult checks; GalleryActivity receives "map_icon"
        // under the key "extra".
        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("extra", "map_icon");
                startActivityForResult(intent, 1);
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons stay disabled through compression and upload; only resetUploadViews
                // re-enables them.
                selectImageButton.setEnabled(false);
                finishButton.setEnabled(false);
                uploadMedia();
            }
        });
    }

    /**
     * A fresh thread per request, since a Thread starts only once; resetting the flags keeps a new
     * upload from being treated as cancelled or timed out.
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
     * Returns the screen to its pre-upload state after a failed upload and shows a generic error
     * toast; skipped when detached.
     */
    private void resetUploadViews() {
        if (getActivity() == null) {
            return;
        }
        compressProgressLayout.setVisibility(View.GONE);
        uploadProgressBar.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
        selectImageButton.setEnabled(true);
        finishButton.setEnabled(true);
        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    private void addLocationMarker(final LatLng latLng, final String imagePath) {
        // The callback draws the picked image, scaled to about 10000 pixels, inside an
        // IconGenerator bubble, clears earlier markers so only one preview remains, and centres
        // the camera on it at zoom 8.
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

                mImageView.setImageBitmap(loadScaledBitmap(imagePath, 10000f, true));
                Bitmap icon = iconGenerator.makeIcon();
                com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions().position(latLng);
                options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon));
                googleMap.clear();
                googleMap.addMarker(options);
                CameraPosition mPosition = new CameraPosition.Builder().target(latLng).zoom(8f).build();
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(mPosition));
                mapView.invalidate();
                // Only onCreate and this onResume are forwarded to the MapView by this class.
                mapView.onResume();
            }
        });
    }

    /**
     * Only SUCCESS counts; any other status hides the preview map in onActivityResult.
     */
    private boolean isPlayServicesAvailable() {
        return com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    /**
     * Resizes to about pixels total area while keeping the aspect, then applies the EXIF rotation.
     * For 4000×3000 and 10000: ratio 0.75, w = (int) sqrt(13333.3) = 115, h = (int) (10000 / 115)
     * = 86. Smaller images are enlarged the same way. Rotation runs after scaling, so a 90° tag
     * yields 86×115. The path must decode to a bitmap.
     */
    public static Bitmap loadScaledBitmap(String path, float pixels, boolean filter) {
        Matrix matrix = new Matrix();
        try {
            // Any failure reading EXIF leaves the identity matrix, and orientation tags other than
            // the three rotations give 0°, so the image is used unrotated.
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
            matrix.postRotate(rotationAngle);
        } catch (Exception e) {
        }

        Bitmap srcBitmap = BitmapFactory.decodeFile(path);

        float ratio = (float) srcBitmap.getHeight() / srcBitmap.getWidth();

        int w = (int) Math.sqrt(pixels / ratio);
        int h = (int) (pixels / w);
        srcBitmap = Bitmap.createScaledBitmap(srcBitmap, w, h, filter);

        srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
        return srcBitmap;
    }

    @Override
    public void onDestroy() {
        if (uploading) {
            timeoutThread.interrupt();
            uploading = false;
            cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Builds the timer without starting it; run reads timeoutMillis only when the thread runs.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int timeInMillis = timeoutMillis / 20;

                for (int i = 0; i < timeInMillis; i++) {
                    // After a cancel the loop spins through its remaining count without sleeping;
                    // an interrupt only ends the current sleep.
                    if (!cancelled) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (!cancelled) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * onPreExecute shows the compress progress, doInBackground writes the resized files, and
     * onPostExecute chooses between video compression and a direct submitLocation.
     */
    public void uploadMedia() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // With no main media the extra images are skipped too, and only the icon file is
                // written.
                if (AddLocationActivity.mainMediaPath != null) {
                    if (AddLocationActivity.mainMediaType.equals("photo")) {
                        // Photos above 786432 pixels are cut to about that area keeping the
                        // aspect: 4000×3000 gives width (int) sqrt(786432 / 0.75) = 1024 and
                        // height 786432 / 1024 = 768. Smaller photos keep their size. Both are
                        // saved at quality 50 as sessionId + ".jpg".
                        if (BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath).getHeight() * BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath).getWidth() > 786432) {
                            int width = (int) Math.sqrt(786432f / ((float) BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath).getHeight() / BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath).getWidth()));
                            int height = 786432 / width;
                            Bitmap backgroundImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath), width, height);
                            ImageUtils.compressAndSave(getActivity(), backgroundImage, AddLocationActivity.mainMediaPath, 50, sessionId + ".jpg");
                        } else {
                            int height = (BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath).getHeight());
                            int width = (BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath).getWidth());
                            Bitmap backgroundImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddLocationActivity.mainMediaPath), width, height);
                            ImageUtils.compressAndSave(getActivity(), backgroundImage, AddLocationActivity.mainMediaPath, 50, sessionId + ".jpg");
                        }
                    } else if (AddLocationActivity.mainMediaType.equals("video")) {
                        // For a video, a frame thumbnail is saved at quality 100 under the same
                        // sessionId + ".jpg" name a photo would use.
                        Bitmap backgroundImage = ThumbnailUtils.createVideoThumbnail(AddLocationActivity.mainMediaPath, MediaStore.Images.Thumbnails.MINI_KIND);
                        ImageUtils.compressAndSave(getActivity(), backgroundImage, AddLocationActivity.mainMediaPath, 100, sessionId + ".jpg");
                    }

                    // Extra image n is resized by the same rule and saved as sessionId + n +
                    // ".jpg", so the first is "<uuid>0.jpg".
                    if (AddLocationActivity.moreImagePaths.size() > 0) {
                        for (int n = 0; n < AddLocationActivity.moreImagePaths.size(); n++) {
                            if (BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(n)).getHeight() * BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(n)).getWidth() > 786432) {
                                int width = (int) Math.sqrt(786432f / ((float) BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(n)).getHeight() / BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(n)).getWidth()));
                                int height = 786432 / width;
                                Bitmap backgroundImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(n)), width, height);
                                ImageUtils.compressAndSave(getActivity(), backgroundImage, AddLocationActivity.moreImagePaths.get(n), 50, sessionId + n + ".jpg");
                            } else {
                                int height = (BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(n)).getHeight());
                                int width = (BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(n)).getWidth());
                                Bitmap backgroundImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddLocationActivity.moreImagePaths.get(n)), width, height);
                                ImageUtils.compressAndSave(getActivity(), backgroundImage, AddLocationActivity.moreImagePaths.get(n), 50, sessionId + n + ".jpg");
                            }
                        }
                    }
                }

                // The icon is made from the picked image at about 10000 pixels, like the map
                // preview, and saved as "icon" + sessionId + ".jpg".
                Bitmap backgroundImage = loadScaledBitmap(mediaPath, 10000f, true);
                ImageUtils.rotateAndSave(backgroundImage, mediaPath, "icon" + sessionId + ".jpg");
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // A video goes through VideoCompressor first; only its onSuccess copies the result
                // under sessionId, deletes the compressor's file and calls submitLocation.
                // onFailure only logs and onCancelled does nothing, so neither leads to an upload.
                if (AddLocationActivity.mainMediaType.equals("video")) {
                    ArrayList<Uri> mUriList = new ArrayList<Uri>(Arrays.asList(ImageUtils.getVideoUri(getActivity(), new File(AddLocationActivity.mainMediaPath))));
                    com.abedelazizshe.lightcompressorlibrary.VideoCompressor.start(getActivity(), mUriList, new com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration(sessionId + "." + ImageUtils.getFileExtension(AddLocationActivity.mainMediaPath), "", true), new com.abedelazizshe.lightcompressorlibrary.config.Configuration(), new com.abedelazizshe.lightcompressorlibrary.CompressionListener() {
                        @Override
                        public void onCancelled(int videoUriPosition) {
                        }

                        @Override
                        public void onProgress(int converted, float progress) {
                            Log.e("FFmpeg onprogress? ", "progress");
                        }

                        @Override
                        public void onSuccess(int converted, long timeTaken, String filePath) {
                            Log.e("FFmpeg onSuccess? ", filePath);
                            ImageUtils.copyFile(filePath, sessionId);
                            File videoFile = new File(filePath);
                            videoFile.delete();
                            submitLocation();
                        }

                        @Override
                        public void onStart(int videoUriPosition) {
                            Log.e("FFmpeg onSttttt? ", "sttttt");
                        }

                        @Override
                        public void onFailure(int videoUriPosition, String errorMessage) {
                            Log.e("FFmpeg onflll? ", errorMessage);
                        }
                    });
                } else {
                    submitLocation();
                }
            }

            @Override
            protected void onPreExecute() {
                compressProgressLayout.setVisibility(View.VISIBLE);
            }
        }.execute(null, null, null);
    }

    /**
     * Not cancelable, so only OK closes it; returns when detached, because the timer can fire
     * after the fragment leaves.
     */
    public void showTimeoutDialog() {
        if (getActivity() == null) {
            return;
        }
        View timeoutDialog = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView okButton = timeoutDialog.findViewById(R.id.positive_button);
        final Dialog mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(timeoutDialog);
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

    public void submitLocation() {
        // The loading bar is hidden and the upload bar shown before the user check, so with no
        // stored user_id (0) nothing is sent and the upload bar stays on screen.
        loadingBar.setVisibility(View.INVISIBLE);
        finishButton.setVisibility(View.GONE);
        uploadProgressBar.setVisibility(View.VISIBLE);

        int mUserId = userPreferences.getInt("user_id", 0);

        if (mUserId != 0) {
            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
            params.put("user_id", mUserId);
            params.put("type", AddLocationActivity.locationType);
            params.put("name", AddLocationActivity.locationName);
            params.put("description", AddLocationActivity.description);
            params.put("full_description", AddLocationActivity.fullDescription);
            params.put("service_product", AddLocationActivity.servicesProducts);
            params.put("business_hours", AddLocationActivity.locationBusinessHours);
            params.put("main_media_type", AddLocationActivity.mainMediaType);

            // RequestParams.put with a File throws FileNotFoundException when the file is missing;
            // that ends this block, so later file entries, map_icon included, are left out while
            // the text fields below are still sent.
            try {
                if (!AddLocationActivity.mainMediaPath.equals("")) {
                    if (AddLocationActivity.mainMediaType.equals("photo")) {
                        // These names must match what uploadMedia wrote; extra images go out as
                        // more_image0, more_image1 and so on.
                        File myImage = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                        params.put("main_media", myImage);
                    } else if (AddLocationActivity.mainMediaType.equals("video")) {
                        File myVideoThumbnail = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                        params.put("video_thumbnail", myVideoThumbnail);
                        File myVideo = new File(AppConfig.TEMP_DIR_PATH, sessionId + "." + ImageUtils.getFileExtension(AddLocationActivity.mainMediaPath));
                        params.put("main_media", myVideo);
                    }

                    if (AddLocationActivity.moreImagePaths.size() > 0) {
                        for (int n = 0; n < AddLocationActivity.moreImagePaths.size(); n++) {
                            File otherImage = new File(AppConfig.TEMP_DIR_PATH, sessionId + n + ".jpg");
                            params.put("more_image" + n, otherImage);
                        }
                    }
                }
                File iconMapImage = new File(AppConfig.TEMP_DIR_PATH, "icon" + sessionId + ".jpg");
                params.put("map_icon", iconMapImage);
            } catch (FileNotFoundException e) {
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

            if (connectionChecker.isConnected()) {
                // The multipart upload gets a longer limit, set before startTimeout so the new
                // thread reads it.
                timeoutMillis = 500000;
                startTimeout();
                NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.add_location_), ""), params, new com.loopj.android.http.JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                            // Every failure stops the timer and resets the buttons and bars, even
                            // after a timeout.
                            timeoutThread.interrupt();
                            uploading = false;
                            cancelled = true;
                            resetUploadViews();
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                        onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                        // A reply after the timeout dialog is ignored; otherwise the timer is
                        // stopped before the step check.
                        if (timedOut) return;
                        timeoutThread.interrupt();
                        uploading = false;
                        cancelled = true;

                        // Skips when detached or when the wizard has moved past this step.
                        if (getActivity() == null || !AddLocationActivity.currentStep.equals("custom_map_icon")) {
                            return;
                        }

                        try {
                            // Only a first element whose "message" is "success" counts; then each
                            // temp file named from sessionId is deleted, MapsActivity is pointed
                            // at the new place and the activity finishes with RESULT_OK.
                            if (response.getJSONObject(0).getString("message").equals("success")) {
                                if (AddLocationActivity.mainMediaType.equals("photo")) {
                                    File myImage = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                                    myImage.delete();
                                } else if (AddLocationActivity.mainMediaType.equals("video")) {
                                    File myVideoThumbnail = new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg");
                                    myVideoThumbnail.delete();
                                    File myVideo = new File(AppConfig.TEMP_DIR_PATH, sessionId + "." + ImageUtils.getFileExtension(AddLocationActivity.mainMediaPath));
                                    myVideo.delete();
                                }

                                if (AddLocationActivity.moreImagePaths.size() > 0) {
                                    for (int n = 0; n < AddLocationActivity.moreImagePaths.size(); n++) {
                                        File otherImage = new File(AppConfig.TEMP_DIR_PATH, sessionId + n + ".jpg");
                                        otherImage.delete();
                                    }
                                }
                                File iconMapImage = new File(AppConfig.TEMP_DIR_PATH, "icon" + sessionId + ".jpg");
                                iconMapImage.delete();

                                MapsActivity.targetLatitude = AddLocationActivity.latitude;
                                MapsActivity.targetLongitude = AddLocationActivity.longitude;
                                Intent returnIntent = new Intent();
                                CustomMapIconFragment.this.getActivity().setResult(Activity.RESULT_OK, returnIntent);
                                Toast.makeText(CustomMapIconFragment.this.getActivity(), getString(R.string.location_added), Toast.LENGTH_LONG).show();
                                CustomMapIconFragment.this.getActivity().finish();
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);

                        // Sizes are divided by 1000 to fit the int bar: 5,000,000 of 8,000,000
                        // bytes becomes 5000 of 8000.
                        uploadProgressBar.setMax((int) (totalSize / 1000));
                        uploadProgressBar.setProgress((int) (bytesWritten / 1000));
                    }
                });
            } else {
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

        // A stored "fr" or "en" is pushed into the resources before inflation so the layout uses
        // it; other values leave the configuration unchanged.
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
        finishButton.setBackgroundResource(R.drawable.blue_button);
        loadingBar = v.findViewById(R.id.loading);
        uploadProgressBar = v.findViewById(R.id.uploading);
        overviewLayout = v.findViewById(R.id.overview_layout);
        mapView = v.findViewById(R.id.map_view);
        playServiceErrorText = v.findViewById(R.id.play_service_error);
        // MapView needs onCreate with the saved state before addLocationMarker can request its
        // map.
        mapView.onCreate(savedInstanceState);
        compressProgressLayout = v.findViewById(R.id.media_compress_progression);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used by the select button; the picked path arrives as the
        // "path" extra.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Without Play Services the map is hidden and the error text shown, and mediaPath
                // is not updated.
                if (isPlayServicesAvailable()) {
                    overviewLayout.setVisibility(View.VISIBLE);
                    mediaPath = data.getStringExtra("path");
                    addLocationMarker(new LatLng(AddLocationActivity.latitude, AddLocationActivity.longitude), mediaPath);
                } else {
                    mapView.setVisibility(View.GONE);
                    playServiceErrorText.setVisibility(View.VISIBLE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
