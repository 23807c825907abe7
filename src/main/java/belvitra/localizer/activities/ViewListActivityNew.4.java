package belvitra.localizer.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import callbacks.ConnectionListener;
import com.google.android.gms.common.api.GoogleApiClient;
import belvitra.localizer.R;
import java.util.ArrayList;
import java.util.List;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lists content filtered by country. It also hosts the sign-in, account-type,
 * password-recovery, order-confirmation and storage-permission dialogs, and opens the detail
 * screens.
 */
public class ViewListActivityNew extends AppCompatActivity implements GoogleApiClient.DialogListener,
        ConnectionListener,
        GoogleApiClient.DialogDismissListener {

    SharedPreferences appPreferences;
    SharedPreferences userPreferences;
    Thread loadingThread;
    CircleImageView countryFlag;
    TextView countryName;
    NetworkChecker networkChecker;
    private Spinner countrySpinner;
    ImageView emptyStateImage;
    ArrayList<String> spinnerItems;
    TextView advertisingSpotEmptyView;
    TextView eventEmptyView;
    TextView phoneText;
    TextView emailText;
    TextView onlineShopEmptyView;
    TextView emptyStateView;
    TextView conditionText;
    /**
     * Paging offsets and end-of-list flags, one group per content type. loadCountries2 sets every
     * one of them back to zero or false before it reloads, so a new country list starts again from
     * the first page.
     */
    int advertisementStartId = 0;
    int eventPage = 0;
    int elementsStartId = 0;
    int locationPage = 0;
    int opportunityPage = 0;
    int advertsOffset = 0;
    int advertsSize = 0;
    boolean advertisingSpotsEnd = false;
    boolean eventAllLoaded = false;
    boolean eventsDone = false;
    boolean hasMoreOpportunities = false;
    boolean eventsLoaded = false;
    boolean advertsDone = false;
    boolean hasMoreNotifications = false;
    private boolean countriesLoading = false;
    private boolean elementsLoaded = false;
    private boolean messageLoaded = false;
    private boolean eventFilterReady = false;
    private boolean hasCategoryFilter = false;
    private boolean adPlaying = false;
    private boolean locationLoaded = false;
    /**
     * Selects which localized country name is read. For example, "en" reads the field "_en" from
     * each country entry.
     */
    String locale = "";
    /**
     * Each network success callback checks this first and returns at once, so no view or thread is
     * touched after the screen is closed.
     */
    boolean activityClosed = false;
    boolean contentLoading;
    private ArrayList<Integer> countryIds;
    private ArrayList<String> countryNames;
    private ArrayList<String> countryCodes;
    String currentFilter;
    private String countryContentLoadingSetting;
    /**
     * Every success callback clears this flag and sets responseReceived, right after it interrupts
     * loadingThread.
     */
    boolean isRequestInProgress;
    boolean responseReceived;
    private boolean paused;

    // Android permissions request code
    private static final int ANDROID_PERMISSIONS_REQUEST_CODE = 201;

    /**
     * Hides every empty-state and contact view before a new load, so messages from the previous
     * filter do not stay on screen while the next one loads. The country is taken from the trimmed
     * tag of countryFlag, so that tag must be set before this is called; loadCountries2 sets it.
     */
    public void applyLocationFilter(String category, double latitude, double longitude, boolean refreshWholeActivity)
    {
        // Notification counts are refreshed only when online, but the element load below always
        // runs.
        if(networkChecker.isConnected())
            loadNotificationCounts();

        advertisingSpotEmptyView.setVisibility(View.GONE);
        eventEmptyView.setVisibility(View.GONE);
        phoneText.setVisibility(View.GONE);
        emailText.setVisibility(View.GONE);
        onlineShopEmptyView.setVisibility(View.GONE);
        emptyStateView.setVisibility(View.GONE);
        conditionText.setVisibility(View.GONE);

        contentLoading = true;

        // Falls back to 0 when no user id is stored.
        int user_id = userPreferences.getInt("user_id", 0);

        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        params.put("user_id", user_id);
        params.put("country", countryFlag.getTag().toString().trim());
        params.put("country_content_loading_setting", countryContentLoadingSetting);

        loadElements(params, category, latitude, longitude, refreshWholeActivity);
    }

    /**
     * The sign-in form stays hidden until the phone codes arrive, then it expands into view. The
     * reduce animation ends with every input disabled and the spinner shown. The expand animation
     * ends by enabling them again.
     */
    public void showLoginDialog(String message1, String message2, String user_email, Intent intent) {

        final View customView = getLayoutInflater().inflate(R.layout.dialog_login_request, null);

        TextView title = (TextView) customView.findViewById(R.id.title);
        TextView message = (TextView) customView.findViewById(R.id.message);

        final LinearLayout signInForm = (LinearLayout) customView.findViewById(R.id.sign_in_form);
        final Spinner countryCodeSpinner = (Spinner) customView.findViewById(R.id.country_code);
        final EditText emailEditText = (EditText) customView.findViewById(R.id.email);
        final EditText passwordEditText = (EditText) customView.findViewById(R.id.password);
        final Button signInButton = (Button) customView.findViewById(R.id.sign_in_button);
        final TextView signUpNowText = (TextView) customView.findViewById(R.id.sign_up_now);
        final TextView forgottenText = (TextView) customView.findViewById(R.id.password_forgotten);

        final ProgressBar loading = (ProgressBar) customView.findViewById(R.id.loading);

        final ArrayList<String> phoneCodes = new ArrayList<>();

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(customView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Tapping outside does not close the dialog. It closes only through its own links or the
        // sign-in handler, which is given the dialog.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        title.setText(message1);
        message.setText(message2);

        Animation reduceFormAnimation = AnimationUtils.loadAnimation(this, R.anim.reduce_form);
        final Animation expandFormAnimation = AnimationUtils.loadAnimation(this, R.anim.expand_form);

        reduceFormAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The inputs stay disabled until the expand animation finishes.
                emailEditText.setEnabled(false);
                passwordEditText.setEnabled(false);
                signInButton.setEnabled(false);
                signUpNowText.setEnabled(false);
                forgottenText.setEnabled(false);

                loading.setVisibility(View.VISIBLE);
            }
        });
        expandFormAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailEditText.setEnabled(true);
                passwordEditText.setEnabled(true);
                signInButton.setEnabled(true);
                signUpNowText.setEnabled(true);
                forgottenText.setEnabled(true);

                loading.setVisibility(View.INVISIBLE);
            }
        });

        signInButton.setOnClickListener(new LoginClickListener2(this, emailEditText, passwordEditText, countryCodeSpinner, signInForm,
                reduceFormAnimation, dialog, expandFormAnimation, user_email, intent));

        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        countryCodeSpinner.setOnItemSelectedListener(onItemSelectedListener);

        // The country code is only needed when a phone number is typed
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.toString().matches("[0-9]+")){
                    countryCodeSpinner.setVisibility(View.VISIBLE);
                } else{
                    countryCodeSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        signUpNowText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                showLoginTypeDialog();
            }
        });

        forgottenText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                showPasswordRecoverDialog();
            }
        });

        // Hidden and loading first. Only a successful phone-code response makes the form visible.
        signInForm.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);
        startLoading();

        NetworkRequests.getJson(120000, appPreferences.getString(getString(R.string.access_phone_code_), ""), new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                // Once the screen is closed, return before touching loadingThread or any view.
                if (activityClosed) {
                    return;
                }

                loadingThread.interrupt();

                isRequestInProgress = false;
                responseReceived = true;

                // The request flags above are updated even while finishing; only the UI work is
                // skipped.
                if (isFinishing())
                    return;

                try {
                    // phoneCodes is created fresh on each call to showLoginDialog, so the spinner
                    // lists only this response's codes.
                    for(int i = 0; i < response.length(); i++){
                        JSONObject j = response.getJSONObject(i);
                        // An entry without phone_code jumps to the catch, which leaves the form
                        // hidden and the spinner showing.
                        phoneCodes.add(j.getString("phone_code"));
                    }

                    ArrayAdapter adapter = new ArrayAdapter(ViewListActivityNew.this, android.R.layout.simple_spinner_item, phoneCodes);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countryCodeSpinner.setAdapter(adapter);

                    // Made visible before the expand animation starts, so the animation runs on a
                    // shown view.
                    signInForm.setVisibility(View.VISIBLE);
                    signInForm.startAnimation(expandFormAnimation);

                    loading.setVisibility(View.GONE);
                } catch(JSONException e) {
                }
            }
        });
    }

    /**
     * Indefinite snackbar that stays until its action is tapped. The action reopens the permission
     * dialog, so declining always leads back to it.
     */
    public void showStoragePermissionSnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.storage_permission_required),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.autorize), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestStoragePermissions();
                    }
                })
                .setActionTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
        // Recolours the message text by looking up the Material snackbar's text view.
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorWhite));
        snackbar.show();
    }

    /**
     * Both choices open SignActivity, passing login_type as "telephone" or "email", and close the
     * dialog after launching.
     */
    public void showLoginTypeDialog() {
        final View customView = getLayoutInflater().inflate(R.layout.dialog_new_account_login_type, null);

        TextView phoneNumberView = (TextView) customView.findViewById(R.id.phone);
        TextView emailView = (TextView) customView.findViewById(R.id.email);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(customView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        phoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ViewListActivityNew.this, SignActivity.class);
                i.putExtra("login_type", "telephone");
                startActivity(i);

                dialog.dismiss();
            }
        });

        emailView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(ViewListActivityNew.this, SignActivity.class);
                i.putExtra("login_type", "email");
                startActivity(i);

                dialog.dismiss();
            }
        });
    }

    public void openEmailPasswordRecovery() {
        Intent intent = new Intent(this, EmailPasswordRecoveryActivity.class);
        // Every detail screen in this class is started with request code 0, so their results
        // cannot be told apart by that code.
        startActivityForResult(intent, 0);
    }

    public void openOnlineShopDetails(int id, int position) {
        Intent intent = new Intent(this, OnlineShopDetails.class);

        intent.putExtra("id", id);
        intent.putExtra("position", position);
        intent.putExtra("message_for_user", "");
        intent.putExtra("suggestion_for_user", "");

        startActivityForResult(intent, 0);
    }

    public void openOpportunityDetails(int id, int position) {
        Intent intent = new Intent(ViewListActivityNew.this, OpportunityDetails.class);

        intent.putExtra("id", id);
        intent.putExtra("position", position);

        startActivityForResult(intent, 0);
    }

    /**
     * The intent carries contact_id, id, contact_photo and contact_avatar. Missing int extras are
     * sent as 0. After a successful order, the chat with that contact opens.
     */
    public void showConfirmOrderDialog(final Intent i) {
        final View customView = getLayoutInflater().inflate(R.layout.dialog_confirm_order, null);

        TextView confirmButton = (TextView) customView.findViewById(R.id.confirm_button);
        TextView cancelButton = (TextView) customView.findViewById(R.id.cancel_button);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(customView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog closes before the progress dialog is shown, so the two are
                // never on screen together.
                dialog.dismiss();

                final ProgressDialog progressDialog = new ProgressDialog(ViewListActivityNew.this);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                startLoading();

                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("contact_id", i.getIntExtra("contact_id", 0));
                params.put("user_id", userPreferences.getInt("user_id", 0));
                params.put("id", i.getIntExtra("id", 0));
                params.put("locale", locale);

                NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.buy_product_), ""), params, new com.loopj.android.http.JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                        Toast.makeText(ViewListActivityNew.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                        if (activityClosed) {
                            return;
                        }

                        loadingThread.interrupt();

                        isRequestInProgress = false;
                        responseReceived = true;

                        // The progress dialog is dismissed only on this success path and only
                        // while the screen is not finishing.
                        if (isFinishing())
                            return;

                        progressDialog.dismiss();

                        Intent i1 = new Intent(ViewListActivityNew.this, MessagesActivity.class);
                        i1.putExtra("contact_id",i.getIntExtra("contact_id", 0));
                        i1.putExtra("contact_photo", i.getStringExtra("contact_photo"));
                        i1.putExtra("contact_avatar", i.getStringExtra("contact_avatar"));

                        startActivity(i1);
                    }
                });
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Phone recovery starts startPasswordRecovery, and email recovery opens
     * EmailPasswordRecoveryActivity. Either choice closes this dialog first.
     */
    public void showPasswordRecoverDialog() {
        final View customView = getLayoutInflater().inflate(R.layout.dialog_password_recover, null);

        TextView phoneNumberView = (TextView) customView.findViewById(R.id.phone);
        TextView emailView = (TextView) customView.findViewById(R.id.email);

        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(customView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();

        phoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startPasswordRecovery();
            }
        });

        emailView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                openEmailPasswordRecovery();
            }
        });
    }

    /**
     * Sends the user's country id and selector setting. A successful response rebuilds the country
     * lists and resets all paging before reloading with the "everywhere" filter. When offline, no
     * request is sent.
     */
    public void loadCountries2() {
        countriesLoading = true;

        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        String country_selector_setting = appPreferences.getString("country_selector_setting", "");

        params.put("user_country_id", userPreferences.getInt("user_country_id", 0));
        params.put("country_selector_setting", country_selector_setting);
        params.put("locale", locale);

        startLoading();

        if(networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.get_countries_with_content_number_), ""), params, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                    if (activityClosed) {
                        return;
                    }

                    loadingThread.interrupt();

                    isRequestInProgress = false;
                    responseReceived = true;

                    if (isFinishing())
                        return;

                    // The three lists are replaced, not cleared, and filled in the same loop, so
                    // index i in each refers to the same country entry. countryCodes holds each
                    // entry's nb_element value.
                    countryIds = new ArrayList<>();
                    countryNames = new ArrayList<>();
                    countryCodes = new ArrayList<>();

                    try {
                        for(int i = 0; i < response.length(); i++){
                            JSONObject j = response.getJSONObject(i);

                            countryIds.add(j.getInt("id"));
                            countryNames.add(j.getString("_"+locale));
                            countryCodes.add(j.getString("nb_element"));
                        }

                        // Reset the paging state before reloading everything
                        elementsLoaded = false;

                        eventFilterReady = false;
                        hasCategoryFilter = false;
                        adPlaying = false;
                        advertisementStartId = 0;
                        eventPage = 0;
                        elementsStartId = 0;
                        locationPage = 0;
                        opportunityPage = 0;
                        advertsOffset = 0;
                        advertsSize = 0;
                        advertisingSpotsEnd = false;
                        eventAllLoaded = false;
                        eventsDone = false;
                        hasMoreOpportunities = false;
                        eventsLoaded = false;
                        advertsDone = false;
                        hasMoreNotifications = false;

                        SharedPreferences userInformations = getSharedPreferences("user_informations", MODE_PRIVATE);

                        String user_country_name = userInformations.getString("user_country_name", "");
                        userInformations.getInt("user_country_id", 0);
                        // applyLocationFilter reads this tag back as the "country" parameter, so
                        // it must be set before the call below.
                        countryFlag.setTag(user_country_name);

                        // The label always reads "everywhere" after a reload, whatever country is
                        // stored.
                        countryName.setText(getString(R.string.everywhere));
                        emptyStateImage.setImageResource(R.mipmap.ic_near_me_off);

                        // A marquee scrolls only on a single-line view that is selected. A repeat
                        // limit of -1 makes it scroll forever.
                        countryName.setSingleLine();
                        countryName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        countryName.setMarqueeRepeatLimit(-1);
                        countryName.setSelected(true);
                        currentFilter = "everywhere";

                        // The "everywhere" filter is applied with 0, 0 coordinates and without
                        // refreshing the whole screen.
                        applyLocationFilter("everywhere", 0, 0, false);
                    } catch(JSONException e) {
                    }
                }
            });
        }
    }

    public void openLocationDetails(int id, int position){
        Intent intent = new Intent(this, LocationDetails.class);

        intent.putExtra("id", id);
        intent.putExtra("position", position);

        startActivityForResult(intent, 0);
    }

    /**
     * Forwards every product, shop and author field as an extra. The author values go under the
     * keys author_id, author_name and author_photo.
     */
    public void openProductDetails(int id, int online_shop_id, String online_shop_name,
                                   String online_shop_image, String product_name, String product_description, String product_image,
                                   String old_price, String new_price, String currency,
                                   String telephone, String email, String web_site, int authorId, String authorName, String authorPhoto) {
        Intent intent = new Intent(ViewListActivityNew.this, ProductDetails.class);

        intent.putExtra("id", id);
        intent.putExtra("online_shop_id", online_shop_id);
        intent.putExtra("online_shop_name", online_shop_name);
        intent.putExtra("online_shop_image", online_shop_image);
        intent.putExtra("product_name", product_name);
        intent.putExtra("product_description", product_description);
        intent.putExtra("product_image", product_image);
        intent.putExtra("old_price", old_price);
        intent.putExtra("new_price", new_price);
        intent.putExtra("currency", currency);
        intent.putExtra("telephone", telephone);
        intent.putExtra("email", email);
        intent.putExtra("web_site", web_site);
        intent.putExtra("author_id", authorId);
        intent.putExtra("author_name", authorName);
        intent.putExtra("author_photo", authorPhoto);

        startActivityForResult(intent, 0);
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so the user must choose one of its
     * two buttons.
     */
    public void requestStoragePermissions() {
        View view = getLayoutInflater().inflate(R.layout.enable_storage_dialog, null);

        TextView positiveButton = (TextView) view.findViewById(R.id.positive_button);
        TextView negativeButton = (TextView) view.findViewById(R.id.negative_button);

        final Dialog dialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Only ask for the permissions that are not granted yet
                List<String> permissions = new ArrayList<String>();

                if (androidx.core.content.ContextCompat.checkSelfPermission(ViewListActivityNew.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (androidx.core.content.ContextCompat.checkSelfPermission(ViewListActivityNew.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                if (androidx.core.content.ContextCompat.checkSelfPermission(ViewListActivityNew.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // Copies the missing permissions into an array, keeping the check order: write,
                // read, then fine location.
                String[] perms = new String[permissions.size()];

                for (int i = 0; i < permissions.size(); i++) {
                    perms[i] = permissions.get(i);
                }

                ActivityCompat.requestPermissions(ViewListActivityNew.this,
                        perms,
                        ANDROID_PERMISSIONS_REQUEST_CODE);
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // Declining shows the snackbar, whose action calls this method again.
                showStoragePermissionSnackbar();
            }
        });
    }
}
