/*
 * Collects pictures, a description and a price for the product whose id arrives in the launching
 * intent, and sends them to the server. Gallery results add a thumbnail view and a path to
 * imagePaths, and the add button validates the form before calling uploadProduct. That method
 * shrinks each picture on a background thread into a temporary JPEG named from a batch id, then on
 * the UI thread sends the fields and files through NetworkRequests.putData to a URL read from app
 * preferences. A separate timer thread posts to timeoutHandler for a timeout dialog unless a
 * response sets timerCancelled first. The uploading flag blocks back navigation, and success
 * returns the paths as the result and finishes.
 */
package belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity responsible for adding a product to the shop.
 * Handles image selection (single and multiple), upload progress, and server submission.
 */
public class EditProductActivity extends AppCompatActivity {

    private ProgressBar loadingBar;     // Progress bar to indicate loading
    private ProgressBar uploadingBar;
    private Toolbar toolbar;
    private Button addButton;
    private LinearLayout imageLayout;
    private ImageButton addImageButton;
    private EditText descriptionInput; // Input for product description
    private EditText priceInput;        // Input for product price
    private int productId;

    /**
     * Paths in the order their views were added; the item view at layout index k has its path at
     * list index k, which the remove listeners rely on.
     */
    private ArrayList<String> imagePaths;
    private SharedPreferences userPrefs;    // For storing user-specific settings
    private SharedPreferences appPrefs;     // For storing app-level preferences
    private NetworkChecker connectionChecker;
    /**
     * Holds the timer thread, not the network request; it is replaced on each startTimer call.
     */
    private Thread uploadThread;
    /**
     * Created in onCreate but the upload calls the static NetworkRequests.putData, so this
     * instance is not used for it.
     */
    public NetworkRequests apiClient;

