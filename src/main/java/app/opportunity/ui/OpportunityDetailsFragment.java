/*
 * Shows one opportunity and lets the viewer act on it. On the first onStart the fragment posts the
 * id, the stored user id and the locale to an endpoint read from app preferences. It then fills
 * texts, counters, map marker, main image or video, author photo and extra images from the first
 * object of the JSON reply. The action buttons send their own requests or open other activities,
 * and edit results come back through onActivityResult, where a refresh replaces this fragment with
 * a new instance carrying the same arguments. The fields requestPending, responseReceived,
 * timedOut and timeoutThread form one shared watchdog, started by startTimeout and answered by
 * timeoutHandler; onCreateView must run first, since onStart reads the preferences and views it
 * assigns.
 */
package app.opportunity.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import com.google.android.gms.maps.model.MarkerOptions;

import belvitra.localizer.R;
import belvitra.localizer.activities.EmailPasswordRecoveryActivity;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.MapViewer;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.OpportunityDetails;
import belvitra.localizer.activities.PhonePasswordRecoveryActivity;
import belvitra.localizer.activities.SeenAndAddActivity;
import belvitra.localizer.activities.SignActivity;
import belvitra.localizer.activities.SignalizeActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_opportunity.LocationComplementActivity;
import belvitra.localizer.fragments.fragments_opportunity.OpportunityCommentsActivity;
import belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity.CustomMarkerActivity;
import belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity.EditCountryActivity;
import belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity.EditImageActivity;
import belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity.EditLocationActivity;
import belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity.EditOpportunityActivity;

import com.loopj.android.http.JsonHttpResponseHandler;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.gms.common.ConnectionResult;

/**
 * Expects an argument bundle with an int "id" and optional "message_for_user" and
 * "suggestion_for_user" strings; each self-refresh in this class builds that bundle again and adds
 * "position" from OpportunityDetails.listPosition. Most server callbacks check that
 * OpportunityDetails.currentTag equals "opportunity_details" before touching views, so the hosting
 * activity's tag decides whether a late reply is applied.
 */
