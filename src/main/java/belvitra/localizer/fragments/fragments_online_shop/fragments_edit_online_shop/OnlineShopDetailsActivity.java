/*
 * Shows one online shop fetched from the server by the id extra, then its product list, and lets
 * the shop's author, or the user whose stored id is 1, edit, re-image, extend or delete it through
 * child screens that report back in onActivityResult. Each network call is paired with
 * beginRequest, which starts a watchdog thread that shares the volatile flags loading,
 * responseReceived and cancelled with the response handlers. A handler interrupts the watchdog and
 * marks the response as received; if the watchdog runs out first, timeoutHandler sets cancelled so
 * a late reply is ignored, and the timeout dialog appears. Shop details load first, and only their
 * success starts loadProducts. Results handed back to the caller carry an "extra" string naming
 * what changed.
 */
package belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.adapters.ProductListAdapter;
import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.AddAdvertisingSpotActivity;
import belvitra.localizer.activities.EmailValidationActivity;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.PhoneValidationActivity;
import belvitra.localizer.activities.ProductDetails;
import belvitra.localizer.activities.SignActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_online_shop.CropIconActivity;
import belvitra.localizer.fragments.fragments_online_shop.OnlineShopCommentsActivity;

import models.Product;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The online shop screen that OnlineShopDetails, SignInCallback and the notifications open (extras
 * "id", "position", "message_for_user", "suggestion_for_user"). Written from those callers and from
 * its twins ProductDetailsActivity and the other details screens: it shows the shop read from
 * access_online_shop_info_ and its products, gives the owner the edit screens of a shop, asks for a
 * login through SignInClickListener, and answers OnlineShopDetails with "online_shop_content_edited",
 * "online_shop_deleted" or "new_online_shop_advertisment_spot_added".
 */
public class OnlineShopDetailsActivity extends AppCompatActivity {

    /**
     * Two preference files: app_informations holds the locale and the server URLs, looked up by
     * string resource keys, while user_informations holds the signed-in user's login, id and
     * country.
     */
    SharedPreferences appPreferences, userPreferences;
    String locale = "";
    NetworkChecker connectionChecker;
    /**
     * The watchdog thread of the current request, replaced by each beginRequest call that finds
     * loading false.
     */
    Thread loadingThread;
    /**
     * Both the watchdog thread and the main thread read and write these, hence volatile. loading
     * is true while a watchdog is counting, responseReceived ends its wait, and cancelled is set
     * on timeout so handlers drop a reply that arrives afterwards.
     */
    volatile boolean loading = false, responseReceived = false, cancelled = false;
    /**
     * Holds the stored user_id, or 0 when none is stored. It is sent as user_id on each request
     * and compared with the shop's author_id to decide ownership.
     */
    int userRole;

    private ImageUtils imageLoader;
    /**
     * shopId comes from the intent's id extra and is 0 if absent. authorId and idOfPlaceAdder are
     * filled from the shop reply and passed on to the comments, messaging and countries screens.
     */
    private int shopId, idOfPlaceAdder, authorId;
    private String messageForUser = "", suggestionForUser = "";
    /**
     * Shop fields as last received from the server or from the edit screen; multi-value fields
     * keep the server's separators until showShop formats them.
     */
    private String name = "", type = "", description = "", mainMedia = "", telephone = "", email = "", webSite = "", countries = "";
    private String authorName = "", authorPhoto = "";
    /**
     * Backing list of the product adapter, cleared and refilled on every successful product load,
     * so touch positions index into the current rows.
     */
    private final List<Product> products = new ArrayList<>();
    private ProductListAdapter productAdapter;
    private ImageView shopImage;
    private TextView nameText, typeText, countriesText, descriptionText, telephoneText, emailText, webSiteText, emptyProductsText, commentButton;
    private ImageButton editButton;
    private ProgressBar loadingBar;
    private RecyclerView productRecycler;
    /**
     * Watchdog wait in milliseconds, also used as the request timeout for most calls; 120000 gives
     * 120000 / 20 = 6000 sleeps of 20 ms.
     */
    private int timeoutMillis = 120000;
    /**
     * UUID-based file name of the last uploaded shop image, kept so the success handler can make
     * it the new mainMedia.
     */
    private String iconName = "";

