/*
 * Shows one place in a fragment and lets the user act on it. onCreateView binds views, applies the
 * stored locale and adds width-balancing layout listeners; the first onStart posts the place and
 * user ids and fills the page from the first object of the JSON reply. Actions such as favorites,
 * subscribe and location delete send their own requests and read a "message" of "success" or
 * "failed". Requests share one watchdog: loadingThread posts to timeoutHandler after timeoutMillis
 * unless responseReceived turns true, and timedOut then makes late success handlers return.
 * Reloading replaces the fragment with a new instance built from static LocationDetails fields.
 */
package app.location.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.MenuItem;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import belvitra.localizer.activities.AddAdvertisingSpotActivity;
import belvitra.localizer.activities.EmailPasswordRecoveryActivity;
import belvitra.localizer.activities.GalleryActivity;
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
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;
import belvitra.localizer.fragments.fragments_place.LocationComplementActivity;
import belvitra.localizer.fragments.fragments_place.PlaceCommentsActivity;
import belvitra.localizer.fragments.fragments_place.PlaceEventsActivity;
import belvitra.localizer.fragments.fragments_place.PlaceOnlineShops;
import belvitra.localizer.fragments.fragments_place.PlaceOpportunities;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.CustomMarkerActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditBusinessHoursActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditCountryActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditImageActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditLocationActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditPlaceActivity;
import belvitra.localizer.fragments.fragments_place.fragments_edit_place.EditServiceProductActivity;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.gms.common.ConnectionResult;

/**
 * Lives in R.id.container of the host activity. openFragment swaps instances there and records the
 * tag in LocationDetails.currentFragment, which response handlers check before touching views.
 */
