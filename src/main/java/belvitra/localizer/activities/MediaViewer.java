/*
 * Shows a swipeable set of images and videos whose links arrive in the launching Intent, with an
 * optional caption and toolbar actions to share, save or delete the visible image. An inner
 * PagerAdapter fetches each image with Glide from the app's file store, the download directory or
 * the network, and gives each video page its own ExoPlayer. A delete posts to a server address
 * kept in preferences while a background thread counts toward a timeout and reports through a
 * Handler. A successful reply rebuilds the link list and the pager. Going back returns the current
 * links and a changed flag as the result.
 */
package belvitra.localizer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import belvitra.localizer.R;
import belvitra.localizer.utils.ZoomableImageView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.request.target.SimpleTarget;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;

/**
 * Expects the Intent extras "links", "author" and "media_type" to be present, since their values
 * are read or compared without null checks. "current_position" and "id_of_element" default to 0.
 */
public class MediaViewer extends AppCompatActivity {

    public NetworkRequests apiClient;
    private ImagePagerAdapter imagePagerAdapter;
    private SharedPreferences appPreferences;
    /**
     * The same list object is handed to the adapter, so clearing and refilling it after a delete
     * changes what the pager shows once the adapter is set again. The menu and share code treat
     * entries ending in ".jpg" as images.
     */
    private ArrayList<String> imageLinks;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private MenuItem downloadItem = null;
    private MenuItem shareItem = null;
    private MenuItem deleteItem = null;
    /**
     * elementId, category and mediaType come from the Intent in onCreate and are what the delete
     * action sends to the server. typeOfElement and nameOfElement only feed the default share
     * message.
     */
    private int elementId = 0;
    private String category = "";
    private String sourceType = "";
    private String mediaType = "";
    private String typeOfElement = "";
    private String nameOfElement = "";
    private ProgressBar loadingProgress;
    private View loadingPaper;
    private NetworkChecker connectionChecker;
    /**
     * Set only after a successful delete. onBackPressed then reports "refresh"="yes" instead of
     * "extra"="no".
     */
    private boolean dataChanged = false;
    /**
     * Replaced by a fresh Thread on every startTimer, because a Java Thread can be started only
     * once.
     */
    private Thread timerThread;
    /**
     * The timer thread sleeps in 20 ms steps, so 120000 gives 120000 / 20 = 6000 steps, roughly
     * two minutes before the timeout message is sent.
     */
    private int timeoutMillis = 120000;
    /**
     * Written on the main thread by timeoutHandler. A delete reply arriving after it is set is
     * ignored.
     */
    private boolean timedOut = false;

    /**
     * This no-argument Handler is created during construction on the main thread, so it is bound
     * to the main looper. handleMessage therefore runs there and may show a dialog, even though
     * the message is sent from the timer thread. Any message means the timeout fired; its contents
     * are not read.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * Non-null only for "advertisment_spot" captions that contain "#-/-#". Part i is the caption
     * of page i and is picked in onPageSelected.
     */
    private String[] advertParts = null;
    private TextView advertText;
    public View viewMoreText;
    /**
     * Shared by every caption layout listener, so the line-count check and toggle setup happen
     * once. It is never reset, so later listeners return at once.
     */
    public boolean layoutDone = false;
    private String shareText = "";

    /**
     * Volatile because the timer thread reads timerCancelled while the main thread writes both
     * flags. timerRunning stops startTimer from launching a second thread while one is counting.
     */
    private volatile boolean timerRunning = false, timerCancelled = false;

    /**
     * Assigned by instantiateItem for every video page, so it holds only the most recently created
     * player. It stays null while no video page has been built, and is cleared when that page's
     * player is released.
     */
    public ExoPlayer player = null;

