/*
 * A screen in the add-event flow where the user lists phone numbers, email addresses and web
 * sites, then finishes the event. onCreateView applies the saved locale and binds the views.
 * onActivityCreated then builds the network helpers, fetches phone codes for the spinner and wires
 * the listeners, so onCreateView must run first. The finish button joins each list into a
 * ";"-separated string in AddEventActivity's static fields. It then shrinks media into temp files
 * named after mediaFileId and sends the event in a multipart PUT. Each request starts a watchdog
 * thread whose volatile flags the network callbacks clear; if it outlives the request window, a
 * timeout dialog is posted back through timeoutHandler.
 */
package app.addcontact;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;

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

public class AddContactFragment extends Fragment {
    /**
     * Both are opened in onCreateView. appPreferences gives the locale and the endpoint URLs,
     * looked up by string-resource keys, and userPreferences gives the "user_id" that submitEvent
     * needs.
     */
    private SharedPreferences userPreferences,appPreferences;
    /**
     * Filled by loadPhoneCodes from the "phone_code" field of each returned object. Every
     * telephone dialog builds its spinner adapter over this list, so it stays empty until that
     * request succeeds.
     */
    ArrayList<String> phoneCodes;

    /**
     * Read from appPreferences "locale" in onCreateView; only "fr" and "en" change the resources.
     */
    private String localeCode = "";

    public NetworkRequests requestClient;
    /**
     * Clickable rows that open the add dialogs. They are disabled while phone codes load and while
     * an event is being submitted.
     */
    private RelativeLayout phoneLine, emailLine, webSiteLine;

    /**
     * The three lists hold one inflated item view per entry, in the order the entries were added,
     * and that order is kept when finish joins them. compressProgress stays visible from the start
     * of uploadMedia until resetSubmitState hides it or the activity finishes.
     */
    private LinearLayout telephoneLayout, emailLayout, webSiteLayout,compressProgress;
    /**
     * Each label shows while its list is empty and is hidden when the first item is added.
     * contactError appears when finish is pressed with all three lists empty.
     */
    private TextView telephoneLabel, emailLabel, webSiteLabel, contactError;
    private String telephones = "", emails = "", webSites = "";

    private ImageButton addPhoneButton, addEmailButton, addWebSiteButton;
    private Button finishButton;

    /**
     * uploadProgress tracks the event upload in thousands of bytes; loadingProgress covers the
     * phone-code request.
     */
    private ProgressBar uploadProgress,loadingProgress;
    /**
     * Replaced by createTimeoutThread on every startTimeout, because a Java Thread can be started
     * only once.
     */
    private Thread timeoutThread;
    private NetworkChecker networkHelper;
    /**
     * The watchdog reads this when its run begins. It is 120_000 for the phone-code request, and
     * submitEvent raises it to 500_000 for the rest of the fragment's life.
     */
    private int timeoutMillis = 120_000;
    /**
     * Set only by timeoutHandler. Callbacks that arrive after it is set skip their normal work,
     * because the timeout dialog has already been shown.
     */
    private boolean timedOut = false;
    /**
     * Created without an explicit Looper, so it delivers to the looper of the thread that builds
     * the fragment. handleMessage therefore runs there, and clearing requestPending lets a later
     * startTimeout begin a new watchdog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            requestPending = false;
            showTimeoutDialog();
        }
    };
    /**
     * A random base name shared by every temp file of one submission: "<id>.jpg" for the main
     * photo or video thumbnail, "<id>.<ext>" for the video, and "<id>0.jpg", "<id>1.jpg" and so on
     * for the extra images.
     */
    final String mediaFileId = UUID.randomUUID().toString();
    /**
     * Volatile because the watchdog thread reads these flags while the main-thread callbacks and
     * onDestroy write them.
     */
    private volatile boolean requestPending = false, requestCancelled = false;

    /**
     * Does nothing while a request is pending, so at most one watchdog runs at a time.
     * requestCancelled is cleared before start(), because a thread that sees it already true spins
     * through its passes without sleeping and never posts a timeout.
     */
    private void startTimeout() {
        if (!requestPending) {
            createTimeoutThread();
            requestCancelled = false;
            timeoutThread.start();
            requestPending = true;
            timedOut = false;
        }
    }