public class OpportunityDetailsFragment extends Fragment {
    //initialisations de certains composants et variables
    private String opportunityName = "";
    /**
     * Raw description from the server; the share text cuts it to 100 characters, while the edit
     * activity receives it unchanged.
     */
    private String description = "";
    /**
     * Read from user preferences in onStart, where 0 stands for no stored user. The value 1 gets
     * the author controls on any opportunity, the administrator delete dialog and the suggestion
     * entry in the edit sheet.
     */
    int currentUserId;
    private String type = "";
    String location = "";
    /**
     * Empty means no media and shows noMediaFound. A name without a dot is an image id, loaded as
     * name + ".jpg"; a name with a dot is appended as is to the video base URL and played. For
     * example "abc" is shown as an image and "abc.mp4" is played as a video.
     */
    private String mainMedia = "";
    /**
     * Only the share dialog reads it: when the main media is a video, the file videoThumbnail +
     * ".jpg" is attached instead of the video itself.
     */
    private String videoThumbnail = "";
    /**
     * telephone, email and webSite may each hold several entries split by ';'. The views show them
     * with two spaces, so "650;699" becomes "650  699", while the edit activity receives the raw
     * value.
     */
    private String telephone;
    private String email;
    private String webSite;
    /**
     * Server state string; the load compares it with "deleted", "expiried" and "expire_prevent",
     * and any other value is handled as a live opportunity.
     */
    private String state;
    private TextView nameText;
    private TextView typeText;
    private TextView descriptionText;
    private LinearLayout otherPhotoLayout;
    private TextView telephoneText;
    private TextView authorEmailText;
    private TextView webSiteText;
    /**
     * Starts from the reply's nb_comment and grows by the nb_comment extra returned from the
     * comments activity; a value of 0 hides the counter badge.
     */
    int commentCount = 0;
    /**
     * Makes the four command cells get sized once; onConfigurationChanged clears it so that a
     * rotation resizes them to the new width.
     */
    private boolean layoutsAdjusted;
    private LinearLayout seenLayout;
    private LinearLayout addToNoteLayout;
    private LinearLayout commandLayout;
    private HorizontalScrollView parentCommand;
    /**
     * True from startTimeout until a callback or the watchdog clears it. While it is true
     * startTimeout returns at once, so a second request started during the first shares the first
     * watchdog.
     */
    boolean requestPending;
    /**
     * Written by network callbacks on the main thread and read by the watchdog thread, hence
     * volatile; true tells the watchdog to stop sleeping and not post the timeout message.
     */
    volatile boolean responseReceived;
    Thread timeoutThread;
    private TextView localityText;
    int counter = 0;
    /**
     * Locale code from app preferences ("fr", "en" or any other stored value); sent with the
     * details request and with the location update.
     */
    String locale = "";
    private TextView seenCount;
    private TextView addCount;
    private TextView subscribeButton;
    private LinearLayout commentLayout;
    private LinearLayout notepadLayout;
    private LinearLayout shareLayout;
    private LinearLayout signalizeLayout;
    private ImageView mainImage;
    private LinearLayout activityLayout;
    private LinearLayout authorInformationLayout;
    private LinearLayout otherImageSection;
    private LinearLayout opportunityContentLayout;
    private TextView notepadNumber;
    private TextView commentNumber;
    /**
     * Its content description doubles as the toggle state: "collapsed" while the description is
     * limited to four lines, "droped" while it shows every line.
     */
    private View viewMoreDescription;
    private StyledPlayerView playerView;
    private ExoPlayer player;
    private RelativeLayout videoLayout;
    private TextView noMediaFound;
    /**
     * Set when the watchdog fires; the success callbacks then return without touching the views,
     * since the timeout dialog is already on screen.
     */
    boolean timedOut = false;
    /**
     * Lets the description layout listener measure the line count on its first call only, because
     * that listener stays registered and runs on every layout pass.
     */
    private boolean lineCountChecked;
    /**
     * These six location fields are filled by the location result (request code 2) and the
     * locality result (request code 11), then sent together in the location update.
     */
    String countryEn = "";
    String countryFr = "";
    String localityEn = "";
    String localityFr = "";
    double latitude = 0;
    double longitude = 0;
    public NetworkRequests apiService;
    /**
     * Covers the content together with loadingBar until the details reply has been parsed.
     */
    private View loadingBackground;
    /**
     * Request codes must not clash with the literal codes 2, 3, 4, 5, 11 and 14 used in
     * onActivityResult.
     */
    private int commentRequestCode = 167;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * handleMessage runs there and may show a dialog; the watchdog thread only sends it an empty
     * message.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing requestPending here lets the next startTimeout launch a new watchdog after
            // a timeout.
            timedOut = true;
            requestPending = false;
            showTimeoutDialog();
        }
    };
    private TextView alreadySubscribed;
    private ImageView authorPhoto;
    private TextView authorName;
    private ImageUtils imageLoader;
    private MapView mapView;
    private GoogleMap googleMap;
    private ProgressBar loadingBar;
    private ProgressBar loadingMapBar;
    /**
     * Shown with loadingMapBar while a location update is being sent from onActivityResult.
     */
    private View whiteTransparent;
    /**
     * Two minutes. The watchdog turns it into 120000 / 20 = 6000 steps of 20 ms, and the same
     * value is passed as the timeout to most network calls.
     */
    private int timeoutMs = 120000;
    /**
     * Most requests ask it for connectivity first and show the timeout dialog when offline; the
     * phone code load in showLoginRequest is sent without that check.
     */
    NetworkChecker networkChecker;
    private FrameLayout imageLayout;
    private ProgressBar imageProgress;
    int opportunityId;
    /**
     * Holds the endpoint URLs and the image, profile and video base URLs under keys named by
     * string resources, plus the chosen locale.
     */
    SharedPreferences appPreferences;
    /**
     * Source of "user_id" (0 when absent) and "user_login" (empty when nobody is logged in); the
     * two keys are checked separately in different places.
     */
    SharedPreferences userPreferences;
    /**
     * Guards the one-time setup in onStart, so a stop and restart of the fragment neither reloads
     * nor registers the receiver again.
     */
    private boolean initialized = false;
    /**
     * Set by the edit button click, so the location edit started from that sheet has a view to
     * anchor the failure Snackbar in onActivityResult.
     */
    private View anchorView;
    /**
     * From author_id; when it equals currentUserId it unlocks the author controls and makes
     * MediaViewer receive "me" for the extra images.
     */
    private int authorId;
    FloatingActionButton editFab;
    FloatingActionButton rePublishFab;
    /**
     * Replaces the map area when Play services are unavailable.
     */
    private TextView playServiceError;
    /**
     * Transparent area over the map; tapping it opens the full map viewer.
     */
    private View mapClick;
    /**
     * These three contact fields come from the details reply and are passed unchanged to
     * MessagesActivity for a private discussion.
     */
    private String contactAvatar;
    private int contactId;
    private String contactPhoto;
    TextView notesButton;
    /**
     * Built in the constructor, registered in onStart and unregistered in onDestroy, always on the
     * hosting activity.
     */
    private BroadcastReceiver smsReceiver;
    private int pendingCount = 0;
    private final int detailsRequestCode = 202;
    /**
     * Launch code for EditLocationActivity; onActivityResult tests it first, so 2 must not be
     * reused by another launch in this class.
     */
    private int locationRequestCode = 2;
    /**
     * firstLayoutDone and secondLayoutDone are each set by one of the two global layout listeners;
     * the command cells are sized only once both the scroll parent and the command row have been
     * laid out.
     */
    private boolean firstLayoutDone = false;
    private boolean secondLayoutDone = false;
    /**
     * Every MediaViewer launch uses it; a result whose "refresh" extra is "yes" reloads the
     * screen.
     */
    private int mediaRequestCode = 199;

    /**
     * The receiver is created here so the same instance is registered in onStart and unregistered
     * in onDestroy.
     */
    public OpportunityDetailsFragment() {
        //instanciation du récepteur de permission SMS
        smsReceiver = new BroadcastReceiver() {
            // Only broadcasts with action "sms_permission_allowed" are acted on, and the
            // "requester" extra picks the follow-up: "password_forgotten" opens phone recovery,
            // "sign_up" opens sign-up by telephone, any other value does nothing.
            @Override
            public void onReceive(Context context, Intent receivedIntent) {
                if (receivedIntent.getAction().equals("sms_permission_allowed")) {
                    if(receivedIntent.getStringExtra("requester").equals("password_forgotten")) {

                        openPhoneRecovery();

                    }else if(receivedIntent.getStringExtra("requester").equals("sign_up")) {

                        // Same intent as the telephone choice of showLoginTypeDialog.
                        Intent intent = new Intent(getActivity(), SignActivity.class);
                        intent.putExtra("login_type", "telephone");
                        startActivity(intent);

                    }
                }
            }
        };
    }

    /**
     * A Thread can be started only once, so each watchdog gets a fresh one. responseReceived is
     * cleared before start so the new thread does not see the previous request's true and quit at
     * once; requestPending and timedOut are then set for the callbacks.
     */
    final void startTimeout() {
        if (!requestPending) {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            requestPending = true;
            timedOut = false;
        }
    }

    /**
     * The map loads asynchronously. Once ready, the normal map type (1) is set, earlier markers
     * are cleared, one marker with the opportunity icon and the given title is added, and the
     * camera jumps to zoom 13 on it; the map view is then invalidated and resumed again.
     */
    private void showMapMarker(final LatLng location, final String text) {
        mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                OpportunityDetailsFragment.this.googleMap = googleMap;
                OpportunityDetailsFragment.this.googleMap.setMapType(1);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(location);
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.opportunity_marker)).title(text);
                OpportunityDetailsFragment.this.googleMap.clear();
                OpportunityDetailsFragment.this.googleMap.addMarker(markerOptions);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(13).build();
                OpportunityDetailsFragment.this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                OpportunityDetailsFragment.this.mapView.invalidate();
                OpportunityDetailsFragment.this.mapView.onResume();
            }
        });
    }

    /**
     * Location strings have the form "latitude/longitude": "4.05/9.7" gives 4.05 here and 9.7 from
     * parseLongitude. A string without '/' or with non-numeric parts throws.
     */
    final double parseLatitude(String location) {
        return Double.parseDouble(location.split("/")[0]);
    }

    final double parseLongitude(String location) {
        return Double.parseDouble(location.split("/")[1]);
    }

    /**
     * Any status other than SUCCESS, such as a missing or outdated Play services install, counts
     * as unavailable; the load then hides the map, and the edit sheet picks the country editor
     * instead of the map editor.
     */
    private boolean isPlayServicesAvailable() {
        return com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    /**
     * Same "latitude/longitude" split as the two parsers above; the caller skips "0/0", which
     * stands for no exact position.
     */
    private LatLng parseLatLng(String location) {

        String[] parts = location.split("/");

        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    @Override
    public void onDestroy() {
        // Releases the receiver registered in onStart. If a request is pending, its timer is
        // stopped and the request is marked answered, so no timeout dialog appears after this
        // point.
        getActivity().unregisterReceiver(smsReceiver);
        // MapView needs its host lifecycle forwarded by hand; this call pairs with onCreate in
        // onActivityCreated.
        mapView.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
        }
        if (requestPending) {
            // The interrupt only cuts the current 20 ms sleep; the watchdog ends because
            // responseReceived becomes true, which makes it skip the remaining sleeps and not post
            // the timeout message.
            timeoutThread.interrupt();
            requestPending = false;
            responseReceived = true;
        }
        // The parent call comes last, after the receiver, map, player and watchdog have been
        // released.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing both the map and the player stops video playback while the screen is hidden;
        // onResume starts it again.
        mapView.onPause();
        if (player != null) {
            player.pause();
        }
        super.onPause();
    }

    /**
     * Swaps the content of R.id.container with slide animations. A non-null tag is stored in
     * OpportunityDetails.currentTag, which the server callbacks compare with
     * "opportunity_details"; a null tag leaves the current value in place.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
        if (tag != null) {
            OpportunityDetails.currentTag = tag;
        }
    }

    @Override
    public void onResume() {

        if (player != null) {
            player.play();
        }

        // AppConfig.gpsEnabled is a shared static flag; it is cleared before the rebuild so the
        // new fragment's own onResume does not rebuild once more.
        if (AppConfig.gpsEnabled) {
            AppConfig.gpsEnabled = false;
            // Rebuilding with the same id, position and messages repeats the whole load. The same
            // pattern refreshes the screen after each edit result in onActivityResult.
            Fragment fragment = new OpportunityDetailsFragment();
            Bundle args = new Bundle();
            // The message and suggestion come from OpportunityDetails statics rather than this
            // fragment's arguments, so the rebuilt screen shows whatever those fields hold now.
            args.putInt("id", opportunityId);
            args.putInt("position", OpportunityDetails.listPosition);
            args.putString("message_for_user", OpportunityDetails.messageForUser);
            args.putString("suggestion_for_user", OpportunityDetails.suggestionForUser);
            fragment.setArguments(args);
            replaceFragment(fragment, "opportunity_details");
        }
        // Forwarded on every resume, the first included, to keep the MapView lifecycle in step
        // with the fragment.
        mapView.onResume();
        super.onResume();

    }

    @Override
    public void onStart() {
        // initialized makes the load, the listeners and the receiver registration happen once per
        // fragment instance, even when onStart runs again.
        if (!initialized) {

            imageLoader = new ImageUtils(getActivity());
            networkChecker = new NetworkChecker(getActivity());
            // Gives timeoutThread a value before any callback can call interrupt on it, for
            // example from the notepad or subscription requests when the details request was
            // skipped.
            createTimeoutThread();
            apiService = new NetworkRequests();
            Bundle args = getArguments();
            // A missing "id" yields 0; missing message arguments default to empty strings, which
            // suppress the message dialogs after loading.
            opportunityId = args.getInt("id");
            String messageForUser = args.getString("message_for_user", "");
            String suggestionForUser = args.getString("suggestion_for_user", "");
            currentUserId = userPreferences.getInt("user_id", 0);
            // With no stored user id the details request is not sent; the listeners below are
            // attached either way.
            if (currentUserId != 0) {
                com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
                requestParams.put("id", opportunityId);
                requestParams.put("user_id", currentUserId);
                requestParams.put("locale", locale);
                if (networkChecker.isConnected()) {
                    startTimeout();
                    // The endpoint URL is read from app preferences under the key named by
                    // R.string.access_opportunity_info_, falling back to an empty string.
                    NetworkRequests.postData(timeoutMs, appPreferences.getString(getString(R.string.access_opportunity_info_), ""), requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseBody, Throwable error) {

                            if (getActivity() == null) {
                                return;
                            }
                            Toast.makeText(getActivity(), getString(R.string.please_wait_a_little), Toast.LENGTH_SHORT).show();
                            new CountDownTimer(4000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    // The countdown can end after the fragment has left its
                                    // activity; this check stops the replacement in that case.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    Fragment fragment = new OpportunityDetailsFragment();
                                    Bundle args = new Bundle();
                                    args.putInt("id", opportunityId);
                                    args.putInt("position", OpportunityDetails.listPosition);
                                    args.putString("message_for_user", OpportunityDetails.messageForUser);
                                    args.putString("suggestion_for_user", OpportunityDetails.suggestionForUser);
                                    fragment.setArguments(args);
                                    replaceFragment(fragment, "opportunity_details");
                                }
                            }.start();
                        }

                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                            // A reply arriving after the watchdog fired is dropped, because the
                            // timeout dialog is already shown.
                            if (timedOut) {
                                return;
                            }
                            timeoutThread.interrupt();
                            requestPending = false;
                            responseReceived = true;
                            // Views are filled only while the host reports this screen as current;
                            // the watchdog has already been stopped above in either case.
                            if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                                return;
                            }
                            try {
                                // The reply is an array whose first object carries every field
                                // read below; an empty array or a missing key throws JSONException
                                // and lands in the catch at the end.
                                JSONObject opportunityObject = result.getJSONObject(0);
                                // getString also accepts numbers and other JSON values and returns
                                // their text, while getInt needs a value convertible to an int;
                                // either throws when its key is absent.
                                opportunityName = opportunityObject.getString("name");
                                description = opportunityObject.getString("description");
                                type = opportunityObject.getString("type");
                                location = opportunityObject.getString("location");
                                String locality = opportunityObject.getString("locality");
                                mainMedia = opportunityObject.getString("main_media");
                                videoThumbnail = opportunityObject.getString("video_thumbnail");
                                String moreImageString = opportunityObject.getString("more_image");
                                telephone = opportunityObject.getString("telephone");
                                email = opportunityObject.getString("email");
                                webSite = opportunityObject.getString("web_site");
                                String authorName = opportunityObject.getString("author_name");
                                String authorPhoto = opportunityObject.getString("author_photo");
                                authorId = opportunityObject.getInt("author_id");
                                String alreadyInNotes = opportunityObject.getString("already_in_notes");
                                String alreadySeen = opportunityObject.getString("already_seen");
                                int idOfPlaceAdder = opportunityObject.getInt("id_of_place_adder");
                                state = opportunityObject.getString("state");
                                int nbOfSeen = opportunityObject.getInt("nb_seen");
                                int nbOfAdding = opportunityObject.getInt("nb_added");
                                String subscribed = opportunityObject.getString("subscribed");
                                commentCount = opportunityObject.getInt("nb_comment");
                                contactId = opportunityObject.getInt("contact_id");
                                contactPhoto = opportunityObject.getString("contact_photo");
                                contactAvatar = opportunityObject.getString("contact_avatar");
                                nameText.setText(opportunityName);
                                descriptionText.setText(description);
                                //calcul du nombre de lignes afficher sur la description
                                descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                    @Override
                                    public void onGlobalLayout() {
                                        // Line counts exist only after layout, so the check runs
                                        // in the first global layout callback. More than four
                                        // lines shows the toggle: with seven lines a click expands
                                        // to seven and marks "droped", and a second click returns
                                        // to four lines and "collapsed".
                                        if (lineCountChecked) {
                                            return;
                                        }
                                        int lineCount = descriptionText.getLineCount();
                                        if (lineCount > 4) {
                                            viewMoreDescription.setVisibility(View.VISIBLE);
                                            viewMoreDescription.setContentDescription("collapsed");
                                            viewMoreDescription.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {
                                                    if (viewMoreDescription.getContentDescription().equals("collapsed")) {
                                                        // Raising maxLines to the current line count shows
                                                        // the whole text; setting the same text again makes
                                                        // the view lay out with the new limit.
                                                        descriptionText.setMaxLines(descriptionText.getLineCount());
                                                        descriptionText.setText(descriptionText.getText().toString());
                                                        viewMoreDescription.setBackgroundResource(R.drawable.view_less_gradient);
                                                        viewMoreDescription.setContentDescription("droped");
                                                    } else if (viewMoreDescription.getContentDescription().equals("droped")) {
                                                        // Collapsing returns to the four-line limit used by
                                                        // the line count test above.
                                                        descriptionText.setMaxLines(4);
                                                        descriptionText.setText(descriptionText.getText().toString());
                                                        viewMoreDescription.setVisibility(View.VISIBLE);
                                                        viewMoreDescription.setBackgroundResource(R.drawable.view_more_gradient);
                                                        viewMoreDescription.setContentDescription("collapsed");
                                                    }
                                                }
                                            });
                                        }
                                        lineCountChecked = true;
                                    }
                                });
                                typeText.setText(type);
                                telephoneText.setText(telephone.replace(";", "  "));
                                authorEmailText.setText(email.replace(";", "  "));
                                webSiteText.setText(webSite.replace(";", "  "));
                                OpportunityDetailsFragment.this.authorName.setText(authorName);
                                // A non-zero id_of_place_adder turns the author name into a link
                                // to that place's LocationDetails screen, opened at position 0
                                // with request code 0, which onActivityResult does not match.
                                if (idOfPlaceAdder != 0)
                                {
                                    OpportunityDetailsFragment.this.authorName.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                                    OpportunityDetailsFragment.this.authorName.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(getActivity(), LocationDetails.class);
                                            intent.putExtra("id", idOfPlaceAdder);
                                            intent.putExtra("position", 0);
                                            startActivityForResult(intent, 0);
                                        }
                                    });
                                }
                                //ajuster le nombre des commentaires
                                if (commentCount == 0) {
                                    commentNumber.setVisibility(View.GONE);
                                } else {
                                    commentNumber.setText(commentCount + "");
                                    commentNumber.setVisibility(View.VISIBLE);
                                }
                                //afficher la localité si elle est disponible
                                if (!locality.trim().equals("") && !locality.trim().equals("null")) {
                                    // Locality shows only when it is neither blank nor the literal
                                    // text "null". A visible locality scrolls as a single-line
                                    // marquee; -1 makes the marquee repeat without limit, and
                                    // selecting the view is what starts it.
                                    localityText.setText(locality);
                                    localityText.setVisibility(View.VISIBLE);
                                    localityText.setSingleLine();
                                    localityText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    localityText.setMarqueeRepeatLimit(-1);
                                    localityText.setSelected(true);
                                } else {
                                    localityText.setVisibility(View.GONE);
                                }
                                //afficher le nombre de fois vu
                                if (nbOfSeen == 1 || nbOfSeen == 0) {
                                    // The count is appended in bold after the label text already
                                    // in the view; both branches append the same markup, and it
                                    // happens once per parsed reply.
                                    seenCount.append(Html.fromHtml("<b>" + nbOfSeen + "</b>"));
                                } else {
                                    seenCount.append(Html.fromHtml("<b>" + nbOfSeen + "</b>"));
                                }
                                //afficher le nombre d'ajout au carnet
                                if (nbOfAdding == 1 || nbOfAdding == 0) {
                                    addCount.append(Html.fromHtml("<b>" + nbOfAdding + "</b>"));
                                } else {
                                    addCount.append(Html.fromHtml("<b>" + nbOfAdding + "</b>"));
                                }
                                //ajuster l'etat du bouton 'carnet' en determinant si l'opportunité est enregistré ou pas
                                if (alreadyInNotes.equals("yes")) {
                                    // Only "yes" switches the button to its delete state; any
                                    // other reply keeps the "add" state set in onCreateView, which
                                    // the notepad listener reads.
                                    notesButton.setText(getString(R.string.delete_note));
                                    notesButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                                    notesButton.setContentDescription("delete");
                                }
                                //determiner l'etat du bouton souscription/Desouscription
                                if (subscribed.equals("yes")) {
                                    // Only "yes" switches to the unsubscribe state; the content
                                    // description "subscribe_off" is what the click listener below
                                    // tests.
                                    OpportunityDetailsFragment.this.alreadySubscribed.setVisibility(View.VISIBLE);
                                    OpportunityDetailsFragment.this.subscribeButton.setText(getString(R.string.to_subscribe_off));
                                    OpportunityDetailsFragment.this.subscribeButton.setContentDescription("subscribe_off");
                                }
                                //Action à faire quand le bouton souscription/Desouscription est Cliqué
                                OpportunityDetailsFragment.this.subscribeButton.setOnClickListener(new View.OnClickListener() {

                                    // The content description holds the button state: "subscribe"
                                    // asks for login when no user_login is stored and otherwise
                                    // subscribes, "subscribe_off" unsubscribes.
                                    @Override
                                    public void onClick(View view) {
                                        //determiner l'action à faire quand le bouton est Cliqué un la demande de Souscrire
                                        if (subscribeButton.getContentDescription().toString().equals("subscribe")) {
                                            //si l'utilisateur n'est pas connecté alors lui demander de le faire
                                            if (userPreferences.getString("user_login", "").equals("")) {
                                                showLoginRequest(getString(R.string.subscribe), getString(R.string.login_request_for_subscribe), "subscribe");
                                            } else {
                                                // The subscription targets the author, not the
                                                // opportunity, so it covers everything that author
                                                // publishes.
                                                subscribe(authorId);
                                            }
                                        } else if (subscribeButton.getContentDescription().toString().equals("subscribe_off")) {
                                            unsubscribe(authorId);   //arreter la souscription
                                        }
                                    }
                                });
                                //si l'opportunité n'existe plus
                                //cacher la ligne des commandes ce qui ne sera plus disponibles
                                //desactiver le bouton 'carnet'
                                if (state.equals("deleted")) {
                                    // A deleted opportunity loses the command row and the edit
                                    // button, and notes and signalling are disabled. An expired
                                    // one loses the same, but its author or user 1 gets the
                                    // activity panel and the republish button. For
                                    // "expire_prevent" they get both buttons, and in any other
                                    // state the edit button alone.
                                    commandLayout.setVisibility(View.GONE);
                                    OpportunityDetailsFragment.this.notesButton.setEnabled(false);
                                    OpportunityDetailsFragment.this.signalizeLayout.setEnabled(false);
                                    editFab.setVisibility(View.GONE);
                                } else if (state.equals("expiried")) {
                                    commandLayout.setVisibility(View.GONE);
                                    OpportunityDetailsFragment.this.notesButton.setEnabled(false); //desactiver le bouton carnet
                                    OpportunityDetailsFragment.this.signalizeLayout.setEnabled(false);
                                    if (authorId == currentUserId || currentUserId == 1) {
                                        authorInformationLayout.setVisibility(View.GONE);
                                        activityLayout.setVisibility(View.VISIBLE);
                                        editFab.setVisibility(View.GONE);
                                        rePublishFab.setVisibility(View.VISIBLE);
                                    }
                                } else if (state.equals("expire_prevent")) {
                                    if (authorId == currentUserId || currentUserId == 1) {
                                        authorInformationLayout.setVisibility(View.GONE);
                                        activityLayout.setVisibility(View.VISIBLE);
                                        editFab.setVisibility(View.VISIBLE);
                                        rePublishFab.setVisibility(View.VISIBLE);
                                    }
                                } else if (authorId == currentUserId || currentUserId == 1) {
                                    authorInformationLayout.setVisibility(View.GONE);
                                    activityLayout.setVisibility(View.VISIBLE);
                                    editFab.setVisibility(View.VISIBLE);
                                }
                                if (state.equals("expiried")) {
                                    if (authorId == currentUserId || currentUserId == 1) {
                                        // For an expired opportunity seen by its author or user 1,
                                        // the republish dialog opens right after loading, anchored
                                        // on the fragment's root view.
                                        showRepublishDialog(getView(), state);
                                    }
                                }
                                //determiner l'action à faire sur la zone de la carte
                                if (isPlayServicesAvailable()) {
                                    // "0/0" means the opportunity has no exact position, so the
                                    // map stays without a marker.
                                    if (!location.equals("0/0")) {  //on a une position exacte, on affiche une carte avec un marqueur
                                        showMapMarker(parseLatLng(location), opportunityName);
                                    }
                                } else {
                                    // Without Play services the map and its tap area are hidden
                                    // and an error text takes their place.
                                    mapView.setVisibility(View.GONE);
                                    mapClick.setVisibility(View.GONE);
                                    playServiceError.setVisibility(View.VISIBLE);
                                }
                                // The loading overlay is hidden here and in the catch below, so a
                                // reply that fails to parse still uncovers the screen.
                                loadingBar.setVisibility(View.GONE);
                                loadingBackground.setVisibility(View.GONE);
                                //afficher le message de refus de l'opportunité
                                if (!messageForUser.trim().equals("")) {
                                    // A non-blank rejection message passed in the arguments is
                                    // shown once the data has loaded.
                                    showMessageDialog(getString(R.string.opportunity_deleted), messageForUser);
                                }
                                //affiche le message de suggestion de l'opportunité
                                if (!suggestionForUser.trim().equals("")) {
                                    // The suggestion argument has the form "title##text":
                                    // "Photo##Add a clearer photo" shows a dialog titled "Photo"
                                    // with the text "Add a clearer photo".
                                    showMessageDialog(suggestionForUser.split("##")[0], suggestionForUser.split("##")[1]);
                                }
                                //afficher l'image principal ou la video

                                if (!mainMedia.trim().equals("")) {
                                    if (!mainMedia.contains(".")) {
                                        //c'est une image

                                        mainImage.setVisibility(View.VISIBLE);
                                        imageProgress.setVisibility(View.VISIBLE);
                                        // The full image URL is kept in the content description so
                                        // the click handler can pass it to MediaViewer without
                                        // rebuilding it.
                                        mainImage.setContentDescription(appPreferences.getString(getString(R.string.get_image_opportunity_), "") + mainMedia + ".jpg");
                                        mainImage.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                ArrayList<String> links = new ArrayList<String>();
                                                links.add(mainImage.getContentDescription().toString());
                                                Intent intent = new Intent(getActivity(), MediaViewer.class);
                                                intent.putExtra("type_of_element", type);
                                                intent.putExtra("name_of_element", opportunityName);
                                                intent.putExtra("media_type", "main_media");
                                                intent.putExtra("id_of_element", opportunityId);
                                                intent.putExtra("category_of_element", "opportunities");
                                                intent.putStringArrayListExtra("links", links);
                                                intent.putExtra("current_position", 0);
                                                intent.putExtra("author", "other");
                                                startActivityForResult(intent, mediaRequestCode);
                                            }
                                        });

                                        // Images are looked up in three places in order: the app's
                                        // internal files, then AppConfig.DOWNLOAD_DIR_PATH, then
                                        // the network.
                                        if (!getActivity().getFileStreamPath(mainMedia + ".jpg").exists()) {
                                            if (!new File(AppConfig.DOWNLOAD_DIR_PATH, mainMedia + ".jpg").exists()) {
                                                // The tag records which file this view expects; each
                                                // callback compares it before showing the bitmap, so
                                                // a load that finishes for another name is not
                                                // displayed.
                                                mainImage.setTag(mainMedia + ".jpg");
                                                final String fileUrl = appPreferences.getString(getString(R.string.get_image_opportunity_), "") + mainMedia + ".jpg";
                                                // Every ".jpg" is removed from the URL before
                                                // loading, so a base "B/" and id "abc" give
                                                // "B/abc.jpg" and then "B/abc".
                                                Glide.with(getActivity()).asBitmap().load(fileUrl.replace(".jpg", ""))
                                                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

                                                            @Override
                                                            public void onLoadFailed(Drawable placeholder) {
                                                                //nouvel essai sans le "www."
                                                                Glide.with(getActivity()).asBitmap().load(fileUrl.replace("www.", "").replace(".jpg", ""))
                                                                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

                                                                            @Override
                                                                            public void onLoadFailed(Drawable placeholder) {
                                                                                super.onLoadFailed(placeholder);
                                                                            }

                                                                            @Override
                                                                            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                                                // Saving the bitmap to internal storage under name +
                                                                                // ".jpg" makes the next load of this opportunity
                                                                                // take the internal-files branch instead of the
                                                                                // network.
                                                                                ImageUtils.saveBitmapToInternal(getActivity(), bitmap, mainMedia + ".jpg");
                                                                                if (mainImage.getTag().equals(mainMedia + ".jpg")) {
                                                                                    mainImage.setImageBitmap(bitmap);
                                                                                    imageProgress.setVisibility(View.GONE);
                                                                                }
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                                ImageUtils.saveBitmapToInternal(getActivity(), bitmap, mainMedia + ".jpg");
                                                                if (mainImage.getTag().equals(mainMedia + ".jpg")) {
                                                                    mainImage.setImageBitmap(bitmap);
                                                                    imageProgress.setVisibility(View.GONE);
                                                                }
                                                            }
                                                        });
                                            }else
                                            {
                                                mainImage.setTag(mainMedia + ".jpg");
                                                // The path is built by plain concatenation, so it
                                                // names the same file as the File check above only
                                                // when AppConfig.DOWNLOAD_DIR_PATH ends with a
                                                // separator.
                                                Glide.with(getActivity()).asBitmap().load("file://" + AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg").into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

                                                    @Override
                                                    public void onLoadFailed(Drawable placeholder) {
                                                        super.onLoadFailed(placeholder);
                                                    }

                                                    @Override
                                                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                        if (mainImage.getTag().equals(mainMedia + ".jpg")) {
                                                            mainImage.setImageBitmap(bitmap);
                                                            imageProgress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                });

                                            }
                                        } else {
                                            mainImage.setTag(mainMedia + ".jpg");
                                            // The internal copy is read through its absolute path
                                            // as a file URI; the tag check below works as in the
                                            // network branch.
                                            Glide.with(getActivity()).asBitmap().load("file://" + getActivity().getFileStreamPath(mainMedia + ".jpg").getPath()).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

                                                @Override
                                                public void onLoadFailed(Drawable placeholder) {
                                                    super.onLoadFailed(placeholder);
                                                }

                                                @Override
                                                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                    if (mainImage.getTag().equals(mainMedia + ".jpg")) {
                                                        mainImage.setImageBitmap(bitmap);
                                                        imageProgress.setVisibility(View.GONE);
                                                    }
                                                }
                                            });

                                        }
                                    } else {
                                        //c'est une video

                                        player = new ExoPlayer.Builder(getActivity()).build();
                                        // A new player is built for each load and limited to
                                        // standard-definition tracks. The video URL is the video
                                        // base from preferences plus mainMedia, extension
                                        // included; the player is prepared and starts as soon as
                                        // it is ready, and onPause, onResume and onDestroy pause,
                                        // play and release it.
                                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setMaxVideoSizeSd().build());

                                        playerView.setPlayer(player);

                                        Uri videoUri = Uri.parse(appPreferences.getString(getString(R.string.get_video_opportunity_), "") + mainMedia);
                                        MediaItem mediaItem = new MediaItem.Builder().setUri(videoUri).build();
                                        player.setMediaItem(mediaItem);

                                        player.prepare();
                                        player.setPlayWhenReady(true);
                                    }
                                } else {
                                    noMediaFound.setVisibility(View.VISIBLE);
                                }
//afficher la photo du propriétaire si elle y est
                                if (!authorPhoto.trim().equals("")) {
                                    // The author photo uses the same lookup order as the main
                                    // image, internal files, download folder, then network, and
                                    // opens in MediaViewer as "author_photo" on click.
                                    OpportunityDetailsFragment.this.authorPhoto.setContentDescription(appPreferences.getString(getString(R.string.get_image_profil_), "") + authorPhoto + ".jpg");
                                    OpportunityDetailsFragment.this.authorPhoto.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<String> links = new ArrayList<String>();
                                            links.add(OpportunityDetailsFragment.this.authorPhoto.getContentDescription().toString());
                                            Intent intent = new Intent(getActivity(), MediaViewer.class);
                                            intent.putExtra("type_of_element", type);
                                            intent.putExtra("name_of_element", opportunityName);
                                            intent.putExtra("media_type", "author_photo");
                                            intent.putExtra("id_of_element", opportunityId);
                                            intent.putExtra("category_of_element", "opportunities");
                                            intent.putStringArrayListExtra("links", links);
                                            intent.putExtra("current_position", 0);
                                            intent.putExtra("author", "other");
                                            startActivityForResult(intent, mediaRequestCode);
                                        }
                                    });

                                    if (!getActivity().getFileStreamPath(authorPhoto + ".jpg").exists()) {
                                        if (!new File(AppConfig.DOWNLOAD_DIR_PATH, authorPhoto + ".jpg").exists()) {
                                            imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_profil_), "") + authorPhoto + ".jpg", OpportunityDetailsFragment.this.authorPhoto);
                                        } else {
                                            imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + authorPhoto + ".jpg", OpportunityDetailsFragment.this.authorPhoto);
                                        }
                                    } else {
                                        imageLoader.loadImage("file://" + getActivity().getFileStreamPath(authorPhoto + ".jpg").getPath(), OpportunityDetailsFragment.this.authorPhoto);
                                    }
                                }
                                boolean isMore = false;
                                // Extra image names are '/'-separated and read from last to first,
                                // so "a/b/c" adds views c, b, a in that order; empty or blank
                                // segments, as in "a//b", are skipped.
                                String[] names = moreImageString.split("/");
                                for (int i = names.length - 1; i >= 0; i--) {
                                    if (!names[i].trim().equals("")) {
                                        // Each item is inflated without a parent; the click
                                        // handler relies on every child of otherPhotoLayout being
                                        // a LinearLayout whose first child is the image view.
                                        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.other_image_item, null);
                                        ImageView imageView = view.findViewById(R.id.image_view);
                                        imageView.setContentDescription(appPreferences.getString(getString(R.string.get_image_opportunity_), "") + names[i] + ".jpg");
                                        imageView.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                ArrayList<String> links = new ArrayList<String>();
                                                // All extra-image URLs are collected in on-screen
                                                // order at click time, and current_position is the
                                                // index of the clicked item, so MediaViewer opens on
                                                // the tapped picture.
                                                for (int i = 0; i < otherPhotoLayout.getChildCount(); i++) {
                                                    LinearLayout linearLayout = (LinearLayout) otherPhotoLayout.getChildAt(i);
                                                    ImageView imageView = (ImageView) linearLayout.getChildAt(0);
                                                    links.add(imageView.getContentDescription().toString());
                                                }
                                                Intent intent = new Intent(getActivity(), MediaViewer.class);
                                                intent.putExtra("type_of_element", type);
                                                intent.putExtra("name_of_element", opportunityName);
                                                intent.putExtra("media_type", "more_image");
                                                intent.putExtra("id_of_element", opportunityId);
                                                intent.putExtra("category_of_element", "opportunities");
                                                intent.putStringArrayListExtra("links", links);
                                                intent.putExtra("current_position", otherPhotoLayout.indexOfChild(view));

                                                // "me" tells MediaViewer the viewer owns these
                                                // images; everyone else, user 1 included, gets
                                                // "other".
                                                intent.putExtra("author", authorId == currentUserId ? "me" : "other");
                                                startActivityForResult(intent, mediaRequestCode);
                                            }
                                        });

                                        otherPhotoLayout.addView(view);
                                        // A grey placeholder fills the item until the real image
                                        // arrives.
                                        imageView.setImageResource(R.color.colorGris);
                                        if (!getActivity().getFileStreamPath(names[i] + ".jpg").exists()) {
                                            if (!new File(AppConfig.DOWNLOAD_DIR_PATH, names[i] + ".jpg").exists()) {
                                                imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_opportunity_), "") + names[i] + ".jpg", imageView);
                                            } else {
                                                imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + names[i] + ".jpg", imageView);
                                            }
                                        } else {
                                            imageLoader.loadImage("file://" + getActivity().getFileStreamPath(names[i] + ".jpg").getPath(), imageView);
                                        }
                                        isMore = true;
                                    }
                                }
                                // The section stays hidden unless at least one non-blank name was
                                // found.
                                if (isMore) {
                                    otherImageSection.setVisibility(View.VISIBLE);
                                }
                                //marquer l'opportunité comme vu
                                if (alreadySeen.equals("no")) {
                                    // Only an explicit "no" triggers the seen request; markAsSeen
                                    // sends it without a watchdog and ignores its reply.
                                    markAsSeen();
                                }
                            } catch (JSONException e) {
                                // An empty reply (the opportunity no longer exists) or a missing
                                // key: the overlay is hidden and an error shown.
                                loadingBar.setVisibility(View.GONE);
                                loadingBackground.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // With no connection the timeout dialog doubles as the offline notice.
                    showTimeoutDialog();
                }
            }

            // The button's content description, "add" or "delete", decides which endpoint is
            // called; it flips only after a "success" reply, so the next tap sends the opposite
            // request.
            notepadLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Login is checked through the stored user_login string, while the request
                    // itself sends currentUserId.
                    if (userPreferences.getString("user_login", "").equals("")) {
                        showLoginRequest(getString(R.string.my_notes), getString(R.string.login_request_for_notepad), "my_notepad");
                    } else {
                        if (notesButton.getContentDescription().toString().equals("add")) {
                            com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
                            requestParams.put("user_id", currentUserId);
                            requestParams.put("id", opportunityId);
                            if (networkChecker.isConnected()) {
                                startTimeout();
                                NetworkRequests.postData(timeoutMs, appPreferences.getString(getString(R.string.add_to_notes_), ""), requestParams, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseBody, Throwable error) {
                                        // The watchdog is stopped before the attachment check, so
                                        // it is released even when the fragment has already left
                                        // its activity.
                                        timeoutThread.interrupt();
                                        requestPending = false;
                                        responseReceived = true;
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONObject res) {
                                        // The overload for a JSON error body forwards to the
                                        // string one, so both failure shapes share one handling
                                        // path.
                                        onFailure(statusCode, headers, (String) null, error);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                                        if (timedOut) {
                                            return;
                                        }
                                        timeoutThread.interrupt();
                                        requestPending = false;
                                        responseReceived = true;
                                        if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                                            return;
                                        }
                                        try {
                                            JSONObject resultObject = result.getJSONObject(0);
                                            String message = resultObject.getString("message");
                                            // Only "success" and "failed" change anything; any
                                            // other message, or a reply that fails to parse,
                                            // leaves the button as it was.
                                            if (message.equals("success")) {

                                                notesButton.setText(getString(R.string.delete_note));
                                                notesButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                                                notesButton.setContentDescription("delete");
                                                // The bar is anchored on the clicked notepad view.
                                                Snackbar.make(view, getString(R.string.opportunity_added_in_notes), Snackbar.LENGTH_LONG)
                                                        .setAction(getString(R.string.ok), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                            }
                                                        })
                                                        .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                                                        .show();
                                            } else if (message.equals("failed")) {

                                                // This bar stays until it is dismissed; its action
                                                // has an empty handler, so tapping it only closes
                                                // the bar.
                                                Snackbar.make(view, getString(R.string.error_adding), Snackbar.LENGTH_INDEFINITE)
                                                        .setAction(getString(R.string.try_again), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                            }
                                                        })
                                                        .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                                                        .show();
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                            } else {
                                showTimeoutDialog();
                            }
                        } else if (notesButton.getContentDescription().toString().equals("delete")) {
                            com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
                            requestParams.put("user_id", currentUserId);
                            requestParams.put("id", opportunityId);
                            if (networkChecker.isConnected()) {
                                startTimeout();
                                NetworkRequests.postData(timeoutMs, appPreferences.getString(getString(R.string.delete_from_notes_), ""), requestParams, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseBody, Throwable error) {
                                        timeoutThread.interrupt();
                                        requestPending = false;
                                        responseReceived = true;
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONObject res) {
                                        onFailure(statusCode, headers, (String) null, error);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                                        if (timedOut) {
                                            return;
                                        }
                                        timeoutThread.interrupt();
                                        requestPending = false;
                                        responseReceived = true;
                                        if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                                            return;
                                        }
                                        try {
                                            JSONObject resultObject = result.getJSONObject(0);
                                            String message = resultObject.getString("message");
                                            if (message.equals("success")) {
                                                notesButton.setText(getString(R.string.add_note));
                                                OpportunityDetailsFragment.this.notesButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorGris1));
                                                OpportunityDetailsFragment.this.notesButton.setContentDescription("add");
                                                Snackbar.make(view, getString(R.string.opportunity_deleted_from_notes), Snackbar.LENGTH_LONG)
                                                        .setAction(getString(R.string.ok), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                            }
                                                        })
                                                        .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                                                        .show();
                                            } else if (message.equals("failed")) {
                                                // This bar stays until it is dismissed.
                                                Snackbar.make(view, getString(R.string.error_deleting), Snackbar.LENGTH_INDEFINITE)
                                                        .setAction(getString(R.string.try_again), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                            }
                                                        })
                                                        .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                                                        .show();
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                            } else {
                                showTimeoutDialog();
                            }
                        }
                    }
                }
            });
            seenLayout.setOnClickListener(new View.OnClickListener() {

                //a propos des personnes qui ont vu
                @Override
                public void onClick(View view) {




                }
            });
            addToNoteLayout.setOnClickListener(new View.OnClickListener() {

                //comment by et date et nombre de fois on ajouter au carnet
                @Override
                public void onClick(View view) {
                    // Opens the list of people who saved this opportunity, with category
                    // "opportunity".
                    Intent intent = new Intent(getActivity(), SeenAndAddActivity.class);
                    intent.putExtra("id", opportunityId);
                    intent.putExtra("category_of_element", "opportunity");
                    startActivity(intent);
                }
            });
            commentLayout.setOnClickListener(new View.OnClickListener() {

                //commentaire
                @Override
                public void onClick(View view) {
                    // Guests get a login request. The author opens the comment list directly,
                    // while anyone else first chooses between public comments and a private
                    // discussion with the contact from the details reply.
                    if (userPreferences.getString("user_login", "").equals("")) {
                        showLoginRequest(getString(R.string.comment), getString(R.string.login_request_for_comment), "comment");
                    } else {
                        if (authorId == currentUserId) {
                            Intent intent = new Intent(getActivity(), OpportunityCommentsActivity.class);
                            intent.putExtra("author_id", authorId);
                            intent.putExtra("id", opportunityId);
                            intent.putExtra("name", opportunityName);
                            intent.putExtra("type", type);
                            intent.putExtra("main_media", mainMedia);
                            // The comments activity returns under commentRequestCode, and
                            // onActivityResult adds its "nb_comment" extra to the badge.
                            startActivityForResult(intent, commentRequestCode);
                        } else {
                            View v = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                            TextView publicComment = v.findViewById(R.id.public_comment);
                            TextView privateDiscussion = v.findViewById(R.id.private_discussion);
                            // Like the other dialogs in this class, the sheet spans the screen
                            // width and wraps its height.
                            final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                            dialog.setContentView(v);
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            dialog.show();

                            publicComment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getActivity(), OpportunityCommentsActivity.class);
                                    intent.putExtra("author_id", authorId);
                                    intent.putExtra("id", opportunityId);
                                    intent.putExtra("name", opportunityName);
                                    intent.putExtra("type", type);
                                    intent.putExtra("main_media", mainMedia);
                                    startActivityForResult(intent, commentRequestCode);
                                }
                            });

                            privateDiscussion.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Private discussion uses the contact fields from the details
                                    // reply and expects no result back.
                                    Intent intent = new Intent(getActivity(), MessagesActivity.class);
                                    intent.putExtra("contact_id", contactId);
                                    intent.putExtra("contact_photo", contactPhoto);
                                    intent.putExtra("contact_avatar", contactAvatar);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }
            });
            shareLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showShareDialog();
                }
            });
            signalizeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Signalling needs a stored login; otherwise SignalizeActivity opens for this
                    // id with category "opportunity".
                    if (userPreferences.getString("user_login", "").equals("")) {
                        showLoginRequest(getString(R.string.signalize), getString(R.string.login_request_for_signalize), "signalize");
                    } else {
                        Intent intent = new Intent(getActivity(), SignalizeActivity.class);
                        intent.putExtra("id", opportunityId);
                        intent.putExtra("category_of_element", "opportunity");
                        startActivity(intent);
                    }
                }
            });
            editFab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The clicked button is kept as anchorView for Snackbars shown later from
                    // onActivityResult.
                    anchorView = view;
                    showEditDialog();
                }
            });
            rePublishFab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Manual republish passes the current state, so the dialog text differs
                    // between "expiried" and "expire_prevent".
                    showRepublishDialog(view, state);
                }
            });

            mapClick.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // MapViewer receives the raw "latitude/longitude" string, including "0/0" when
                    // no exact position exists.
                    Intent intent = new Intent(getActivity(), MapViewer.class);
                    intent.putExtra("name", opportunityName);
                    intent.putExtra("location", location);
                    intent.putExtra("category_of_element", "opportunity");
                    startActivity(intent);
                }
            });
            //enregistrement du récepteur avec un intentFilter
            final IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("sms_permission_allowed");
            // The receiver is registered on the activity, not the fragment, and initialized keeps
            // it from being registered twice when onStart runs again.
            getActivity().registerReceiver(smsReceiver, theFilter);
            initialized = true;
        }
        // The parent call runs on every start, after the one-time setup.
        super.onStart();
    }

    public void openEmailRecovery() {
        //l'utilisateur a choisi la recuperation du mot de passe par email
        Intent intent = new Intent(getActivity(), EmailPasswordRecoveryActivity.class);
        // Request code 0 is not matched in onActivityResult, so the recovery result is not handled
        // here.
        startActivityForResult(intent, 0);
    }

    public void createTimeoutThread() {
        //affiche la boite de dialogue de timeout si aucune réponse n'est arrivée après timeoutMs
        timeoutThread = new Thread(new Runnable() {
            // Waits in timeoutMs / 20 steps of 20 ms; with 120000 that is 6000 steps, about two
            // minutes. Once responseReceived turns true the remaining steps skip their sleep and
            // finish at once. Interrupts are swallowed, so the flag alone decides whether the
            // empty message goes to timeoutHandler at the end.
            @Override
            public void run() {
                int sleep = timeoutMs / 20;
                for (int i = 0; i < sleep; i++) {
                    if (!responseReceived) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }
                // The final test covers a reply that arrives during the last sleep.
                if (!responseReceived) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    public void openPhoneRecovery() {
        //l'utilisateur a choisi la recuperation du mot de passe par SMS
        Intent intent = new Intent(getActivity(), PhonePasswordRecoveryActivity.class);
        // Reached from the recovery sheet and from the SMS permission broadcast with requester
        // "password_forgotten"; code 0 is not matched in onActivityResult either.
        startActivityForResult(intent, 0);
    }

    /**
     * No watchdog is started, the success reply is ignored and a failure only shows a toast. The
     * user id is read again from preferences, so it is 0 when no user is stored.
     */
    public void markAsSeen() {
        int userId = userPreferences.getInt("user_id", 0);
        com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);
        requestParams.put("id", opportunityId);
        requestParams.put("category_of_element", "opportunity");
        if (networkChecker.isConnected()) {
            NetworkRequests.postData(timeoutMs, appPreferences.getString(getString(R.string.set_seen_), ""), requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseBody, Throwable error) {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                }
            });
        } else {
            showTimeoutDialog();
        }
    }

    public void showPasswordRecoveryDialog() {
        // Bottom choice between recovery by phone and by email; each choice closes the sheet
        // before opening its activity.
        View v = getLayoutInflater().inflate(R.layout.dialog_password_recover, null);
        TextView phone = v.findViewById(R.id.phone);
        TextView email = v.findViewById(R.id.email);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        //l'utilisateur a choisi la recuperation du mot de passe par Telephone
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openPhoneRecovery();
            }
        });
        //l'utilisateur a choisi la recuperation du mot de passe par email
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openEmailRecovery();
            }
        });
    }

    /**
     * dialogLayout picks the user or administrator layout; the administrator layout must contain
     * the message_for_user field, which is looked up only when isAdmin is true, and its dialog
     * cannot be closed by touching outside.
     */
    public void showDeleteDialog(int dialogLayout, final boolean isAdmin) {
        LayoutInflater theInflater = getActivity().getLayoutInflater();
        View v = theInflater.inflate(dialogLayout, null);
        final TextView positiveButton = v.findViewById(R.id.positive_button);
        final TextView negativeButton = v.findViewById(R.id.negative_button);
        final ProgressBar loading = v.findViewById(R.id.loading);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        final EditText messageForUser;
        if (isAdmin) {
            messageForUser = v.findViewById(R.id.message_for_user);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            messageForUser = null;
        }
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int userId = userPreferences.getInt("user_id", 0);
                if (userId != 0) {
                    com.loopj.android.http.RequestParams theparams = new com.loopj.android.http.RequestParams();
                    theparams.put("id", opportunityId);
                    theparams.put("user_id", userId);
                    // isAdmin is tested first, so the null messageForUser of the user dialog is
                    // never read; an empty message is left out of the request.
                    if (isAdmin && !messageForUser.getText().toString().equals("")) {
                        theparams.put("message_for_user", messageForUser.getText().toString());
                    }
                    // The progress bar shows and both buttons are disabled before the connectivity
                    // test.
                    loading.setVisibility(View.VISIBLE);
                    positiveButton.setEnabled(false);
                    negativeButton.setEnabled(false);
                    if (networkChecker.isConnected()) {
                        // The dialog cannot be cancelled while the request runs. The failure
                        // callback, or a "failed" reply, makes it cancelable again.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        startTimeout();
                        // Uses the shared watchdog, so a slow reply also brings up the timeout
                        // dialog on top of this one.
                        NetworkRequests.postData(timeoutMs, appPreferences.getString(getString(R.string.delete_opportunity_), ""), theparams, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseBody, Throwable error) {
                                timeoutThread.interrupt();
                                requestPending = false;
                                responseReceived = true;
                                if (getActivity() == null) {
                                    return;
                                }
                                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONObject res) {
                                onFailure(statusCode, headers, (String) null, error);
                            }

                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                                if (timedOut) {
                                    return;
                                }
                                timeoutThread.interrupt();
                                requestPending = false;
                                responseReceived = true;
                                if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                                    return;
                                }
                                try {
                                    JSONObject resultObject = result.getJSONObject(0);
                                    String message = resultObject.getString("message");
                                    // On "success" the dialog closes, the notes button is
                                    // disabled, static reload flags on the map and list screens
                                    // are set, and the activity finishes with RESULT_OK and an
                                    // intent carrying the list position.
                                    if (message.equals("success")) {
                                        dialog.dismiss();
                                        loading.setVisibility(View.GONE);
                                        OpportunityDetailsFragment.this.notesButton.setEnabled(false);
                                        MapsActivity.reloadOnReturn = true;
                                        MapsActivity.keepCameraForOpportunity = true;
                                        ViewListActivityNew.horizontalProductsReady = true;
                                        Toast.makeText(getActivity(), R.string.opportunity_deleting_successed, Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent();
                                        intent.putExtra("position", OpportunityDetails.listPosition);
                                        getActivity().setResult(getActivity().RESULT_OK, intent);
                                        getActivity().finish();
                                    } else if (message.equals("failed")) {
                                        // On "failed" the buttons come back and the dialog can be
                                        // cancelled again with back, while touching outside stays
                                        // disabled.
                                        Toast.makeText(getActivity(), R.string.error_deleting, Toast.LENGTH_LONG).show();
                                        loading.setVisibility(View.GONE);
                                        positiveButton.setEnabled(true);
                                        negativeButton.setEnabled(true);
                                        dialog.setCancelable(true);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        });
                    } else {
                        showTimeoutDialog();
                    }
                } else {
                    // A missing stored user id ends here with a generic error toast, before any
                    // request is built.
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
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
     * Bottom sheet with the author's edit actions, each dismissing the sheet before acting.
     * Request codes 3, 4 and 5 return to onActivityResult and rebuild the screen; location edits
     * use 2 or 14.
     */
    public void showEditDialog() {
        LayoutInflater theInflater = getActivity().getLayoutInflater();
        View v = theInflater.inflate(R.layout.opportunity_edit_dialog, null);
        TextView edit = v.findViewById(R.id.edit);
        TextView changeLocation = v.findViewById(R.id.change_location);
        TextView editMainImage = v.findViewById(R.id.edit_main_image);
        TextView addMoreImage = v.findViewById(R.id.add_more_image);
        TextView customizeMarker = v.findViewById(R.id.customize_marker);
        TextView delete = v.findViewById(R.id.delete);
        LinearLayout sendSuggestionLayout = v.findViewById(R.id.send_suggestion_layout);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(v);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        // Extra images cannot be added while the opportunity has no main media.
        if (mainMedia.trim().equals("")) {
            addMoreImage.setEnabled(false);
        }
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), EditOpportunityActivity.class);
                intent.putExtra("id", opportunityId);
                // Type and name are taken from the views, while description and contacts come from
                // the fields filled by the load.
                intent.putExtra("type", typeText.getText().toString());
                intent.putExtra("name", nameText.getText().toString());
                intent.putExtra("description", description);
                intent.putExtra("telephone", telephone);
                intent.putExtra("email", email);
                intent.putExtra("web_site", webSite);
                startActivityForResult(intent, 3);
            }
        });
        //carte si les services google play sont disponibles, sinon choix du pays
        changeLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent;
                // With Play services the map-based EditLocationActivity opens under
                // locationRequestCode; without them EditCountryActivity opens under 14.
                if (isPlayServicesAvailable()) {
                    intent = new Intent(getActivity(), EditLocationActivity.class);
                    intent.putExtra("id", opportunityId);
                    startActivityForResult(intent, locationRequestCode);
                } else {
                    intent = new Intent(getActivity(), EditCountryActivity.class);
                    intent.putExtra("id", opportunityId);
                    startActivityForResult(intent, 14);
                }
            }
        });
        editMainImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), EditImageActivity.class);
                intent.putExtra("id", opportunityId);
                intent.putExtra("set_image_mode", "main_media");
                // The same image editor serves the main image and the extra images;
                // "set_image_mode" selects which one, with request codes 4 and 5.
                startActivityForResult(intent, 4);
            }
        });
        ///ici c'est d'ajout des images
        addMoreImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), EditImageActivity.class);
                intent.putExtra("id", opportunityId);
                intent.putExtra("set_image_mode", "more_image");
                startActivityForResult(intent, 5);
            }
        });
        customizeMarker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), CustomMarkerActivity.class);
                intent.putExtra("id", opportunityId);
                intent.putExtra("location", location);
                // The marker editor opens with startActivity, so its result does not reach
                // onActivityResult.
                startActivity(intent);
            }
        });
        //l'administrateur (id 1) a une boite de dialogue avec un message pour l'utilisateur
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Any user other than 1 gets the plain confirmation; user 1 gets the dialog with a
                // message field for the author.
                if (currentUserId != 1) {
                    showDeleteDialog(R.layout.user_delete_opportunity_dialog, false);
                } else {
                    showDeleteDialog(R.layout.admin_delete_opportunity_dialog, true);
                }
            }
        });
        // The suggestion entry is shown and wired only for user 1.
        if (currentUserId == 1) {
            sendSuggestionLayout.setVisibility(View.VISIBLE);
            sendSuggestionLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showSendSuggestionDialog();
                }
            });
        }
    }

    /**
     * Shows a login sheet whose form stays hidden until the phone codes arrive. The sign-in click
     * is handed to LoginClickListener together with the inputs, the form, the dialog and both
     * animations; reduceFormAnim ends by disabling the inputs and showing the spinner, and
     * expandFormAnim ends by enabling them again.
     */
    public void showLoginRequest(final String title, final String message, final String requester) {
        //afficher la boite de dialogue de demande de connexion
        View v = getLayoutInflater().inflate(R.layout.dialog_login_request, null);
        TextView titleText = v.findViewById(R.id.title);
        TextView messageText = v.findViewById(R.id.message);
        final LinearLayout form = v.findViewById(R.id.sign_in_form);
        final Spinner phoneCode = v.findViewById(R.id.country_code);
        final EditText email = v.findViewById(R.id.email);
        final EditText password = v.findViewById(R.id.password);
        final Button signInButton = v.findViewById(R.id.sign_in_button);
        final TextView signUp = v.findViewById(R.id.sign_up_now);
        final TextView passwordForgotten = v.findViewById(R.id.password_forgotten);
        final ProgressBar loading = v.findViewById(R.id.loading);
        final ArrayList<String> phoneCodes = new ArrayList<>();
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touching outside does not close the sheet, so the user leaves it with back or one of its
        // links.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        titleText.setText(title);
        messageText.setText(message);
        final Animation reduceFormAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.reduce_form);
        Animation expandFormAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.expand_form);
        reduceFormAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                email.setEnabled(false);
                password.setEnabled(false);
                signInButton.setEnabled(false);
                signUp.setEnabled(false);
                passwordForgotten.setEnabled(false);
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        expandFormAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                email.setEnabled(true);
                password.setEnabled(true);
                signInButton.setEnabled(true);
                signUp.setEnabled(true);
                passwordForgotten.setEnabled(true);
                loading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        signInButton.setOnClickListener(new LoginClickListener(
                OpportunityDetailsFragment.this,
                email,
                password,
                phoneCode,
                form,
                reduceFormAnim,
                dialog,
                expandFormAnim
        ));
        phoneCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner's first child is the view of the selected item; its text is turned
                // white.
                TextView selectedCode = (TextView) adapterView.getChildAt(0);
                selectedCode.setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        email.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.toString().matches("[0-9]+")) {
                    phoneCode.setVisibility(View.VISIBLE);
                } else {
                    phoneCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        signUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sign-up replaces this sheet with the choice between telephone and email.
                dialog.dismiss();
                //l'utilisateur a cliqué sur s'inscrire maintenant
                showLoginTypeDialog();
            }
        });
        passwordForgotten.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                //l'utilisateur a ouvrir la boite de dialog de recuperation du mot de passe
                showPasswordRecoveryDialog();
            }
        });
        //chargement des codes de pays
        form.setVisibility(View.INVISIBLE);
        // Loading the codes uses the shared watchdog, so a slow reply brings up the timeout
        // dialog.
        loading.setVisibility(View.VISIBLE);
        startTimeout();
        NetworkRequests.getJson(timeoutMs, appPreferences.getString(getString(R.string.access_phone_code_), ""), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseBody, Throwable error) {
                timeoutThread.interrupt();
                requestPending = false;
                responseReceived = true;
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                // On failure the form appears anyway, with an empty code list.
                form.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONObject res) {
                onFailure(statusCode, headers, (String) null, error);
            }

            // A failure with a JSON array body is forwarded too, so all three failure shapes show
            // the form and hide the spinner.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONArray res) {
                onFailure(statusCode, headers, (String) null, error);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                if (timedOut) {
                    return;
                }
                timeoutThread.interrupt();
                requestPending = false;
                responseReceived = true;
                if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                    return;
                }
                try {
                    // Each reply object contributes its phone_code in reply order; an empty array
                    // gives an empty spinner, but the form is still shown.
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject countryCode = result.getJSONObject(i);
                        phoneCodes.add(countryCode.getString("phone_code"));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, phoneCodes);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    phoneCode.setAdapter(adapter);
                    form.setVisibility(View.VISIBLE);
                    // The expand animation's end handler enables the inputs again.
                    form.startAnimation(expandFormAnim);
                    loading.setVisibility(View.GONE);
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Used for the rejection and suggestion notices after loading; it closes through its button or
     * back, not by touching outside.
     */
    public void showMessageDialog(String title, String message) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.message_for_user_dialog, null);
        TextView titleText = v.findViewById(R.id.title);
        TextView messageText = v.findViewById(R.id.message);
        TextView okButton = v.findViewById(R.id.ok_button);
        titleText.setText(title);
        messageText.setText(message);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //l'utilisateur a fermer la boite de dialogue de message utilisateur
                dialog.dismiss();
            }
        });
    }

    /**
     * Both choices open SignActivity and differ only in the "login_type" extra, "telephone" or
     * "email".
     */
    public void showLoginTypeDialog() {
        //afficher la boite de dialogue du type d'inscription souhaiter, (par email ou par téléphone)
        View v = getLayoutInflater().inflate(R.layout.dialog_new_account_login_type, null);
        TextView phone = v.findViewById(R.id.phone);
        TextView email = v.findViewById(R.id.email);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        phone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //vers une inscription par telephone
                Intent intent = new Intent(getActivity(), SignActivity.class);
                intent.putExtra("login_type", "telephone");
                startActivity(intent);
                dialog.dismiss();
            }
        });
        email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //vers une inscription par email
                Intent intent = new Intent(getActivity(), SignActivity.class);
                intent.putExtra("login_type", "email");
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }

    /**
     * The message is chosen by state; any state other than "expiried" or "expire_prevent" leaves
     * the layout's own text. RepublishClickListener receives the dialog, its progress bar and
     * buttons, and v as the anchor view.
     */
    public void showRepublishDialog(final View v, String state) {
        //afficher la boite de dialogue de demande de re publication de son opportunité de communauté
        LayoutInflater theInflater = getActivity().getLayoutInflater();
        View theView = theInflater.inflate(R.layout.re_publish_dialog, null);
        TextView message = theView.findViewById(R.id.message);
        TextView positiveButton = theView.findViewById(R.id.positive_button);
        final TextView negativeButton = theView.findViewById(R.id.negative_button);
        final ProgressBar loading = theView.findViewById(R.id.loading);
        if (state.equals("expiried")) {
            message.setText(getString(R.string.expiried_notice));
        } else if (state.equals("expire_prevent")) {
            message.setText(getString(R.string.expire_prevent_notice));
        }
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(theView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new RepublishClickListener(
                OpportunityDetailsFragment.this,
                dialog,
                loading,
                positiveButton,
                negativeButton,
                v
        ));
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    public void showSendSuggestionDialog() {
        //afficher la boite de dialogue d'envoi des suggestions par rapporta a une opportunité de la communauté
        LayoutInflater theInflater = getActivity().getLayoutInflater();
        View v = theInflater.inflate(R.layout.admin_send_suggestion_dialog, null);
        final TextView cancelButton = v.findViewById(R.id.cancel_button);
        final TextView sendButton = v.findViewById(R.id.send_button);
        final ProgressBar loading = v.findViewById(R.id.loading);
        final EditText titleForUser = v.findViewById(R.id.title_for_suggestion);
        final EditText suggestion = v.findViewById(R.id.suggestion_for_user);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Connectivity is tested before the user id, so offline the timeout dialog appears
                // even without a stored user.
                if (networkChecker.isConnected()) {
                    int myUserId = userPreferences.getInt("user_id", 0);
                    if (myUserId != 0) {
                        com.loopj.android.http.RequestParams theparams = new com.loopj.android.http.RequestParams();
                        theparams.put("id", opportunityId);
                        // This request uses the plural category "opportunities", as the
                        // MediaViewer extras do, while the seen, signal and add lists use
                        // "opportunity".
                        theparams.put("category_of_element", "opportunities");
                        theparams.put("user_id", myUserId);
                        theparams.put("title_of_suggestion", titleForUser.getText().toString());
                        theparams.put("suggestion_for_user", suggestion.getText().toString());
                        loading.setVisibility(View.VISIBLE);
                        sendButton.setEnabled(false);
                        cancelButton.setEnabled(false);
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        startTimeout();
                        // This request passes 500000 to NetworkRequests.putData, while the
                        // watchdog started just above still fires after timeoutMs.
                        NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.send_suggestion_), ""), theparams, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseBody, Throwable error) {
                                timeoutThread.interrupt();
                                requestPending = false;
                                responseReceived = true;
                                if (getActivity() == null) {
                                    return;
                                }
                                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONObject res) {
                                onFailure(statusCode, headers, (String) null, error);
                            }

                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                                if (timedOut) {
                                    return;
                                }
                                timeoutThread.interrupt();
                                requestPending = false;
                                responseReceived = true;
                                if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                                    return;
                                }
                                try {
                                    JSONObject resultObject = result.getJSONObject(0);
                                    String message = resultObject.getString("message");
                                    // On "success" the dialog closes; buttons stay disabled since
                                    // the dialog is gone.
                                    if (message.equals("success")) {
                                        dialog.dismiss();
                                        loading.setVisibility(View.GONE);
                                        Toast.makeText(getActivity(), R.string.suggestion_sent_successfully, Toast.LENGTH_LONG).show();
                                    } else if (message.equals("failed")) {
                                        // On "failed" the buttons and cancel by back come back;
                                        // touching outside stays disabled.
                                        Toast.makeText(getActivity(), R.string.error_sending_suggestion, Toast.LENGTH_LONG).show();
                                        loading.setVisibility(View.GONE);
                                        sendButton.setEnabled(true);
                                        cancelButton.setEnabled(true);
                                        dialog.setCancelable(true);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showTimeoutDialog();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Bottom sheet with two actions: share to another app, which needs a connection and a login,
     * and copy the share link, which needs neither.
     */
    public void showShareDialog() {
        //afficher la boite de dialogue de partage d'une opportunité vers d'autre application
        LayoutInflater theInflater = getActivity().getLayoutInflater();
        View v = theInflater.inflate(R.layout.opportunity_share_dialog, null);
        TextView share = v.findViewById(R.id.share);
        TextView copyLink = v.findViewById(R.id.copy_link);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(v);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (networkChecker.isConnected()) {
                    if (userPreferences.getString("user_login", "").equals("")) {
                        showLoginRequest(getString(R.string.share), getString(R.string.login_request_for_share), "share");
                    } else {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        File file;
                        String text;
                        // The text embeds type and name between asterisks and the description, cut
                        // to its first 100 characters plus "..." when longer, so a 150-character
                        // description keeps 100. The link comes from ImageUtils.buildShareLink.
                        if (description.length() > 100) {
                            text = getString(R.string.this_shared_by) + "\n*" + type + ": " + opportunityName + "* (" + description.substring(0, 100) + "...) \n\n" + getString(R.string.find_details) + " " + ImageUtils.buildShareLink("opportunity", opportunityId);
                        } else {
                            text = getString(R.string.this_shared_by) + "\n*" + type + ": " + opportunityName + "* (" + description + ") \n\n" + getString(R.string.find_details) + " " + ImageUtils.buildShareLink("opportunity", opportunityId);
                        }
                        // Without main media only the text is shared.
                        boolean mediaIsEmpty = mainMedia.trim().equals("");
                        intent.setType("text/plain");
                        if (!mediaIsEmpty) {
                            if (!mainMedia.contains(".")) {
                                // The attached file must sit in the download folder: an image uses
                                // mainMedia + ".jpg", a video its thumbnail. A file found only in
                                // internal storage is copied there first, and when neither exists
                                // the share stops with a toast asking to wait for the media.
                                if (new File(AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg").exists()) {
                                    file = new File(AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg");
                                } else if (!getActivity().getFileStreamPath(mainMedia + ".jpg").exists()) {
                                    Toast.makeText(getActivity(), getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    ImageUtils.copyToDownloadDir(getActivity(), getActivity().getFileStreamPath(mainMedia + ".jpg").getPath(), mainMedia + ".jpg");
                                    file = new File(AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg");
                                }
                            } else {
                                if (new File(AppConfig.DOWNLOAD_DIR_PATH + videoThumbnail + ".jpg").exists()) {
                                    file = new File(AppConfig.DOWNLOAD_DIR_PATH + videoThumbnail + ".jpg");
                                } else if (!getActivity().getFileStreamPath(videoThumbnail + ".jpg").exists()) {
                                    Toast.makeText(getActivity(), getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    ImageUtils.copyToDownloadDir(getActivity(), getActivity().getFileStreamPath(videoThumbnail + ".jpg").getPath(), videoThumbnail + ".jpg");
                                    file = new File(AppConfig.DOWNLOAD_DIR_PATH + videoThumbnail + ".jpg");
                                }
                            }
                            // FileProvider builds the URI only for an authority the app declares,
                            // so this string must match that declaration.
                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "belvitra.localizer.android.fileprovider", file));
                        }
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        // The chooser lets the user pick the target app; the intent type stays
                        // text/plain even with an attached image.
                        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                    }
                } else {
                    showTimeoutDialog();
                }
            }
        });
        copyLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ClipboardManager clMan = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the same link that the share text carries.
                ClipData clipData = ClipData.newPlainText("Copied link", ImageUtils.buildShareLink("opportunity", opportunityId));
                clMan.setPrimaryClip(clipData);
                Toast.makeText(getActivity(), getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showTimeoutDialog() {
        // The watchdog can fire after the fragment has left its activity, so no dialog is built
        // then.
        if (getActivity() == null) {
            return;
        }
        //afficher la boite de dialogue de timeout
        LayoutInflater theInflater = getActivity().getLayoutInflater();
        View theView = theInflater.inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = theView.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(theView);
        // Not cancelable, so back does not close it; only the button does.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Both putters read the "user_informations" file into userPreferences again and write one key
     * with apply, which saves in the background.
     */
    public void putUserInt(int mInt, String mKey) {
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = userPreferences.edit();
        preferencesEditor.putInt(mKey, mInt);
        preferencesEditor.apply();
    }

    public void putUserString(String mString, String mKey) {
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = userPreferences.edit();
        preferencesEditor.putString(mKey, mString);
        preferencesEditor.apply();
    }

    /**
     * The button is disabled while the request runs and enabled again on failure, "success" or
     * "failed"; on success the state flips to "subscribe_off". Offline only the timeout dialog
     * appears.
     */
    public void subscribe(int authId) {
        int userId = userPreferences.getInt("user_id", 0);
        com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);
        requestParams.put("author_id", authId);
        if (networkChecker.isConnected()) {
            subscribeButton.setEnabled(false);
            startTimeout();
            NetworkRequests.postData(timeoutMs, appPreferences.getString(getString(R.string.to_subscribe_), ""), requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseBody, Throwable error) {
                    timeoutThread.interrupt();
                    requestPending = false;
                    responseReceived = true;
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    subscribeButton.setEnabled(true);
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONObject res) {
                    onFailure(statusCode, headers, (String) null, error);
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                    if (timedOut) {
                        return;
                    }
                    timeoutThread.interrupt();
                    requestPending = false;
                    responseReceived = true;
                    if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                        return;
                    }
                    try {
                        JSONObject resultObject = result.getJSONObject(0);
                        String message = resultObject.getString("message");
                        if (message.equals("success")) {
                            OpportunityDetailsFragment.this.alreadySubscribed.setVisibility(View.VISIBLE);
                            OpportunityDetailsFragment.this.subscribeButton.setText(getString(R.string.to_subscribe_off));
                            OpportunityDetailsFragment.this.subscribeButton.setContentDescription("subscribe_off");
                            OpportunityDetailsFragment.this.subscribeButton.setEnabled(true);
                        } else if (message.equals("failed")) {
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                            OpportunityDetailsFragment.this.subscribeButton.setEnabled(true);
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
     * Mirror of subscribe against the unsubscribe endpoint; on "success" the state returns to
     * "subscribe" and the subscribed label is hidden.
     */
    public void unsubscribe(int authId) {
        int userId = userPreferences.getInt("user_id", 0);
        com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        requestParams.put("user_id", userId);
        requestParams.put("author_id", authId);
        if (networkChecker.isConnected()) {
            subscribeButton.setEnabled(false);
            startTimeout();
            NetworkRequests.postData(timeoutMs, appPreferences.getString(getString(R.string.to_subscribe_off_), ""), requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseBody, Throwable error) {
                    timeoutThread.interrupt();
                    requestPending = false;
                    responseReceived = true;
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    subscribeButton.setEnabled(true);
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONObject res) {
                    onFailure(statusCode, headers, (String) null, error);
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                    if (timedOut) {
                        return;
                    }
                    timeoutThread.interrupt();
                    requestPending = false;
                    responseReceived = true;
                    if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                        return;
                    }
                    try {
                        JSONObject resultObject = result.getJSONObject(0);
                        String message = resultObject.getString("message");
                        if (message.equals("success")) {
                            OpportunityDetailsFragment.this.alreadySubscribed.setVisibility(View.GONE);
                            OpportunityDetailsFragment.this.subscribeButton.setText(getString(R.string.subscribe));
                            OpportunityDetailsFragment.this.subscribeButton.setContentDescription("subscribe");
                            OpportunityDetailsFragment.this.subscribeButton.setEnabled(true);
                        } else if (message.equals("failed")) {
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                            OpportunityDetailsFragment.this.subscribeButton.setEnabled(true);
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        } else {
            showTimeoutDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clears layoutsAdjusted and adds another pair of listeners. firstLayoutDone and
        // secondLayoutDone are still true from the first layout, so the first callback after the
        // change resizes the four cells to the new width.
        final ViewTreeObserver parentTree = parentCommand.getViewTreeObserver();
        final ViewTreeObserver commandTree = commandLayout.getViewTreeObserver();
        layoutsAdjusted = false;
        parentTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                firstLayoutDone = true;
                if (!secondLayoutDone) {
                    return;
                }
                if (layoutsAdjusted) {
                    return;
                }
                //partageons egalement la barre de commande
                commentLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                // Each cell gets a quarter of the scroll parent's measured width with the
                // remainder dropped: 1080 px gives 270, and 1083 px also gives 270.
                notepadLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                shareLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                layoutsAdjusted = true;
            }
        });
        commandTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                secondLayoutDone = true;
                if (!firstLayoutDone) {
                    return;
                }
                if (layoutsAdjusted) {
                    return;
                }
                //partageons egalement la barre de commande
                commentLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                notepadLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                shareLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                layoutsAdjusted = true;
            }
        });
    }

    @Override
    public void onLowMemory() {
        // Forwarded so the MapView can release memory when the system asks.
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // MapView needs onCreate before its other lifecycle calls; null means no saved map state
        // is restored.
        mapView.onCreate(null);
    }

    /**
     * Every branch sits inside one catch-all. A null intent or a missing extra such as
     * location_provider, name_of_place or refresh is dropped silently, and super.onActivityResult
     * still runs. The request codes used here must stay distinct: 2, 3, 4, 5, 11, 14, 167 and 199.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // EditLocationActivity reports "location_provider": "current_location" keeps the
            // coordinates, both country names and a "lat/lon" location, then asks for a place name
            // under request code 11; "custom_location" only reloads the screen.
            if (requestCode == locationRequestCode) {
                if (resultCode == getActivity().RESULT_OK) {
                    final String provider = data.getStringExtra("location_provider");
                    if (provider.equals("current_location")) {
                        latitude = data.getDoubleExtra("location_latitude", 0);
                        longitude = data.getDoubleExtra("location_longitude", 0);
                        // Country names in French and English are derived from the coordinates by
                        // ImageUtils helpers and sent later with the update.
                        countryFr = ImageUtils.getCountryNameInFrench(getActivity(), latitude, longitude);
                        countryEn = ImageUtils.getCountryName2(getActivity(), latitude, longitude);
                        // Example: 4.05 and 9.7 give "4.05/9.7", the form parseLatLng reads.
                        location = latitude + "/" + longitude;
                        Intent intent = new Intent(getActivity(), LocationComplementActivity.class);
                        intent.putExtra("location_latitude", latitude);
                        intent.putExtra("location_longitude", longitude);
                        startActivityForResult(intent, 11);


                    } else if (provider.equals("custom_location")) {
                        Fragment fragment = new OpportunityDetailsFragment();
                        Bundle args = new Bundle();
                        args.putInt("id", opportunityId);
                        args.putInt("position", OpportunityDetails.listPosition);
                        args.putString("message_for_user", OpportunityDetails.messageForUser);
                        args.putString("suggestion_for_user", OpportunityDetails.suggestionForUser);
                        fragment.setArguments(args);
                        replaceFragment(fragment, "opportunity_details");
                    }
                }
            } else if (requestCode == 11) {
                if (resultCode == getActivity().RESULT_OK) {
                    // The map spinner and white overlay are shown while the update runs; the
                    // rebuild on success replaces them with a fresh screen.
                    loadingMapBar.setVisibility(View.VISIBLE);
                    whiteTransparent.setVisibility(View.VISIBLE);
                    String nameOfPlace = data.getStringExtra("name_of_place");
                    // A blank place name keeps the previous locality values; any other name sets
                    // both the English and the French locality.
                    if (!nameOfPlace.trim().equals("")) {
                        localityEn = nameOfPlace;
                        localityFr = nameOfPlace;
                    }
                    //on ecrit les donnés à modifier dans le serveur
                    int myId = userPreferences.getInt("user_id", 0);
                    // Without a stored user id nothing is sent.
                    if (myId != 0) {
                        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                        params.put("locale", locale);
                        params.put("id", opportunityId);
                        params.put("user_id", myId);
                        params.put("location_latitude", latitude);
                        params.put("location_longitude", longitude);
                        params.put("country_fr", countryFr);
                        params.put("country_en", countryEn);
                        params.put("locality_fr", localityFr);
                        params.put("locality_en", localityEn);
                        if (networkChecker.isConnected()) {
                            startTimeout();
                            NetworkRequests.postData(timeoutMs, appPreferences.getString(getString(R.string.edit_opportunity_location_), ""), params, new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseBody, Throwable error) {
                                    timeoutThread.interrupt();
                                    requestPending = false;
                                    responseReceived = true;
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONObject res) {
                                    onFailure(statusCode, headers, (String) null, error);
                                }

                                @Override
                                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray result) {
                                    if (timedOut) {
                                        return;
                                    }
                                    timeoutThread.interrupt();
                                    requestPending = false;
                                    responseReceived = true;
                                    if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                                        return;
                                    }
                                    try {
                                        JSONObject resultObject = result.getJSONObject(0);
                                        String message = resultObject.getString("message");
                                        // Success rebuilds the screen so it loads the new
                                        // position; "failed" shows a Snackbar anchored on the edit
                                        // button.
                                        if (message.equals("success")) {
                                            Fragment fragment = new OpportunityDetailsFragment();
                                            Bundle args = new Bundle();
                                            args.putInt("id", opportunityId);
                                            args.putInt("position", OpportunityDetails.listPosition);
                                            args.putString("message_for_user", OpportunityDetails.messageForUser);
                                            args.putString("suggestion_for_user", OpportunityDetails.suggestionForUser);
                                            fragment.setArguments(args);
                                            replaceFragment(fragment, "opportunity_details");
                                        } else if (message.equals("failed")) {
                                            Snackbar.make(anchorView, getString(R.string.error_changing), Snackbar.LENGTH_LONG).setAction(getString(R.string.ok), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            }).show();
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        } else {
                            showTimeoutDialog();
                        }
                    }
                }
            } else if (requestCode == 14) {
                //modification du pays ou de la localité
                if (resultCode == getActivity().RESULT_OK) {
                    // Country or locality changes come back already saved, so the screen only
                    // reloads.
                    Fragment fragment = new OpportunityDetailsFragment();
                    Bundle args = new Bundle();
                    args.putInt("id", opportunityId);
                    args.putInt("position", OpportunityDetails.listPosition);
                    args.putString("message_for_user", OpportunityDetails.messageForUser);
                    args.putString("suggestion_for_user", OpportunityDetails.suggestionForUser);
                    fragment.setArguments(args);
                    replaceFragment(fragment, "opportunity_details");
                }
            } else if (requestCode == 3) {
                if (resultCode == getActivity().RESULT_OK) {
                    // Text edits (3), main image changes (4) and extra images (5) reload the
                    // screen the same way.
                    Fragment fragment = new OpportunityDetailsFragment();
                    Bundle args = new Bundle();
                    args.putInt("id", opportunityId);
                    args.putInt("position", OpportunityDetails.listPosition);
                    args.putString("message_for_user", OpportunityDetails.messageForUser);
                    args.putString("suggestion_for_user", OpportunityDetails.suggestionForUser);
                    fragment.setArguments(args);
                    replaceFragment(fragment, "opportunity_details");
                }
            } else if (requestCode == 4) {
                if (resultCode == getActivity().RESULT_OK) {
                    Fragment fragment = new OpportunityDetailsFragment();
                    Bundle args = new Bundle();
                    args.putInt("id", opportunityId);
                    args.putInt("position", OpportunityDetails.listPosition);
                    args.putString("message_for_user", OpportunityDetails.messageForUser);
                    args.putString("suggestion_for_user", OpportunityDetails.suggestionForUser);
                    fragment.setArguments(args);
                    replaceFragment(fragment, "opportunity_details");
                }
            } else if (requestCode == 5) {
                if (resultCode == getActivity().RESULT_OK) {
                    Fragment fragment = new OpportunityDetailsFragment();
                    Bundle args = new Bundle();
                    args.putInt("id", opportunityId);
                    args.putInt("position", OpportunityDetails.listPosition);
                    args.putString("message_for_user", OpportunityDetails.messageForUser);
                    args.putString("suggestion_for_user", OpportunityDetails.suggestionForUser);
                    fragment.setArguments(args);
                    replaceFragment(fragment, "opportunity_details");
                }
            } else if (requestCode == mediaRequestCode) {
                if (resultCode == getActivity().RESULT_OK) {
                    final ArrayList<String> links = new ArrayList<String>();
                    data.getStringArrayListExtra("links");
                    // MediaViewer's "refresh" extra: "yes" reloads the screen, "no" keeps it as it
                    // is.
                    final String refresh = data.getStringExtra("refresh");
                    if (refresh.equals("yes")) {
                        Fragment fragment = new OpportunityDetailsFragment();
                        Bundle args = new Bundle();
                        args.putInt("id", opportunityId);
                        args.putInt("position", OpportunityDetails.listPosition);
                        args.putString("message_for_user", OpportunityDetails.messageForUser);
                        args.putString("suggestion_for_user", OpportunityDetails.suggestionForUser);
                        fragment.setArguments(args);
                        replaceFragment(fragment, "opportunity_details");
                    } else if (refresh.equals("no")) {

                    }
                }
            } else if (requestCode == commentRequestCode) {
                if (resultCode == getActivity().RESULT_OK) {
                    // nb_comment counts the new comments: with 3 shown and 2 added the badge reads
                    // 5, and 0 leaves it untouched.
                    int nbCommentsUpdated = data.getIntExtra("nb_comment", 0);
                    if (nbCommentsUpdated != 0) {
                        commentCount += nbCommentsUpdated;
                        commentNumber.setText(commentCount + "");
                        commentNumber.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception theException) {

        }
        // super.onActivityResult is called for every request code, after the catch.
        super.onActivityResult(requestCode, resultCode,
                data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //on recupere la langue attuellement choisi et on utiliser un configuration objet pour changer la langue
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        // onStart relies on both preference files and on the views assigned in this method.
        userPreferences 	 = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        // Only "fr" and "en" change the resource locale; any other stored value keeps the current
        // configuration. The change is applied before inflation so the layout picks up the chosen
        // language.
        final Configuration conf = new Configuration();
        locale = appPreferences.getString("locale", "");
        switch (locale) {
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_opportunity_details, container, false);
        //initialisations des variables
        authorPhoto = rootView.findViewById(R.id.author_photo);
        authorName = rootView.findViewById(R.id.author_name);
        noMediaFound = rootView.findViewById(R.id.no_media_found);
        seenCount = rootView.findViewById(R.id.nb_person_who_seen);
        addCount = rootView.findViewById(R.id.nb_person_who_add);
        subscribeButton = rootView.findViewById(R.id.subscribe);
        // The button starts in the "subscribe" state; the load switches it when the reply says the
        // user is subscribed.
        subscribeButton.setContentDescription("subscribe");
        alreadySubscribed = rootView.findViewById(R.id.already_subscribe);
        mainImage = rootView.findViewById(R.id.main_image);
        nameText = rootView.findViewById(R.id.name);
        typeText = rootView.findViewById(R.id.type);
        descriptionText = rootView.findViewById(R.id.description);
        otherPhotoLayout = rootView.findViewById(R.id.other_photo_layout);
        telephoneText = rootView.findViewById(R.id.telephone);
        authorEmailText = rootView.findViewById(R.id.email);
        webSiteText = rootView.findViewById(R.id.web_site);
        imageProgress = rootView.findViewById(R.id.image_loading);
        localityText = rootView.findViewById(R.id.locality);
        parentCommand = rootView.findViewById(R.id.parent_command);
        seenLayout = rootView.findViewById(R.id.seen_layout);

        addToNoteLayout = rootView.findViewById(R.id.add_to_note_layout);
        commandLayout = rootView.findViewById(R.id.command_layout);
        commentLayout = rootView.findViewById(R.id.comment);
        notesButton = rootView.findViewById(R.id.notes);
        // The notes button starts in the "add" state; the load switches it when the reply says the
        // opportunity is already saved.
        notesButton.setContentDescription("add");
        notepadLayout = rootView.findViewById(R.id.layout_notepad);
        shareLayout = rootView.findViewById(R.id.layout_share);
        notepadNumber = rootView.findViewById(R.id.notepad_number);
        commentNumber = rootView.findViewById(R.id.comment_number);
        signalizeLayout = rootView.findViewById(R.id.signalize);
        editFab = rootView.findViewById(R.id.edit);
        rePublishFab = rootView.findViewById(R.id.re_publish);
        opportunityContentLayout = rootView.findViewById(R.id.opportunity_content);
        activityLayout = rootView.findViewById(R.id.opportunity_activity);
        authorInformationLayout = rootView.findViewById(R.id.author_information);
        otherImageSection = rootView.findViewById(R.id.other_image_section);
        loadingBar = rootView.findViewById(R.id.loading);
        loadingBackground = rootView.findViewById(R.id.loading_background);
        loadingMapBar = rootView.findViewById(R.id.loading_map);
        playServiceError = rootView.findViewById(R.id.play_service_error);
        whiteTransparent = rootView.findViewById(R.id.white_transparent);
        // The map view gets its onCreate later, in onActivityCreated, and its marker after the
        // details reply.
        mapView = rootView.findViewById(R.id.map_view);
        mapClick = rootView.findViewById(R.id.map_clic);
        playerView = rootView.findViewById(R.id.idExoPlayerVIew);
        imageLayout = rootView.findViewById(R.id.image_layout);
        videoLayout = rootView.findViewById(R.id.video_layout);
        viewMoreDescription = rootView.findViewById(R.id.view_more_description);

        final ViewTreeObserver parentTree = parentCommand.getViewTreeObserver();
        final ViewTreeObserver commandTree = commandLayout.getViewTreeObserver();
        parentTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Sizing waits for both the scroll parent and the command row to be laid out;
                // whichever listener fires second divides the parent's width among the four cells,
                // and layoutsAdjusted keeps later layouts from repeating it.
                firstLayoutDone = true;
                if (!secondLayoutDone) {
                    return;
                }
                if (layoutsAdjusted) {
                    return;
                }
                //partageons egalement la barre de commande
                commentLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                notepadLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                shareLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                layoutsAdjusted = true;
            }
        });
        commandTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                secondLayoutDone = true;
                if (!firstLayoutDone) {
                    return;
                }
                if (layoutsAdjusted) {
                    return;
                }
                //partageons egalement la barre de commande
                commentLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                notepadLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                shareLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(parentCommand.getMeasuredWidth() / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                layoutsAdjusted = true;
            }
        });
        return rootView;
    }
}
