package belvitra.localizer.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.adapters.CountryAdapter;
import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import de.hdodenhof.circleimageview.CircleImageView;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import listeners.ConnectionListener;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import models.Advertisement;

import com.google.android.exoplayer2.ExoPlayer;

public class ViewListActivityNew extends AppCompatActivity implements GoogleApiClient.DialogListener, ConnectionListener, GoogleApiClient.DialogDismissListener {

    /**
     * This static flag limits each global layout listener to acting once. The listeners are never
     * removed and fire on every layout pass, so without the flag the "view more" handling would
     * run again on each pass. It is shared by every instance of this activity, and it is cleared
     * on page change, on cancel and on open.
     */
    public static boolean isFilterApplied = false;

    ImageUtils imageLoader;
    boolean activityClosed = false;
    public ExoPlayer dataSource;
    boolean isRequestInProgress;
    boolean responseReceived;
    Thread loadingThread;
    int retryCount = 0;
    SharedPreferences appPreferences, userPreferences;
    NetworkChecker networkChecker;
    String locale = "";
    /*Countries*/
    private ArrayList<Integer> countryIds;
    private ArrayList<String> countryNames;
    private ArrayList<String> countryCodes;
    private boolean countriesLoading = false;
    /*Ad*/
    List<Advertisement> advertisingSpots;

    private int currentPage;
    ProgressBar loadingBar;
    private Spinner sortSpinner;
    private ImageButton backButton2;
    ArrayList<String> categoryNames;
    private boolean cancelRequested;