    /**
     * Starts a new countdown unless one is already running. timerCancelled is cleared before start
     * so the new thread does not see an earlier cancellation and quit at once, and timedOut is
     * cleared so the coming reply is not discarded.
     */
    private void startTimer(){
        if (!timerRunning) {
            createTimerThread();
            timerCancelled = false;
            timerThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    /**
     * Builds, but does not start, a thread that sleeps until timeoutMillis has passed and then
     * posts an empty message to timeoutHandler, unless timerCancelled was set first. Cancelling
     * code interrupts the thread and sets the flag. The interrupt only cuts one 20 ms sleep short;
     * the loop ends on the flag check before the next sleep.
     */
    public void createTimerThread() {
        timerThread = new Thread(new Runnable() {
            public void run() {
                int waitingTime = timeoutMillis/20;
                int next = 0;
                while(next < waitingTime) {
                    if (!timerCancelled) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ignore) {
                        }
                        next++;
                    }else {
                        break;
                    }
                }
                // Checked again after the loop, so a cancel that lands during the final sleep
                // still suppresses the timeout dialog.
                if(!timerCancelled) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });

    }

    /**
     * Asks for confirmation, then posts the element id, media type, category and extra (the image
     * name from the delete menu) to the URL stored in preferences under the R.string.delete_image_
     * key. The arguments are copied into final locals so the anonymous listeners can capture them;
     * these locals shadow the fields of the same names.
     */
    public void showDeleteDialog(int id_of_element, String media_type, String category_of_element, String extra) {
        final int elementId = id_of_element;
        final String mediaType = media_type;
        final String category = category_of_element;
        final String extraString = extra;

        View view = getLayoutInflater().inflate(R.layout.delete_image_dialog, null);

        TextView positiveBtn = view.findViewById(R.id.positive_button);
        TextView negativeBtn = view.findViewById(R.id.negative_button);

        final Dialog dialog = new Dialog(MediaViewer.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view); // your custom view.
        // Not cancelable, so only the two buttons can close it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Hidden again by a "success" reply or by onFailure.
                loadingProgress.setVisibility(View.VISIBLE);
                loadingPaper.setVisibility(View.VISIBLE);

                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

                params.put("id_of_element", elementId);

                params.put("media_type", mediaType);

                params.put("category_of_element", category);

                params.put("extra", extraString);

                // When offline, the request is never sent and the timeout dialog is shown
                // directly.
                if (connectionChecker.isConnected()) {
                    startTimer();

                    NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.delete_image_), ""), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // If the timeout has already fired, the reply is dropped. Otherwise
                            // the timer is stopped before the reply is used, so the timeout dialog
                            // cannot appear afterwards.
                            if (timedOut) {
                                return;
                            } else {
                                timerThread.interrupt();
                                timerRunning = false;
                                timerCancelled = true;
                            }

                            // Skips every UI update once the activity is closing.
                            if (!isFinishing()) {
                                try {
                                    // The reply is a JSON array whose first object holds "message"
                                    // ("success" or "failed") and, on success, "more_image",
                                    // listing the images that remain.
                                    JSONObject result = response.getJSONObject(0);
                                    String msg = result.getString("message");
                                    if (msg.equals("success")) {
                                        String moreImage = result.getString("more_image");

                                        // the server returns the remaining images of the element
                                        imageLinks.clear();

                                        // category picks the preference key that holds the base
                                        // URL. Any other category leaves the list empty.
                                        if (category.equals("locations")) {
                                            // more_image is a "/"-separated list of names. Index 0
                                            // is always skipped and blank pieces are dropped. For
                                            // example, "/a//b" splits into "", "a", "", "b" and
                                            // adds the base URL plus "a.jpg" and then plus
                                            // "b.jpg".
                                            String[] att = moreImage.split("/");
                                            for (int i = 1; i < att.length; i++) {
                                                if (!att[i].trim().equals("")) {
                                                    imageLinks.add(appPreferences.getString(getString(R.string.get_image_location_), "") + att[i] + ".jpg");
                                                }
                                            }
                                        } else if (category.equals("events")) {
                                            String[] att = moreImage.split("/");
                                            for (int i = 1; i < att.length; i++) {
                                                if (!att[i].trim().equals("")) {
                                                    imageLinks.add(appPreferences.getString(getString(R.string.get_image_event_), "") + att[i] + ".jpg");
                                                }
                                            }
                                        } else if (category.equals("opportunities")) {
                                            String[] att = moreImage.split("/");
                                            for (int i = 1; i < att.length; i++) {
                                                if (!att[i].trim().equals("")) {
                                                    imageLinks.add(appPreferences.getString(getString(R.string.get_image_opportunity_), "") + att[i] + ".jpg");
                                                }
                                            }
                                        }

                                        // Makes onBackPressed tell the caller to refresh.
                                        dataChanged = true;

                                        // With no images left, onBackPressed returns the empty
                                        // list to the caller and finishes; the pager updates below
                                        // still run.
                                        if (imageLinks.size() == 0) {
                                            onBackPressed();
                                        }

                                        // Setting the adapter again makes the pager drop its pages
                                        // and rebuild them from the changed list, with the current
                                        // item back at 0.
                                        viewPager.setAdapter(imagePagerAdapter);
                                        // Moving to page 1 and then back to 0 makes the second
                                        // call a real change, so onPageSelected runs and refreshes
                                        // the title and caption. With a single page the first call
                                        // stays on 0 and nothing fires, which is why the title is
                                        // cleared just below.
                                        viewPager.setCurrentItem(1);
                                        viewPager.setCurrentItem(0);

                                        // Clears the page-counter title when the pager holds a
                                        // single page view.
                                        if (viewPager.getChildCount() == 1) {
                                            setTitle("");
                                        }

                                        loadingProgress.setVisibility(View.GONE);
                                        loadingPaper.setVisibility(View.GONE);
                                    } else if (msg.equals("failed")) {
                                        Toast.makeText(MediaViewer.this, getString(R.string.error_deleting), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                }
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            // Stops the timer, hides the overlay and shows an error toast. Unlike
                            // onSuccess it does not check timedOut, so it also runs after the
                            // timeout dialog has appeared.
                            timerThread.interrupt();
                            timerRunning = false;
                            timerCancelled = true;
                            loadingProgress.setVisibility(View.GONE);
                            loadingPaper.setVisibility(View.GONE);
                            Toast.makeText(MediaViewer.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                            // The JSON-body failure overloads forward to the string version so
                            // that every failure takes the same cleanup. A null body becomes the
                            // string "null".
                            onFailure(statusCode, headers, String.valueOf(errorResponse), t);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                            onFailure(statusCode, headers, String.valueOf(errorResponse), t);
                        }
                    });
                } else {
                    showTimeoutDialog();
                }
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a non-cancelable notice whose one button just dismisses it. It is reached from
     * timeoutHandler when the countdown ends and from showDeleteDialog when there is no
     * connection.
     */
    public void showTimeoutDialog() {
        View view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positiveBtn = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(MediaViewer.this, R.style.MaterialDialogSheet);
        dialog.setContentView(view); // your custom view.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Hands the caller the current link list, which reflects any deletes, before the normal back
     * handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("links", imageLinks);
        // Both the key and the value change: "refresh"="yes" after a successful delete, otherwise
        // "extra"="no".
        intent.putExtra((dataChanged ? "refresh" : "extra"), (dataChanged ? "yes" : "no"));
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Applies the saved language, builds the caption for the source type given in the "author"
     * extra, then wires the pager and moves it to the requested start page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        String locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();
        // Only "en" and "fr" override the resource locale; any other stored value keeps the device
        // language. This runs before setContentView so the inflated layout picks up the chosen
        // strings.
        switch (locale) {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

        setContentView(R.layout.activity_media_viewer);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        apiClient = new NetworkRequests();
        connectionChecker = new NetworkChecker(this);

        // Gives timerThread a value before any delete request; startTimer replaces it with a new
        // thread each time the countdown starts.
        createTimerThread();

        Intent intent = getIntent();
        imageLinks = new ArrayList<>();
        // The list from the extra replaces the empty one just created. It is the list the adapter
        // shows and the list the result returns later.
        imageLinks = intent.getStringArrayListExtra("links");
        int startImageIndex = intent.getIntExtra("current_position", 0);
        elementId = intent.getIntExtra("id_of_element", 0);
        category = intent.getStringExtra("category_of_element");
        // sourceType decides which caption is shown, what the share message says and which menu
        // items stay visible.
        sourceType = intent.getStringExtra("author");
        mediaType = intent.getStringExtra("media_type");
        typeOfElement = intent.getStringExtra("type_of_element");
        nameOfElement = intent.getStringExtra("name_of_element");
        loadingProgress = findViewById(R.id.loading);
        loadingPaper = findViewById(R.id.loading_paper);
        advertText = findViewById(R.id.advert_text);
        viewMoreText = findViewById(R.id.view_more_advertisment_text);

        // If the text contains the "#-/-#" separator, captions are per page and onPageSelected
        // fills them in. Otherwise one caption covers every page, or the caption is hidden when
        // the text is blank.
        if (sourceType.equals("advertisment_spot")) {
            String advertTextString = intent.getStringExtra("advert_text");
            if (advertTextString.contains("#-/-#")) {
                advertParts = advertTextString.split("#-/-#");
            } else {
                if (advertTextString.trim().equals("")) {
                    advertText.setVisibility(View.GONE);
                } else {
                    shareText = advertTextString;
                    advertText.setVisibility(View.VISIBLE);
                    advertText.setText(advertTextString);
                    // Line count is only known after layout, so a global layout listener checks
                    // it, and more than 5 lines brings up a view-more toggle. The listener stays
                    // registered, and layoutDone makes every later layout pass return at once.
                    ViewTreeObserver vtoBusiness = advertText.getViewTreeObserver();

                    vtoBusiness.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // gets called after layout has been done but before display
                            if (layoutDone) return;

                            int lineCount = advertText.getLineCount();

                            if (lineCount > 5) {
                                viewMoreText.setVisibility(View.VISIBLE);
                                viewMoreText.setContentDescription("collapsed");

                                viewMoreText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The toggle's content description doubles as its state
                                        // and switches between "collapsed" and "droped". Expanding
                                        // lifts maxLines to the current line count; collapsing
                                        // sets it back to 5.
                                        if (viewMoreText.getContentDescription().equals("collapsed")) {
                                            advertText.setMaxLines(advertText.getLineCount());
                                            advertText.setText(advertText.getText().toString());
                                            viewMoreText.setBackgroundResource(R.drawable.view_less_gradient);
                                            viewMoreText.setContentDescription("droped");
                                        } else if (viewMoreText.getContentDescription().equals("droped")) {
                                            advertText.setMaxLines(5);
                                            advertText.setText(advertText.getText().toString());
                                            viewMoreText.setVisibility(View.VISIBLE);
                                            viewMoreText.setBackgroundResource(R.drawable.view_more_black_gradient);
                                            viewMoreText.setContentDescription("collapsed");
                                        }
                                    }
                                });
                            }
                            layoutDone = true;
                        }
                    });
                }
            }
        } else if (sourceType.equals("product_content")) {
            // Same caption and view-more toggle as the advert branch, using the
            // "product_description" extra.
            String productDescription = intent.getStringExtra("product_description");
            shareText = productDescription;
            advertText.setVisibility(View.VISIBLE);
            advertText.setText(productDescription);
            ViewTreeObserver vtoBusiness = advertText.getViewTreeObserver();

            vtoBusiness.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // gets called after layout has been done but before display
                    if (layoutDone) return;

                    int lineCount = advertText.getLineCount();

                    if (lineCount > 5) {
                        viewMoreText.setVisibility(View.VISIBLE);
                        viewMoreText.setContentDescription("collapsed");

                        viewMoreText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (viewMoreText.getContentDescription().equals("collapsed")) {
                                    advertText.setMaxLines(advertText.getLineCount());
                                    advertText.setText(advertText.getText().toString());
                                    viewMoreText.setBackgroundResource(R.drawable.view_less_gradient);
                                    viewMoreText.setContentDescription("droped");
                                } else if (viewMoreText.getContentDescription().equals("droped")) {
                                    advertText.setMaxLines(5);
                                    advertText.setText(advertText.getText().toString());
                                    viewMoreText.setVisibility(View.VISIBLE);
                                    viewMoreText.setBackgroundResource(R.drawable.view_more_black_gradient);
                                    viewMoreText.setContentDescription("collapsed");
                                }
                            }
                        });
                    }
                    layoutDone = true;
                }
            });
        } else if (sourceType.equals("small_ad_content")) {
            // Uses the "ad_description" extra and, unlike the other branches, leaves the caption's
            // visibility as the layout sets it.
            String adDescription = intent.getStringExtra("ad_description");

            shareText = adDescription;

            advertText.setText(adDescription);
            ViewTreeObserver vtoBusiness = advertText.getViewTreeObserver();

            vtoBusiness.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // gets called after layout has been done but before display
                    if (layoutDone) return;

                    int lineCount = advertText.getLineCount();

                    if (lineCount > 5) {
                        viewMoreText.setVisibility(View.VISIBLE);
                        viewMoreText.setContentDescription("collapsed");

                        viewMoreText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (viewMoreText.getContentDescription().equals("collapsed")) {
                                    advertText.setMaxLines(advertText.getLineCount());
                                    advertText.setText(advertText.getText().toString());
                                    viewMoreText.setBackgroundResource(R.drawable.view_less_gradient);
                                    viewMoreText.setContentDescription("droped");
                                } else if (viewMoreText.getContentDescription().equals("droped")) {
                                    advertText.setMaxLines(5);
                                    advertText.setText(advertText.getText().toString());
                                    viewMoreText.setVisibility(View.VISIBLE);
                                    viewMoreText.setBackgroundResource(R.drawable.view_more_black_gradient);
                                    viewMoreText.setContentDescription("collapsed");
                                }
                            }
                        });
                    }
                    layoutDone = true;
                }
            });
        } else if (sourceType.equals("comment")) {
            // Same as the product branch, using the "comment" extra.
            String comment = intent.getStringExtra("comment");
            shareText = comment;
            advertText.setVisibility(View.VISIBLE);
            advertText.setText(comment);
            ViewTreeObserver vtoBusiness = advertText.getViewTreeObserver();

            vtoBusiness.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // gets called after layout has been done but before display
                    if (layoutDone) return;

                    int lineCount = advertText.getLineCount();

                    if (lineCount > 5) {
                        viewMoreText.setVisibility(View.VISIBLE);
                        viewMoreText.setContentDescription("collapsed");

                        viewMoreText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (viewMoreText.getContentDescription().equals("collapsed")) {
                                    advertText.setMaxLines(advertText.getLineCount());
                                    advertText.setText(advertText.getText().toString());
                                    viewMoreText.setBackgroundResource(R.drawable.view_less_gradient);
                                    viewMoreText.setContentDescription("droped");
                                } else if (viewMoreText.getContentDescription().equals("droped")) {
                                    advertText.setMaxLines(5);
                                    advertText.setText(advertText.getText().toString());
                                    viewMoreText.setVisibility(View.VISIBLE);
                                    viewMoreText.setBackgroundResource(R.drawable.view_more_black_gradient);
                                    viewMoreText.setContentDescription("collapsed");
                                }
                            }
                        });
                    }
                    layoutDone = true;
                }
            });
        }

        imagePagerAdapter = new ImagePagerAdapter(this, imageLinks);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(imagePagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // The title reads position + 1, the R.string.on text, then the page count. For
                // example, page index 2 of five links gives 3, that text, and 5.
                setTitle((position + 1) + " " + getString(R.string.on) + " " + viewPager.getAdapter().getCount());

                // Per-page advert captions pair part i with page i. A page beyond the parts, or
                // one whose part is blank, hides the caption and clears shareText. "a#-/-#b" gives
                // two parts, so a third page shows none; split also drops trailing empty parts, so
                // "a#-/-#" gives just one.
                if (sourceType.equals("advertisment_spot") && advertParts != null) {
                    if (position < advertParts.length && !advertParts[position].trim().equals("")) {
                        shareText = advertParts[position];
                        advertText.setVisibility(View.VISIBLE);
                        advertText.setText(advertParts[position]);
                        ViewTreeObserver vtoBusiness = advertText.getViewTreeObserver();
                        vtoBusiness.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // gets called after layout has been done but before display
                                advertText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                if (layoutDone) return;

                                int lineCount = advertText.getLineCount();

                                if (lineCount > 5) {
                                    viewMoreText.setVisibility(View.VISIBLE);
                                    viewMoreText.setContentDescription("collapsed");

                                    viewMoreText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (viewMoreText.getContentDescription().equals("collapsed")) {
                                                advertText.setMaxLines(advertText.getLineCount());
                                                advertText.setText(advertText.getText().toString());
                                                viewMoreText.setBackgroundResource(R.drawable.view_less_gradient);
                                                viewMoreText.setContentDescription("droped");
                                            } else if (viewMoreText.getContentDescription().equals("droped")) {
                                                advertText.setMaxLines(5);
                                                advertText.setText(advertText.getText().toString());
                                                viewMoreText.setVisibility(View.VISIBLE);
                                                viewMoreText.setBackgroundResource(R.drawable.view_more_black_gradient);
                                                viewMoreText.setContentDescription("collapsed");
                                            }
                                        }
                                    });
                                }
                                layoutDone = true;
                            }
                        });
                    } else {
                        shareText = "";
                        advertText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Selecting page 1 first makes the later selection a change, so onPageSelected sets the
        // title and caption even when the start index is 0. With one page both calls stay on 0,
        // and the title is cleared below.
        viewPager.setCurrentItem(1);
        viewPager.setCurrentItem(startImageIndex);

        if (viewPager.getAdapter().getCount() == 1) {
            setTitle("");
        }
    }

    /**
     * Builds the menu from the page that is current at that moment, so download and share
     * visibility follows that page's link.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_media_viewer, menu);
        downloadItem = menu.findItem(R.id.menu_download);
        shareItem = menu.findItem(R.id.menu_share);
        deleteItem = menu.findItem(R.id.menu_delete);

        // Delete is shown only for sourceType "me". The checks below also hide sharing for
        // comments.
        if (!sourceType.equals("me")) {
            deleteItem.setVisible(false);
        }

        if (sourceType.equals("advertisment_spot")) {
            deleteItem.setVisible(false);
        }

        if (sourceType.equals("small_ad_content")) {
            deleteItem.setVisible(false);
        }

        if (sourceType.equals("comment")) {
            deleteItem.setVisible(false);
            shareItem.setVisible(false);
        }

        // A current link without ".jpg" is a video page, which this menu neither downloads nor
        // shares.
        if (!imageLinks.get(viewPager.getCurrentItem()).endsWith(".jpg")) {
            downloadItem.setVisible(false);
            shareItem.setVisible(false);
        }

        // Author photos can still be downloaded but not shared.
        if (mediaType.equals("author_photo")) {
            shareItem.setVisible(false);
        }
        return true;
    }

    /**
     * Stops the player, releases the players of the remaining pages and cancels the timer so that
     * no timeout dialog appears after destruction.
     */
    @Override
    public void onDestroy() {
        if (player != null) {
            player.stop();
        }

        // Only pages the pager still holds are released here; pages removed earlier were released
        // in destroyItem.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            releasePagePlayer(viewPager.getChildAt(i));
        }

        if (timerRunning) {
            timerThread.interrupt();
            timerRunning = false;
            timerCancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Share, download and delete all act on the link of the current page and take the image name
     * from its last "/" segment without ".jpg". For ".../img/abc.jpg" that is "abc".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_share:
                String shareMessage;
                Intent shareIntent;
                File ivFile;
                // Each source type builds its own message. The image file is taken from the
                // download directory if present; otherwise it is moved there from the app's file
                // store through ImageUtils.moveBitmapToDownloads. If neither place has it, a toast
                // with R.string.wait_for_main_meia_loaded is shown and nothing is shared.
                if (sourceType.equals("advertisment_spot")) {
                    // A blank line separates the caption from the rest only when a caption exists.
                    // The field itself is extended and keeps the added lines for later shares.
                    if (!shareText.trim().equals("")) {
                        shareText += "\n\n";
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareMessage = getString(R.string.this_shared_by) + "\n" + shareText + getString(R.string.find_more_spots) + " " + getString(R.string.app_link);
                    shareIntent.setType("image/*");
                    if (imageLinks.get(viewPager.getCurrentItem()).endsWith(".jpg")) {
                        String[] att = imageLinks.get(viewPager.getCurrentItem()).split("/");
                        String imageName = att[att.length - 1].replace(".jpg", "");
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg").exists()) {
                            String filename = AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg";
                            ivFile = new File(filename);
                        } else {
                            if (getFileStreamPath(imageName + ".jpg").exists()) {
                                ImageUtils.moveBitmapToDownloads(this, getFileStreamPath(imageName + ".jpg").getPath(), imageName + ".jpg");
                                String filename = AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg";
                                ivFile = new File(filename);
                            } else {
                                Toast.makeText(this, getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                                return super.onOptionsItemSelected(item);
                            }
                        }
                    } else {
                        // Non-image pages return without sharing.
                        return super.onOptionsItemSelected(item);
                    }
                } else if (sourceType.equals("small_ad_content")) {
                    // Here the blank line is added even when the description is empty.
                    shareText += "\n\n";
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareMessage = getString(R.string.this_shared_by) + "\n" + shareText + getString(R.string.find_more_ads) + " " + getString(R.string.app_link);
                    shareIntent.setType("image/*");
                    if (imageLinks.get(viewPager.getCurrentItem()).endsWith(".jpg")) {
                        String[] att = imageLinks.get(viewPager.getCurrentItem()).split("/");
                        String imageName = att[att.length - 1].replace(".jpg", "");
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg").exists()) {
                            String filename = AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg";
                            ivFile = new File(filename);
                        } else {
                            if (getFileStreamPath(imageName + ".jpg").exists()) {
                                ImageUtils.moveBitmapToDownloads(this, getFileStreamPath(imageName + ".jpg").getPath(), imageName + ".jpg");
                                String filename = AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg";
                                ivFile = new File(filename);
                            } else {
                                Toast.makeText(this, getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                                return super.onOptionsItemSelected(item);
                            }
                        }
                    } else {
                        return super.onOptionsItemSelected(item);
                    }
                } else if (sourceType.equals("product_content")) {
                    shareText += "\n\n";
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareMessage = getString(R.string.this_shared_by) + "\n" + shareText + getString(R.string.find_more_products) + " " + getString(R.string.app_link);
                    shareIntent.setType("image/*");
                    if (imageLinks.get(viewPager.getCurrentItem()).endsWith(".jpg")) {
                        String[] att = imageLinks.get(viewPager.getCurrentItem()).split("/");
                        String imageName = att[att.length - 1].replace(".jpg", "");
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg").exists()) {
                            String filename = AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg";
                            ivFile = new File(filename);
                        } else {
                            if (getFileStreamPath(imageName + ".jpg").exists()) {
                                ImageUtils.moveBitmapToDownloads(this, getFileStreamPath(imageName + ".jpg").getPath(), imageName + ".jpg");
                                String filename = AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg";
                                ivFile = new File(filename);
                            } else {
                                Toast.makeText(this, getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                                return super.onOptionsItemSelected(item);
                            }
                        }
                    } else {
                        return super.onOptionsItemSelected(item);
                    }
                } else {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    // Other source types share the element type and name between asterisks instead
                    // of a caption.
                    shareMessage = getString(R.string.this_shared_by) + "\n*" + typeOfElement + ": " + nameOfElement + "*\n" + getString(R.string.find_us) + " " + getString(R.string.app_link);
                    shareIntent.setType("image/*");
                    if (imageLinks.get(viewPager.getCurrentItem()).endsWith(".jpg")) {
                        String[] att = imageLinks.get(viewPager.getCurrentItem()).split("/");
                        String imageName = att[att.length - 1].replace(".jpg", "");
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg").exists()) {
                            String filename = AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg";
                            ivFile = new File(filename);
                        } else {
                            if (getFileStreamPath(imageName + ".jpg").exists()) {
                                ImageUtils.moveBitmapToDownloads(this, getFileStreamPath(imageName + ".jpg").getPath(), imageName + ".jpg");
                                String filename = AppConfig.DOWNLOAD_DIR_PATH + "" + imageName + ".jpg";
                                ivFile = new File(filename);
                            } else {
                                Toast.makeText(this, getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                                return super.onOptionsItemSelected(item);
                            }
                        }
                    } else {
                        return super.onOptionsItemSelected(item);
                    }
                }

                // The authority must match a FileProvider declared for the app and the file must
                // lie under its configured paths, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(MediaViewer.this, "belvitra.localizer.android.fileprovider", ivFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
                break;
            case R.id.menu_download:
                // Looks for the image first in the download directory, then in the app's file
                // store (moving it across), and only then fetches it with Glide when online.
                // DownloadTarget saves the bitmap and shows the saved toast.
                String[] att = imageLinks.get(viewPager.getCurrentItem()).split("/");
                String downloadName = att[att.length - 1].replace(".jpg", "");
                if (new File(AppConfig.DOWNLOAD_DIR_PATH, downloadName + ".jpg").exists()) {
                    Toast.makeText(this, getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
                } else {
                    if (getFileStreamPath(downloadName + ".jpg").exists()) {
                        ImageUtils.moveBitmapToDownloads(this, getFileStreamPath(downloadName + ".jpg").getPath(), downloadName + ".jpg");
                        Toast.makeText(this, getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
                    } else {
                        if (connectionChecker.isConnected()) {

                            String link = imageLinks.get(viewPager.getCurrentItem());
                            // The fetch drops ".jpg" from the link, so ".../p/abc.jpg" becomes
                            // ".../p/abc". DownloadTarget keeps the full link to derive the file
                            // name.
                            Glide.with(this)
                                    .asBitmap()
                                    .load(link.replace(".jpg", ""))
                                    .into(new DownloadTarget(this, link));
                        } else {
                            Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.menu_delete:
                // The image name goes to the server as the "extra" parameter.
                String[] parts = imageLinks.get(viewPager.getCurrentItem()).split("/");
                String imageName = parts[parts.length - 1].replace(".jpg", "");
                showDeleteDialog(elementId, mediaType, category, imageName);
                break;
        }
        // Every handled item also falls through to the superclass, and its return value is what
        // this method returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases the player attached to a page's video view and detaches it; pages without a video
     * view are left alone. If that player is the one in the player field, the field is cleared
     * first so onPause, onResume and onDestroy do not touch a released player.
     */
    private void releasePagePlayer(View page) {
        StyledPlayerView pagePlayerView = page.findViewById(R.id.video);
        if (pagePlayerView != null && pagePlayerView.getPlayer() != null) {
            if (pagePlayerView.getPlayer() == player) {
                player = null;
            }
            pagePlayerView.getPlayer().release();
            pagePlayerView.setPlayer(null);
        }
    }

    @Override
    protected void onPause() {
        // Only the player held in the player field is paused; players of other live video pages
        // are not touched here.
        if(player != null){
            player.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Resumes only the player held in the field, which may belong to a page next to the
        // visible one.
        if(player != null){
            player.play();
        }
        super.onResume();
    }

    /**
     * Builds one page per link: either a video page with its own ExoPlayer or a zoomable image
     * page filled by Glide. Each page is returned as its root view, which must be a FrameLayout
     * because destroyItem and isViewFromObject cast to it.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        int index = 0;
        private Context context;
        private ArrayList<String> links;
        private LayoutInflater inflater;
        private SharedPreferences appPreferences, userPreferences;
        private String locale = "";

        public ImagePagerAdapter(Context context, ArrayList<String> links) {
            this.context = context;
            this.links = links;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.appPreferences = context.getSharedPreferences("app_informations", MODE_PRIVATE);
            this.userPreferences = context.getSharedPreferences("user_informations", MODE_PRIVATE);
            locale = appPreferences.getString("locale", "");

            // Repeats the activity's locale override on the given context.
            Configuration config = new Configuration();
            switch (locale) {
                case "en":
                    config.locale = Locale.ENGLISH;
                    context.getResources().updateConfiguration(config, null);
                    break;
                case "fr":
                    config.locale = Locale.FRENCH;
                    context.getResources().updateConfiguration(config, null);
                    break;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The player is released before the view is removed, so a page that leaves the pager's
            // kept range stops playback and frees its player resources.
            releasePagePlayer((View) object);
            container.removeView((FrameLayout) object);
        }

        @Override
        public int getCount() {
            return links.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = null;
            // A page whose file name (as given by ImageUtils.getFileName) does not end in "jpg" is
            // treated as a video and streamed from the link unchanged.
            if (!ImageUtils.getFileName(links.get(position)).endsWith("jpg")) {
                itemView = inflater.inflate(R.layout.video_pager_item, container, false);
                StyledPlayerView mPlayerView = itemView.findViewById(R.id.video);

                Uri uri = Uri.parse(links.get(position));


                // Each video page gets a new player written into the shared player field, so the
                // field follows the most recently built page. ViewPager builds neighbouring pages
                // ahead of time, so this may be a page next to the visible one.
                player = new ExoPlayer.Builder(context).build();
                // Caps track selection at standard-definition video size.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setMaxVideoSizeSd()
                        .build()
                );
                mPlayerView.setPlayer(player);

                MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();
                player.setMediaItem(mediaItem);
                player.prepare();
                // Playback starts as soon as the media is ready, without waiting for the page to
                // be selected.
                player.setPlayWhenReady(true);

                if (category.equals("advertisment_spot")) {

                } else if (category.equals("event")) {

                } else if (category.equals("place")) {

                } else if (category.equals("opportunity")) {

                } else if (category.equals("online_shop")) {

                } else if (category.equals("small_ad")) {

                }
            } else {
                itemView = inflater.inflate(R.layout.image_pager_item, container, false);
                final ZoomableImageView imageView = itemView.findViewById(R.id.image_view_touch);
                final ProgressBar loadingProgressImage = itemView.findViewById(R.id.loading);
                loadingProgressImage.setVisibility(View.VISIBLE);

                // Image sources are tried in order: the app's file store, then the download
                // directory, then the network.
                if (!context.getFileStreamPath(ImageUtils.getFileName(links.get(position))).exists()) {
                    if (!new File(AppConfig.DOWNLOAD_DIR_PATH, ImageUtils.getFileName(links.get(position))).exists()) {
                        // The tag records which file this view should show; each callback paints
                        // only when the tag still equals the page's file name.
                        imageView.setTag(ImageUtils.getFileName(links.get(position)));

                        // The network fetch drops ".jpg" from the link. A successful result is
                        // saved under the page's file name, so the next time the page is built it
                        // loads from the file store.
                        Glide.with(MediaViewer.this)
                                .asBitmap()
                                .load(links.get(position).replace(".jpg", ""))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                        ImageUtils.saveBitmapToInternal(MediaViewer.this, resource, ImageUtils.getFileName(links.get(position)));

                                        if (imageView.getTag().equals(ImageUtils.getFileName(links.get(position)))) {
                                            imageView.setImageBitmap(resource);
                                            loadingProgressImage.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        // retry without the "www." prefix
                                        Glide.with(MediaViewer.this)
                                                .asBitmap()
                                                .load(links.get(position).replace("www.", "").replace(".jpg", ""))
                                                .into(new SimpleTarget<Bitmap>() {
                                                    @Override
                                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                        ImageUtils.saveBitmapToInternal(MediaViewer.this, resource, ImageUtils.getFileName(links.get(position)));

                                                        if (imageView.getTag().equals(ImageUtils.getFileName(links.get(position)))) {
                                                            imageView.setImageBitmap(resource);
                                                            loadingProgressImage.setVisibility(View.GONE);
                                                        }
                                                    }

                                                    // If the retry fails too, nothing is saved and the
                                                    // page keeps its spinner.
                                                    @Override
                                                    public void onLoadFailed(Drawable placeholder) {
                                                        super.onLoadFailed(placeholder);
                                                    }
                                                });
                                    }
                                });
                    } else {
                        imageView.setTag(ImageUtils.getFileName(links.get(position)));

                        Glide.with(MediaViewer.this)
                                .asBitmap()
                                .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + ImageUtils.getFileName(links.get(position)))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                        if (imageView.getTag().equals(ImageUtils.getFileName(links.get(position)))) {
                                            imageView.setImageBitmap(resource);
                                            loadingProgressImage.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }
                                });
                    }
                } else {
                    imageView.setTag(ImageUtils.getFileName(links.get(position)));

                    Glide.with(MediaViewer.this)
                            .asBitmap()
                            .load("file://" + context.getFileStreamPath(ImageUtils.getFileName(links.get(position))).getPath())
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    if (imageView.getTag().equals(ImageUtils.getFileName(links.get(position)))) {
                                        imageView.setImageBitmap(resource);
                                        loadingProgressImage.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onLoadFailed(Drawable placeholder) {
                                    super.onLoadFailed(placeholder);
                                }
                            });
                }

                itemView.setFocusableInTouchMode(true);
            }

            // The page must be added to the container, and the same view is returned as the key
            // object that isViewFromObject and destroyItem receive.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check: each page is keyed by its own root view.
            return view == ((FrameLayout) object);
        }
    }
}
