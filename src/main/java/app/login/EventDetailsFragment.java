/*
 * Shows one event loaded by id from a server URL kept in shared preferences, and lets the user act
 * on it: add it to or remove it from a calendar, subscribe to its author, comment, share and
 * report it. The author, or user id 1, can also edit or cancel it. onCreateView inflates the
 * layout, caches the views and arms the command bar sizing. onStart then, once per instance, sends
 * the details request, fills the views from the reply's first JSON object and wires the click
 * listeners. Every request that calls startTimeout shares one watchdog thread and the
 * timerRunning, timerStopped and timedOut flags with its reply handler. Results from launched
 * editors come back through onActivityResult, which mostly reloads by swapping in a fresh fragment
 * through openFragment.
 */
package app.login;

import android.app.Activity;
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

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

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
import belvitra.localizer.activities.EventDetails;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.MapViewer;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.PhonePasswordRecoveryActivity;
import belvitra.localizer.activities.SeenAndAddActivity;
import belvitra.localizer.activities.SignActivity;
import belvitra.localizer.activities.SignalizeActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_event.EventCommentsActivity;
import belvitra.localizer.fragments.fragments_event.LocationComplementActivity;
import belvitra.localizer.fragments.fragments_event.fragments_edit_event.EditCountryActivity;
import belvitra.localizer.fragments.fragments_event.fragments_edit_event.EditDateActivity;
import belvitra.localizer.fragments.fragments_event.fragments_edit_event.EditEventActivity;
import belvitra.localizer.fragments.fragments_event.fragments_edit_event.EditImageActivity;
import belvitra.localizer.fragments.fragments_event.fragments_edit_event.EditLocationActivity;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.gms.common.ConnectionResult;

public class EventDetailsFragment extends Fragment {

    /**
     * Read from app preferences in onCreateView and checked again by formatDateTime, so only the
     * values "fr" and "en" yield formatted dates; any other value, the empty default included,
     * makes formatDateTime return an empty string for real dates.
     */
    String locale = "";
    /**
     * userPreferences ("user_informations") supplies user_id and user_login. appPreferences
     * ("app_informations") supplies the locale and every server URL, each looked up under a string
     * resource key such as access_event_info_.
     */
    SharedPreferences userPreferences, appPreferences;
    public NetworkRequests apiClient;
    /**
     * Built in onStart. It loads the author photo and the extra image thumbnails, while the main
     * image goes through Glide directly.
     */
    private ImageUtils imageLoader;

    private TextView localityView;

    /**
     * Logged-in user id, read in onStart, with 0 when none is stored. A value of 0 skips the
     * details request. The value 1 reveals the owner controls on any event, the admin cancel
     * dialog and the suggestion entry.
     */
    int userId;

    private GoogleMap googleMap;

    private MapView mapView;
    private View mapClickView;

    private ProgressBar mapLoadingBar;

    private ExoPlayer player;

    /**
     * Taken from the "id" argument in onStart. It is sent with every request and passed to every
     * editor and viewer that is launched.
     */
    private int eventId;
    private String eventName = "";
    /**
     * Server name of the main media. A name without a dot is an image, fetched as the bare name
     * and cached as name.jpg. A name with a dot is streamed as video. Empty means the no-media
     * label is shown, and adding more images is disabled in the edit menu.
     */
    private String mainMedia = "";
    /**
     * Only the share action reads it, to attach a thumbnail file when the main media is a video.
     */
    private String videoThumbnail = "";
    /**
     * Coordinates as "latitude/longitude", the format parseLatLng splits. "0/0" means no position,
     * so no marker is placed. onActivityResult rewrites it when a current location is picked.
     */
    String location = "";
    int loadCount = 0;
    private String description = "";
    private String type = "";
    private int authorId;
    private String authorName;
    private String authorPhoto;
    private String contactPhoto;
    private String contactAvatar;
    private String startDate = "";
    private String endDate = "";
    private String telephone = "";
    private String email = "";
    private String webSite = "";

    private TextView playServiceErrorView;
    private View whiteTransparentView;

    private int pageSize = 20;

    private TextView noMediaView;
    private ProgressBar imageLoadingBar;
    private TextView seenCountView, addCountView;
    private TextView subscribeView, alreadySubscribedView;

    private TextView nameView, typeView, descriptionView;
    private LinearLayout otherPhotoLayout;
    private TextView startDateView, endDateView, telephoneView, emailView, webSiteView;

    private  HorizontalScrollView parentScrollView;
    private LinearLayout commandLayout;
    /**
     * These flags drive the command bar sizing set up in onCreateView and repeated on configuration
     * change.
     */
    private boolean layoutApplied;
    private boolean firstLayoutDone;
    private boolean secondLayoutDone;

    /**
     * Request code for every MediaViewer launch. onActivityResult reloads the screen for it when
     * the viewer returns refresh "yes".
     */
    private int mediaRequestCode = 199;
    
    private LinearLayout seenLayout, addToCalendarLayout;
    private LinearLayout commentLayout, diaryLayout, shareLayout;
    private TextView diaryButton;
    private TextView diaryCountView;
    private TextView commentCountView;
    private LinearLayout signalizeLayout;
    private FloatingActionButton editButton;

    /**
     * The edit button as last tapped. onActivityResult anchors the "failed" Snackbar of a location
     * change on it, so it must be set before that request's reply arrives.
     */
    private View clickedView;
     
    private LinearLayout eventActivityLayout;
    
    /**
     * These request codes are read in onActivityResult. They must stay distinct from each other and
     * from the literals 3, 4, 5, 6, 11 and 14. Launches with code 0 have no result handling.
     */
    private int commentRequestCode = 167, locationRequestCode = 2;

    /**
     * Consulted before each request; when it reports no connection, the timeout dialog is shown
     * instead of sending anything.
     */
    NetworkChecker connectionChecker;
    private LinearLayout eventContentLayout;
    private LinearLayout authorInfoLayout, otherImageSection;