    public void sendElementSeen(int elementId, String categoryOfElement) {
        // A missing user id is sent as 0. The response is ignored both on success and on failure,
        // so a lost call is never retried.
        int userId = userPreferences.getInt("user_id", 0);
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("id", elementId);
        params.put("category_of_element", categoryOfElement);
        // The endpoint comes from preferences and is empty if it was never stored. The timeout is
        // 120000 ms.
        NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.set_seen_), ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray ignored) {
                    }
                });
    }





    private Dialog progressDialog;
    public void showAdvertisingSpot(final String targetType, final int position, final int elementId, final int targetId,
                                    final String images_names, final String icons_names, final String description,
                                    final String type, final String name, final String optional_form_icon_name, final String seen) {
        currentPage = 0;
        View advertView = getLayoutInflater().inflate(R.layout.advertising_spot_content_dialog, null);
        ViewPager imagesViewPager = (ViewPager) advertView.findViewById(R.id.pager);
        TextView typeTextView = (TextView) advertView.findViewById(R.id.type);
        TextView nameTextView = (TextView) advertView.findViewById(R.id.name);
        CircleImageView mapIcon = (CircleImageView) advertView.findViewById(R.id.map_icon);
        LinearLayout slidePositionLayout = (LinearLayout) advertView.findViewById(R.id.slide_position);
        TextView open = (TextView) advertView.findViewById(R.id.open);
        final TextView advertTextView = (TextView) advertView.findViewById(R.id.advert_text);
        final View viewMoreTextView = advertView.findViewById(R.id.view_more_advertisment_text);
        // images_names is a "/"-separated list, and one dot is added per image only when there are
        // two or more. For example "a/b/c" gives three dots. With a single image the whole
        // description is shown here instead.
        if (images_names.split("/").length > 1) {
            slidePositionLayout.setVisibility(View.VISIBLE);
            for (int i=0; i<images_names.split("/").length; i++) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) getResources().
                        getDimension(R.dimen.length20), (int) getResources().getDimension(R.dimen.length20));
                ImageView imageView = new ImageView(ViewListActivityNew.this);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageResource(R.mipmap.ic_black_point);
                slidePositionLayout.addView(imageView);
            }
        } else {
            // A blank description hides the text view rather than showing an empty box.
            if (!description.trim().equals("")) {
                advertTextView.setVisibility(View.VISIBLE);
                advertTextView.setText(description);
                /*Check advert text size*/
                advertTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Once the flag is set, later layout passes return at once, so the
                                // line count is checked only on the first pass after the text is
                                // set.
                                if (isFilterApplied) {
                                    return;
                                }
                                // More than four laid-out lines shows the "view more" control. The
                                // content description doubles as its state, "collapsed" before
                                // expanding and "droped" after.
                                if (advertTextView.getLineCount() > 4) {
                                    viewMoreTextView.setVisibility(View.VISIBLE);
                                    viewMoreTextView.setContentDescription("collapsed");
                                    viewMoreTextView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (viewMoreTextView.getContentDescription().equals("collapsed")) {
                                                // Raising the max lines to the current line count
                                                // shows the whole text, and the control is then
                                                // hidden, so expanding works only once per text.
                                                advertTextView.setMaxLines(advertTextView.getLineCount());
                                                advertTextView.setText(advertTextView.getText().toString());
                                                viewMoreTextView.setBackgroundResource(R.drawable.view_less_gradient);
                                                viewMoreTextView.setVisibility(View.GONE);
                                                viewMoreTextView.setContentDescription("droped");
                                            } else if (viewMoreTextView.getContentDescription().equals("droped")) {
                                            }
                                        }
                                    });
                                }
                                isFilterApplied = true;
                            }
                        });
            } else {
                advertTextView.setVisibility(View.GONE);
            }
        }
        imagesViewPager.setAdapter(new AdPagerAdapter(ViewListActivityNew.this, type, name,images_names,icons_names, description));
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // When dragging backwards the pager reports the lower page index, so it is bumped
                // by one to keep currentPage on the page being left. For example, with currentPage
                // 2 and a drag toward page 1, i is 1 and currentPage stays 2, so the old dot can
                // still be reset afterwards.
                if (i < ViewListActivityNew.this.currentPage) { i++; }
                ViewListActivityNew.this.currentPage = i;
            }

            @Override
            public void onPageSelected(int position) {
                // The flag is cleared before the new listener is added, so that the text for this
                // page gets its own line-count check.
                isFilterApplied = false;
                ((ImageView)slidePositionLayout.getChildAt((ViewListActivityNew.this.currentPage)))
                        .setImageResource(R.mipmap.ic_black_point);
                ((ImageView)slidePositionLayout.getChildAt(position))
                        .setImageResource(R.mipmap.ic_white_point);
                ViewListActivityNew.this.currentPage = position;
                if (description.contains("#-/-#")) {
                    // The -1 limit keeps trailing empty segments, so each image position still has
                    // its own entry. For example "a#-/-##-/-#" splits into ["a", "", ""], three
                    // entries for three pages. An empty or blank segment hides the text view
                    // instead of showing nothing.
                    String d = description.split("#-/-#", -1)[position];
                    if (!d.trim().equals("")) {
                        advertTextView.setVisibility(View.VISIBLE);
                        advertTextView.setText(d);
                                /*Check advert text size*/
                        advertTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (isFilterApplied) {
                                            return;
                                        }
                                        if (advertTextView.getLineCount() > 4) {
                                            viewMoreTextView.setVisibility(View.VISIBLE);
                                            viewMoreTextView.setContentDescription("collapsed");
                                            viewMoreTextView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (viewMoreTextView.getContentDescription().equals("collapsed")) {
                                                        advertTextView.setMaxLines(advertTextView.getLineCount());
                                                        advertTextView.setText(advertTextView.getText().toString());
                                                        viewMoreTextView.setBackgroundResource(R.drawable.view_less_gradient);
                                                        viewMoreTextView.setVisibility(View.GONE);
                                                        viewMoreTextView.setContentDescription("droped");
                                                    } else if (viewMoreTextView.getContentDescription().equals("droped")) {
                                                    }
                                                }
                                            });
                                        }
                                        isFilterApplied = true;
                                    }
                                });
                    } else {
                        advertTextView.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
        imagesViewPager.setOnPageChangeListener(onPageChangeListener);
        // Stepping to page 1 and back to 0 goes through the page-change listener, so the first
        // page's dot and description are set before the dialog opens. currentPage is reset after
        // each step to match the page now shown.
        imagesViewPager.setCurrentItem(1);
        currentPage = 1;
        imagesViewPager.setCurrentItem(0);
        currentPage = 0;
        progressDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        progressDialog.setContentView(advertView);
        progressDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        progressDialog.show();
        // Cancelling clears the layout flag for the next ad dialog and stops dataSource if one
        // exists.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isFilterApplied = false;
                if (dataSource != null) {
                    dataSource.stop();
                }
            }
        });

        typeTextView.setText(type);
        nameTextView.setText(name);

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFilterApplied = false;
                progressDialog.dismiss();
                // "online_shop" opens shop details and every other target type opens location
                // details. position indexes advertisingSpots, so it has to match the list this ad
                // came from.
                if (targetType.equals("online_shop")) {
                    openOnlineShopDetails(targetId,
                            advertisingSpots.get(position).getId());
                } else {
                    openLocationDetails(targetId,
                            advertisingSpots.get(position).getId());
                }
            }
        });

        /*Set map icon*/
        if (targetType.equals("online_shop")) {
            // An empty icon name keeps the default marker. Otherwise a grey placeholder shows
            // first, then the icon is looked up in app-private files, then in the download
            // directory, and only then fetched from the URL base stored in preferences.
            if (optional_form_icon_name.trim().equals("")) {
                mapIcon.setImageResource(R.mipmap.ic_online_shops);
            } else {
                mapIcon.setImageResource(R.mipmap.ic_online_shops_gris);
                if (getFileStreamPath(optional_form_icon_name+".jpg").exists()) {
                    imageLoader.loadImage("file://"+getFileStreamPath(optional_form_icon_name+".jpg").getPath(), mapIcon);
                } else {
                    if (new File(AppConfig.DOWNLOAD_DIR_PATH, optional_form_icon_name + ".jpg").exists()) {
                        imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH +
                                optional_form_icon_name + ".jpg", mapIcon);
                    } else {
                        imageLoader.loadImageWithFallback(appPreferences.getString(
                                getString(R.string.get_image_online_shop_), "") +
                                optional_form_icon_name + ".jpg", mapIcon);
                    }
                }
            }
        } else {
            if (optional_form_icon_name.trim().equals("")) {
                mapIcon.setImageResource(R.mipmap.location_marker);
            } else {
                mapIcon.setImageResource(R.mipmap.ic_places_gris);
                if (getFileStreamPath(optional_form_icon_name+".jpg").exists()) {
                    imageLoader.loadImage("file://"+getFileStreamPath(optional_form_icon_name+".jpg").getPath(), mapIcon);
                } else {
                    if (new File(AppConfig.DOWNLOAD_DIR_PATH, optional_form_icon_name + ".jpg").exists()) {
                        imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH +
                                optional_form_icon_name + ".jpg", mapIcon);
                    } else {
                        imageLoader.loadImageWithFallback(appPreferences.getString(
                                getString(R.string.get_icon_type_location_), "") +
                                optional_form_icon_name + ".jpg", mapIcon);
                    }
                }
            }
        }

        // Only the exact value "no" triggers markSeen. Any other value, including an empty one, is
        // treated as already seen.
        if (seen.equals("no")) {
            markSeen(elementId, position);
        }
    }

    public void loadCountries() {
        countriesLoading = true;
        RequestParams params = new RequestParams();
        params.put("locale", locale);
        // The loading indicator starts even when offline, but the request is sent only when
        // connected.
        startLoading();
        if (networkChecker.isConnected()) {
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.get_countries_), ""),
                    params, new JsonHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray countriesArr) {
                            // A closed activity returns before touching loadingThread. The thread
                            // is then interrupted and the flags are set before the finishing
                            // check, so a finishing activity still ends the loading state.
                            if (activityClosed) return;
                            loadingThread.interrupt();
                            isRequestInProgress = false;
                            responseReceived = true;
                            if (isFinishing()) return;
                            // Fresh lists replace the old ones, and ids and names stay parallel by
                            // index.
                            countryIds = new ArrayList<Integer>();
                            countryNames = new ArrayList<String>();
                            try {
                                for (int i = 0; i < countriesArr.length(); i++) {
                                    JSONObject countryObj = countriesArr.getJSONObject(i);
                                    countryIds.add(countryObj.getInt("id"));
                                    // Names are read from a key built from the locale, for example
                                    // locale "en" reads "_en". If any entry lacks that key or
                                    // "id", the JSONException skips the whole dialog.
                                    countryNames.add(countryObj.getString("_" + locale));
                                }
                                showCountryDialog();
                            } catch (JSONException ignored) {
                            }
                        }
                    });
        }
    }

    public void showCountryDialog() {
        final View countryView = getLayoutInflater().inflate(R.layout.dialog_choose_country, null);
        ListView countriesListView = (ListView) countryView.findViewById(R.id.countries);
        final Dialog countriesDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        countriesDialog.setContentView(countryView);
        countriesDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // The dialog cannot be cancelled, so the user has to pick a country.
        countriesDialog.setCanceledOnTouchOutside(false);
        countriesDialog.setCancelable(false);
        countriesListView.setAdapter(new CountryAdapter(ViewListActivityNew.this, countryIds, countryNames, countryCodes));
        countriesDialog.show();
        countriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked row index reads both parallel lists.
                int countryId = countryIds.get(i);
                String countryName = countryNames.get(i);
                showConfirmCountry(countriesDialog, countryId, countryName);
            }
        });
    }

    public void showConfirmCountry(final Dialog countriesDialog, int countryId, String countryName) {
        final View confirmView = getLayoutInflater().inflate(R.layout.dialog_confirm_country, null);
        TextView countryNameTextView = (TextView) confirmView.findViewById(R.id.country);
        TextView confirmButton = (TextView) confirmView.findViewById(R.id.confirm_button);
        TextView cancelButton = (TextView) confirmView.findViewById(R.id.cancel_button);

        final Dialog confirmCountryDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        confirmCountryDialog.setContentView(confirmView);
        confirmCountryDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        confirmCountryDialog.show();
        // The "cntry" placeholder in the string resource is replaced with the chosen name.
        countryNameTextView.setText(getString(R.string.confirm_your_country).replace("cntry", countryName));

        confirmButton.setOnClickListener(new CreateUserClickListener(ViewListActivityNew.this, countriesDialog, confirmCountryDialog, countryId, countryName));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view4) {
                // Cancel closes only the confirmation and leaves the country list open for another
                // pick.
                confirmCountryDialog.dismiss();
            }
        });
    }

    public void openEventDetails(int eventId, int targetOrAdvertiserId) {
        Intent intent = new Intent(ViewListActivityNew.this, EventDetails.class);
        intent.putExtra("id", eventId);
        // The "position" extra carries targetOrAdvertiserId, not a list position. Request code 0
        // identifies the result.
        intent.putExtra("position", targetOrAdvertiserId);
        startActivityForResult(intent, 0);
    }

    // Show Login dialog
    public void showLoginDialog() {
        final View loginView = getLayoutInflater().inflate(R.layout.dialog_login_init, null);
        final LinearLayout signInForm = (LinearLayout) loginView.findViewById(R.id.sign_in_form);
        final Spinner countryCode = (Spinner) loginView.findViewById(R.id.country_code);
        final EditText emailEditText = (EditText) loginView.findViewById(R.id.email);
        final EditText passwordEditText = (EditText) loginView.findViewById(R.id.password);
        final Button signInButton = (Button) loginView.findViewById(R.id.sign_in_button);
        final TextView signUpNow = (TextView) loginView.findViewById(R.id.sign_up_now);
        final TextView passwordForgotten = (TextView) loginView.findViewById(R.id.password_forgotten);
        final TextView laterTextView = (TextView) loginView.findViewById(R.id.sign_later);
        final ProgressBar loading = (ProgressBar) loginView.findViewById(R.id.loading);

        final ArrayList<String> codesArray = new ArrayList<>();

        final Dialog loginDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        loginDialog.setContentView(loginView);
        loginDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // The login dialog cannot be cancelled, so "later", sign up and password recovery are the
        // only ways out.
        loginDialog.setCanceledOnTouchOutside(false);
        loginDialog.setCancelable(false);
        loginDialog.show();

        laterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.dismiss();
            }
        });

        final Animation reduceAnimation = AnimationUtils.loadAnimation(ViewListActivityNew.this, R.anim.reduce_form);
        final Animation expandAnimation = AnimationUtils.loadAnimation(ViewListActivityNew.this, R.anim.expand_form);

        reduceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Inputs stay disabled while the form is reduced during sign-in. The expand
                // animation's end re-enables them.
                emailEditText.setEnabled(false);
                passwordEditText.setEnabled(false);
                signInButton.setEnabled(false);
                signUpNow.setEnabled(false);
                passwordForgotten.setEnabled(false);
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        expandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailEditText.setEnabled(true);
                passwordEditText.setEnabled(true);
                signInButton.setEnabled(true);
                signUpNow.setEnabled(true);
                passwordForgotten.setEnabled(true);
                loading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        signInButton.setOnClickListener(new LoginClickListener(ViewListActivityNew.this, emailEditText, passwordEditText, countryCode,
                signInForm, reduceAnimation, loginDialog, expandAnimation));

        countryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().matches("[0-9]+")) {
                    countryCode.setVisibility(View.VISIBLE);
                } else {
                    countryCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        signUpNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.dismiss();
                ViewListActivityNew.this.showLoginTypeDialog();
            }
        });

        passwordForgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.dismiss();
                ViewListActivityNew.this.showPasswordRecoverDialog();
            }
        });

        // The form stays hidden until the phone codes arrive. Only a successful response reveals
        // it and starts the expand animation.
        signInForm.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);
        startLoading();
        NetworkRequests.getJson(120000, appPreferences.
                getString(getString(R.string.access_phone_code_), ""),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                        if (activityClosed) return;
                        loadingThread.interrupt();
                        isRequestInProgress = false;
                        responseReceived = true;
                        if (isFinishing()) return;
                        try {
                            for (int i = 0; i < res.length(); i++) {
                                JSONObject jsonObject = res.getJSONObject(i);
                                // Codes are added in server order. A JSONException leaves the form
                                // hidden.
                                codesArray.add(jsonObject.getString("phone_code"));
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ViewListActivityNew.
                                    this, android.R.layout.simple_spinner_item, codesArray);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            countryCode.setAdapter(dataAdapter);
                            signInForm.setVisibility(View.VISIBLE);
                            signInForm.startAnimation(expandAnimation);
                            loading.setVisibility(View.GONE);
                        } catch (JSONException ignored) {
                        }
                    }
                });
    }

    public void showEnableGpsDialog() {
        final View gpsView = getLayoutInflater().inflate(R.layout.enable_gps_dialog, null);
        TextView positiveButton = (TextView) gpsView.findViewById(R.id.positive_button);
        TextView negativeButton = (TextView) gpsView.findViewById(R.id.negative_button);

        final Dialog gpsDialog = new Dialog(ViewListActivityNew.this, R.style.MaterialDialogSheet);
        gpsDialog.setContentView(gpsView);
        gpsDialog.setCancelable(false);
        gpsDialog.setCanceledOnTouchOutside(false);
        gpsDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        gpsDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view3) {
                gpsDialog.dismiss();
                // Above API 23 the permission is checked first. If it is missing, it is requested
                // with code 2000, which the permission result callback has to match, and
                // setupLocationClient is not called here.
                if (android.os.Build.VERSION.SDK_INT > 23) {
                    if (ContextCompat.checkSelfPermission(ViewListActivityNew.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ViewListActivityNew.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                2000);
                    } else {
                        setupLocationClient();
                    }
                } else {
                    setupLocationClient();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view3) {
                gpsDialog.dismiss();
            }
        });
    }
}
