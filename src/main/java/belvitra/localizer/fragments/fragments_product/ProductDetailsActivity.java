/*
 * Shows one product: an image pager with slide dots, name, old and new prices, a description that
 * can be expanded, shop and contact details, and a strip of other products from the same shop.
 * Setup runs once, in the first onStart, from the intent extras. Every NetworkRequests call is
 * preceded by beginRequest, which arms a thread that posts to timeoutHandler unless a callback
 * sets responseReceived first. Success callbacks check timedOut, stop that thread and clear
 * loading before touching views. Buying and sharing need a stored user_login; otherwise
 * showLoginRequestDialog collects credentials and the login callbacks finish the chosen action.
 */
package belvitra.localizer.fragments.fragments_product;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.view.Gravity;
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

import belvitra.localizer.R;
import belvitra.localizer.activities.EmailValidationActivity;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.OnlineShopDetails;
import belvitra.localizer.activities.PhoneValidationActivity;
import belvitra.localizer.activities.ProductDetails;
import belvitra.localizer.activities.SignActivity;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import models.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends AppCompatActivity {
	/**
	 * Request code that openPhoneValidation and openEmailValidation pass to
	 * startActivityForResult; onActivityResult here only forwards results to super.
	 */
	public static int activityRequestCode = 99;
	private ImageUtils imageLoader;
	/**
	 * Created in the first onStart and read by the buy and share handlers and by
	 * LoginClickListener, so it exists before any of them can be clicked.
	 */
	NetworkChecker networkChecker;
    private View viewMoreDescription;
    private TextView productDescription;
    private View viewMoreProductDescription;
    private CardView productsCard;
    private ProgressBar productsLoading;
    private ProgressBar otherProductLoading;
    private TextView emptyProductsList;
    private View productsLoadingBackground;
    private View loadingBackground;
    /**
     * Index of the slide dot that is currently white. onPageSelected paints the dot at this index
     * black before painting the new one, so the index must match the page on screen.
     */
    private int currentPage = 0;
    private TextView commentNumber;
    private TextView telephoneView;
    private TextView emailView;
    private TextView webSiteView;
    private LinearLayout commandLayout;
    private LinearLayout buyLayout;
    private LinearLayout shareLayout;
    private LinearLayout othersProducts;
    private LinearLayout allProducts;
    private LinearLayout onlineShopActivity;
    private LinearLayout authorInformation;
    private ProgressBar loadingBar;
    private TextView productName;
    private TextView productOldPrice;
    private TextView productNewPrice;
    private ViewPager pager;
    private ImageView shopPhoto;
    private TextView shopName;
    private TextView goToShopView;
    private LinearLayout slidePosition;
    private ProgressBar imageLoading;

    /**
     * Shop and contact values. onStart overwrites the empty-string defaults with intent extras,
     * and getStringExtra gives null for an extra that is absent.
     */
    private int onlineShopId = 0;
    private String onlineShopImage = "";
    private String onlineShopName = "";
    private String telephone = "";
    private String email = "";
    private String webSite = "";


    /**
     * app_informations holds the locale and the base addresses read with resource-string keys;
     * user_informations holds the account fields that LoginResponseCallback saves. Both are
     * package-private because the login callbacks in this package read them directly.
     */
    SharedPreferences appPreferences;
    SharedPreferences userPreferences;
    String locale = "";
    /**
     * Product and author values copied from the intent. They are package-private so
     * LoginResponseCallback, BuyResponseCallback and ShareResponseCallback can build their
     * requests, intents and share text from them.
     */
    int authorId;
    String authorName;
    String authorPhoto;
    int productId;

    String productImage = "";
    String productName2 = "";
    String productDescription2 = "";
    private String oldPrice = "";
    private String newPrice = "";
    private String currency = "";
    private Dialog dialog = null;
    /**
     * Set after the first layout pass decides whether the view-more control is needed, so later
     * passes skip that check. onPageSelected clears it, which makes the next layout pass check
     * again.
     */
    private boolean descriptionMeasured = false;
    public NetworkRequests apiClient;


	/*generate a timeout for the activity*/
    private int timeoutMillis = 1000 * 60 * 2;
    /**
     * Replaced by createTimeoutThread on every beginRequest, because a Java Thread can be started
     * only once. Callbacks and onDestroy interrupt whichever instance is current.
     */
    Thread timeoutThread;
    /**
     * Only timeoutHandler sets this to true, and beginRequest sets it back to false. Success
     * callbacks that find it true drop their reply, because the timeout dialog is already showing.
     */
    boolean timedOut = false;
    /**
     * The field initialiser builds this handler while the activity is constructed on the main
     * thread. handleMessage therefore runs there and can show a dialog, even though the timeout
     * thread is what sends the message.
     */
    private Handler timeoutHandler = new Handler(){
        public void handleMessage(Message message){
            timedOut = true;
            loading = false;
            /*showing timeout dialog*/
            showTimeoutDialog();
        }
    };

    private int emailRequestCode = 199;
    private int phoneRequestCode = 167;
    private int signInRequestCode = 168;

    private int pendingCount = 0;

    private int unusedCounter = 0;
    private boolean unusedFlag = false;
    private boolean otherUnusedFlag = false;
    /**
     * Compared in onRequestPermissionsResult; it starts as an empty string, which matches neither
     * of the actions checked there.
     */
    private String pendingAction = "";
    /**
     * Constant request code matched by the switch in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 202;

    /**
     * Makes onStart's setup run only once per instance. Coming back from another screen therefore
     * adds no second set of slide dots, listeners or product items.
     */
    private boolean initialized = false;
    /**
     * Holds the dialog built by showAccountVerificationDialog.
     */
    private Dialog shareDialog = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        /*Start setting the application theme*/
        setTheme(R.style.OnlineShopTheme);
        // setTheme is called before super.onCreate and before any view is inflated, so the whole
        // layout uses that theme.
        super.onCreate(savedInstanceState);
        /*Start building the activity*/
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // locale is an empty string when nothing is stored. Only "en" and "fr" change the
        // resources; any other value keeps the current configuration. The pager adapter repeats
        // this same switch.
        locale = appPreferences.getString("locale", "");
        Configuration configuration = new Configuration();
        switch (locale) {
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
        }
        // The locale is applied before setContentView so the layout's strings are inflated in the
        // chosen language.
        setContentView(R.layout.activity_product_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        /*start using the toolbar for this activity*/
        setSupportActionBar(toolbar);

        // Only views are looked up here; their content and listeners are set in onStart, which
        // reads the intent.
        pager = (ViewPager) findViewById(R.id.pager);

        shopPhoto = (ImageView) findViewById(R.id.shop_photo);
        shopName = (TextView) findViewById(R.id.shop_name);
        productDescription = (TextView) findViewById(R.id.product_description);
        productName = (TextView) findViewById(R.id.product_name);
        productOldPrice = (TextView) findViewById(R.id.product_old_price);
        productNewPrice = (TextView) findViewById(R.id.product_new_price);
        goToShopView = (TextView) findViewById(R.id.go_to_shop);
        viewMoreProductDescription = findViewById(R.id.view_more_product_description);
        slidePosition = (LinearLayout) findViewById(R.id.slide_position);
        telephoneView = (TextView) findViewById(R.id.telephone);
        emailView = (TextView) findViewById(R.id.email);
        webSiteView = (TextView) findViewById(R.id.web_site);
        imageLoading = (ProgressBar) findViewById(R.id.image_loading);
        othersProducts = (LinearLayout) findViewById(R.id.others_products);
        otherProductLoading = (ProgressBar) findViewById(R.id.other_product_loading);
        allProducts = (LinearLayout) findViewById(R.id.all_products);
        commandLayout = (LinearLayout) findViewById(R.id.command_layout);
        buyLayout = (LinearLayout) findViewById(R.id.layout_buy);
        shareLayout = (LinearLayout) findViewById(R.id.layout_share);
        commentNumber = (TextView) findViewById(R.id.comment_number);
        onlineShopActivity = (LinearLayout) findViewById(R.id.online_shop_activity);
        authorInformation = (LinearLayout) findViewById(R.id.author_information);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        loadingBackground = findViewById(R.id.loading_background);
        viewMoreDescription = findViewById(R.id.view_more_description);
        productsCard = (CardView) findViewById(R.id.products_card);
        productsLoading = (ProgressBar) findViewById(R.id.products_loading);
        emptyProductsList = (TextView) findViewById(R.id.empty_products_list);
        productsLoadingBackground = findViewById(R.id.products_loading_background);
    }

    @Override
    public void onStart() {
        // The guarded block runs on the first start only; super.onStart at the end still runs on
        // every start.
        if (!initialized) {
            /*instantiate image loader*/
            imageLoader = new ImageUtils(ProductDetailsActivity.this);
            /*instantiate network checker*/
            networkChecker = new NetworkChecker(ProductDetailsActivity.this);
            /*create timeout thread*/
            createTimeoutThread();
            /*instantiate the api client*/
            apiClient = new NetworkRequests();
            /*instantiate image loader*/
            imageLoader = new ImageUtils(ProductDetailsActivity.this);
            /*get intent buddle*/
            Intent intent = getIntent();

            // Missing int extras become 0, and missing string extras become null. Yet the product
            // name, description, images, both prices, currency and the three contact fields are
            // all dereferenced below, so callers such as openProductDetails must send every one of
            // them.
            productId = intent.getIntExtra("id", 0);
            onlineShopId = intent.getIntExtra("online_shop_id", 0);
            onlineShopName = intent.getStringExtra("online_shop_name");
            onlineShopImage = intent.getStringExtra("online_shop_image");
            productImage = intent.getStringExtra("product_image");
            productDescription2 = intent.getStringExtra("product_description");
            productName2 = intent.getStringExtra("product_name");
            oldPrice = intent.getStringExtra("old_price");
            newPrice = intent.getStringExtra("new_price");
            currency = intent.getStringExtra("currency");
            telephone = intent.getStringExtra("telephone");
            email = intent.getStringExtra("email");
            webSite = intent.getStringExtra("web_site");
            // An author_id of 0 means the product has no author. The buy option is hidden here,
            // and the ownership check near the end shows it again only for a non-zero author.
            authorId = intent.getIntExtra("author_id", 0);
            authorName = intent.getStringExtra("author_name");
            authorPhoto = intent.getStringExtra("author_photo");

            /*hiding the buy option when the product has no author*/
            if (authorId == 0) {
                /*hiding layout*/
                buyLayout.setVisibility(View.GONE);
            }
            /*setting the name of the product*/
            productName.setText(productName2);
            /*if the product name is empty, hide it*/
            if (productName2.trim().equals("")) {
                productName.setVisibility(View.GONE);
            }
            currentPage = 0;
            /*adding one slide point per image in the linear layout*/
            if (productImage.split("/").length > 1) {
                // Dots are added only when productImage has at least two slash-separated names.
                // "a/b/c" splits into three names and gets three dots, while "a" gets none and
                // leaves the dot row empty.
                slidePosition.setVisibility(View.VISIBLE);
                for (int i = 0; i < productImage.split("/").length; i++) {
                    ImageView slideIcon = new ImageView(ProductDetailsActivity.this);
                    // Each dot is a length20 square that starts black; onPageSelected turns the
                    // current one white.
                    LinearLayout.LayoutParams slideIconParam = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.length20), (int) getResources().getDimension(R.dimen.length20));
                    slideIcon.setLayoutParams(slideIconParam);
                    slideIcon.setImageResource(R.mipmap.ic_black_point);
                    slidePosition.addView(slideIcon);
                }
            }
            /*build the price text*/
            String price = newPrice + " " + currency;
            /*preparing the span*/
            SpannableString priceToSpan = new SpannableString(price);
            // The text from the first '(' through the first ')' after it is greyed. For newPrice
            // "10 (x)" and currency "USD", price is "10 (x) USD", with '(' at index 3 and ')' at
            // index 5. The span then covers indexes 3 up to 6, that is "(x)". Without such a pair
            // the whole price keeps the default colour.
            if (price.indexOf("(") >= 0 && price.indexOf(")") > price.indexOf("(")) {
                priceToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ProductDetailsActivity.this, R.color.colorGris2)),
                        price.indexOf("("), price.indexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            /*setting text to the new price*/
            productNewPrice.setText(priceToSpan);
            /*checking the old price*/
            if (!oldPrice.toString().equals("")) {
                // A non-empty old price is shown struck through and greyed over its whole length.
                // BufferType.SPANNABLE makes the TextView keep a Spannable buffer, which is why
                // getText can be cast and styled in place.
                productOldPrice.setVisibility(View.VISIBLE);
                productOldPrice.setText(oldPrice, TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) productOldPrice.getText();
                spannable.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ProductDetailsActivity.this, R.color.colorGris2)),
                        0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            /*showing the description below the pager when it is not empty*/
            if (!productDescription2.trim().equals("")) {
                // Only a non-blank description is shown. The text is set before the layout
                // listener is attached, so the first measured pass already has it.
                productDescription.setVisibility(View.VISIBLE);
                productDescription.setText(productDescription2);
                /*checking if we must add the "view all" option to display the complete description*/
                productDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The global-layout listener fires on every layout pass. The flag limits
                        // the check to the first pass after the text is laid out, when
                        // getLineCount reflects the real wrapping.
                        if (!descriptionMeasured) {
                            // More than four lines brings up the view-more control. Its content
                            // description doubles as a state marker: "collapsed" until the first
                            // click, "droped" afterwards.
                            if (productDescription.getLineCount() > 4) {
                                viewMoreProductDescription.setVisibility(View.VISIBLE);
                                viewMoreProductDescription.setContentDescription("collapsed");
                                /*adding a click listener to the view more product description*/
                                viewMoreProductDescription.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        /*checking the collapsing state of the view more*/
                                        if (viewMoreProductDescription.getContentDescription().equals("collapsed")) {
                                            // Expanding raises maxLines to the current line count,
                                            // sets the same text again so it is laid out anew, and
                                            // hides the control. In the "droped" state a click
                                            // does nothing.
                                            productDescription.setMaxLines(productDescription.getLineCount());
                                            productDescription.setText(productDescription.getText().toString());
                                            viewMoreProductDescription.setBackgroundResource(R.drawable.view_less_gradient);
                                            viewMoreProductDescription.setVisibility(View.GONE);
                                            viewMoreProductDescription.setContentDescription("droped");
                                        } else {
                                            if (viewMoreProductDescription.getContentDescription().equals("droped")) {
                                            }
                                        }
                                    }
                                });
                            }
                            descriptionMeasured = true;
                        }
                    }
                });

            } else {
                productDescription.setVisibility(View.GONE);
            }

            /*instantiate the product pager adapter*/
            ProductImagePagerAdapter mProductImagePagerAdapter = new ProductImagePagerAdapter(ProductDetailsActivity.this, productImage,
                    productDescription2, price);
            // The adapter splits productImage itself, so a string without '/' gives exactly one
            // page. price is passed on so the media viewer can show it under the description.
            pager.setAdapter(mProductImagePagerAdapter);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // While dragging, position is the left-hand page of the pair on screen.
                    // Dragging back from page 2 reports 1, so currentPage is held at 2; dragging
                    // forward from 2 reports 2. Either way currentPage stays on the page whose dot
                    // is white until onPageSelected moves it.
                    if (position < currentPage) {
                        currentPage = position + 1;
                    } else {
                        currentPage = position;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Clearing descriptionMeasured lets the next layout pass redo the four-line
                    // check. The old dot is painted black before the new one turns white, and then
                    // currentPage follows.
                    descriptionMeasured = false;
                    /*remove pagination from the previously swipped page*/
                    ((ImageView) slidePosition.getChildAt(currentPage)).setImageResource(R.mipmap.ic_black_point);
                    /*set current pagination point */
                    ((ImageView) slidePosition.getChildAt(position)).setImageResource(R.mipmap.ic_white_point);
                    /*update the current page*/
                    currentPage = position;
                }
            });
            // Moving to page 1 and back to page 0 makes the pager report page 0 as selected, which
            // paints the first dot white. currentPage is set by hand after each call so that the
            // dot painted black is the right one.
            pager.setCurrentItem(1);
            currentPage = 1;
            pager.setCurrentItem(0);
            currentPage = 0;
            /*showing the name of the online shop*/
            shopName.setText(onlineShopName);
            /*add shop image*/
            if (!onlineShopImage.equals("")) {
                // The shop image is looked up in internal app files first, then in the download
                // folder. Only when neither holds name.jpg is it fetched from the server with
                // loadImageWithFallback. Product images in the strip use the same order.
                if (!getFileStreamPath(onlineShopImage + ".jpg").exists()) {
                    File imageFile = new File(AppConfig.DOWNLOAD_DIR_PATH, onlineShopImage + ".jpg");
                    if (!imageFile.exists()) {
                        imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_online_shop_), "") + onlineShopImage + ".jpg",
                                shopPhoto);
                    } else {
                        /*load image with file*/
                        imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + onlineShopImage + ".jpg", shopPhoto);
                    }
                } else {
                    /*load image with file*/
                    imageLoader.loadImage("file://" + getFileStreamPath(onlineShopImage + ".jpg").getPath(), shopPhoto);
                }
            } else {
                // An empty shop image name falls back to the built-in shop icon.
                shopPhoto.setImageResource(R.mipmap.ic_online_shops);
            }
            /*CHECKING THE TELEPHONE FIELD*/
            telephoneView.setText(telephone.replace(";", "  "));
            /*CHECKING THE EMAIL FIELD*/
            emailView.setText(email.replace(";", "  "));
            /*CHECKING THE WEBSITE FIELD*/
            webSiteView.setText(webSite.replace(";", "  "));
            /*managing the behaviour of the underside*/
			/*I would like to buy this product*/
            buyLayout.setOnClickListener(new View.OnClickListener() {
                // Buying needs a connection and a stored user_login. Without a login the sign-in
                // dialog opens with the action "buy", and after a successful login
                // LoginResponseCallback sends the same buy request itself.
                @Override
                public void onClick(View buyLayoutView) {
                    /*checking if we have network*/
                    if (networkChecker.isConnected()) {
                        /*checking if user is connected*/
                        if (userPreferences.getString("user_login", "").equals("")) {
                        /*asking user to sign in*/
                            showLoginRequestDialog(getString(R.string.buy), getString(R.string.login_request_for_buy), "buy");
                        } else {
                            /*create progress dialog*/
                            final ProgressDialog progressDialog = new ProgressDialog(ProductDetailsActivity.this);
                            /*set dialog message*/
                            progressDialog.setMessage(getString(R.string.please_wait));
                            /*disabling the possibility to cancel the dialog*/
                            progressDialog.setCanceledOnTouchOutside(false);
                            /*show dialog*/
                            progressDialog.show();
                            /*start loading*/
                            beginRequest();
                            /*set parameters*/
                            RequestParams buyParams = new RequestParams();
                            // contact_id is the author and user_id is the stored buyer. The reply
                            // body is never read: any success opens the conversation with the
                            // author.
                            buyParams.put("contact_id", authorId);
                            buyParams.put("user_id", userPreferences.getInt("user_id", 0));
                            buyParams.put("id", productId);
                            buyParams.put("locale", locale);
                            /*executing request*/
                            NetworkRequests.postData(120000,
                                    appPreferences.getString(getString(R.string.buy_product_), ""),
                                    buyParams, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onFailure(int statuseCode, Header[] headers,
                                                                                  String res, Throwable t) {
                                            /*a problem occured*/
                                            Toast.makeText(ProductDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                            // The toast appears before the finishing check, and
                                            // this path does not look at timedOut before stopping
                                            // the thread and clearing the flags.
                                            timeoutThread.interrupt();
                                            loading = false;
                                            responseReceived = true;
                                            if (isFinishing()) return;
                                            /*hide progress dialog*/
                                            progressDialog.dismiss();
                                        }

                                        @Override
                                        public void onFailure(int statuseCode, Header[] headers, Throwable t, JSONObject res) {
                                            // Failures that carry a JSON body forward to the
                                            // string variant so every failure takes the same
                                            // steps.
                                            onFailure(statuseCode, headers, (String) null, t);
                                        }

                                        @Override
                                        public void onFailure(int statuseCode, Header[] headers, Throwable t, JSONArray res) {
                                            onFailure(statuseCode, headers, (String) null, t);
                                        }

                                        @Override
                                        public void onSuccess(int statuseCode,
                                                                                  Header[] headers, JSONArray jsonArray) {
                                   /*checking for tha activity is active*/
                                            if (timedOut) return;
                                            // These run in the same order as in the other success
                                            // handlers. The reply is dropped after a timeout;
                                            // otherwise the thread is stopped and the flags
                                            // cleared, and the handler returns early if the
                                            // activity is finishing. Only then is the dialog
                                            // dismissed and MessagesActivity started.
                                            timeoutThread.interrupt();
                                            loading = false;
                                            responseReceived = true;
                                            /*checking if the activity is destroy*/
                                            if (isFinishing()) return;
                                            /*hide progress dialog*/
                                            progressDialog.dismiss();
                                            /*starting the message activity*/
                                            Intent messageActivity = new Intent(ProductDetailsActivity.this, MessagesActivity.class);
                                            // The author's name travels under the contact_avatar
                                            // key, as in BuyResponseCallback.
                                            messageActivity.putExtra("contact_id", authorId);
                                            messageActivity.putExtra("contact_photo", authorPhoto);
                                            messageActivity.putExtra("contact_avatar", authorName);
                                            /*starting the messages activity*/
                                            startActivity(messageActivity);
                                        }

                                    });
                        }
                    } else {
                        /*showing timeout dialog*/
                        showTimeoutDialog();
                    }
                }
            });
            /*I would like to share product*/
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View shareLayoutView) {
                    // Sharing is chosen in a separate bottom dialog rather than started directly.
                    showShareDialog();
                }
            });
            /*add a click listener to the online shop details*/
            goToShopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View online_shop_activity) {
                    // Opens the page of the shop in onlineShopId; both message extras are sent
                    // empty.
                    Intent intent = new Intent(ProductDetailsActivity.this, OnlineShopDetails.class);
                    intent.putExtra("id", onlineShopId);
                    intent.putExtra("message_for_user", "");
                    intent.putExtra("suggestion_for_user", "");
                    startActivity(intent);
                }
            });
            /*adding the click listener to the text view allowing user to see all shop products*/
            allProducts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    /*return an OK result and close*/
                    Intent intent = new Intent();
                    // Showing all of the shop's products is left to the caller: this activity
                    // returns RESULT_OK with an empty intent and closes.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            /*checking if user owns this product, so he cannot buy his owne product*/
            if (userPreferences.getInt("user_id", 0) == authorId) {
                // A signed-in user who is the author cannot buy their own product. With no stored
                // user_id the value is 0, so a product whose author_id is 0 stays hidden; any
                // other author shows the option.
                buyLayout.setVisibility(View.GONE);
            } else if (authorId != 0) {
                buyLayout.setVisibility(View.VISIBLE);
            }

            // Called after the buy option's state is settled. It sends this screen's first request
            // and fills the other-products strip.
            loadOtherProducts();

            initialized = true;
        }

        super.onStart();
    }

    /**
     * Pager adapter with one page per slash-separated image name. Each page looks for name.jpg in
     * internal storage, then in the download folder, then on the server. A server download is
     * written to internal storage so the next visit finds it locally. The image view's tag keeps a
     * bitmap meant for another image from being drawn.
     */
    private class ProductImagePagerAdapter extends PagerAdapter {
		/**
		 * Image names without an extension; ".jpg" is appended to every file name and address
		 * built from them.
		 */
		private String[] images = null;
		private LayoutInflater inflater;
		private Context context;
        private String imagesField = "";
		private SharedPreferences appPreferences;
        private SharedPreferences userPreferences;
        private String locale = "";
		private String productDescription = "";
        private String productPrice = "";

		/**
		 * Re-reads the stored locale and reapplies it to the context's resources, with the same
		 * en/fr choice as onCreate.
		 */
		public ProductImagePagerAdapter(Context context, String images, String productDescription, String productPrice) {
			this.context = context;
			this.images = images.split("/");
			this.imagesField = images;
			this.productDescription = productDescription;
            this.productPrice = productPrice;
			// The inflater comes from the context passed in, which is this activity.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            appPreferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
            userPreferences = context.getSharedPreferences("user_informations", Context.MODE_PRIVATE);
            locale = appPreferences.getString("locale", "");
            Configuration configuration = new Configuration();
            switch (locale){
                case "en":
                    configuration.locale = Locale.ENGLISH;
                    context.getResources().updateConfiguration(configuration, null);
                    break;
                case "fr":
                    configuration.locale = Locale.FRENCH;
                    context.getResources().updateConfiguration(configuration, null);
                    break;
            }
		}

		@Override
		public int getCount() {
			// One page per name. An empty productImage still splits into one empty name, so there
			// is always at least one page.
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the FrameLayout roots returned by instantiateItem, so an identity check is
			// enough. The cast relies on the page layout's root being a FrameLayout.
			return view == ((FrameLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated with attachToRoot false, because the page is added to the container
			// explicitly before returning.
			View itemView = inflater.inflate(R.layout.product_content_pager_item, container, false);
			final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.image_loading);
            // The page's progress bar is hidden only when a bitmap arrives for the image still
            // recorded in the view's tag.
            progressBar.setVisibility(View.VISIBLE);
            /*checking image in internal storage*/
            if (!context.getFileStreamPath(images[position] + ".jpg").exists()) {
                /*checking image in downloads*/
                File imageFile = new File(AppConfig.DOWNLOAD_DIR_PATH, images[position] + ".jpg");
                if (!imageFile.exists()) {
                    /*loading the image from the server*/
                    imageView.setTag(images[position] + ".jpg");
                    // The server address is the get_image_product_ value plus name.jpg, but every
                    // ".jpg" is removed again before loading. A base B and name p1 give B +
                    // "p1.jpg", and the request goes to B + "p1".
                    final String source = appPreferences.getString(context.getString(R.string.get_image_product_), "")
                            + images[position] + ".jpg";
                    // Glide loads into a SimpleTarget, so these callbacks decide when to save,
                    // draw and hide the progress bar.
                    Glide.with(context)
                            .asBitmap()
                            .load(source.replace(".jpg", ""))
                            .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                // The downloaded bitmap is saved as name.jpg in internal storage
                                // before it is drawn; that is the copy the first branch above
                                // finds next time. The tag check keeps a reused view from showing
                                // a stale image.
                                @Override
                                public void onResourceReady(Bitmap resource,
                                                                              com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    /*save image in internal memory*/
                                    ImageUtils.saveBitmapToInternal(context, resource, images[position] + ".jpg");
                                    /*checking image position*/
                                    if (imageView.getTag().equals(images[position] + ".jpg")) {
                                        imageView.setImageBitmap(resource);
                                        /*hide progress*/
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    /*retrying without the "www." prefix*/
                                    Glide.with(context)
                                            .asBitmap()
                                            .load(source.replace("www.", "").replace(".jpg", ""))
                                            .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);
                                                }

                                                @Override
                                                public void onResourceReady(Bitmap resource,
                                                                                              com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                    /*save image in internal memory*/
                                                    ImageUtils.saveBitmapToInternal(context, resource, images[position] + ".jpg");
                                                    /*checking image position*/
                                                    if (imageView.getTag().equals(images[position] + ".jpg")) {
                                                        imageView.setImageBitmap(resource);
                                                        /*hide progress*/
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                }
                            });
                } else {
                    imageView.setTag(images[position] + ".jpg");
                    Glide.with(context)
                            .asBitmap()
                            .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + images[position] + ".jpg")
                            .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                }

                                @Override
                                public void onResourceReady(Bitmap resource,
                                                                              com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    /*checking image position*/
                                    if (imageView.getTag().equals(images[position] + ".jpg")) {
                                        imageView.setImageBitmap(resource);
                                        /*hide progress*/
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                }
            } else {
                // An internal-storage copy is preferred over both the download folder and the
                // server.
                imageView.setTag(images[position] + ".jpg");
                Glide.with(context)
                        .asBitmap()
                        .load("file://" + context.getFileStreamPath(images[position] + ".jpg").getPath())
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource,
                                                                          com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                /*checking image position*/
                                if (imageView.getTag().equals(images[position] + ".jpg")) {
                                    imageView.setImageBitmap(resource);
                                    /*hide progress*/
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
			/*managing image click*/
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View imageView) {
					// The viewer always gets the server address of every image, even for images
					// held on the device, together with the clicked page's position.
					final ArrayList<String> links = new ArrayList<String>();
					for (int i = 0; i < images.length; i++) {
						links.add(appPreferences.getString(context.getString(R.string.get_image_product_), "") + images[i] + ".jpg");
					}
					/*open the media viewer on the clicked image*/
					Intent intent = new Intent(context, MediaViewer.class);
					// The element fields are sent blank or 0 and author is "product_content"; only
					// links, position and description carry product data.
					intent.putExtra("type_of_element", "");
					intent.putExtra("name_of_element", "");
					intent.putExtra("media_type", "");
					intent.putExtra("id_of_element", 0);
					intent.putExtra("category_of_element", "");
					intent.putStringArrayListExtra("links", links);
					intent.putExtra("current_position", position);
					intent.putExtra("author", "product_content");
					// The viewer text is the description followed by a line "*<price label> :
					// <price>*". The price is the formatted new price and currency built in
					// onStart.
					intent.putExtra("product_description", productDescription + "\n*" + getString(R.string.price) + " : " + productPrice + "*");
					context.startActivity(intent);
				}
			});
			// The page is attached here and detached again in destroyItem.
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((FrameLayout) object);
		}
	}

	/**
	 * Fetching the preferences again also refreshes the userPreferences field. apply writes to
	 * disk in the background, but reads through the same SharedPreferences object see the new
	 * value at once. The buy request after login relies on this for user_id.
	 */
	public void saveUserInt(int value, String key) {
		userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public void saveUserString(String value, String key) {
		userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}

    /**
     * Shown when a request times out and when a button is pressed with no connection. The dialog
     * cannot be cancelled and closes only through its button.
     */
    public void showTimeoutDialog(){
        //inflate the custom alert dialog xml
        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        //init dialog ui widget
        TextView positiveButton = (TextView) dialogView.findViewById(R.id.positive_button);
        //creating the dialog
        final Dialog dialog = new Dialog(ProductDetailsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        //managing click event
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Arms the timeout only when nothing is loading, so overlapping requests share one timeout. A
     * second call while loading is ignored, and the first reply to arrive clears loading and stops
     * the thread. responseReceived is cleared before start so the new thread does not end at once,
     * and timedOut is cleared so replies are accepted again.
     */
    final void beginRequest(){
        if (!loading){
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            loading = true;
            /*rest timedOut attribut to false*/
            timedOut = false;
            /*reseting the response received attribut*/
        }
    }

    /**
     * beginRequest sets loading; callbacks, the timeout handler and onDestroy clear it.
     * responseReceived is volatile because the timeout thread polls it while the main thread sets
     * it.
     */
    boolean loading = false;
    volatile boolean responseReceived = false;

    /**
     * Bottom dialog with two actions. Share needs a connection and a login, and attaches the first
     * product image. Copy link needs neither.
     */
    public void showShareDialog(){
        //inflate the custom alert dialog xml
        View dialogView = getLayoutInflater().inflate(R.layout.product_share_dialog, null);
        //init dialog ui widget
        TextView share = (TextView) dialogView.findViewById(R.id.share);
        TextView copyLink = (TextView) dialogView.findViewById(R.id.copy_link);
        //creating the dialog
        final Dialog dialog = new Dialog(ProductDetailsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        // Unlike the timeout dialog, this one can be dismissed with back. It spans the screen
        // width and sits at the bottom.
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*checking if we have a network connection*/
                if (networkChecker.isConnected()){
                    /*checking id user is connected*/
                    if (userPreferences.getString("user_login", "").equals("")){
                        /*asking user to sign in*/
                        showLoginRequestDialog(getString(R.string.share), getString(R.string.login_request_for_share), "share");
                    } else {
                    /*creating share intent*/
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
				    /*build the text to share*/
                        String textToShare = getString(R.string.this_shared_by) + "\n*" + productName2 + "*\n"
                                + productDescription2 + "\n\n" + "*" + getString(R.string.buy_this_product) + "* " +
                                ImageUtils.buildUrl("product", productId);
                        sendIntent.setType("image/*");
				    /*looking for the first image in downloads*/
                        String imageToShare = productImage.split("/")[0].replace(".jpg", "");
                        // Only the first slash-separated name is shared, with any ".jpg" stripped
                        // and one added back: "p1.jpg/p2" and "p1/p2" both give the file p1.jpg.
                        File imageFile = new File(AppConfig.DOWNLOAD_DIR_PATH + imageToShare + ".jpg");
                        // The image must already be on the device. A download-folder copy is
                        // shared directly, and an internal copy is first moved to downloads so the
                        // FileProvider address points there. With neither, the user is asked to
                        // wait for the main image and nothing is shared.
                        if (!imageFile.exists()) {
                            if (!getFileStreamPath(imageToShare + ".jpg").exists()){
                                /*showing wait message*/
                                Toast.makeText(ProductDetailsActivity.this, getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                                // The share dialog is not dismissed, so the user can try again
                                // once the main image has loaded.
                                return;
                            } else {
                            /*move bitmap to downloads*/
                                ImageUtils.moveBitmapToDownloads(ProductDetailsActivity.this, getFileStreamPath(imageToShare + ".jpg").getPath(),
                                        imageToShare + ".jpg");
                            /*sharing image*/
                                Uri imageUri = FileProvider.getUriForFile(ProductDetailsActivity.this,
                                        "belvitra.localizer.android.fileprovider",
                                        new File(AppConfig.DOWNLOAD_DIR_PATH + imageToShare + ".jpg"));
                                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
                            }
                        } else {
                        /*sharing image*/
                            Uri imageUri = FileProvider.getUriForFile(ProductDetailsActivity.this,
                                    "belvitra.localizer.android.fileprovider",
                                    new File(AppConfig.DOWNLOAD_DIR_PATH + imageToShare + ".jpg"));
                            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
                        }
                }} else {
                    /*showing timeout dialog*/
                    showTimeoutDialog();
                }
            }
        });

        copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the same product link that the share text uses; this needs neither a
                // connection nor a login.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied link",
                        ImageUtils.buildUrl("product", productId));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ProductDetailsActivity.this, getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts the ProductDetails screen with the same extra keys onStart reads, so every one of
     * them is filled.
     */
    public void openProductDetails(int productId, int onlineShopId, String onlineShopName, String onlineShopImage,
                                   String productName, String productDescription, String image, String oldPrice, String newPrice,
                                   String currency, String telephone, String email, String webSite, int adderId, String adderName,
                                   String adderPhoto){
        Intent intent = new Intent(ProductDetailsActivity.this, ProductDetails.class);
        intent.putExtra("id", productId);
        intent.putExtra("online_shop_id", onlineShopId);
        intent.putExtra("online_shop_name", onlineShopName);
        intent.putExtra("online_shop_image", onlineShopImage);
        intent.putExtra("product_name", productName);
        intent.putExtra("product_description", productDescription);
        intent.putExtra("product_image", image);
        intent.putExtra("old_price", oldPrice);
        intent.putExtra("new_price", newPrice);
        intent.putExtra("currency", currency);
        intent.putExtra("telephone", telephone);
        intent.putExtra("email", email);
        intent.putExtra("web_site", webSite);
        intent.putExtra("author_id", adderId);
        intent.putExtra("author_name", adderName);
        intent.putExtra("author_photo", adderPhoto);
        // finish runs straight after startActivityForResult, so the new screen takes this one's
        // place on the back stack.
        startActivityForResult(intent, 0);
        finish();
    }

    /**
     * Builds the sign-in dialog. The form stays hidden behind a spinner until the phone-code list
     * loads, then expands. afterLoginAction travels through LoginClickListener into
     * LoginResponseCallback, which runs "buy" or "share" after a successful login.
     */
    public void showLoginRequestDialog(String title, String message, final String afterLoginAction){
        //inflate the custom alert dialog xml
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_login_request, null);
        //init dialog ui widget
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.title);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.message);
        final LinearLayout signInForm = (LinearLayout) dialogView.findViewById(R.id.sign_in_form);
        final Spinner countryPhoneCode = (Spinner) dialogView.findViewById(R.id.country_code);
        final EditText email = (EditText) dialogView.findViewById(R.id.email);
        final EditText password = (EditText) dialogView.findViewById(R.id.password);
        Button signInButton = (Button) dialogView.findViewById(R.id.sign_in_button);
        TextView signUpNow = (TextView) dialogView.findViewById(R.id.sign_up_now);
        TextView passwordForgotten = (TextView) dialogView.findViewById(R.id.password_forgotten);
        final ProgressBar loadingProgress = (ProgressBar) dialogView.findViewById(R.id.loading);
        // Filled by the phone-code callback below and used as the spinner's adapter data; it stays
        // empty if that request fails.
        final ArrayList<String> countryPhoneCodeList = new ArrayList<>();
        final Dialog dialog = new Dialog(ProductDetailsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Touches outside do not close the dialog. Back still can, until LoginClickListener makes
        // the dialog non-cancelable for the login request.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        /*setting the title of dialog*/
        dialogTitle.setText(title);
        dialogMessage.setText(message);
        /*creating animation*/
        final Animation formShrinkAnimation = AnimationUtils.loadAnimation(ProductDetailsActivity.this, R.anim.reduce_form);
        // The two animations double as a lock. When the shrink ends every input is disabled and
        // the spinner shown; when the expand ends they are enabled again and the spinner hidden.
        // LoginClickListener starts the shrink before its request, and LoginResponseCallback
        // starts the expand on replies that need user input.
        final Animation formExpandAnimation = AnimationUtils.loadAnimation(ProductDetailsActivity.this, R.anim.expand_form);
        /*checking sign in usage*/
        formShrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                email.setEnabled(false);
                password.setEnabled(false);
                signInButton.setEnabled(false);
                signUpNow.setEnabled(false);
                passwordForgotten.setEnabled(false);
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        /*checking form expand animation*/
        formExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                email.setEnabled(true);
                password.setEnabled(true);
                signInButton.setEnabled(true);
                signUpNow.setEnabled(true);
                passwordForgotten.setEnabled(true);
                // INVISIBLE, not GONE, so the spinner keeps its space after the expand ends.
                loadingProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        /*managing sign in button click*/
        signInButton.setOnClickListener(new LoginClickListener(this, email, password, countryPhoneCode, signInForm,
                formShrinkAnimation, dialog, formExpandAnimation, afterLoginAction));
                /*managing the change of phone code*/
        countryPhoneCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Recolours the shown selection white; child 0 of the spinner is the view displaying
            // the selected item.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An all-digit login is taken as a phone number: the code spinner appears and
                // LoginClickListener prefixes the chosen code. Any other character, or an empty
                // field, hides the spinner and the login is sent unchanged.
                if (s.toString().matches("[0-9]+")) {
                    countryPhoneCode.setVisibility(View.VISIBLE);
                } else {
                    countryPhoneCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        /*managing new user click*/
        signUpNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sign-in dialog closes before the account-type choice opens.
                dialog.dismiss();
                showNewAccountLoginTypeDialog();
            }
        });
        /*managing the case when user simply forgot password*/
        passwordForgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View forgotPassword) {
                // The sign-in dialog stays open underneath the verification dialog.
                showAccountVerificationDialog();
            }
        });
        /*hiding the form and displaying the loading spinner*/
        signInForm.setVisibility(View.INVISIBLE);
        // INVISIBLE keeps the form's space in the dialog while the spinner shows and the codes
        // load.
        loadingProgress.setVisibility(View.VISIBLE);
        /*start loading*/
        beginRequest();
        /*on fait appel au serveur pour les code telephones*/
        NetworkRequests.getJson(120000, appPreferences.getString(getString(R.string.access_phone_code_), ""), new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statuseCode, Header[] headers,
                                                              String res, Throwable t) {
                        /*a problem occured*/
                        Toast.makeText(ProductDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        // On failure the form is shown without codes. An all-digit login then has
                        // no selected code, and LoginClickListener sends an empty login.
                        timeoutThread.interrupt();
                        loading = false;
                        responseReceived = true;
                        if (isFinishing()) return;
                        /*show sign in form and hide spinner*/
                        signInForm.setVisibility(View.VISIBLE);
                        loadingProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int statuseCode, Header[] headers, Throwable t, JSONObject res) {
                        onFailure(statuseCode, headers, (String) null, t);
                    }

                    @Override
                    public void onFailure(int statuseCode, Header[] headers, Throwable t, JSONArray res) {
                        onFailure(statuseCode, headers, (String) null, t);
                    }

                    @Override
                    public void onSuccess(int statuseCode,
                                                              Header[] headers, JSONArray jsonArray) {
                        /*checking for tha activity is active*/
                        if (timedOut) return;
                        // The thread is stopped and the flags reset before the finishing check, so
                        // a closing activity is not left marked as loading.
                        timeoutThread.interrupt();
                        loading = false;
                        responseReceived = true;
                        /*checking if the activity is destroyed*/
                        if (isFinishing()) return;
                        try {
                            /*reading the phone codes*/
                            for (int i = 0; i < jsonArray.length(); i++){
                                // Each element must carry phone_code. A missing key lands in the
                                // empty catch, leaving the form hidden and the spinner showing.
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    /*getting code phone*/
                                    String phoneCode = jsonObject.getString("phone_code");
                                    countryPhoneCodeList.add(phoneCode);
                            }
                                /*filling the spinner with phone codes*/
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ProductDetailsActivity.this,
                                        android.R.layout.simple_spinner_item, countryPhoneCodeList);
                                // simple_spinner_item draws the chosen code, and
                                // simple_spinner_dropdown_item draws the rows of the open list.
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                countryPhoneCode.setAdapter(dataAdapter);
                                /*show sign with animation*/
                                signInForm.setVisibility(View.VISIBLE);
                                // The expand animation's end listener enables the inputs. It also
                                // sets the spinner INVISIBLE after this GONE, so that state is the
                                // one left in place.
                                signInForm.startAnimation(formExpandAnimation);
                                /*hide spinner*/
                                loadingProgress.setVisibility(View.GONE);
                        } catch (JSONException e) {

                        }
                    }
                });
    }

    /**
     * Offers phone or email sign-up. Each choice opens SignActivity with login_type set and leaves
     * this dialog open.
     */
    public void showNewAccountLoginTypeDialog(){
        //inflate the custom alert dialog xml
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_account_login_type, null);
        //init dialog widgets
        TextView phone = (TextView) dialogView.findViewById(R.id.phone);
        TextView email = (TextView) dialogView.findViewById(R.id.email);
        //initialize the dialog
        final Dialog dialog = new Dialog(ProductDetailsActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        /*managing phone click*/
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*creating login intent*/
                Intent intent = new Intent(ProductDetailsActivity.this, SignActivity.class);
                intent.putExtra("login_type", "telephone");
                startActivity(intent);
            }
        });
        /*managing email click*/
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*creating login intent*/
                Intent intent = new Intent(ProductDetailsActivity.this, SignActivity.class);
                intent.putExtra("login_type", "email");
                startActivity(intent);
            }
        });
    }

    /**
     * Offers phone or email validation for a forgotten password. Both open a validation screen
     * with activityRequestCode, and the dialog stays open behind it.
     */
    public void showAccountVerificationDialog(){
        //inflate the custom alert dialog xml
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_account_verification, null);
        //init dialog ui widget
        TextView phone = (TextView) dialogView.findViewById(R.id.phone);
        TextView email = (TextView) dialogView.findViewById(R.id.email);
        // The field is reassigned on each call, so it refers to the most recent verification
        // dialog.
        shareDialog = new Dialog(ProductDetailsActivity.this, R.style.MaterialDialogSheet);
        shareDialog.setContentView(dialogView);
        shareDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        shareDialog.setCanceledOnTouchOutside(false);
        // Cancelling runs an empty listener, so back only closes the dialog.
        shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        shareDialog.show();

        /*managing phone click*/
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhoneValidation();
            }
        });
        /*managing email click*/
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmailValidation();
            }
        });
    }

    public void openPhoneValidation(){
        Intent intentToVerification = new Intent(ProductDetailsActivity.this, PhoneValidationActivity.class);
        intentToVerification.putExtra("type", "telephone");
        startActivityForResult(intentToVerification, activityRequestCode);
    }

    public void openEmailValidation(){
        Intent intentToVerification = new Intent(ProductDetailsActivity.this, EmailValidationActivity.class);
        intentToVerification.putExtra("type", "email");
        startActivityForResult(intentToVerification, activityRequestCode);
    }

    /**
     * The thread polls responseReceived in 20 ms steps for timeoutMillis / 20 iterations: 120000 /
     * 20 = 6000 steps, about two minutes. Once a reply is marked, the remaining iterations skip
     * the sleep and the loop finishes quickly. An interrupt only cuts the current sleep short.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                /*number of 20 ms steps in the timeout*/
                int limit = timeoutMillis / 20;
                for (int i = 0; i < limit; i++) {
                    if (!responseReceived) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException in) {
                        }
                    }
                }
                // Checked once more after the loop, so a reply marked during the last sleep still
                // prevents the timeout. An empty message is enough because the handler ignores its
                // content.
                if (!responseReceived){
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Fetches the products for this shop, user and country, and adds one tappable item per product
     * to the horizontal strip. Tapping an item opens that product through openProductDetails.
     * onStart calls this once.
     */
    public void loadOtherProducts(){
        /*creating a list for the products*/
        final List<Product> products = new ArrayList<>();
        /*creating request parameters*/
        RequestParams requestParams = new RequestParams();
        // user_id and user_country_id are 0 when no account is stored.
        int user_id = userPreferences.getInt("user_id", 0);
        requestParams.put("user_id", user_id);
        requestParams.put("country", userPreferences.getInt("user_country_id", 0));
        requestParams.put("id", onlineShopId);
        requestParams.put("locale", locale);
        /*start loading*/
        beginRequest();
		/*executing the connection request*/
      					NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.load_other_product_), "")
                , requestParams, new JsonHttpResponseHandler() {
                    // A failure shows a toast and leaves the strip's progress bar in place.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                                             String res, Throwable t) {
                        /*a problem occured*/
                        Toast.makeText(ProductDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                                             Header[] headers, JSONArray jsonArray) {
                        /*checking for tha activity is active*/
                        if (timedOut) return;
                        timeoutThread.interrupt();
                        loading = false;
                        responseReceived = true;
                        /*checking if the activty is destroyed*/
                        if (isFinishing()) return;
                        try {
                            // Every element must carry all the keys read below. A JSONException
                            // ends the loop in the empty catch, keeping the items already added
                            // and the progress bar visible.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // getting product information
                                int id = jsonObject.getInt("id");
                                int articleAdderId = jsonObject.getInt("id_of_online_shop_adder");
                                String onlineShopName = jsonObject.getString("online_shop_name");
                                String onlineShopImage = jsonObject.getString("online_shop_image");
                                String oldPrice = jsonObject.getString("old_price");
                                String newPrice = jsonObject.getString("new_price");
                                String currency = jsonObject.getString("currency");
                                String name = jsonObject.getString("name");
                                String description = jsonObject.getString("description");
                                String image = jsonObject.getString("image");
                                String telephone = jsonObject.getString("telephone");
                                String email = jsonObject.getString("email");
                                String website = jsonObject.getString("web_site");
                                int authorId = jsonObject.getInt("author_id");
                                String authorName = jsonObject.getString("author_name");
                                String authorPhoto = jsonObject.getString("author_photo");
                                String alreadySeen = jsonObject.getString("already_seen");
                                // creating product object
                                final Product product = new Product(id, articleAdderId, onlineShopName, onlineShopImage, name, description, image,
                                        oldPrice, newPrice, currency, telephone, email, website, authorId,
                                        authorName, authorPhoto, alreadySeen);
                                // products collects the parsed items, while the item view is built
                                // from the same values.
                                products.add(product);
                                // Each product gets its own inflated item view with an image, an
                                // image-count badge, a name and prices.
                                View productItemView = getLayoutInflater().inflate(R.layout.horiz_viewlist_product_item, null);
                                ImageView productImage = (ImageView) productItemView.findViewById(R.id.product_image);
                                TextView imageNumber = (TextView) productItemView.findViewById(R.id.image_number);
                                TextView productName = (TextView) productItemView.findViewById(R.id.product_name);
                                TextView oldPriceField = (TextView) productItemView.findViewById(R.id.product_old_price);
                                TextView newPriceField = (TextView) productItemView.findViewById(R.id.product_new_price);
                                /*build new price text*/
                                String oldPriceText = product.getOldPrice();
                                String newPriceText = product.getNewPrice() + " " + product.getCurrency();
                                SpannableString newPriceSpannable = new SpannableString(newPriceText);
                                // The same rule as for the main price: the first '(' through the
                                // first ')' after it is greyed.
                                if (newPriceText.indexOf("(") >= 0 && newPriceText.indexOf(")") > newPriceText.indexOf("(")) {
                                    newPriceSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ProductDetailsActivity.this, R.color.colorGris2)),
                                            newPriceText.indexOf("("), newPriceText.indexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                /*checking the old price*/
                                if (!oldPriceText.toString().equals("")) {
                                    oldPriceField.setVisibility(View.VISIBLE);
                                    oldPriceField.setText(oldPriceText, TextView.BufferType.SPANNABLE);
                                    Spannable spannable = (Spannable) oldPriceField.getText();
                                    spannable.setSpan(new StrikethroughSpan(), 0, oldPriceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ProductDetailsActivity.this, R.color.colorGris2)),
                                            0, oldPriceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    // Each item view is freshly inflated, so the old-price field
                                    // is hidden explicitly when the old price is empty.
                                    oldPriceField.setVisibility(View.GONE);
                                }
                                // The image starts as the grey colour resource until a loader
                                // replaces it, and a blank name is replaced by the description in
                                // the item's title.
                                newPriceField.setText(newPriceSpannable);
                                /*set default pdt image */
                                productImage.setImageResource(R.color.colorGris);
                                /*set pdt name or pdt description*/
                                if (name.trim().equals("")) {
                                    /*set product description*/
                                    productName.setText(description);
                                } else {
                                    /*set product name*/
                                    productName.setText(name);
                                }
                                /*checking if the image contains the slash */
                                if (product.getImage().contains("/")) {
                                    /*splitting the image*/
                                    String[] productImages = product.getImage().split("/");
                                    // With several images the badge shows their count and the
                                    // first image is loaded: "a/b/c" shows 3 and loads a.jpg.
                                    // Without a '/' the badge is hidden and the single name is
                                    // loaded.
                                    int imageCount = productImages.length;
                                    imageNumber.setVisibility(View.VISIBLE);
                                    imageNumber.setText(imageCount + "");
                                    /*load first image*/
                                    if (!getFileStreamPath(productImages[0] + ".jpg").exists()) {
                                        File imageFile = new File(AppConfig.DOWNLOAD_DIR_PATH, productImages[0] + ".jpg");
                                        if (!imageFile.exists()) {
                                    /*loading from the server*/
                                            imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_product_), "") + productImages[0] + ".jpg", productImage);
                                        } else {
                                    /*load image with file*/
                                            imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + productImages[0] + ".jpg", productImage);
                                        }
                                    } else {
                                        /*load image with file*/
                                        imageLoader.loadImage("file://" + getFileStreamPath(productImages[0] + ".jpg").getPath(), productImage);
                                    }
                                } else {
                                    imageNumber.setVisibility(View.GONE);
                                    /*load the self image*/
                                    if (!getFileStreamPath(product.getImage() + ".jpg").exists()) {
                                        File imageFile = new File(AppConfig.DOWNLOAD_DIR_PATH, product.getImage() + ".jpg");
                                        if (!imageFile.exists()) {
                                    /*loading from the server*/
                                            imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_product_), "") + product.getImage() + ".jpg",
                                                    productImage);
                                        } else {
                                    /*load with file*/
                                            imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + product.getImage() + ".jpg", productImage);
                                        }
                                    } else {
                                        imageLoader.loadImage("file://" + getFileStreamPath(product.getImage() + ".jpg").getPath(), productImage);
                                    }
                                }
                                // The listener captures this iteration's values, so each item
                                // opens its own product.
                                productItemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openProductDetails(id, articleAdderId, onlineShopName, onlineShopImage, name, description, image, oldPrice,
                                                newPrice, currency, telephone, email, website, authorId,
                                                authorName, authorPhoto);
                                    }
                                });
                                // Items are appended in reply order. Since onStart calls this only
                                // once, the strip is filled once per instance.
                                othersProducts.addView(productItemView);
                            }
                            /*hide progress*/
                            otherProductLoading.setVisibility(View.GONE);
                        } catch (JSONException e) {
                        }
                    }
                });
    }

    @Override
    public void onDestroy(){
        /*checking if we are loading*/
        if (loading) {
            // Stopping the thread and marking the reply as received lets its loop finish without
            // posting a timeout to a destroyed activity.
            timeoutThread.interrupt();
            loading = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// For permissionRequestCode the pending action decides what follows. "password_forgotten"
		// opens phone validation and "sign_up" opens phone sign-up in SignActivity; any other
		// value does nothing.
		switch (requestCode) {
			case permissionRequestCode: {
				/*checking action*/
                if (pendingAction.equals("password_forgotten")){
                    /*giving the user the possibility to change his password*/
                    openPhoneValidation();
                } else {
                    if (pendingAction.equals("sign_up")){
                         /*creating login intent*/
                        Intent intent = new Intent(ProductDetailsActivity.this, SignActivity.class);
                        intent.putExtra("login_type", "telephone");
                        startActivity(intent);
                    }
                }
			}
		}
	}
}