    /**
     * Counts up on each added image and down on each removal.
     */
    private int imageCount = 0;              // Number of images currently selected
    private String pendingLabel = "";
    /**
     * Passed to startActivityForResult and matched in onActivityResult, so other results are
     * ignored.
     */
    private final int pickRequestCode = 113; // Request code for starting the image picker
    private String localeCode = "";          // Stores current locale (language code)
    /**
     * Read by the timer thread to size its wait loop; the network call is given its own timeout
     * value of 500000 separately.
     */
    private int timeoutMillis = 500000;
    private boolean timedOut = false;
    // Handler for main thread to show dialogs
    private Handler timeoutHandler = new Handler() {
        // The Handler is built during field initialisation on the main thread, so it is bound to
        // the main looper and this callback runs there, where showing a dialog is allowed. Any
        // message counts as a timeout; the content is never read.
        @Override
        public void handleMessage(Message message) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog(); // Display a timeout message
        }
    };

    // Upload status flags
    private boolean uploading = false;   // True if the app is currently uploading
    private boolean timerRunning = false; // True if upload timer is running
    /**
     * Written on the main thread and read by the timer thread; volatile makes a cancel from a
     * response callback visible to the loop without other synchronisation.
     */
    private volatile boolean timerCancelled = false; // True if timer was interrupted or canceled

    /**
     * Starts the upload timer if not already running.
     * Resets timeout flags and starts an internal thread.
     */
    private void startTimer() {
        // The guard keeps a second upload from starting another timer while one is counting. A
        // fresh thread is created each time because a Java Thread cannot be started twice.
        if (!timerRunning) {
            createTimerThread();
            // The flag is cleared before start() so the new thread does not see a cancel left by
            // the previous upload.
            timerCancelled = false;
            uploadThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    // Creates a thread that waits until timeout and then posts to the handler
    public void createTimerThread() {
        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int waitInterval = 20; // milliseconds between each check
                // With 500000 ms and a 20 ms step this gives 25,000 passes of
                // 20 ms each.
                int totalWaits = timeoutMillis / waitInterval; // Total cycles to wait

                // The loop always runs every pass; once timerCancelled is set the remaining passes
                // skip the sleep and finish at once, and an interrupt only cuts the current 20 ms
                // sleep short.
                for (int i = 0; i < totalWaits; i++) {
                    // Only sleep while the timer has not been cancelled
                    if (!timerCancelled) {
                        try {
                            Thread.sleep(waitInterval);
                        } catch (InterruptedException e) {
                            // If interrupted, silently ignore
                        }
                    }
                }

                // If not cancelled, signal the handler to show timeout dialog
                if (!timerCancelled) {
                    // Any message triggers the timeout path in timeoutHandler, so an empty Message
                    // is enough.
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }

            }
        });
    }

    /**
     * Displays a dialog informing the user that the upload timed out.
     * Provides a button to dismiss the dialog.
     */
    public void showTimeoutDialog() {
        // Clearing the flag re-enables back navigation once the dialog is shown.
        uploading = false; // Mark upload as finished

        // Inflate the custom dialog layout
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the view is attached by setContentView on the
        // dialog.
        final View dialogView = inflater.inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = (TextView) dialogView.findViewById(R.id.positive_button);

        // Create the dialog with the sheet style
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false); // Prevent dismissing by tapping outside
        // Must follow setContentView so the window exists; it stretches the sheet to full width
        // with height fitted to its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // Set click listener to dismiss the dialog
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // Ends the uploading state and shows the add button again so the user can retry.
    private void restoreUploadState() {
        // Called after every failure path and the no-connection path so the user can correct input
        // and tap add again; the button was hidden in onPostExecute and disabled in onPreExecute.
        uploading = false;
        uploadingBar.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        addButton.setEnabled(true);
        imageLayout.setEnabled(true);
    }

    /**
     * Uploads a product with images to the server.
     * @param description Product description
     * @param price Product price
     */
    public void uploadProduct(String description, String price) {
        // Prefix for the temporary files, so each upload writes and later deletes its own set,
        // e.g. the third image becomes batchId + "2.jpg".
        final String batchId = UUID.randomUUID().toString();

        // AsyncTask to process and resize selected images before uploading
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs off the UI thread because each path is decoded from disk several times per
                // image.
                for (int i = 0; i < imagePaths.size(); i++) {
                    Bitmap bitmap;
                    int height = BitmapFactory.decodeFile(imagePaths.get(i)).getHeight();
                    int width = BitmapFactory.decodeFile(imagePaths.get(i)).getWidth();
                    // 786432 pixels; larger images are scaled to this area while keeping the
                    // height-to-width ratio.
                    int maxPixels = 1024 * 768;

                    // Resize large images before saving
                    if (height * width > maxPixels) {
                        float aspectRatio = (1.0f * BitmapFactory.decodeFile(imagePaths.get(i)).getHeight()) / BitmapFactory.decodeFile(imagePaths.get(i)).getWidth();
                        // Solves width times height equal to maxPixels with height equal to width
                        // times aspectRatio. For a 4000 wide by 3000 high photo, aspectRatio is
                        // 0.75, sqrt(786432 / 0.75) gives 1024, and newHeight is 786432 / 1024 =
                        // 768.
                        int newWidth = (int) Math.sqrt(1.0f * maxPixels / aspectRatio);
                        int newHeight = maxPixels / newWidth;

                        // extractThumbnail scales and centre-crops the decoded bitmap to exactly
                        // newWidth by newHeight.
                        bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), newWidth, newHeight);
                        ImageUtils.compressAndSave(getApplicationContext(), bitmap, imagePaths.get(i), 50,
                                batchId + i + ".jpg");
                    } else {
                        // Images within the limit keep their own size; they still pass through
                        // compressAndSave so every image gets a temp file with the batch name.
                        bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), width, height);
                        ImageUtils.compressAndSave(getApplicationContext(), bitmap, imagePaths.get(i), 50,
                                batchId + i + ".jpg");
                    }
                }
                // The result value is not used; onPostExecute only needs to know processing has
                // finished.
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the UI thread, so the views can be switched from the
                // processing state to the upload progress bar here.
                loadingBar.setVisibility(View.INVISIBLE);
                addButton.setVisibility(View.GONE);
                uploadingBar.setVisibility(View.VISIBLE);

                // A stored id of 0, or no stored id, is taken as no signed-in user and ends with
                // an error toast.
                final int userId = userPrefs.getInt("user_id", 0);

                if (userId != 0) {
                    RequestParams params = new RequestParams();
                    // productId is the intent extra "id", defaulting to 0 when the caller did not
                    // supply one.
                    params.put("id", productId);
                    params.put("user_id", userId);
                    params.put("description", description);
                    params.put("price", price);

                    try {
                        for (int i = 0; i < imagePaths.size(); i++) {
                            // Reads back the file written in doInBackground under the same batchId
                            // + index name; keys run product_image0, product_image1 and so on, in
                            // imagePaths order.
                            params.put("product_image" + i, new File(AppConfig.TEMP_DIR_PATH, batchId + i + ".jpg"));
                        }
                    } catch (FileNotFoundException ignored) {}

                    if (connectionChecker.isConnected()) {
                        uploading = true;
                        // The timer starts with the request, so the 500 s countdown covers the
                        // whole network call.
                        startTimer();

                        // Send the product data via network request
                        NetworkRequests.putData(500000,
                                appPrefs.getString(getString(R.string.add_product_), ""),
                                params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                                        // Every response path interrupts the timer and sets
                                        // timerCancelled so the thread ends without posting the
                                        // timeout message.
                                        uploadThread.interrupt();
                                        timerRunning = false;
                                        timerCancelled = true;
                                        Toast.makeText(EditProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                        restoreUploadState();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                                        // Routes the JSON-error variant into the String variant so
                                        // both failure kinds share one cleanup path; the cast
                                        // picks the String overload.
                                        onFailure(statusCode, headers, (String) null, error);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                        uploadThread.interrupt();
                                        timerRunning = false;
                                        timerCancelled = true;

                                        // Stops here when the activity is already closing, so no
                                        // toast or result is set on a finishing screen.
                                        if (isFinishing()) return;

                                        try {
                                            // Expects a JSON array whose first object has a
                                            // "message" field; a missing element or field throws
                                            // JSONException and is reported as a generic error.
                                            String serverResponse = response.getJSONObject(0).getString("message");

                                            if (serverResponse.equals("success")) {
                                                for (int i = 0; i < imagePaths.size(); i++) {
                                                    // The temp files are only deleted on success.
                                                    new File(AppConfig.TEMP_DIR_PATH, batchId + i + ".jpg").delete();
                                                }

                                                Intent resultIntent = new Intent();
                                                // Returns the original selected paths, not the
                                                // resized temp files, under "more_image".
                                                resultIntent.putExtra("more_image", imagePaths);
                                                setResult(RESULT_OK, resultIntent);
                                                Toast.makeText(EditProductActivity.this, getString(R.string.product_added), Toast.LENGTH_SHORT).show();
                                                finish();
                                            } else if (serverResponse.equals("failed")) {
                                                Toast.makeText(EditProductActivity.this, getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                                                restoreUploadState();
                                            }
                                        } catch (JSONException e) {
                                            Toast.makeText(EditProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                            restoreUploadState();
                                        }
                                    }

                                    @Override
                                    public void onProgress(long bytesWritten, long totalSize) {
                                        super.onProgress(bytesWritten, totalSize);
                                        // Both values are divided by 1000 so max and progress
                                        // share the same unit; for a 5,000,000 byte body, the bar
                                        // max is 5000 and 2,500,000 bytes written sets progress
                                        // 2500.
                                        uploadingBar.setMax((int) (totalSize / 1000));
                                        uploadingBar.setProgress((int) (bytesWritten / 1000));
                                    }
                                });
                    } else {
                        // Without a connection the request is not sent; the timeout dialog is
                        // reused as the message and the form is restored.
                        showTimeoutDialog();
                        restoreUploadState();
                    }
                } else {
                    Toast.makeText(EditProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    restoreUploadState();
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground, disabling the add button so a
                // second tap cannot start another batch while images are being processed.
                loadingBar.setVisibility(View.VISIBLE);
                addButton.setEnabled(false);
                imageLayout.setEnabled(false);
            }
        }.execute(null, null, null);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Check if the result is from the image picker and returned successfully
        if (requestCode == pickRequestCode && resultCode == RESULT_OK) {
            // GalleryActivity returns either one path as a String or several as an ArrayList, both
            // under the key "path", with "selection_type" telling which.
            final String selectionType = data.getStringExtra("selection_type");

            // Handle single image selection
            if (selectionType.equals("unique_selection")) {
                final String path = data.getStringExtra("path");

                // Inflate layout for a single image item
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View itemView = inflater.inflate(R.layout.image_selector_item, null);

                ImageView image = itemView.findViewById(R.id.image);
                ImageButton remove = itemView.findViewById(R.id.remove);

                // Remove button listener to delete the image from layout and list
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageCount--;
                        if (imageLayout.getChildCount() != 1) {
                            // indexOfChild gives the view's position, which matches its imagePaths
                            // position because items are always inserted ahead of the last child.
                            imagePaths.remove(imageLayout.indexOfChild(itemView));
                        }
                        imageLayout.removeView(itemView);
                        AppConfig.pendingCount--;
                    }
                });

                // Add the inflated view to the layout before its last child
                imageLayout.addView(itemView, imageLayout.getChildCount() - 1);
                imageCount++;
                imagePaths.add(path);
                Glide.with(EditProductActivity.this).asBitmap().load("file://" + path).into(image);

            }
            // Handle multiple image selection
            else if (selectionType.equals("multiple_selection")) {
                final ArrayList<String> multiplePath = data.getStringArrayListExtra("path");

                // Loop through all selected images
                for (int i = 0; i < multiplePath.size(); i++) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View itemView = inflater.inflate(R.layout.image_selector_item, null);

                    ImageView image = itemView.findViewById(R.id.image);
                    ImageButton remove = itemView.findViewById(R.id.remove);

                    // Remove button listener for each image
                    remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageCount--;
                            if (imageLayout.getChildCount() != 1) {
                                imagePaths.remove(imageLayout.indexOfChild(itemView));
                            }
                            imageLayout.removeView(itemView);
                            AppConfig.pendingCount--;
                        }
                    });

                    // Add image view and update lists
                    imageLayout.addView(itemView, imageLayout.getChildCount() - 1);
                    imageCount++;
                    imagePaths.add(multiplePath.get(i));

                    // Load image thumbnail into ImageView
                    Glide.with(EditProductActivity.this).asBitmap().load("file://" + multiplePath.get(i)).into(image);
                }
            }
        }

        // Pass the result back to superclass
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While uploading, back presses, including the toolbar home button routed here, are
        // ignored so the activity stays alive to receive the response.
        if (!uploading) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(final Bundle savedinstance) {
        setTheme(R.style.OnlineShopTheme);
        super.onCreate(savedinstance);
        userPrefs = getSharedPreferences("user_informations", MODE_PRIVATE);
        appPrefs = getSharedPreferences("app_informations", MODE_PRIVATE);
        // Only "fr" and "en" change the resources; any other stored value, including the default
        // empty string, leaves the device locale in place.
        localeCode = appPrefs.getString("locale", "");
        Configuration config = new Configuration();
        switch (localeCode) {
            case "fr":
                config.locale = Locale.FRENCH;
                // The configuration is applied before setContentView so the inflated layout and
                // later getString calls use the chosen language.
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }
        setContentView(R.layout.activity_add_product);

        apiClient = new NetworkRequests();
        connectionChecker = new NetworkChecker(this);

        // Initialize upload timer thread
        createTimerThread();

        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addButton = (Button) this.findViewById(R.id.add_product);
        imageLayout = (LinearLayout) this.findViewById(R.id.image_layout);
        addImageButton = (ImageButton) this.findViewById(R.id.add_image);
        descriptionInput = (EditText) this.findViewById(R.id.description);
        priceInput = (EditText) this.findViewById(R.id.price);
        loadingBar = (ProgressBar) this.findViewById(R.id.loading);
        uploadingBar = (ProgressBar) this.findViewById(R.id.uploading);

        imagePaths = new ArrayList<>();
        // 0 when the launching intent has no "id" extra; the value is sent as the product id in
        // the upload.
        productId = getIntent().getIntExtra("id", 0);
        // Resets the shared counter that the add-image button compares against
        // AppConfig.maxRetries.
        AppConfig.pendingCount = 0;

        // Button to open GalleryActivity for selecting images
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same "more_image" value is also passed to GalleryActivity as the "extra"
                // extra below.
                AppConfig.currentLanguage = "more_image";
                // Once the shared counter reaches the limit the picker is not opened; the toast
                // text has its "nb_item" placeholder replaced by the limit number.
                if (AppConfig.pendingCount >= AppConfig.maxRetries) {
                    Toast.makeText(EditProductActivity.this,
                            getString(R.string.limit_image_selction_reached)
                                    .replace("nb_item", "" + AppConfig.maxRetries),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(EditProductActivity.this, GalleryActivity.class);
                    intent.putExtra("extra", "more_image");
                    startActivityForResult(intent, pickRequestCode);
                }
            }
        });

        // Button to add product with validation checks
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order images, description, price, and only the first failing
                // one shows a toast; description and price count as missing when empty after
                // trimming.
                if (imagePaths.size() == 0) {
                    Toast.makeText(EditProductActivity.this,
                            getString(R.string.toast_product_image_missing),
                            Toast.LENGTH_SHORT).show();
                } else if (descriptionInput.getText().toString().trim().equals("")) {
                    Toast.makeText(EditProductActivity.this,
                            getString(R.string.toast_product_description_missing),
                            Toast.LENGTH_SHORT).show();
                } else if (priceInput.getText().toString().trim().equals("")) {
                    Toast.makeText(EditProductActivity.this,
                            getString(R.string.toast_product_price_missing),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The trimmed values are sent, so surrounding spaces never reach the server.
                    uploadProduct(descriptionInput.getText().toString().trim(),
                            priceInput.getText().toString().trim());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stop timer if running and prevent further callbacks
        if (timerRunning) {
            uploadThread.interrupt(); // Stop the background timer thread
            timerRunning = false;      // Mark that the timer is no longer running
            timerCancelled = true;     // Prevent any further timer actions
        }

        super.onDestroy(); // Call parent class cleanup
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow is sent through onBackPressed so it follows the same uploading
        // check as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
