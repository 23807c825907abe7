/*
 * Shows a single product opened from a shared link. onStart extracts the product id from the
 * intent's data Uri, fetches the product, fills the screen through displayProduct, and then lists
 * the same shop's other products with loadOtherProducts. Buy and share need a stored login;
 * without one they open the login dialog, whose submission LoginSubmitListener and
 * LoginResponseHandler handle. Each request is paired with startTimeout, which runs a polling
 * thread that shares the timedOut, requestInProgress and requestFinished flags with the reply
 * handlers; success replies arriving after timedOut are dropped. Images are looked up in internal
 * storage, then the download directory, then the server.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import com.bumptech.glide.request.target.SimpleTarget;

import models.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedProductContentActivity extends AppCompatActivity {
    /**
     * Two preference files: "app_informations" holds the locale and the server addresses keyed by
     * string resources, and "user_informations" holds the signed-in account written by saveUserInt
     * and saveUserString.
     */
    SharedPreferences appPreferences, userPreferences;
    NetworkChecker networkChecker;

    public NetworkRequests apiClient;

    /**
     * Replaced by a new Thread on each startTimeout, because a Java Thread can be started only
     * once.
     */
    Thread requestThread;
    /**
     * Total wait of the timer thread; with its 20 ms step this gives 120000 / 20 = 6000 polls.
     */
    private int timeoutMillis = 120000;
    /**
     * Volatile because the timer thread reads requestFinished while the main thread writes it.
     * requestInProgress stops startTimeout from arming a second timer, requestFinished ends the
     * polling loop, and timedOut tells reply handlers that the timeout dialog was already shown.
     */
    volatile boolean timedOut = false, requestInProgress, requestFinished;
    /**
     * Created without a Looper argument, so it delivers on the thread that builds the activity,
     * the main thread; the timer thread posts here so that the dialog is shown on that thread. The
     * message carries nothing, since any message means the timeout fired.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            timedOut = true;
            requestInProgress = false;
            showTimeoutDialog();  // notify user in UI
        }
    };

    private TextView
            shopName,
            productName,
            productDescription,
            productOldPrice,
            productNewPrice,
            goToShop,
            telephoneView,
            emailView,
            webSiteView,
            commentNumber,
            emptyProductsView;

    private ProgressBar
            loadingProgress,
            imageLoadingProgress,
            otherProductLoading,
            productsLoading;

    private ImageView
            shopPhoto;

    private View
            loadingBackground,
            viewMoreDescription,
            viewMoreProductDescription,
            productsLoadingBackground;

    private LinearLayout
            allProductsLayout,
            othersProductsLayout,
            slidePositionLayout,
            commandLayout,
            buyLayout,
            shareLayout,
            onlineShopLayout,
            authorInformationLayout;

    private int firstRequestCode = 199,
            secondRequestCode = 167,
            thirdRequestCode = 168;

    private CardView
            productsCard;

    /**
     * currentPage is the index of the pager dot currently painted white, kept up to date by the
     * page listener in displayProduct.
     */
    private int
            currentPage = 0,
            scrollIndex = 0,
            imageIndex = 0;

    private ViewPager
            pager;

    private Dialog
            pendingDialog = null;

    private ImageUtils
            imageLoader;

    /**
     * descriptionExpanded is set once the description's line count has been checked, so the
     * global-layout listener does that work only once per page change.
     */
    private boolean
            descriptionExpanded = false, productLoaded = false;

    private boolean otherItem = false;

    private boolean loginRequested = false;

    private String pendingAction = "";

    /**
     * Matches the literal case 202 in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 202;

    /**
     * Sent as the "locale" parameter with every request; the values "fr" and "en" also switch the
     * resources' locale in onCreate.
     */
    String locale = "";

    /**
     * Request code shared by both validation activities started from the account verification
     * dialog.
     */
    public static int validationRequestCode = 99;

    //Product informations
    private int
            productId = 0,
            onlineShopId = 0;

    /**
     * Filled from the product reply in onStart and read by displayProduct and by the buy and share
     * actions; productImages holds image names separated by '/'.
     */
    private String
            onlineShopName = "",
            onlineShopImage = "",
            oldPrice = "",
            newPrice = "",
            currency = "",
            productTitle = "",
            productDescriptionText = "",
            productImages = "",
            telephoneNumber = "",
            contactEmail = "",
            contactWebSite = "";

    /**
     * The author receives the buy request as contact_id and is the contact opened in
     * MessagesActivity.
     */
    private int
            authorId = 0;

    private String
            authorName = "",
            authorPhoto = "";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The theme is set before super.onCreate so it applies to every view created afterwards.
        this.setTheme(R.style.OnlineShopTheme);
        super.onCreate(savedInstanceState);

        /* Getting informations from shared preferences */
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();

        // Only "fr" and "en" change the configuration; any other value, including the empty
        // default, leaves it as it is. This runs before setContentView so the layout inflates with
        // the chosen strings.
        switch (locale){
            case "fr" :
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
            break;

            case "en" :
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
            break;
        }

        setContentView(R.layout.activity_product_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Every view is looked up once here; data and listeners are attached later in onStart and
        // displayProduct.
        pager = (ViewPager)findViewById(R.id.pager);
        shopPhoto = (ImageView)findViewById(R.id.shop_photo);
        shopName = (TextView)findViewById(R.id.shop_name);
        productDescription = (TextView)findViewById(R.id.product_description);
        productName = (TextView)findViewById(R.id.product_name);
        productOldPrice = (TextView)findViewById(R.id.product_old_price);
        productNewPrice = (TextView)findViewById(R.id.product_new_price);
        goToShop = (TextView)findViewById(R.id.go_to_shop);
        viewMoreProductDescription = (View)findViewById(R.id.view_more_product_description);
        slidePositionLayout = (LinearLayout)findViewById(R.id.slide_position);
        telephoneView = (TextView)findViewById(R.id.telephone);
        emailView = (TextView)findViewById(R.id.email);
        webSiteView = (TextView)findViewById(R.id.web_site);
        imageLoadingProgress = (ProgressBar)findViewById(R.id.image_loading);
        othersProductsLayout = (LinearLayout)findViewById(R.id.others_products);
        otherProductLoading = (ProgressBar)findViewById(R.id.other_product_loading);
        allProductsLayout = (LinearLayout)findViewById(R.id.all_products);
        commandLayout = (LinearLayout)findViewById(R.id.command_layout);
        buyLayout = (LinearLayout)findViewById(R.id.layout_buy);
        shareLayout = (LinearLayout)findViewById(R.id.layout_share);
        commentNumber = (TextView)findViewById(R.id.comment_number);
        onlineShopLayout = (LinearLayout)findViewById(R.id.online_shop_activity);
        authorInformationLayout = (LinearLayout)findViewById(R.id.author_information);
        loadingProgress = (ProgressBar)findViewById(R.id.loading);
        loadingBackground = (View)findViewById(R.id.loading_background);
        viewMoreDescription = (View)findViewById(R.id.view_more_description);
        productsCard = (CardView)findViewById(R.id.products_card);
        productsLoading = (ProgressBar)findViewById(R.id.products_loading);
        emptyProductsView = (TextView)findViewById(R.id.empty_products_list);
        productsLoadingBackground = (View)findViewById(R.id.products_loading_background);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart(){
        // onStart runs each time the activity returns to the foreground; the started flag limits
        // the setup, the request and the listeners below to the first successful call.
        if(!started){
            imageLoader = new ImageUtils(this);
            networkChecker = new NetworkChecker(this);
            // Gives requestThread a value before any reply handler or onDestroy can call interrupt
            // on it; startTimeout replaces it anyway.
            createTimeoutThread();
            apiClient = new NetworkRequests();
            imageLoader = new ImageUtils(this);
            Uri data = getIntent().getData();

            // 0 when no user is stored, and it is sent as is.
            int id_user = userPreferences.getInt("user_id", 0);

            int sharedProductId;
            try {
            String productLink = data.toString();
            productLink = productLink.split("/")[4].substring(9);
            sharedProductId = Integer.parseInt(productLink);
            } catch (NullPointerException | IndexOutOfBoundsException | NumberFormatException e) {
                finish();
                super.onStart();
                return;
            }

            //Request parameters
            RequestParams params = new RequestParams();

            params.put("user_id", id_user);
            params.put("locale", locale);
            params.put("id", sharedProductId);

            // Cancelling this dialog closes the activity, since the screen has nothing to show
            // without this reply; a touch outside cannot cancel it.
            final ProgressDialog progressDialog = new ProgressDialog(SharedProductContentActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });

            // Armed just before the request so the handlers below find requestThread and the flags
            // set for this call.
            startTimeout();
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.get_product_content_), ""), params, new JsonHttpResponseHandler(){
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // The flags are reset only if the timer has not fired; the dialog is dismissed
                    // and the toast is shown in either case.
                    if(!timedOut) {
                        requestThread.interrupt();
                        requestInProgress = false;
                        requestFinished = true;
                    }
                    progressDialog.dismiss();
                    Toast.makeText(SharedProductContentActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if(timedOut)
                        return;

                    // Releasing the timer before parsing means a JSON error below can no longer
                    // bring up the timeout dialog.
                    requestThread.interrupt();
                    requestInProgress = false;
                    requestFinished = true;

                    if (isFinishing())
                        return;

                    try {
                        // Only the first element is used. An empty array or any missing key throws
                        // JSONException, which dismisses the dialog and shows a toast; fields
                        // assigned before the failing key keep their new values.
                        JSONObject object = response.getJSONObject(0);

                        productId = object.getInt("id");
                        onlineShopId = object.getInt("id_of_online_shop_adder");
                        onlineShopName = object.getString("online_shop_name");
                        onlineShopImage = object.getString("online_shop_image");
                        oldPrice = object.getString("old_price");
                        newPrice = object.getString("new_price");
                        currency = object.getString("currency");
                        productTitle = object.getString("name");
                        productDescriptionText = object.getString("description");
                        productImages = object.getString("image");
                        telephoneNumber = object.getString("telephone");
                        contactEmail = object.getString("email");
                        contactWebSite = object.getString("web_site");
                        authorId = object.getInt("author_id");
                        authorName = object.getString("author_name");
                        authorPhoto = object.getString("author_photo");

                        progressDialog.dismiss();

                        // displayProduct needs every field set above, and loadOtherProducts needs
                        // onlineShopId; the timer was released above, so loadOtherProducts can arm
                        // a new one.
                        displayProduct();
                        //Loading others products published by the current online shop
                        loadOtherProducts();
                    }
                    catch (JSONException ex){
                        progressDialog.dismiss();
                        Toast.makeText(SharedProductContentActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // Buying needs a connection. An empty stored "user_login" means no account, so the
            // login dialog opens with the buy texts instead of sending the request.
            buyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(networkChecker.isConnected()){
                        String userAccount = userPreferences.getString("user_login", "");

                        if(userAccount.equals("")){
                            showLoginDialog(getString(R.string.buy), getString(R.string.login_request_for_buy), "buy");
                        }
                        else{
                            final ProgressDialog progressDialog = new ProgressDialog(SharedProductContentActivity.this);
                            progressDialog.setMessage(getString(R.string.please_wait));
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            // startTimeout does nothing while another request still holds the
                            // timer; in that case this request shares that timer.
                            startTimeout();
                            //Request parameters
                            RequestParams params = new RequestParams();

                            // contact_id is the product's author and user_id the stored account, 0
                            // if absent.
                            params.put("contact_id", authorId);
                            params.put("user_id", userPreferences.getInt("user_id", 0));
                            params.put("id", productId);
                            params.put("locale", locale);

                            NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.buy_product_), ""), params, new JsonHttpResponseHandler(){
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                    if(!timedOut) {
                                        requestThread.interrupt();
                                        requestInProgress = false;
                                        requestFinished = true;
                                    }
                                    progressDialog.dismiss();
                                    Toast.makeText(SharedProductContentActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }

                                // The JSON-body failures are routed to the String overload, so
                                // every failure resets the same flags and shows the same toast.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                                    onFailure(statusCode, headers, (String) null, t);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray res) {
                                    onFailure(statusCode, headers, (String) null, t);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                    if(timedOut)
                                        return;

                                    requestThread.interrupt();
                                    requestInProgress = false;
                                    requestFinished = true;

                                    if (isFinishing())
                                        return;

                                    progressDialog.dismiss();

                                    // On success the conversation with the product's author is
                                    // opened; the reply body is not read.
                                    Intent intent = new Intent(SharedProductContentActivity.this, MessagesActivity.class);
                                    intent.putExtra("contact_id", authorId);
                                    intent.putExtra("contact_photo", authorPhoto);
                                    intent.putExtra("contact_avatar", authorName);

                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    else{
                        showTimeoutDialog();
                    }
                }
            });

            // Gated the same way as the buy action: network first, then a stored login, otherwise
            // the login dialog with the share texts.
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(networkChecker.isConnected()){
                        String userAccount = userPreferences.getString("user_login", "");

                        if(userAccount.equals("")){
                            showLoginDialog(getString(R.string.share), getString(R.string.login_request_for_share), "share");
                        }
                        else{
                            final ProgressDialog progressDialog = new ProgressDialog(SharedProductContentActivity.this);
                            progressDialog.setMessage(getString(R.string.please_wait));
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            startTimeout();
                            //Request parameters
                            RequestParams params = new RequestParams();

                            // This request names its parameters id_post and id_user, unlike the
                            // other requests here.
                            params.put("id_post", productId);
                            params.put("id_user", userPreferences.getInt("user_id", 0));

                            NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.get_link_to_share_), ""), params, new JsonHttpResponseHandler(){
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                    if(!timedOut) {
                                        requestThread.interrupt();
                                        requestInProgress = false;
                                        requestFinished = true;
                                    }
                                    progressDialog.dismiss();
                                    Toast.makeText(SharedProductContentActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                                    onFailure(statusCode, headers, (String) null, t);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray res) {
                                    onFailure(statusCode, headers, (String) null, t);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                    if(timedOut)
                                        return;

                                    requestThread.interrupt();
                                    requestInProgress = false;
                                    requestFinished = true;

                                    if (isFinishing())
                                        return;

                                    progressDialog.dismiss();

                                    try {
                                        JSONObject object = response.getJSONObject(0);
                                        // The value is discarded, but getString throws when
                                        // "message" is missing, so a reply without it takes the
                                        // error path.
                                        object.getString("message");
                                        String linkToShare = object.getString("link_to_share");

                                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                                        // The shared text puts the title and the buy prompt
                                        // between asterisks on separate lines and ends with the
                                        // returned link.
                                        String subject = getString(R.string.this_shared_by) + "\n" + "*"+productTitle+"*" + "\n" + productDescriptionText + "\n\n" + "*"+getString(R.string.buy_this_product)+"* " + linkToShare;

                                        intent.setType("image/*");

                                        // Only the first image is shared; every ".jpg" in its name
                                        // is removed so the suffix added below appears once.
                                        String image = productImages.split("/")[0];

                                        image = image.replace(".jpg", "");

                                        String directoryPath = AppConfig.DOWNLOAD_DIR_PATH;

                                        // The path is built by concatenation, so it names a file
                                        // inside the download directory only when
                                        // AppConfig.DOWNLOAD_DIR_PATH ends with a separator; the
                                        // FileProvider file below is built the same way.
                                        File file = new File(directoryPath + image + ".jpg");

                                        // Sharing uses the copy in the download directory. An
                                        // image cached in internal storage by the pager is moved
                                        // there first; if it is in neither place, the user is
                                        // asked to wait until the media has loaded.
                                        if(!file.exists()){
                                            if(getFileStreamPath(image + ".jpg").exists()){
                                                ImageUtils.moveBitmapToDownloads(SharedProductContentActivity.this,
                                                        getFileStreamPath(image + ".jpg").getPath(), image + ".jpg");

                                                // The file goes out as a content Uri from
                                                // FileProvider; the authority string must match the
                                                // provider the app declares, or getUriForFile
                                                // throws.
                                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SharedProductContentActivity.this, "belvitra.localizer.android.fileprovider", new File(directoryPath + image + ".jpg")));

                                                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);

                                                startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                                            }
                                            else{
                                                Toast.makeText(SharedProductContentActivity.this,
                                                        getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        else{
                                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SharedProductContentActivity.this, "belvitra.localizer.android.fileprovider", new File(directoryPath + image + ".jpg")));

                                            intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);

                                            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                                        }
                                    }
                                    catch(JSONException ex){
                                        Toast.makeText(SharedProductContentActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        }
                    }
                    else{
                        showTimeoutDialog();
                    }
                }
            });


            goToShop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the shop page for onlineShopId with empty message and suggestion
                    // extras.
                    Intent intent = new Intent(SharedProductContentActivity.this, OnlineShopDetails.class);
                    intent.putExtra("id", onlineShopId);
                    intent.putExtra("message_for_user", "");
                    intent.putExtra("suggestion_for_user", "");
                    startActivity(intent);
                }
            });

            allProductsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands RESULT_OK with an empty intent to whichever activity started this one
                    // for a result, then closes.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            // Reached only when the link parsed; the early return above leaves started false.
            started = true;
        }

        // Called on every path, as the Activity lifecycle requires.
        super.onStart();
    }

    private boolean started = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Dialog accountVerificationDialog = null;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops a running timer so it cannot post a timeout message and show a dialog after the
        // activity is destroyed; requestFinished is what ends its loop.
        if(requestInProgress) {
            requestThread.interrupt();
            requestInProgress = false;
            requestFinished = true;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Pager adapter with one page per '/'-separated image name. Each page loads its image from
     * internal storage, the download directory or the server, in that order, and a tap opens
     * MediaViewer on the full image list.
     */
    private class ProductImagePagerAdapter extends PagerAdapter {

        private Context context;
        private String[] imageNames = null;
        private LayoutInflater inflater;
        private String imagesPath = "";
        private String description = "";
        private String priceLabel = "";

        /**
         * The adapter reads its own copies of the preferences and reapplies the "fr" or "en"
         * locale to the context's resources, as onCreate does.
         */
        private String locale = "";
        private SharedPreferences appPreferences, userPreferences;

        public ProductImagePagerAdapter(Context context, String imagesPath, String description, String priceLabel) {
            this.context = context;
            // String.split drops trailing empty pieces, so "a/b/" gives two names, while an empty
            // string gives one empty name; getCount is therefore never zero.
            this.imageNames = imagesPath.split("/");
            this.imagesPath = imagesPath;
            this.description = description;
            this.priceLabel = priceLabel;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            /* Getting informations from shared preferences */
            appPreferences = context.getSharedPreferences("app_informations", MODE_PRIVATE);
            userPreferences = context.getSharedPreferences("user_informations", MODE_PRIVATE);

            locale = appPreferences.getString("locale", "");

            Configuration config = new Configuration();

            switch (locale){
                case "fr" :
                    config.locale = Locale.FRENCH;
                    context.getResources().updateConfiguration(config, null);
                    break;

                case "en" :
                    config.locale = Locale.ENGLISH;
                    context.getResources().updateConfiguration(config, null);
                    break;
            }
        }

        @Override
        public int getCount(){
            return imageNames.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated root, so the product_content_pager_item layout
            // must have a FrameLayout root for these casts to hold.
            return view == ((FrameLayout) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((FrameLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.product_content_pager_item, container, false);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.image_loading);

            progressBar.setVisibility(View.VISIBLE);

            if(context.getFileStreamPath(imageNames[position] + ".jpg").exists()) {
                // The tag records which image this view expects; each Glide callback sets the
                // bitmap and hides the progress bar only while the tag still matches.
                imageView.setTag(imageNames[position] + ".jpg");

                Glide.with(context).asBitmap()
                        .load("file://"+context.getFileStreamPath(imageNames[position] + ".jpg").getPath())
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {

                                if (imageView.getTag().equals(imageNames[position] + ".jpg")) {
                                    imageView.setImageBitmap(resource);

                                    progressBar.setVisibility(View.GONE);
                                }

                            }

                            @Override
                            public void onLoadFailed(Drawable placeholder) {
                                super.onLoadFailed(placeholder);
                            }
                        });
            }
            else{
                String directoryPath = AppConfig.DOWNLOAD_DIR_PATH;

                File file = new File(directoryPath, imageNames[position] + ".jpg");

                if(!file.exists()) {
                    imageView.setTag(imageNames[position] + ".jpg");

                    // The URL is the stored base address plus the name and ".jpg", but the load
                    // below removes every ".jpg": base "B" and name "n" give "Bn.jpg", which is
                    // loaded as "Bn". The MediaViewer links built on tap keep the suffix.
                    final String imageUrl = appPreferences.getString(context.getString(R.string.get_image_product_), "") + imageNames[position] + ".jpg";

                    Glide.with(context).asBitmap()
                            .load(imageUrl.replace(".jpg", ""))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                                    // The downloaded bitmap is saved to internal storage as
                                    // name.jpg, so the next instantiateItem for this image takes
                                    // the first branch.
                                    ImageUtils.saveBitmapToInternal(context, resource, imageNames[position] + ".jpg");

                                    if (imageView.getTag().equals(imageNames[position] + ".jpg")) {
                                        imageView.setImageBitmap(resource);

                                        progressBar.setVisibility(View.GONE);
                                    }
                                }


                                // Retries the same address without "www."
                                @Override
                                public void onLoadFailed(Drawable placeholder) {
                                    // If this retry also fails, no image is set and the progress
                                    // bar stays visible.
                                    Glide.with(context).asBitmap()
                                            .load(imageUrl.replace("www.", "").replace(".jpg", ""))
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(Drawable placeholder) {
                                                    super.onLoadFailed(placeholder);
                                                }

                                                @Override
                                                public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                                                    ImageUtils.saveBitmapToInternal(context, resource, imageNames[position] + ".jpg");

                                                    if (imageView.getTag().equals(imageNames[position] + ".jpg")) {
                                                        imageView.setImageBitmap(resource);

                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                }
                            });
                }
                else{
                    imageView.setTag(imageNames[position] + ".jpg");

                    // The copy in the download directory is loaded as is, without being saved to
                    // internal storage.
                    Glide.with(context).asBitmap()
                            .load("file://"+directoryPath + imageNames[position] + ".jpg")
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Drawable placeholder) {
                                    super.onLoadFailed(placeholder);
                                }

                                @Override
                                public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {

                                    if (imageView.getTag().equals(imageNames[position] + ".jpg")) {
                                        imageView.setImageBitmap(resource);

                                        progressBar.setVisibility(View.GONE);
                                    }

                                }
                            });
                }
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The links are rebuilt from the stored base address on every tap, one per
                    // image with the ".jpg" suffix, and the tapped index is passed as
                    // current_position.
                    ArrayList<String> links = new ArrayList<>();

                    for (int i = 0; i < imageNames.length; i++) {
                        links.add(appPreferences.getString(context.getString(R.string.get_image_product_), "") + imageNames[i] + ".jpg");
                    }

                    Intent intent = new Intent(context, MediaViewer.class);
                    intent.putExtra("type_of_element", "");
                    intent.putExtra("name_of_element", "");
                    intent.putExtra("media_type", "");
                    intent.putExtra("id_of_element", 0);
                    intent.putExtra("category_of_element", "");
                    intent.putStringArrayListExtra("links", links);
                    intent.putExtra("current_position", position);
                    intent.putExtra("author", "product_content");
                    // The caption is the description followed, on a new line, by the price label
                    // between asterisks.
                    intent.putExtra("product_description", description+"\n"+"*"+getString(R.string.price)+" : "+priceLabel+"*");

                    context.startActivity(intent);
                }
            });

            // PagerAdapter expects the page to be added to the container here; the same view is
            // returned as the key that isViewFromObject compares.
            container.addView(itemView);

            return itemView;
        }
    }

    /**
     * Fills the screen from the product fields set in onStart: the image pager with its dots, the
     * price texts, the collapsible description, the shop picture and the contact lines. It must
     * run on the main thread after those fields are assigned.
     */
    public void displayProduct(){
        productName.setText(productTitle);

        if(productTitle.trim().equals("")){
            productName.setVisibility(View.GONE);
        }

        currentPage = 0;

        // Dots are added only for two or more images, one per name and all black at first; the
        // page listener below paints the current one white.
        int itemsCount = productImages.split("/").length;

        if(itemsCount > 1){
            slidePositionLayout.setVisibility(View.VISIBLE);

            for(int i=0; i< productImages.split("/").length; i++){
                ImageView positionView = new ImageView(SharedProductContentActivity.this);
                positionView.setLayoutParams(new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.length20), (int) getResources().getDimension(R.dimen.length20)));
                positionView.setImageResource(R.mipmap.ic_black_point);

                slidePositionLayout.addView(positionView);
            }
        }

        String newPriceInformation = newPrice + " " + currency;
        SpannableString spannableNewPrice = new SpannableString(newPriceInformation);
        // The grey span runs from the first '(' to the first ')' inclusive, and only when ')'
        // comes after '('. For newPrice "10 (20)" and currency "EUR" the text is "10 (20) EUR",
        // with '(' at 3 and ')' at 6, so "(20)" turns grey.
        if(newPriceInformation.indexOf("(") >= 0 && newPriceInformation.indexOf(")") > newPriceInformation.indexOf("("))
            spannableNewPrice.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorGris2)), newPriceInformation.indexOf("("), newPriceInformation.indexOf(")")+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNewPrice.setText(spannableNewPrice);

        // The old price is set only inside this branch, so with a blank description it keeps the
        // visibility it has in the layout.
        if(!productDescriptionText.trim().equals("")){
            productDescription.setVisibility(View.VISIBLE);
            productDescription.setText(productDescriptionText);

            if(!oldPrice.toString().equals("")){
                productOldPrice.setVisibility(View.VISIBLE);
                productOldPrice.setText(oldPrice, TextView.BufferType.SPANNABLE);
                // BufferType.SPANNABLE makes getText return a Spannable, so the cast holds and the
                // strike-through and grey spans cover the whole old price.
                Spannable spannable = (Spannable)productOldPrice.getText();
                spannable.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorGris2)), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The line count is known only after layout, so it is read in a global-layout
            // callback. The listener stays registered; descriptionExpanded makes later calls
            // return at once until onPageSelected clears it.
            productDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (descriptionExpanded) return;

                    int lineCount = productDescription.getLineCount();

                    // Beyond 4 lines the view-more control is shown, and its content description,
                    // "collapsed" or "droped", serves as its state.
                    if (lineCount > 4) {
                        viewMoreProductDescription.setVisibility(View.VISIBLE);
                        viewMoreProductDescription.setContentDescription("collapsed");

                        viewMoreProductDescription.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (viewMoreProductDescription.getContentDescription().equals("collapsed")) {
                                    // Raising the line limit to the current count and setting the
                                    // text again shows the whole description; the control is then
                                    // hidden.
                                    productDescription.setMaxLines(productDescription.getLineCount());
                                    productDescription.setText(productDescription.getText().toString());

                                    viewMoreProductDescription.setBackgroundResource(R.drawable.view_less_gradient);
                                    viewMoreProductDescription.setVisibility(View.GONE);
                                    viewMoreProductDescription.setContentDescription("droped");
                                } else if (viewMoreProductDescription.getContentDescription().equals("droped")) {

                                }
                            }
                        });
                    }

                    // Set whether or not the control was shown, so the check is not repeated on
                    // later layout passes.
                    descriptionExpanded = true;
                }
            });
        }
        else{
            productDescription.setVisibility(View.GONE);
        }

        // The adapter's price label is the plain price-and-currency text, without the grey span.
        ProductImagePagerAdapter productImagePagerAdapter = new ProductImagePagerAdapter(
                SharedProductContentActivity.this,
                productImages,
                productDescriptionText,
                newPriceInformation);

        pager.setAdapter(productImagePagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While dragging, position is the left-hand page on screen. When it falls below
                // currentPage the user is moving back, and position + 1 keeps currentPage on the
                // page being left, so that onPageSelected turns that page's dot black.
                if (position < currentPage) {
                    currentPage = position + 1;
                } else {
                    currentPage = position;
                }
            }

            @Override
            public void onPageSelected(int position) {
                descriptionExpanded = false;

                // The dot of the page being left turns black and the new page's dot turns white.
                ImageView currentImageViewPosition = (ImageView) slidePositionLayout.getChildAt(currentPage);
                currentImageViewPosition.setImageResource(R.mipmap.ic_black_point);

                ImageView newImageViewPosition = (ImageView) slidePositionLayout.getChildAt(position);
                newImageViewPosition.setImageResource(R.mipmap.ic_white_point);

                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // With two or more images, selecting page 1 and then page 0 makes onPageSelected run for
        // page 0, which paints its dot white; setting currentPage to 1 in between makes that call
        // reset dot 1 to black.
        pager.setCurrentItem(1);
        currentPage = 1;

        pager.setCurrentItem(0);
        currentPage = 0;

        shopName.setText(onlineShopName);

        // The shop picture is looked up in the same order as the pager images: internal storage,
        // the download directory, then the server through ImageUtils.loadImageWithFallback. An
        // empty name shows the default shop icon.
        if(!onlineShopImage.equals("")){
            if(getFileStreamPath(onlineShopImage + ".jpg").exists()) {
                imageLoader.loadImage("file://" + getFileStreamPath(onlineShopImage + ".jpg").getPath(), shopPhoto);
            }
            else{
                String directoryPath = AppConfig.DOWNLOAD_DIR_PATH;

                File file = new File(directoryPath, onlineShopImage + ".jpg");

                if(!file.exists()) {
                    imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_online_shop_), "") + onlineShopImage + ".jpg",
                            shopPhoto);
                }
                else{
                    imageLoader.loadImage("file://"+directoryPath + onlineShopImage + ".jpg", shopPhoto);
                }
            }
        }
        else{
            shopPhoto.setImageResource(R.mipmap.ic_online_shops);
        }

        // Each field can hold several values separated by ';', and every separator is shown as two
        // spaces.
        telephoneView.setText(telephoneNumber.replace(";", "  "));
        emailView.setText(contactEmail.replace(";", "  "));
        webSiteView.setText(contactWebSite.replace(";", "  "));
    }

    /**
     * Requests the other products of the shop in onlineShopId for the stored country and appends
     * one card per returned product to othersProductsLayout. Tapping a card opens ProductDetails
     * through openProductDetails.
     */
    public void loadOtherProducts(){
        final List<Product> allProducts = new ArrayList<>();
        int idUser = userPreferences.getInt("user_id", 0);

        //Request parameters
        RequestParams params = new RequestParams();

        params.put("user_id", idUser);
        params.put("country", userPreferences.getInt("user_country_id", 0));
        params.put("id", onlineShopId);
        params.put("locale", locale);

        // In the onStart path the product reply has already released the timer, so this call arms
        // a new one.
        startTimeout();
        NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.load_other_product_), ""), params, new JsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Toast.makeText(SharedProductContentActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if(timedOut)
                    return;

                requestThread.interrupt();
                requestInProgress = false;
                requestFinished = true;

                if (isFinishing())
                    return;

                try {
                    // A JSONException on any item stops the loop; cards already added stay, and
                    // the catch hides the loading bar.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);

                        final int itemId = object.getInt("id");
                        final int itemShopAdderId = object.getInt("id_of_online_shop_adder");
                        final String onlineShopNameText = object.getString("online_shop_name");
                        final String onlineShopImageText = object.getString("online_shop_image");
                        final String oldPriceText = object.getString("old_price");
                        final String newPriceText = object.getString("new_price");
                        final String currencyText = object.getString("currency");
                        final String productTitleText = object.getString("name");
                        // This local shadows the productDescriptionText field, so the main
                        // product's description is left untouched.
                        final String productDescriptionText = object.getString("description");
                        final String productImageText = object.getString("image");
                        final String productTelephoneText = object.getString("telephone");
                        final String productEmailText = object.getString("email");
                        final String productWebSiteText = object.getString("web_site");
                        final int productAuthorId = object.getInt("author_id");
                        final String productAuthorNameText = object.getString("author_name");
                        final String productAuthorPhotoText = object.getString("author_photo");
                        final String alreadySeen = object.getString("already_seen");

                        Product product = new Product(itemId, itemShopAdderId, onlineShopNameText, onlineShopImageText,
                                productTitleText, productDescriptionText, productImageText, oldPriceText, newPriceText,
                                currencyText, productTelephoneText, productEmailText, productWebSiteText, productAuthorId,
                                productAuthorNameText, productAuthorPhotoText, alreadySeen);
                        allProducts.add(product);

                        View view = getLayoutInflater().inflate(R.layout.horiz_viewlist_product_item, null);

                        ImageView productImage = (ImageView) view.findViewById(R.id.product_image);
                        TextView productImageNumber = (TextView) view.findViewById(R.id.image_number);
                        TextView productName = (TextView) view.findViewById(R.id.product_name);
                        TextView productOldPrice = (TextView) view.findViewById(R.id.product_old_price);
                        TextView productNewPrice = (TextView) view.findViewById(R.id.product_new_price);

                        String oldPrice = product.getOldPrice();
                        String newPrice = product.getNewPrice() + " " + product.getCurrency();
                        SpannableString spannableNewPrice = new SpannableString(newPrice);
                        // Same grey-span rule for the bracketed part as in displayProduct.
                        if(newPrice.indexOf("(") >= 0 && newPrice.indexOf(")") > newPrice.indexOf("("))
                            spannableNewPrice.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SharedProductContentActivity.this, R.color.colorGris2)), newPrice.indexOf("("), newPrice.indexOf(")")+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if(!oldPrice.toString().equals("")){
                            productOldPrice.setVisibility(View.VISIBLE);
                            productOldPrice.setText(oldPrice, TextView.BufferType.SPANNABLE);
                            Spannable spannable = (Spannable)productOldPrice.getText();
                            spannable.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SharedProductContentActivity.this, R.color.colorGris2)), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        else{
                            productOldPrice.setVisibility(View.GONE);
                        }

                        productNewPrice.setText(spannableNewPrice);

                        // The grey colour fills the card until the image loader sets the picture.
                        productImage.setImageResource(R.color.colorGris);

                        // A blank title falls back to the description as the card's label.
                        if(productTitleText.trim().equals("")){
                            productName.setText(productDescriptionText);
                        }
                        else{
                            productName.setText(productTitleText);
                        }

                        // Several images are joined by '/': "a/b/c" shows a badge of 3 and uses
                        // "a" as the thumbnail, while a single name hides the badge and is used
                        // whole.
                        if(product.getImage().contains("/")){
                            String[] algImages = product.getImage().split("/");
                            int imagesCount = algImages.length;

                            productImageNumber.setVisibility(View.VISIBLE);
                            productImageNumber.setText(imagesCount+"");

                            // Lookup order as for the shop picture: internal storage, then the
                            // download directory, then the server.
                            if(getFileStreamPath(algImages[0] + ".jpg").exists()) {
                                imageLoader.loadImage("file://" + getFileStreamPath(algImages[0] + ".jpg").getPath(), productImage);
                            }
                            else{
                                String directoryPath = AppConfig.DOWNLOAD_DIR_PATH;

                                File file = new File(directoryPath, algImages[0] + ".jpg");

                                if(!file.exists()) {
                                    imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_product_), "") + algImages[0] + ".jpg",
                                            productImage);
                                }
                                else{
                                    imageLoader.loadImage("file://"+directoryPath + algImages[0] + ".jpg", productImage);
                                }
                            }
                        }
                        else{
                            productImageNumber.setVisibility(View.GONE);

                            if(getFileStreamPath(product.getImage() + ".jpg").exists()) {
                                imageLoader.loadImage("file://" + getFileStreamPath(product.getImage() + ".jpg").getPath(), productImage);
                            }
                            else{
                                String directoryPath = AppConfig.DOWNLOAD_DIR_PATH;

                                File file = new File(directoryPath, product.getImage() + ".jpg");

                                if(!file.exists()) {
                                    imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_product_), "") + product.getImage() + ".jpg", productImage);
                                }
                                else{
                                    imageLoader.loadImage("file://"+directoryPath + product.getImage() + ".jpg", productImage);
                                }
                            }
                        }

                        // The listener captures this item's final locals, so each card opens its
                        // own product.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openProductDetails(itemId, itemShopAdderId, onlineShopNameText, onlineShopImageText,
                                        productTitleText, productDescriptionText, productImageText, oldPriceText, newPriceText,
                                        currencyText, productTelephoneText, productEmailText, productWebSiteText);
                            }
                        });

                        othersProductsLayout.addView(view);
                    }

                    // Hidden only after every item has been added.
                    otherProductLoading.setVisibility(View.GONE);

                }
                catch (JSONException ex){
                    otherProductLoading.setVisibility(View.GONE);
                    Toast.makeText(SharedProductContentActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Shows the bottom-sheet login dialog with the given title and message, and wires its sign-in,
     * sign-up and password-recovery actions. The form stays hidden behind a progress bar until the
     * phone codes for the country-code spinner have been fetched.
     */
    public void showLoginDialog(String title, String message, String loginType){
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_login_request, null);

        final TextView
                dialogTitle = (TextView)dialogView.findViewById(R.id.title),
                dialogMessage = (TextView)dialogView.findViewById(R.id.message),
                passwordForgotten = (TextView)dialogView.findViewById(R.id.password_forgotten),
                signUpNow = (TextView)dialogView.findViewById(R.id.sign_up_now);

        final LinearLayout
                signInForm = (LinearLayout)dialogView.findViewById(R.id.sign_in_form);

        final Spinner
                phoneNumberCode = (Spinner)dialogView.findViewById(R.id.country_code);

        final EditText
                loginTextView = (EditText)dialogView.findViewById(R.id.email),
                passwordView = (EditText)dialogView.findViewById(R.id.password);

        final Button
                signIn = (Button)dialogView.findViewById(R.id.sign_in_button);

        final ProgressBar
                loading = (ProgressBar)dialogView.findViewById(R.id.loading);

        // Filled by the phone-code reply below and used as the spinner's items; it stays empty if
        // that request fails.
        final ArrayList<String> numArray = new ArrayList<>();

        final Dialog dialog = new Dialog(SharedProductContentActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialogTitle.setText(title);
        dialogMessage.setText(message);

        // reduceForm plays while a sign-in request runs and expandForm brings the form back. Their
        // end callbacks disable or enable the inputs and show or hide the progress bar, which is
        // how LoginSubmitListener and LoginResponseHandler lock and unlock the form.
        final Animation reduceForm = AnimationUtils.loadAnimation(this, R.anim.reduce_form);
        final Animation expandForm = AnimationUtils.loadAnimation(this, R.anim.expand_form);

        reduceForm.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loginTextView.setEnabled(false);
                passwordView.setEnabled(false);
                signIn.setEnabled(false);
                signUpNow.setEnabled(false);
                passwordForgotten.setEnabled(false);

                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        expandForm.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loginTextView.setEnabled(true);
                passwordView.setEnabled(true);
                signIn.setEnabled(true);
                signUpNow.setEnabled(true);
                passwordForgotten.setEnabled(true);

                loading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The listener receives every widget that it and LoginResponseHandler need, plus both
        // animations and this dialog.
        signIn.setOnClickListener(new LoginSubmitListener(SharedProductContentActivity.this, loginTextView, passwordView, phoneNumberCode, signInForm, reduceForm, dialog, expandForm));

        phoneNumberCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Child 0 of the spinner is the view that shows the selected code; its text is
                // forced to white.
                TextView currentValue = (TextView) parent.getChildAt(0);
                currentValue.setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loginTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An all-digit login counts as a phone number and shows the country-code spinner.
                // Any other text, including an empty one, hides it, and LoginSubmitListener reads
                // that visibility to decide whether to prefix the code.
                if(charSequence.toString().matches("[0-9]+")){
                    phoneNumberCode.setVisibility(View.VISIBLE);
                }
                else{
                    phoneNumberCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        signUpNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login dialog is closed before the account-type choice appears.
                dialog.dismiss();

                showLoginTypeDialog();
            }
        });

        passwordForgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountVerificationDialog();
            }
        });

        // The form stays hidden until the phone codes arrive; every reply path makes it visible
        // again.
        signInForm.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);

        startTimeout();

        NetworkRequests.getJson(120000, appPreferences.getString(getString(R.string.access_phone_code_), ""), new JsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Toast.makeText(SharedProductContentActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                // The timer is released only if it has not fired, and the form comes back without
                // the expand animation, so its inputs are not toggled.
                if(!timedOut) {
                    requestThread.interrupt();
                    requestInProgress = false;
                    requestFinished = true;
                }
                signInForm.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                onFailure(statusCode, headers, (String) null, t);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray res) {
                onFailure(statusCode, headers, (String) null, t);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if(timedOut)
                    return;

                requestThread.interrupt();
                requestInProgress = false;
                requestFinished = true;

                if (isFinishing())
                    return;

                try {
                    for (int i = 0; i < response.length(); i++) {

                        JSONObject object = response.getJSONObject(i);
                        String code = object.getString("phone_code");

                        numArray.add(code);

                    }
                    // An empty reply leaves the spinner without items, so getSelectedItem returns
                    // null and LoginSubmitListener sends an empty login while the spinner is
                    // visible.
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter(SharedProductContentActivity.this, android.R.layout.simple_spinner_item, numArray);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    phoneNumberCode.setAdapter(arrayAdapter);

                    signInForm.setVisibility(View.VISIBLE);

                    // The end callback of the expand animation enables the inputs and hides the
                    // dialog's loading bar.
                    signInForm.startAnimation(expandForm);

                    loading.setVisibility(View.GONE) ;
                }
                catch (JSONException ex){
                    signInForm.setVisibility(View.VISIBLE);
                    signInForm.startAnimation(expandForm);
                    loading.setVisibility(View.GONE);
                    Toast.makeText(SharedProductContentActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Offers phone or email verification for a forgotten password. The dialog is kept in
     * accountVerificationDialog and is not dismissed when a choice starts its validation activity.
     */
    public void showAccountVerificationDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_account_verification, null);

        final TextView
                phone = (TextView)dialogView.findViewById(R.id.phone),
                email = (TextView)dialogView.findViewById(R.id.email);

        accountVerificationDialog = new Dialog(SharedProductContentActivity.this, R.style.MaterialDialogSheet);
        accountVerificationDialog.setContentView(dialogView);
        accountVerificationDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        accountVerificationDialog.setCanceledOnTouchOutside(false);
        accountVerificationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });
        accountVerificationDialog.show();

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPhoneValidation();
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEmailValidation();
            }
        });
    }

    /**
     * Both validation screens use validationRequestCode and differ only in their target class and
     * the "type" extra.
     */
    public void openPhoneValidation(){
        Intent intent = new Intent(SharedProductContentActivity.this, PhoneValidationActivity.class);
        intent.putExtra("type", "telephone");

        startActivityForResult(intent, validationRequestCode);
    }

    public void openEmailValidation(){
        Intent intent = new Intent(SharedProductContentActivity.this, EmailValidationActivity.class);
        intent.putExtra("type", "email");

        startActivityForResult(intent, validationRequestCode);
    }

    /**
     * Lets a new user choose a telephone or email account; each choice starts SignActivity with
     * that login_type, and this dialog stays shown.
     */
    public void showLoginTypeDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_account_login_type, null);

        final TextView
                phone = (TextView)dialogView.findViewById(R.id.phone),
                email = (TextView)dialogView.findViewById(R.id.email);

        final Dialog dialog = new Dialog(SharedProductContentActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SharedProductContentActivity.this, SignActivity.class);
                intent.putExtra("login_type", "telephone");
                startActivity(intent);
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SharedProductContentActivity.this, SignActivity.class);
                intent.putExtra("login_type", "email");
                startActivity(intent);
            }
        });
    }

    /**
     * Starts ProductDetails with the given values as extras, then finishes this activity so that
     * going back from there does not return here.
     */
    public void openProductDetails(int productId, int onlineShopAdderId, String onlineShopNameValue, String onlineShopImageValue, String productTitle, String productDescription,
                                   String image, String oldPrice, String newPrice, String currency, String telephone, String email, String webSite){
        Intent intent = new Intent(SharedProductContentActivity.this, ProductDetails.class);
        intent.putExtra("id", productId);
        intent.putExtra("online_shop_id", onlineShopAdderId);
        intent.putExtra("online_shop_name", onlineShopNameValue);
        intent.putExtra("online_shop_image", onlineShopImageValue);
        intent.putExtra("product_name", productTitle);
        intent.putExtra("product_description", productDescription);
        intent.putExtra("product_image", image);
        intent.putExtra("old_price", oldPrice);
        intent.putExtra("new_price", newPrice);
        intent.putExtra("currency", currency);
        intent.putExtra("telephone", telephone);
        intent.putExtra("email", email);
        intent.putExtra("web_site", webSite);

        startActivityForResult(intent, 0);
        finish();
    }

    /**
     * Arms the timeout for a new request. While requestInProgress is true it does nothing, so
     * overlapping requests share the first timer. A fresh thread is built each time, and
     * requestFinished is cleared before the start so the new loop does not exit at once.
     */
    final void startTimeout(){
        if(!requestInProgress) {
            createTimeoutThread();
            requestFinished = false;
            requestThread.start();
            requestInProgress = true;
            timedOut = false;
        }
    }
    /**
     * Builds the polling thread without starting it. The thread sleeps in 20 ms steps at most
     * timeoutMillis / 20 times, 6000 for 120000 ms, and stops early once requestFinished is true.
     * An interrupt only ends the current sleep, and the loop goes on until the flag or the count
     * stops it.
     */
    public void createTimeoutThread(){
        requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                long waitOneSec = 20;
                long waitTotal = (long)timeoutMillis / waitOneSec;

                while (count < waitTotal && !requestFinished)
                {
                    if (!requestFinished) {
                        try
                        {
                            Thread.sleep(waitOneSec);
                        }
                        catch(InterruptedException e)
                        {
                        }
                    }

                    count++;
                }

                // Only an unfinished request sends the message; the thread touches no views, and
                // timeoutHandler shows the dialog on the main thread.
                if (!requestFinished) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Used both for a timeout and for a missing connection. setCancelable(false) blocks back and
     * outside touches, so only the positive button closes it.
     */
    public void showTimeoutDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        final TextView positiveBtn = (TextView)dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(SharedProductContentActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    public void saveUserInt(int value, String key){
        // The preferences are fetched again from the same "user_informations" file, so reads
        // through userPreferences see the value. apply updates the in-memory values at once and
        // writes to disk in the background.
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void saveUserString(String value, String key){
        // Same pattern as saveUserInt, for string values.
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 202 is permissionRequestCode; pendingAction selects either phone validation or a
        // telephone sign-up.
        switch (requestCode){
            case 202 :
                if(pendingAction.equals("password_forgotten")){
                    openPhoneValidation();
                }
                else if(pendingAction.equals("sign_up")){
                    Intent intent = new Intent(SharedProductContentActivity.this, SignActivity.class);
                    intent.putExtra("login_type", "telephone");
                    startActivity(intent);
                }
            break;
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