    /**
     * Built while the activity is constructed, so it handles messages on the main thread, where
     * dialogs may be shown. The watchdog sends it an empty message on timeout.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Setting cancelled makes any response handler that runs later return at once, and
            // clearing loading lets the next beginRequest start a fresh watchdog.
            cancelled = true;
            loading = false;
            showTimeoutDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.OnlineShopTheme);
        super.onCreate(savedInstanceState);
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");
        Configuration configuration = new Configuration();
        // Only "en" and "fr" override the resources' locale; any other stored value, including
        // empty, leaves the device configuration as it is.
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
        setContentView(R.layout.activity_online_shop_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        shopImage = (ImageView) findViewById(R.id.shop_photo);
        nameText = (TextView) findViewById(R.id.shop_name);
        typeText = (TextView) findViewById(R.id.type_online_shop);
        countriesText = (TextView) findViewById(R.id.countries);
        descriptionText = (TextView) findViewById(R.id.description);
        telephoneText = (TextView) findViewById(R.id.telephone);
        emailText = (TextView) findViewById(R.id.email);
        webSiteText = (TextView) findViewById(R.id.web_site);
        commentButton = (TextView) findViewById(R.id.comment);
        editButton = (ImageButton) findViewById(R.id.edit_online_shop);
        emptyProductsText = (TextView) findViewById(R.id.empty_products_list);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        productRecycler = (RecyclerView) findViewById(R.id.product_recycler_view);
        productRecycler.setLayoutManager(new LinearLayoutManager(this));

        imageLoader = new ImageUtils(this);
        connectionChecker = new NetworkChecker(this);
        userRole = userPreferences.getInt("user_id", 0);

        Intent intent = getIntent();
        shopId = intent.getIntExtra("id", 0);
        // These texts are not shown here; they appear as dialogs once the shop reply has arrived.
        messageForUser = intent.getStringExtra("message_for_user");
        suggestionForUser = intent.getStringExtra("suggestion_for_user");

        // Hidden until the shop reply shows that the current user is the author or has stored id
        // 1.
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog();
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three cases: with no stored login, the login dialog asks the user to sign in
                // first; the author goes straight to the public comments; any other signed-in user
                // chooses between public comments and a private message to the author.
                if (userPreferences.getString("user_login", "").equals("")) {
                    showLoginRequestDialog(getString(R.string.comment), getString(R.string.login_request_for_comment));
                } else if (authorId == userRole) {
                    openComments();
                } else {
                    showCommentChoiceDialog();
                }
            }
        });

        loadShopInfo();
    }

    /**
     * Carries the values filled by loadShopInfo; before that reply arrives they are still the
     * empty defaults and authorId is 0.
     */
    public void openComments() {
        Intent intent = new Intent(OnlineShopDetailsActivity.this, OnlineShopCommentsActivity.class);
        intent.putExtra("author_id", authorId);
        intent.putExtra("id", shopId);
        intent.putExtra("name", name);
        intent.putExtra("type", type);
        intent.putExtra("main_media", mainMedia);
        startActivity(intent);
    }