public class LocationDetailsFragment extends Fragment {
    private ImageView authorPhotoView;
    private TextView authorNameText;
    private TextView noMediaText;
    private ProgressBar imageLoadingBar;
    private TextView seenCountText;
    private TextView addCountText;
    private TextView subscribeText;
    private TextView alreadySubscribeText;
    private TextView organizeEventText;
    private ImageButton organizeButton;
    private StyledPlayerView playerView;
    private ExoPlayer videoPlayer;
    private RelativeLayout videoLayout;
    private FrameLayout imageLayout;
    private ImageView mainImage;
    private TextView nameText;
    private TextView typeText;
    private TextView descriptionText;
    private TextView serviceProductText;
    private LinearLayout otherPhotoLayout;
    private LinearLayout authorInfoLayout;
    private LinearLayout businessHoursLayout;
    private TextView businessHourText;
    private TextView telephoneText;
    private TextView emailText;
    private TextView webSiteText;
    private TextView localityText;
    private HorizontalScrollView commandScroll;
    private HorizontalScrollView placeElementScroll;
    private LinearLayout seenLayout;
    private LinearLayout addToFavoritesLayout;
    private LinearLayout commandLayout;
    private LinearLayout placeElementLayout;
    private LinearLayout seeEventsLayout;
    private LinearLayout seeOpportunitiesLayout;
    private LinearLayout seeOnlineShopsLayout;
    private LinearLayout commentLayout;
    private TextView favoritesText;
    private LinearLayout shareLayout;
    private LinearLayout signalizeLayout;
    private TextView eventNumberText;
    private TextView opportunityNumberText;
    private TextView onlineShopNumberText;
    private TextView commentNumberText;
    private TextView favoritesNumberText;
    private ImageView favoriteStateImage;
    /**
     * Shown only to the place author or user 1, and hidden again for the "deleted" and "expiried"
     * states; its click also stores the anchor used by a later error snackbar.
     */
    FloatingActionButton editButton;
    /**
     * Becomes visible only for the "expiried" and "expire_prevent" states, and then only for the
     * author or user 1.
     */
    FloatingActionButton republishButton;
    private LinearLayout locationContent;
    private LinearLayout serviceProductLayout;
    private LinearLayout locationActivityLayout;
    private View viewMoreDescription;
    private View viewMoreService;
    /**
     * Built in onStart; every network action checks isConnected first and shows the timeout dialog
     * when it reports no connection.
     */
    NetworkChecker networkChecker;
    LinearLayout favoritesLayout;
    int seenCountHolder = 0;
    /**
     * Counts read from the details reply; eventCount, opportunityCount and onlineShopCount fill
     * their badges once, while later adds raise the badge text directly.
     */
    int eventCount = 0;
    int opportunityCount = 0;
    int onlineShopCount = 0;
    int commentCount = 0;
    /**
     * Copy of nb_added taken at load time; the favorites badge is later rewritten from each add or
     * delete reply, not from this field.
     */
    int addedCount = 0;
    /**
     * Filled in onStart from R.array.days; business-hours parsing indexes it with the day number
     * minus one, so it must hold at least seven names.
     */
    private ArrayList<String> daysList=new ArrayList<>();
    private String type="";
    private String description="";
    /**
     * When non-blank after trimming, this text is shown instead of description; both are passed
     * unchanged to EditPlaceActivity.
     */
    private String fullDescription="";
    private String name="";
    private String serviceProduct="";
    /**
     * A name without a '.' is an image id loaded as name plus ".jpg"; a name containing a '.' is a
     * video file appended to the video URL prefix.
     */
    private String mainMedia="";
    /**
     * Used only when mainMedia is a video: sharing attaches this thumbnail as name plus ".jpg"
     * instead of the video.
     */
    private String videoThumbnail="";
    /**
     * Held as "latitude/longitude"; "0/0" means no position and no marker is drawn.
     * onActivityResult rewrites it after a current-location pick.
     */
    String location="";
    /**
     * Read from the "id" argument in onStart and sent with every place request; the edit, add and
     * share actions reuse it.
     */
    int placeId;
    /**
     * The value 0 means no stored user and skips the details load; authorId == userId or userId ==
     * 1 unlocks the owner controls.
     */
    int userId;
    /**
     * Compared with userId to choose owner controls, the direct comment path and the "me" author
     * flag sent to MediaViewer.
     */
    private int authorId;
    private String contactPhoto;
    private String contactAvatar;
    /**
     * Server state: "deleted", "expiried" and "expire_prevent" each change which controls appear;
     * any other value is treated as a live place.
     */
    private String state="";
    private LinearLayout otherImageSection;
    /**
     * Contact fields from the reply, passed to MessagesActivity when a non-author picks private
     * discussion.
     */
    private int contactId;
    /**
     * Raw server string kept only when non-blank so the edit menu can hand it to
     * EditBusinessHoursActivity.
     */
    private String businessHours="";
    private String telephone="";
    private String email="";
    private String webSite="";
    /**
     * Stored app locale, read in onCreateView; sent with the details request and the location edit
     * request.
     */
    String locale="";
    /**
     * Loads the spot cards, author photo and extra images; the main image and pager images use
     * Glide directly instead.
     */
    private ImageUtils imageLoader;
    /**
     * Both preference sets are opened in onCreateView, before onStart reads URLs and the user id
     * from them.
     */
    SharedPreferences appPreferences;
    /**
     * Holds "user_id" as an int and "user_login" as a string; an empty login string is what
     * triggers the login dialog.
     */
    SharedPreferences userPreferences;
    /**
     * Replaced by createLoadingThread on each startLoadingTimer call, since a Java Thread can be
     * started only once.
     */
    Thread loadingThread;//timer thread
    private View loadingBackground;
    private ProgressBar loadingBar;//loading indicator
    /**
     * With timeoutMillis at 120000, the watchdog makes 120000 / 20 = 6000 checks, one sleep of 20
     * ms each while no response has come.
     */
    private int loadingInterval=20;//interval of the timer thread
    private MapView mapView;//map view
    private ProgressBar mapLoadingBar;//loading indicator
    private View whiteTransparentView;
    private TextView playServiceErrorText;
    private View mapClickView;
    /**
     * Used both for the watchdog length and as the timeout handed to NetworkRequests; the
     * suggestion request passes its own larger value instead.
     */
    private int timeoutMillis=120000;//time out value to stop application pending for response from server
    /**
     * Set by timeoutHandler and cleared by startLoadingTimer; success handlers test it first so a
     * reply arriving after the timeout dialog changes nothing.
     */
    boolean timedOut=false;//boolean to store timeout state
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there rather than on loadingThread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Marks the current request as abandoned; loadingActive is cleared so the next action
            // may start a new watchdog.
            timedOut=true;
            loadingActive=false;
            // The dialog is shown only if the fragment still has an activity, as showTimeoutDialog
            // checks first.
            showTimeoutDialog();
        }
    };//handler to dump loading status after timeout value expires
    private String[] days;
    private GoogleMap googleMap;//google map
    /**
     * Six parallel lists filled in the details reply: the same index describes one advertising
     * spot and matches its card position in advertSpotLayout.
     */
    private ArrayList<Integer> spotIds;//array to hold advertisement spot id
    private ArrayList<String> mediaList;//array to hold advertisement spot media names
    private ArrayList<String> thumbnailList;//array to hold advertisement thumbnail names
    private ArrayList<String> advertTextList;//array to hold advertisement spot texts
    private ArrayList<Integer> spotSeenCounts;//array to hold number of time advertisement has been seen
    private ArrayList<String> spotSeenStates;//array to hold spot seen status by the current user
    private LinearLayout advertSpotLayout;
    private LinearLayout advertSpotSection;
    /**
     * Request codes for MediaViewer and the comments screen; onActivityResult branches on them.
     */
    private int mediaRequest=199;
    private int commentRequest=167;
    /**
     * Null until showAdvertDialog runs; onPause dismisses the last dialog and resets
     * advertDescriptionMeasured.
     */
    private Dialog advertDialog;//dialog for displaying advertisiment in big
    private int layoutState=0;
    /**
     * Code for EditLocationActivity; the current-location result then chains to
     * LocationComplementActivity under code 11.
     */
    private int locationRequest=2;
    /**
     * Set once the command row (A) or place-element row (B) has been resized;
     * onConfigurationChanged clears them so the listeners run again.
     */
    private boolean layoutAdjustedA;
    private boolean layoutAdjustedB;
    /**
     * Each flag turns true when its view first reports a global layout; a pair must both be true
     * before a row is resized.
     */
    private boolean commandScrollReady=false;
    private boolean commandLayoutReady=false;
    private boolean placeLayoutReady=false;
    private boolean placeScrollReady=false;
    private final int requestBase=202;
    /**
     * Handles only the "sms_permission_allowed" action: a "requester" of "password_forgotten"
     * opens phone recovery, "sign_up" opens SignActivity with telephone login, and other
     * requesters do nothing.
     */
    private BroadcastReceiver favoriteReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for this action alone, so no other broadcast reaches this
            // check.
            if(intent.getAction().equals("sms_permission_allowed")){
                if(intent.getStringExtra("requester").equals("password_forgotten")){
                    openPhoneRecovery();
                }else if(intent.getStringExtra("requester").equals("sign_up")){
                    Intent in=new Intent(getActivity(),SignActivity.class);
                    in.putExtra("login_type","telephone");
                    startActivity(in);
                }
            }
        }
    };
    /**
     * Also serves as the first-run flag of onStart. It is set only at the end of that setup, so the
     * load and the listener wiring happen once per fragment instance.
     */
    private boolean receiverRegistered=false;
    /**
     * One-shot guards for the layout listeners that count lines; each listener stays attached but
     * does its work once per guard reset.
     */
    private boolean descriptionMeasured=false;
    private boolean serviceMeasured=false;
    private boolean advertDescriptionMeasured=false;
    /**
     * Index of the white dot in the spot dialog; onPageScrolled keeps it on the page being left so
     * onPageSelected can turn that dot black.
     */
    private int currentSpotPage=0;
    /**
     * True between startLoadingTimer and a reply, failure, timeout or onDestroy; while true a
     * second request reuses the running watchdog.
     */
    boolean loadingActive=false;
    /**
     * Written on the main thread and polled by loadingThread, hence volatile so the thread sees
     * the change.
     */
    volatile boolean responseReceived=false;
    /**
     * Request codes for the gallery pick, the spot creation screen and the three add screens
     * started from the organize menu.
     */
    private final int spotMediaRequest=1001;
    private final int addSpotRequest=1004;
    private final int addEventRequest=1002;
    private final int addOpportunityRequest=1003;
    private final int addOnlineShopRequest=1005;
    public NetworkRequests apiClient;
    //constructor
    public LocationDetailsFragment(){
        // advertDialog starts null so onPause skips the dismiss until a spot dialog has been
        // shown.
        advertDialog = null;
    }
    //function to start the timer thread
    final void startLoadingTimer(){
        // A running watchdog is left alone, so overlapping requests share one countdown started by
        // the first of them.
        if(!loadingActive){
            createLoadingThread();
            // Cleared before the thread starts, otherwise the new thread could read the previous
            // request's true and never time out.
            responseReceived=false;
            // The thread runs off the main thread; only timeoutHandler touches the UI.
            loadingThread.start();//start thread
            loadingActive=true;
            // Reset so this request's success handler is not skipped because of an earlier
            // timeout.
            timedOut=false;
        }
    }
    //thread to dump loading status after timeout value expires
    public void createLoadingThread(){
        // Each call builds a new, unstarted thread; createLoadingThread alone does not start it.
        loadingThread=new Thread(new Runnable() {
            @Override
            public void run() {
                int i=0;
                // Number of checks: 120000 / 20 = 6000. Once responseReceived is true the sleeps
                // stop and the counter runs to the end at once.
                int toLoop=timeoutMillis/loadingInterval;
                while(i<toLoop){
                    // An interrupt only cuts one sleep short and is swallowed; the loop ends early
                    // only because callers also set responseReceived.
                    if(!responseReceived){
                        try{
                            // Each sleep is loadingInterval ms, so the total wait is about
                            // timeoutMillis.
                            Thread.sleep(loadingInterval);
                        }catch (InterruptedException e){
                        }
                    }
                    i=i+1;
                }
                // Checked once more after the loop so a reply arriving during the last sleep
                // suppresses the timeout.
                if(!responseReceived){
                    // The empty message is enough; timeoutHandler acts on any message it receives.
                    Message msg=new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }
    //function to show the place marker on the google map
    private void showMapMarker(final LatLng position, final String title){
        // The map is delivered asynchronously; the marker and camera are set inside the callback,
        // which also stores the map in the googleMap field.
        mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Kept in a field; the shown code uses it only inside this callback.
                LocationDetailsFragment.this.googleMap=googleMap;
                //google map configuration...
                LocationDetailsFragment.this.googleMap.setMapType(1);

                //add marker to the map
                MarkerOptions mo=new MarkerOptions().position(position);
                // Custom marker icon from resources; the title is the place name, or its
                // description when the name is blank.
                mo.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.location_marker)).title(title);
                // Clearing first keeps a single marker if the callback runs again.
                LocationDetailsFragment.this.googleMap.clear();
                LocationDetailsFragment.this.googleMap.addMarker(mo);

                //set camera
                CameraPosition cameraPosition =
                        new CameraPosition.Builder()
                                .target(position).zoom(13.0F).build();
                // Jumps without animation to zoom 13 centered on the place.
                LocationDetailsFragment.this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                // Forces a redraw and resumes the map view so the new marker appears.
                mapView.invalidate();
                // Resumes the map here as well as in onResume, since the callback can run after
                // onResume has already passed.
                mapView.onResume();
            }
        });

    }
    //method to check if a proper google play service is installed
    private boolean isPlayServicesAvailable(){
        // Only ConnectionResult.SUCCESS counts as available. Any other value makes the caller hide
        // the map and show the error text instead.
        int status = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Any status other than SUCCESS, such as a missing or outdated service, counts as
        // unavailable.
        if(status==ConnectionResult.SUCCESS)
            return true;
        else
            return false;
    }
    //method to parse the latitude part from location string
    final double parseLatitude(String latLng){
        double latitude;
        // The string is "latitude/longitude": "4.05/9.70" gives 4.05. Input without '/' or with a
        // non-numeric part throws at run time.
        String temp[]=latLng.split("/");
        latitude=Double.parseDouble(temp[0]);
        return latitude;
    }
    //method to parse the longitude part from location string
    final double parseLongitude(String latLng){
        double longitude;
        // Same format; "4.05/9.70" gives 9.70 from the second part.
        String temp[]=latLng.split("/");
        longitude=Double.parseDouble(temp[1]);
        return longitude;
    }
    //method to parse location string and return a LatLng object
    private LatLng parseLatLng(String latLng){
        double latitude,longitude;
        // Both parts are parsed from one split; "0/0" is excluded by the caller before reaching
        // here.
        String temp[]=latLng.split("/");
        latitude=Double.parseDouble(temp[0]);
        longitude=Double.parseDouble(temp[1]);
        // Built for showMapMarker as the marker position and camera target.
        return new LatLng(latitude,longitude);
    }
    //method to format time from server and show according to the chosen locale
    private String formatTime(String t){
        // Times arrive as "HH:mm". The locale is read from the preferences on every call. With
        // "fr" the text is returned unchanged. With "en", hours from 12 on get " pm", those above 12
        // losing 12, and all other hours keep their text and get " am": "14:30" gives "2:30 pm",
        // "12:15" gives "12:15 pm" and "09:05" gives "09:05 am". Any other locale yields an empty string.
        String daytime[]=t.split(":");
        String storedLocale=getActivity().getSharedPreferences("app_informations",Context.MODE_PRIVATE).getString("locale","");
        if(storedLocale.equals("fr")){
            return t;
        }else if(storedLocale.equals("en")){
            int h=Integer.parseInt(daytime[0]);
            String time="";
            if(h>=12){
                h=h>12?h-12:h;
                time=h+":"+daytime[1]+" pm";
            }else{
                time=daytime[0]+":"+daytime[1]+" am";
            }
            return time;
        }else{
            return "";
        }
    }
    /**
     * Set from the current-location result and later sent with the location edit request under
     * code 11.
     */
    double latitude=0;
    double longitude=0;
    /**
     * Country names come from ImageUtils for the chosen coordinates; locality names come from the
     * complement screen result.
     */
    String countryFr="";
    String localityFr="";
    /**
     * Both locality fields stay "" unless the complement screen returns a non-blank place name.
     */
    String countryEn="";
    String localityEn="";
    //unregister the receiver, release the map and the player and stop the loading thread
    @Override
    public void onDestroy(){
        // Removes the receiver that onStart registers. onStart registers it only once per instance.
        getActivity().unregisterReceiver(favoriteReceiver);
        // MapView needs its host's lifecycle forwarded; the destroy call releases the map's
        // resources.
        mapView.onDestroy();
        // The player exists only if a video page or a video main media was shown.
        if(videoPlayer!=null){
            videoPlayer.stop();
            videoPlayer.release();
        }
        // Stops a pending watchdog; setting responseReceived keeps it from posting the timeout
        // dialog after the fragment is gone.
        if(loadingActive){
            // The interrupt only wakes the thread; the flag set two steps later is what ends its
            // wait.
            loadingThread.interrupt();
            loadingActive=false;
            responseReceived=true;
        }
        // The superclass call comes last, after the fragment's own resources are released.
        super.onDestroy();
    }
    //pause the map and the player and close the advertisement dialog
    @Override
    public void onPause() {
        // Forwarded so the map stops work while hidden.
        mapView.onPause();
        if(videoPlayer!=null){
            // Paused, not released; onResume plays it again.
            videoPlayer.pause();
        }
        // A spot dialog left open would outlive the paused screen; the measure flag is reset so
        // the next dialog measures its text again.
        if(advertDialog!=null){
            advertDescriptionMeasured=false;
            advertDialog.dismiss();
        }
        super.onPause();
    }
    //replace the current fragment and remember its tag
    public void openFragment(Fragment fragment, String tag) {
        // Uses the host activity's fragment manager, so this must run while the fragment is
        // attached.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                .beginTransaction();

        // Slide animations from the platform; replace removes this fragment, whose onDestroy then
        // releases map, player and receiver.
        fragmentTransaction
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, fragment);

        // commit is asynchronous; the swap happens on a later main-loop turn.
        fragmentTransaction.commit();
        // A null tag leaves LocationDetails.currentFragment as it was; handlers compare it to
        // "location_details" to drop replies meant for a replaced screen.
        if (tag != null) {
            LocationDetails.currentFragment = tag;
        }
    }
    //resume the player and the map, reload the details when requested
    @Override
    public void onResume() {
        // Resumes the player paused in onPause.
        if(videoPlayer!=null){
            videoPlayer.play();
        }
        // The static flag is consumed here; resetting it first means the new fragment's own
        // onResume does not reload again.
        if(AppConfig.reloadLocationDetails){
            AppConfig.reloadLocationDetails=false;
            // The three arguments come from static LocationDetails fields, so the new instance
            // loads the same place.
            Fragment fragment = new LocationDetailsFragment();
            Bundle bundle=new Bundle();
            bundle.putInt("id", LocationDetails.elementId);
            bundle.putString("message_for_user", LocationDetails.messageForUser);
            bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
            fragment.setArguments(bundle);
            // Replacing the fragment restarts the whole load in the new instance's onStart.
            openFragment(fragment,"location_details");
        }
        // Map resume is forwarded even when the fragment is about to be replaced.
        mapView.onResume();
        super.onResume();
    }
    //fill the advertisement spot section
    public void populateAdvertSpots(){
        // Reads the six parallel lists, so it must run after they are filled in the details reply;
        // each index becomes one card appended to advertSpotLayout.
        for(int i=0;i<spotIds.size();i++){
            // Inflated without a parent, so the card takes layout params from advertSpotLayout
            // when added.
            final View advertItem=((LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.place_advertisment_spot_item, null);
            final TextView spotNumberText=advertItem.findViewById(R.id.spot_number);
            final ImageView mediaView=advertItem.findViewById(R.id.media);
            ImageView videoSignaler=advertItem.findViewById(R.id.video_signaler);
            TextView textView=advertItem.findViewById(R.id.advert_text);
            // The card shows only the text before the first "#-/-#": "Sale#-/-#Open" gives "Sale";
            // text without the marker is shown whole.
            String tt=advertTextList.get(i).split("#-/-#", -1)[0];
            // Captured for the click listener so it reads this spot's entries from the lists.
            final int position=i;
            // Media and thumbnail name lists are '/'-separated strings kept whole for the dialog.
            final String mediasNames=mediaList.get(i);
            final String thumbnailPhotos=thumbnailList.get(i);
            textView.setText(tt);
            //if the spot has at least be seen one time
            if(spotSeenCounts.get(i)>0){
                // The seen badge appears only for a positive count; zero leaves it hidden until
                // markSpotSeen reveals it.
                LinearLayout seenLayout=advertItem.findViewById(R.id.seen_layout);
                TextView seenText=advertItem.findViewById(R.id.seen_number);
                seenLayout.setVisibility(View.VISIBLE);
                seenText.setText(""+spotSeenCounts.get(i));
            }
            // "a/b/c" gives three items; a single name shows no count badge.
            String[] medias=mediasNames.split("/");
            int numberOfItemsOnSlider=medias.length;
            // Only spots with more than one media show the number of slides.
            if(numberOfItemsOnSlider>1){
                spotNumberText.setText(""+numberOfItemsOnSlider);
                spotNumberText.setVisibility(View.VISIBLE);
            }
            // The card previews only the first media; a name without '.' is an image, otherwise a
            // video whose thumbnail is previewed.
            if(!medias[0].contains(".")){
                // The image is looked up in the app's internal files first, then in
                // AppConfig.DOWNLOAD_DIR_PATH, and only then downloaded from the advertising image
                // URL stored in appPreferences.
                if(!getActivity().getFileStreamPath(medias[0]+".jpg").exists()){
                    File file=new File(AppConfig.DOWNLOAD_DIR_PATH,medias[0]+".jpg");
                    if(!file.exists()){
                        // The download URL is the advertising image prefix from preferences plus
                        // name plus ".jpg"; an empty prefix yields just the file name.
                        String url=appPreferences.getString(getString(R.string.get_image_advertising_),"")+medias[0]+".jpg";
                        imageLoader.loadImageWithFallback(url,mediaView);
                    }else{
                        String uri="file://"+AppConfig.DOWNLOAD_DIR_PATH+medias[0]+".jpg";
                        imageLoader.loadImage(uri,mediaView);
                    }
                }else{
                    String uri="file://"+
                            getActivity().getFileStreamPath(medias[0]+".jpg").getPath();
                    imageLoader.loadImage(uri,mediaView);
                }
            }else{
                // The video marker tells the user the slide plays a video; the preview is the
                // first thumbnail name.
                videoSignaler.setVisibility(View.VISIBLE);
                // Thumbnail names are '/'-separated like the media names; the first one matches
                // the first video.
                String[] tn=thumbnailPhotos.split("/");
                if(!getActivity().getFileStreamPath(tn[0]+".jpg").exists()){
                    File file=new File(AppConfig.DOWNLOAD_DIR_PATH,tn[0]+".jpg");
                    if(!file.exists()){
                        String url=appPreferences.getString(getString(R.string.get_image_advertising_),"")+tn[0]+".jpg";
                        imageLoader.loadImageWithFallback(url,mediaView);
                    }else{
                        String uri="file://"+AppConfig.DOWNLOAD_DIR_PATH+tn[0]+".jpg";
                        imageLoader.loadImage(uri,mediaView);
                    }
                }else{
                    String uri="file://"+
                            getActivity().getFileStreamPath(tn[0]+".jpg").getPath();
                    imageLoader.loadImage(uri,mediaView);
                }
            }

            // Added before the click listener; the order does not matter since the listener reads
            // the layout when clicked.
            advertSpotLayout.addView(advertItem);
            // Clicking a card opens the spot dialog with that spot's raw data.
            advertItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The card's current index in the layout is passed as position; markSpotSeen
                    // uses it to find the same card and the same list entries.
                    int index=advertSpotLayout.indexOfChild(advertItem);
                    // The full raw text is passed, including every "#-/-#" part, so the dialog can
                    // show per-page text.
                    showAdvertDialog(index,spotIds.get(position),mediaList.get(position),thumbnailList.get(position),advertTextList.get(position),spotSeenStates.get(position));
                }
            });
        }
    }
    //load the location details once and set up the listeners
    @Override
    public void onStart() {
        // The superclass call runs before the first-run guard so lifecycle handling is unaffected
        // when the body is skipped.
        super.onStart();
        // Later onStart calls, after returning from another screen, skip the load and keep the
        // filled views.
        if(!receiverRegistered){
            imageLoader=new ImageUtils(getActivity());
            networkChecker=new NetworkChecker(getActivity());
            apiClient = new NetworkRequests();
            // Gives loadingThread an unstarted thread before any request begins.
            createLoadingThread();
            imageLoader=new ImageUtils(getActivity());
            // Copied into daysList for index lookups in the business-hours parsing.
            days=getResources().getStringArray(R.array.days);
            for(int i=0;i<days.length;i++){
                daysList.add(days[i]);
            }
            // The arguments bundle must exist; each instance created in this class sets "id",
            // "message_for_user" and "suggestion_for_user".
            Bundle bundle=getArguments();
            // getInt returns 0 when "id" is absent, and 0 is then sent as the place id.
            placeId=bundle.getInt("id");
            // Defaults of "" make the later blank checks skip the message and suggestion dialogs.
            final String messageForUser=bundle.getString("message_for_user","");
            final String suggestionForUser=bundle.getString("suggestion_for_user","");
            // A missing user_id yields 0, which skips the request and leaves the loading overlay
            // showing.
            userId=userPreferences.getInt("user_id",0);
            //only a known user loads the details
            if(userId!=0){
                //configure request parameters
                com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
                // The server receives the place id, the user id and the stored locale.
                params.put("id",placeId);
                params.put("user_id",userId);
                // Empty when no locale was stored.
                params.put("locale",locale);
                if(networkChecker.isConnected()){//if internet is connected start loading process...
                    // Started before the request so the countdown covers the whole round trip.
                    startLoadingTimer();
                    // The endpoint URL is stored in app preferences under a key from string
                    // resources; a missing entry gives "".
                    String uri= appPreferences.getString(getString(R.string.access_location_info_),"");//url to get location informations from
                    // The handler runs on the main thread, so it may touch views directly.
                    NetworkRequests.postData(timeoutMillis, uri, params, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                            //if an error occured
                            if(getActivity()==null){
                                return;
                            }
                            // Transport failure retries the load: a toast, then after four seconds
                            // the fragment replaces itself with a new instance.
                            Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.please_wait_a_little),Toast.LENGTH_SHORT).show();
                            // Ticks every second with nothing to do; only onFinish, after 4000 ms,
                            // acts.
                            CountDownTimer timer=new CountDownTimer(4000,1000) {
                                @Override
                                public void onTick(long l) {
                                }
                                @Override
                                public void onFinish() {
                                    // The user may have left during the wait, leaving no activity
                                    // to replace the fragment in.
                                    if(getActivity()==null){
                                        return;
                                    }
                                    // The replacement carries the static LocationDetails values,
                                    // so the retry loads the same place.
                                    Fragment fragment = new LocationDetailsFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("id", LocationDetails.elementId);
                                    bundle.putString("message_for_user", LocationDetails.messageForUser);
                                    bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                                    fragment.setArguments(bundle);
                                    // The new instance's onStart sends the request again; a
                                    // repeating failure repeats this cycle.
                                    openFragment(fragment, "location_details");
                                }
                            }.start();
                        }
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                            // A reply after the timeout is dropped, since the timeout dialog was
                            // already shown.
                            if(timedOut)
                                return;
                            // The watchdog is stopped by interrupt plus the flag written two steps
                            // later.
                            loadingThread.interrupt();//stop loading thread
                            loadingActive=false;
                            // Must be set so loadingThread does not post the timeout message.
                            responseReceived=true;
                            // The reply is ignored if another screen took the container meanwhile.
                            if(!LocationDetails.currentFragment.equals("location_details")){
                                return;
                            }
                            // Only the first element of the reply array is read. A missing key
                            // throws JSONException, which is caught at the end and skips every
                            // later step; the catch hides the loading overlay and shows an error.
                            try {
                                //get location informations
                                JSONObject object = jsonArray.getJSONObject(0);
                                // Keys read here must all be present; getString on a missing key
                                // throws and sends control to the catch.
                                name =object.getString("name");
                                description =object.getString("description");
                                fullDescription=object.getString("full_description");
                                serviceProduct=object.getString("service_product");
                                type=object.getString("type");
                                location=object.getString("location");
                                String locality=object.getString("locality");
                                mainMedia=object.getString("main_media");
                                videoThumbnail=object.getString("video_thumbnail");
                                String moreImage=object.getString("more_image");
                                String bHours=object.getString("business_hours");
                                telephone=object.getString("telephone");
                                email=object.getString("email");
                                webSite=object.getString("web_site");
                                String authorName=object.getString("author_name");
                                String authorPhoto=object.getString("author_photo");
                                // Compared with userId for owner controls and sent with the
                                // subscribe requests.
                                authorId=object.getInt("author_id");
                                String alreadyInFavorites=object.getString("already_in_favories");
                                String alreadySeen=object.getString("already_seen");
                                state=object.getString("state");
                                int seenCount=object.getInt("nb_seen");
                                int addCount=object.getInt("nb_added");
                                String subscribe=object.getString("subscribed");
                                eventCount=object.getInt("nb_event");
                                opportunityCount=object.getInt("nb_opportunity");
                                onlineShopCount=object.getInt("nb_online_shop");
                                commentCount=object.getInt("nb_comment");
                                contactId=object.getInt("contact_id");
                                contactPhoto=object.getString("contact_photo");
                                contactAvatar=object.getString("contact_avatar");
                                // Kept in a field; addCount below is appended to the add counter
                                // label.
                                addedCount=addCount;
                                nameText.setText(name);
                                typeText.setText(type);
                                // Several values are stored ';'-separated and shown two spaces
                                // apart: "111;222" becomes "111  222".
                                telephoneText.setText(telephone.replace(";","  "));
                                emailText.setText(email.replace(";","  "));
                                webSiteText.setText(webSite.replace(";","  "));
                                authorNameText.setText(authorName);
                                // A blank full description falls back to the short one.
                                if(fullDescription.trim().equals("")){
                                    descriptionText.setText(description);
                                }else{
                                    descriptionText.setText(fullDescription);
                                }
                                // Runs after layout, when getLineCount is valid;
                                // descriptionMeasured makes the body run once even though the
                                // listener stays attached.
                                descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // Later layout passes return here, so expanding the text
                                        // does not re-run the check.
                                        if(descriptionMeasured)
                                            return;
                                        // More than four lines reveals the view-more control; four
                                        // or fewer leaves it hidden.
                                        if (descriptionText.getLineCount() > 4) {
                                            viewMoreDescription.setVisibility(View.VISIBLE);
                                            // The content description holds the control's state,
                                            // "collapsed" before the first click.
                                            viewMoreDescription.setContentDescription("collapsed");
                                            viewMoreDescription.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if(viewMoreDescription.getContentDescription().equals("collapsed")){
                                                        // Raises maxLines to the current line count and
                                                        // resets the text to force a new layout.
                                                        descriptionText.setMaxLines(descriptionText.getLineCount());
                                                        String text=descriptionText.getText().toString();
                                                        // Setting the same text again triggers a relayout
                                                        // with the new line limit.
                                                        descriptionText.setText(text);
                                                        viewMoreDescription.setBackgroundResource(R.drawable.view_less_gradient);
                                                        // The control disappears after expanding; the
                                                        // "droped" branch does nothing, so the text stays
                                                        // expanded.
                                                        viewMoreDescription.setVisibility(View.GONE);
                                                        viewMoreDescription.setContentDescription("droped");
                                                    }else if(viewMoreDescription.getContentDescription().equals("droped")){
                                                    }
                                                }
                                            });
                                        }
                                        // Set on the first pass whatever the line count, so short
                                        // texts are checked once too.
                                        descriptionMeasured=true;
                                    }
                                });
                                //show service product
                                if(!serviceProduct.trim().equals("")){
                                    // The section stays hidden when the service text is blank
                                    // after trimming.
                                    serviceProductLayout.setVisibility(View.VISIBLE);
                                    serviceProductText.setText(serviceProduct);
                                    // Same one-shot line check as the description, guarded by
                                    // serviceMeasured.
                                    serviceProductText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if(serviceMeasured)
                                                return;
                                            if (serviceProductText.getLineCount() > 4) {
                                                viewMoreService.setVisibility(View.VISIBLE);
                                                viewMoreService.setContentDescription("collapsed");
                                                viewMoreService.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        if (viewMoreService.getContentDescription().equals("collapsed")) {
                                                            serviceProductText.setMaxLines(serviceProductText.getLineCount());
                                                            String text = serviceProductText.getText().toString();
                                                            serviceProductText.setText(text);
                                                            viewMoreService.setBackgroundResource(R.drawable.view_less_gradient);
                                                            viewMoreService.setVisibility(View.GONE);
                                                            viewMoreService.setContentDescription("droped");
                                                        } else if (viewMoreService.getContentDescription().equals("droped")) {
                                                        }
                                                    }
                                                });
                                            }
                                            serviceMeasured=true;
                                        }
                                    });
                                }
                                // Counts are shown as plain numbers, zero included.
                                eventNumberText.setText(""+eventCount);
                                opportunityNumberText.setText(""+opportunityCount);
                                onlineShopNumberText.setText(""+onlineShopCount);
                                // Zero comments hide the badge rather than showing "0".
                                if(commentCount==0){
                                    commentNumberText.setVisibility(View.GONE);
                                }else{
                                    commentNumberText.setText(""+commentCount);
                                    commentNumberText.setVisibility(View.VISIBLE);
                                }
                                // Same rule for the favorites badge: zero hides it.
                                if(addedCount==0){
                                    favoritesNumberText.setVisibility(View.GONE);
                                }else{
                                    favoritesNumberText.setText(""+addedCount);
                                    favoritesNumberText.setVisibility(View.VISIBLE);
                                }
                                // Blank text and the literal "null" are both treated as no
                                // locality.
                                if(locality.trim().equals("")||locality.trim().equals("null")){
                                    localityText.setVisibility(View.GONE);
                                }else{
                                    localityText.setText(locality);
                                    localityText.setVisibility(View.VISIBLE);
                                    // Single line plus marquee lets a long locality scroll instead
                                    // of wrapping.
                                    localityText.setSingleLine();
                                    localityText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    // -1 repeats the marquee without end.
                                    localityText.setMarqueeRepeatLimit(-1);
                                    // A TextView marquee runs only while the view is selected.
                                    localityText.setSelected(true);
                                }
                                // Both branches append the count in bold after the label text
                                // already in the view.
                                if(seenCount==1||seenCount==0){
                                    seenCountText.append(Html.fromHtml("<b>"+seenCount+"</b>"));
                                }else{
                                    seenCountText.append(Html.fromHtml("<b>"+seenCount+"</b>"));
                                }
                                // The add count is appended the same way, in bold after the
                                // existing label.
                                if(addCount==1||addCount==0){
                                    addCountText.append(Html.fromHtml("<b>"+addCount+"</b>"));
                                }else{
                                    addCountText.append(Html.fromHtml("<b>"+addCount+"</b>"));
                                }

                                // A blank hours string leaves the section hidden and businessHours
                                // at "".
                                if(!bHours.trim().equals("")){
                                    // Stored raw so the edit menu can send it back for editing.
                                    businessHours=bHours;
                                    // The literal "always_open" replaces the parsed list with a
                                    // fixed string.
                                    if(bHours.trim().equals("always_open")){
                                        businessHourText.setText(getString(R.string.always_open));
                                    }else{
                                        // Any other value is a list of entries separated by '#',
                                        // each "day/open x close". Here day runs 1 (Monday) to 7, one
                                        // past its index in R.array.days, and the part after '/' is
                                        // split on single spaces so tokens 0 and 2 are the two times,
                                        // as in "1/08:00 - 17:00". Commas are turned into two spaces
                                        // before splitting.
                                        String[] timeSpace=bHours.replace(",","  ").split("#");
                                        ArrayList<String> dayList=new ArrayList<>();
                                        ArrayList<String> timeList=new ArrayList<>();
                                        // The first entry starts the first group: day number minus
                                        // one indexes daysList.
                                        dayList.add(daysList.get(Integer.parseInt(timeSpace[0].split("/")[0])-1));
                                        // Splitting "08:00 - 17:00" on single spaces gives
                                        // "08:00", "-", "17:00"; tokens 0 and 2 are used.
                                        String time[]=timeSpace[0].split("/")[1].split(" ");
                                        // With locale "en" this gives "08:00 am - 5:00 pm"; with
                                        // "fr" the times stay "08:00 - 17:00".
                                        String dayTime=formatTime(time[0])+" - "+formatTime(time[2]);
                                        timeList.add(dayTime);
                                        // Day number of the last entry in the current group, used
                                        // to tell a run of days from a gap.
                                        int prevDay=Integer.parseInt(timeSpace[0].split("/")[0]);
                                        // Entries are merged when their formatted times equal the
                                        // previous group's times. Days 1, 2, 3 and 5 at the same
                                        // hours build "d1-d2-d3,d5"; the final pass shortens that
                                        // to "d1-d3,d5".
                                        for(int i=1;i<timeSpace.length;i++){
                                            String[] there=timeSpace[i].split("/")[1].split(" ");
                                            String thereTime=formatTime(there[0])+" - "+formatTime(there[2]);
                                            // Formatted strings are compared, so with a locale
                                            // other than "en" or "fr" every time formats to "" and
                                            // all entries compare equal.
                                            if(thereTime.equals(timeList.get(timeList.size()-1))){
                                                // prevDay rises by one per merged entry rather than
                                                // taking the entry's day, so after a gap later days
                                                // are joined with ','.
                                                prevDay=prevDay+1;
                                                int currentDay=Integer.parseInt(timeSpace[i].split("/")[0]);
                                                // An adjacent day joins with '-', any other with
                                                // ','.
                                                if(currentDay==prevDay){
                                                    dayList.set(dayList.size()-1,dayList.get(dayList.size()-1)+"-"+daysList.get(Integer.parseInt(timeSpace[i].split("/")[0])-1));
                                                }else{
                                                    dayList.set(dayList.size()-1,dayList.get(dayList.size()-1)+","+daysList.get(Integer.parseInt(timeSpace[i].split("/")[0])-1));
                                                }
                                            }else{
                                                // A new time range starts a new group, with its own
                                                // day and prevDay reset to that day.
                                                dayList.add(daysList.get(Integer.parseInt(timeSpace[i].split("/")[0])-1));
                                                prevDay=Integer.parseInt(timeSpace[i].split("/")[0]);
                                                String there1[]=timeSpace[i].split("/")[1].split(" ");
                                                String dayTime1=formatTime(there1[0])+" - "+formatTime(there1[2]);
                                                timeList.add(dayTime1);
                                            }
                                        }
                                        // Groups are listed one per line as "days times".
                                        String hours="";
                                        for(int i=0;i<dayList.size();i++){
                                            // A run like "d1-d2-d3,d5" splits on '-' into "d1",
                                            // "d2", "d3,d5" and keeps the first and last parts:
                                            // "d1-d3,d5".
                                            if(dayList.get(i).contains("-")){
                                                String a[]=dayList.get(i).split("-");
                                                dayList.set(i,a[0]+"-"+a[a.length-1]);
                                            }
                                            // Each line ends with '\n'; trim at the end removes
                                            // the last one.
                                            hours=hours+dayList.get(i)+" "+timeList.get(i)+"\n";
                                        }
                                        // Text ends up like "Mon-Fri 08:00 am - 5:00 pm" with one
                                        // range per line.
                                        businessHourText.setText(hours.trim());
                                    }
                                    // Shown for both the fixed "always_open" text and a parsed
                                    // list.
                                    businessHoursLayout.setVisibility(View.VISIBLE);
                                }
                                // Only "yes" switches to the delete state; onCreateView set the
                                // default state "add".
                                if(alreadyInFavorites.equals("yes")){
                                    favoriteStateImage.setBackgroundResource(R.mipmap.favorites_ok);
                                    favoritesLayout.setContentDescription("delete");
                                    favoritesText.setText(getString(R.string.delete_favori));
                                    favoritesText.setTextColor(ContextCompat.getColor(LocationDetailsFragment.this.getActivity(), R.color.colorPrimary));
                                }
                                // Only "yes" switches the subscribe control to its off state.
                                if(subscribe.equals("yes")){
                                    alreadySubscribeText.setVisibility(View.VISIBLE);
                                    subscribeText.setText(getString(R.string.to_subscribe_off));
                                    subscribeText.setContentDescription("subscribe_off");
                                }
                                // The content description holds the subscribe state, set to
                                // "subscribe" in onCreateView and toggled by the request handlers.
                                subscribeText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if(subscribeText.getContentDescription().toString().equals("subscribe")){
                                            // An empty login string means no signed-in user, who
                                            // gets the login dialog instead of a request.
                                            String id=userPreferences.getString("user_login","");
                                            if(id.equals("")){
                                                showLoginRequest(getString(R.string.subscribe),getString(R.string.login_request_for_subscribe),"subscribe");
                                            }else{
                                                // Uses the authorId field from the reply.
                                                subscribeAuthor(authorId);
                                            }
                                        }else if(subscribeText.getContentDescription().toString().equals("subscribe_off")){
                                            // The off state sends the unsubscribe request without
                                            // a login check.
                                            unsubscribeAuthor(authorId);
                                        }
                                    }
                                });
                                // Starts the add-event screen directly; its result raises the
                                // event badge.
                                organizeEventText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent=new Intent(getActivity(), AddEventActivity.class);
                                        intent.putExtra("type_of_added_event","place_event");
                                        intent.putExtra("id",placeId);
                                        startActivityForResult(intent,addEventRequest);
                                    }
                                });
                                // The button opens a popup menu with the event, opportunity,
                                // online shop and advertising spot choices.
                                organizeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showOrganizeMenu(view);
                                    }
                                });
                                // A deleted place hides the command row, disables favorites and
                                // signalize, and hides edit for every user.
                                if(state.equals("deleted")){
                                    commandLayout.setVisibility(View.GONE);
                                    favoritesLayout.setEnabled(false);
                                    signalizeLayout.setEnabled(false);
                                    editButton.setVisibility(View.GONE);
                                }else if(state.equals("expiried")){
                                    // An expired place loses the commands for everyone; its author
                                    // or user 1 gets republish in place of edit.
                                    commandLayout.setVisibility(View.GONE);
                                    favoritesLayout.setEnabled(false);
                                    signalizeLayout.setEnabled(false);
                                    // Owner controls go to the author or to user 1.
                                    if((authorId==userId)||(userId==1)){
                                        authorInfoLayout.setVisibility(View.GONE);
                                        locationActivityLayout.setVisibility(View.VISIBLE);
                                        editButton.setVisibility(View.GONE);
                                        republishButton.setVisibility(View.VISIBLE);
                                    }
                                } else if(state.equals("expire_prevent")){
                                    // "expire_prevent" keeps the commands; the author or user 1
                                    // sees both edit and republish.
                                    if((authorId==userId)||(userId==1)){
                                        authorInfoLayout.setVisibility(View.GONE);
                                        locationActivityLayout.setVisibility(View.VISIBLE);
                                        editButton.setVisibility(View.VISIBLE);
                                        republishButton.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    // Any other state is a live place: its author or user 1 sees
                                    // edit.
                                    if((authorId==userId)||(userId==1)){
                                        authorInfoLayout.setVisibility(View.GONE);
                                        locationActivityLayout.setVisibility(View.VISIBLE);
                                        editButton.setVisibility(View.VISIBLE);
                                    }
                                }
                                // Without a usable services install the map area is replaced by an
                                // error text.
                                if(isPlayServicesAvailable()){
                                    // "0/0" stands for no stored position, so the map keeps no
                                    // marker.
                                    if(!location.equals("0/0")){
                                        // A blank name falls back to the description as the marker
                                        // title.
                                        if(!name.trim().equals("")){
                                            showMapMarker(parseLatLng(location),name);
                                        }else{
                                            showMapMarker(parseLatLng(location),description);
                                        }
                                    }
                                }else{
                                    // The click overlay is hidden too, so the map viewer cannot be
                                    // opened.
                                    mapView.setVisibility(View.GONE);
                                    mapClickView.setVisibility(View.GONE);
                                    playServiceErrorText.setVisibility(View.VISIBLE);
                                }
                                // The loading overlay goes away here, before media and spots
                                // finish loading in the background.
                                loadingBar.setVisibility(View.GONE);
                                loadingBackground.setVisibility(View.GONE);
                                // A non-blank message is shown under the "place deleted" title.
                                if(!messageForUser.trim().equals("")){
                                    showMessageDialog(getString(R.string.place_deleted),messageForUser);
                                }
                                if(!suggestionForUser.trim().equals("")){
                                    // Suggestions arrive as "title##text": "Hours##Please update"
                                    // shows title "Hours" and text "Please update".
                                    String title=suggestionForUser.split("##")[0];
                                    String suggestion=suggestionForUser.split("##")[1];
                                    showMessageDialog(title,suggestion);
                                }
                                // An expired place opens the republish dialog straight away for
                                // the owner or user 1, anchored on getView().
                                if(state.equals("expiried")&&((authorId==userId)||(userId==1))){
                                    showRepublishDialog(LocationDetailsFragment.this.getView(),state);
                                }
                                // A blank main media shows the no-media text instead.
                                if(!mainMedia.trim().equals("")){
                                    // No '.' in the name means an image; otherwise the video
                                    // branch below builds a player.
                                    if(!mainMedia.contains(".")){
                                        // The image and its progress bar become visible before the
                                        // asynchronous load finishes.
                                        mainImage.setVisibility(View.VISIBLE);
                                        imageLoadingBar.setVisibility(View.VISIBLE);
                                        // The full image URL is kept in the content description
                                        // for MediaViewer.
                                        mainImage.setContentDescription(appPreferences.getString(getString(R.string.get_image_location_),"")+mainMedia+".jpg");
                                        // Opens MediaViewer with a one-item list for the main
                                        // image.
                                        mainImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The single link is the URL stored in the content
                                                // description.
                                                ArrayList<String> links=new ArrayList<>();
                                                links.add(mainImage.getContentDescription().toString());
                                                Intent intent=new Intent(getActivity(), MediaViewer.class);
                                                intent.putExtra("type_of_element",type);
                                                // Blank names fall back to the description, matching
                                                // the map title.
                                                intent.putExtra("name_of_element",name.trim().equals("")?description:name);
                                                intent.putExtra("media_type","main_media");
                                                intent.putExtra("id_of_element",placeId);
                                                intent.putExtra("category_of_element","locations");
                                                intent.putStringArrayListExtra("links",links);
                                                intent.putExtra("current_position",0);
                                                intent.putExtra("author","other");
                                                startActivityForResult(intent,mediaRequest);
                                            }
                                        });
                                        // Cached copies are used before the network: internal
                                        // files first, then AppConfig.DOWNLOAD_DIR_PATH, then a Glide
                                        // download.
                                        if(!LocationDetailsFragment.this.getActivity().getFileStreamPath(mainMedia+".jpg").exists()){
                                            File file=new File(AppConfig.DOWNLOAD_DIR_PATH,mainMedia+".jpg");
                                            if(!file.exists()){
                                                // The tag records the expected file name before the
                                                // request; the callbacks show the bitmap only if the
                                                // tag still matches.
                                                mainImage.setTag(mainMedia+".jpg");
                                                // Image URL prefix from preferences plus the name
                                                // plus ".jpg".
                                                final String url=appPreferences.getString(getString(R.string.get_image_location_),"")+mainMedia+".jpg";
                                                // Glide loads the URL with ".jpg" removed: a URL
                                                // ending in "abc.jpg" is requested as ending in
                                                // "abc".
                                                Glide.with(LocationDetailsFragment.this.getActivity())
                                                        .asBitmap()
                                                        .load(url.replace(".jpg", ""))
                                                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                            // On success the bitmap is stored and shown, and the
                                                            // progress bar is hidden.
                                                            @Override
                                                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                                //cache the downloaded image
                                                                ImageUtils.saveBitmapToInternal(
                                                                        LocationDetailsFragment.this.getActivity(),
                                                                        resource,
                                                                        mainMedia+".jpg"
                                                                );
                                                                //test if the name has changed
                                                                if(mainImage.getTag().equals(mainMedia+".jpg")){
                                                                    mainImage.setImageBitmap(resource);
                                                                    imageLoadingBar.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(Drawable placeholder) {
                                                                //try again without "www."
                                                                Glide.with(LocationDetailsFragment.this.getActivity())
                                                                        .asBitmap()
                                                                        .load(url.replace("www.", "").replace(".jpg", ""))
                                                                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                                            @Override
                                                                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                                                //cache the downloaded image
                                                                                ImageUtils.saveBitmapToInternal(
                                                                                        LocationDetailsFragment.this.getActivity(),
                                                                                        resource,
                                                                                        mainMedia+".jpg"
                                                                                );
                                                                                //test if the name has changed
                                                                                if(mainImage.getTag().equals(mainMedia+".jpg")){
                                                                                    mainImage.setImageBitmap(resource);
                                                                                    imageLoadingBar.setVisibility(View.GONE);
                                                                                }
                                                                            }
                                                                            @Override
                                                                            public void onLoadFailed(Drawable drawable) {
                                                                                super.onLoadFailed(drawable);
                                                                            }

                                                                        });
                                                            }
                                                        });
                                            }else{
                                                // Download-directory copy: loaded by file URI, with
                                                // no caching step.
                                                mainImage.setTag(mainMedia+".jpg");
                                                String url="file://"+AppConfig.DOWNLOAD_DIR_PATH+mainMedia+".jpg";
                                                Glide.with(LocationDetailsFragment.this.getActivity())
                                                        .asBitmap()
                                                        .load(url)
                                                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                            @Override
                                                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                                // Same tag check as the network branch before
                                                                // showing the bitmap.
                                                                if(mainImage.getTag().equals(mainMedia+".jpg")){
                                                                    mainImage.setImageBitmap(resource);
                                                                    imageLoadingBar.setVisibility(View.GONE);
                                                                }
                                                            }
                                                            @Override
                                                            public void onLoadFailed(Drawable drawable) {
                                                                super.onLoadFailed(drawable);
                                                            }

                                                        });
                                            }
                                        }else{
                                            // Internal-files copy: loaded by file URI built from
                                            // getFileStreamPath.
                                            mainImage.setTag(mainMedia+".jpg");
                                            String uri="file://"+
                                                    LocationDetailsFragment.this.getActivity().getFileStreamPath(mainMedia+".jpg").getPath();
                                            Glide.with(LocationDetailsFragment.this.getActivity())
                                                    .asBitmap()
                                                    .load(uri)
                                                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                            if(mainImage.getTag().equals(mainMedia+".jpg")){
                                                                mainImage.setImageBitmap(resource);
                                                                imageLoadingBar.setVisibility(View.GONE);
                                                            }
                                                        }
                                                        @Override
                                                        public void onLoadFailed(Drawable drawable) {
                                                            super.onLoadFailed(drawable);
                                                        }

                                                    });
                                        }
                                    }else{
                                        //set up exoplayer media view
                                        videoPlayer = new ExoPlayer.Builder(LocationDetailsFragment.this.getActivity()).build();
                                        // The player is kept in videoPlayer so onDestroy, onPause
                                        // and onResume can reach it.
                                        videoPlayer.setTrackSelectionParameters(videoPlayer.getTrackSelectionParameters().buildUpon().setMaxVideoSizeSd().build());
                                        //set media player to player view
                                        playerView.setPlayer(videoPlayer);
                                        // Video URLs append the stored name as it is, extension
                                        // included, unlike images.
                                        Uri uri=Uri.parse(
                                                appPreferences.getString(getString(R.string.get_video_location_),"")+mainMedia
                                        );
                                        // The player is built, given this single item, prepared
                                        // and set to play.
                                        MediaItem mediaItem=new MediaItem.Builder().setUri(uri).build();
                                        videoPlayer.setMediaItem(mediaItem);
                                        //prepare the player
                                        videoPlayer.prepare();
                                        //start or play
                                        videoPlayer.setPlayWhenReady(true);
                                    }
                                }else{
                                    // Shown only when main media is blank.
                                    noMediaText.setVisibility(View.VISIBLE);
                                }
                                // A blank author photo leaves the view's default image and no
                                // click handler.
                                if(!authorPhoto.trim().equals("")){
                                    // The profile image URL is stored for MediaViewer, like the
                                    // main image.
                                    authorPhotoView.setContentDescription(appPreferences.getString(getString(R.string.get_image_profil_),"")+authorPhoto+".jpg");
                                    authorPhotoView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<String> links=new ArrayList<>();
                                            links.add(authorPhotoView.getContentDescription().toString());
                                            Intent intent=new Intent(getActivity(), MediaViewer.class);
                                            intent.putExtra("type_of_element",type);
                                            intent.putExtra("name_of_element",name.trim().equals("")?description:name);
                                            intent.putExtra("media_type","author_photo");
                                            intent.putExtra("id_of_element",placeId);
                                            intent.putExtra("category_of_element","locations");
                                            intent.putStringArrayListExtra("links",links);
                                            intent.putExtra("current_position",0);
                                            intent.putExtra("author","other");
                                            startActivityForResult(intent,mediaRequest);
                                        }
                                    });
                                    // Same lookup order as the main image: internal files, then
                                    // AppConfig.DOWNLOAD_DIR_PATH, then download.
                                    if(!LocationDetailsFragment.this.getActivity().getFileStreamPath(authorPhoto+".jpg").exists()){
                                        File file=new File(AppConfig.DOWNLOAD_DIR_PATH,authorPhoto+".jpg");
                                        if(!file.exists()){
                                            String url=appPreferences.getString(getString(R.string.get_image_profil_),"")+authorPhoto+".jpg";
                                            imageLoader.loadImageWithFallback(url,authorPhotoView);
                                        }else{
                                            String uri="file://"+AppConfig.DOWNLOAD_DIR_PATH+authorPhoto+".jpg";
                                            imageLoader.loadImage(uri,authorPhotoView);
                                        }
                                    }else{
                                        String uri="file://"+
                                                LocationDetailsFragment.this.getActivity().getFileStreamPath(authorPhoto+".jpg").getPath();
                                        imageLoader.loadImage(uri,authorPhotoView);
                                    }
                                }
                                // Becomes true if any extra image name is non-blank, which reveals
                                // the section.
                                boolean sectionVisible=false;
                                // "a/b/c" yields three names; empty entries, as from a trailing
                                // '/', are skipped.
                                String[] otherImages=moreImage.split("/");
                                // Walked from last to first and appended, so "a/b/c" appears as c,
                                // b, a.
                                for(int i=otherImages.length-1;i>=0;i--){
                                    // Blank names add no item.
                                    if(!otherImages[i].trim().equals("")){
                                        sectionVisible=true;
                                        // Inflated without a parent; the click handler later casts
                                        // each child to LinearLayout and reads its first child as
                                        // the image.
                                        final View otherImageItem=((LayoutInflater)LocationDetailsFragment.this.getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.other_image_item, null);
                                        final ImageView otherImageView=otherImageItem.findViewById(R.id.image_view);
                                        // Final copy of the index so the listener and loaders use
                                        // this image's name.
                                        final int j=i;
                                        // The full image URL goes in the content description,
                                        // which the click handler collects.
                                        otherImageView.setContentDescription(appPreferences.getString(getString(R.string.get_image_location_),"")+
                                                otherImages[j]+".jpg");
                                        otherImageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                ArrayList<String> links=new ArrayList<>();
                                                // Links are gathered from the layout at click time,
                                                // in display order, so the viewer shows the images
                                                // in the same order.
                                                for(int k=0;k<otherPhotoLayout.getChildCount();k++){
                                                    // Relies on the item layout's root being a
                                                    // LinearLayout whose first child is the image view.
                                                    LinearLayout child=(LinearLayout)otherPhotoLayout.getChildAt(k);
                                                    ImageView v=(ImageView)child.getChildAt(0);
                                                    links.add(v.getContentDescription().toString());
                                                }
                                                Intent intent=new Intent(getActivity(), MediaViewer.class);
                                                intent.putExtra("type_of_element",type);
                                                intent.putExtra("name_of_element",name.trim().equals("")?description:name);
                                                intent.putExtra("media_type","more_image");
                                                intent.putExtra("id_of_element",placeId);
                                                intent.putExtra("category_of_element","locations");
                                                intent.putStringArrayListExtra("links",links);
                                                // The clicked item's index in display order becomes
                                                // the viewer's start position.
                                                intent.putExtra("current_position",otherPhotoLayout.indexOfChild(otherImageItem));
                                                // "me" marks the author's own images; others get
                                                // "other".
                                                intent.putExtra("author",(authorId==userId)?"me":"other");
                                                startActivityForResult(intent,mediaRequest);
                                            }
                                        });
                                        // Added before loading so the gray placeholder shows
                                        // immediately.
                                        otherPhotoLayout.addView(otherImageItem);
                                        // Gray color resource shown until the image loads.
                                        otherImageView.setImageResource(R.color.colorGris);
                                        if(!LocationDetailsFragment.this.getActivity().getFileStreamPath(otherImages[j]+".jpg").exists()){
                                            File file=new File(AppConfig.DOWNLOAD_DIR_PATH,otherImages[j]+".jpg");
                                            if(!file.exists()){
                                                String url=appPreferences.getString(getString(R.string.get_image_location_),"")+
                                                        otherImages[j]+".jpg";
                                                imageLoader.loadImageWithFallback(url,otherImageView);
                                            }else{
                                                String uri="file://"+AppConfig.DOWNLOAD_DIR_PATH+otherImages[j]+".jpg";
                                                imageLoader.loadImage(uri,otherImageView);
                                            }
                                        }else{
                                            String uri="file://"+
                                                    LocationDetailsFragment.this.getActivity().getFileStreamPath(otherImages[j]+".jpg");
                                            imageLoader.loadImage(uri,otherImageView);
                                        }

                                    }
                                }
                                // Hidden when no extra image name was non-blank.
                                if(sectionVisible)
                                    otherImageSection.setVisibility(View.VISIBLE);
                                // Spot data comes from the "advertisment_spot" array in the same
                                // reply.
                                JSONArray adverts=object.getJSONArray("advertisment_spot");
                                // The lists are rebuilt from scratch and filled in the array's
                                // order.
                                spotIds=new ArrayList<>();
                                mediaList=new ArrayList<>();
                                thumbnailList=new ArrayList<>();
                                advertTextList=new ArrayList<>();
                                spotSeenCounts=new ArrayList<>();
                                spotSeenStates=new ArrayList<>();
                                for(int i=0;i<adverts.length();i++){
                                    // Reuses the object variable for each spot; the place fields
                                    // were read already.
                                    object=adverts.getJSONObject(i);
                                    int id=object.getInt("id");
                                    String mediaNames=object.getString("main_media");
                                    String thumbnailNames=object.getString("video_thumbnail");
                                    String advertText=object.getString("advert_text");
                                    int nbSeen=object.getInt("nb_seen");
                                    String alreadySs=object.getString("already_seen");
                                    spotIds.add(id);
                                    mediaList.add(mediaNames);
                                    thumbnailList.add(thumbnailNames);
                                    advertTextList.add(advertText);
                                    spotSeenCounts.add(nbSeen);
                                    spotSeenStates.add(alreadySs);
                                }
                                // Cards are built after all six lists are complete.
                                populateAdvertSpots();
                                // The section stays hidden when the array is empty.
                                if(adverts.length()>0){
                                    advertSpotSection.setVisibility(View.VISIBLE);
                                }
                                // Only an unseen place is reported, once per load.
                                if(alreadySeen.equals("no")){
                                    markLocationSeen();
                                }
                            } catch (JSONException e) {
                                // An empty reply (the place no longer exists) or a missing key:
                                // the overlay is hidden and an error shown.
                                loadingBar.setVisibility(View.GONE);
                                loadingBackground.setVisibility(View.GONE);
                                Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }else{
                    // No connection: the timeout dialog appears and the overlay stays.
                    showTimeoutDialog();
                }
            }
            // Listeners below are wired on the first onStart whether or not a user id was found.
            favoritesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty login string means no signed-in user.
                    String id=userPreferences.getString("user_login","");
                    if(id.equals("")){
                        showLoginRequest(getString(R.string.my_favorites_locations),getString(R.string.login_request_for_favorite_place),"my_favorites_places");
                    }else {
                        // The content description "add" or "delete" picks the endpoint and is
                        // flipped by the success handler.
                        if (favoritesLayout.getContentDescription().toString().equals("add")) {
                            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                            // Both favorite requests send the stored user id and the place id.
                            params.put("user_id", userPreferences.getInt("user_id", 0));
                            params.put("id", placeId);
                            if (networkChecker.isConnected()) {
                                // Shares the fragment-wide watchdog.
                                startLoadingTimer();
                                // Add endpoint read from app preferences.
                                String uri=appPreferences.getString(getString(R.string.add_to_favorites_),"");
                                // Handler for the add request; success switches the control to its
                                // delete state.
                                JsonHttpResponseHandler jsonResponseHandler=new JsonHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                                        // Failure stops the watchdog before the activity check, so
                                        // no timeout dialog follows.
                                        loadingThread.interrupt();//stop loading thread
                                        loadingActive=false;
                                        responseReceived=true;
                                        if(getActivity()==null){
                                            return;
                                        }
                                        Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                                    }

                                    // JSON-object failures take the same path as plain-text ones.
                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                                        // The null cast selects the String overload.
                                        onFailure(statusCode, headers, (String) null, t);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                                        // Replies after a timeout are ignored.
                                        if(timedOut)
                                            return;
                                        loadingThread.interrupt();//stop loading thread
                                        loadingActive=false;
                                        responseReceived=true;
                                        // Dropped if another screen holds the container.
                                        if(!LocationDetails.currentFragment.equals("location_details")){
                                            return;
                                        }
                                        try {
                                            // The reply is an array whose first object carries
                                            // "message" and, on success, "nb_added".
                                            JSONObject object=jsonArray.getJSONObject(0);
                                            String status=object.getString("message");
                                            // "success" flips the control to delete; "failed"
                                            // shows an error; other values do nothing.
                                            if(status.equals("success")){
                                                favoriteStateImage.setBackgroundResource(R.mipmap.favorites_ok);
                                                favoritesLayout.setContentDescription("delete");
                                                favoritesText.setText(getString(R.string.delete_favori));
                                                favoritesText.setTextColor(getResources().getColor(R.color.colorPrimary));
                                                // The badge takes the server's new count, and zero
                                                // hides it.
                                                int nbAdded=object.getInt("nb_added");
                                                if(nbAdded==0){
                                                    favoritesNumberText.setVisibility(View.GONE);
                                                }else{
                                                    favoritesNumberText.setText(""+nbAdded);
                                                    favoritesNumberText.setVisibility(View.VISIBLE);
                                                }
                                                // A long snackbar confirms the add; its action only
                                                // dismisses it.
                                                final Snackbar snackbar=Snackbar.make(LocationDetailsFragment.this.getView(),
                                                        getString(R.string.location_added_in_favories), Snackbar.LENGTH_LONG).setAction(getString(R.string.ok),
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {}
                                                        });
                                                snackbar.setActionTextColor(ContextCompat.getColor(LocationDetailsFragment.this.getActivity(),R.color.colorPrimary)).show();
                                            }else if(status.equals("failed")) {
                                                // An indefinite snackbar stays until its action is
                                                // pressed, which only dismisses it.
                                                final Snackbar snackbar=Snackbar.make(LocationDetailsFragment.this.getView(),
                                                        getString(R.string.error_adding), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.try_again),
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {}
                                                        });
                                                snackbar.setActionTextColor(ContextCompat.getColor(LocationDetailsFragment.this.getActivity(),R.color.colorPrimary)).show();
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }

                                };
                                NetworkRequests.postData(timeoutMillis,uri,params,jsonResponseHandler);
                            }else{
                                showTimeoutDialog();
                            }
                        }else if(favoritesLayout.getContentDescription().toString().equals("delete")){
                            // The delete branch mirrors the add branch with the opposite state
                            // change.
                            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                            params.put("user_id", userPreferences.getInt("user_id", 0));
                            params.put("id", placeId);
                            if (networkChecker.isConnected()) {
                                startLoadingTimer();
                                // Delete endpoint read from app preferences.
                                String uri=appPreferences.getString(getString(R.string.delete_from_favorites_),"");
                                // Handler for the delete request; success switches the control
                                // back to its add state.
                                JsonHttpResponseHandler jsonResponseHandler=new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                                        if(timedOut)
                                            return;
                                        loadingThread.interrupt();//stop loading thread
                                        loadingActive=false;
                                        responseReceived=true;
                                        if(!LocationDetails.currentFragment.equals("location_details")){
                                            return;
                                        }
                                        try {
                                            JSONObject object=jsonArray.getJSONObject(0);
                                            String status=object.getString("message");
                                            // "success" restores the add state and gray text.
                                            if(status.equals("success")){
                                                favoriteStateImage.setBackgroundResource(R.mipmap.favorites_no);
                                                // Setting "add" makes the next click send the add
                                                // request.
                                                favoritesLayout.setContentDescription("add");
                                                favoritesText.setText(getString(R.string.add_favori));
                                                favoritesText.setTextColor(getResources().getColor(R.color.colorGris1));
                                                int nbAdded=object.getInt("nb_added");
                                                if(nbAdded==0){
                                                    favoritesNumberText.setVisibility(View.GONE);
                                                }else{
                                                    favoritesNumberText.setText(""+nbAdded);
                                                    favoritesNumberText.setVisibility(View.VISIBLE);
                                                }
                                                // Confirmation snackbar for the removal.
                                                final Snackbar snackbar=Snackbar.make(LocationDetailsFragment.this.getView(), getString(R.string.location_deleted_from_favories), Snackbar.LENGTH_LONG).setAction(getString(R.string.ok), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {}
                                                });
                                                snackbar.setActionTextColor(ContextCompat.getColor(LocationDetailsFragment.this.getActivity(),R.color.colorPrimary)).show();
                                            }else if(status.equals("failed")){
                                                // Failure snackbar stays until its action is
                                                // pressed.
                                                final Snackbar snackbar=Snackbar.make(LocationDetailsFragment.this.getView(), getString(R.string.error_deleting), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.try_again), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {}
                                                });
                                                snackbar.setActionTextColor(ContextCompat.getColor(LocationDetailsFragment.this.getActivity(),R.color.colorPrimary)).show();
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                                        // Failure stops the watchdog first, as in the add branch.
                                        loadingThread.interrupt();//stop loading thread
                                        loadingActive=false;
                                        responseReceived=true;
                                        if(getActivity()==null){
                                            return;
                                        }
                                        Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                                        onFailure(statusCode, headers, (String) null, t);
                                    }
                                };
                                // Sent with the same timeout as the other requests.
                                NetworkRequests.postData(timeoutMillis,uri,params,jsonResponseHandler);
                            }else{
                                // No connection shows the timeout dialog without sending anything.
                                showTimeoutDialog();
                            }
                        }
                    }
                }
            });
            // Each list screen receives only the place id.
            seeEventsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(getActivity(), PlaceEventsActivity.class);
                    intent.putExtra("id",placeId);
                    startActivity(intent);
                }
            });
            // Opens the place's opportunities.
            seeOpportunitiesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(getActivity(), PlaceOpportunities.class);
                    intent.putExtra("id",placeId);
                    startActivity(intent);
                }
            });
            // Opens the place's online shops.
            seeOnlineShopsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(getActivity(), PlaceOnlineShops.class);
                    intent.putExtra("id",placeId);
                    startActivity(intent);
                }
            });
            seenLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // The seen and added lists open with category "place".
            addToFavoritesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(getActivity(), SeenAndAddActivity.class);
                    intent.putExtra("id",placeId);
                    intent.putExtra("category_of_element","place");
                    startActivity(intent);
                }
            });
            // Needs a signed-in user; the author goes straight to comments, others choose between
            // public comments and a private message.
            commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Login is judged by the stored login string, not by the user id.
                    String id=userPreferences.getString("user_login","");
                    if(id.equals("")){
                        showLoginRequest(getString(R.string.comment),getString(R.string.login_request_for_comment),"comment");
                    }else{
                        // The author skips the choice dialog.
                        if(authorId==userId){
                            //directly open the evaluation and comment activity
                            Intent intent=new Intent(getActivity(), PlaceCommentsActivity.class);
                            intent.putExtra("author_id",authorId);
                            intent.putExtra("id",placeId);
                            intent.putExtra("name",name.trim().equals("")?description:name);
                            intent.putExtra("type",type);
                            intent.putExtra("main_media",mainMedia);
                            // The result carries "nb_comment", which onActivityResult adds to the
                            // badge.
                            startActivityForResult(intent,commentRequest);
                        }else{
                            //show comment dialog
                            View view1=getLayoutInflater().inflate(R.layout.dialog_comment,null);
                            // Two choices: the public comments screen or the messages screen.
                            final TextView publicCommentText=view1.findViewById(R.id.public_comment);
                            final TextView privateDiscussionText=view1.findViewById(R.id.private_discussion);
                            // Full-width dialog using the sheet style.
                            final Dialog dialog=new Dialog(getActivity(), R.style.MaterialDialogSheet);
                            dialog.setContentView(view1);
                            // Width matches the screen and height wraps content.
                            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            dialog.show();
                            // Public comments open with the same extras as the author path.
                            publicCommentText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    Intent intent=new Intent(getActivity(), PlaceCommentsActivity.class);
                                    intent.putExtra("author_id",authorId);
                                    intent.putExtra("id",placeId);
                                    intent.putExtra("name",name.trim().equals("")?description:name);
                                    intent.putExtra("type",type);
                                    intent.putExtra("main_media",mainMedia);
                                    startActivityForResult(intent,commentRequest);
                                }
                            });
                            // A private discussion opens MessagesActivity with the contact from
                            // the reply.
                            privateDiscussionText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    Intent intent=new Intent(getActivity(), MessagesActivity.class);
                                    // The contact fields came from the details reply.
                                    intent.putExtra("contact_id",contactId);
                                    intent.putExtra("contact_photo",contactPhoto);
                                    intent.putExtra("contact_avatar",contactAvatar);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }
            });
            // Opens the share sheet dialog.
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showShareDialog();
                }
            });
            // Reporting needs a signed-in user; the report screen receives category "location".
            signalizeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty login string shows the login dialog instead.
                    String id=userPreferences.getString("user_login","");
                    if(id.equals("")){
                        showLoginRequest(getString(R.string.signalize),getString(R.string.login_request_for_signalize),"signalize");
                    }else{
                        Intent intent=new Intent(getActivity(), SignalizeActivity.class);
                        intent.putExtra("id",placeId);
                        intent.putExtra("category_of_element","location");
                        startActivity(intent);
                    }
                }
            });
            // The clicked view is kept as the anchor for the snackbar shown when a location edit
            // fails.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set before the menu opens, so a later result can still use it.
                    editAnchorView = view;
                    showEditMenu(view);
                }
            });
            // Reads the state field at click time, so the dialog text matches the last reply.
            republishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button itself is the anchor passed to the republish listener.
                    showRepublishDialog(v, state);
                }
            });

            // An overlay on the map opens the full map viewer with the name and "lat/lng" string.
            mapClickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(), MapViewer.class);
                    intent.putExtra("name",name);
                    intent.putExtra("location",location);
                    intent.putExtra("category_of_element","place");
                    startActivity(intent);
                }
            });
            // onDestroy unregisters this receiver.
            IntentFilter intentFilter=new IntentFilter();
            // Only this action reaches favoriteReceiver.
            intentFilter.addAction("sms_permission_allowed");
            // Registered on the activity, so it lives until onDestroy removes it.
            getActivity().registerReceiver(favoriteReceiver,intentFilter);
            receiverRegistered=true;
        }
    }
    /**
     * Request code 0 has no branch in onActivityResult, so its result is ignored.
     */
    public void openEmailRecovery(){
        Intent emailIntent=new Intent(getActivity(), EmailPasswordRecoveryActivity.class);
        // Same request code 0 as phone recovery.
        startActivityForResult(emailIntent,0);
    }
    /**
     * Called from the recovery dialog and from favoriteReceiver.
     */
    public void openPhoneRecovery(){
        Intent intent=new Intent(getActivity(), PhonePasswordRecoveryActivity.class);
        startActivityForResult(intent,0);
    }
    /**
     * Reports the place as seen without the watchdog; success is ignored and failure shows a
     * toast.
     */
    public void markLocationSeen(){
        // Reads the id again from preferences rather than using the userId field.
        int userId=userPreferences.getInt("user_id",0);
        com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
        params.put("user_id",userId);
        params.put("id",placeId);
        // Category "location" tells the endpoint which kind of element was seen.
        params.put("category_of_element","location");
        // No connection shows the timeout dialog.
        if(networkChecker.isConnected()){
            // Shares the "set seen" endpoint with markSpotSeen.
            NetworkRequests.postData(timeoutMillis,appPreferences.getString(getString(R.string.set_seen_),""),
                    params, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                            if(getActivity()==null){
                                return;
                            }
                            Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                        }

                        // A successful reply needs no view change.
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {}
                    });
        }else{
            // Shown even though the report runs unnoticed in the background.
            showTimeoutDialog();
        }
    }
    /**
     * position is the card index in advertSpotLayout and the index into the parallel lists.
     */
    public void markSpotSeen(final int spotId, final int position){
        int userId=userPreferences.getInt("user_id",0);
        com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
        params.put("user_id",userId);
        params.put("id",spotId);
        // Category "advertisment_spot" separates this from the place report.
        params.put("category_of_element","advertisment_spot");
        // Without a connection nothing is sent and nothing is shown.
        if(networkChecker.isConnected()){
            NetworkRequests.postData(timeoutMillis,appPreferences.getString(getString(R.string.set_seen_),""),
                    params, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                            if(getActivity()==null){
                                return;
                            }
                            Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                            // Dropped if another screen holds the container.
                            if(!LocationDetails.currentFragment.equals("location_details")){
                                return;
                            }
                            // Updating the state to "yes" keeps a later dialog open from reporting
                            // the spot again.
                            spotSeenStates.set(position,"yes");
                            // The stored count rises by one alongside the card.
                            spotSeenCounts.set(position,spotSeenCounts.get(position)+1);
                            // The card at the same index as the lists is updated.
                            LinearLayout linearLayout=(LinearLayout)advertSpotLayout.getChildAt(position);
                            LinearLayout layout=linearLayout.findViewById(R.id.seen_layout);
                            TextView countText=linearLayout.findViewById(R.id.seen_number);
                            String s="";
                            // A visible badge goes up by one from its text: "4" becomes "5".
                            if(layout.getVisibility()==View.VISIBLE){
                                s=""+(Integer.parseInt(countText.getText().toString())+1);
                            }else{
                                // A hidden badge means zero, so it shows "1".
                                layout.setVisibility(View.VISIBLE);
                                s="1";
                            }
                            countText.setText(s);
                        }
                    });
        }
    }
    //show the advertisement spot dialog
    public void showAdvertDialog(int position,final int spotId, String mediaNamesRaw, String thumbnailNamesRaw, final String advertTextRaw, final String alreadySeen){
        // Starts on the first slide.
        currentSpotPage=0;
        View view= getActivity().getLayoutInflater().inflate(R.layout.advertising_spot_content_dialog, null);
        // The pager shows one page per '/'-separated media name through PhotoPagerAdapter.
        ViewPager viewPager=view.findViewById(R.id.pager);
        //if the spot contain a text...
        final TextView textView=view.findViewById(R.id.advert_text);
        final LinearLayout dotsLayout =view.findViewById(R.id.slide_position);
        LinearLayout userInfoLayout=view.findViewById(R.id.place_information);
        final View viewMoreText = view.findViewById(R.id.view_more_advertisment_text);
        LinearLayout deleteLayout=view.findViewById(R.id.delete_advertisment);
        // The place information block is hidden in this dialog.
        userInfoLayout.setVisibility(View.GONE);
        // Delete appears only for the author or user 1.
        if((userId==authorId)||userId==1){
            deleteLayout.setVisibility(View.VISIBLE);
        }
        // "a/b" gives two slides and two dots; a single slide shows the whole text instead.
        int numberOfItemsOnSlider=mediaNamesRaw.split("/").length;
        // Dots appear only for more than one slide; per-page text is then set in onPageSelected.
        if(numberOfItemsOnSlider>1){
            dotsLayout.setVisibility(View.VISIBLE);
            for(int i=0;i<mediaNamesRaw.split("/").length;i++){
                ImageView image=new ImageView(getActivity());
                // Each dot is sized from a dimension resource.
                LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.length20), (int) getResources().getDimension(R.dimen.length20));
                image.setLayoutParams(params1);
                image.setImageResource(R.mipmap.ic_black_point);
                dotsLayout.addView(image);
            }
        }else if(!advertTextRaw.trim().equals("")){
            // A single slide shows the raw text, including any "#-/-#" markers.
            textView.setVisibility(View.VISIBLE);
            textView.setText(advertTextRaw);
            // Same one-shot line check as the description, guarded by advertDescriptionMeasured.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The shared flag is reset on page change, cancel and pause so each shown text
                    // is measured once.
                    if(advertDescriptionMeasured)
                        return;
                    if(textView.getLineCount()>4){
                        viewMoreText.setVisibility(View.VISIBLE);
                        viewMoreText.setContentDescription("collapsed");
                        viewMoreText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Expands once; the "droped" branch does nothing.
                                if(viewMoreText.getContentDescription().equals("collapsed")){
                                    textView.setMaxLines(textView.getLineCount());
                                    String text=textView.getText().toString();
                                    textView.setText(text);
                                    viewMoreText.setBackgroundResource(R.drawable.view_less_gradient);
                                    viewMoreText.setVisibility(View.GONE);
                                    viewMoreText.setContentDescription("droped");
                                }else if(viewMoreText.getContentDescription().equals("droped")){
                                }
                            }
                        });
                    }
                    advertDescriptionMeasured=true;
                }
            });
        }else{
            // One slide with blank text hides the text view.
            textView.setVisibility(View.GONE);
        }
        // The delete confirmation receives the spot id.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAdvertDialog(spotId);
            }
        });

        //initialize the adapter
        PhotoPagerAdapter adapter;
        // Blank names fall back to the description, as elsewhere.
        if(name.trim().equals("")){
            adapter=new PhotoPagerAdapter(getActivity(),type, description,mediaNamesRaw, thumbnailNamesRaw,advertTextRaw);
        }else{
            adapter=new PhotoPagerAdapter(getActivity(),type, name,mediaNamesRaw, thumbnailNamesRaw,advertTextRaw);
        }
        // The adapter is set before the page listener and the setCurrentItem calls below.
        viewPager.setAdapter(adapter);
        //add a page change listener to update the current slide position dot
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Keeps currentSpotPage on the page being left: moving back from page 2 reports i
                // = 1, and 1 + 1 = 2.
                if(i<currentSpotPage){
                    currentSpotPage=i+1;
                }else{
                    currentSpotPage=i;
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {}
            @Override
            public void onPageSelected(int i) {
                // Lets the new page's text be measured again.
                advertDescriptionMeasured=false;
                // The dot of the page being left turns black.
                ImageView image=(ImageView)dotsLayout.getChildAt(currentSpotPage);
                image.setImageResource(R.mipmap.ic_black_point);
                // The dot of the selected page turns white.
                image=(ImageView)dotsLayout.getChildAt(i);
                image.setImageResource(R.mipmap.ic_white_point);
                // The new page becomes the reference for the next change.
                currentSpotPage=i;
                // Per-page text applies only when the raw text contains "#-/-#".
                if(advertTextRaw.contains("#-/-#")){
                    // "A#-/-#B" shows "A" on page 0 and "B" on page 1.
                    String[] per_page=advertTextRaw.split("#-/-#");
                    // A missing or blank part hides the text on that page.
                    if(i<per_page.length && !per_page[i].trim().equals("")){
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(per_page[i]);
                        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if(advertDescriptionMeasured)
                                    return;
                                if(textView.getLineCount()>4){
                                    viewMoreText.setVisibility(View.VISIBLE);
                                    viewMoreText.setContentDescription("collapsed");
                                    viewMoreText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if(viewMoreText.getContentDescription().equals("collapsed")){
                                                textView.setMaxLines(textView.getLineCount());
                                                String text=textView.getText().toString();
                                                textView.setText(text);
                                                viewMoreText.setBackgroundResource(R.drawable.view_less_gradient);
                                                viewMoreText.setVisibility(View.GONE);
                                                viewMoreText.setContentDescription("droped");
                                            }else if(viewMoreText.getContentDescription().equals("droped")){
                                            }
                                        }
                                    });
                                }
                                advertDescriptionMeasured=true;
                            }
                        });
                    }else{
                        // Hides the text for pages with no part.
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Selecting page 1 then page 0 makes onPageSelected run for page 0, which highlights the
        // first dot and sets its text; currentSpotPage is set by hand after each call.
        viewPager.setCurrentItem(1);
        currentSpotPage=1;
        // Back to the first slide, where the dialog opens.
        viewPager.setCurrentItem(0);
        currentSpotPage=0;
        //show dialog
        advertDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        // Stored in the field so onPause can dismiss it.
        advertDialog.setContentView(view);
        // Outside taps do not close it; back still cancels it.
        advertDialog.setCanceledOnTouchOutside(false);
        advertDialog.setCancelable(true);
        advertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        advertDialog.show();
        // Cancel stops the player and lets the next dialog measure its text again.
        advertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Reset so the next opening measures its text.
                advertDescriptionMeasured=false;
                // Stops the player most recently stored in videoPlayer.
                if(videoPlayer!=null){
                    videoPlayer.stop();
                }
            }
        });
        // Reported once per dialog opening while the stored state is "no".
        if(alreadySeen.equals("no")){
            markSpotSeen(spotId,position);
        }
    }
    //an adapter class to show photo in view pager
    private class PhotoPagerAdapter extends PagerAdapter {
        /**
         * Type and name are only passed to MediaViewer when an image is clicked.
         */
        private String elementType;
        private String elementName;
        /**
         * Split from '/'-separated strings in the constructor; the media names set the page count.
         */
        private String[] mediaNames=null;
        private String[] thumbnailNames=null;
        /**
         * Split on "#-/-#", though the raw text below is what MediaViewer receives.
         */
        private String[] advertTexts=null;
        private LayoutInflater inflater;
        private Context context;
        private SharedPreferences appPreferences;
        private SharedPreferences userPreferences;
        int currentPage=0;
        /**
         * Passed whole to MediaViewer as "advert_text".
         */
        private String rawAdvertText="";
        /**
         * Read from app preferences to set the resource locale for this context.
         */
        private String locale="";
        /**
         * The strings arrive raw from the spot lists; splitting here fixes the page list for the
         * dialog's life.
         */
        public PhotoPagerAdapter(Context context, String type, String name,String names, String tns, String aTexts) {
            this.context=context;
            elementType=type;
            elementName=name;
            // "a/b/c" gives three pages.
            mediaNames=names.split("/");
            thumbnailNames=tns.split("/");
            // Kept split, though the page text itself is handled by the fragment's listener.
            advertTexts=aTexts.split("#-/-#");
            rawAdvertText=aTexts;
            // Inflater from the given context builds each page.
            inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            appPreferences=context.getSharedPreferences("app_informations",Context.MODE_PRIVATE);
            userPreferences=context.getSharedPreferences("user_informations",Context.MODE_PRIVATE);
            locale=appPreferences.getString("locale","");
            // Applies "fr" or "en" to the context's resources; other values change nothing.
            Configuration conf=new Configuration();
            // Switching on a String requires the locale not to be null; getString with a default
            // of "" returns non-null.
            switch (locale){
                case "fr":
                    conf.locale= Locale.FRENCH;
                    context.getResources().updateConfiguration(conf,null);
                    break;
                case "en":
                    conf.locale=Locale.ENGLISH;
                    context.getResources().updateConfiguration(conf,null);
                    break;
            }
        }
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The returned object is the page root, so the page layout's root must be a
            // FrameLayout for this cast.
            return view == ((FrameLayout)o);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Stops the fragment's current player whichever page is destroyed, since only one
            // player reference is kept.
            if(videoPlayer!=null){
                videoPlayer.stop();
            }
            // Removes the page root added in instantiateItem.
            container.removeView((FrameLayout)object);
        }
        @Override
        public int getCount() {
            // One page per media name.
            return mediaNames.length;
        }
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            //inflate the correct view...
            View view=inflater.inflate(R.layout.spot_dialog_pager_item,container,false);
            // Same image-or-video test as elsewhere: no '.' means an image.
            if(!mediaNames[position].contains(".")){
                final FrameLayout imgLayout=view.findViewById(R.id.image_layout);
                final ImageView mediaView=view.findViewById(R.id.image);
                final ProgressBar mediaLoading=view.findViewById(R.id.image_loading);
                imgLayout.setVisibility(View.VISIBLE);
                // The progress bar stays until a load succeeds.
                mediaLoading.setVisibility(View.VISIBLE);
                // Lookup order: internal files, then the download directory, then a network load.
                if(!context.getFileStreamPath(mediaNames[position]+".jpg").exists()){
                    File file=new File(AppConfig.DOWNLOAD_DIR_PATH,mediaNames[position]+".jpg");
                    if(!file.exists()){
                        // Tag set before the request so the callback can check it.
                        mediaView.setTag(mediaNames[position]+".jpg");
                        // Advertising image prefix plus name plus ".jpg".
                        final String url=appPreferences.getString(context.getString(R.string.get_image_advertising_),"")+mediaNames[position]+".jpg";
                        // Requested with ".jpg" removed, as for the main image.
                        Glide.with(context)
                                .asBitmap()
                                .load(url.replace(".jpg", ""))
                                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                    // Stores the bitmap under the name so the next opening finds
                                    // it in internal files.
                                    @Override
                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                        //cache the downloaded image
                                        ImageUtils.saveBitmapToInternal(
                                                context,
                                                resource,
                                                mediaNames[position]+".jpg"
                                        );
                                        //test if the name has changed
                                        if(mediaView.getTag().equals(mediaNames[position]+".jpg")){
                                            mediaView.setImageBitmap(resource);
                                            mediaLoading.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        //try again without "www."
                                        Glide.with(context)
                                                .asBitmap()
                                                .load(url.replace("www.", "").replace(".jpg", ""))
                                                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                    @Override
                                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                        //cache the downloaded image
                                                        ImageUtils.saveBitmapToInternal(
                                                                context,
                                                                resource,
                                                                mediaNames[position]+".jpg"
                                                        );
                                                        //test if the name has changed
                                                        if(mediaView.getTag().equals(mediaNames[position]+".jpg")){
                                                            mediaView.setImageBitmap(resource);
                                                            mediaLoading.setVisibility(View.GONE);
                                                        }
                                                    }
                                                    @Override
                                                    public void onLoadFailed(Drawable drawable) {
                                                        super.onLoadFailed(drawable);
                                                    }

                                                });
                                    }
                                });
                    }else{
                        // Download-directory copy loaded by file URI.
                        mediaView.setTag(mediaNames[position]+".jpg");
                        String url="file://"+AppConfig.DOWNLOAD_DIR_PATH+mediaNames[position]+".jpg";
                        Glide.with(context)
                                .asBitmap()
                                .load(url)
                                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                        if(mediaView.getTag().equals(mediaNames[position]+".jpg")){
                                            mediaView.setImageBitmap(resource);
                                            mediaLoading.setVisibility(View.GONE);
                                        }
                                    }
                                    @Override
                                    public void onLoadFailed(Drawable drawable) {
                                        super.onLoadFailed(drawable);
                                    }

                                });
                    }
                }else{
                    // Internal-files copy loaded by file URI.
                    mediaView.setTag(mediaNames[position]+".jpg");
                    String uri="file://"+
                            context.getFileStreamPath(mediaNames[position]+".jpg").getPath();
                    Glide.with(context)
                            .asBitmap()
                            .load(uri)
                            .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    if(mediaView.getTag().equals(mediaNames[position]+".jpg")){
                                        mediaView.setImageBitmap(resource);
                                        mediaLoading.setVisibility(View.GONE);
                                    }
                                }
                                @Override
                                public void onLoadFailed(Drawable drawable) {
                                    super.onLoadFailed(drawable);
                                }

                            });
                }
                // Clicking an image opens MediaViewer on the spot's full media list at this page.
                mediaView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Links are rebuilt for every media, not only images.
                        ArrayList<String> links=new ArrayList<>();
                        for(int i=0;i<mediaNames.length;i++){
                            // Videos use the video prefix plus the name; images use the image
                            // prefix plus name plus ".jpg".
                            if(mediaNames[i].contains(".")){
                                links.add(appPreferences.getString(context.getString(R.string.get_video_advertising_),"")+
                                        mediaNames[i]);
                            }else{
                                links.add(appPreferences.getString(context.getString(R.string.get_image_advertising_),"")+
                                        mediaNames[i]+".jpg");
                            }
                        }
                        Intent intent=new Intent(context, MediaViewer.class);
                        intent.putExtra("type_of_element",elementType);
                        intent.putExtra("name_of_element",elementName);
                        // Empty media type and category with id 0 mark a spot, not a place.
                        intent.putExtra("media_type","");
                        intent.putExtra("id_of_element",0);
                        intent.putExtra("category_of_element","");
                        intent.putStringArrayListExtra("links",links);
                        // The viewer starts at the clicked page.
                        intent.putExtra("current_position",position);
                        // "advertisment_spot" is passed as the author value.
                        intent.putExtra("author","advertisment_spot");
                        intent.putExtra("advert_text",rawAdvertText);
                        // Started from the context, so no result returns here.
                        context.startActivity(intent);
                    }
                });
            }else{
                // Video pages show the player view and build a new player.
                final StyledPlayerView videoView=view.findViewById(R.id.video);
                videoView.setVisibility(View.VISIBLE);
                //set up exoplayer media view
                videoPlayer = new ExoPlayer.Builder(context).build();
                // Each video page builds a new player and stores it in the fragment's videoPlayer,
                // so onPause, onDestroy and destroyItem act on the most recent one.
                videoPlayer.setTrackSelectionParameters(videoPlayer.getTrackSelectionParameters().buildUpon().setMaxVideoSizeSd().build());
                //set media player to player view
                videoView.setPlayer(videoPlayer);
                // Advertising video prefix plus the stored name.
                Uri uri=Uri.parse(
                        appPreferences.getString(context.getString(R.string.get_video_advertising_),"")+mediaNames[position]
                );
                MediaItem mediaItem=new MediaItem.Builder().setUri(uri).build();
                videoPlayer.setMediaItem(mediaItem);
                //prepare the player
                videoPlayer.prepare();
                //start or play
                videoPlayer.setPlayWhenReady(true);
            }
            // The page is added to the container and returned as the object checked in
            // isViewFromObject.
            container.addView(view);
            //return the inflated view
            return view;
        }
    }
    //function to show delete advertisement spot dialog
    public void showDeleteAdvertDialog(final int spotId){
        // Asks for confirmation, then deletes the spot and reloads the fragment.
        View view= getLayoutInflater().inflate(R.layout.delete_advertisment_dialog, null);
        final TextView yesText=view.findViewById(R.id.positive_button);
        final TextView cancelText=view.findViewById(R.id.negative_button);
        final ProgressBar loading=view.findViewById(R.id.loading);
        final Dialog dialog=new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        // Not cancelable: only the two buttons close it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // Yes sends the delete with the stored user id.
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner shows before the connection check, and stays if there is none.
                loading.setVisibility(View.VISIBLE);
                // Reads the id from preferences, which may be 0.
                int id=userPreferences.getInt("user_id",0);
                com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
                params.put("user_id",id);
                params.put("id",spotId);
                // No connection shows the timeout dialog.
                if(networkChecker.isConnected()){
                    // Shares the fragment-wide watchdog.
                    startLoadingTimer();
                    NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.delete_advertisment_), ""), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                            loadingThread.interrupt();//stop loading thread
                            loadingActive=false;
                            responseReceived=true;
                            if(getActivity()==null){
                                return;
                            }
                            Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                            // JSON failures take the plain-text path.
                            onFailure(statusCode, headers, (String) null, t);
                        }

                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                            // Replies after a timeout are ignored.
                            if(timedOut)
                                return;
                            loadingThread.interrupt();//stop loading thread
                            loadingActive=false;
                            responseReceived=true;
                            // Dropped if another screen holds the container.
                            if(!LocationDetails.currentFragment.equals("location_details")){
                                return;
                            }
                            // Any successful reply closes the dialog; the reply body is not read.
                            dialog.dismiss();

                            // Static flag set before the reload.
                            ViewListActivityNew.isLocationReady=true;
                            // Reloading rebuilds the spot list without the deleted spot.
                            Fragment fragment = new LocationDetailsFragment();
                            Bundle bundle=new Bundle();
                            bundle.putInt("id", LocationDetails.elementId);
                            bundle.putString("message_for_user", LocationDetails.messageForUser);
                            bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                            fragment.setArguments(bundle);
                            openFragment(fragment,"location_details");
                        }
                    });
                }else{
                    // No connection: nothing is sent.
                    showTimeoutDialog();
                }
            }
        });
        // Cancel closes the dialog without a request.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    /**
     * The layout is chosen by the caller; isAdmin true adds a message for the place owner.
     */
    public void showDeleteLocationDialog(int dialogLayout, final boolean isAdmin){
        // The layout must contain the yes, no and loading views, plus the message field when
        // isAdmin is true.
        View view=getActivity().getLayoutInflater().inflate(dialogLayout,null);
        final TextView yesText=view.findViewById(R.id.positive_button);
        final TextView cancelText=view.findViewById(R.id.negative_button);
        final ProgressBar loading=view.findViewById(R.id.loading);
        // Sheet-style dialog, shown right away.
        final Dialog dialog=new Dialog(getActivity(),R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // Stays null when isAdmin is false and is read only under isAdmin.
        EditText editText=null;
        // Only the admin layout has the message field; outside taps do not close it.
        if(isAdmin){
            editText=view.findViewById(R.id.message_for_user);
            // The user layout keeps closing on outside taps.
            dialog.setCanceledOnTouchOutside(false);
        }
        // Final copy so the click listener can read it.
        final EditText editText1=editText;
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing user id shows an error instead of a request.
                int id=userPreferences.getInt("user_id",0);
                // 0 means no stored user.
                if(id!=0){
                    com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
                    params.put("id",placeId);
                    params.put("user_id",id);
                    // The message is sent only for isAdmin and only when not empty.
                    if(isAdmin){
                        // An empty field sends no "message_for_user".
                        if(!editText1.getText().toString().equals("")){
                            params.put("message_for_user",editText1.getText().toString());
                        }
                    }
                    // Buttons are disabled while the request runs.
                    loading.setVisibility(View.VISIBLE);
                    // Prevents a second request from a double tap.
                    yesText.setEnabled(false);
                    cancelText.setEnabled(false);
                    if(networkChecker.isConnected()){
                        // While the request runs, the dialog cannot be dismissed. A transport
                        // failure or a "failed" reply makes it dismissable again.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        startLoadingTimer();
                        // Delete endpoint read from app preferences.
                        NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.delete_location_),""), params,
                                new JsonHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                                        // Failure stops the watchdog before the activity check.
                                        loadingThread.interrupt();//stop loading thread
                                        loadingActive=false;
                                        responseReceived=true;
                                        if(getActivity()==null){
                                            return;
                                        }
                                        Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                                        // Failure makes the dialog dismissable again, though its
                                        // buttons stay disabled.
                                        dialog.setCancelable(true);
                                        dialog.setCanceledOnTouchOutside(true);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                                        onFailure(statusCode, headers, (String) null, t);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                                        // Replies after a timeout are ignored.
                                        if(timedOut)
                                            return;
                                        loadingThread.interrupt();//stop loading thread
                                        loadingActive=false;
                                        responseReceived=true;
                                        if(!LocationDetails.currentFragment.equals("location_details")){
                                            return;
                                        }
                                        try {
                                            JSONObject object=jsonArray.getJSONObject(0);
                                            String res=object.getString("message");
                                            // "success" closes the dialog and ends the host
                                            // activity.
                                            if(res.equals("success")){
                                                // The dialog is closed before the activity finishes.
                                                dialog.dismiss();
                                                loading.setVisibility(View.GONE);
                                                // Disables favorites while the activity finishes.
                                                favoritesLayout.setEnabled(false);
                                                // Static flags read by MapsActivity and
                                                // ViewListActivityNew are set. The activity then
                                                // finishes with RESULT_OK and
                                                // LocationDetails.position.
                                                MapsActivity.reloadOnReturn=true;
                                                MapsActivity.keepCameraForLocation=true;
                                                ViewListActivityNew.horizontalAdvertisingSpotsReady=true;
                                                Toast.makeText(LocationDetailsFragment.this.getActivity(),R.string.location_deleting_successed,Toast.LENGTH_LONG).show();
                                                // The result returns the static
                                                // LocationDetails.position to the caller.
                                                Intent intent=new Intent();
                                                // Set before setResult so the caller receives it.
                                                intent.putExtra("position",LocationDetails.position);
                                                LocationDetailsFragment.this.getActivity().setResult(Activity.RESULT_OK,intent);
                                                LocationDetailsFragment.this.getActivity().finish();
                                            }else if(res.equals("failed")){
                                                // "failed" restores the buttons and cancel.
                                                Toast.makeText(LocationDetailsFragment.this.getActivity(),R.string.error_deleting,Toast.LENGTH_LONG).show();
                                                loading.setVisibility(View.GONE);
                                                yesText.setEnabled(true);
                                                cancelText.setEnabled(true);
                                                // Back and outside taps work again.
                                                dialog.setCancelable(true);
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                    }else{
                        // No connection: the timeout dialog appears and the buttons stay disabled.
                        showTimeoutDialog();
                    }
                }else{
                    // Shown when no user id is stored.
                    Toast.makeText(getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Cancel only closes the dialog.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Set by the edit button click and used as the snackbar anchor when a location edit fails.
     */
    private View editAnchorView;
    /**
     * Bottom sheet listing the edit actions; each closes the sheet and starts its editor with the
     * place id.
     */
    public void showEditMenu(View anchor){
        View view=getActivity().getLayoutInflater().inflate(R.layout.location_edit_dialog,null);
        TextView editText=view.findViewById(R.id.edit);
        TextView editServiceProductText=view.findViewById(R.id.edit_service_product);
        TextView changeHourText=view.findViewById(R.id.change_business_hours);
        TextView changeLocationText=view.findViewById(R.id.change_location);
        TextView editImageText=view.findViewById(R.id.edit_main_image);
        TextView addMoreImageText=view.findViewById(R.id.add_more_image);
        TextView customizeMarkerText=view.findViewById(R.id.customize_marker);
        TextView deleteText=view.findViewById(R.id.delete);
        LinearLayout linearLayout=view.findViewById(R.id.send_suggestion_layout);
        // Cancelable sheet anchored to the bottom.
        Dialog dialog=new Dialog(getActivity(),R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Bottom gravity places it at the screen edge.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        // Without a main media, adding more images is disabled.
        if(mainMedia.trim().equals("")){
            addMoreImageText.setEnabled(false);
        }
        // Final reference for the listeners.
        final Dialog dialog1=dialog;
        // Result code 3 reloads the fragment on RESULT_OK.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                Intent intent=new Intent(getActivity(), EditPlaceActivity.class);
                intent.putExtra("id",placeId);
                // Type and name come from the displayed views; the other fields come from the last
                // reply.
                intent.putExtra("type",typeText.getText().toString());
                intent.putExtra("name",nameText.getText().toString());
                intent.putExtra("description", description);
                intent.putExtra("full_description", fullDescription);
                intent.putExtra("telephone", telephone);
                intent.putExtra("email", email);
                intent.putExtra("web_site", webSite);
                // Code 3 is handled in onActivityResult.
                startActivityForResult(intent,3);
            }
        });
        // Code 10 reloads on RESULT_OK.
        editServiceProductText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog1.dismiss();
                Intent intent=new Intent(getActivity(), EditServiceProductActivity.class);
                intent.putExtra("id",placeId);
                intent.putExtra("service_product",serviceProduct);
                // Sends the current service text.
                startActivityForResult(intent,10);
            }
        });
        // Code 6 reloads on RESULT_OK; the raw hours string goes along for editing.
        changeHourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog1.dismiss();
                Intent intent=new Intent(getActivity(), EditBusinessHoursActivity.class);
                intent.putExtra("id",placeId);
                // Raw string from the last reply, or "" when none.
                intent.putExtra("business_hours",businessHours);
                startActivityForResult(intent,6);
            }
        });
        // With the services available the map editor opens; otherwise the country editor, under
        // code 14.
        changeLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                // Same services check as the map section.
                if(isPlayServicesAvailable()){
                    Intent intent=new Intent(getActivity(), EditLocationActivity.class);
                    intent.putExtra("id",placeId);
                    startActivityForResult(intent,locationRequest);
                }else{
                    // Code 14 reloads on RESULT_OK.
                    Intent intent=new Intent(getActivity(), EditCountryActivity.class);
                    intent.putExtra("id",placeId);
                    startActivityForResult(intent,14);
                }
            }
        });
        // Code 4 replaces the main media.
        editImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                Intent intent=new Intent(getActivity(), EditImageActivity.class);
                intent.putExtra("id",placeId);
                // "main_media" selects the main media mode.
                intent.putExtra("set_image_mode","main_media");
                startActivityForResult(intent,4);
            }
        });
        // Code 5 adds more images.
        addMoreImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                Intent intent=new Intent(getActivity(),EditImageActivity.class);
                intent.putExtra("id",placeId);
                intent.putExtra("set_image_mode","more_image");
                startActivityForResult(intent,5);
            }
        });
        // Marker customization returns no result.
        customizeMarkerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                Intent intent=new Intent(getActivity(), CustomMarkerActivity.class);
                intent.putExtra("id",placeId);
                intent.putExtra("location",location);
                // Passes the "lat/lng" string as stored.
                startActivity(intent);
            }
        });
        // Delete opens the user dialog, or the admin dialog for user 1.
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                // Users other than 1 get the user layout with isAdmin false.
                if(userId!=1){
                    showDeleteLocationDialog(R.layout.user_delete_location_dialog,false);
                }else{
                    showDeleteLocationDialog(R.layout.admin_delete_location_dialog,true);
                }
            }
        });
        // Only user 1 sees the send-suggestion entry.
        if(userId==1){
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog1.dismiss();
                    showSuggestionDialog();
                }
            });
        }
    }
    //show login request dialog
    public void showLoginRequest(String t, String c, final String requester){
        // Login dialog: the form is hidden until phone codes arrive, then slides in.
        View view=getLayoutInflater().inflate(R.layout.dialog_login_request,null);
        final TextView titleText=view.findViewById(R.id.title);
        final TextView contentText=view.findViewById(R.id.message);
        final LinearLayout formLayout=view.findViewById(R.id.sign_in_form);
        final Spinner countryCode=view.findViewById(R.id.country_code);
        final EditText emailPhone=view.findViewById(R.id.email);
        final EditText passWord=view.findViewById(R.id.password);
        final Button signInButton=view.findViewById(R.id.sign_in_button);
        final TextView signUpNowText=view.findViewById(R.id.sign_up_now);
        final TextView forgetPasswordText=view.findViewById(R.id.password_forgotten);
        final ProgressBar loading=view.findViewById(R.id.loading);
        // Filled in the codes reply; the spinner adapter reads this list.
        final ArrayList<String> phoneCodes=new ArrayList<>();
        // Sheet-style dialog that outside taps do not close.
        final Dialog dialog=new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Back still closes it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        titleText.setText(t);
        contentText.setText(c);
        // Both animations are handed to LoginRequestClickListener with the form and dialog.
        Animation reduceAnim= AnimationUtils.loadAnimation(getActivity(), R.anim.reduce_form);
        // Final so the codes reply can start it.
        final Animation addAnim=AnimationUtils.loadAnimation(getActivity(), R.anim.expand_form);
        // At the end of the reduce animation the form is disabled and the spinner shown.
        reduceAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fields are disabled while the spinner shows.
                emailPhone.setEnabled(false);
                passWord.setEnabled(false);
                signInButton.setEnabled(false);
                signUpNowText.setEnabled(false);
                forgetPasswordText.setEnabled(false);
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The expand animation re-enables the form and hides the spinner.
        addAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fields are enabled again.
                emailPhone.setEnabled(true);
                passWord.setEnabled(true);
                signInButton.setEnabled(true);
                signUpNowText.setEnabled(true);
                forgetPasswordText.setEnabled(true);
                // INVISIBLE keeps the spinner's space in the layout.
                loading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Sign-in handling lives in LoginRequestClickListener, which receives this fragment, the
        // form views, both animations and the dialog.
        signInButton.setOnClickListener(new LoginRequestClickListener(this,emailPhone,passWord,countryCode,formLayout,reduceAnim,dialog,addAnim));
        // The selected item's text turns white.
        countryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //change the spinner color
                TextView textView=(TextView)adapterView.getChildAt(0);
                // Child 0 is the view showing the current selection.
                textView.setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // Final alias for the text watcher.
        final Spinner spinner=countryCode;
        // The country code spinner shows only for a numeric entry.
        emailPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(charSequence.toString().matches("[0-9]+")){
                    spinner.setVisibility(View.VISIBLE);
                }else{
                    spinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Sign-up closes this dialog and asks for the login type.
        signUpNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed first, then the next dialog opens.
                dialog.dismiss();
                showNewAccountDialog();
            }
        });
        // Forgotten password closes this dialog and opens the recovery choice.
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showPasswordRecoverDialog();
            }
        });
        // The form stays hidden until the phone codes arrive, then slides in with addAnim. If the
        // request fails, a toast appears and the form shows without codes.
        formLayout.setVisibility(View.INVISIBLE);
        // The spinner shows until the codes reply or a failure.
        loading.setVisibility(View.VISIBLE);
        // Shares the fragment-wide watchdog.
        startLoadingTimer();
        // A GET request with timeoutMillis; the reply is a JSON array of phone codes.
        NetworkRequests.getJson(timeoutMillis, appPreferences.getString(getString(R.string.access_phone_code_),""), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, String s, Throwable throwable) {
                // Failure stops the watchdog.
                loadingThread.interrupt();//stop loading thread
                loadingActive=false;
                responseReceived=true;
                if(getActivity()==null){
                    return;
                }
                Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                // On failure the form appears without codes and without animation.
                formLayout.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject res) {
                onFailure(i, headers, (String) null, throwable);
            }

            // JSON-array failures take the plain-text path too.
            @Override
            public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray res) {
                onFailure(i, headers, (String) null, throwable);
            }

            @Override
            public void onSuccess(int i, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                // Replies after a timeout are ignored.
                if(timedOut)
                    return;
                loadingThread.interrupt();//stop loading thread
                loadingActive=false;
                responseReceived=true;
                // Dropped if another screen holds the container.
                if(!LocationDetails.currentFragment.equals("location_details")){
                    return;
                }
                try {
                    // Each object's "phone_code" is added in reply order.
                    for(int i1=0;i1<jsonArray.length();i1++){
                        JSONObject jsonObject=jsonArray.getJSONObject(i1);
                        String code = jsonObject.getString("phone_code");
                        phoneCodes.add(code);
                    }
                    // Platform spinner layouts show the codes.
                    ArrayAdapter<String> adapter=new ArrayAdapter<>(LocationDetailsFragment.this.getActivity(), android.R.layout.simple_spinner_item,phoneCodes);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countryCode.setAdapter(adapter);
                    // The form becomes visible before its animation starts.
                    formLayout.setVisibility(View.VISIBLE);
                    // The expand animation re-enables the fields when it ends.
                    formLayout.startAnimation(addAnim);
                    loading.setVisibility(View.GONE);
                } catch (JSONException e) {
                }
            }

        });
    }
    /**
     * Shows a title and message with a single OK button.
     */
    public void showMessageDialog(String title, String content){
        View v=getActivity().getLayoutInflater().inflate(R.layout.message_for_user_dialog,null);
        final TextView title1=v.findViewById(R.id.title);
        final TextView content1=v.findViewById(R.id.message);
        final TextView okText=v.findViewById(R.id.ok_button);
        title1.setText(title);
        content1.setText(content);
        // Sheet-style dialog.
        final Dialog dialog=new Dialog(getActivity(),R.style.MaterialDialogSheet);
        dialog.setContentView(v);
        // Outside taps do not close it; OK or back do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // OK only closes it.
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Lets the user pick phone or email sign-up.
     */
    public void showNewAccountDialog(){
        View view=getLayoutInflater().inflate(R.layout.dialog_new_account_login_type,null);
        TextView phoneText=view.findViewById(R.id.phone);
        TextView emailText=view.findViewById(R.id.email);
        final Dialog dialog=new Dialog(getActivity(),R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Outside taps do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Phone sign-up starts SignActivity with "telephone".
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(), SignActivity.class);
                intent.putExtra("login_type","telephone");
                startActivity(intent);
                // Closed after starting the screen.
                dialog.dismiss();
            }
        });
        // Email sign-up starts SignActivity with "email".
        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(), SignActivity.class);
                intent.putExtra("login_type","email");
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }
    /**
     * Popup menu of items to create for this place; each choice starts its screen for a result.
     */
    public void showOrganizeMenu(View anchor){
        // Anchored to the organize button.
        PopupMenu menu=new PopupMenu(getActivity(),anchor);
        // Items come from R.menu.organize_menu.
        menu.getMenuInflater().inflate(R.menu.organize_menu,menu.getMenu());
        // Returns true for handled items and false otherwise.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Item ids from the menu resource.
                switch (menuItem.getItemId()){
                    // Events return under addEventRequest.
                    case R.id.organize_event:
                        Intent intent=new Intent(getActivity(), AddEventActivity.class);
                        intent.putExtra("type_of_added_event","place_event");
                        intent.putExtra("id",placeId);
                        startActivityForResult(intent,addEventRequest);
                        break;
                    // Opportunities return under addOpportunityRequest.
                    case R.id.add_opportunity:
                        intent=new Intent(getActivity(), AddOpportunityActivity.class);
                        intent.putExtra("type_of_added_opportunity","place_opportunity");
                        intent.putExtra("id",placeId);
                        startActivityForResult(intent,addOpportunityRequest);
                        break;
                    // Online shops return under addOnlineShopRequest.
                    case R.id.add_online_shop:
                        intent=new Intent(getActivity(), AddOnlineShopActivity.class);
                        intent.putExtra("type_of_added_online_shop","place_online_shop");
                        intent.putExtra("id",placeId);
                        startActivityForResult(intent,addOnlineShopRequest);
                        break;
                    // Spots start with a gallery pick; its result opens the spot creation screen.
                    case R.id.add_advertising_spot:
                        // Static AppConfig counters are reset before the gallery opens.
                        AppConfig.pendingCount=0;
                        AppConfig.lastSyncTime=0L;
                        // "spot_item" is passed as the gallery's extra.
                        intent=new Intent(getActivity(), GalleryActivity.class);
                        intent.putExtra("extra","spot_item");
                        startActivityForResult(intent,spotMediaRequest);
                        break;
                    // Unknown items are left unhandled.
                    default:
                        return false;
                }
                // Handled items consume the click.
                return true;
            }
        });
        // Shown through MenuPopupHelper so icons can be forced on; the cast relies on the
        // appcompat PopupMenu's menu type.
        MenuPopupHelper helper=new MenuPopupHelper(getActivity(), (androidx.appcompat.view.menu.MenuBuilder)menu.getMenu(),anchor);
        // Forces menu icons to display.
        helper.setForceShowIcon(true);
        helper.show();
    }
    //function to show password recovery dialog
    public void showPasswordRecoverDialog(){
        // Lets the user pick phone or email recovery.
        View view= getLayoutInflater().inflate(R.layout.dialog_password_recover, null);
        TextView phoneText=view.findViewById(R.id.phone);
        TextView emailText=view.findViewById(R.id.email);
        final Dialog dialog=new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // Phone recovery closes the dialog, then starts the screen.
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openPhoneRecovery();
            }
        });
        // Email recovery closes the dialog, then starts the screen.
        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openEmailRecovery();
            }
        });
    }
    /**
     * The message depends on the state; other states keep the layout's default text.
     */
    public void showRepublishDialog(View anchor, final String state){
        View view=getActivity().getLayoutInflater().inflate(R.layout.re_publish_dialog,null);
        final TextView messageText=view.findViewById(R.id.message);
        TextView yesText=view.findViewById(R.id.positive_button);
        TextView noText=view.findViewById(R.id.negative_button);
        final ProgressBar loading=view.findViewById(R.id.loading);
        // Expired and expiring places get different notices.
        if(state.equals("expiried")){
            messageText.setText(getString(R.string.expiried_notice));
        }else if(state.equals("expire_prevent")){
            messageText.setText(getString(R.string.expire_prevent_notice));
        }
        // Cancelable sheet dialog.
        Dialog dialog=new Dialog(getActivity(),R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // Final reference for the listeners.
        final Dialog dialog1=dialog;
        // The yes action lives in ReRepublishClickListener, which receives this fragment, the
        // dialog, the spinner, both buttons and the anchor.
        yesText.setOnClickListener(new ReRepublishClickListener(this,dialog1,loading,yesText,noText,anchor));
        // No only closes the dialog.
        noText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
    }
    //show suggestion dialog
    public void showSuggestionDialog(){
        // Dialog for user 1 to send a titled suggestion about this place.
        View view=getActivity().getLayoutInflater().inflate(R.layout.admin_send_suggestion_dialog,null);
        final TextView cancelText=view.findViewById(R.id.cancel_button);
        final TextView sendText=view.findViewById(R.id.send_button);
        final ProgressBar loading=view.findViewById(R.id.loading);
        final EditText titleText=view.findViewById(R.id.title_for_suggestion);
        final EditText suggestionText=view.findViewById(R.id.suggestion_for_user);
        Dialog dialog=new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        // Outside taps do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // Final reference for the listeners.
        final Dialog dialog1=dialog;
        // Send checks the connection, then the user id.
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No connection shows the timeout dialog.
                if(networkChecker.isConnected()){
                    // A missing user id shows an error.
                    int userId=userPreferences.getInt("user_id",0);
                    if(userId!=0){
                        com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
                        params.put("id",placeId);
                        params.put("category_of_element","locations");
                        params.put("user_id",userId);
                        // Title and text are sent as typed, empty ones included.
                        params.put("title_of_suggestion",titleText.getText().toString());
                        params.put("suggestion_for_user",suggestionText.getText().toString());
                        // Buttons and cancel are disabled during the request.
                        loading.setVisibility(View.VISIBLE);
                        sendText.setEnabled(false);
                        cancelText.setEnabled(false);
                        // Back and outside taps are blocked too.
                        dialog1.setCancelable(false);
                        dialog1.setCanceledOnTouchOutside(false);
                        // The watchdog still lasts timeoutMillis, shorter than this request's own
                        // timeout.
                        startLoadingTimer();
                        // Sent with putData and a 500000 ms timeout.
                        NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.send_suggestion_), ""), params, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                                        // Failure stops the watchdog.
                                        loadingThread.interrupt();//stop loading thread
                                        loadingActive=false;
                                        responseReceived=true;
                                        if(getActivity()==null){
                                            return;
                                        }
                                        Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                                        // Failure makes the dialog dismissable again; its buttons
                                        // stay disabled.
                                        dialog1.setCancelable(true);
                                        dialog1.setCanceledOnTouchOutside(true);
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                                onFailure(statusCode, headers, (String) null, t);
                            }

                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                                // Replies after a timeout are ignored.
                                if(timedOut)
                                    return;
                                loadingThread.interrupt();//stop loading thread
                                loadingActive=false;
                                responseReceived=true;
                                if(!LocationDetails.currentFragment.equals("location_details")){
                                    return;
                                }
                                try {
                                    JSONObject object=jsonArray.getJSONObject(0);
                                    String res=object.getString("message");
                                    // "success" closes the dialog with a toast.
                                    if(res.equals("success")){
                                        dialog1.dismiss();
                                        loading.setVisibility(View.GONE);
                                        Toast.makeText(LocationDetailsFragment.this.getActivity(), R.string.suggestion_sent_successfully,Toast.LENGTH_LONG).show();
                                    }else if(res.equals("failed")){
                                        // "failed" restores the buttons and cancel.
                                        Toast.makeText(LocationDetailsFragment.this.getActivity(), R.string.error_sending_suggestion,Toast.LENGTH_LONG).show();
                                        loading.setVisibility(View.GONE);
                                        sendText.setEnabled(true);
                                        cancelText.setEnabled(true);
                                        // Back works again.
                                        dialog1.setCancelable(true);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        });
                    }else{
                        // Shown when no user id is stored.
                        Toast.makeText(getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // Nothing is sent without a connection.
                    showTimeoutDialog();
                }
            }
        });
        // Cancel only closes the dialog.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });

    }
    /**
     * Bottom sheet with two actions: share the place with its image, or copy the place link.
     */
    public void showShareDialog(){
        View view=getActivity().getLayoutInflater().inflate(R.layout.location_share_dialog,null);
        TextView shareText=view.findViewById(R.id.share);
        TextView copyText=view.findViewById(R.id.copy_link);
        final Dialog dialog=new Dialog(getActivity(),R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Bottom gravity places it at the screen edge.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        final Dialog dialog1=dialog;
        // Sharing needs a connection and a signed-in user.
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No connection shows the timeout dialog.
                if(networkChecker.isConnected()){
                    // Empty login shows the login dialog instead.
                    String id=userPreferences.getString("user_login","");
                    if(id.equals("")){
                        showLoginRequest(getString(R.string.share),getString(R.string.login_request_for_share),"share");
                    }else{
                        // Plain-text send intent, with an image stream when one is found.
                        Intent intent=new Intent(Intent.ACTION_SEND);
                        String shareSub="";
                        // Blank name: "*type: description*"; otherwise "*type: name*
                        // (description)".
                        if(name.trim().equals("")){
                            shareSub=getString(R.string.this_shared_by)+"\n*"+type+": "+description+"*\n\n";
                        }else{
                            // Name and description both appear when the name is set.
                            shareSub=getString(R.string.this_shared_by)+"\n*"+type+": "+name+"* ("+description+") \n\n";
                        }
                        // The link from ImageUtils.buildShareLink for this place is appended.
                        shareSub=shareSub+getString(R.string.find_details)+" "+ImageUtils.buildShareLink("place",placeId);
                        // A blank main media shares text only.
                        boolean mainMediaFound=true;
                        if(mainMedia.trim().equals("")){
                            mainMediaFound=false;
                        }
                        // Type stays text/plain even when an image is attached.
                        intent.setType("text/plain");
                        if(mainMediaFound){
                            Uri imgUri;
                            // The URI is always built for the file in AppConfig.DOWNLOAD_DIR_PATH. A
                            // copy found only in internal storage is first copied there. With no
                            // copy anywhere, sharing stops with a toast.
                            if(!mainMedia.contains(".")){
                                // The shared file is always the copy in the download directory,
                                // whose path is the directory string plus the file name.
                                File file=new File(AppConfig.DOWNLOAD_DIR_PATH+mainMedia+".jpg");
                                if(!file.exists()){
                                    // Internal copy checked when the download copy is missing.
                                    final File internalFile=getActivity().getFileStreamPath(mainMedia+".jpg");
                                    if(!internalFile.exists()){
                                        // No copy anywhere: a toast asks the user to wait and
                                        // sharing stops.
                                        Toast.makeText(getActivity(),getString(R.string.wait_for_main_meia_loaded),Toast.LENGTH_SHORT).show();
                                        return;
                                    }else{
                                        // The internal copy is copied into the download directory
                                        // first.
                                        ImageUtils.copyToDownloadDir(
                                                getActivity(),
                                                internalFile.getPath(),
                                                mainMedia+".jpg"
                                        );
                                        // The URI comes from the app's FileProvider authority for
                                        // the download-directory file.
                                        imgUri= FileProvider.getUriForFile(
                                                getActivity(),
                                                "belvitra.localizer.android.fileprovider", file);
                                    }
                                }else{
                                    imgUri= FileProvider.getUriForFile(
                                            getActivity(),
                                            "belvitra.localizer.android.fileprovider", file);
                                }
                            }else{
                                // A video main media shares its thumbnail image.
                                File file=new File(AppConfig.DOWNLOAD_DIR_PATH+videoThumbnail+".jpg");
                                if(!file.exists()){
                                    final File internalFile=getActivity().getFileStreamPath(videoThumbnail+".jpg");
                                    if(!internalFile.exists()){
                                        Toast.makeText(getActivity(),getString(R.string.wait_for_main_meia_loaded),Toast.LENGTH_SHORT).show();
                                        return;
                                    }else{
                                        ImageUtils.copyToDownloadDir(
                                                getActivity(),
                                                internalFile.getPath(),
                                                videoThumbnail+".jpg"
                                        );
                                        imgUri= FileProvider.getUriForFile(
                                                getActivity(),
                                                "belvitra.localizer.android.fileprovider", file);
                                    }
                                }else{
                                    imgUri= FileProvider.getUriForFile(
                                            getActivity(),
                                            "belvitra.localizer.android.fileprovider", file);
                                }
                            }
                            // The image is attached as EXTRA_STREAM.
                            intent.putExtra(Intent.EXTRA_STREAM,imgUri);
                        }
                        // The text goes along with or without an image.
                        intent.putExtra(Intent.EXTRA_TEXT,shareSub);
                        // A chooser lets the user pick the target app.
                        startActivity(Intent.createChooser(intent,getString(R.string.share_via)));
                    }
                }else{
                    showTimeoutDialog();
                }
            }
        });
        // Copies the place link to the clipboard without any checks.
        copyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Platform clipboard service.
                ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Same link as the one appended when sharing.
                ClipData clip = ClipData.newPlainText("Copied link", ImageUtils.buildShareLink("place",placeId));
                cm.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getString(R.string.link_copied),Toast.LENGTH_SHORT).show();
            }
        });
    }
    //show time out dialog
    public void showTimeoutDialog(){
        // May be called from the handler after the fragment was detached.
        if(getActivity()==null){
            return;
        }
        // Inflated from the activity.
        View view= getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        final TextView ok=view.findViewById(R.id.positive_button);
        final Dialog dialog=new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        // Not cancelable: only OK closes it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // OK only closes the dialog.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Adds the same row-balancing listeners as onCreateView, so both rows are resized again
        // for the new width.
        super.onConfigurationChanged(newConfig);
        // Observers for both rows, taken from their scroll view and inner layout.
        final ViewTreeObserver scrollVTO=commandScroll.getViewTreeObserver();
        final ViewTreeObserver layoutVTO=commandLayout.getViewTreeObserver();
        final ViewTreeObserver scrollVTO1=placeElementScroll.getViewTreeObserver();
        final ViewTreeObserver layoutVTO1=placeElementLayout.getViewTreeObserver();
        // Clearing both flags lets the new listeners resize the rows once more.
        layoutAdjustedA=false;
        layoutAdjustedB=false;
        // The ready flags are still true from the first layout, so the first listener to fire does
        // the resize.
        scrollVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Marks the command scroll as measured.
                commandScrollReady=true;
                // Resizes only when the inner layout has reported too.
                if(commandLayoutReady){
                    if(layoutAdjustedA)
                        return;
                    // A scroll wider than the row spreads four equal cells: 1080 px of scroll
                    // gives 270 px each.
                    if(commandScroll.getMeasuredWidth()>commandLayout.getMeasuredWidth()){
                        // Each of the four commands gets a quarter of the scroll width.
                        commentLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        favoritesLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        shareLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4,ViewGroup.LayoutParams.MATCH_PARENT));
                    }else{
                        // A row at least as wide as the scroll keeps content widths and scrolls.
                        commentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        favoritesLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        shareLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    // Later layout passes return early.
                    layoutAdjustedA=true;
                }
            }
        });
        // Mirror listener on the inner layout: whichever fires second does the work.
        layoutVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                commandLayoutReady=true;
                if(commandScrollReady){
                    if(layoutAdjustedA)
                        return;
                    if(commandScroll.getMeasuredWidth()>commandLayout.getMeasuredWidth()){
                        commentLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        favoritesLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        shareLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4,ViewGroup.LayoutParams.MATCH_PARENT));
                    }else{
                        commentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        favoritesLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        shareLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    layoutAdjustedA=true;
                }
            }
        });
        // Place-element row listeners, guarded by layoutAdjustedB.
        scrollVTO1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                placeScrollReady=true;
                if(placeScrollReady){
                    if(layoutAdjustedB)
                        return;
                    // Compares the place-element scroll with its row.
                    if(placeElementScroll.getMeasuredWidth()>placeElementLayout.getMeasuredWidth()){
                        // Each of the three items gets a third of commandScroll's width: 1080 px
                        // gives 360 px.
                        seeEventsLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOpportunitiesLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOnlineShopsLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3,ViewGroup.LayoutParams.MATCH_PARENT));
                    }else{
                        // Otherwise the items keep their content widths.
                        seeEventsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOpportunitiesLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOnlineShopsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    layoutAdjustedB=true;
                }
            }
        });
        // Mirror listener on the place-element layout.
        layoutVTO1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                placeLayoutReady=true;
                if(placeScrollReady){
                    if(layoutAdjustedB)
                        return;
                    if(placeElementScroll.getMeasuredWidth()>placeElementLayout.getMeasuredWidth()){
                        seeEventsLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOpportunitiesLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOnlineShopsLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3,ViewGroup.LayoutParams.MATCH_PARENT));
                    }else{
                        seeEventsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOpportunitiesLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOnlineShopsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    layoutAdjustedB=true;
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        // Forwards the low-memory event to the map.
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MapView requires onCreate before use; null passes no saved state.
        mapView.onCreate(null);
    }
    //store an int value in the user preferences
    public void saveUserInt(int i, String key){
        // Reopens the user preferences before writing.
        userPreferences =getActivity().getSharedPreferences("user_informations",Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor= userPreferences.edit();
        userEditor.putInt(key,i);
        // apply writes in the background.
        userEditor.apply();
    }
    //on activity result ...
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The whole body is guarded: a null intent or missing extra ends silently, and super is
        // still called afterwards.
        try{
            // The location editor returns a provider kind: "current_location" or
            // "custom_location".
            if(requestCode==locationRequest){
                // Only RESULT_OK results are handled.
                if(resultCode==getActivity().RESULT_OK){
                    //open the corresponding activity...
                    if(data.getStringExtra("location_provider").equals("current_location")){
                        // Coordinates default to 0 when absent.
                        latitude=data.getDoubleExtra("location_latitude",0);
                        longitude=data.getDoubleExtra("location_longitude",0);
                        // Country names for the coordinates come from ImageUtils in French and in
                        // the default form.
                        countryFr=ImageUtils.getCountryNameInFrench(getActivity(),latitude,longitude);
                        countryEn=ImageUtils.getCountryName2(getActivity(),latitude,longitude);
                        // The location field changes before the server confirms it.
                        location=latitude+"/"+longitude;
                        // The complement screen returns under code 11 with a place name.
                        Intent intent=new Intent(getActivity(),LocationComplementActivity.class);
                        intent.putExtra("location_latitude",latitude);
                        intent.putExtra("location_longitude",longitude);
                        // Code 11 is handled below.
                        startActivityForResult(intent,11);
                    }else if(data.getStringExtra("location_provider").equals("custom_location")){
                        // A custom location was saved by the editor, so the fragment only reloads.
                        Fragment fragment = new LocationDetailsFragment();
                        Bundle bundle=new Bundle();
                        bundle.putInt("id", LocationDetails.elementId);
                        bundle.putString("message_for_user", LocationDetails.messageForUser);
                        bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                        fragment.setArguments(bundle);
                        openFragment(fragment,"location_details");
                    }
                }
            }else if(requestCode==11){
                // The complement result sends the new coordinates, countries and locality to the
                // server.
                if(resultCode==getActivity().RESULT_OK){
                    // The map shows a loading state during the request.
                    mapLoadingBar.setVisibility(View.VISIBLE);
                    whiteTransparentView.setVisibility(View.VISIBLE);
                    // Place name typed on the complement screen.
                    String name=data.getStringExtra("name_of_place");
                    // A blank name keeps the previous locality values.
                    if(!name.trim().equals("")){
                        localityEn=name;
                        localityFr=name;
                    }
                    // A missing user id skips the request.
                    int userId=userPreferences.getInt("user_id",0);
                    if(userId!=0){
                        // Sends locale, ids, coordinates, countries and localities together.
                        com.loopj.android.http.RequestParams params =new com.loopj.android.http.RequestParams();
                        params.put("locale",locale);
                        params.put("id",placeId);
                        params.put("user_id",userId);
                        // Coordinates stored from the location editor result.
                        params.put("location_latitude",latitude);
                        params.put("location_longitude",longitude);
                        params.put("country_fr",countryFr);
                        params.put("country_en",countryEn);
                        params.put("locality_fr",localityFr);
                        params.put("locality_en",localityEn);
                        // No connection shows the timeout dialog.
                        if(networkChecker.isConnected()){
                            startLoadingTimer();
                            // Location edit endpoint read from app preferences.
                            NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.edit_location_location_), ""), params, new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                                    loadingThread.interrupt();//stop loading thread
                                    loadingActive=false;
                                    responseReceived=true;
                                    if(getActivity()==null){
                                        return;
                                    }
                                    Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                                    onFailure(statusCode, headers, (String) null, t);
                                }

                                @Override
                                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                                    // Replies after a timeout are ignored.
                                    if(timedOut)
                                        return;
                                    loadingThread.interrupt();//stop loading thread
                                    loadingActive=false;
                                    responseReceived=true;
                                    if(!LocationDetails.currentFragment.equals("location_details")){
                                        return;
                                    }
                                    try {
                                        // First object of the reply carries "message".
                                        JSONObject jsonObject=jsonArray.getJSONObject(0);
                                        String success = jsonObject.getString("message");
                                        // "success" reloads the fragment to show the new position.
                                        if(success.equals("success")){
                                            // Built from the static LocationDetails values.
                                            Fragment fragment = new LocationDetailsFragment();
                                            Bundle bundle=new Bundle();
                                            bundle.putInt("id", LocationDetails.elementId);
                                            bundle.putString("message_for_user", LocationDetails.messageForUser);
                                            bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                                            fragment.setArguments(bundle);
                                            openFragment(fragment,"location_details");
                                        }else if(success.equals("failed")){
                                            // "failed" shows a snackbar anchored on the edit
                                            // button saved earlier.
                                            Snackbar snackbar=Snackbar.make(editAnchorView, getString(R.string.error_changing), Snackbar.LENGTH_LONG).setAction(getString(R.string.ok), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                }
                                            });
                                            snackbar.show();
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        }else{
                            // Nothing is sent without a connection.
                            showTimeoutDialog();
                        }
                    }
                }
            }else if(requestCode==14){
                // The country editor result reloads the fragment.
                if(resultCode==getActivity().RESULT_OK){
                    Fragment fragment = new LocationDetailsFragment();
                    Bundle bundle=new Bundle();
                    bundle.putInt("id", LocationDetails.elementId);
                    bundle.putString("message_for_user", LocationDetails.messageForUser);
                    bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                    fragment.setArguments(bundle);
                    openFragment(fragment,"location_details");
                }
            }else if(requestCode==3){
                // Edit details result reloads.
                if(resultCode==getActivity().RESULT_OK){
                    Fragment fragment = new LocationDetailsFragment();
                    Bundle bundle=new Bundle();
                    bundle.putInt("id", LocationDetails.elementId);
                    bundle.putString("message_for_user", LocationDetails.messageForUser);
                    bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                    fragment.setArguments(bundle);
                    openFragment(fragment,"location_details");
                }
            }else if(requestCode==10){
                // Service or product edit result reloads.
                if(resultCode==getActivity().RESULT_OK){
                    Fragment fragment = new LocationDetailsFragment();
                    Bundle bundle=new Bundle();
                    bundle.putInt("id", LocationDetails.elementId);
                    bundle.putString("message_for_user", LocationDetails.messageForUser);
                    bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                    fragment.setArguments(bundle);
                    openFragment(fragment,"location_details");
                }
            }else if(requestCode==4){
                // Main media edit result reloads.
                if(resultCode==getActivity().RESULT_OK){
                    Fragment fragment = new LocationDetailsFragment();
                    Bundle bundle=new Bundle();
                    bundle.putInt("id", LocationDetails.elementId);
                    bundle.putString("message_for_user", LocationDetails.messageForUser);
                    bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                    fragment.setArguments(bundle);
                    openFragment(fragment,"location_details");
                }
            }else if(requestCode==5){
                // Added images result reloads.
                if(resultCode==getActivity().RESULT_OK){
                    Fragment fragment = new LocationDetailsFragment();
                    Bundle bundle=new Bundle();
                    bundle.putInt("id", LocationDetails.elementId);
                    bundle.putString("message_for_user", LocationDetails.messageForUser);
                    bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                    fragment.setArguments(bundle);
                    openFragment(fragment,"location_details");
                }
            }else if(requestCode==6){
                // Business hours edit result reloads.
                if(resultCode==getActivity().RESULT_OK){
                    Fragment fragment = new LocationDetailsFragment();
                    Bundle bundle=new Bundle();
                    bundle.putInt("id", LocationDetails.elementId);
                    bundle.putString("message_for_user", LocationDetails.messageForUser);
                    bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                    fragment.setArguments(bundle);
                    openFragment(fragment,"location_details");
                }
            }else if(requestCode==mediaRequest){
                // MediaViewer returns "refresh": "yes" reloads, "no" keeps the screen.
                if(resultCode== Activity.RESULT_OK){
                    ArrayList<String> links=new ArrayList<>();
                    links=data.getStringArrayListExtra("links");
                    // Read as a string extra.
                    String refresh=data.getStringExtra("refresh");
                    // Only "yes" triggers a reload.
                    if(refresh.equals("yes")){
                        Fragment fragment = new LocationDetailsFragment();
                        Bundle bundle=new Bundle();
                        bundle.putInt("id", LocationDetails.elementId);
                        bundle.putString("message_for_user", LocationDetails.messageForUser);
                        bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                        fragment.setArguments(bundle);
                        openFragment(fragment,"location_details");
                    }else if(refresh.equals("no")){
                    }
                }
            }else if(requestCode==commentRequest){
                if(resultCode==Activity.RESULT_OK){
                    // New comments are added to the badge count: 3 plus 2 shows 5.
                    int addedComment=data.getIntExtra("nb_comment",0);
                    // Zero new comments leaves the badge as it is.
                    if(addedComment!=0){
                        // The field is kept in step with the badge.
                        commentCount=commentCount+addedComment;
                        commentNumberText.setText(""+commentCount);
                        commentNumberText.setVisibility(View.VISIBLE);
                    }
                }
            }else if(requestCode==addEventRequest||requestCode==addOpportunityRequest||requestCode==addOnlineShopRequest){
                if(resultCode==getActivity().RESULT_OK){
                    // Every add sets ViewListActivityNew.horizontalAdvertisingSpotsReady. Only events and
                    // opportunities also set MapsActivity.reloadOnReturn. The matching counter is
                    // raised by one from its displayed text.
                    ViewListActivityNew.horizontalAdvertisingSpotsReady=true;
                    if(requestCode!=addOnlineShopRequest){
                        MapsActivity.reloadOnReturn=true;
                    }
                    if(requestCode==addEventRequest){
                        // Raises the badge from its text: "3" becomes "4".
                        eventNumberText.setText(""+(Integer.parseInt(eventNumberText.getText().toString())+1));
                    }else if(requestCode==addOpportunityRequest){
                        // Same for opportunities.
                        opportunityNumberText.setText(""+(Integer.parseInt(opportunityNumberText.getText().toString())+1));
                    }else if(requestCode==addOnlineShopRequest){
                        // Same for online shops.
                        onlineShopNumberText.setText(""+(Integer.parseInt(onlineShopNumberText.getText().toString())+1));
                    }
                }
            }else if(requestCode==spotMediaRequest){
                // The gallery pick started in showOrganizeMenu. The result opens
                // AddAdvertisingSpotActivity with addSpotRequest.
                if(resultCode==Activity.RESULT_OK){
                    Intent intent;
                    // A "photo" or "video" pick opens the spot creation screen with the matching
                    // media type.
                    if(data.getStringExtra("type").equals("photo")){
                        intent = new Intent(getActivity(), AddAdvertisingSpotActivity.class);
                        // Marks the spot as added by a place, with this place's id.
                        intent.putExtra("adder", "place");
                        intent.putExtra("id_of_place_adder", placeId);
                        intent.putExtra("media_type","photo");
                        // A single pick passes one path string; a multiple pick passes a list,
                        // both under "media_path".
                        if(data.getStringExtra("selection_type").equals("unique_selection")){
                            String path=data.getStringExtra("path");
                            intent.putExtra("media_path",path);
                        }else if(data.getStringExtra("selection_type").equals("multiple_selection")){
                            // Multiple paths are read as a string list.
                            ArrayList<String> paths=data.getStringArrayListExtra("path");
                            intent.putExtra("media_path",paths);
                        }
                        // The selection type is passed on unchanged.
                        String string=data.getStringExtra("selection_type");
                        intent.putExtra("selection_type", string);
                        // The creation screen returns under addSpotRequest.
                        startActivityForResult(intent, addSpotRequest);
                    }else if(data.getStringExtra("type").equals("video")){
                        // The video branch builds the same intent with media type "video".
                        intent=new Intent(getActivity(), AddAdvertisingSpotActivity.class);
                        intent.putExtra("adder","place");
                        intent.putExtra("id_of_place_adder",placeId);
                        intent.putExtra("media_type","video");
                        if(data.getStringExtra("selection_type").equals("unique_selection")){
                            String path=data.getStringExtra("path");
                            intent.putExtra("media_path", path);
                        }else if(data.getStringExtra("selection_type").equals("multiple_selection")){
                            ArrayList<String> paths=data.getStringArrayListExtra("path");
                            intent.putExtra("media_path", paths);
                        }
                        // The selection type is passed on unchanged here too.
                        intent.putExtra("selection_type",data.getStringExtra("selection_type"));
                        startActivityForResult(intent, addSpotRequest);
                    }
                }
            }else if(requestCode==addSpotRequest){
                // A created spot shows a toast, sets a static flag and reloads.
                if(resultCode==Activity.RESULT_OK){
                    // Long toast confirming the new spot.
                    Toast.makeText(getActivity(),getString(R.string.advertising_added),Toast.LENGTH_LONG).show();
                    // Static flag set before the reload.
                    ViewListActivityNew.isLocationReady=true;
                    Fragment fragment;
                    // The new instance loads the spot list including the new spot.
                    fragment=new LocationDetailsFragment();
                    Bundle bundle=new Bundle();
                    bundle.putInt("id", LocationDetails.elementId);
                    bundle.putString("message_for_user", LocationDetails.messageForUser);
                    bundle.putString("suggestion_for_user", LocationDetails.suggestionForUser);
                    fragment.setArguments(bundle);
                    openFragment(fragment,"location_details");
                }
            }
        }catch (Exception e){
        }
        // The superclass receives every result after the branches.
        super.onActivityResult(requestCode, resultCode, data);
    }
    //store a string value in the user preferences
    public void saveUserString(String s, String key){
        // Reopens the user preferences before writing.
        userPreferences =getActivity().getSharedPreferences("user_informations",Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor= userPreferences.edit();
        userEditor.putString(key,s);
        // apply writes in the background.
        userEditor.apply();
    }
    //method to subscribe to an author
    public void subscribeAuthor(final int authorId){
        // Subscribes to the author with the stored user id.
        int userId=userPreferences.getInt("user_id",0);
        com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
        params.put("user_id",userId);
        params.put("author_id",authorId);
        // No connection shows the timeout dialog.
        if(networkChecker.isConnected()){
            // The control is disabled while the request runs.
            subscribeText.setEnabled(false);
            // Shares the fragment-wide watchdog.
            startLoadingTimer();
            // Subscribe endpoint read from app preferences.
            NetworkRequests.postData(timeoutMillis , appPreferences.getString(getString(R.string.to_subscribe_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                    // Failure stops the watchdog.
                    loadingThread.interrupt();//stop loading thread
                    loadingActive=false;
                    responseReceived=true;
                    if(getActivity()==null){
                        return;
                    }
                    Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                    // Failure re-enables the control.
                    subscribeText.setEnabled(true);
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                    onFailure(statusCode, headers, (String) null, t);
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                    // Replies after a timeout are ignored, leaving the control disabled.
                    if(timedOut)
                        return;
                    loadingThread.interrupt();//stop loading thread
                    loadingActive=false;
                    responseReceived=true;
                    if(!LocationDetails.currentFragment.equals("location_details")){
                        return;
                    }
                    try {

                        JSONObject object=jsonArray.getJSONObject(0);
                        String status=object.getString("message");
                        // "success" switches the control to "subscribe_off" and shows the
                        // subscribed label.
                        if(status.equals("success")){
                            alreadySubscribeText.setVisibility(View.VISIBLE);
                            subscribeText.setText(getString(R.string.to_subscribe_off));
                            subscribeText.setContentDescription("subscribe_off");
                            subscribeText.setEnabled(true);
                        }else if(status.equals("failed")){
                            // "failed" shows an error and re-enables the control.
                            Toast.makeText(LocationDetailsFragment.this.getActivity(),R.string.error,Toast.LENGTH_LONG).show();
                            subscribeText.setEnabled(true);
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        }else{
            // Nothing is sent without a connection.
            showTimeoutDialog();
        }
    }
    //method to unsubscribe from a user
    public void unsubscribeAuthor(final int authorId){
        // Mirror of subscribeAuthor against the unsubscribe endpoint.
        int userId=userPreferences.getInt("user_id",0);
        com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
        params.put("user_id",userId);
        params.put("author_id",authorId);
        if(networkChecker.isConnected()){
            // Disabled during the request.
            subscribeText.setEnabled(false);
            startLoadingTimer();
            // Unsubscribe endpoint read from app preferences.
            NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.to_subscribe_off_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                    loadingThread.interrupt();//stop loading thread
                    loadingActive=false;
                    responseReceived=true;
                    if(getActivity()==null){
                        return;
                    }
                    Toast.makeText(LocationDetailsFragment.this.getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                    subscribeText.setEnabled(true);
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                    onFailure(statusCode, headers, (String) null, t);
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray jsonArray) {
                    if(timedOut)
                        return;
                    loadingThread.interrupt();//stop loading thread
                    loadingActive=false;
                    responseReceived=true;
                    if(!LocationDetails.currentFragment.equals("location_details")){
                        return;
                    }
                    try {
                        JSONObject object=jsonArray.getJSONObject(0);
                        String status=object.getString("message");
                        // "success" returns the control to "subscribe" and hides the label.
                        if(status.equals("success")){
                            // The subscribed label is hidden.
                            alreadySubscribeText.setVisibility(View.GONE);
                            subscribeText.setText(getString(R.string.subscribe));
                            subscribeText.setContentDescription("subscribe");
                            subscribeText.setEnabled(true);
                        }else if(status.equals("failed")){
                            Toast.makeText(LocationDetailsFragment.this.getActivity(),R.string.error,Toast.LENGTH_LONG).show();
                            subscribeText.setEnabled(true);
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        }else{
            // Nothing is sent without a connection.
            showTimeoutDialog();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are opened here, before onStart reads URLs and ids.
        appPreferences=getActivity().getSharedPreferences("app_informations",Context.MODE_PRIVATE);
        userPreferences =getActivity().getSharedPreferences("user_informations",Context.MODE_PRIVATE);
        // The stored locale is also sent with the details request.
        locale=appPreferences.getString("locale","");
        // A fresh Configuration carrying only the locale.
        Configuration conf=new Configuration();
        // "fr" and "en" update the resources; other values leave them.
        switch (locale){
            case "fr":
                conf.locale=Locale.FRENCH;
                getResources().updateConfiguration(conf,null);
                break;
            case "en":
                conf.locale=Locale.ENGLISH;
                getResources().updateConfiguration(conf,null);
                break;
        }
        // Inflated without attaching; the fragment manager adds it.
        View view= inflater.inflate(R.layout.fragment_location_details, container, false);
        // Views are bound before onStart fills them.
        authorPhotoView=view.findViewById(R.id.author_photo);
        authorNameText=view.findViewById(R.id.author_name);
        noMediaText=view.findViewById(R.id.no_media_found);
        imageLoadingBar=view.findViewById(R.id.image_loading);
        seenCountText=view.findViewById(R.id.nb_person_who_seen);
        addCountText=view.findViewById(R.id.nb_person_who_add);
        subscribeText=view.findViewById(R.id.subscribe);
        // Initial subscribe state, changed by the reply and the requests.
        subscribeText.setContentDescription("subscribe");
        alreadySubscribeText=view.findViewById(R.id.already_subscribe);
        organizeEventText=view.findViewById(R.id.organize_event);
        organizeButton=view.findViewById(R.id.organize);
        mainImage=view.findViewById(R.id.main_image);
        nameText=view.findViewById(R.id.name);
        typeText=view.findViewById(R.id.type);
        descriptionText=view.findViewById(R.id.description);
        serviceProductText=view.findViewById(R.id.service_product);
        otherPhotoLayout=view.findViewById(R.id.other_photo_layout);
        businessHourText=view.findViewById(R.id.business_hour);
        telephoneText=view.findViewById(R.id.telephone);
        emailText=view.findViewById(R.id.email);
        webSiteText=view.findViewById(R.id.web_site);
        localityText=view.findViewById(R.id.locality);
        // Scroll parents of the two button rows, measured by the width listeners.
        commandScroll=view.findViewById(R.id.parent_command);
        placeElementScroll=view.findViewById(R.id.parent_place_element);
        seenLayout=view.findViewById(R.id.seen_layout);
        addToFavoritesLayout=view.findViewById(R.id.add_to_favorites_layout);
        commandLayout=view.findViewById(R.id.command_layout);
        placeElementLayout=view.findViewById(R.id.layout_place_element);
        seeEventsLayout =view.findViewById(R.id.see_events);
        seeOpportunitiesLayout=view.findViewById(R.id.see_opportunities);
        seeOnlineShopsLayout=view.findViewById(R.id.see_online_shops);
        commentLayout=view.findViewById(R.id.comment);
        // The favorites control, whose content description holds its state.
        favoritesLayout =view.findViewById(R.id.add_to_favorites);
        favoritesText=view.findViewById(R.id.favorites);
        shareLayout=view.findViewById(R.id.layout_share);
        signalizeLayout=view.findViewById(R.id.signalize);
        // Initial favorites state "add".
        favoritesLayout.setContentDescription("add");
        eventNumberText=view.findViewById(R.id.event_number);
        opportunityNumberText=view.findViewById(R.id.opportunity_number);
        onlineShopNumberText=view.findViewById(R.id.online_shop_number);
        favoritesNumberText=view.findViewById(R.id.favorites_number);
        commentNumberText=view.findViewById(R.id.comment_number);
        favoriteStateImage=view.findViewById(R.id.favorite_state);
        // Floating buttons hidden or shown by the state rules in the reply.
        editButton=view.findViewById(R.id.edit);
        republishButton=view.findViewById(R.id.re_publish);
        locationContent=view.findViewById(R.id.location_content);
        businessHoursLayout=view.findViewById(R.id.business_hours_layout);
        serviceProductLayout=view.findViewById(R.id.service_product_layout);
        locationActivityLayout=view.findViewById(R.id.location_activity);
        authorInfoLayout=view.findViewById(R.id.author_information);
        otherImageSection=view.findViewById(R.id.other_image_section);
        advertSpotLayout=view.findViewById(R.id.advertisment_spot_layout);
        advertSpotSection=view.findViewById(R.id.advertisment_spot_section);
        loadingBar=view.findViewById(R.id.loading);
        loadingBackground=view.findViewById(R.id.loading_background);
        mapLoadingBar=view.findViewById(R.id.loading_map);
        playServiceErrorText=view.findViewById(R.id.play_service_error);
        whiteTransparentView=view.findViewById(R.id.white_transparent);
        // onActivityCreated later calls its onCreate.
        mapView=view.findViewById(R.id.map_view);
        mapClickView=view.findViewById(R.id.map_clic);
        playerView=view.findViewById(R.id.idExoPlayerVIew);
        imageLayout=view.findViewById(R.id.image_layout);
        videoLayout=view.findViewById(R.id.video_layout);
        viewMoreDescription=view.findViewById(R.id.view_more_description);
        viewMoreService=view.findViewById(R.id.view_more_service);
        // Two pairs of listeners: each pair waits until both views report a layout, then resizes
        // its row once.
        final ViewTreeObserver scrollVTO=commandScroll.getViewTreeObserver();
        final ViewTreeObserver layoutVTO=commandLayout.getViewTreeObserver();
        final ViewTreeObserver scrollVTO1=placeElementScroll.getViewTreeObserver();
        final ViewTreeObserver layoutVTO1=placeElementLayout.getViewTreeObserver();
        // Command row: four cells of equal width when the row is narrower than its scroll.
        scrollVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Marks the scroll as measured.
                commandScrollReady=true;
                // Waits for the inner layout.
                if(commandLayoutReady){
                    // Only the first pass with both ready resizes.
                    if(layoutAdjustedA)
                        return;
                    // 1080 px of scroll gives four cells of 270 px.
                    if(commandScroll.getMeasuredWidth()>commandLayout.getMeasuredWidth()){
                        // Widths are set with new params on each of the four commands.
                        commentLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        favoritesLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        shareLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4,ViewGroup.LayoutParams.MATCH_PARENT));
                    }else{
                        // Otherwise content widths, and the row scrolls.
                        commentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        favoritesLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        shareLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    // Later passes return early.
                    layoutAdjustedA=true;
                }
            }
        });
        // Mirror listener on the inner command layout.
        layoutVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                commandLayoutReady=true;
                if(commandScrollReady){
                    if(layoutAdjustedA)
                        return;
                    if(commandScroll.getMeasuredWidth()>commandLayout.getMeasuredWidth()){
                        commentLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        favoritesLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        shareLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4, ViewGroup.LayoutParams.MATCH_PARENT));
                        signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/4,ViewGroup.LayoutParams.MATCH_PARENT));
                    }else{
                        commentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        favoritesLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        shareLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        signalizeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    layoutAdjustedA=true;
                }
            }
        });
        // Place-element row, guarded by layoutAdjustedB.
        scrollVTO1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                placeScrollReady=true;
                // Waits for the inner layout to report.
                if(placeLayoutReady){
                    if(layoutAdjustedB)
                        return;
                    // Compares the place-element scroll with its row.
                    if(placeElementScroll.getMeasuredWidth()>placeElementLayout.getMeasuredWidth()){
                        // Each of the three items gets a third of commandScroll's width: 1080 px
                        // gives 360 px.
                        seeEventsLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOpportunitiesLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOnlineShopsLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3,ViewGroup.LayoutParams.MATCH_PARENT));
                    }else{
                        // Otherwise the items keep their content widths.
                        seeEventsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOpportunitiesLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOnlineShopsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    // Later passes return early.
                    layoutAdjustedB=true;
                }
            }
        });
        // Mirror listener on the place-element layout.
        layoutVTO1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                placeLayoutReady=true;
                if(placeScrollReady){
                    if(layoutAdjustedB)
                        return;
                    if(placeElementScroll.getMeasuredWidth()>placeElementLayout.getMeasuredWidth()){
                        seeEventsLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOpportunitiesLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOnlineShopsLayout.setLayoutParams(new LinearLayout.LayoutParams(commandScroll.getMeasuredWidth()/3,ViewGroup.LayoutParams.MATCH_PARENT));
                    }else{
                        seeEventsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOpportunitiesLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        seeOnlineShopsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    layoutAdjustedB=true;
                }
            }
        });
        // Returned unattached for the fragment manager to add.
        return view;
    }
}
