/*
 * Collects a new product's images, name, description, price and currency and sends them to a
 * server. On creation it applies a stored language, disables most inputs and requests the currency
 * list; a successful answer fills the spinner and enables the inputs. Images are picked through
 * GalleryActivity, and each result adds a thumbnail view to imageLayout and a path to
 * selectedImagePaths in the same order. On submit, a background task hands every image to
 * ImageUtils.compressAndSave under a name built from a random UUID and its index, then posts those
 * files with the form fields. Both requests share one timeout thread, coordinated through the
 * requestRunning, responseReceived and timedOut flags, which posts to a handler that shows a
 * dialog when no response arrives.
 */
package belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop;

import android.app.Activity;
import android.app.Dialog;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

public class AddProductActivity extends AppCompatActivity {
    private Toolbar toolbar ;
    private LinearLayout imageLayout ;
    private ImageButton addImageButton ;
    private Button addProductButton ;
    private ProgressBar loadingProgress ;
    private ProgressBar uploadProgress ;
    private EditText nameInput ;
    private EditText descriptionInput ;
    private EditText priceInput ;
    private Spinner currencySpinner ;
    private TextView counter ;
    private int imageCount = 0 ;
    /**
     * Paths of the chosen images, kept in the same order as the thumbnail views in imageLayout;
     * the remove buttons and the upload's per-index file names rely on that shared order.
     */
    private ArrayList<String> selectedImagePaths ;
    /**
     * Taken from the "id" intent extra, 0 when absent, and sent as "id" in both the currency
     * request and the upload.
     */
    private int productId ;
    private SharedPreferences userPreferences ;
    private SharedPreferences appPreferences ;
    public NetworkRequests httpClient ;
    private NetworkChecker networkHelper ;
    private String defaultText = "" ;
    /**
     * Tags the gallery request so onActivityResult can recognise its answer; the parameter of that
     * method has the same name, hence this.requestCode there.
     */
    private final int requestCode = 113 ;
    /**
     * Stored language code, "" when none is saved; it also selects which JSON field supplies the
     * currency labels.
     */
    private String locale = "" ;
    /**
     * Length of each timeout watch in milliseconds: 500000 ms is 8 minutes 20 seconds, the same
     * value the upload passes to putData.
     */
    private int timeoutMillis = 500000 ;
    /**
     * Set only by the timeout handler; the currency success callback checks it to drop a response
     * that arrives after the dialog was shown.
     */
    private boolean timedOut = false ;
    private Thread timeoutThread ;
    /**
     * Created without a Looper argument while the activity is constructed, so it is bound to the
     * creating thread's looper and handleMessage runs there, where showTimeoutDialog may touch
     * views.
     */
    private Handler timeoutHandler = new Handler(){

        @Override
        public void handleMessage(Message msg){

            // Clearing requestRunning lets the next startTimeoutThread call begin a fresh watch.
            timedOut = true ;
            requestRunning = false ;
            showTimeoutDialog() ;
        }
    } ;
    /**
     * True while the upload request is pending; onBackPressed ignores the back key while it is
     * set, and restoreUploadControls and showTimeoutDialog clear it.
     */
    private boolean uploadInProgress = false ;
    private boolean requestRunning = false ;
    /**
     * Volatile because the main-thread callbacks write it and the timeout thread's loop reads it.
     */
    private volatile boolean responseReceived = false ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before any view is inflated so the layout picks it up.
        this.setTheme(R.style.OnlineShopTheme) ;
        super.onCreate(savedInstanceState);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE) ;
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE) ;
        // Only "en" and "fr" change the configuration; any other stored value leaves the device
        // language in place.
        locale = appPreferences.getString("locale","") ;
        Configuration conf = new Configuration() ;
        switch(locale){

            case "en" :
                conf.locale = Locale.ENGLISH ;
                // The configuration is updated before setContentView so the layout and every
                // string read afterwards use the chosen language.
                getResources().updateConfiguration(conf,null) ;
            break ;
            case "fr" :
                conf.locale = Locale.FRENCH ;
                getResources().updateConfiguration(conf,null) ;
            break ;
        }
        setContentView(R.layout.activity_add_product);
        setTitle(getString(R.string.add_product));
        httpClient = new NetworkRequests() ;
        networkHelper = new NetworkChecker(this) ;

        // Builds an unstarted thread so timeoutThread is non-null before any callback interrupts
        // it; startTimeoutThread replaces it when a request begins.
        createTimeoutThread() ;

        toolbar = (Toolbar)findViewById(R.id.toolbar) ;
        setSupportActionBar(toolbar) ;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true) ;

        addProductButton = (Button)findViewById(R.id.add_product) ;
        imageLayout = (LinearLayout)findViewById(R.id.image_layout) ;
        addImageButton = (ImageButton)findViewById(R.id.add_image) ;
        nameInput = (EditText)findViewById(R.id.name) ;
        counter = (TextView)findViewById(R.id.counter) ;
        descriptionInput = (EditText)findViewById(R.id.description) ;
        priceInput = (EditText)findViewById(R.id.price) ;
        currencySpinner = (Spinner)findViewById(R.id.currencies) ;
        loadingProgress = (ProgressBar)findViewById(R.id.loading) ;
        uploadProgress = (ProgressBar)findViewById(R.id.uploading) ;

        Intent intent = getIntent() ;
        productId = intent.getIntExtra("id",0) ;
        selectedImagePaths = new ArrayList<String>() ;
        // The static counter is reset for each new screen; the add-image button compares it to
        // AppConfig.maxRetries and each removed thumbnail decrements it.
        AppConfig.pendingCount = 0 ;

        addImageButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // Sets the static AppConfig.currentLanguage to the same tag that is passed as the
                // "extra" intent value.
                AppConfig.currentLanguage = "product_image" ;
                if(AppConfig.pendingCount >= AppConfig.maxRetries){

                    // The "nb_item" placeholder in the message is replaced with the limit value.
                    Toast.makeText(AddProductActivity.this,getString(R.string.limit_image_selction_reached).replace("nb_item",""+AppConfig.maxRetries),Toast.LENGTH_SHORT).show() ;
                }
                else {

                    Intent intent = new Intent(AddProductActivity.this,GalleryActivity.class) ;
                    intent.putExtra("extra","product_image") ;
                    // The gallery's answer comes back in onActivityResult under this request code.
                    startActivityForResult(intent,requestCode);
                }
            }
        });

        addProductButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // Checks run in order images, name, price; the first failing one shows its toast
                // and nothing is sent.
                if(selectedImagePaths.size() == 0){

                    Toast.makeText(AddProductActivity.this,getString(R.string.toast_product_image_missing),Toast.LENGTH_SHORT).show() ;
                } else if(nameInput.getText().toString().trim().equals("")){

                    Toast.makeText(AddProductActivity.this,getString(R.string.toast_product_name_missing),Toast.LENGTH_SHORT).show() ;
                } else if(priceInput.getText().toString().replace(".","").trim().equals("")){

                    Toast.makeText(AddProductActivity.this,getString(R.string.toast_product_price_missing),Toast.LENGTH_SHORT).show() ;
                } else {

                    // These inputs stay disabled until restoreUploadControls runs or the activity
                    // finishes.
                    addImageButton.setEnabled(false) ;
                    nameInput.setEnabled(false) ;
                    descriptionInput.setEnabled(false) ;
                    priceInput.setEnabled(false) ;
                    // The price goes out with its dots removed, so "12.50" is sent as "1250".
                    uploadProduct(nameInput.getText().toString().trim(),descriptionInput.getText().toString().trim(),priceInput.getText().toString().
                        replace(".","").trim(),currencySpinner.getSelectedItem().toString()) ;
                }
            }
        });

        nameInput.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){

                // Names are capped at 160 characters. When the text is longer, it is cut to its
                // first 160 characters, and the resulting setText fires this watcher again. For
                // example, 162 characters become 160, and the counter then shows 0.
                int length = 160 - nameInput.getText().toString().length() ;
                if(length < 0){

                    nameInput.setText(nameInput.getText().toString().substring(0,160)) ;
                    nameInput.setSelection(nameInput.getText().length());
                } else {

                    counter.setText(""+length) ;
                }
            }

            @Override
            public void afterTextChanged(Editable s){


            }
        }) ;
        // Everything except the name field waits for the currency list; only a successful currency
        // response enables these controls.
        addImageButton.setEnabled(false) ;
        descriptionInput.setEnabled(false) ;
        priceInput.setEnabled(false) ;
        currencySpinner.setEnabled(false) ;
        addProductButton.setEnabled(false) ;
        loadCurrencies() ;
    }

    /**
     * Posts the product id and locale to the currency address, shows the loading spinner and
     * starts the timeout watch; without a connection it shows the timeout dialog instead and the
     * inputs stay disabled.
     */
    public void loadCurrencies(){

        if(networkHelper.isConnected()){

            loadingProgress.setVisibility(ProgressBar.VISIBLE) ;
            RequestParams requests = new RequestParams() ;
            requests.put("id",productId) ;
            requests.put("locale",locale) ;
            startTimeoutThread() ;
            // The request address is read from appPreferences under the key given by the string
            // resource, "" when not stored; 120000 is passed to postData as its timeout.
            NetworkRequests.postData(120000,appPreferences.getString(getString(R.string.access_currencies_),""),requests, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                    // A response arriving after the watch already fired is dropped, so the inputs
                    // stay disabled.
                    if (timedOut){

                        return ;
                    }
                    // The interrupt only cuts short the current sleep; setting responseReceived is
                    // what keeps the thread from posting a timeout message.
                    timeoutThread.interrupt() ;
                    requestRunning = false ;
                    responseReceived = true ;
                    // Once the activity is closing, no views are updated.
                    if(isFinishing()){

                        return ;
                    }
                    ArrayList<String> currencies = new ArrayList<String>() ;
                    try {

                        JSONObject currency ;
                        for (int i = 0; i < response.length(); i++) {

                            currency = response.getJSONObject(i) ;
                            // Labels come from the field "_" plus the locale, for example "_fr"
                            // when locale is "fr"; a label already in the list is skipped, so the
                            // spinner keeps the first appearance of each.
                            if(!currencies.contains(currency.getString("_" + locale))) {

                                currencies.add(currency.getString("_" + locale)) ;
                            }
                        }

                        ArrayAdapter<String> choicesAdapter = new ArrayAdapter<String>(AddProductActivity.this,android.R.layout.simple_spinner_item,currencies) ;
                        choicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        currencySpinner.setAdapter(choicesAdapter);

                        loadingProgress.setVisibility(ProgressBar.INVISIBLE) ;
                        addImageButton.setEnabled(true) ;
                        descriptionInput.setEnabled(true) ;
                        priceInput.setEnabled(true) ;
                        currencySpinner.setEnabled(true) ;
                        addProductButton.setEnabled(true) ;
                    } catch (JSONException e) {

                        loadingProgress.setVisibility(ProgressBar.INVISIBLE) ;
                        Toast.makeText(AddProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode,  Header[] headers, String errorResponse, Throwable throwable) {

                    // Same shutdown of the watch as on success, then an error toast; the inputs
                    // stay disabled.
                    timeoutThread.interrupt() ;
                    requestRunning = false ;
                    responseReceived = true ;
                    if(isFinishing()){

                        return ;
                    }
                    loadingProgress.setVisibility(ProgressBar.INVISIBLE) ;
                    Toast.makeText(AddProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });
        } else {

            // Without a connection no request is made and the form remains disabled behind the
            // dialog.
            showTimeoutDialog() ;
        }
    }

    /**
     * Only builds the thread; startTimeoutThread starts it. A Thread can run once, so each request
     * needs a new one.
     */
    public void createTimeoutThread(){

        // Waits for a response and posts a timeout message if none arrived
        timeoutThread = new Thread(new Runnable(){

            @Override
            public void run(){

                // With timeoutMillis = 500000 this loop runs 500000 / 20 = 25,000
                // iterations. It sleeps 20 ms only while no response has arrived. An interrupt
                // only ends the current sleep, because the catch swallows it, so the loop keeps
                // counting.
                for(int i = 0 ; i < (timeoutMillis/20) ; ++i){

                    if(!responseReceived){

                        try{

                            Thread.sleep(20) ;
                        } catch (InterruptedException e){

                        }
                    }
                }
                // The message is sent only if the whole loop ran out without a response; the
                // handler then marks the request as timed out.
                if(!responseReceived){

                    Message msg = new Message() ;
                    timeoutHandler.sendMessage(msg) ;
                }
            }
        }) ;
    }

    /**
     * While a watch is already running the call does nothing, so the running watch covers the new
     * request too.
     */
    private void startTimeoutThread(){

        if(!requestRunning){

            createTimeoutThread() ;
            // Reset before start so the new thread does not see the previous request's true value
            // and exit without watching.
            responseReceived = false ;
            timeoutThread.start() ;
            requestRunning = true ;
            // Cleared so a response after an earlier timeout is no longer dropped by the currency
            // callback.
            timedOut = false ;
        }
    }

    /**
     * Shows a full-width dialog with one button and clears uploadInProgress so the back key works
     * again; it does not re-enable any input.
     */
    public void showTimeoutDialog(){

        uploadInProgress = false ;
        View linearLayout = getLayoutInflater().inflate(R.layout.timeout_dialog,null) ;
        TextView positive_button = (TextView)linearLayout.findViewById(R.id.positive_button) ;
        final Dialog mBottomSheetDialog = new Dialog (this, R.style.MaterialDialogSheet) ;
        mBottomSheetDialog.setContentView(linearLayout);
        // Not cancelable, so only the positive button closes it.
        mBottomSheetDialog.setCancelable(false) ;
        mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show() ;

        positive_button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                mBottomSheetDialog.dismiss() ;
            }
        });
    }

    /**
     * The random UUID prefixes the temp file names so files of separate uploads do not share
     * names; image 0 becomes the UUID followed by "0.jpg", image 1 by "1.jpg", and so on.
     */
    public void uploadProduct(final String name, final String description, final String price, final String currency){

        final String productName = UUID.randomUUID().toString() ;
        new AsyncTask<Void,Void,String>() {

            @Override
            protected void onPreExecute() {

                // Runs on the main thread before the background work starts, blocking a second
                // submit.
                loadingProgress.setVisibility(ProgressBar.VISIBLE) ;
                addProductButton.setEnabled(false) ;
                imageLayout.setEnabled(false) ;
            }

            @Override
            protected String doInBackground(Void... params) {

                // Works on the background thread; each path is decoded again for every size query
                // and for the thumbnail.
                for(int i = 0 ; i < selectedImagePaths.size() ; ++i){

                    Bitmap tempImage = null ;
                    int imageHeight ;
                    int imageWidth ;
                    // Images above 786432 pixels are scaled down, keeping their aspect ratio
                    if(BitmapFactory.decodeFile(selectedImagePaths.get(i)).getHeight() * BitmapFactory.decodeFile(selectedImagePaths.get(i)).getWidth() > 786432){

                        imageWidth = BitmapFactory.decodeFile(selectedImagePaths.get(i)).getWidth();
                        imageHeight = BitmapFactory.decodeFile(selectedImagePaths.get(i)).getHeight();
                        float factor = imageHeight / (float) imageWidth;
                        // Worked example: a 2000 by 1500 image has 3,000,000 pixels; factor is
                        // 0.75, width becomes sqrt(786432 / 0.75) = 1024 and height 786432 / 1024
                        // = 768, keeping the 4:3 shape.
                        imageWidth = (int) Math.sqrt(786432.0f / factor) ;
                        // Integer division derives the height from the width, so width times
                        // height does not exceed 786432.
                        imageHeight = 786432 / imageWidth ;
                        tempImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(selectedImagePaths.get(i)), imageWidth, imageHeight);
                        ImageUtils.compressAndSave(getApplicationContext(),tempImage,selectedImagePaths.get(i),50,productName+i+".jpg") ;
                    } else {

                        // Images within the limit, for example 800 by 600 with 480,000 pixels, are
                        // passed on at their own size.
                        imageWidth = BitmapFactory.decodeFile(selectedImagePaths.get(i)).getWidth();
                        imageHeight = BitmapFactory.decodeFile(selectedImagePaths.get(i)).getHeight();
                        tempImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(selectedImagePaths.get(i)), imageWidth, imageHeight);
                        ImageUtils.compressAndSave(getApplicationContext(),tempImage,selectedImagePaths.get(i),50,productName+i+".jpg") ;
                    }
                }
                // The returned value is not read by onPostExecute.
                return "" ;
            }

            @Override
            protected void onPostExecute(String flag) {

                loadingProgress.setVisibility(ProgressBar.INVISIBLE) ;
                addProductButton.setVisibility(Button.GONE) ;
                uploadProgress.setVisibility(ProgressBar.VISIBLE) ;
                // 0 means no user id is stored; then only an error toast is shown and no request
                // is sent.
                int user_id = userPreferences.getInt("user_id",0) ;
                if(user_id != 0){

                    RequestParams requests = new RequestParams() ;
                    requests.put("id",productId) ;
                    requests.put("user_id",user_id) ;
                    requests.put("name",name) ;
                    requests.put("description",description) ;
                    requests.put("price",price) ;
                    requests.put("currency",currency) ;
                    try {

                        // Each file goes into its own part named "product_image" plus its index,
                        // matching the order of selectedImagePaths and the names used in
                        // doInBackground.
                        for (int i = 0; i < selectedImagePaths.size(); ++i) {

                            // The try surrounds the whole loop, so a FileNotFoundException on any
                            // image cancels the upload.
                            requests.put("product_image" + i, new File(AppConfig.TEMP_DIR_PATH, productName + i + ".jpg"));
                        }
                    } catch (FileNotFoundException ignored){

                        restoreUploadControls() ;
                        Toast.makeText(AddProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        return ;
                    }

                    if(networkHelper.isConnected()) {

                        // From here the back key is ignored until a response, a failure or a
                        // timeout dialog clears the flag.
                        uploadInProgress = true ;
                        startTimeoutThread() ;
                        // The address is read from appPreferences under the key given by the
                        // string resource, "" when not stored.
                        NetworkRequests.putData(500000, appPreferences.getString(AddProductActivity.this.getString(R.string.add_product_), ""), requests, new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                                // This handler has no timedOut check, so a response after the
                                // timeout dialog is still processed.
                                timeoutThread.interrupt();
                                requestRunning = false;
                                responseReceived = true;
                                if(isFinishing()){

                                    return ;
                                }
                                try {

                                    JSONObject result = response.getJSONObject(0);
                                    String responseMessage = result.getString("message");
                                    // "success" deletes the temp files, returns RESULT_OK and
                                    // closes the screen; "failed" only shows a toast; any other
                                    // message leaves the screen as it is.
                                    if (responseMessage.equals("success")) {

                                        for (int i = 0; i < selectedImagePaths.size(); ++i) {

                                            File file = new File(AppConfig.TEMP_DIR_PATH, productName + i + ".jpg");
                                            // The boolean result of delete is not checked.
                                            file.delete();
                                        }
                                        Intent returnIntent = new Intent() ;
                                        // RESULT_OK tells the calling screen that a product was
                                        // added.
                                        setResult(Activity.RESULT_OK,returnIntent) ;
                                        Toast.makeText(AddProductActivity.this, getString(R.string.product_added), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else if (responseMessage.equals("failed")) {

                                        Toast.makeText(AddProductActivity.this, getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {

                                    restoreUploadControls() ;
                                    Toast.makeText(AddProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {

                                timeoutThread.interrupt();
                                requestRunning = false;
                                responseReceived = true;
                                if(isFinishing()){

                                    return ;
                                }
                                restoreUploadControls() ;
                                Toast.makeText(AddProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                                // The JSON error body is routed to the String variant, with the
                                // null cast choosing that overload, so both kinds of failure
                                // restore the controls the same way.
                                onFailure(statusCode, headers, (String) null, throwable) ;
                            }

                            // Byte counts are divided by 1000 so they fit an int; a 2,500,000-byte
                            // upload sets the maximum to 2500.
                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                uploadProgress.setMax((int)(totalSize / 1000));
                                uploadProgress.setProgress((int)(bytesWritten / 1000));
                            }
                        });
                    } else {

                        showTimeoutDialog() ;
                    }
                } else {

                    Toast.makeText(AddProductActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Reverses what submit and onPostExecute changed: shows the button again, hides the upload bar
     * and re-enables the inputs.
     */
    private void restoreUploadControls(){

        uploadInProgress = false ;
        uploadProgress.setVisibility(ProgressBar.GONE) ;
        addProductButton.setVisibility(Button.VISIBLE) ;
        addProductButton.setEnabled(true) ;
        imageLayout.setEnabled(true) ;
        addImageButton.setEnabled(true) ;
        nameInput.setEnabled(true) ;
        descriptionInput.setEnabled(true) ;
        priceInput.setEnabled(true) ;
    }

    /**
     * Stops the watch so no timeout dialog is posted for a destroyed activity; setting
     * responseReceived makes the loop stop sleeping and skip the message, since the interrupt
     * alone is swallowed.
     */
    @Override
    public void onDestroy(){

        if(requestRunning){

            timeoutThread.interrupt() ;
            requestRunning = false ;
            responseReceived = true ;
        }
        super.onDestroy() ;
    }

    /**
     * The back key is ignored while an upload is pending.
     */
    @Override
    public void onBackPressed(){

        if(!uploadInProgress) {

            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        int id = item.getItemId();

        // The toolbar's up arrow goes through onBackPressed so the same upload guard applies.
        if (id == android.R.id.home) {

            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles only its own request code with RESULT_OK; "selection_type" tells whether "path"
     * holds a single string or a string list.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){

        if (requestCode == this.requestCode) {

            if (resultCode == RESULT_OK) {

                String state = data.getStringExtra("selection_type") ;
                if(state.equals("unique_selection")){

                    String path = data.getStringExtra("path") ;
                    final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE) ;
                    final View product_image_item = layoutInflater.inflate(R.layout.image_selector_item,null) ;
                    ImageView product_image = (ImageView)product_image_item.findViewById(R.id.image) ;
                    ImageButton removeImageButton = (ImageButton)product_image_item.findViewById(R.id.remove) ;
                    removeImageButton.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v){

                            --imageCount ;
                            // indexOfChild gives the same position as the path's index in
                            // selectedImagePaths, because views and paths are added in the same
                            // order.
                            if(imageLayout.getChildCount() != 1) {

                                selectedImagePaths.remove(imageLayout.indexOfChild(product_image_item));
                            }
                            imageLayout.removeView(product_image_item) ;
                            // Each removal lowers the shared counter checked by the add-image
                            // button.
                            --AppConfig.pendingCount ;
                        }
                    });
                    // Inserted before the last child so that child stays at the end; with children
                    // [A, last], a new item B lands at index 1, giving [A, B, last].
                    imageLayout.addView(product_image_item,imageLayout.getChildCount() - 1) ;
                    ++imageCount ;
                    selectedImagePaths.add(path) ;
                    // Glide loads the thumbnail from the file URI into the item's ImageView.
                    Glide.with(this).asBitmap().load("file://" + path).into(product_image);
                } else if(state.equals("multiple_selection")){

                    // Each path in the list goes through the same steps as a single selection, in
                    // list order.
                    ArrayList<String> items = data.getStringArrayListExtra("path") ;
                    for(int i = 0 ; i < items.size() ; ++i){

                        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE) ;
                        final View product_image_item = layoutInflater.inflate(R.layout.image_selector_item,null) ;
                        ImageView product_image = (ImageView)product_image_item.findViewById(R.id.image) ;
                        ImageButton removeImageButton = (ImageButton)product_image_item.findViewById(R.id.remove) ;
                        removeImageButton.setOnClickListener(new View.OnClickListener(){

                            @Override
                            public void onClick(View v){

                                --imageCount ;
                                if(imageLayout.getChildCount() != 1) {

                                    selectedImagePaths.remove(imageLayout.indexOfChild(product_image_item));
                                }
                                imageLayout.removeView(product_image_item) ;
                                --AppConfig.pendingCount ;
                            }
                        });
                        imageLayout.addView(product_image_item,imageLayout.getChildCount() - 1) ;
                        ++imageCount ;
                        selectedImagePaths.add(items.get(i)) ;
                        Glide.with(this).asBitmap().load("file://" + items.get(i)).into(product_image);
                    }
                }
            }
        }
        // Always passed on to the superclass, whether or not the result was handled here.
        super.onActivityResult(requestCode,resultCode,data) ;
    }
}