    private ProgressBar loadingBar;
    private View loadingBackground;
    private ImageView authorPhotoView;
    private TextView authorNameView;
    private ImageView mainImageView;
    private final int refreshRequestCode = 202;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both preference files are opened before inflation, so the locale override below reaches
        // the resources before the layout strings are resolved.
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        
        locale = appPreferences.getString("locale","");
        Configuration config = new Configuration();
        // Only "fr" and "en" replace the resources' locale. Any other stored value, including the
        // empty default, leaves the configuration unchanged.
        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            default:
        }

        final View rootView = inflater.inflate(R.layout.fragment_event_details, container, false);

        authorPhotoView = (ImageView) rootView.findViewById(R.id.author_photo);
        authorNameView = (TextView) rootView.findViewById(R.id.author_name);
        noMediaView = (TextView) rootView.findViewById(R.id.no_media_found);
        imageLoadingBar = (ProgressBar) rootView.findViewById(R.id.image_loading);
        seenCountView = (TextView) rootView.findViewById(R.id.nb_person_who_seen);
        addCountView = (TextView) rootView.findViewById(R.id.nb_person_who_add);
        subscribeView = (TextView) rootView.findViewById(R.id.subscribe);
        // The content description doubles as the subscription state, "subscribe" or
        // "subscribe_off". The click listener, subscribe and unsubscribe read or write it instead
        // of keeping a separate field.
        subscribeView.setContentDescription("subscribe");
        alreadySubscribedView = (TextView) rootView.findViewById(R.id.already_subscribe);

        mainImageView = (ImageView) rootView.findViewById(R.id.main_image);
        nameView = (TextView) rootView.findViewById(R.id.name);
        typeView = (TextView) rootView.findViewById(R.id.type);
        descriptionView = (TextView) rootView.findViewById(R.id.description);
        otherPhotoLayout = (LinearLayout) rootView.findViewById(R.id.other_photo_layout);
        startDateView = (TextView) rootView.findViewById(R.id.start_date);
        endDateView = (TextView) rootView.findViewById(R.id.end_date);
        telephoneView= (TextView) rootView.findViewById(R.id.telephone);
        emailView = (TextView) rootView.findViewById(R.id.email);
        webSiteView = (TextView) rootView.findViewById(R.id.web_site);
        localityView = (TextView) rootView.findViewById(R.id.locality);

        parentScrollView = (HorizontalScrollView) rootView.findViewById(R.id.parent_command);
        seenLayout = (LinearLayout) rootView.findViewById(R.id.seen_layout);
        addToCalendarLayout = (LinearLayout) rootView.findViewById(R.id.add_to_calendar_layout);
        commandLayout = (LinearLayout) rootView.findViewById(R.id.command_layout);
        commentLayout = (LinearLayout) rootView.findViewById(R.id.comment);
        diaryLayout = (LinearLayout) rootView.findViewById(R.id.layout_diary);
        shareLayout = (LinearLayout) rootView.findViewById(R.id.layout_share);
        diaryButton = (TextView) rootView.findViewById(R.id.diary);
        // The same trick for the calendar state: "add" or "delete" picks the endpoint the calendar
        // click calls, and the reply handlers flip it.
        diaryButton.setContentDescription("add");
        diaryCountView = (TextView) rootView.findViewById(R.id.diary_number);
        commentCountView = (TextView) rootView.findViewById(R.id.comment_number);
        signalizeLayout = (LinearLayout) rootView.findViewById(R.id.signalize);
        editButton = (FloatingActionButton) rootView.findViewById(R.id.edit);
        eventContentLayout = (LinearLayout) rootView.findViewById(R.id.event_content);
        eventActivityLayout = (LinearLayout) rootView.findViewById(R.id.event_activity);
        authorInfoLayout = (LinearLayout) rootView.findViewById(R.id.author_information);
        otherImageSection = (LinearLayout) rootView.findViewById(R.id.other_image_section);

        loadingBar =(ProgressBar)  rootView.findViewById(R.id.loading);
        loadingBackground = rootView.findViewById(R.id.loading_background);

        mapLoadingBar = (ProgressBar) rootView.findViewById(R.id.loading_map);
        playServiceErrorView = (TextView) rootView.findViewById(R.id.play_service_error);
        whiteTransparentView = rootView.findViewById(R.id.white_transparent);

        mapView = (MapView) rootView.findViewById(R.id.map_view);
        mapClickView = rootView.findViewById(R.id.map_clic);

        playerView = (StyledPlayerView) rootView.findViewById(R.id.idExoPlayerVIew);
        imageLayout = (FrameLayout) rootView.findViewById(R.id.image_layout);
        videoLayout = (RelativeLayout) rootView.findViewById(R.id.video_layout);
        viewMoreView = rootView.findViewById(R.id.view_more_description);

        // The command width depends on the scroll view's measured width, which is known only after
        // layout. Each of the two listeners sets its own done flag and acts only once the other's
        // flag is also set, so the order of the two layout passes does not matter.
        final ViewTreeObserver observer = parentScrollView.getViewTreeObserver();
        final ViewTreeObserver itemsObserver = commandLayout.getViewTreeObserver();

        // Once both layouts are measured, each command takes a quarter of the bar width
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                firstLayoutDone = true;
                if (secondLayoutDone) {
                    if (layoutApplied)
                        return;
                    // Each of the four commands gets a quarter of the scroll view width, for
                    // example 1080 px gives 270 px. Integer division drops the remainder, so 1083
                    // px also gives 270 px each.
                    commentLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    diaryLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    shareLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    // setLayoutParams requests a new layout, which fires these listeners again.
                    // layoutApplied turns those later passes into no-ops, so sizing happens once
                    // per arming.
                    layoutApplied = true;
                }
            }
        });

        // Mirror of the listener above, attached to the inner command bar. Whichever of the two
        // fires second does the sizing.
        itemsObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                secondLayoutDone = true;
                if (firstLayoutDone) {
                    if (layoutApplied)
                        return;
                    commentLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    diaryLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    shareLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    layoutApplied = true;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        // initialized makes this whole setup run once per fragment instance, so a return to the
        // screen does not refetch the event, stack duplicate listeners or register the receiver
        // twice.
        if (!initialized) {
            apiClient = new NetworkRequests();
            connectionChecker = new NetworkChecker(getActivity());
            // Building a thread here means timeoutThread is set before any reply handler calls
            // interrupt on it. startTimeout replaces it with a fresh one when a timed request
            // starts.
            createTimeoutThread();
            imageLoader = new ImageUtils(getActivity());

            Bundle arguments = getArguments();
            // The fragment must be created with an arguments bundle; getInt falls back to 0 when
            // "id" is absent.
            eventId = arguments.getInt("id");
            // Both extras default to empty strings, and an empty or blank value shows no dialog
            // after loading.
            final String messageForUser = arguments.getString("message_for_user", "");
            final String suggestionForUser =arguments.getString("suggestion_for_user", "");
            userId = userPreferences.getInt("user_id", 0);
            final String locale = appPreferences.getString("locale","");

            // A stored user id of 0 means nobody is logged in. The details request is then not
            // sent at all, and only the listeners below are wired.
            if (userId != 0) {
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("id", eventId);
                params.put("user_id", userId);
                params.put("locale", locale);

                if (connectionChecker.isConnected()) {
                    startTimeout();
                    // The request carries id, user_id and locale. The URL comes from app
                    // preferences under the access_event_info_ key, and timeoutMillis is passed
                    // along to the network layer.
                    NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.access_event_info_), ""), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                            // When the watchdog fired first, timedOut is true and the user has
                            // already seen the timeout dialog, so this late reply is dropped
                            // without touching the views.
                            if (timedOut)
                                return;
                            // Stopping the watchdog takes three steps. Interrupt wakes it from its
                            // current sleep, timerRunning = false lets the next startTimeout
                            // create a new one, and timerStopped = true makes its remaining passes
                            // and final check do nothing. The other timed handlers repeat the same
                            // three lines.
                            timeoutThread.interrupt();
                            timerRunning = false;
                            timerStopped = true;
                            // Replies that land after EventDetails.currentFragment has moved away
                            // from "event_details" are ignored. openFragment keeps that static
                            // marker up to date.
                            if (!EventDetails.currentFragment.equals("event_details"))
                                return;

                            try {
                                // JSONObject.getString turns a JSON null into the text "null"
                                // rather than throwing, so a null locality reaches the check
                                // further down as "null". A key that is missing entirely throws
                                // and jumps to the catch block.
                                JSONObject eventObject = response.getJSONObject(0);
                                location = eventObject.getString("location");
                                String localityFr = eventObject.getString("locality");
                                eventName = eventObject.getString("name");
                                description = eventObject.getString("description");
                                type = eventObject.getString("type");
                                mainMedia = eventObject.getString("main_media");
                                videoThumbnail = eventObject.getString("video_thumbnail");
                                String moreImage = eventObject.getString("more_image");
                                startDate = eventObject.getString("start_date");
                                endDate = eventObject.getString("end_date");
                                telephone = eventObject.getString("telephone");
                                email = eventObject.getString("email");
                                webSite = eventObject.getString("web_site");
                                authorName = eventObject.getString("author_name");
                                authorPhoto = eventObject.getString("author_photo");
                                authorId = eventObject.getInt("author_id");
                                final String alreadyCalendar = eventObject.getString("already_in_calendar");
                                String alreadySeen = eventObject.getString("already_seen");
                                final int userIdOfPlaceAdder = eventObject.getInt("id_of_place_adder");
                                final String eventState = eventObject.getString("state");
                                final int seenCount = eventObject.getInt("nb_seen");
                                final int addCount = eventObject.getInt("nb_added");
                                final String alreadySubscribed = eventObject.getString("subscribed");
                                // commentCount and contactId are fields rather than locals,
                                // because the comment listener and onActivityResult read them
                                // after this callback has finished.
                                commentCount = eventObject.getInt("nb_comment");
                                contactId = eventObject.getInt("contact_id");
                                contactPhoto = eventObject.getString("contact_photo");
                                contactAvatar = eventObject.getString("contact_avatar");

                                // The calendar badge starts from the server's nb_added. The
                                // calendar add and delete replies later overwrite the badge with
                                // their own count.
                                diaryCount = addCount;

                                nameView.setText(eventName);
                                typeView.setText(type);
                                descriptionView.setText(description);
                                // getLineCount is only meaningful once the text has been laid out,
                                // so the check runs in a global layout listener.
                                // descriptionMeasured lets it act on the first pass only, even
                                // though the listener stays attached.
                                descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if(descriptionMeasured)
                                            return;
                                        // A description longer than four lines, say seven, shows
                                        // the view-more control in its "collapsed" state. Four
                                        // lines or fewer leaves it as the layout defines it.
                                        if(descriptionView.getLineCount() > 4){
                                            viewMoreView.setVisibility(View.VISIBLE);
                                            viewMoreView.setContentDescription("collapsed");
                                            viewMoreView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (viewMoreView.getContentDescription().equals("collapsed")) {
                                                        // Setting the max lines to the current line count
                                                        // and re-setting the text makes the TextView measure
                                                        // again at full height. The control then hides
                                                        // itself, so expanding is one-way.
                                                        descriptionView.setMaxLines(descriptionView.getLineCount());
                                                        descriptionView.setText(descriptionView.getText().toString());
                                                        viewMoreView.setBackgroundResource(R.drawable.view_less_gradient);
                                                        viewMoreView.setVisibility(View.GONE);
                                                        viewMoreView.setContentDescription("droped");
                                                    }
                                                    else if (viewMoreView.getContentDescription().equals("droped")){
                                                    }
                                                }
                                            });
                                        }
                                        descriptionMeasured = true;
                                    }
                                });
                                // Both dates go through formatDateTime. The share text later reads
                                // these formatted strings back from the views, not the raw server
                                // values.
                                startDateView.setText(formatDateTime(startDate));
                                endDateView.setText(formatDateTime(endDate));

                                // Several values are stored joined by ";" and shown separated by
                                // two spaces instead, for example "a;b" is displayed as "a  b".
                                telephoneView.setText(telephone.replace(";", "  "));
                                emailView.setText(email.replace(";", "  "));
                                webSiteView.setText(webSite.replace(";", "  "));

                                authorNameView.setText(authorName);
                                // An adder id of 0 leaves the author name plain and not clickable.
                                // Otherwise the name is tinted and opens LocationDetails for that
                                // id with request code 0, which onActivityResult does not handle.
                                if (userIdOfPlaceAdder != 0) {
                                    authorNameView.setTextColor(ContextCompat.getColor(EventDetailsFragment.this.getActivity(), R.color.colorPrimary));
                                    authorNameView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(EventDetailsFragment.this.getActivity(), LocationDetails.class);
                                            intent.putExtra("id", userIdOfPlaceAdder);
                                            intent.putExtra("position", 0);
                                            startActivityForResult(intent, 0);
                                        }
                                    });
                                }

                                // A count of 0 hides the badge entirely rather than showing "0".
                                // The calendar badge just below follows the same rule.
                                if (commentCount== 0) {
                                    commentCountView.setVisibility(View.GONE);
                                }
                                else {
                                    commentCountView.setText(commentCount + "");
                                    commentCountView.setVisibility(View.VISIBLE);
                                }

                                if (diaryCount == 0) {
                                    diaryCountView.setVisibility(View.GONE);
                                }
                                else {
                                    diaryCountView.setText(diaryCount + "");
                                    diaryCountView.setVisibility(View.VISIBLE);
                                }


                                // A blank locality or the literal text "null" hides the locality
                                // line. Otherwise it is shown as a single-line marquee that
                                // repeats forever (-1), and the marquee scrolls only while the
                                // view is selected.
                                if (!(localityFr.trim().equals("") || localityFr.trim().equals("null"))) {
                                    localityView.setText(localityFr);
                                    localityView.setVisibility(View.VISIBLE);
                                    localityView.setSingleLine();
                                    localityView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    localityView.setMarqueeRepeatLimit(-1);
                                    localityView.setSelected(true);
                                }
                                else {
                                    localityView.setVisibility(View.GONE);
                                }

                                // The count is appended in bold to whatever text the layout
                                // already gave the view, for example seenCount 3 adds a bold "3"
                                // after that label.
                                if (seenCount == 1 || seenCount == 0) {
                                    seenCountView.append(Html.fromHtml("<b>" + seenCount + "</b>"));
                                }
                                else {
                                    seenCountView.append(Html.fromHtml("<b>" + seenCount + "</b>"));
                                }

                                if (addCount == 1 || addCount == 0) {
                                    addCountView.append(Html.fromHtml("<b>" + addCount + "</b>"));
                                }
                                else {
                                    addCountView.append(Html.fromHtml("<b>" + addCount + "</b>"));
                                }

                                // Reflects the server's calendar state on the button: "yes"
                                // switches the text, colour and state marker to the delete form,
                                // and any other value keeps the "add" state set in onCreateView.
                                if (alreadyCalendar.equals("yes")) {
                                    diaryButton.setText(getString(R.string.delete_agenda));
                                    diaryButton.setTextColor(ContextCompat.getColor(EventDetailsFragment.this.getActivity(), R.color.colorPrimary));
                                    diaryButton.setContentDescription("delete");
                                }
                                // The same for the subscription: "yes" shows the subscribed badge
                                // and sets the "subscribe_off" marker that the click listener
                                // below reads.
                                if (alreadySubscribed.equals("yes")) {
                                    alreadySubscribedView.setVisibility(View.VISIBLE);
                                    subscribeView.setText(getString(R.string.to_subscribe_off));
                                    subscribeView.setContentDescription("subscribe_off");
                                }

                                // The state is read from the content description on every click,
                                // so it tracks the changes made by subscribe and unsubscribe
                                // without re-registering. Only subscribing requires a stored
                                // login; unsubscribing does not check one.
                                subscribeView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (subscribeView.getContentDescription().toString().equals("subscribe")) {
                                            if (userPreferences.getString("user_login", "").equals("")) {
                                                showLoginRequest(
                                                        getString(R.string.subscribe),
                                                        getString(R.string.login_request_for_subscribe),
                                                        "subscribe"
                                                );
                                            } else {
                                                subscribe(authorId);
                                            }
                                        }
                                        else if (subscribeView.getContentDescription().toString().equals("subscribe_off")) {
                                            unsubscribe(authorId);
                                        }
                                    }
                                });

                                // The author, or user id 1, sees the activity panel and the edit
                                // button in place of the author card. For a "canceled" event the
                                // calendar and report controls are also disabled and the edit
                                // button is hidden again.
                                if (authorId == userId || userId == 1) {
                                    authorInfoLayout.setVisibility(View.GONE);
                                    eventActivityLayout.setVisibility(View.VISIBLE);
                                    editButton.setVisibility(View.VISIBLE);

                                    if (eventState.equals("canceled")) {
                                        diaryButton.setEnabled(false);
                                        diaryLayout.setEnabled(false);
                                        signalizeLayout.setEnabled(false);

                                        editButton.setVisibility(View.GONE);
                                    }
                                }

                                // The map is used only when Play services reports success. Then
                                // "0/0" is skipped, so an event without a position shows the map
                                // without a marker. Otherwise the map and its tap area are hidden
                                // and an error label is shown.
                                if (isPlayServicesAvailable()) {
                                    if (!location.equals("0/0")) {
                                        addEventMarker(parseLatLng(location), eventName);
                                    }
                                }
                                else {
                                    mapView.setVisibility(View.GONE);
                                    mapClickView.setVisibility(View.GONE);
                                    playServiceErrorView.setVisibility(View.VISIBLE);
                                }

                                // The full-screen loading overlay is removed only after every text
                                // field has been filled.
                                loadingBar.setVisibility(View.GONE);
                                loadingBackground.setVisibility(View.GONE);

                                // A non-empty message_for_user argument is shown under the fixed
                                // event_deleted title.
                                if (!messageForUser.trim().equals("")) {
                                    showMessageDialog(getString(R.string.event_deleted), messageForUser);
                                }
                                // The suggestion argument must hold "##" between its title and its
                                // body, for example "Title##Body" shows the title "Title" and the
                                // body "Body".
                                if (!suggestionForUser.trim().equals("")) {
                                    showMessageDialog(suggestionForUser.split("##")[0], suggestionForUser.split("##")[1]);
                                }

                                if (!mainMedia.trim().equals("")) {
                                    // A name without a dot takes the image path, and a name with a
                                    // dot takes the video branch further down.
                                    if (!mainMedia.contains(".")) {
                                        imageLoadingBar.setVisibility(View.VISIBLE);
                                        // The content description keeps the full .jpg URL of the
                                        // image. The click handler passes that URL to MediaViewer
                                        // as its only link, at position 0.
                                        mainImageView.setContentDescription(appPreferences.getString(getString(R.string.get_image_event_), "") +mainMedia+".jpg");
                                        mainImageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ArrayList<String> links = new ArrayList<>();
                                                links.add(mainImageView.getContentDescription().toString());
                                                Intent intent = new Intent(EventDetailsFragment.this.getActivity(), MediaViewer.class);
                                                intent.putExtra("type_of_element", type);
                                                intent.putExtra("name_of_element", eventName);
                                                intent.putExtra("media_type", "main_media");
                                                intent.putExtra("id_of_element", eventId);
                                                intent.putExtra("category_of_element", "events");
                                                intent.putStringArrayListExtra("links", links);
                                                intent.putExtra("current_position", 0);
                                                intent.putExtra("author", "other");
                                                startActivityForResult(intent, mediaRequestCode);
                                            }
                                        });
                                        // The image is looked up in three places in order: the
                                        // app's internal file, then the shared download folder,
                                        // then the network. A network hit is saved to internal
                                        // storage as name.jpg, so the next visit takes the first
                                        // branch.
                                        if (!EventDetailsFragment.this.getActivity().getFileStreamPath(mainMedia + ".jpg").exists()) {
                                            if (!new File(AppConfig.DOWNLOAD_DIR_PATH, mainMedia + ".jpg").exists()) {
                                                // The tag records which file this view expects.
                                                // Every callback applies the bitmap and hides the
                                                // spinner only while the tag still equals this name.
                                                mainImageView.setTag(mainMedia + ".jpg");
                                                // The network URL is the image prefix plus the bare
                                                // name, without ".jpg", unlike the URL kept in the
                                                // content description.
                                                final String imageUrl = appPreferences.getString(getString(R.string.get_image_event_), "") +mainMedia;
                                                Glide.with(EventDetailsFragment.this.getActivity())
                                                        .asBitmap()
                                                        .load(imageUrl)
                                                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                            @Override
                                                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                                ImageUtils.saveBitmapToInternal(EventDetailsFragment.this.getActivity(), resource, mainMedia + ".jpg");
                                                                if (mainImageView.getTag().equals(mainMedia + ".jpg")) {
                                                                    mainImageView.setImageBitmap(resource);
                                                                    imageLoadingBar.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(Drawable placeholder) {
                                                                // Retry without the "www." prefix
                                                                Glide.with(EventDetailsFragment.this.getActivity())
                                                                        .asBitmap()
                                                                        .load(imageUrl.replace("www.", ""))
                                                                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                                            @Override
                                                                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                                                ImageUtils.saveBitmapToInternal(EventDetailsFragment.this.getActivity(), resource, mainMedia + ".jpg");
                                                                                if (mainImageView.getTag().equals(mainMedia + ".jpg")) {
                                                                                    mainImageView.setImageBitmap(resource);
                                                                                    imageLoadingBar.setVisibility(View.GONE);
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onLoadFailed(Drawable placeholder) {
                                                                                super.onLoadFailed(placeholder);
                                                                            }
                                                                        });
                                                            }
                                                        });
                                            } else {
                                                // Download-folder hit: the file is loaded from disk
                                                // but not copied into internal storage, so later
                                                // visits come back to this branch.
                                                mainImageView.setTag(mainMedia + ".jpg");
                                                Glide.with(EventDetailsFragment.this.getActivity())
                                                        .asBitmap()
                                                        .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg")
                                                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                            @Override
                                                            public void onLoadFailed(Drawable placeholder) {
                                                                super.onLoadFailed(placeholder);
                                                            }

                                                            @Override
                                                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                                if (mainImageView.getTag().equals(mainMedia + ".jpg")) {
                                                                    mainImageView.setImageBitmap(resource);
                                                                    imageLoadingBar.setVisibility(View.GONE);
                                                                }
                                                            }
                                                        });
                                            }
                                        } else {
                                            mainImageView.setTag(mainMedia + ".jpg");
                                            Glide.with(EventDetailsFragment.this.getActivity())
                                                    .asBitmap()
                                                    .load("file://" + EventDetailsFragment.this.getActivity().getFileStreamPath(mainMedia + ".jpg").getPath())
                                                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                            if (mainImageView.getTag().equals(mainMedia + ".jpg")) {
                                                                mainImageView.setImageBitmap(resource);
                                                                imageLoadingBar.setVisibility(View.GONE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadFailed(Drawable placeholder) {
                                                            super.onLoadFailed(placeholder);
                                                        }
                                                    });
                                        }
                                    }
                                    else {
                                        // Video path: a new ExoPlayer is capped at SD resolution,
                                        // bound to playerView, and set to start as soon as it is
                                        // prepared. onPause pauses it, onResume plays it and
                                        // onDestroy stops and releases it.
                                        player = new ExoPlayer.Builder(EventDetailsFragment.this.getActivity()).build();
                                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setMaxVideoSizeSd().build());
                                        playerView.setPlayer(player);

                                        // The stream URL is the video prefix from preferences
                                        // followed by the media name exactly as received, dot
                                        // included.
                                        Uri uri = Uri.parse(appPreferences.getString(getString(R.string.get_video_event_), "") + mainMedia);
                                        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();

                                        player.setMediaItem(mediaItem);
                                        player.prepare();
                                        player.setPlayWhenReady( true);

                                    }
                                }
                                else {
                                    // An empty main media name only reveals the no-media label; no
                                    // viewer is wired.
                                    noMediaView.setVisibility(View.VISIBLE);
                                }

                                // The author photo uses the same content-description link and the
                                // same three-step lookup as the main image, but it loads through
                                // imageLoader and is not saved locally here.
                                if (!authorPhoto.trim().equals("")) {
                                    authorPhotoView.setContentDescription(appPreferences.getString(getString(R.string.get_image_profil_), "") + authorPhoto);
                                    authorPhotoView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ArrayList<String> links = new ArrayList<>();
                                            links.add(authorPhotoView.getContentDescription().toString());
                                            Intent intent = new Intent(EventDetailsFragment.this.getActivity(), MediaViewer.class);
                                            intent.putExtra("type_of_element", type);
                                            intent.putExtra("name_of_element", eventName);
                                            intent.putExtra("media_type", "author_photo");
                                            intent.putExtra("id_of_element", eventId);
                                            intent.putExtra("category_of_element", "events");
                                            intent.putStringArrayListExtra("links", links);
                                            intent.putExtra("current_position", 0);
                                            intent.putExtra("author", "other");
                                            startActivityForResult(intent, mediaRequestCode);
                                        }
                                    });
                                    if (!EventDetailsFragment.this.getActivity().getFileStreamPath(authorPhoto + ".jpg").exists()) {
                                        if (!new File(AppConfig.DOWNLOAD_DIR_PATH, authorPhoto + ".jpg").exists()) {
                                            imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_profil_), "") + authorPhoto + ".jpg", authorPhotoView);
                                        } else {
                                            imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + authorPhoto + ".jpg", authorPhotoView);
                                        }
                                    }
                                    else {
                                        imageLoader.loadImage("file://" + EventDetailsFragment.this.getActivity().getFileStreamPath(authorPhoto + ".jpg").getPath(), authorPhotoView);
                                    }
                                }

                                final boolean[] hasOtherImage = {false};
                                // more_image is a "/"-separated list of names. For "a//b" the
                                // split gives "a", "", "b", and the blank entry is skipped.
                                // Walking from the end adds the last name first, so "a/b" shows b
                                // before a.
                                String[] otherImageLinks = moreImage.split("/");
                                for (int i = otherImageLinks.length -1; i >= 0; i -- ) {
                                    if (!otherImageLinks[i].trim().equals("")) {
                                        LayoutInflater inflater=(LayoutInflater)EventDetailsFragment.this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                        // A fresh item view is inflated without a parent and added
                                        // to otherPhotoLayout below. The click handler later
                                        // relies on that order to find the item's position.
                                        final View otherImageItemView = inflater.inflate(R.layout.other_image_item, null);
                                        final ImageView imageView = (ImageView) otherImageItemView.findViewById(R.id.image_view);
                                        imageView.setContentDescription(appPreferences.getString(getString(R.string.get_image_event_), "")+otherImageLinks[i]+".jpg");
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ArrayList<String> links = new ArrayList<>();
                                                // At click time the viewer receives the URL of every
                                                // thumbnail in on-screen order, read back from each
                                                // child's content description. This needs each child
                                                // to be a LinearLayout whose first child is the
                                                // ImageView, as other_image_item provides.
                                                for (int i = 0; i < otherPhotoLayout.getChildCount(); i++) {
                                                    LinearLayout wrapperView = (LinearLayout) otherPhotoLayout.getChildAt(i);
                                                    ImageView childView = (ImageView) wrapperView.getChildAt(0);
                                                    String link = childView.getContentDescription().toString();
                                                    links.add(link);
                                                }
                                                Intent intent = new Intent(EventDetailsFragment.this.getActivity(), MediaViewer.class);
                                                intent.putExtra("media_type", "more_image");
                                                intent.putExtra("id_of_element", eventId);
                                                intent.putExtra("category_of_element", "events");
                                                intent.putStringArrayListExtra("links", links);
                                                // The position is the tapped item's index in the
                                                // strip, so with the strip b, a, tapping a opens the
                                                // viewer at position 1.
                                                intent.putExtra("current_position", otherPhotoLayout.indexOfChild(otherImageItemView));
                                                // The author flag is "me" only when the viewer is
                                                // the event's author; user id 1 gets "other" here
                                                // even though the edit controls were shown to that
                                                // user.
                                                intent.putExtra("author", authorId == userId ? "me" : "other");
                                                startActivityForResult(intent, mediaRequestCode);
                                            }
                                        });
                                        otherPhotoLayout.addView(otherImageItemView);
                                        // A grey colour fills the thumbnail until imageLoader
                                        // replaces it.
                                        imageView.setImageResource(R.color.colorGris);
                                        if (!EventDetailsFragment.this.getActivity().getFileStreamPath(otherImageLinks[i] + ".jpg").exists()) {
                                            if (!new File(AppConfig.DOWNLOAD_DIR_PATH, otherImageLinks[i] + ".jpg").exists()) {
                                                imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_event_), "") + otherImageLinks[i] + ".jpg", imageView);
                                            } else {
                                                imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + otherImageLinks[i] + ".jpg", imageView);
                                            }
                                        }
                                        else {
                                            imageLoader.loadImage("file://" + EventDetailsFragment.this.getActivity().getFileStreamPath(otherImageLinks[i] + ".jpg").getPath(), imageView);
                                        }
                                        // Set once any non-blank name has been added. The
                                        // extra-images section is revealed only then, so an empty
                                        // or all-blank list keeps it hidden.
                                        hasOtherImage[0] = true;
                                    }
                                }
                                if (hasOtherImage[0]) {
                                    otherImageSection.setVisibility(View.VISIBLE);
                                }

                                // Only the exact value "no" triggers markSeen, which sends the
                                // seen marker once for each successful details load.
                                if (alreadySeen.equals("no")) {
                                    markSeen();
                                }
                            } catch (JSONException e) {
                                // An empty reply (the event no longer exists) or a missing key:
                                // the overlay is hidden and an error shown.
                                loadingBar.setVisibility(View.GONE);
                                loadingBackground.setVisibility(View.GONE);
                                Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Only the String-body failure overload is overridden. After a toast, a 4
                        // second timer replaces this fragment with a fresh one built from
                        // EventDetails' static values, which sends the whole details request
                        // again.
                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String result, Throwable throwable) {
                            if (getActivity() == null) {
                                return;
                            }
                            Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.please_wait_a_little), Toast.LENGTH_SHORT).show();
                            // CountDownTimer(4000, 1000) ticks about once a second, but onTick is
                            // empty; only onFinish, about 4 seconds later, does anything.
                            new CountDownTimer(4000, 1000) {
                                @Override
                                public void onTick(long l) {
                                }

                                @Override
                                public void onFinish() {
                                    // isAdded guards the delayed reload: if the fragment has left
                                    // its activity during the wait, openFragment would have no
                                    // activity to use.
                                    if (!EventDetailsFragment.this.isAdded())
                                        return;
                                    Fragment fragment = new EventDetailsFragment();
                                    Bundle b = new Bundle();
                                    b.putInt("id", EventDetails.elementId);
                                    b.putString("message_for_user", EventDetails.messageForUser);
                                    b.putString("suggestion_for_user", EventDetails.suggestionForUser);
                                    fragment.setArguments(b);
                                    openFragment(fragment, "event_details");
                                }
                            }.start();
                    }});
                }
                else {
                    showTimeoutDialog();
                }
            }

            diaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Without a stored login the shared login sheet opens under the "my_diary"
                    // request type. Otherwise the "add" or "delete" marker on diaryButton picks
                    // the endpoint.
                    String userLogin = userPreferences.getString("user_login", "");
                    if (userLogin.equals("")) {
                        showLoginRequest(
                                getString(R.string.my_calendar),
                                getString(R.string.login_request_for_diary),
                                "my_diary"
                        );
                    } 
                    else {
                        if (diaryButton.getContentDescription().toString().equals("add")) {
                            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                            // The user id is read from preferences again rather than taken from
                            // the userId field, so a login done since onStart is picked up.
                            params.put("user_id", userPreferences.getInt("user_id", 0));
                            params.put("id", eventId);
                            if (connectionChecker.isConnected()) {
                                startTimeout();
                                String url = appPreferences.getString(getString(R.string.add_to_calendar_), "");
                                JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                                        if (timedOut)
                                            return;
                                        timeoutThread.interrupt();
                                        timerRunning = false;
                                        timerStopped = true;
                                        if (!EventDetails.currentFragment.equals("event_details"))
                                            return;

                                        try {
                                            JSONObject responseJson = response.getJSONObject(0);
                                            String message = responseJson.getString("message");
                                            // On "success" the button switches to the delete form
                                            // and the badge shows the server's new nb_added, with
                                            // 0 hiding it. "failed" shows an indefinite Snackbar
                                            // whose action only dismisses it, and any other
                                            // message changes nothing.
                                            if (message.equals("success")) {
                                                diaryButton.setText(getString(R.string.delete_agenda));
                                                diaryButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                                diaryButton.setContentDescription("delete");

                                                int addCount = responseJson.getInt("nb_added");

                                                if (addCount == 0) {
                                                    diaryCountView.setVisibility(View.GONE);
                                                }
                                                else {
                                                    diaryCountView.setText(addCount + "");
                                                    diaryCountView.setVisibility(View.VISIBLE);
                                                }

                                                // The Snackbar is anchored to the tapped calendar
                                                // command, which Snackbar uses to find a parent to
                                                // show in.
                                                Snackbar snackbar = Snackbar
                                                        .make(view, getString(R.string.event_added_in_calendar), Snackbar.LENGTH_LONG)
                                                        .setAction(getString(R.string.ok), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                            }
                                                        });
                                                snackbar.setActionTextColor(ContextCompat.getColor(EventDetailsFragment.this.getActivity(), R.color.colorPrimary));
                                                snackbar.show();
                                            }
                                            else if (message.equals("failed")) {
                                                Snackbar snackbar = Snackbar
                                                        .make(view, getString(R.string.error_adding), Snackbar.LENGTH_INDEFINITE)
                                                        .setAction(getString(R.string.try_again), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                            }
                                                        });
                                                snackbar.setActionTextColor(ContextCompat.getColor(EventDetailsFragment.this.getActivity(), R.color.colorPrimary));
                                                snackbar.show();
                                            }
                                        } catch (JSONException e) {

                                        }
                                    }

                                    // The failure handler stops the watchdog before its
                                    // null-activity check, so the timer is cleared even when the
                                    // fragment has been detached.
                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                                        timeoutThread.interrupt();
                                        timerRunning = false;
                                        timerStopped = true;
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                                        // Passes the throwable as the fourth argument, which only
                                        // the String overload accepts, so this forwards rather
                                        // than calling itself.
                                        onFailure(statusCode, headers, (String) null, t);
                                    }
                                };
                                NetworkRequests.postData(timeoutMillis, url, params, handler);
                            }
                            else {
                                showTimeoutDialog();
                            }
                        }
                        else if (diaryButton.getContentDescription().toString().equals("delete")) {
                            // Removal mirrors the add request with the delete_from_agenda_ URL. On
                            // success the button returns to its grey "add" form.
                            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                            params.put("user_id", userPreferences.getInt("user_id", 0));
                            params.put("id", eventId);
                            if (connectionChecker.isConnected()) {
                                startTimeout();
                                String url = appPreferences.getString(getString(R.string.delete_from_agenda_), "");
                                JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                                        if (timedOut)
                                            return;
                                        timeoutThread.interrupt();
                                        timerRunning = false;
                                        timerStopped = true;
                                        if (!EventDetails.currentFragment.equals("event_details"))
                                            return;

                                        try {
                                            JSONObject responseJson = response.getJSONObject(0);
                                            String message = responseJson.getString("message");
                                            if (message.equals("success")) {
                                                diaryButton.setText(getString(R.string.add_agenda));
                                                diaryButton.setTextColor(ContextCompat.getColor(EventDetailsFragment.this.getActivity(), R.color.colorGris1));
                                                diaryButton.setContentDescription("add");

                                                int addCount = responseJson.getInt("nb_added");

                                                if (addCount == 0) {
                                                    diaryCountView.setVisibility(View.GONE);
                                                }
                                                else {
                                                    diaryCountView.setText(addCount + "");
                                                    diaryCountView.setVisibility(View.VISIBLE);
                                                }

                                                Snackbar snackbar = Snackbar
                                                        .make(view, getString(R.string.event_deleted_from_calendar), Snackbar.LENGTH_LONG)
                                                        .setAction(getString(R.string.ok), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                            }
                                                        });
                                                snackbar.setActionTextColor(ContextCompat.getColor(EventDetailsFragment.this.getActivity(), R.color.colorPrimary));
                                                snackbar.show();
                                            }
                                            else if (message.equals("failed")) {
                                                Snackbar snackbar = Snackbar
                                                        .make(view, getString(R.string.error_deleting), Snackbar.LENGTH_INDEFINITE)
                                                        .setAction(getString(R.string.try_again), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                            }
                                                        });
                                                snackbar.setActionTextColor(ContextCompat.getColor(EventDetailsFragment.this.getActivity(), R.color.colorPrimary));
                                                snackbar.show();
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                                        timeoutThread.interrupt();
                                        timerRunning = false;
                                        timerStopped = true;
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                                        onFailure(statusCode, headers, (String) null, t);
                                    }
                                };
                                NetworkRequests.postData(timeoutMillis, url, params, handler);
                            }
                            else {
                                showTimeoutDialog();
                            }
                        }
                    }
                }
            });

            seenLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            // Opens the list of people who saw or added the event, with category "event". No login
            // is required.
            addToCalendarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SeenAndAddActivity.class);
                    intent.putExtra("id", eventId);
                    intent.putExtra("category_of_element", "event");
                    startActivity(intent);
                }
            });

            commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String userLogin = userPreferences.getString("user_login", "");
                    if (userLogin.equals("")) {
                        showLoginRequest(
                                getString(R.string.comment),
                                getString(R.string.login_request_for_comment),
                                "comment"
                        );
                    }
                    else {
                        // The author goes straight to the comments. Other users first pick, in a
                        // sheet, between public comments and a private chat. Both comment launches
                        // use commentRequestCode, so onActivityResult can add new comments to the
                        // badge.
                        if (authorId == userId) {
                            Intent intent = new Intent(getActivity(), EventCommentsActivity.class);
                            intent.putExtra("author_id", authorId);
                            intent.putExtra("id", eventId);
                            intent.putExtra("name", eventName);
                            intent.putExtra("type", typeView.getText().toString());
                            intent.putExtra("main_media", mainMedia);
                            startActivityForResult(intent, commentRequestCode);
                            return;
                        }
                        LayoutInflater inflater = getLayoutInflater();
                        View dialog_layout = inflater.inflate(R.layout.dialog_comment, null);
                        TextView publicComment = (TextView) dialog_layout.findViewById(R.id.public_comment);
                        TextView privateDiscussion = (TextView) dialog_layout.findViewById(R.id.private_discussion);
                        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                        dialog.setContentView(dialog_layout);
                        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        dialog.show();
                        publicComment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                Intent intent = new Intent(getActivity(), EventCommentsActivity.class);
                                intent.putExtra("author_id", authorId);
                                intent.putExtra("id", eventId);
                                intent.putExtra("name", eventName);
                                intent.putExtra("type", typeView.getText().toString());
                                intent.putExtra("main_media", mainMedia);
                                startActivityForResult(intent, commentRequestCode);
                            }
                        });
                        // The private chat uses contact_id, contact_photo and contact_avatar from
                        // the details reply, so it relies on the details request having completed.
                        privateDiscussion.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                Intent intent = new Intent(getActivity(), MessagesActivity.class);
                                intent.putExtra("contact_id", contactId);
                                intent.putExtra("contact_photo", contactPhoto);
                                intent.putExtra("contact_avatar", contactAvatar);
                                startActivity(intent);
                            }
                        });
                    }
                }
            });

            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showShareDialog();
                }
            });

            // Reporting needs a stored login. Otherwise SignalizeActivity opens for this event
            // with category "event", and no result is expected.
            signalizeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String userLogin = userPreferences.getString("user_login", "");
                    if (userLogin.equals("")) {
                        showLoginRequest(
                                getString(R.string.signalize),
                                getString(R.string.login_request_for_signalize),
                                "signalize"
                        );
                    }
                    else {
                        Intent intent = new Intent(getActivity(), SignalizeActivity.class);
                        intent.putExtra("id", eventId);
                        intent.putExtra("category_of_element", "event");
                        startActivity(intent);
                    }
                }
            });

            // The tapped view is kept in clickedView before the menu opens, because a later
            // location-change failure anchors its Snackbar on it.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickedView = view;
                    showEditMenu();
                }
            });

            // The map viewer receives the raw "latitude/longitude" text together with the event
            // name.
            mapClickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), MapViewer.class);
                    intent.putExtra("name", eventName);
                    intent.putExtra("location", location);
                    intent.putExtra("category_of_element", "event");
                    startActivity(intent);
                }
            });

            // The receiver is registered inside the once-only block and unregistered in onDestroy.
            // smsReceiver routes each "sms_permission_allowed" broadcast by its requester extra.
            IntentFilter signInFilter = new IntentFilter();
            signInFilter.addAction("sms_permission_allowed");
            getActivity().registerReceiver(smsReceiver, signInFilter);

            // Set last, so if any step above throws, the whole setup runs again on the next
            // onStart.
            initialized = true;
        }

        super.onStart();
    }

    /**
     * Sends the seen marker without a watchdog and ignores the success body, so nothing on screen
     * changes on success; a failure only shows a toast. Offline, the timeout dialog appears at
     * once.
     */
    public void markSeen() {
        int userId = userPreferences.getInt("user_id", 0);
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("user_id", userId);
        params.put("id", eventId);
        params.put("category_of_element", "event");
        if (connectionChecker.isConnected()) {
            String url = appPreferences.getString(getString(R.string.set_seen_), "");
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            };
            NetworkRequests.postData(timeoutMillis, url, params, handler);
        }
        else {
            showTimeoutDialog();
        }
    }

    public void subscribe(int authorId) {
        int userId = userPreferences.getInt("user_id", 0);
        // Returns before any request when the stored user is the author, so a user cannot
        // subscribe to themself.
        if (userId == authorId)
            return;
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("user_id", userId);
        params.put("author_id", authorId);
        if (connectionChecker.isConnected()) {
            // The view stays disabled while the request runs, so a second tap cannot send a
            // duplicate. The success, "failed" and failure paths re-enable it.
            subscribeView.setEnabled(false);
            startTimeout();
            String url = appPreferences.getString(getString(R.string.to_subscribe_), "");
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                    if (timedOut)
                        return;
                    timeoutThread.interrupt();
                    timerRunning = false;
                    timerStopped = true;
                    if (!EventDetails.currentFragment.equals("event_details"))
                        return;

                    try {
                        JSONObject responseJson = response.getJSONObject(0);
                        String message = responseJson.getString("message");
                        // On success the badge, text and "subscribe_off" marker change together,
                        // so the next tap in the listener calls unsubscribe.
                        if (message.equals("success")) {
                            alreadySubscribedView.setVisibility(View.VISIBLE);
                            subscribeView.setText(getString(R.string.to_subscribe_off));
                            subscribeView.setContentDescription("subscribe_off");

                            subscribeView.setEnabled(true);
                        }
                        else if (message.equals("failed")) {
                            Toast.makeText(EventDetailsFragment.this.getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                            subscribeView.setEnabled(true);
                        }
                    } catch (JSONException e) {

                    }
                }
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String result, Throwable throwable) {
                    timeoutThread.interrupt();
                    timerRunning = false;
                    timerStopped = true;
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    subscribeView.setEnabled(true);
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject res) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            };
            NetworkRequests.postData(timeoutMillis, url, params, handler);
        }
        else {
            showTimeoutDialog();
        }
    }

    /**
     * Mirror of subscribe with the to_subscribe_off_ URL, without the self check. Success hides
     * the badge and restores the "subscribe" marker.
     */
    public void unsubscribe(int authorId) {
        int userId = userPreferences.getInt("user_id", 0);
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("user_id", userId);
        params.put("author_id", authorId);
        if (connectionChecker.isConnected()) {
            subscribeView.setEnabled(false);
            startTimeout();
            String url = appPreferences.getString(getString(R.string.to_subscribe_off_), "");
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                    if (timedOut)
                        return;
                    timeoutThread.interrupt();
                    timerRunning = false;
                    timerStopped = true;
                    if (!EventDetails.currentFragment.equals("event_details"))
                        return;

                    try {
                        JSONObject responseJson = response.getJSONObject(0);
                        String message = responseJson.getString("message");
                        if (message.equals("success")) {
                            alreadySubscribedView.setVisibility(View.GONE);
                            subscribeView.setText(getString(R.string.subscribe));
                            subscribeView.setContentDescription("subscribe");

                            subscribeView.setEnabled(true);
                        }
                        else if (message.equals("failed")) {
                            Toast.makeText(EventDetailsFragment.this.getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                            subscribeView.setEnabled(true);
                        }
                    } catch (JSONException e) {

                    }
                }
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String result, Throwable throwable) {
                    timeoutThread.interrupt();
                    timerRunning = false;
                    timerStopped = true;
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    subscribeView.setEnabled(true);
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject res) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            };
            NetworkRequests.postData(timeoutMillis, url, params, handler);
        }
        else {
            showTimeoutDialog();
        }
    }


    /**
     * layout selects the user or admin cancel sheet. With hasMessageToUser the layout must contain
     * R.id.message_for_user, and the sheet then cannot be dismissed by tapping outside.
     */
    public void showCancelDialog(int layout, final boolean hasMessageToUser) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        EditText messageInput = null;
        View dialog_layout = inflater.inflate(layout, null);

        final TextView positive = (TextView) dialog_layout.findViewById(R.id.positive_button);
        final TextView negative = (TextView) dialog_layout.findViewById(R.id.negative_button);
        final ProgressBar loadingBar = (ProgressBar) dialog_layout.findViewById(R.id.loading);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_layout);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        if (hasMessageToUser) {
            messageInput = (EditText) dialog_layout.findViewById(R.id.message_for_user);
            dialog.setCanceledOnTouchOutside(false);
        }
        // messageInput is assigned twice, so it is not effectively final and the anonymous
        // listener below cannot capture it. This final copy is what the listener reads.
        final EditText messageForUserInput = messageInput;

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int userId = userPreferences.getInt("user_id", 0);
                // A stored user id of 0 sends nothing and only shows an error toast.
                if (userId != 0) {
                    com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                    params.put("id", eventId);
                    params.put("user_id", userId);

                    // The message is sent only for the admin sheet and only when it is not empty;
                    // an empty field omits the parameter entirely.
                    if (hasMessageToUser) {
                        if (!messageForUserInput.getText().toString().equals(""))
                            params.put("message_for_user", messageForUserInput.getText().toString());
                    }
                    // The spinner shows and both buttons are locked before the connection check.
                    // They are unlocked again only by a "failed" reply.
                    loadingBar.setVisibility(View.VISIBLE);
                    positive.setEnabled(false);
                    negative.setEnabled(false);
                    if (connectionChecker.isConnected()) {
                        // While the request is in flight neither back nor an outside tap can close
                        // the sheet. A failure re-allows both, and "failed" re-allows back only.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                        startTimeout();
                        String url = appPreferences.getString(getString(R.string.cancel_event_), "");
                        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                                if (timedOut)
                                    return;
                                timeoutThread.interrupt();
                                timerRunning = false;
                                timerStopped = true;
                                if (!EventDetails.currentFragment.equals("event_details"))
                                    return;

                                try {
                                    JSONObject responseObject = response.getJSONObject(0);
                                    String message = responseObject.getString("message");
                                    // Success puts the screen in the canceled state and raises the
                                    // static refresh flags. It then returns RESULT_OK with
                                    // EventDetails.position and calls finish().
                                    if (message.equals("success")) {
                                        dialog.dismiss();
                                        loadingBar.setVisibility(View.GONE);
                                        diaryButton.setEnabled(false);
                                        signalizeLayout.setEnabled(false);

                                        editButton.setVisibility(View.GONE);

                                        // These static flags on other screens are only set here,
                                        // never cleared by this class.
                                        MapsActivity.reloadOnReturn = true;
                                        MapsActivity.keepCameraForEvent = true;
                                        ViewListActivityNew.eventRefreshPending = true;
                                        Toast.makeText(EventDetailsFragment.this.getActivity(), R.string.event_deleting_successed, Toast.LENGTH_LONG).show();

                                        // The caller gets RESULT_OK with EventDetails.position in
                                        // the "position" extra. finish then closes the whole
                                        // activity, not just this fragment.
                                        Intent intent = new Intent();
                                        intent.putExtra("position", EventDetails.position);
                                        EventDetailsFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);

                                        EventDetailsFragment.this.getActivity().finish();
                                    } else if (message.equals("failed")) {
                                        Toast.makeText(EventDetailsFragment.this.getActivity(), R.string.error_deleting, Toast.LENGTH_LONG).show();
                                        loadingBar.setVisibility(View.GONE);
                                        positive.setEnabled(true);
                                        negative.setEnabled(true);
                                        dialog.setCancelable(true);
                                    }
                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String result, Throwable throwable) {
                                timeoutThread.interrupt();
                                timerRunning = false;
                                timerStopped = true;
                                if (getActivity() == null) {
                                    return;
                                }
                                Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();

                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject res) {
                                onFailure(statusCode, headers, (String) null, throwable);
                            }
                        };
                        // The request is given 500000 ms, but the watchdog still counts
                        // timeoutMillis, 120000 ms. If no reply has come by then, the timeout
                        // dialog shows and a later success is dropped by the timedOut check.
                        NetworkRequests.putData(500000, url, params, handler);
                    } else {
                        showTimeoutDialog();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A bottom sheet of editor entries. Each entry dismisses the sheet and launches an editor with
     * a fixed request code that onActivityResult turns into a reload: 3 for details, 4 for the
     * main image, 5 for more images, 6 for dates, and locationRequestCode or 14 for the place.
     */
    public void showEditMenu() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.event_edit_dialog, null);

        final TextView editEvent = (TextView) dialog_layout.findViewById(R.id.edit_event);
        final TextView editLocation = (TextView) dialog_layout.findViewById(R.id.edit_location);
        final TextView editMainImage = (TextView) dialog_layout.findViewById(R.id.edit_main_image);
        final TextView addMoreImage = (TextView) dialog_layout.findViewById(R.id.add_more_image);
        final TextView editDate = (TextView) dialog_layout.findViewById(R.id.report);
        final TextView cancel = (TextView) dialog_layout.findViewById(R.id.cancel);
        LinearLayout sendSuggestionLayout = (LinearLayout) dialog_layout.findViewById(R.id.send_suggestion_layout);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_layout);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        // Without a main media the "add more images" entry is disabled, so extra images can only
        // follow a main one.
        if (mainMedia.trim().equals(""))
            addMoreImage.setEnabled(false);

        editEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), EditEventActivity.class);
                intent.putExtra("id", eventId);
                intent.putExtra("type", typeView.getText().toString());
                intent.putExtra("name", nameView.getText().toString());
                intent.putExtra("description", description);
                intent.putExtra("telephone", telephone);
                intent.putExtra("email", email);
                intent.putExtra("web_site", webSite);
                startActivityForResult(intent, 3);
            }
        });

        editLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent;
                // With Play services the location editor answers on locationRequestCode and may
                // chain into request 11. Without it a country editor answers on 14, which just
                // reloads.
                if (isPlayServicesAvailable()) {
                    intent = new Intent(getActivity(), EditLocationActivity.class);
                    intent.putExtra("id", eventId);
                    startActivityForResult(intent, locationRequestCode);
                }
                else {
                    intent = new Intent(getActivity(), EditCountryActivity.class);
                    intent.putExtra("id", eventId);
                    startActivityForResult(intent, 14);
                }
            }
        });

        editMainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), EditImageActivity.class);
                intent.putExtra("id", eventId);
                intent.putExtra("set_image_mode", "main_media");
                startActivityForResult(intent, 4);
            }
        });

        addMoreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), EditImageActivity.class);
                intent.putExtra("id", eventId);
                intent.putExtra("set_image_mode", "more_image");
                startActivityForResult(intent, 5);
            }
        });

        editDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), EditDateActivity.class);
                intent.putExtra("id", eventId);
                startActivityForResult(intent, 6);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // User id 1 gets the admin sheet, which carries a message for the author and is
                // passed true; every other user gets the plain confirmation.
                if (userId != 1) {
                    showCancelDialog(R.layout.user_cancel_event_dialog, false);
                }
                else {
                    showCancelDialog(R.layout.admin_cancel_event_dialog, true);
                }
            }
        });

        // The suggestion entry is visible and wired only for user id 1; for everyone else it keeps
        // the layout's own visibility.
        if (userId == 1 ) {
            sendSuggestionLayout.setVisibility(View.VISIBLE);
            sendSuggestionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    showSuggestionDialog();
                }
            });
        }
    }

    /**
     * A one-button information sheet. An outside tap does not close it; only OK dismisses it.
     */
    public void showMessageDialog(String title, String content) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialog_layout = inflater.inflate(R.layout.message_for_user_dialog, null);

        TextView titleView = (TextView) dialog_layout.findViewById(R.id.title);
        TextView messageView = (TextView) dialog_layout.findViewById(R.id.message);
        TextView okButton = (TextView) dialog_layout.findViewById(R.id.ok_button);

        titleView.setText(title);
        messageView.setText(content);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the login sheet. The form stays hidden until the phone-code request answers or fails.
     * The two animations lock and unlock the inputs: reduce disables every control and shows the
     * spinner when it ends, and expand re-enables them and hides it.
     */
    public void showLoginRequest(String title, String message, final String requestType) {
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.dialog_login_request, null);

        final TextView mainTitleView = (TextView) dialog_layout.findViewById(R.id.title);
        final TextView mainMessageView = (TextView) dialog_layout.findViewById(R.id.message);
        final LinearLayout signInForm = (LinearLayout) dialog_layout.findViewById(R.id.sign_in_form);
        final Spinner countryCodeInput = (Spinner) dialog_layout.findViewById(R.id.country_code);
        final EditText emailInput = (EditText) dialog_layout.findViewById(R.id.email);
        final EditText passwordInput = (EditText) dialog_layout.findViewById(R.id.password);
        final Button signInButton = (Button) dialog_layout.findViewById(R.id.sign_in_button);
        final TextView signUpNowView = (TextView) dialog_layout.findViewById(R.id.sign_up_now);
        final TextView passwordForgottenView = (TextView) dialog_layout.findViewById(R.id.password_forgotten);
        final ProgressBar loadingView = (ProgressBar) dialog_layout.findViewById(R.id.loading);

        // Filled from the phone-code reply in server order, and used as the spinner's data.
        final ArrayList<String> phoneCodes = new ArrayList<>();

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_layout);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        mainTitleView.setText(title);
        mainMessageView.setText(message);

        final Animation reduceFormAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.reduce_form);
        final Animation expandFormAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.expand_form);

        reduceFormAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailInput.setEnabled(false);
                passwordInput.setEnabled(false);
                signInButton.setEnabled(false);
                signUpNowView.setEnabled(false);
                passwordForgottenView.setEnabled(false);

                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        expandFormAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailInput.setEnabled(true);
                passwordInput.setEnabled(true);
                signInButton.setEnabled(true);
                signUpNowView.setEnabled(true);
                passwordForgottenView.setEnabled(true);

                loadingView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The click listener receives the inputs, the form, the dialog and both animations, so the
        // sign-in step can drive the form state itself.
        signInButton.setOnClickListener(new app.login.SignInClickListener(this, emailInput, passwordInput, countryCodeInput, signInForm,  reduceFormAnimation, dialog, expandFormAnimation));

        // The spinner's first child is the view showing the selected code; it is recoloured white
        // on each selection.
        countryCodeInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // A purely numeric login is a phone number and needs a country code
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().matches("[0-9]+")) {
                    countryCodeInput.setVisibility(View.VISIBLE);
                } else {
                    countryCodeInput.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Both links dismiss the login sheet before opening the next sheet, so only one sheet is
        // showing at a time.
        signUpNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showSignUpDialog();
            }
        });

        passwordForgottenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showPasswordRecoverDialog();
            }
        });

        // The form is hidden before the request, so nothing can be typed until the country codes
        // answer.
        signInForm.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        // This fetch shares the fragment's single watchdog. If another timed request is already
        // running, startTimeout leaves that timer in place instead of starting a new one.
        startTimeout();
        String url = appPreferences.getString(getString(R.string.access_phone_code_), "");
        NetworkRequests.getJson(timeoutMillis, url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                if (timedOut)
                    return;
                timeoutThread.interrupt();
                timerRunning = false;
                timerStopped = true;
                if (!EventDetails.currentFragment.equals("event_details"))
                    return;
                try {
                    // Each element's phone_code is taken in reply order, so
                    // [{"phone_code":"+33"},{"phone_code":"+1"}] lists +33 first. Any element
                    // without the key throws, and the form then stays hidden.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject phoneCodeObject = response.getJSONObject(i);
                        phoneCodes.add(phoneCodeObject.getString("phone_code"));
                    }
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(EventDetailsFragment.this.getActivity(), android.R.layout.simple_spinner_item, phoneCodes);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countryCodeInput.setAdapter(arrayAdapter);

                    // The form is made visible before the expand animation starts, and that
                    // animation's end listener re-enables the inputs.
                    signInForm.setVisibility(View.VISIBLE);
                    signInForm.startAnimation(expandFormAnimation);
                    loadingView.setVisibility(View.GONE);
                } catch (JSONException e) {

                }
            }

            // On failure a toast appears and the form shows without codes.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s, Throwable
                    throwable) {
                timeoutThread.interrupt();
                timerRunning = false;
                timerStopped = true;
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                signInForm.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject res) {
                onFailure(statusCode, headers, (String) null, throwable);
            }

            // The expected reply is a JSON array, so the JSONArray failure variant is also routed
            // to the String handler.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray res) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Picks the sign-up method and opens SignActivity with login_type "telephone" or "email". The
     * sheet closes after the launch.
     */
    public void showSignUpDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.dialog_new_account_login_type, null);

        final TextView phone = (TextView) dialog_layout.findViewById(R.id.phone);
        final TextView email = (TextView) dialog_layout.findViewById(R.id.email);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_layout);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SignActivity.class);
                intent.putExtra("login_type", "telephone");
                startActivity(intent);
                dialog.dismiss();
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SignActivity.class);
                intent.putExtra("login_type", "email");
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }

    /**
     * Closes itself and opens the phone or the email recovery screen.
     */
    public void showPasswordRecoverDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.dialog_password_recover, null);

        final TextView phone = (TextView) dialog_layout.findViewById(R.id.phone);
        final TextView email = (TextView) dialog_layout.findViewById(R.id.email);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_layout);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openPhoneRecovery();
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openEmailRecovery();
            }
        });
    }

    /**
     * Request code 0 has no branch in onActivityResult, so nothing happens when recovery returns.
     */
    public void openPhoneRecovery() {
        Intent intent = new Intent(getActivity(), PhonePasswordRecoveryActivity.class);
        startActivityForResult(intent, 0);
    }

    public void openEmailRecovery() {
        Intent intent = new Intent(getActivity(), EmailPasswordRecoveryActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Admin-only sheet, reachable from showEditMenu when userId is 1. It sends a title and a body
     * for this event, with category "events", through a PUT request.
     */
    public void showSuggestionDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.admin_send_suggestion_dialog, null);

        final TextView cancel = (TextView) dialog_layout.findViewById(R.id.cancel_button);
        final TextView send = (TextView) dialog_layout.findViewById(R.id.send_button);
        final ProgressBar loadingBar = (ProgressBar) dialog_layout.findViewById(R.id.loading);
        final EditText titleForSuggestion = (EditText) dialog_layout.findViewById(R.id.title_for_suggestion);
        final EditText suggestionInput = (EditText) dialog_layout.findViewById(R.id.suggestion_for_user);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the cancel sheet, connectivity is checked before the user id, and the
                // controls are locked only once both checks pass.
                if (connectionChecker.isConnected()) {
                    int userId = userPreferences.getInt("user_id", 0);
                    if (userId != 0) {
                        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                        params.put("id", eventId);
                        params.put("category_of_element", "events");
                        params.put("user_id", userId);
                        params.put("title_of_suggestion", titleForSuggestion.getText().toString());
                        params.put("suggestion_for_user", suggestionInput.getText().toString());

                        // Send, cancel, back and outside taps are all blocked until a reply
                        // arrives. "failed" restores them, and a network failure restores only
                        // back and outside taps.
                        loadingBar.setVisibility(View.VISIBLE);
                        send.setEnabled(false);
                        cancel.setEnabled(false);
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                        startTimeout();
                        String url = appPreferences.getString(getString(R.string.send_suggestion_), "");
                        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                                if (timedOut)
                                    return;
                                timeoutThread.interrupt();
                                timerRunning = false;
                                timerStopped = true;
                                if (!EventDetails.currentFragment.equals("event_details"))
                                    return;
                                try {
                                    JSONObject responseObject = response.getJSONObject(0);
                                    String message = responseObject.getString("message");
                                    if (message.equals("success")) {
                                        dialog.dismiss();
                                        loadingBar.setVisibility(View.GONE);
                                        Toast.makeText(EventDetailsFragment.this.getActivity(), R.string.suggestion_sent_successfully, Toast.LENGTH_LONG).show();
                                    } else if (message.equals("failed")) {
                                        Toast.makeText(EventDetailsFragment.this.getActivity(), R.string.error_sending_suggestion, Toast.LENGTH_LONG).show();
                                        loadingBar.setVisibility(View.GONE);
                                        send.setEnabled(true);
                                        cancel.setEnabled(true);
                                        dialog.setCancelable(true);
                                    }
                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String result, Throwable throwable) {
                                timeoutThread.interrupt();
                                timerRunning = false;
                                timerStopped = true;
                                if (getActivity() == null) {
                                    return;
                                }
                                Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject res) {
                                onFailure(statusCode, headers, (String) null, throwable);
                            }
                        };
                        // Same long PUT timeout as cancel, while the watchdog still reports a
                        // timeout after timeoutMillis.
                        NetworkRequests.putData(500000, url, params, handler);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showTimeoutDialog();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void showShareDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.event_share_dialog, null);

        final TextView share = (TextView) dialog_layout.findViewById(R.id.share);
        final TextView copyLink = (TextView) dialog_layout.findViewById(R.id.copy_link);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_layout);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        // Sharing needs a connection and a stored login. Without a login the shared login sheet
        // opens under the "share" request type.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectionChecker.isConnected()) {
                    String userLogin = userPreferences.getString("user_login", "");
                    if (userLogin.equals("")) {
                        showLoginRequest(
                                getString(R.string.share),
                                getString(R.string.login_request_for_share),
                                "share"
                        );
                    } else {
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        // The text is this_shared_by, a new line, "*type: name*", the period built
                        // by formatEventPeriod from the already formatted date views, a new line,
                        // find_details and the link built by ImageUtils.buildShareLink for this
                        // event.
                        String string = getString(R.string.this_shared_by) + "\n*" + type + ": " + eventName + "* " + formatEventPeriod(startDateView.getText().toString(), endDateView.getText().toString()) + "\n" + getString(R.string.find_details) + " " + ImageUtils.buildShareLink("event", eventId);
                        File file = null;
                        // With a main media, an image file is attached. It is read from the
                        // download folder and copied there from internal storage when only that
                        // copy exists. If neither exists, a toast asks the user to wait and
                        // nothing is shared.
                        boolean noImage = mainMedia.trim().equals("");
                        share.setType("text/plain");
                        if (!noImage) {
                            // Images are shared directly, videos through their thumbnail
                            if (!mainMedia.contains(".")) {
                                if (new File(AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg").exists()) {
                                    file = new File(AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg");
                                } else {
                                    if (getActivity().getFileStreamPath(mainMedia + ".jpg").exists()) {
                                        ImageUtils.copyToDownloadDir(getActivity(), getActivity().getFileStreamPath(mainMedia + ".jpg").getPath(), mainMedia + ".jpg");
                                        file = new File(AppConfig.DOWNLOAD_DIR_PATH + mainMedia + ".jpg");
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            } else {
                                // For a video the thumbnail takes the main image's place and goes
                                // through the same folder lookup, using videoThumbnail instead of
                                // mainMedia.
                                if (new File(AppConfig.DOWNLOAD_DIR_PATH + videoThumbnail + ".jpg").exists()) {
                                    file = new File(AppConfig.DOWNLOAD_DIR_PATH + videoThumbnail + ".jpg");
                                } else {
                                    if (getActivity().getFileStreamPath(videoThumbnail + ".jpg").exists()) {
                                        ImageUtils.copyToDownloadDir(getActivity(), getActivity().getFileStreamPath(videoThumbnail + ".jpg").getPath(), videoThumbnail + ".jpg");
                                        file = new File(AppConfig.DOWNLOAD_DIR_PATH + videoThumbnail + ".jpg");
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                            // The file is exposed as a FileProvider content URI under the app's
                            // fixed authority, since a share target cannot be handed a plain file
                            // path.
                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "belvitra.localizer.android.fileprovider", file));
                        }
                        share.putExtra(Intent.EXTRA_TEXT, string);
                        startActivity(Intent.createChooser(share, getString(R.string.share_via)));
                    }
                }
                else {
                    showTimeoutDialog();
                }
            }
        });

        copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts only the share link on the clipboard, without the descriptive text and
                // without checking login or connectivity.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied link", ImageUtils.buildShareLink("event", eventId));
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getActivity(), getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reopens the same preferences file into the field and writes with apply(), which updates the
     * in-memory values at once and writes to disk in the background.
     */
    public void saveUserString(String valueToSave, String keyToUse) {
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = userPreferences.edit();
        edit.putString(keyToUse, valueToSave);
        edit.apply();
    }

    /**
     * Integer counterpart of saveUserString, with the same file and the same apply() behaviour.
     */
    public void saveUserInt(int valueToSave, String keyToUse){
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = userPreferences.edit();
        edit.putInt(keyToUse, valueToSave);

        edit.apply();
    }

    private StyledPlayerView playerView;
    private FrameLayout imageLayout;
    private RelativeLayout videoLayout;

    /**
     * Any result other than SUCCESS, an update being required for instance, counts as unavailable.
     * The map is then hidden, and location editing uses the country editor.
     */
    private boolean isPlayServicesAvailable() {
        // Check that Google Play services is available
        return com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    /**
     * Expects "latitude/longitude", for example "48.85/2.35" gives LatLng(48.85, 2.35). Text
     * without a "/" or with non-numeric parts throws.
     */
    private LatLng parseLatLng(String latLng) {
        String[] locationSplit = latLng.split("/");
        double latitude = Double.parseDouble(locationSplit[0]);
        double longitude = Double.parseDouble(locationSplit[1]);
        LatLng position = new LatLng(latitude, longitude);
        return position;
    }

    /**
     * getMapAsync delivers the map later on the main thread. The marker and camera are set there,
     * never directly in the caller.
     */
    private void addEventMarker(final LatLng position, final String title) {
        mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap  = map;
                // Map type 1 is GoogleMap.MAP_TYPE_NORMAL.
                googleMap .setMapType(1);
                final MarkerOptions marker = new MarkerOptions().position(position);
                marker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.event_marker)).title(title);
                // clear removes any earlier marker, so repeated calls leave exactly one. The
                // camera jumps without animation to zoom 13, centred on the event.
                googleMap.clear();
                googleMap.addMarker(marker);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(position)
                        .zoom(13.0F)
                        .build();
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                mapView.invalidate();
                mapView.onResume();
            }
        });
    }

    /**
     * Expects "yyyy-MM-dd HH:mm" with optional seconds. The month number picks from the months
     * array at month - 1, so "03" gives entry 2. "fr" gives day, month, year; "en" gives month,
     * day, year; both are followed by at_for_time and the time.
     */
    private String formatDateTime(String dateTime) {
        String monthName[];

        // The marker "end_date_undefinite" is passed through unchanged, so formatEventPeriod can
        // recognise it.
        if (!dateTime.equals("end_date_undefinite")) {
            String completeDate[] = dateTime.split(" ");
            String date[] = completeDate[0].split("-");
            String time[] = completeDate[1].split(":");

            monthName = getResources().getStringArray(R.array.months);

            if (locale.equals("fr")) {
                return date[2] + " " + monthName[Integer.parseInt(date[1]) - 1] + " " + date[0] + "  " + getString(R.string.at_for_time) + " " + time[0] + ":" + time[1];
            }
            else if (locale.equals("en")) {
                // 12-hour clock for "en": hour 18 becomes "6:30 pm", 12 stays "12:30 pm", and 09
                // keeps its text as "09:30 am". Midnight keeps "00" and gets "am".
                int hour = Integer.parseInt(time[0]);
                String special = "";
                if (hour >= 12) {
                    special = (hour > 12 ? hour - 12 : hour) + ":" + time[1] + " pm";
                }
                else if (hour < 12) {
                    special = time[0] + ":" + time[1] + " am";
                }
                return monthName[Integer.parseInt(date[1]) - 1] + " " + date[2] + " " + date[0] + "  " + getString(R.string.at_for_time) + " " + special;
            }
        }
        else {
            return "end_date_undefinite";
        }

        return "";
    }

    /**
     * Works on text already produced by formatDateTime. An open end gives "from" plus the start.
     * The first three space-separated tokens form the date part in either locale; when start and
     * end share them, one date is shown with both times, otherwise "from start to end".
     */
    public String formatEventPeriod (String startDateTime, String endDateTime) {
        if (endDateTime.equals("end_date_undefinite")) return getString(R.string.from) + " " + startDateTime;
        String separationForStartDate = getString(R.string.at_for_time);
        String separationForEndDate =  getString(R.string.at_for_time);
        // With fewer than three tokens, such as the empty string formatDateTime returns for other
        // locales, the plain from and to wording is used.
        if (startDateTime.split(" ").length < 3 || endDateTime.split(" ").length < 3)
            return getString(R.string.from)+ " " + startDateTime + " " + getString(R.string.to) + " " + endDateTime;
        String startDate = startDateTime.split(" ")[0]+ " " +startDateTime.split(" ")[1]+ " " +startDateTime.split(" ")[2];
        String endDate = endDateTime.split(" ")[0]+ " " + endDateTime.split(" ")[1] + " " + endDateTime.split(" ")[2];

        if (startDate.equals(endDate)) {
            // The times are what follows the at_for_time separator. Note that split treats the
            // separator as a regular expression. For example "D M Y  at 18:30" and "D M Y  at
            // 21:00" give the, "D M Y", of, "18:30", at_, "21:00".
            String startTime = startDateTime.split(separationForStartDate)[1].trim();
            String endTime = endDateTime.split(separationForEndDate)[1].trim();
            return getString(R.string.the) + " "+ startDateTime.split(" ")[0] + " " +startDateTime.split(" ")[1]+ " " +startDateTime.split(" ")[2] + " "+getString(R.string.of)+" " + startTime + " "+ getString(R.string.at_) + " " + endTime ;
        }
        else {
            return getString(R.string.from)+ " " + startDateTime + " " + getString(R.string.to) + " " + endDateTime;
        }
    }

    /**
     * A requester of "password_forgotten" opens the phone recovery screen, and "sign_up" opens
     * telephone sign-up. Any other requester does nothing.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("sms_permission_allowed")) {
                if (intent.getStringExtra("requester").equals("password_forgotten")) {
                    openPhoneRecovery();
                }

                else if (intent.getStringExtra("requester").equals("sign_up")) {
                    Intent i = new Intent(getActivity(), SignActivity.class);
                    i.putExtra("login_type", "telephone");
                    startActivity(i);
                }
            }
        }
    };
    /**
     * initialized gates the once-only setup in onStart, and descriptionMeasured gates the
     * line-count check of the description.
     */
    private boolean initialized = false, descriptionMeasured = false;

    /**
     * Carried between onActivityResult calls: set by the request on locationRequestCode, then sent
     * by the request on 11.
     */
    double latitude = 0.0, longitude = 0.0;
    /**
     * The country names are derived from the chosen coordinates. Both locality fields take
     * name_of_place when it is not blank, and otherwise keep their previous value, "" at first.
     */
    String countryFrText = "", localityFrText = "", countryEnText = "", localityEnText = "";
    private View viewMoreView;
    /**
     * volatile because the watchdog thread reads timerStopped while the main thread writes it.
     * timerRunning is read and written on the main thread, and by the handler.
     */
    volatile boolean timerRunning = false, timerStopped = false;
    Thread timeoutThread;
    /**
     * 120000 ms, that is two minutes. It is passed to most requests and also sets the watchdog's
     * loop count.
     */
    private int timeoutMillis = 120000;
    /**
     * Written by the timeout handler and reset by startTimeout. Reply handlers check it first and
     * drop their reply once the timeout dialog has been shown.
     */
    boolean timedOut = false;

    /**
     * At most one watchdog runs at a time. While timerRunning is true, a second request reuses the
     * running timer, so its timeout counts from the first request's start.
     */
    final void startTimeout() {
        if (!timerRunning) {
            createTimeoutThread();
            // timerStopped is cleared before start so the new thread sleeps, and timedOut is
            // cleared so the previous timeout does not drop the new reply.
            timerStopped = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    /**
     * The timeout is delivered on the thread whose Looper was current when the fragment was
     * constructed, so the dialog is built there rather than on the watchdog thread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            timerRunning = false;

            showTimeoutDialog();
        }
    };


    /**
     * Returns early without an activity. The dialog cannot be cancelled by back or an outside tap;
     * only its button closes it.
     */
    public void showTimeoutDialog() {
        if (getActivity() == null) {
            return;
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.timeout_dialog, null);

        final TextView positive = (TextView) dialog_layout.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_layout);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dialog.show();

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // Shows the timeout dialog unless the running request stops the timer first
    public void createTimeoutThread() {
        // A new thread is made for each timer because a Java Thread cannot be started twice.
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop count is timeoutMillis / 20. With 120000 that is 6000 passes, about
                // 120 s. Each pass sleeps 20 ms only while timerStopped is false. Once
                // a reply sets it, the remaining passes do nothing and no message is posted.
                int timeout = timeoutMillis/20;
                for (int i = 0; i < timeout; i++) {
                    // An interrupt only cuts the current 20 ms sleep short; the loop keeps
                    // counting, and once timerStopped is set its remaining passes do not sleep.
                    if (!timerStopped) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }

                // The thread never touches views; a stop that has not been signalled is handed to
                // timeoutHandler as an empty message.
                if (!timerStopped) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * commentCount is the running total shown on the badge; onActivityResult adds to it.
     * diaryCount holds the nb_added count from the details reply.
     */
    int diaryCount = 0, commentCount = 0;
    private int taskCount = 0;

    /**
     * Filled from contact_id in the details reply and sent to MessagesActivity for the private
     * chat.
     */
    private int contactId;

    /**
     * Undoes what the setup created: the receiver, the player, the MapView lifecycle, and a
     * running watchdog, which is stopped so no timeout dialog can appear after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(smsReceiver);
        if (player != null) {
            player.stop();
            player.release();
        }
        mapView.onDestroy();
        if (timerRunning) {
            timeoutThread.interrupt();
            timerRunning = false;
            timerStopped = true;
        }
        super.onDestroy();
    }

    /**
     * MapView needs its pause forwarded by hand, and the player is paused so no audio runs while
     * the screen is hidden.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        if (player != null)
            player.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (player != null)
            player.play();
        // AppConfig.gpsEnabled works as a one-shot flag: it is cleared here, and when it was set
        // this fragment is replaced by a fresh copy so the event loads again.
        if (AppConfig.gpsEnabled) {
            AppConfig.gpsEnabled = false;
            Fragment fragment = new EventDetailsFragment();
            Bundle b = new Bundle();
            b.putInt("id", EventDetails.elementId);
            b.putString("message_for_user", EventDetails.messageForUser);
            b.putString("suggestion_for_user", EventDetails.suggestionForUser);
            fragment.setArguments(b);
            openFragment(fragment, "event_details");
        }
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MapView needs onCreate forwarded before use; null means no saved map state is restored.
        mapView.onCreate(null);
    }

    /**
     * Forwarded so the MapView can release memory along with the fragment.
     */
    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final ViewTreeObserver observer = parentScrollView.getViewTreeObserver();
        final ViewTreeObserver itemsObserver = commandLayout.getViewTreeObserver();
        // Clearing layoutApplied re-arms the command sizing for the new width, for example 1920 px
        // in landscape gives 480 px each. The done flags stay true from the first layout, so the
        // first of the new listeners to fire does the resize.
        layoutApplied = false;

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                firstLayoutDone = true;
                if (secondLayoutDone) {
                    if (layoutApplied)
                        return;
                    commentLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    diaryLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    shareLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    layoutApplied = true;
                }
            }
        });

        itemsObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                secondLayoutDone = true;
                if (firstLayoutDone) {
                    if (layoutApplied)
                        return;
                    commentLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    diaryLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    shareLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(parentScrollView.getMeasuredWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    layoutApplied = true;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception in the dispatch, such as a missing extra or null data, is swallowed, and
        // super is still called afterwards.
        try {
            if (requestCode == locationRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // "current_location" stores the coordinates, derives country names in French
                    // and English, and opens LocationComplementActivity on request 11.
                    // "custom_location" only reloads the screen.
                    if (data.getStringExtra("location_provider").equals("current_location")) {
                        latitude = data.getDoubleExtra("location_latitude", 0.0);
                        longitude = data.getDoubleExtra("location_longitude", 0.0);
                        countryFrText = ImageUtils.getCountryNameInFrench(getActivity(), latitude, longitude);
                        countryEnText = ImageUtils.getCountryName2(getActivity(), latitude, longitude);
                        // Rebuilt in the same "latitude/longitude" form that parseLatLng reads.
                        location = latitude + "/" + longitude;
                        Intent intent = new Intent(getActivity(), LocationComplementActivity.class);
                        intent.putExtra("country_fr", countryFrText);
                        intent.putExtra("country_en", countryEnText);
                        intent.putExtra("location_latitude", latitude);
                        intent.putExtra("location_latitude", latitude);
                        intent.putExtra("location_longitude", longitude);
                        startActivityForResult(intent, 11);
                    }
                    else if (data.getStringExtra("location_provider").equals("custom_location")) {
                        Fragment fragment = new EventDetailsFragment();
                        Bundle b = new Bundle();
                        b.putInt("id", EventDetails.elementId);
                        b.putString("message_for_user", EventDetails.messageForUser);
                        b.putString("suggestion_for_user", EventDetails.suggestionForUser);
                        fragment.setArguments(b);
                        openFragment(fragment, "event_details");
                    }
                }
            }
            else if (requestCode == 11) {
                // The map spinner and the white overlay appear before the request and are not
                // hidden by this class, because a successful reply replaces the whole fragment.
                if (resultCode == Activity.RESULT_OK) {
                    mapLoadingBar.setVisibility(View.VISIBLE);
                    whiteTransparentView.setVisibility(View.VISIBLE);
                    String nameOfPlace = data.getStringExtra("name_of_place");
                    // A blank place name leaves the earlier locality values in place, "" on first
                    // use.
                    if (!nameOfPlace.trim().equals("")) {
                        localityEnText = nameOfPlace;
                        localityFrText = nameOfPlace;
                    }
                    int currentUserId = userPreferences.getInt("user_id", 0);
                    // With a stored user id of 0, nothing is sent.
                    if (currentUserId != 0) {
                        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                        params.put("locale", locale);
                        params.put("id", eventId);
                        params.put("user_id", currentUserId);
                        params.put("location_latitude", latitude);
                        params.put("location_longitude", longitude);
                        params.put("country_fr", countryFrText);
                        params.put("country_en", countryEnText);
                        params.put("locality_fr", localityFrText);
                        params.put("locality_en", localityEnText);
                        if (connectionChecker.isConnected()) {
                            startTimeout();
                            NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.edit_event_location_), ""), params, new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String result, Throwable throwable) {
                                    timeoutThread.interrupt();
                                    timerRunning = false;
                                    timerStopped = true;
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    Toast.makeText(EventDetailsFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject res) {
                                    onFailure(statusCode, headers, (String) null, throwable);
                                }

                                @Override
                                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                                    if (timedOut)
                                        return;
                                    timeoutThread.interrupt();
                                    timerRunning = false;
                                    timerStopped = true;
                                    if (!EventDetails.currentFragment.equals("event_details"))
                                        return;

                                    try {
                                        // Only "success" and "failed" are handled. Success reloads
                                        // the fragment, and "failed" shows a Snackbar anchored on
                                        // clickedView.
                                        String message = response.getJSONObject(0).getString("message");
                                        if (message.equals("success")) {
                                            Fragment fragment = new EventDetailsFragment();
                                            Bundle b = new Bundle();
                                            b.putInt("id", EventDetails.elementId);
                                            b.putString("message_for_user", EventDetails.messageForUser);
                                            b.putString("suggestion_for_user", EventDetails.suggestionForUser);
                                            fragment.setArguments(b);
                                            openFragment(fragment, "event_details");
                                        }
                                        else if (message.equals("failed")) {
                                            Snackbar.make(clickedView, getString(R.string.error_changing), Snackbar.LENGTH_LONG)
                                                    .setAction(getString(R.string.ok), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                        }
                                                    }).show();
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        }
                        else {
                            showTimeoutDialog();
                        }
                    }
                }
            }
            else if (requestCode == 3) {
                // Codes 3, 4, 5, 6 and 14 share one rule: RESULT_OK rebuilds the fragment from
                // EventDetails' static id and messages, and any other result is ignored.
                if (resultCode == Activity.RESULT_OK) {
                    Fragment fragment = new EventDetailsFragment();
                    Bundle b = new Bundle();
                    b.putInt("id", EventDetails.elementId);
                    b.putString("message_for_user", EventDetails.messageForUser);
                    b.putString("suggestion_for_user", EventDetails.suggestionForUser);
                    fragment.setArguments(b);
                    openFragment(fragment, "event_details");
                }
            }
            else if (requestCode == 4) {
                if (resultCode == Activity.RESULT_OK) {
                    Fragment fragment = new EventDetailsFragment();
                    Bundle b = new Bundle();
                    b.putInt("id", EventDetails.elementId);
                    b.putString("message_for_user", EventDetails.messageForUser);
                    b.putString("suggestion_for_user", EventDetails.suggestionForUser);
                    fragment.setArguments(b);
                    openFragment(fragment, "event_details");
                }
            }
            else if (requestCode == 5) {
                if (resultCode == Activity.RESULT_OK) {
                    Fragment fragment = new EventDetailsFragment();
                    Bundle b = new Bundle();
                    b.putInt("id", EventDetails.elementId);
                    b.putString("message_for_user", EventDetails.messageForUser);
                    b.putString("suggestion_for_user", EventDetails.suggestionForUser);
                    fragment.setArguments(b);
                    openFragment(fragment, "event_details");
                }
            }
            else if (requestCode == 6) {
                if (resultCode == Activity.RESULT_OK) {
                    Fragment fragment = new EventDetailsFragment();
                    Bundle b = new Bundle();
                    b.putInt("id", EventDetails.elementId);
                    b.putString("message_for_user", EventDetails.messageForUser);
                    b.putString("suggestion_for_user", EventDetails.suggestionForUser);
                    fragment.setArguments(b);
                    openFragment(fragment, "event_details");
                }
            }
            else if (requestCode == mediaRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> links = new ArrayList<>();
                    links = data.getStringArrayListExtra("links");
                    String refresh = data.getStringExtra("refresh");
                    // The viewer must return a "refresh" extra with RESULT_OK; only "yes" reloads.
                    if (refresh.equals("yes")) {
                        Fragment fragment = new EventDetailsFragment();
                        Bundle b = new Bundle();
                        b.putInt("id", EventDetails.elementId);
                        b.putString("message_for_user", EventDetails.messageForUser);
                        b.putString("suggestion_for_user", EventDetails.suggestionForUser);
                        fragment.setArguments(b);
                        openFragment(fragment, "event_details");
                    }
                }
            }
            else if (requestCode == commentRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // New comments are added to the running total, for example 3 shown plus
                    // nb_comment 2 shows 5. A value of 0 leaves the badge as it is, hidden or not.
                    int newComments = data.getIntExtra("nb_comment", 0);
                    if (newComments != 0) {
                        commentCount += newComments;
                        commentCountView.setText("" + commentCount);
                        commentCountView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if (requestCode == 14) {
                if (resultCode == Activity.RESULT_OK) {
                    Fragment fragment = new EventDetailsFragment();
                    Bundle b = new Bundle();
                    b.putInt("id", EventDetails.elementId);
                    b.putString("message_for_user", EventDetails.messageForUser);
                    b.putString("suggestion_for_user", EventDetails.suggestionForUser);
                    fragment.setArguments(b);
                    openFragment(fragment, "event_details");
                }
            }
        } catch (Exception e) {}
        // super runs for every request code, after this dispatch, whether or not a branch matched.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the content of R.id.container with the given fragment, using slide animations.
     * currentScreen is stored in the static EventDetails.currentFragment, which reply handlers
     * compare with "event_details"; null leaves that marker alone. commit is asynchronous, so the
     * swap happens after this method returns.
     */
    public void openFragment(Fragment eventDetailsFragment, String currentScreen) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, eventDetailsFragment);
        transaction.commit();
        if (currentScreen != null) {
            EventDetails.currentFragment = currentScreen;
        }
    }

    /**
     * Keeps the login sheet's controls for the sign-in click. The shown click only moves focus to
     * the first blank field.
     */
    private static class SignInClickListener implements View.OnClickListener {
        private final EventDetailsFragment parent;
        private final EditText emailInput;
        final private EditText passwordInput;
        final private Spinner countryCodeInput;

        private final LinearLayout signInForm;
        Animation reduceFormAnimation;
        private final Dialog dialog;
        Animation expandFormAnimation;
        String password;

        /**
         * Stores every reference without checking it; the animations and the dialog are kept for
         * use by the click.
         */
        private SignInClickListener(EventDetailsFragment parent, EditText emailInput, EditText passwordInput, Spinner countryCodeInput, LinearLayout signInForm, Animation reduceFormAnimation, Dialog dialog, Animation expandFormAnimation) {

            this.parent = parent;
            this.emailInput = emailInput;
            this.passwordInput = passwordInput;
            this.countryCodeInput = countryCodeInput;
            this.signInForm = signInForm;
            this.reduceFormAnimation = reduceFormAnimation;
            this.dialog = dialog;
            this.expandFormAnimation = expandFormAnimation;
        }

        @Override
        public void onClick(final View view) {
            password = passwordInput.getText().toString();
            // trim makes whitespace-only text count as blank. The email is checked before the
            // password, so when both are empty the email field takes focus.
            if (emailInput.getText().toString().trim().equals("")) {
                emailInput.requestFocus();
            }
            else if (password.trim().equals("")) {
                passwordInput.requestFocus();
            }
        }
    }
}