    /** A public comment, or a private discussion with the shop's author, as the other details screens offer. */
    public void showCommentChoiceDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialogView.findViewById(R.id.public_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                openComments();
            }
        });
        dialogView.findViewById(R.id.private_discussion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Opens the messaging screen with the author as contact; the author's name goes in
                // the contact_avatar extra.
                Intent intent = new Intent(OnlineShopDetailsActivity.this, MessagesActivity.class);
                intent.putExtra("contact_id", authorId);
                intent.putExtra("contact_photo", authorPhoto);
                intent.putExtra("contact_avatar", authorName);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends id, user_id and locale to the URL stored under access_online_shop_info_.
     */
    public void loadShopInfo() {
        RequestParams params = new RequestParams();
        params.put("id", shopId);
        params.put("user_id", userRole);
        params.put("locale", locale);
        loadingBar.setVisibility(View.VISIBLE);
        if (connectionChecker.isConnected()) {
            // beginRequest runs before the request so that the watchdog is counting, and its flags
            // are reset, before any callback can fire.
            beginRequest();
            NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.access_online_shop_info_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The toast and hiding the bar happen even after a timeout; only the flag
                    // bookkeeping is skipped when cancelled is set.
                    Toast.makeText(OnlineShopDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    loadingBar.setVisibility(View.GONE);
                    if (cancelled) return;
                    loadingThread.interrupt();
                    loading = false;
                    responseReceived = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure that carries a JSON body takes the same path as a plain failure.
                    onFailure(statusCode, headers, (String) null, throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // Order matters: a reply that arrived after the timeout is dropped, the
                    // watchdog is stopped, and then loading is cleared so loadProducts can start
                    // its own watchdog below.
                    if (cancelled) return;
                    loadingThread.interrupt();
                    loading = false;
                    responseReceived = true;
                    // If the activity is already finishing, the view updates are skipped.
                    if (isFinishing()) return;
                    try {
                        // The shop is the first element of the reply array. A missing key throws
                        // JSONException and lands in the catch, leaving the fields read so far in
                        // place.
                        JSONObject shop = response.getJSONObject(0);
                        name = shop.getString("name");
                        type = shop.getString("type");
                        description = shop.getString("description");
                        mainMedia = shop.getString("main_media");
                        telephone = shop.getString("telephone");
                        email = shop.getString("email");
                        webSite = shop.getString("web_site");
                        countries = shop.getString("country");
                        authorId = shop.getInt("author_id");
                        authorName = shop.getString("author_name");
                        authorPhoto = shop.getString("author_photo");
                        idOfPlaceAdder = shop.getInt("id_of_place_adder");
                        showShop();
                        loadingBar.setVisibility(View.GONE);
                        // The edit button appears for the shop's author and also for the user
                        // whose stored id is 1.
                        if (authorId == userRole || userRole == 1) {
                            editButton.setVisibility(View.VISIBLE);
                        }
                        // A non-blank message is shown under the online_shop_deleted title.
                        if (!messageForUser.trim().equals("")) {
                            showMessageDialog(getString(R.string.online_shop_deleted), messageForUser);
                        }
                        // The suggestion holds a title and a body separated by "##", so
                        // "Title##Body" shows a dialog titled "Title" with the text "Body".
                        if (!suggestionForUser.trim().equals("")) {
                            showMessageDialog(suggestionForUser.split("##")[0], suggestionForUser.split("##")[1]);
                        }
                        // Products load only after the shop succeeded and after loading was
                        // cleared above, so beginRequest inside loadProducts starts a new
                        // watchdog.
                        loadProducts();
                    } catch (JSONException e) {
                        loadingBar.setVisibility(View.GONE);
                        Toast.makeText(OnlineShopDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showTimeoutDialog();
        }
    }

    /**
     * Formats the stored fields for display: countries joined by "#-/-#" become a comma list and
     * ";"-separated contacts are spaced apart, so "a#-/-#b" shows as "a, b" and "1;2" as "1  2".
     */
    private void showShop() {
        nameText.setText(name);
        typeText.setText(type);
        countriesText.setText(countries.replace("#-/-#", ", "));
        descriptionText.setText(description);
        telephoneText.setText(telephone.replace(";", "  "));
        emailText.setText(email.replace(";", "  "));
        webSiteText.setText(webSite.replace(";", "  "));
        // The image named mainMedia + ".jpg" is looked up first in the app's private files, where
        // an upload stores it, and then in AppConfig.DOWNLOAD_DIR_PATH. Only if both miss is it
        // fetched from the server prefix kept under get_image_online_shop_.
        if (getFileStreamPath(mainMedia + ".jpg").exists()) {
            imageLoader.loadImage("file://" + getFileStreamPath(mainMedia + ".jpg").getPath(), shopImage);
        } else if (new File(AppConfig.DOWNLOAD_DIR_PATH, mainMedia + ".jpg").exists()) {
            imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg", shopImage);
        } else {
            imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_online_shop_), "") + mainMedia + ".jpg", shopImage);
        }
    }

    /**
     * Requests the shop's products from the URL under load_other_product_, sending the user's
     * stored country (0 if none) and the locale.
     */
    public void loadProducts() {
        RequestParams params = new RequestParams();
        params.put("user_id", userRole);
        params.put("country", userPreferences.getInt("user_country_id", 0));
        params.put("id", shopId);
        params.put("locale", locale);
        beginRequest();
        NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.load_other_product_), ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(OnlineShopDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                // As in loadShopInfo, the toast shows even after a timeout, but the watchdog flags
                // are then left to the timeout path.
                if (cancelled) return;
                loadingThread.interrupt();
                loading = false;
                responseReceived = true;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (cancelled) return;
                loadingThread.interrupt();
                loading = false;
                responseReceived = true;
                if (isFinishing()) return;
                // The list is cleared before parsing so a reload replaces the products rather than
                // appending. A JSONException stops the loop and keeps the products parsed up to
                // that point.
                products.clear();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject p = response.getJSONObject(i);
                        products.add(new Product(p.getInt("id"), p.getInt("id_of_online_shop_adder"), p.getString("online_shop_name"),
                                p.getString("online_shop_image"), p.getString("name"), p.getString("description"), p.getString("image"),
                                p.getString("old_price"), p.getString("new_price"), p.getString("currency"), p.getString("telephone"),
                                p.getString("email"), p.getString("web_site"), p.getInt("author_id"), p.getString("author_name"),
                                p.getString("author_photo"), p.getString("already_seen")));
                    }
                } catch (JSONException e) {
                }
                // The empty-list text shows whenever nothing was parsed, including after a parse
                // failure on the first item.
                emptyProductsText.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
                // A new adapter is built on each load; the boolean lets it offer product editing
                // to the author or user id 1, matching the rule for the edit button.
                productAdapter = new ProductListAdapter(OnlineShopDetailsActivity.this, products, authorId == userRole || userRole == 1, new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Only the finger-up event acts, and every event is consumed by returning
                        // true, so one tap opens one screen.
                        if (event.getAction() != MotionEvent.ACTION_UP) return true;
                        // The adapter stores each row's position as its content description, and
                        // that number indexes products, so the list must match the bound rows when
                        // a row is tapped.
                        int position = Integer.parseInt(view.getContentDescription().toString());
                        // A touch on the row's menu view opens the owner menu; any other view of
                        // the row opens the product details.
                        if (view.getId() == R.id.menu_product) {
                            showProductMenu(products.get(position));
                        } else {
                            openProductDetails(products.get(position));
                        }
                        return true;
                    }
                });
                productRecycler.setAdapter(productAdapter);
            }
        });
    }

    /**
     * Opens ProductDetails with request code 0 and every product field as an extra;
     * onActivityResult takes no action for code 0.
     */
    public void openProductDetails(Product product) {
        Intent intent = new Intent(this, ProductDetails.class);
        intent.putExtra("id", product.getId());
        intent.putExtra("online_shop_id", product.getOnlineShopId());
        intent.putExtra("online_shop_name", product.getOnlineShopName());
        intent.putExtra("online_shop_image", product.getOnlineShopImage());
        intent.putExtra("product_name", product.getName());
        intent.putExtra("product_description", product.getDescription());
        intent.putExtra("product_image", product.getImage());
        intent.putExtra("old_price", product.getOldPrice());
        intent.putExtra("new_price", product.getNewPrice());
        intent.putExtra("currency", product.getCurrency());
        intent.putExtra("telephone", product.getTelephone());
        intent.putExtra("email", product.getEmail());
        intent.putExtra("web_site", product.getWebSite());
        intent.putExtra("author_id", product.getAuthorId());
        intent.putExtra("author_name", product.getAuthorName());
        intent.putExtra("author_photo", product.getAuthorPhoto());
        startActivityForResult(intent, 0);
    }

    /**
     * Owner menu for one product: editing uses request code 3 and adding images uses code 4, and
     * an OK result from either reloads the products.
     */
    public void showProductMenu(final Product product) {
        View dialogView = getLayoutInflater().inflate(R.layout.online_shop_product_menu_dialog, null);
        TextView editProduct = (TextView) dialogView.findViewById(R.id.edit_product);
        TextView addMoreImage = (TextView) dialogView.findViewById(R.id.add_more_image);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        editProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(OnlineShopDetailsActivity.this, EditProductActivity.class);
                intent.putExtra("id", product.getId());
                startActivityForResult(intent, 3);
            }
        });
        addMoreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(OnlineShopDetailsActivity.this, AddMoreProductImageActivity.class);
                intent.putExtra("id", product.getId());
                startActivityForResult(intent, 4);
            }
        });
    }

    /**
     * Owner menu for the shop. Each entry starts a child screen under its own request code, which
     * onActivityResult dispatches: 1 edits the fields, 6 picks a new main image, 2 adds a product,
     * 5 manages countries and 8 picks media for an advertising spot. Delete opens a confirmation
     * instead.
     */
    public void showEditDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.online_shop_edit_dialog, null);
        TextView edit = (TextView) dialogView.findViewById(R.id.edit);
        TextView editMainImage = (TextView) dialogView.findViewById(R.id.edit_main_image);
        TextView addProduct = (TextView) dialogView.findViewById(R.id.add_product);
        TextView manageCountries = (TextView) dialogView.findViewById(R.id.manage_countries);
        TextView addAdvertisingSpot = (TextView) dialogView.findViewById(R.id.add_advertising_spot);
        TextView delete = (TextView) dialogView.findViewById(R.id.delete);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The current values go to the editor, which returns the edited ones under the
                // same keys for request code 1.
                Intent intent = new Intent(OnlineShopDetailsActivity.this, EditOnlineShopActivity.class);
                intent.putExtra("id", shopId);
                intent.putExtra("type", type);
                intent.putExtra("name", name);
                intent.putExtra("description", description);
                intent.putExtra("telephone", telephone);
                intent.putExtra("email", email);
                intent.putExtra("web_site", webSite);
                startActivityForResult(intent, 1);
            }
        });
        editMainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(OnlineShopDetailsActivity.this, GalleryActivity.class);
                intent.putExtra("extra", "online_shop_image");
                startActivityForResult(intent, 6);
            }
        });
        addProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(OnlineShopDetailsActivity.this, AddProductActivity.class);
                intent.putExtra("id", shopId);
                startActivityForResult(intent, 2);
            }
        });
        manageCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(OnlineShopDetailsActivity.this, ManageOnlineShopCountriesActivity.class);
                intent.putExtra("id", shopId);
                intent.putExtra("id_of_place_adder", idOfPlaceAdder);
                startActivityForResult(intent, 5);
            }
        });
        addAdvertisingSpot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Both static AppConfig values are zeroed before the gallery is opened for spot
                // media.
                AppConfig.pendingCount = 0;
                AppConfig.lastSyncTime = 0L;
                Intent intent = new Intent(OnlineShopDetailsActivity.this, GalleryActivity.class);
                intent.putExtra("extra", "spot_item");
                startActivityForResult(intent, 8);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showDeleteDialog();
            }
        });
    }

    /**
     * Confirms deletion, then sends id and user_id to the URL under delete_online_shop_.
     */
    public void showDeleteDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.user_delete_online_shop_dialog, null);
        final TextView positiveButton = (TextView) dialogView.findViewById(R.id.positive_button);
        final TextView negativeButton = (TextView) dialogView.findViewById(R.id.negative_button);
        final ProgressBar deleting = (ProgressBar) dialogView.findViewById(R.id.loading);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestParams params = new RequestParams();
                params.put("id", shopId);
                params.put("user_id", userRole);
                if (connectionChecker.isConnected()) {
                    // While the request runs, both buttons are disabled and the dialog cannot be
                    // dismissed; the failure handler restores all three.
                    deleting.setVisibility(View.VISIBLE);
                    positiveButton.setEnabled(false);
                    negativeButton.setEnabled(false);
                    dialog.setCancelable(false);
                    beginRequest();
                    NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.delete_online_shop_), ""), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Toast.makeText(OnlineShopDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            dialog.setCancelable(true);
                            deleting.setVisibility(View.GONE);
                            positiveButton.setEnabled(true);
                            negativeButton.setEnabled(true);
                            if (cancelled) return;
                            loadingThread.interrupt();
                            loading = false;
                            responseReceived = true;
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            if (cancelled) return;
                            loadingThread.interrupt();
                            loading = false;
                            responseReceived = true;
                            if (isFinishing()) return;
                            try {
                                // The reply's first object carries "message": "success" deletes
                                // and closes, "failed" shows an error, and any other value leaves
                                // the dialog open with no feedback.
                                String message = response.getJSONObject(0).getString("message");
                                if (message.equals("success")) {
                                    dialog.dismiss();
                                    // Static flags on MapsActivity and ViewListActivityNew are
                                    // raised for those screens to read later.
                                    MapsActivity.reloadOnReturn = true;
                                    MapsActivity.keepCameraForOnlineShop = true;
                                    ViewListActivityNew.gridOnlineShopsReady = true;
                                    Toast.makeText(OnlineShopDetailsActivity.this, getString(R.string.online_shop_deleted), Toast.LENGTH_LONG).show();
                                    // The result's "extra" tells the caller the shop is gone
                                    // before this screen finishes.
                                    Intent intent = new Intent();
                                    intent.putExtra("extra", "online_shop_deleted");
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else if (message.equals("failed")) {
                                    Toast.makeText(OnlineShopDetailsActivity.this, getString(R.string.error_deleting), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                } else {
                    showTimeoutDialog();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Saves AppConfig.cachedBitmap, which is read after the crop screen (request 7) returns, under
     * a fresh UUID name in private files. The file is then uploaded as main_media by a PUT to the
     * URL under edit_online_shop_main_media_.
     */
    public void uploadShopIcon() {
        iconName = UUID.randomUUID().toString();
        ImageUtils.saveBitmapToInternal(this, AppConfig.cachedBitmap, iconName + ".jpg");
        RequestParams params = new RequestParams();
        params.put("id", shopId);
        params.put("user_id", userRole);
        try {
            params.put("main_media", getFileStreamPath(iconName + ".jpg"));
        } catch (FileNotFoundException e) {
        }
        if (connectionChecker.isConnected()) {
            loadingBar.setVisibility(View.VISIBLE);
            beginRequest();
            // The request is allowed 500000 ms, while the watchdog started by beginRequest still
            // counts timeoutMillis.
            NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.edit_online_shop_main_media_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(OnlineShopDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (cancelled) return;
                    loadingThread.interrupt();
                    loading = false;
                    responseReceived = true;
                    if (isFinishing()) return;
                    loadingBar.setVisibility(View.GONE);
                    try {
                        String message = response.getJSONObject(0).getString("message");
                        if (message.equals("success")) {
                            // On success the UUID name becomes mainMedia, so showShop later finds
                            // the image in private files. The cropped bitmap is shown directly,
                            // without reloading.
                            mainMedia = iconName;
                            shopImage.setImageBitmap(AppConfig.cachedBitmap);
                            ViewListActivityNew.gridOnlineShopsReady = true;
                            Toast.makeText(OnlineShopDetailsActivity.this, getString(R.string.main_image_changed), Toast.LENGTH_SHORT).show();
                            // The caller receives the new main image name together with name and
                            // type.
                            setContentEditedResult();
                        } else if (message.equals("failed")) {
                            Toast.makeText(OnlineShopDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        } else {
            showTimeoutDialog();
        }
    }

    /**
     * Sets the RESULT_OK data without finishing. A later call replaces it, so the caller gets the
     * latest main_media, name and type when the screen closes.
     */
    private void setContentEditedResult() {
        Intent intent = new Intent();
        intent.putExtra("extra", "online_shop_content_edited");
        intent.putExtra("main_media", mainMedia);
        intent.putExtra("name", name);
        intent.putExtra("type", type);
        setResult(RESULT_OK, intent);
    }

    /**
     * Informational dialog that only the OK button closes; touches outside it are ignored.
     */
    public void showMessageDialog(String title, String message) {
        View dialogView = getLayoutInflater().inflate(R.layout.message_for_user_dialog, null);
        TextView titleText = (TextView) dialogView.findViewById(R.id.title);
        TextView messageText = (TextView) dialogView.findViewById(R.id.message);
        TextView okButton = (TextView) dialogView.findViewById(R.id.ok_button);
        titleText.setText(title);
        messageText.setText(message);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Login dialog: the form stays hidden while the country phone codes are fetched from
     * access_phone_code_, then the spinner is filled and the form expands in. Signing in itself is
     * handed to SignInClickListener, together with the form, both animations and the dialog.
     */
    public void showLoginRequestDialog(String title, String message) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_login_request, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.title);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.message);
        final LinearLayout signInForm = (LinearLayout) dialogView.findViewById(R.id.sign_in_form);
        final Spinner countryPhoneCode = (Spinner) dialogView.findViewById(R.id.country_code);
        final EditText emailInput = (EditText) dialogView.findViewById(R.id.email);
        final EditText passwordInput = (EditText) dialogView.findViewById(R.id.password);
        final Button signInButton = (Button) dialogView.findViewById(R.id.sign_in_button);
        final TextView signUpNow = (TextView) dialogView.findViewById(R.id.sign_up_now);
        final TextView passwordForgotten = (TextView) dialogView.findViewById(R.id.password_forgotten);
        final ProgressBar loadingProgress = (ProgressBar) dialogView.findViewById(R.id.loading);
        final ArrayList<String> phoneCodes = new ArrayList<>();
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialogTitle.setText(title);
        dialogMessage.setText(message);
        final Animation formShrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.reduce_form);
        final Animation formExpandAnimation = AnimationUtils.loadAnimation(this, R.anim.expand_form);
        // Passed to SignInClickListener. When it ends, the form inputs are locked and the progress
        // bar shows.
        formShrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailInput.setEnabled(false);
                passwordInput.setEnabled(false);
                signInButton.setEnabled(false);
                signUpNow.setEnabled(false);
                passwordForgotten.setEnabled(false);
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // When the expand animation ends, the form inputs are re-enabled and the progress bar is
        // hidden. It starts when the phone codes arrive and is also given to SignInClickListener.
        formExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailInput.setEnabled(true);
                passwordInput.setEnabled(true);
                signInButton.setEnabled(true);
                signUpNow.setEnabled(true);
                passwordForgotten.setEnabled(true);
                loadingProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        signInButton.setOnClickListener(new SignInClickListener(this, emailInput, passwordInput, countryPhoneCode, signInForm,
                formShrinkAnimation, dialog, formExpandAnimation));
        // On each selection the spinner's first child view, which shows the selected code, is
        // recolored white.
        countryPhoneCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An entry made only of digits is taken as a phone number and shows the country
                // code spinner. "0612345678" shows it, while an entry with any letter or symbol,
                // or an empty field, hides it.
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
        signUpNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login dialog closes before the account type choice opens.
                dialog.dismiss();
                showNewAccountLoginTypeDialog();
            }
        });
        passwordForgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike sign-up, this keeps the login dialog open under the verification choice.
                showAccountVerificationDialog();
            }
        });
        // The form stays invisible until the codes load; on failure it is shown again without
        // codes, after an error toast.
        signInForm.setVisibility(View.INVISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        beginRequest();
        NetworkRequests.getJson(timeoutMillis, appPreferences.getString(getString(R.string.access_phone_code_), ""), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(OnlineShopDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                signInForm.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.GONE);
                if (cancelled) return;
                loadingThread.interrupt();
                loading = false;
                responseReceived = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject res) {
                // Both failures that carry a JSON body reuse the plain failure path.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray res) {
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (cancelled) return;
                loadingThread.interrupt();
                loading = false;
                responseReceived = true;
                if (isFinishing()) return;
                try {
                    for (int i = 0; i < response.length(); i++) {
                        // Each element contributes its phone_code string, and the reply's order
                        // becomes the spinner's order.
                        phoneCodes.add(response.getJSONObject(i).getString("phone_code"));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(OnlineShopDetailsActivity.this,
                            android.R.layout.simple_spinner_item, phoneCodes);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countryPhoneCode.setAdapter(adapter);
                    signInForm.setVisibility(View.VISIBLE);
                    signInForm.startAnimation(formExpandAnimation);
                    loadingProgress.setVisibility(View.GONE);
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Offers sign-up by telephone or by email; each choice opens SignActivity with the matching
     * login_type, while this dialog stays open.
     */
    public void showNewAccountLoginTypeDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_account_login_type, null);
        TextView phone = (TextView) dialogView.findViewById(R.id.phone);
        TextView emailType = (TextView) dialogView.findViewById(R.id.email);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OnlineShopDetailsActivity.this, SignActivity.class);
                intent.putExtra("login_type", "telephone");
                startActivity(intent);
            }
        });
        emailType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OnlineShopDetailsActivity.this, SignActivity.class);
                intent.putExtra("login_type", "email");
                startActivity(intent);
            }
        });
    }

    /**
     * Offers account recovery by telephone or by email; each choice opens its own validation
     * screen with a matching type extra.
     */
    public void showAccountVerificationDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_account_verification, null);
        TextView phone = (TextView) dialogView.findViewById(R.id.phone);
        TextView emailType = (TextView) dialogView.findViewById(R.id.email);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OnlineShopDetailsActivity.this, PhoneValidationActivity.class);
                intent.putExtra("type", "telephone");
                startActivity(intent);
            }
        });
        emailType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OnlineShopDetailsActivity.this, EmailValidationActivity.class);
                intent.putExtra("type", "email");
                startActivity(intent);
            }
        });
    }

    /**
     * Writes one int into user_informations. apply saves to disk asynchronously, but the in-memory
     * preferences show the value at once.
     */
    public void saveUserInt(int value, String key) {
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Works like saveUserInt, but for strings.
     */
    public void saveUserString(String value, String key) {
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Used both by the offline checks and by the watchdog timeout. The dialog cannot be cancelled,
     * so only its button closes it.
     */
    public void showTimeoutDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = (TextView) dialogView.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Starts a watchdog only when none is active; while loading is true, a second call does
     * nothing and the running watchdog covers both requests.
     */
    final void beginRequest() {
        if (!loading) {
            loadingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // With 120000 ms the loop runs 6000 times. An interrupt ends only the current
                    // sleep, and once responseReceived is true the remaining iterations pass
                    // without sleeping.
                    int limit = timeoutMillis / 20;
                    for (int i = 0; i < limit; i++) {
                        if (!responseReceived) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // Only a request still unanswered at the end of the loop triggers the timeout
                    // message.
                    if (!responseReceived) {
                        timeoutHandler.sendMessage(new Message());
                    }
                }
            });
            // responseReceived is cleared before the thread starts so it does not read the
            // previous request's true, and cancelled is reset so the new request's handlers act.
            responseReceived = false;
            loadingThread.start();
            loading = true;
            cancelled = false;
        }
    }

    /**
     * Dispatches on the request code; every code except 5 needs RESULT_OK. Codes 6→7 and 8→9 are
     * chained: a gallery pick is passed on to the crop or spot screen, whose own result comes back
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The countries editor (5) sets no result when it finishes: the shop is read again for its new countries.
        if (requestCode == 5) loadShopInfo();
        if (resultCode != RESULT_OK) return;
        if (requestCode == 1) {
            // The editor returns all six fields; showShop redraws them and the result for the
            // caller is updated.
            type = data.getStringExtra("type");
            name = data.getStringExtra("name");
            description = data.getStringExtra("description");
            telephone = data.getStringExtra("telephone");
            email = data.getStringExtra("email");
            webSite = data.getStringExtra("web_site");
            showShop();
            setContentEditedResult();
        } else if (requestCode == 2 || requestCode == 3 || requestCode == 4) {
            // After a product is added, edited or given images, the static list flag is raised and
            // the products are reloaded.
            ViewListActivityNew.isEventsLoaded = true;
            loadProducts();
        } else if (requestCode == 6) {
            Intent intent = new Intent(this, CropIconActivity.class);
            // The gallery's chosen path goes to the crop screen, whose OK result (code 7) triggers
            // the upload.
            intent.putExtra("uri_path", data.getStringExtra("path"));
            startActivityForResult(intent, 7);
        } else if (requestCode == 7) {
            uploadShopIcon();
        } else if (requestCode == 8) {
            Intent intent = new Intent(this, AddAdvertisingSpotActivity.class);
            intent.putExtra("adder", "online_shop");
            intent.putExtra("id_of_online_shop_adder", shopId);
            intent.putExtra("media_type", data.getStringExtra("type"));
            // A single selection returns one path string, and any other selection type returns a
            // list of paths. Both are passed on as media_path, along with the media type and the
            // selection type.
            if (data.getStringExtra("selection_type").equals("unique_selection")) {
                intent.putExtra("media_path", data.getStringExtra("path"));
            } else {
                intent.putExtra("media_path", data.getStringArrayListExtra("path"));
            }
            intent.putExtra("selection_type", data.getStringExtra("selection_type"));
            startActivityForResult(intent, 9);
        } else if (requestCode == 9) {
            // Once a spot has been added, the screen closes with a result that names the new spot.
            Toast.makeText(this, getString(R.string.advertising_added), Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.putExtra("extra", "new_online_shop_advertisment_spot_added");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Stops a running watchdog so it cannot post the timeout dialog after the screen is gone;
        // with responseReceived true, it skips its remaining sleeps and sends nothing.
        if (loading) {
            loadingThread.interrupt();
            loading = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
