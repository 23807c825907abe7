/*
 * Lets the user crop a picture, given as a file path in the arguments, to a fixed square, then
 * scales it down when it holds more than 1024*768 pixels, saves it as a JPEG and uploads it with
 * the user id. The upload is a PUT request. A background watchdog thread started by startTimeout
 * posts to timeoutHandler if neither request callback marks the request finished within
 * timeoutMillis. The handler then shows a dialog and restores the screen. The flags responded,
 * requestRunning and timedOut are shared by the callbacks, the watchdog and onDestroy. On success
 * the returned photo value is stored in the "user_informations" preferences and the screen returns
 * to AccountFragment.
 */
package app.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.theartofdev.edmodo.cropper.CropImageView;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhotoFragment extends Fragment {
    /**
     * photoPath comes from the "uri_path" argument, and savedFileName is set only in
     * onActivityResult.
     */
    private String photoPath = "", savedFileName = "", extraText = "";
    public NetworkRequests apiClient;
    private int userId;
    private SharedPreferences appPrefs;
    private String localeCode = "";
    private CropImageView cropImageView;
    private ImageButton cancelButton, acceptButton;
    private View whiteOverlay;
    private ProgressBar loadingBar;

    // Network check
    private NetworkChecker networkChecker;

    // Timeout variables
    private Thread timeoutThread;
    /**
     * Matches the 500000 ms passed to NetworkRequests.putData, so the watchdog fires no earlier
     * than the request's own timeout.
     */
    private int timeoutMillis = 500000;
    private boolean responded = false;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment, normally the main thread. Its UI work therefore runs there even
     * though the watchdog thread sends the message. Setting responded here makes a reply that
     * arrives after the timeout return at once.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            responded = true;
            requestRunning = false;

            showTimeoutDialog();
            resetScreen();
        }
    };
    private boolean requestRunning = false;
    /**
     * volatile because the watchdog thread reads it in its loop while the UI thread sets it.
     */
    private volatile boolean timedOut = false;

    /**
     * A new Thread is built on each start because a Java Thread can be started only once. The
     * guard keeps a second watchdog from running while a request is pending.
     */
    private void startTimeout() {
        if (!requestRunning) {
            createTimeoutThread();
            timedOut = false;
            timeoutThread.start();

            requestRunning = true;
            responded = false;
        }
    }

    /**
     * Setting timedOut makes the watchdog skip its remaining sleeps and send no message, so the
     * handler never touches a destroyed fragment's views.
     */
    @Override
    public void onDestroy() {
        // Stop a running timeout
        if(requestRunning) {
            timeoutThread.interrupt();

            requestRunning = false;
            timedOut = true;
        }

        super.onDestroy();
    }

    /**
     * DashboardActivity.currentScreen is what the upload callback compares against
     * "account_change_photo", so a reply that arrives after navigating away is ignored.
     */
    public void navigateTo(Fragment fragment, String name) {
        // Replace the container with the given fragment
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.container, fragment);
        transaction.commit();

        // Remember which screen is shown
        if (name != null) DashboardActivity.currentScreen = name;
    }

    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The pass count is timeoutMillis / 20; for 500000 that is 25,000 passes of
                // 20 ms. Once timedOut is true the remaining passes skip the
                // sleep, so the loop ends at once.
                for (int i = 0, length = timeoutMillis / 20; i < length; i++) {
                    // An interrupt only cuts short the current sleep, which is swallowed. The loop
                    // ends early only because the interrupting code also sets timedOut.
                    if (!timedOut) {
                        try {
                            Thread.sleep(20L);
                        } catch (InterruptedException interruptedException) {
                            // Do nothing
                        }
                    }
                }

                if (!timedOut) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    public void showTimeoutDialog() {
        // Returns without a dialog when the fragment is detached, since the dialog needs an
        // activity context.
        if (getActivity() == null) return;
        // Show timeout dialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView dialog_positive = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        // Not cancelable, so only the positive button can close it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        dialog_positive.setOnClickListener(view1 -> dialog.dismiss());
    }

    /**
     * Undoes the busy state: onPreExecute showed the overlay and the bar, and the accept click
     * disabled cancel.
     */
    private void resetScreen() {
        whiteOverlay.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        cancelButton.setEnabled(true);
    }

    public void savePreference(String data, String option) {
        // Create object of the SharedPreferences
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(option, data);
        // apply writes the edit asynchronously.
        editor.apply();
    }

    public void uploadPhoto(Bitmap croppedBitmap) {

        // One random name is shared by the background save, the file attached to the request and
        // the deletion after success.
        String filename = UUID.randomUUID().toString();

        // Resize image and upload it
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Resize the picture and save it
                Bitmap image;
                int height_limit = 1024 * 768;
                // Example: a 1500x1500 crop has 2,250,000 pixels, which is over the 786432 limit.
                // The ratio is 1.0, the width is (int)sqrt(786432) = 886 and the height is 786432
                // / 886 = 887. For 2000 wide by 1500 high, the ratio is 0.75, giving 1024x768.
                if (croppedBitmap.getHeight() * croppedBitmap.getWidth() > height_limit) {
                    float landscapeRatio = (float) croppedBitmap.getHeight() / croppedBitmap.getWidth();
                    int landscapeWidth = (int) Math.sqrt(height_limit / landscapeRatio);
                    int landscapeHeight = height_limit / landscapeWidth;

                    image = ThumbnailUtils.extractThumbnail(croppedBitmap, landscapeWidth, landscapeHeight);
                    // The upload step below reads the file from AppConfig.TEMP_DIR_PATH under this
                    // same name.
                    ImageUtils.compressAndSave(getActivity(), image, "", 100, filename+".jpg");
                }

                else {
                    // Within the limit the bitmap keeps its own size; extractThumbnail is called
                    // with the source dimensions.
                    image = ThumbnailUtils.extractThumbnail(croppedBitmap, croppedBitmap.getWidth(), croppedBitmap.getHeight());
                    ImageUtils.compressAndSave(getActivity(), image, "", 100,filename+".jpg");
                }

                return "";
            }

            // Runs on the UI thread before doInBackground, so the overlay covers the screen during
            // resizing as well as the upload.
            @Override protected void onPreExecute() {
                whiteOverlay.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread after the file is written; the returned string is not
                // used.
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("user_id", userId);
                try {
                    // A FileNotFoundException from this block is caught below and ends the attempt
                    // with an error message.
                    params.put("user_photo", new File(AppConfig.TEMP_DIR_PATH, filename + ".jpg"));

                    // When offline, nothing is sent, and the same timeout dialog is shown.
                    if (networkChecker.isConnected()) {
                        // Timeout related
                        startTimeout();

                        // The URL is read from the app preferences under the key named by
                        // R.string.change_photo_, with "" when absent.
                        NetworkRequests.putData(500000, appPrefs.getString(getString(R.string.change_photo_), ""), params, new com.loopj.android.http.JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                                // TIMEOUT RELATED (If server responds after timeout, do nothing)
                                if (responded) return;

                                // Timeout related
                                timeoutThread.interrupt();
                                // Clearing requestRunning lets startTimeout run again for a retry.
                                requestRunning = false;
                                timedOut = true;

                                // If user changed the screen midway, do nothing
                                if (!DashboardActivity.currentScreen.equals("account_change_photo")) return;

                                // The response must be an array whose first object holds
                                // "message". Values other than "success" or "failed" are ignored;
                                // malformed JSON shows an error.
                                try {
                                    // Missing "message" or "user_photo" keys, or an empty array,
                                    // throw JSONException and go to the catch below.
                                    JSONObject userData = response.getJSONObject(0);
                                    String isError = userData.getString("message");

                                    if (isError.equals("success")) {
                                        // Delete the uploaded temporary file
                                        new File(AppConfig.TEMP_DIR_PATH, filename + ".jpg").delete();

                                        String photo = userData.getString("user_photo");

                                        // Save user data in the shared prefs
                                        savePreference(photo, "user_photo");

                                        // Brings back the toolbar that onActivityCreated hid.
                                        DashboardActivity.showToolbar();
                                        // Navigate to the next fragment
                                        AccountFragment fragment = new AccountFragment();
                                        navigateTo(fragment, "my_account");
                                    }
                                    // Fail to change the information
                                    else if (isError.equals("failed")) {
                                        Toast.makeText(ChangePhotoFragment.this.getActivity(), ChangePhotoFragment.this.getString(R.string.error_changing), Toast.LENGTH_SHORT).show();
                                        resetScreen();
                                    }
                                } catch (JSONException e) {
                                    // Malformed reply: report it and let the user stay
                                    Toast.makeText(ChangePhotoFragment.this.getActivity(), ChangePhotoFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    resetScreen();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                                // The toast comes before the responded check, so it appears even
                                // when the timeout has already been handled.
                                Toast.makeText(ChangePhotoFragment.this.getActivity(), ChangePhotoFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                if (responded) return;
                                timeoutThread.interrupt();
                                requestRunning = false;
                                timedOut = true;
                                resetScreen();
                            }
                        });
                    } else {
                        showTimeoutDialog();
                        resetScreen();
                    }
                } catch (FileNotFoundException e) {
                    // File not found. Report it and let the user stay
                    Toast.makeText(ChangePhotoFragment.this.getActivity(), ChangePhotoFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    resetScreen();
                }
            }
        }.execute(null, null, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Depends on onCreateView having already found the views used below.
        super.onActivityCreated(savedInstanceState);
        DashboardActivity.hideToolbar();
        // Check the connection
        networkChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();

        createTimeoutThread();

        // Get the user id
        Bundle bundle = getArguments();
        // Requires arguments holding "user_id" and "uri_path"; the path is treated as a local file
        // and wrapped with Uri.fromFile.
        userId = bundle.getInt("user_id");
        photoPath = bundle.getString("uri_path");

        // Upload the cropped image
        cropImageView.setOnGetCroppedImageCompleteListener(new CropImageView.OnGetCroppedImageCompleteListener() {
            @Override
            public void onGetCroppedImageComplete(CropImageView view, Bitmap bitmap, Exception error) {
                // A failed crop gives no bitmap; cancel is re-enabled because the accept click
                // disabled it.
                if (bitmap == null) {
                    cancelButton.setEnabled(true);
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Resize image
                uploadPhoto(bitmap);
            }
        });
        // Configure the cropper
        cropImageView.setAspectRatio(5, 5);
        // 5:5 with a fixed ratio keeps the crop square; the initial rect is 500x500 from the
        // top-left.
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropImageView.setAutoZoomEnabled(false);
        cropImageView.setShowProgressBar(true);
        cropImageView.setCropRect(new Rect(0,0,500,500));
        cropImageView.setImageUriAsync(Uri.fromFile(new File(photoPath)));

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stays disabled from here until the crop fails or resetScreen runs; the
                // crop result arrives in the listener set above.
                cancelButton.setEnabled(false);
                cropImageView.getCroppedImageAsync();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return to the my account screen
                AccountFragment accountFragment = new AccountFragment();
                navigateTo(accountFragment, "my_account");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 1 and 2 with RESULT_OK save the "data" bitmap, at quality 75, to
        // "temp_file.jpg" and stay on this screen. A timestamp name is passed alongside.
        if ((requestCode == 1) || (requestCode == 2)) {

            if (resultCode == getActivity().RESULT_OK) {
                Bundle extras = data.getExtras();
                Bitmap imageBitmap = (Bitmap) extras.get("data");

                savedFileName = System.currentTimeMillis() + ".jpg";
                ImageUtils.compressAndSave(getActivity(), imageBitmap, savedFileName, 75, "temp_file.jpg");
                return;
            }
        }

        // Any other result: return to the account fragment
        AccountFragment accountFragment = new AccountFragment();
        navigateTo(accountFragment, "my_account");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        localeCode = appPrefs.getString("locale", "");

        // Set the default locale
        Configuration configuration = new Configuration();

        // Only "en" and "fr" change the resources; any other value, including the "" default,
        // keeps the current configuration.
        switch (localeCode) {
            case "en":
                Locale english = Locale.ENGLISH;
                configuration.locale = english;
                getResources().updateConfiguration(configuration, null);
                break;

            case "fr":
                Locale french = Locale.FRENCH;
                configuration.locale = french;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        // These views are kept in fields because onActivityCreated, the upload task and
        // resetScreen use them later.
        final View view = inflater.inflate(R.layout.fragment_change_photo, container, false);

        cropImageView = view.findViewById(R.id.crop_image_view);
        cancelButton = view.findViewById(R.id.cancel);
        acceptButton = view.findViewById(R.id.accept);
        whiteOverlay = view.findViewById(R.id.white_transparent);
        loadingBar = view.findViewById(R.id.loading);

        return view;
    }
}