    @Override
    public void onDestroy() {
        // Setting requestCancelled makes the watchdog finish at once without posting, so no
        // timeout dialog is raised for a fragment that is gone.
        if (requestPending) {
            timeoutThread.interrupt();
            requestPending = false;
            requestCancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the hosting activity's title through its static method.
        AddEventActivity.setTitleText(getString(belvitra.localizer.R.string.contact));

        networkHelper = new NetworkChecker(getActivity());

        requestClient = new NetworkRequests();
        // Gives timeoutThread an unstarted thread before any request; startTimeout replaces it
        // when loadPhoneCodes actually sends.
        createTimeoutThread();

        phoneCodes = new ArrayList<String>();
        // Disables the three rows until the codes arrive, so a telephone dialog is not normally
        // opened with an empty spinner.
        loadPhoneCodes();

        // These listeners use the view fields that onCreateView assigns; those fields are null
        // until onCreateView has run.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (telephoneLayout.getChildCount() > 0) {
                    // Each entry view must be a LinearLayout whose first child is a LinearLayout
                    // whose first child is the TextView holding the value. The casts throw
                    // ClassCastException if an item layout is shaped differently.
                    for (int i = 0; i < telephoneLayout.getChildCount(); i++) {
                        TextView telephoneTextView = (TextView) ((LinearLayout) ((LinearLayout) telephoneLayout.getChildAt(i)).getChildAt(0)).getChildAt(0);
                        telephones += telephoneTextView.getText().toString() + ";";
                    }
                }

                if (emailLayout.getChildCount() > 0) {
                    for (int i = 0; i < emailLayout.getChildCount(); i++) {
                        TextView emailTextView = (TextView) ((LinearLayout) ((LinearLayout) emailLayout.getChildAt(i)).getChildAt(0)).getChildAt(0);
                        emails += emailTextView.getText().toString() + ";";
                    }
                }

                if (webSiteLayout.getChildCount() > 0) {
                    for (int i = 0; i < webSiteLayout.getChildCount(); i++) {
                        TextView webSiteTextView = (TextView) ((LinearLayout) ((LinearLayout) webSiteLayout.getChildAt(i)).getChildAt(0)).getChildAt(0);
                        webSites += webSiteTextView.getText().toString() + ";";
                    }
                }

                // Every added entry has non-empty text, so this case is reached only when no
                // entries exist at all.
                if (telephones.trim().equals("") && emails.trim().equals("") && webSites.trim().equals("")) {
                    contactError.setVisibility(View.VISIBLE);
                } else {
                    // Only non-empty strings are copied into AddEventActivity, so an empty list
                    // leaves whatever value that static field already held.
                    if (!telephones.trim().equals("")) {
                        AddEventActivity.telephones = telephones;
                    }
                    if (!emails.trim().equals("")) {
                        AddEventActivity.emails = emails;
                    }
                    if (!webSites.trim().equals("")) {
                        AddEventActivity.webSites = webSites;
                    }
                    // Disabling the button and rows stops a second submission while media is
                    // processed; resetSubmitState turns them back on if the upload fails.
                    finishButton.setEnabled(false);
                    phoneLine.setEnabled(false);
                    emailLine.setEnabled(false);
                    webSiteLine.setEnabled(false);

                    uploadMedia();
                }
            }
        });
        // The rows and the plus buttons below open the same three dialogs.
        phoneLine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddTelephoneDialog();
            }
        });
        emailLine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddEmailDialog();
            }
        });
        webSiteLine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddWebSiteDialog();
            }
        });

        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddTelephoneDialog();
            }
        });
        addEmailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddEmailDialog();
            }
        });
        addWebSiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddWebSiteDialog();
            }
        });
    }

    /**
     * Builds the watchdog but does not start it; startTimeout does that after resetting the flags.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            public void run() {
                // Each pass sleeps 20 ms while requestCancelled is false. With timeoutMillis at
                // 120_000 the loop runs 120_000 / 20 = 6,000 passes. interrupt() only
                // ends the current sleep, and the exception is swallowed, so the loop carries on.
                // Once requestCancelled is true the remaining passes run without sleeping.
                int iterations = timeoutMillis / 20;
                for (int times = 0; times < iterations; times++) {
                    if (!requestCancelled) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // The timeout message is sent only if neither a success callback nor onDestroy has
                // set requestCancelled.
                if (!requestCancelled) {
                    // The message is handled on timeoutHandler's looper thread, so
                    // showTimeoutDialog never touches views from this background thread.
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * POSTs the event's English country name and coordinates to the URL stored in appPreferences
     * under the access_phone_code_ key. The reply must be a JSON array of objects with
     * "phone_code". When offline, only the timeout dialog is shown; the rows stay disabled and the
     * loading bar stays visible.
     */
    public void loadPhoneCodes() {
        phoneLine.setEnabled(false);
        emailLine.setEnabled(false);
        webSiteLine.setEnabled(false);
        loadingProgress.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("country", AddEventActivity.countryEn);
        params.put("location_latitude", AddEventActivity.eventLatitude);
        params.put("location_longitude", AddEventActivity.eventLongitude);
        if (networkHelper.isConnected()) {
            startTimeout();
            // The 120_000 passed here matches the watchdog's starting timeoutMillis, so both give
            // up at about the same moment.
            NetworkRequests.postData(120_000, appPreferences.getString(getString(belvitra.localizer.R.string.
                    access_phone_code_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // The timer is stopped, the loading bar hidden and a toast shown, unless the
                    // user has left the screen. The lines stay disabled.
                    if (!timedOut) {
                        timeoutThread.interrupt();
                        requestPending = false;
                        requestCancelled = true;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    loadingProgress.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), getString(belvitra.localizer.R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), t);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (!timedOut) {
                        timeoutThread.interrupt();
                        requestPending = false;
                        requestCancelled = true;
                        if (AddEventActivity.currentStep.equals("contact")) {
                            try {
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject place = response.getJSONObject(i);
                                    phoneCodes.add(place.getString("phone_code"));

                                }
                                loadingProgress.setVisibility(View.INVISIBLE);
                                phoneLine.setEnabled(true);
                                emailLine.setEnabled(true);
                                webSiteLine.setEnabled(true);
                            } catch (JSONException e) {

                            }
                        }
                    }
                }
            });
        } else {
            showTimeoutDialog();
        }
    }

    /**
     * Runs on an AsyncTask: doInBackground shrinks the main media and the extra images into JPEG
     * files, then onPostExecute on the main thread either compresses the video and submits, or
     * submits straight away.
     */
    public void uploadMedia(){
        new AsyncTask<Void, Void, String>(){
            protected void onPreExecute() {
                compressProgress.setVisibility(View.VISIBLE);
            }

            protected String doInBackground(Void... unused) {
                // When no main media path is set, nothing is processed, including the extra
                // images, and the temp files that submitEvent would attach are never written.
                if(!AddEventActivity.mainMediaPath.equals("")){
                    if(AddEventActivity.mainMediaType.equals("photo")){
                        Bitmap imageBitmap;
                        int dpWidth, dpHeight;
                        // dpWidth holds the pixel count, height times width. Each
                        // BitmapFactory.decodeFile call decodes the whole file again.
                        dpWidth = (BitmapFactory.decodeFile(AddEventActivity.mainMediaPath).getHeight() * BitmapFactory.decodeFile(AddEventActivity.mainMediaPath).getWidth());

                        // Images above 1024x768 pixels are scaled down to that pixel count, keeping the aspect ratio
                        if (dpWidth > (1024 * 768)) {
                            float scaleFactor = BitmapFactory.decodeFile(AddEventActivity.mainMediaPath).getHeight() / (float) BitmapFactory.decodeFile(AddEventActivity.mainMediaPath).getWidth();
                            // Worked example for a 4000x3000 photo: 12,000,000 is above 786,432;
                            // scaleFactor = 3000/4000 = 0.75; 786,432 / 0.75 = 1,048,576; its
                            // square root is 1024, so dpHeight = 1024.
                            dpHeight = (int) Math.sqrt((1024 * 768 / scaleFactor));
                            // extractThumbnail takes width then height, so the result is dpHeight
                            // wide and pixelCount/dpHeight high. For the 4000x3000 example that is
                            // 1024 by 786,432/1024 = 768, centre-cropped to exactly that size.
                            imageBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddEventActivity.mainMediaPath), dpHeight, (1024 * 768)/dpHeight);
                            // Saved at quality 50 as "<id>.jpg", the name submitEvent sends as
                            // main_media for photos.
                            ImageUtils.compressAndSave(getActivity(), imageBitmap, AddEventActivity.mainMediaPath, 50,mediaFileId+".jpg");
                        } else {
                            // Smaller images keep their own width and height, so the thumbnail has
                            // the source dimensions and is only re-encoded.
                            imageBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddEventActivity.mainMediaPath),
                                    BitmapFactory.decodeFile(AddEventActivity.mainMediaPath).getWidth(),
                                    BitmapFactory.decodeFile(AddEventActivity.mainMediaPath).getHeight());
                            ImageUtils.compressAndSave(getActivity(), imageBitmap, AddEventActivity.mainMediaPath, 50,mediaFileId+".jpg");
                        }
                    }else if(AddEventActivity.mainMediaType.equals("video")){
                        // A MINI_KIND frame of the video is saved at quality 100 as "<id>.jpg";
                        // submitEvent sends it as video_thumbnail.
                        Bitmap imageBitmap = ThumbnailUtils.createVideoThumbnail(AddEventActivity.mainMediaPath, MediaStore.Images.Thumbnails.MINI_KIND);
                        ImageUtils.compressAndSave(getActivity(), imageBitmap, AddEventActivity.mainMediaPath, 100,mediaFileId+".jpg");
                    }
                    // Each extra image is scaled the same way as the main photo. It is saved as
                    // mediaFileId followed by its list index, so the third image becomes
                    // "<id>2.jpg", and submitEvent rebuilds that name from the same index.
                    if(AddEventActivity.moreImagePaths.size() > 0){
                        for(int i = 0; i < AddEventActivity.moreImagePaths.size(); i++){
                            Bitmap imageBitmap;
                            int dpWidth, dpHeight;
                            dpWidth = (BitmapFactory.decodeFile(AddEventActivity.moreImagePaths.get(i)).getHeight() * BitmapFactory.decodeFile(AddEventActivity.moreImagePaths.get(i)).getWidth());
                            if (dpWidth > (1024 * 768)) {
                                float scaleFactor = BitmapFactory.decodeFile(AddEventActivity.moreImagePaths.get(i)).getHeight() / (float) BitmapFactory.decodeFile(AddEventActivity.moreImagePaths.get(i)).getWidth();
                                dpHeight = (int) Math.sqrt((1024 * 768 / scaleFactor));
                                imageBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddEventActivity.moreImagePaths.get(i)), dpHeight, (1024 * 768)/dpHeight);
                                ImageUtils.compressAndSave(getActivity(), imageBitmap, AddEventActivity.moreImagePaths.get(i), 50,mediaFileId+""+i+".jpg");
                            } else {
                                imageBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(AddEventActivity.moreImagePaths.get(i)),
                                        BitmapFactory.decodeFile(AddEventActivity.moreImagePaths.get(i)).getWidth(),
                                        BitmapFactory.decodeFile(AddEventActivity.moreImagePaths.get(i)).getHeight());
                                ImageUtils.compressAndSave(getActivity(), imageBitmap, AddEventActivity.moreImagePaths.get(i), 50,mediaFileId+""+i+".jpg");
                            }
                        }
                    }
                }
                // The returned value is not read by onPostExecute.
                return "";
            }

            protected void onPostExecute(String result) {
                if(AddEventActivity.mainMediaType.equals("video")){
                    // Only the main video is passed, so each compressor callback gets index 0.
                    ArrayList<Uri> mediaUris = new ArrayList<>(Arrays.asList(ImageUtils.getVideoUri(getActivity(),new File(AddEventActivity.mainMediaPath))));
                    // The output name follows the same "<id>.<ext>" pattern that submitEvent uses
                    // for main_media, with the extension taken from the original path.
                    StorageConfiguration options = new StorageConfiguration(mediaFileId+"."+ImageUtils.getFileExtension(AddEventActivity.mainMediaPath), "", true );
                    VideoCompressor.start(getActivity(), mediaUris, options, new com.abedelazizshe.lightcompressorlibrary.config.Configuration(), new CompressionListener() {
                        @Override
                        public void onCancelled(int index) {

                        }

                        @Override
                        public void onProgress(int index, float progress) {
                            Log.e("FFmpeg onprogress? ", "progress");
                        }

                        @Override
                        public void onSuccess(int index, long convertedSize, String savedLocation) {
                            Log.e("FFmpeg onSuccess? ", savedLocation);
                            ImageUtils.copyFile(savedLocation, mediaFileId);
                            new File(savedLocation).delete();
                            submitEvent();
                        }

                        @Override
                        public void onStart(int index) {
                            Log.e("FFmpeg onSttttt? ", "sttttt");
                        }

                        @Override
                        public void onFailure(int index, String message) {
                            Log.e("FFmpeg onflll? ", message);
                            resetSubmitState();
                        }
                    });
                }else{
                    submitEvent();
                }
            }
        }.execute(null,null,null);
    }

    /**
     * Opens a bottom dialog for one address. A valid entry becomes an item view in emailLayout,
     * with a delete button and a click that reopens the dialog prefilled with the address for
     * editing.
     */
    public void showAddEmailDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(belvitra.localizer.R.layout.add_email_dialog, null);
        TextView positiveButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.positive_button);
        TextView negativeButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.negative_button);
        final EditText emailEditText = (EditText) dialogView.findViewById(belvitra.localizer.R.id.email);

        final Dialog addEmailDialog = new Dialog(getActivity(), belvitra.localizer.R.style.MaterialDialogSheet);
        addEmailDialog.setContentView(dialogView);
        addEmailDialog.setCancelable(true);
        addEmailDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // set lenght of dialog
        addEmailDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty field is ignored and the dialog stays open. Text of only spaces passes
                // this check but trims to "", which isValidEmail then judges.
                if (!emailEditText.getText().toString().equals("")) {
                    if (ImageUtils.isValidEmail(emailEditText.getText().toString().trim())) {
                        final String email = emailEditText.getText().toString().trim();

                        final View emailItemView = getActivity().getLayoutInflater().inflate(belvitra.localizer.R.layout.email_adder_item, null);
                        final TextView emailItemTextView = (TextView) emailItemView.findViewById(belvitra.localizer.R.id.email);
                        ImageButton deleteButton = (ImageButton) emailItemView.findViewById(belvitra.localizer.R.id.delete);
                        emailItemTextView.setText(email);

                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // When the last item is removed, the empty-list label is shown
                                // again.
                                emailLayout.removeView(emailItemView);
                                if (emailLayout.getChildCount() == 0) {
                                    emailLabel.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        emailItemView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                View dialogView = getActivity().getLayoutInflater().inflate(belvitra.localizer.R.layout.add_email_dialog, null);
                                TextView positiveButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.positive_button);
                                TextView negativeButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.negative_button);
                                final EditText updateEmailEditText = (EditText) dialogView.findViewById(belvitra.localizer.R.id.email);

                                // If the stored text no longer validates, the error is shown on
                                // the item and no edit dialog opens.
                                if (ImageUtils.isValidEmail(emailItemTextView.getText().toString().trim())) {
                                    updateEmailEditText.setText(emailItemTextView.getText().toString().trim());
                                } else {
                                    emailItemTextView.setError(getString(belvitra.localizer.R.string.error_format_email));
                                    return;
                                }

                                final Dialog addEmailDialog = new Dialog(getActivity(), belvitra.localizer.R.style.MaterialDialogSheet);
                                addEmailDialog.setContentView(dialogView);
                                addEmailDialog.setCancelable(true);
                                addEmailDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // set lenght of dialog
                                addEmailDialog.show();

                                positiveButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (!updateEmailEditText.getText().toString().equals("")) {
                                            String email = updateEmailEditText.getText().toString().trim();
                                            if (ImageUtils.isValidEmail(email)) {
                                                // The item's TextView is updated in place; finish
                                                // reads this text, not the original entry.
                                                emailItemTextView.setText(email);
                                                addEmailDialog.dismiss();
                                            } else {
                                                updateEmailEditText.setError(getString(belvitra.localizer.R.string.error_format_email));
                                            }

                                        }
                                    }
                                });
                                negativeButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        addEmailDialog.dismiss();
                                    }
                                });
                            }
                        });

                        // The add dialog closes only after a valid address has been added.
                        emailLabel.setVisibility(View.GONE);
                        emailLayout.addView(emailItemView);
                        addEmailDialog.dismiss();
                    } else {
                        emailEditText.setError(getString(belvitra.localizer.R.string.error_format_email));
                    }
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addEmailDialog.dismiss();
            }
        });
    }

    /**
     * Opens a dialog pairing a phone code from the spinner with a number. The dialog closes as
     * soon as the positive button is pressed, so an empty number or a missing code discards the
     * input. Telephone items can be deleted but, unlike emails and web sites, not edited.
     */
    public void showAddTelephoneDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(belvitra.localizer.R.layout.add_telephone_dialog, null);
        TextView positiveButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.positive_button);
        TextView negativeButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.negative_button);
        final Spinner phoneCodeSpinner = (Spinner) dialogView.findViewById(belvitra.localizer.R.id.phone_code);
        final EditText telephoneEditText = (EditText) dialogView.findViewById(belvitra.localizer.R.id.telephone);

        // The adapter wraps the live phoneCodes list. If the codes have not loaded, the spinner is
        // empty, getSelectedItem returns null and the toast below asks for a code.
        ArrayAdapter<String> phoneCodeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, phoneCodes);
        phoneCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        phoneCodeSpinner.setAdapter(phoneCodeAdapter);

        final Dialog addTelephoneDialog = new Dialog(getActivity(), belvitra.localizer.R.style.MaterialDialogSheet);
        addTelephoneDialog.setContentView(dialogView);
        addTelephoneDialog.setCancelable(true);
        addTelephoneDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // set lenght of dialog
        addTelephoneDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addTelephoneDialog.dismiss();
                if (!telephoneEditText.getText().toString().equals("")) {
                    // A missing code or one whose text is "null" counts as not chosen, and a toast
                    // asks for one.
                    if (phoneCodeSpinner.getSelectedItem() != null && !(phoneCodeSpinner.getSelectedItem().toString()).equals("null")) {
                        final String phoneCode = phoneCodeSpinner.getSelectedItem().toString();
                        final String telephone = telephoneEditText.getText().toString().trim();
                        // Code and number are joined with no separator: code "+1" and number "
                        // 5550100 " become "+15550100" after trimming.
                        final String telFormated = phoneCode + telephone;

                        final View telItemView = getActivity().getLayoutInflater().inflate(belvitra.localizer.R.layout.telephone_adder_item, null);
                        TextView telItemTextView = (TextView) telItemView.findViewById(belvitra.localizer.R.id.telephone);
                        ImageButton deleteButton = (ImageButton) telItemView.findViewById(belvitra.localizer.R.id.delete);
                        telItemTextView.setText(telFormated);

                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                telephoneLayout.removeView(telItemView);
                                if (telephoneLayout.getChildCount() == 0) {
                                    telephoneLabel.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        telephoneLabel.setVisibility(View.GONE);
                        telephoneLayout.addView(telItemView);
                    } else {
                        Toast.makeText(getActivity(), getString(belvitra.localizer.R.string.select_phone_code), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addTelephoneDialog.dismiss();
            }
        });
    }

    /**
     * Works like the email dialog, but the only check is that the field is not empty; the trimmed
     * text is stored as entered. Clicking an item reopens the dialog prefilled with its current
     * text.
     */
    public void showAddWebSiteDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(belvitra.localizer.R.layout.add_web_site_dialog, null);
        TextView positiveButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.positive_button);
        TextView negativeButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.negative_button);
        final EditText webSiteEditText = (EditText) dialogView.findViewById(belvitra.localizer.R.id.web_site);

        final Dialog addWebSiteDialog = new Dialog(getActivity(), belvitra.localizer.R.style.MaterialDialogSheet);
        addWebSiteDialog.setContentView(dialogView);
        addWebSiteDialog.setCancelable(true);
        addWebSiteDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // set lenght of dialog
        addWebSiteDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!webSiteEditText.getText().toString().equals("")) {
                    final String webSite = webSiteEditText.getText().toString().trim();

                    final View webSiteItemView = getActivity().getLayoutInflater().inflate(belvitra.localizer.R.layout.web_site_adder_item, null);
                    final TextView webSiteItemTextView = (TextView) webSiteItemView.findViewById(belvitra.localizer.R.id.web_site);
                    ImageButton deleteButton = (ImageButton) webSiteItemView.findViewById(belvitra.localizer.R.id.delete);
                    webSiteItemTextView.setText(webSite);

                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            webSiteLayout.removeView(webSiteItemView);
                            if (webSiteLayout.getChildCount() == 0) {
                                webSiteLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    webSiteItemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            View dialogView = getActivity().getLayoutInflater().inflate(belvitra.localizer.R.layout.add_web_site_dialog, null);
                            TextView positiveButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.positive_button);
                            TextView negativeButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.negative_button);
                            final EditText updateWebSiteEditText = (EditText) dialogView.findViewById(belvitra.localizer.R.id.web_site);
                            updateWebSiteEditText.setText(webSiteItemTextView.getText());
                            final Dialog addWebSiteDialog = new Dialog(getActivity(), belvitra.localizer.R.style.MaterialDialogSheet);
                            addWebSiteDialog.setContentView(dialogView);
                            addWebSiteDialog.setCancelable(true);
                            addWebSiteDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // set lenght of dialog
                            addWebSiteDialog.show();

                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (!updateWebSiteEditText.getText().toString().equals("")) {
                                        String webSite = updateWebSiteEditText.getText().toString().trim();
                                        webSiteItemTextView.setText(webSite);
                                        addWebSiteDialog.dismiss();

                                    }
                                }
                            });
                            negativeButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    addWebSiteDialog.dismiss();
                                }
                            });

                        }
                    });

                    webSiteLabel.setVisibility(View.GONE);
                    webSiteLayout.addView(webSiteItemView);
                    addWebSiteDialog.dismiss();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addWebSiteDialog.dismiss();
            }
        });
    }

    /**
     * Does nothing once the fragment is detached. The dialog cannot be cancelled by back or
     * outside touches and closes only through its button.
     */
    public void showTimeoutDialog() {
        if (getActivity() == null) {
            return;
        }
        View dialogView = getActivity().getLayoutInflater().inflate(belvitra.localizer.R.layout.timeout_dialog, null);
        TextView positiveButton = (TextView) dialogView.findViewById(belvitra.localizer.R.id.positive_button);

        final Dialog timeoutDialog = new Dialog(getActivity(), belvitra.localizer.R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(dialogView);
        timeoutDialog.setCancelable(false);
        timeoutDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // set lenght of dialog
        timeoutDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                timeoutDialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        localeCode = appPreferences.getString("locale","");
        Configuration configuration = new Configuration();
        switch (localeCode){
            case "fr":
                configuration.locale= Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "en":
                configuration.locale= Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }
        View view = inflater.inflate(belvitra.localizer.R.layout.fragment_add_contact, container, false);

        // These fields are used by the listeners set in onActivityCreated and by the network
        // callbacks, so they must be bound here first.
        phoneLine = (RelativeLayout) view.findViewById(belvitra.localizer.R.id.line1);
        emailLine = (RelativeLayout) view.findViewById(belvitra.localizer.R.id.line2);
        webSiteLine = (RelativeLayout) view.findViewById(belvitra.localizer.R.id.line3);
        telephoneLayout = (LinearLayout) view.findViewById(belvitra.localizer.R.id.telephone_layout);
        emailLayout = (LinearLayout) view.findViewById(belvitra.localizer.R.id.email_layout);
        webSiteLayout = (LinearLayout) view.findViewById(belvitra.localizer.R.id.web_site_layout);
        telephoneLabel = (TextView) view.findViewById(belvitra.localizer.R.id.tel_label);
        emailLabel = (TextView) view.findViewById(belvitra.localizer.R.id.email_label);
        webSiteLabel = (TextView) view.findViewById(belvitra.localizer.R.id.site_label);
        addPhoneButton = (ImageButton) view.findViewById(belvitra.localizer.R.id.add_phone);
        addEmailButton = (ImageButton) view.findViewById(belvitra.localizer.R.id.add_email);
        addWebSiteButton = (ImageButton) view.findViewById(belvitra.localizer.R.id.add_web_site);
        finishButton = (Button) view.findViewById(belvitra.localizer.R.id.finish);
        contactError = (TextView) view.findViewById(belvitra.localizer.R.id.contact_error);
        loadingProgress = (ProgressBar) view.findViewById(belvitra.localizer.R.id.loading);
        uploadProgress = (ProgressBar) view.findViewById(belvitra.localizer.R.id.uploading);
        compressProgress = (LinearLayout) view.findViewById(belvitra.localizer.R.id.media_compress_progression);

        return view;
    }

    /**
     * Used by every failure path of a submission: video compression failure, a missing temp file,
     * a network failure and an unreadable reply. It clears the joined strings, hides both progress
     * views, shows and re-enables finish and the rows, then shows an error toast. It does nothing
     * if the fragment is detached.
     */
    private void resetSubmitState() {
        if (getActivity() == null) {
            return;
        }
        telephones = "";
        emails = "";
        webSites = "";
        compressProgress.setVisibility(View.GONE);
        uploadProgress.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setEnabled(true);
        phoneLine.setEnabled(true);
        emailLine.setEnabled(true);
        webSiteLine.setEnabled(true);
        Toast.makeText(getActivity(), getString(belvitra.localizer.R.string.error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides finish and shows the upload bar, then builds a multipart PUT from AddEventActivity's
     * static fields and the temp files. With no stored user_id (read as 0) or with no connection,
     * no request is sent and the bar stays shown.
     */
    public void submitEvent(){
        loadingProgress.setVisibility(View.INVISIBLE);
        finishButton.setVisibility(View.GONE);
        uploadProgress.setVisibility(View.VISIBLE);
        final int userId = userPreferences.getInt("user_id",0);
        if(userId != 0){

            final RequestParams params = new RequestParams();
            params.put("type_of_added_event", AddEventActivity.adderType);
            params.put("id_of_place_adder", AddEventActivity.placeEventId);
            params.put("user_id",userId);
            params.put("type", AddEventActivity.eventType);
            params.put("name", AddEventActivity.eventName);
            params.put("start_date", AddEventActivity.eventStartDate);
            params.put("end_date", AddEventActivity.eventEndDate);
            params.put("description", AddEventActivity.eventDescription);

            params.put("main_media_type", AddEventActivity.mainMediaType);
            // A FileNotFoundException stops the submission and returns the screen to its
            // editable state.
            try{
                // These file names must match those written by uploadMedia: "<id>.jpg" for a photo
                // or video thumbnail, "<id>.<ext>" for the video and "<id><i>.jpg" for extra
                // images.
                if(!AddEventActivity.mainMediaPath.equals("")){
                    if(AddEventActivity.mainMediaType.equals("photo")){
                        File tempThumbnail = new File(AppConfig.TEMP_DIR_PATH, mediaFileId+".jpg");
                        params.put("main_media", tempThumbnail);
                    }else if(AddEventActivity.mainMediaType.equals("video")){
                        File tempThumbnail = new File(AppConfig.TEMP_DIR_PATH, mediaFileId+".jpg");
                        params.put("video_thumbnail",tempThumbnail);
                        File tempMedia = new File(AppConfig.TEMP_DIR_PATH, mediaFileId+"."+ImageUtils.getFileExtension(AddEventActivity.mainMediaPath));
                        params.put("main_media",tempMedia);
                    }
                    if(AddEventActivity.moreImagePaths.size() > 0){
                        for(int i = 0; i < AddEventActivity.moreImagePaths.size();i++){
                            File tempThumbnail = new File(AppConfig.TEMP_DIR_PATH, mediaFileId+""+i+".jpg");
                            // Extra images are sent under numbered keys: more_image0, more_image1
                            // and so on.
                            params.put("more_image"+i, tempThumbnail);
                        }
                    }
                }

            }catch (FileNotFoundException e){
                resetSubmitState();
                return;
            }
            params.put("country_fr", AddEventActivity.countryFr);
            params.put("country_en", AddEventActivity.countryEn);
            params.put("locality_fr", AddEventActivity.localityFr);
            params.put("locality_en", AddEventActivity.localityEn);
            params.put("location_latitude", AddEventActivity.eventLatitude);
            params.put("location_longitude", AddEventActivity.eventLongitude);

            // These are the ";"-separated strings set by finish, or any earlier values when a list
            // was empty.
            params.put("telephone", AddEventActivity.telephones);
            params.put("email", AddEventActivity.emails);
            params.put("web_site", AddEventActivity.webSites);

            if(networkHelper.isConnected()){
                // Raised to match the 500_000 passed to putData, so the watchdog now runs 500_000
                // / 20 = 25,000 passes. The field keeps this value for the rest of the fragment's
                // life.
                timeoutMillis = 500_000;
                startTimeout();
                NetworkRequests.putData(500_000, appPreferences.getString(getString(belvitra.localizer.R.string.add_event_), ""), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        // The watchdog is stopped only if it has not fired; the screen is reset in
                        // either case.
                        if (!timedOut) {
                            timeoutThread.interrupt();
                            requestPending = false;
                            requestCancelled = true;
                        }
                        resetSubmitState();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                        // Sends JSON error bodies through the string failure path so there is one
                        // reset path.
                        onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), t);
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response){
                        // The first element of the reply must hold "message". Only "success"
                        // cleans up and closes the activity. Any other message leaves finish
                        // hidden and the upload bar showing, and a missing element or key raises
                        // JSONException, which resets the screen. Nothing happens if currentStep
                        // is no longer "contact".
                        if (!timedOut) {
                            timeoutThread.interrupt();
                            requestPending = false;
                            requestCancelled = true;
                            // A reply that comes after the user has left the screen is dropped.
                            if (getActivity() == null) {
                                return;
                            }
                            if (AddEventActivity.currentStep.equals("contact")) {
                                try {
                                    JSONObject event = response.getJSONObject(0);
                                    String message = event.getString("message");
                                    if (message.equals("success")) {
                                        // Deletes the same temp files that uploadMedia wrote and
                                        // this method attached; the result of each delete is
                                        // ignored.
                                        File deleteThumbnail = null;
                                        if(AddEventActivity.mainMediaType.equals("photo")){
                                            deleteThumbnail = new File(AppConfig.TEMP_DIR_PATH, mediaFileId+".jpg");
                                            deleteThumbnail.delete();
                                        }else if(AddEventActivity.mainMediaType.equals("video")){
                                            deleteThumbnail = new File(AppConfig.TEMP_DIR_PATH, mediaFileId+".jpg");
                                            deleteThumbnail.delete();
                                            deleteThumbnail = new File(AppConfig.TEMP_DIR_PATH, mediaFileId+"."+ImageUtils.getFileExtension(AddEventActivity.mainMediaPath));
                                            deleteThumbnail.delete();
                                        }
                                        if(AddEventActivity.moreImagePaths.size() > 0){
                                            for(int i = 0; i < AddEventActivity.moreImagePaths.size();i++){
                                                deleteThumbnail = new File(AppConfig.TEMP_DIR_PATH, mediaFileId+""+i+".jpg");
                                                deleteThumbnail.delete();
                                            }
                                        }

                                        // Copies the event's coordinates into MapsActivity's
                                        // static target fields before the activity returns
                                        // RESULT_OK and finishes.
                                        MapsActivity.targetLatitude = AddEventActivity.eventLatitude;
                                        MapsActivity.targetLongitude = AddEventActivity.eventLongitude;
                                        Intent intent = new Intent();
                                        getActivity().setResult(getActivity().RESULT_OK, intent);
                                        Toast.makeText(getActivity(), getString(belvitra.localizer.R.string.event_added), Toast.LENGTH_SHORT).show();
                                        getActivity().finish();
                                    }
                                } catch (JSONException e) {
                                    resetSubmitState();
                                }
                            }
                        }
                    }
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        // Both values are divided by 1000 before the int cast so that large
                        // uploads fit a ProgressBar: 5,000,000 of 20,000,000 bytes shows as 5000
                        // of 20000.
                        uploadProgress.setMax((int)(totalSize/1000));
                        uploadProgress.setProgress((int)(bytesWritten/1000));
                    }
                });
            }
        }
    }
}
