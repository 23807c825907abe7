/*
 * Lets the user pick extra images for an existing product and upload them to the server. Picked
 * paths come back from GalleryActivity into onActivityResult, which adds a removable thumbnail per
 * path and appends the path to imagePaths. The continue button runs uploadImages, which shrinks
 * and re-saves each image on a background task and then sends the saved files through
 * NetworkRequests.putData. While the request runs, a watchdog thread counts down timeoutMillis and
 * posts to timeoutHandler unless a response callback sets uploadDone first. The uploading,
 * uploadRunning and uploadDone flags are shared by these paths and by the back and destroy
 * handlers.
 */
package belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMoreProductImageActivity extends AppCompatActivity {

    private NetworkChecker connectivity;
    private Button continueButton;
    public NetworkRequests apiClient;
    /**
     * Read from the launching intent's "id" extra, defaulting to 0, and sent as the "id" request
     * parameter.
     */
    private int productId;
    private LinearLayout imageLayout;
    private TextView headerText, sizeAdvice;
    private ProgressBar loadingBar;
    private ProgressBar uploadingBar;
    private ImageButton addImageButton;
    /**
     * Kept in the same order as the thumbnail views in imageLayout, so a thumbnail's child index
     * is also its path's index in this list.
     */
    private ArrayList<String> imagePaths;
    private Toolbar toolbar;
    /**
     * Goes up by one per added thumbnail and down by one per removed thumbnail.
     */
    private int imageCount = 0;
    private String lastSelection = "";
    private String localeCode = "";
    private SharedPreferences userPreferences;
    private SharedPreferences appPreferences;
    /**
     * Watchdog length in milliseconds; the same 500000 is also passed to putData as its timeout.
     */
    private int timeoutMillis = 500000;
    private boolean timeoutReached = false;
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * activity, the UI thread, and handleMessage can safely show the dialog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timeoutReached = true;
            uploadRunning = false;
            showTimeoutDialog();
        }
    };
    /**
     * Replaced by createTimeoutThread before every start, because a Thread object can be started
     * only once.
     */
    private Thread uploadThread;
    /**
     * True from the start of a request until failure, timeout or a JSON error; onBackPressed
     * ignores the back key while it is set.
     */
    private boolean uploading = false;
    /**
     * Request code for GalleryActivity; onActivityResult handles only results carrying this code.
     */
    private final int galleryRequestCode = 113;
    /**
     * Guards startTimeout so a second watchdog is never started while one is counting.
     */
    private boolean uploadRunning = false;
    /**
     * Volatile because the UI thread writes it and the watchdog thread polls it between sleeps.
     */
    private volatile boolean uploadDone = false;


    /**
     * Resets uploadDone before start so a leftover true from a previous upload does not end the
     * new countdown at once.
     */
    private void startTimeout(){
        if (!uploadRunning){
            createTimeoutThread();
            uploadDone = false;
            uploadThread.start();
            uploadRunning = true;
            timeoutReached = false;
        }
    }

    /**
     * Builds the watchdog thread but does not start it. onCreate calls it once so uploadThread is
     * never null when interrupted.
     */
    public void createTimeoutThread(){
        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int millis = 20;
                // With timeoutMillis at 500000 this is 500000 / 20 = 25,000
                // iterations of 20 ms each.
                int loop = timeoutMillis/millis;
                // An interrupt from a response callback wakes the current sleep early and is
                // swallowed. Because uploadDone is already true by then, the remaining iterations
                // skip sleeping and the thread exits almost at once.
                for (int i = 0; i < loop; i++ ){
                    if (!uploadDone){
                        try {
                            Thread.sleep(millis);
                        }catch (InterruptedException e){

                        }
                    }
                }
                // Posts to the handler only if no response arrived, which marks the timeout and
                // shows the dialog on the UI thread.
                if (!uploadDone){
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Shared by the watchdog timeout and the no-connection branch of uploadImages. Clearing
     * uploading lets the back key work again.
     */
    public void showTimeoutDialog(){
        uploading = false;
        LayoutInflater inflate = getLayoutInflater();
        View layout = inflate.inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = (TextView) layout.findViewById(R.id.positive_button);
        // Create the alert dialog
        final Dialog dialog;
        dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(layout);
        // Not cancelable, so only the positive button closes the dialog.
        dialog.setCancelable(false);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * A fresh random UUID per call prefixes the temp file names, so a second upload attempt writes
     * new files instead of reusing the earlier set.
     */
    public void uploadImages() {
        // uploading all the new selected images to the server
        final String imageUUID = UUID.randomUUID().toString();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // Disables the continue button while images are processed, so uploadImages cannot
                // be started twice at once.
                loadingBar.setVisibility(View.VISIBLE);
                continueButton.setEnabled(false);
                imageLayout.setEnabled(false);
            }

            @Override
            protected String doInBackground(Void... unsued) {

                Bitmap bitmap;
                for (int i = 0; i < imagePaths.size(); i++) {

                    // Pixel area of the original image, used to decide whether it needs shrinking.
                    int bitmapArea = BitmapFactory.decodeFile(imagePaths.get(i)).getHeight() * BitmapFactory.decodeFile(imagePaths.get(i)).getWidth();
                    // 65536 * 12 = 786,432 pixels, the area cap.
                    int pixel = 65536 * 12; // means an image of 1024 x 768 pixels
                    if (bitmapArea > pixel) { // formule a:b = sqrt(total area):x
                        // Keeps the aspect ratio while fitting the cap. For example, 4000x3000
                        // gives height/width 0.75, width = sqrt(786432 / 0.75) = 1024 and height =
                        // 786432 / 1024 = 768. A 3000x4000 portrait gives width 768 and height
                        // 1024.
                        int width = (int) Math.sqrt((float) pixel /
                                ((float) BitmapFactory.decodeFile(imagePaths.get(i)).getHeight() / (float) BitmapFactory.decodeFile(imagePaths.get(i)).getWidth()));
                        int height = pixel / width;
                        bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), width, height);
                        // Saves under imageUUID + index + ".jpg"; onPostExecute later reads files
                        // with exactly these names from AppConfig.TEMP_DIR_PATH.
                        ImageUtils.compressAndSave(getApplicationContext(), bitmap, imagePaths.get(i), 50, imageUUID + i + ".jpg");
                    } else {
                        // Images already within the cap are taken at their full size, so only the
                        // save with quality argument 50 changes them.
                        bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), BitmapFactory.decodeFile(imagePaths.get(i)).getWidth(), BitmapFactory.decodeFile(imagePaths.get(i)).getHeight());
                        ImageUtils.compressAndSave(getApplicationContext(), bitmap, imagePaths.get(i), 50, imageUUID + i + ".jpg");
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String feedBack) {
                // Runs on the UI thread after all images are saved; the indeterminate bar gives
                // way to the upload progress bar.
                loadingBar.setVisibility(View.INVISIBLE);
                continueButton.setVisibility(View.GONE);
                uploadingBar.setVisibility(View.VISIBLE);

                // Adding the product ID and user ID on the params
                int userId = userPreferences.getInt("user_id", 0);
                // A user_id of 0 means none is stored, so no request is sent and only an error
                // toast is shown.
                if (userId != 0) {
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("id", productId);
                    requestParams.put("user_id", userId);

                    try {
                        for (int i = 0; i < imagePaths.size(); i++) {
                            // Each saved file becomes a multipart part named product_image0,
                            // product_image1 and so on, matching the imagePaths order.
                            requestParams.put("product_image" + i, new File(AppConfig.TEMP_DIR_PATH, imageUUID + i + ".jpg"));
                        }
                    } catch (FileNotFoundException e) {

                    }

                    if(connectivity.isConnected()){
                        uploading = true;
                        // The watchdog starts only after the connectivity check passes, just
                        // before the request is sent.
                        startTimeout();

                        // uploading the product images to the server
                        NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.add_more_product_image_), ""), requestParams, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                // Stops the watchdog and marks the upload finished before anything
                                // else, so a late timeout dialog cannot appear over the result.
                                uploadThread.interrupt();
                                uploadRunning = false;
                                uploadDone = true;

                                // If the activity is already closing, the response is ignored.
                                if(isFinishing()){
                                    return;
                                }
                                try {
                                    String message = response.getJSONObject(0).getString("message");
                                    // Only a "success" message deletes the temp files and returns
                                    // RESULT_OK to the caller. A "failed" message only shows a
                                    // toast.
                                    if (message.equals("success")) {
                                        for (int i = 0; i < imagePaths.size(); i++) {
                                            new File(AppConfig.TEMP_DIR_PATH, imageUUID + i + ".jpg").delete();
                                        }
                                        Intent data = new Intent();
                                        AddMoreProductImageActivity.this.setResult(Activity.RESULT_OK, data);
                                        Toast.makeText(AddMoreProductImageActivity.this, getString(R.string.more_image_added), Toast.LENGTH_SHORT).show();
                                        AddMoreProductImageActivity.this.finish();
                                    } else if (message.equals("failed")) {
                                        Toast.makeText(AddMoreProductImageActivity.this, AddMoreProductImageActivity.this.getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    uploading = false;
                                    Toast.makeText(AddMoreProductImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                // Both values are scaled down to kilobytes so they fit the int
                                // range of ProgressBar; 5,000,000 of 12,000,000 bytes becomes 5000
                                // of 12000.
                                uploadingBar.setMax((int) (totalSize / 1000));
                                uploadingBar.setProgress((int) (bytesWritten / 1000));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // Stops the watchdog and restores the continue button so the user
                                // can try again.
                                uploadThread.interrupt();
                                uploadRunning = false;
                                uploadDone = true;
                                uploading = false;
                                uploadingBar.setVisibility(View.GONE);
                                continueButton.setVisibility(View.VISIBLE);
                                continueButton.setEnabled(true);
                                Toast.makeText(AddMoreProductImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // JSON error responses are routed to the string variant with a
                                // null body, so both failure kinds share one handling path.
                                onFailure(statusCode, headers, (String) null, throwable);
                            }
                        });
                    }else{
                        // With no connection nothing is sent; the continue button comes back and
                        // the timeout dialog is shown as the error notice.
                        uploadingBar.setVisibility(View.GONE);
                        continueButton.setVisibility(View.VISIBLE);
                        continueButton.setEnabled(true);
                        showTimeoutDialog();
                    }

                } else {
                    Toast.makeText(AddMoreProductImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

        }.execute(null, null, null);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Getting all the selected image and adding them to the image layout
        if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK) {
            // GalleryActivity returns either one path in the "path" string extra or several in a
            // "path" string list, as named by "selection_type".
            String selectionType = data.getStringExtra("selection_type");

            if(selectionType.equals("unique_selection")){
                final String path = data.getStringExtra("path");
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View itemView = inflater.inflate(R.layout.image_selector_item, null);
                final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                ImageButton removeButton = (ImageButton) itemView.findViewById(R.id.remove);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageCount--;
                        // When the layout still has more than one child, the thumbnail's index is
                        // used to drop the matching path, which keeps imagePaths aligned with the
                        // views.
                        if(imageLayout.getChildCount() != 1){
                            imagePaths.remove(imageLayout.indexOfChild(itemView));
                        }
                        imageLayout.removeView(itemView);
                        // AppConfig.pendingCount is the count the add button checks against
                        // AppConfig.maxRetries, so removing an image frees a slot.
                        AppConfig.pendingCount--;
                    }
                });

                // Inserted before the layout's last child, so thumbnails stay in the order their
                // paths are appended to imagePaths.
                imageLayout.addView(itemView, imageLayout.getChildCount() - 1);
                continueButton.setText(getString(R.string.finish));

                imageCount = imageCount + 1;
                imagePaths.add(path);
                Glide.with(this).asBitmap().load("file://" + path).into(imageView);

            }else if(selectionType.equals("multiple_selection")){
                final ArrayList<String> paths = data.getStringArrayListExtra("path");

                // Same steps as the single-selection branch, repeated for each returned path in
                // order.
                for(int i = 0; i < paths.size(); i++){
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View itemView = inflater.inflate(R.layout.image_selector_item, null);
                    final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                    ImageButton removeButton = (ImageButton) itemView.findViewById(R.id.remove);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageCount--;
                            if(imageLayout.getChildCount() != 1){
                                imagePaths.remove(imageLayout.indexOfChild(itemView));
                            }
                            imageLayout.removeView(itemView);
                            AppConfig.pendingCount--;
                        }
                    });

                    imageLayout.addView(itemView, imageLayout.getChildCount() - 1);
                    continueButton.setText(getString(R.string.finish));

                    imageCount = imageCount + 1;
                    imagePaths.add(paths.get(i));
                    Glide.with(this).asBitmap().load("file://" + paths.get(i)).into(imageView);
                }
            }
        }

        // The superclass still receives every result, including results from other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight the back key does nothing.
        if (!uploading) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Applying the online shop theme
        setTheme(R.style.OnlineShopTheme);

        super.onCreate(savedInstanceState);

        // Getting local ressources
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);

        localeCode = appPreferences.getString("locale", "");
        Configuration configuration = new Configuration();
        // Only "en" and "fr" change the resource locale; an empty or other stored value keeps the
        // device default. This runs before setContentView so the layout is inflated with the
        // chosen language.
        switch (localeCode) {
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
            default:
                //Do nothing
        }

        setContentView(R.layout.activity_edit_image);

        // Instantiation of the different variables of the view
        apiClient = new NetworkRequests();
        connectivity = new NetworkChecker(this);
        createTimeoutThread();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRedVin));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        continueButton = (Button) findViewById(R.id.continu);
        continueButton.setBackgroundResource(R.drawable.red_vin_button);
        imageLayout = (LinearLayout) findViewById(R.id.image_layout);
        addImageButton = (ImageButton) findViewById(R.id.add_image);
        headerText = (TextView) findViewById(R.id.image_header_text);
        sizeAdvice = (TextView) findViewById(R.id.size_advise);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        uploadingBar = (ProgressBar) findViewById(R.id.uploading);
        imagePaths = new ArrayList<>();
        productId = getIntent().getIntExtra("id", 0);

        //Deleting the typical comment on image select
        sizeAdvice.setVisibility(View.GONE);

        // Update the texts according to the right internationnalization
        this.setTitle(getString(R.string.more_image));
        headerText.setText(getString(R.string.add_more_image_to_product));

        // Reset on every launch so image counts from earlier screens do not count against this
        // screen's limit.
        AppConfig.pendingCount = 0;

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.currentLanguage = "more_image";
                // Once the count reaches AppConfig.maxRetries the gallery is not opened; the toast
                // text has its "nb_item" placeholder replaced by the limit.
                if(AppConfig.pendingCount >= AppConfig.maxRetries){
                    Toast.makeText(AddMoreProductImageActivity.this, getString(R.string.limit_image_selction_reached).replace("nb_item", "" + AppConfig.maxRetries), Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent(AddMoreProductImageActivity.this, GalleryActivity.class);
                    intent.putExtra("extra", "product_image");
                    AddMoreProductImageActivity.this.startActivityForResult(intent, galleryRequestCode);
                }
            }
        });


        //Haldle click event on continue button

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no images picked, the continue button behaves like the back key.
                if (imagePaths.size() > 0) {
                    uploadImages();
                } else {
                    AddMoreProductImageActivity.this.onBackPressed();
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // Stops a watchdog that is still counting, so it cannot post to the handler and show a
        // dialog after the activity is gone.
        if (uploadRunning){
            uploadThread.interrupt();
            uploadRunning = false;
            uploadDone = true;
        }
        super.onDestroy();
    }

    // Modify back on toolbar behavior, and return to the previous activiy
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed, so it is ignored during an upload
            // in the same way as the back key.
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
