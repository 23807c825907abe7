/*
 * Shows the details of one small ad, fetched by id from a server, and lets the viewer act on it.
 * On the first onResume it posts the ad id, viewer id and locale. From the first JSON object of
 * the reply it fills the author, type and description and up to four image slots, taking each
 * image from app internal storage, a download folder or the network. It then wires buttons for
 * viewing images, calling, commenting, reporting, subscribing and, for the author only, editing or
 * deleting. Each request runs under a shared timeout: startLoading starts a background thread that
 * polls the volatile responseReceived flag for about 120 seconds and, if no reply came, posts to
 * timeoutHandler, which sets timedOut so late replies are ignored. The loading, timedOut and
 * responseReceived flags are shared by the details request and the subscribe and unsubscribe
 * requests, and onCreateView must have set the preferences and views before onResume's handlers
 * use them.
 */
package app.talvatec.details;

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
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import belvitra.localizer.R;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.SignalizeActivity;
import belvitra.localizer.activities.TalvaTecDetails;
import belvitra.localizer.fragments.fragments_small_ad.TalvaTecCommentsActivity;
import belvitra.localizer.fragments.fragments_small_ad.fragments_edit_small_ad.EditTalvaTecActivity;
import belvitra.localizer.utils.SquareImageView;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in fields because the anonymous reply handlers, Glide targets and click listeners
 * created in onResume, subscribe and unsubscribe read and change it after those methods have
 * returned.
 */
public class TalvaTecDetailsFragment extends Fragment
{
    /**
     * Forms the loading overlay together with loadingBackground; the details handler hides both
     * once the reply has been processed, either after all views and listeners are set or in its
     * JSONException catch.
     */
    private ProgressBar loadingBar;
    /**
     * One loading indicator shared by every image slot: each slot shows it before its load starts
     * and any slot whose bitmap arrives hides it, so with three images it disappears after the
     * first finished load, not the last.
     */
    private LinearLayout imageLoadingLayout;
    private View loadingBackground;

    private ImageView authorPhoto;
    private TextView authorName;
    private TextView typeLabel;
    private TextView descriptionView;
    /**
     * Looked up with the same view id as imageNumber in onCreateView, so both fields refer to one
     * TextView; imageNumber is the field the reply handler hides.
     */
    private TextView imageNumberLabel;
    /**
     * These action buttons are plain TextViews whose click listeners are attached only after the
     * ad reply has parsed, so they have no listener while the request is pending or after it
     * failed.
     */
    private TextView callButton;
    private TextView commentButton;
    private TextView signalizeButton;
    /**
     * Shown to every viewer who is not the author and hidden for the author; the reply handler
     * swaps it with menuButton by comparing author_id with the stored user id.
     */
    private LinearLayout subscribeLayout;
    /**
     * Made visible when the reply's subscribed field is "yes" or after a successful subscribe, and
     * hidden again after a successful unsubscribe.
     */
    private TextView alreadySubscribedView;
    /**
     * Its content description doubles as the subscription state: "subscribe" is set in
     * onCreateView, "subscribe_off" after a "yes" status or a successful subscribe, and the click
     * listener chooses subscribe or unsubscribe from it rather than from the visible label.
     */
    private TextView subscribeButton;

    /**
     * Opens the edit and delete popup; made visible only when the ad's author_id equals the stored
     * user id.
     */
    private ImageButton menuButton;

    /**
     * Shows how many images lie beyond the third slot, for example "+2" for five image names; it
     * is hidden when there are exactly three.
     */
    public  TextView remainingImageCount;
    /**
     * Second row of the image grid, made visible whenever the ad has two or more images and hidden
     * when it has exactly one.
     */
    public  LinearLayout imageRow;
    /**
     * Looked up with the same view id as imageLoadingLayout, so it is a second reference to that
     * same view.
     */
    public  LinearLayout imageLoadingAlias;
    /**
     * Large slot used only when the ad has exactly one image; with two or more images it is hidden
     * and secondImage takes image 0 instead.
     */
    public  SquareImageView mainImage;
    /**
     * Shows image 0 whenever there are two or more images; its click opens the media viewer at
     * position 0, the same as mainImage.
     */
    public  ImageView secondImage;
    /**
     * Shows image 1 when the ad has two or more images; its click opens the media viewer at
     * position 1.
     */
    public  ImageView thirdImage;
    /**
     * Shows image 2 when the ad has three or more images; its click opens the media viewer at
     * position 2.
     */
    public  ImageView fourthImage;
    /**
     * Made visible for three or more images, together with the fourth slot; the counter's own
     * visibility is set separately.
     */
    public  FrameLayout plusFrame;
    public TextView imageNumber;

    /**
     * Created on the first resume; it loads the author photo, while the ad images go through Glide
     * directly in the reply handler.
     */
    private ImageUtils imageLoader;
    /**
     * Opened in onCreateView from the "app_informations" file; it holds the locale code and the
     * server URL prefixes that are read under string-resource keys.
     */
    private SharedPreferences appPreferences;
    /**
     * Opened in onCreateView from "user_informations"; its user_id, defaulting to 0, identifies
     * the viewer in every request and decides whether the viewer is the author.
     */
    private SharedPreferences userPreferences;
    /**
     * Checked before each of the three requests; when it reports no connection the timeout dialog
     * is shown immediately and nothing is sent or timed.
     */
    private NetworkChecker connectionChecker;
    /**
     * Created on the first resume; the requests themselves go through the static
     * NetworkRequests.postData.
     */
    public NetworkRequests httpClient;

    /**
     * Set by timeoutHandler when the wait ended without a reply; every onSuccess checks it first
     * and drops the reply, so a reply that arrives after the timeout dialog changes nothing.
     * startLoading clears it for the next request.
     */
    private boolean timedOut=false;

    /**
     * Replaced by each startLoading and interrupted by every onSuccess, and by a failed subscribe
     * or unsubscribe, to end the wait.
     */
    private Thread timeoutThread;

    /**
     * Length of the wait in milliseconds; the timeout thread divides it by its 20 ms step, so
     * 120000 gives 6000 polls, about two minutes plus scheduling delay.
     */
    private int timeoutMillis=120000;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the fragment and runs handleMessage there; this is how the background
     * timeout thread hands the timeout back to that thread. Any message counts as a timeout,
     * whatever it contains.
     */
    private Handler timeoutHandler=new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // Clearing loading lets the next startLoading launch a new timeout thread; timedOut
            // stays true until then, so the pending reply is discarded if it still arrives.
            timedOut=true;
            loading=false;
            showTimeoutDialog();
        }
    };


    /**
     * Locale code read in onCreateView; only "en" and "fr" change the resource configuration.
     */
    private String locale="";
    /**
     * Ad id taken from the fragment arguments under "id"; sent with the details request and passed
     * on to the edit, delete, comment and report screens.
     */
    private int adId=0;
    /**
     * Viewer id captured on the first resume; 0 means the details request is never sent, and its
     * comparison with author_id decides whether the comment button opens the comments screen
     * directly.
     */
    private int currentUserId=0;
    /**
     * Image base names from the reply's image field split on "/"; each name plus ".jpg" is both
     * the cache file name and part of the network URL, and the Glide targets read this field when
     * they complete.
     */
    private String[] imageNames=null;

    /**
     * Guards onResume so the request and all wiring run once per fragment instance; later resumes
     * only call super.onResume.
     */
    private boolean initialized=false;
    private boolean adLoaded=false;
    /**
     * True from startLoading until a reply, a subscribe or unsubscribe failure, or the timeout;
     * while it is true startLoading does nothing, so a second request started meanwhile runs under
     * the timeout thread that is already waiting.
     */
    private boolean loading=false;
    /**
     * Volatile because the timeout thread polls it in its loop while the response callbacks set it
     * from outside that thread; without it the loop could keep reading a stale false and post a
     * timeout after the reply.
     */
    private volatile boolean responseReceived=false;


    /**
     * Starts the timeout wait for a request unless a wait is already in progress.
     */
    private void startLoading()
    {
        if(!loading)
        {
            // A new Thread object is needed for every wait because a Thread can be started only
            // once; starting the finished one again would throw IllegalThreadStateException.
            createTimeoutThread();
            // Reset before start: if the thread were started first it could read the true left by
            // the previous reply, skip every sleep and finish without ever being able to time out.
            responseReceived=false;
            timeoutThread.start();
            // Marks the wait as running so further calls are ignored until a reply, a failure or
            // the timeout clears it.
            loading=true;
            // Cleared so replies to this request are processed; it only becomes true again through
            // timeoutHandler after a full wait.
            timedOut=false;
        }
    }

    /**
     * Shortens a TextView to maxLines lines ending in "... " plus a clickable moreText that
     * restores the full text, once the view has been laid out.
     */
    public static void ellipsizeText(final TextView textView, final int maxLines, final String moreText, final boolean isExpandable)
    {
        // The untruncated text is stored in the tag before any change; the span created in
        // buildExpandableText reads it back on click, so anything else that sets this view's tag
        // would change what gets restored.
        textView.setTag(textView.getText());

        // Line counts and line offsets exist only after layout, so the work is deferred to the
        // next global layout pass.
        ViewTreeObserver viewTreeObserver=textView.getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                String text;

                int lineEndIndex;

                // Removed first so the setText calls below, which cause another layout, don't run
                // this listener again and cut the already shortened text.
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Example: with maxLines 4, a description wrapping to 7 lines takes the truncating
                // branch, while one of 3 lines keeps its text unchanged.
                if(textView.getLineCount()>maxLines)
                {
                    // Offset just past the last character of line maxLines-1, which is the fourth
                    // line when maxLines is 4.
                    lineEndIndex=textView.getLayout().getLineEnd(maxLines-1);
                    // Room for the link is made by moving back moreText.length() characters from
                    // that offset: with an offset of 180 and a 9-character moreText, characters 0
                    // to 170 are kept, then "... " and moreText are appended.
                    text=(textView.getText().subSequence(0,lineEndIndex-moreText.length())+"... "+moreText);
                }
                else
                {
                    // Offset at the end of the last laid-out line, which covers the whole text, so
                    // nothing is cut.
                    lineEndIndex=textView.getLayout().getLineEnd(textView.getLayout().getLineCount()-1);
                    text=textView.getText().subSequence(0,lineEndIndex).toString();
                }

                // The plain string goes in first so that buildExpandableText receives the
                // shortened text from the view itself.
                textView.setText(text);
                // LinkMovementMethod is what routes taps to the ClickableSpan; without it the
                // "more" text would not react.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                // The spannable form replaces the plain text, with a link span over the first
                // occurrence of moreText; isExpandable is passed as the hideEllipses parameter.
                textView.setText(buildExpandableText(textView.getText().toString(),textView,lineEndIndex,moreText,isExpandable),TextView.BufferType.SPANNABLE);
            }
        });
    }

    // Makes the "more" postfix clickable; a click restores the full text kept in the view's tag
    private static SpannableStringBuilder buildExpandableText(String text, final TextView textView,final int endIndex,String postfix, boolean hideEllipses)
    {
        // Built from the given text so the returned builder carries the same characters that were
        // just set on the view.
        SpannableStringBuilder styledText;

        // The span position is searched in the string form; if the postfix text already occurs
        // earlier in the description, the span lands on that first occurrence.
        String htmlText=text.toString();

        styledText=new SpannableStringBuilder(text);

        // When the postfix is absent, for text that was short enough, the builder is returned
        // without any span and nothing in it is clickable.
        if(htmlText.contains(postfix))
        {
            styledText.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    // Reassigns the current layout params, which requests a new layout so the view
                    // can grow to fit the full text.
                    textView.setLayoutParams(textView.getLayoutParams());

                    // Restores the full text saved in the tag by ellipsizeText; no layout listener
                    // is added here, so the text stays expanded.
                    textView.setText(textView.getTag().toString(), TextView.BufferType.SPANNABLE);
                    textView.invalidate();
                }
            }, htmlText.indexOf(postfix), htmlText.indexOf(postfix) + postfix.length(),0);
        }

        return styledText;
    }


    /**
     * On the first resume, reads the ad id and viewer id, builds the reply handler that fills the
     * screen, and posts the details request; it relies on onCreateView having already set the
     * preferences and views.
     */
    @Override
    public void onResume()
    {
        JsonHttpResponseHandler responseHandler;

        String adDetailsUrl="";

        RequestParams parameters=null;

        if(!initialized)
        {
            // Both helpers take the activity, so requireActivity must succeed here; the fragment
            // is attached during onResume.
            imageLoader = new ImageUtils(requireActivity());

            httpClient=new NetworkRequests();

            connectionChecker = new NetworkChecker(requireActivity());

            // Gives timeoutThread a value from the first resume on; startLoading replaces it with
            // a fresh thread before anything is started.
            createTimeoutThread();

            imageLoader = new ImageUtils(requireActivity());

            // The activity title is set on each first resume of a new fragment instance, not on
            // later resumes.
            requireActivity().setTitle(getString(R.string.small_ad));

            // The arguments must exist; getArguments() returning null would throw here, and a
            // missing "id" key yields 0.
            adId = getArguments().getInt("id");

            // Captured once; subscribe, unsubscribe and the ownership check in the reply read the
            // preference again rather than this field.
            currentUserId = userPreferences.getInt("user_id",0);

            // Sent as the request's locale parameter; onCreateView reads the same preference key
            // to choose the resource locale.
            String requestLocale = appPreferences.getString("locale","");

            // With no stored user id (0, the default) nothing is requested and no listeners are
            // attached, yet initialized is still set below, so later resumes do not try again.
            if(currentUserId!=0)
            {
                // Built before the connectivity check; all of its work happens when the reply
                // arrives, using the views and preferences set in onCreateView.
                responseHandler=new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int responseStatusCode, Header[] responseHeaders, JSONArray responseJson)
                    {
                        // A reply after the timeout dialog is dropped entirely, including hiding
                        // the loading overlay and attaching listeners.
                        if(timedOut)
                            return;

                        // Wakes the timeout thread if it is sleeping; together with
                        // responseReceived below it lets the wait loop run out without posting a
                        // timeout message.
                        timeoutThread.interrupt();

                        // Flags are reset before the tag check so the timeout state stays
                        // consistent even when the UI update below is skipped.
                        loading=false;
                        responseReceived=true;

                        // TalvaTecDetails.currentTag must be "small_ad_details" for the screen to
                        // be filled; with any other tag the reply is consumed but nothing is shown
                        // or wired.
                        if(!TalvaTecDetails.currentTag.equals("small_ad_details"))
                            return;

                        try
                        {
                            // Only the first object of the array is read. A missing key throws
                            // JSONException and ends the handler in the catch below, before the
                            // listeners are set; the catch hides the loading overlay and shows an
                            // error.
                            JSONObject adInformations=responseJson.getJSONObject(0);

                            // Compared with the stored user id to tell the author from other
                            // viewers; it is also sent when subscribing and unsubscribing and used
                            // as the contact for private messages.
                            int authorId=adInformations.getInt("author_id");

                            String authorPhotoUrl=adInformations.getString("author_photo");
                            String authorNameValue=adInformations.getString("author_name");
                            String adType=adInformations.getString("type");
                            String adDescription=adInformations.getString("description");
                            String imagesUrl=adInformations.getString("image");
                            String phoneNumber=adInformations.getString("telephone");
                            // Expected to be "yes" when the viewer already follows the author; any
                            // other value keeps the subscribe state set in onCreateView.
                            String subscribeStatus=adInformations.getString("subscribed");

                            // Example: "a1/b2/c3" gives three names and the three-image layout,
                            // while an empty field gives a single empty name, which the check
                            // further down treats as no images.
                            imageNames=imagesUrl.split("/");

                            // Reads the user id from preferences again rather than using
                            // currentUserId; both come from the same key.
                            if(authorId==userPreferences.getInt("user_id",0))
                            {
                                subscribeLayout.setVisibility(View.GONE);
                                menuButton.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                menuButton.setVisibility(View.GONE);
                                subscribeLayout.setVisibility(View.VISIBLE);
                            }

                            // An empty or blank author_photo leaves the author ImageView as
                            // inflated.
                            if(!authorPhotoUrl.trim().equals(""))
                            {
                                // Lookup order: the app's internal files first, then the download
                                // folder, then the network. getFileStreamPath only builds a path
                                // inside the app's files directory; exists() performs the check.
                                if(!requireActivity().getFileStreamPath(authorPhotoUrl+".jpg").exists())
                                {
                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,authorPhotoUrl+".jpg").exists())
                                        imageLoader.loadImageWithFallback(appPreferences.getString(getString(R.string.get_image_profil_),"")+authorPhotoUrl+".jpg",authorPhoto);
                                    else
                                        imageLoader.loadImage("file://"+AppConfig.DOWNLOAD_DIR_PATH+authorPhotoUrl+".jpg",authorPhoto);
                                }
                                else
                                    imageLoader.loadImage("file://"+requireActivity().getFileStreamPath(authorPhotoUrl+".jpg").getPath(),authorPhoto);
                            }

                            // Name and type label are filled before the images so they appear even
                            // while image loads are still pending.
                            authorName.setText(authorNameValue);

                            // Only these four type strings set a label; an unknown type leaves the
                            // label as inflated. The raw value is still passed to the edit screen.
                            if(adType.equals("sale_ad"))
                                typeLabel.setText(requireActivity().getString(R.string.prompt_sale));
                            else if(adType.equals("purchase_ad"))
                                typeLabel.setText(requireActivity().getString(R.string.prompt_purchase));
                            else if(adType.equals("exchange_ad"))
                                typeLabel.setText(requireActivity().getString(R.string.prompt_exchange));
                            else if(adType.equals("service_provision_ad"))
                                typeLabel.setText(requireActivity().getString(R.string.prompt_service_provision));

                            // The full description is set first so ellipsizeText can store it in
                            // the tag before shortening.
                            descriptionView.setText(adDescription);

                            // Limits the description to four lines with a view-more link that
                            // expands it in place.
                            ellipsizeText(descriptionView,4,requireActivity().getString(R.string.view_more),true);

                            // An empty first name means the ad has no images; the else branch near
                            // the end hides the image area instead.
                            if(!imageNames[0].trim().equals(""))
                            {
                                // Two or more images use the grid of secondImage, thirdImage and
                                // fourthImage; exactly one uses the large mainImage.
                                if(imageNames.length>1)
                                {
                                    mainImage.setVisibility(View.GONE);
                                    secondImage.setVisibility(View.VISIBLE);

                                    // Exactly two images: image 0 goes into secondImage and image
                                    // 1 into thirdImage, while fourthImage and plusFrame keep
                                    // their inflated visibility.
                                    if(imageNames.length==2)
                                    {
                                        // The second row is needed here because thirdImage
                                        // receives image 1.
                                        imageRow.setVisibility(View.VISIBLE);

                                        // Same three-step lookup as the author photo: internal
                                        // files, then the download folder, then the network.
                                        if(!requireActivity().getFileStreamPath(imageNames[0]+".jpg").exists())
                                        {
                                            // Neither local copy exists, so image 0 is fetched
                                            // from the network and saved internally for later
                                            // visits.
                                            if(!new File(AppConfig.DOWNLOAD_DIR_PATH,imageNames[0]+".jpg").exists())
                                            {
                                                // The tag is set before the asynchronous load; the
                                                // completion callback applies the bitmap only while
                                                // the tag still names this file, so a view given
                                                // another image in the meantime is not overwritten.
                                                secondImage.setTag(imageNames[0]+".jpg");
                                                secondImage.setVisibility(View.VISIBLE);
                                                // Shown before loading starts and hidden by
                                                // whichever slot finishes first.
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                // URL built as the stored prefix plus name plus
                                                // ".jpg"; the load below then removes every ".jpg"
                                                // in it, so for the name a1 it requests the prefix
                                                // followed by a1 with no extension.
                                                String imageUrl=appPreferences.getString(requireActivity().getString(R.string.get_image_small_ad_),"")+imageNames[0]+".jpg";

                                                // asBitmap into a SimpleTarget delivers the raw
                                                // Bitmap, which is both saved to storage and set on
                                                // the view by hand instead of through Glide's view
                                                // handling.
                                                Glide.with(requireActivity())
                                                        .asBitmap()
                                                        .load(imageUrl.replace(".jpg",""))
                                                        .into(new SimpleTarget<Bitmap>()
                                                        {
                                                            @Override
                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                            {
                                                                // Saved under name.jpg, the same name that the
                                                                // getFileStreamPath check builds, before the tag
                                                                // check, so the cache is filled even when the view
                                                                // no longer expects this file.
                                                                ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[0]+".jpg");

                                                                if(secondImage.getTag().equals(imageNames[0]+".jpg"))
                                                                {
                                                                    secondImage.setImageBitmap(bitmap);
                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            // On failure, retry the same image without the "www." prefix
                                                            @Override
                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                            {
                                                                Glide.with(requireActivity())
                                                                        .asBitmap()
                                                                        .load(imageUrl.replace("www.","").replace(".jpg",""))
                                                                        .into(new SimpleTarget<Bitmap>()
                                                                        {
                                                                            @Override
                                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                            {
                                                                                ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[0]+".jpg");
                                                                                if(secondImage.getTag().equals(imageNames[0]+".jpg"))
                                                                                {
                                                                                    secondImage.setImageBitmap(bitmap);
                                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                            {
                                                                                // After the second failure only the default target
                                                                                // handling runs: the slot stays empty and the shared
                                                                                // loading layout stays visible unless another slot
                                                                                // finishes.
                                                                                super.onLoadFailed(errorDrawable);
                                                                            }
                                                                        });
                                                            }
                                                        });
                                            }
                                            else
                                            {
                                                secondImage.setTag(imageNames[0]+".jpg");
                                                secondImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                // No fallback here: if the file cannot be decoded,
                                                // the slot stays empty.
                                                Glide.with(requireActivity())
                                                        .asBitmap()
                                                        .load("file://"+AppConfig.DOWNLOAD_DIR_PATH+imageNames[0]+".jpg")
                                                        .into(new SimpleTarget<Bitmap>()
                                                        {
                                                            @Override
                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                            {
                                                                if(secondImage.getTag().equals(imageNames[0]+".jpg"))
                                                                {
                                                                    secondImage.setImageBitmap(bitmap);
                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                            {
                                                                super.onLoadFailed(errorDrawable);
                                                            }
                                                        });
                                            }
                                        }
                                        else
                                        {
                                            // Internal copy of image 0: the same tag-then-load
                                            // pattern, with no saving because the file is already
                                            // in internal storage.
                                            secondImage.setTag(imageNames[0]+".jpg");
                                            imageLoadingLayout.setVisibility(View.VISIBLE);
                                            secondImage.setVisibility(View.VISIBLE);

                                            Glide.with(requireActivity())
                                                    .asBitmap()
                                                    .load("file://"+(requireActivity().getFileStreamPath(imageNames[0]+".jpg")).getPath())
                                                    .into(new SimpleTarget<Bitmap>()
                                                    {
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                        {
                                                            if(secondImage.getTag().equals(imageNames[0]+".jpg"))
                                                            {
                                                                secondImage.setImageBitmap(bitmap);
                                                                imageLoadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                        {
                                                            super.onLoadFailed(errorDrawable);
                                                        }
                                                    });
                                        }

                                        // For image 1 the checks run in the other order, internal
                                        // file in the if and download folder or network in the
                                        // else, which gives the same priority as for image 0.
                                        if(requireActivity().getFileStreamPath(imageNames[1]+".jpg").exists())
                                        {
                                            // Image 1 goes into thirdImage, tagged with its own
                                            // file name so the callback checks against it.
                                            thirdImage.setTag(imageNames[1]+".jpg");
                                            imageLoadingLayout.setVisibility(View.VISIBLE);
                                            thirdImage.setVisibility(View.VISIBLE);

                                            // Loaded from internal storage without saving.
                                            Glide.with(requireActivity())
                                                    .asBitmap()
                                                    .load("file://"+requireActivity().getFileStreamPath(imageNames[1]+".jpg").getPath())
                                                    .into(new SimpleTarget<Bitmap>()
                                                    {
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                        {
                                                            if(thirdImage.getTag().equals(imageNames[1]+".jpg"))
                                                            {
                                                                thirdImage.setImageBitmap(bitmap);
                                                                imageLoadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                        {
                                                            super.onLoadFailed(errorDrawable);
                                                        }
                                                    });
                                        }
                                        else
                                        {
                                            // Neither local copy of image 1 exists, so it is
                                            // fetched from the network.
                                            if(!new File(AppConfig.DOWNLOAD_DIR_PATH,imageNames[1]+".jpg").exists())
                                            {
                                                thirdImage.setTag(imageNames[1] + ".jpg");
                                                thirdImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                // Same URL scheme as image 0: prefix, name and
                                                // ".jpg", with ".jpg" removed when loading.
                                                String imageUrl=appPreferences.getString(requireActivity().getString(R.string.get_image_small_ad_),"")+imageNames[1]+".jpg";

                                                Glide.with(requireActivity())
                                                        .asBitmap()
                                                        .load(imageUrl.replace(".jpg",""))
                                                        .into(new SimpleTarget<Bitmap>()
                                                        {
                                                            @Override
                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                            {
                                                                // Saved under image 1's file name so the next visit
                                                                // finds it with getFileStreamPath.
                                                                ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[1]+".jpg");
                                                                if(thirdImage.getTag().equals(imageNames[1]+".jpg"))
                                                                {
                                                                    thirdImage.setImageBitmap(bitmap);
                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                            {
                                                                Glide.with(requireActivity())
                                                                        .asBitmap()
                                                                        .load(imageUrl.replace("www.","").replace(".jpg",""))
                                                                        .into(new SimpleTarget<Bitmap>()
                                                                        {
                                                                            @Override
                                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                            {
                                                                                ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[1]+".jpg");
                                                                                if(thirdImage.getTag().equals(imageNames[1]+".jpg"))
                                                                                {
                                                                                    thirdImage.setImageBitmap(bitmap);
                                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                            {
                                                                                super.onLoadFailed(errorDrawable);
                                                                            }
                                                                        });
                                                            }
                                                        });
                                            }
                                            else
                                            {
                                                // Download-folder copy of image 1, loaded into
                                                // thirdImage without saving.
                                                thirdImage.setTag(imageNames[1]+".jpg");
                                                thirdImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                Glide.with(requireActivity())
                                                        .asBitmap()
                                                        .load("file://"+AppConfig.DOWNLOAD_DIR_PATH+imageNames[1]+".jpg")
                                                        .into(new SimpleTarget<Bitmap>()
                                                        {
                                                            @Override
                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                            {
                                                                if(thirdImage.getTag().equals(imageNames[1]+".jpg"))
                                                                {
                                                                    thirdImage.setImageBitmap(bitmap);
                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                            {
                                                                super.onLoadFailed(errorDrawable);
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                    else if(imageNames.length==3)
                                    {
                                        // Three images: the plus frame is shown but the counter is
                                        // hidden, because nothing lies beyond the third slot.
                                        imageRow.setVisibility(View.VISIBLE);
                                        plusFrame.setVisibility(View.VISIBLE);
                                        remainingImageCount.setVisibility(View.GONE);

                                        // Image 0 follows the internal, download, network lookup
                                        // into secondImage, exactly as in the two-image case.
                                        if(!requireActivity().getFileStreamPath(imageNames[0]+".jpg").exists())
                                        {
                                            if(!new File(AppConfig.DOWNLOAD_DIR_PATH,imageNames[0]+".jpg").exists())
                                            {
                                                secondImage.setTag(imageNames[0]+".jpg");
                                                secondImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                // Example: for the name a1 this URL is the prefix
                                                // followed by a1.jpg, and the load below requests
                                                // the prefix followed by a1.
                                                String imageUrl=appPreferences.getString(requireActivity().getString(R.string.get_image_small_ad_),"")+imageNames[0]+".jpg";

                                                Glide.with(requireActivity())
                                                        .asBitmap()
                                                        .load(imageUrl.replace(".jpg",""))
                                                        .into(new SimpleTarget<Bitmap>()
                                                        {
                                                            @Override
                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                            {
                                                                ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[0]+".jpg");

                                                                if(secondImage.getTag().equals(imageNames[0]+".jpg"))
                                                                {
                                                                    secondImage.setImageBitmap(bitmap);
                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                            {
                                                                Glide.with(requireActivity())
                                                                        .asBitmap()
                                                                        .load(imageUrl.replace("www.","").replace(".jpg",""))
                                                                        .into(new SimpleTarget<Bitmap>()
                                                                        {
                                                                            @Override
                                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                            {
                                                                                ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[0]+".jpg");
                                                                                if(secondImage.getTag().equals(imageNames[0]+".jpg"))
                                                                                {
                                                                                    secondImage.setImageBitmap(bitmap);

                                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                            {
                                                                                super.onLoadFailed(errorDrawable);
                                                                            }
                                                                        });
                                                            }
                                                        });
                                            }
                                            else
                                            {
                                                // Download-folder copy of image 0 into secondImage,
                                                // without saving.
                                                secondImage.setTag(imageNames[0]+".jpg");
                                                secondImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                Glide.with(requireActivity())
                                                        .asBitmap()
                                                        .load("file://"+AppConfig.DOWNLOAD_DIR_PATH+imageNames[0]+".jpg")
                                                        .into(new SimpleTarget<Bitmap>()
                                                        {
                                                            @Override
                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable
                                                                    Transition<? super Bitmap> transition) {

                                                                if (secondImage.getTag().equals(imageNames[0] + ".jpg"))
                                                                {
                                                                    secondImage.setImageBitmap(bitmap);
                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                            {
                                                                super.onLoadFailed(errorDrawable);
                                                            }
                                                        });
                                            }
                                        }
                                        else
                                        {
                                            // Internal copy of image 0 into secondImage.
                                            secondImage.setTag(imageNames[0] + ".jpg");
                                            secondImage.setVisibility(View.VISIBLE);
                                            imageLoadingLayout.setVisibility(View.VISIBLE);

                                            Glide.with(requireActivity())
                                                    .asBitmap()
                                                    .load("file://" + (requireActivity().getFileStreamPath(imageNames[0] + ".jpg")).getPath())
                                                    .into(new SimpleTarget<Bitmap>()
                                            {
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                {

                                                    if (secondImage.getTag().equals(imageNames[0] + ".jpg"))
                                                    {
                                                        secondImage.setImageBitmap(bitmap);
                                                        imageLoadingLayout.setVisibility(View.GONE);
                                                    }
                                                }

                                                @Override
                                                public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                {
                                                    super.onLoadFailed(errorDrawable);
                                                }
                                            });
                                        }

                                        // Image 1 of three, into thirdImage, with the download
                                        // folder checked only when no internal copy exists.
                                        if(!requireActivity().getFileStreamPath(imageNames[1] + ".jpg").exists())
                                        {
                                            if(!new File(AppConfig.DOWNLOAD_DIR_PATH,imageNames[1] + ".jpg").exists())
                                            {
                                                thirdImage.setTag(imageNames[1] + ".jpg");
                                                thirdImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                // Network URL for image 1, built the same way as for
                                                // image 0.
                                                String imageUrl=appPreferences.getString(requireActivity().getString(R.string.get_image_small_ad_),"")+imageNames[1]+".jpg";

                                                Glide.with(requireActivity())
                                                        .asBitmap()
                                                        .load(imageUrl.replace(".jpg",""))
                                                        .into(new SimpleTarget<Bitmap>()
                                                {
                                                    @Override
                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                    {
                                                        ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[1]+".jpg");

                                                        if(thirdImage.getTag().equals(imageNames[1]+".jpg"))
                                                        {
                                                            thirdImage.setImageBitmap(bitmap);
                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                        }
                                                    }

                                                    @Override
                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                    {
                                                        Glide.with(requireActivity())
                                                                .asBitmap()
                                                                .load(imageUrl.replace("www.","").replace(".jpg",""))
                                                                .into(new SimpleTarget<Bitmap>()
                                                                {
                                                                    @Override
                                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                    {
                                                                        ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[1]+".jpg");
                                                                        if(thirdImage.getTag().equals(imageNames[1]+".jpg"))
                                                                        {
                                                                            thirdImage.setImageBitmap(bitmap);
                                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                    {
                                                                        super.onLoadFailed(errorDrawable);
                                                                    }
                                                                });
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                // Download-folder copy of image 1.
                                                thirdImage.setTag(imageNames[1]+".jpg");
                                                thirdImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                Glide.with(requireActivity())
                                                        .asBitmap()
                                                        .load("file://"+AppConfig.DOWNLOAD_DIR_PATH+imageNames[1] + ".jpg")
                                                        .into(new SimpleTarget<Bitmap>()
                                                        {
                                                            @Override
                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                            {
                                                                if(thirdImage.getTag().equals(imageNames[1] + ".jpg"))
                                                                {
                                                                    thirdImage.setImageBitmap(bitmap);
                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                            {
                                                                super.onLoadFailed(errorDrawable);
                                                            }
                                                        });
                                            }
                                        }
                                        else
                                        {
                                            // Internal copy of image 1.
                                            thirdImage.setTag(imageNames[1] + ".jpg");
                                            thirdImage.setVisibility(View.VISIBLE);
                                            imageLoadingLayout.setVisibility(View.VISIBLE);

                                            Glide.with(requireActivity())
                                                    .asBitmap()
                                                    .load("file://" + (requireActivity().getFileStreamPath(imageNames[1] + ".jpg")).getPath())
                                                    .into(new SimpleTarget<Bitmap>()
                                                    {
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable
                                                                Transition<? super Bitmap> transition)
                                                        {
                                                            if (thirdImage.getTag().equals(imageNames[1] + ".jpg"))
                                                            {
                                                                thirdImage.setImageBitmap(bitmap);
                                                                imageLoadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                        {
                                                            super.onLoadFailed(errorDrawable);
                                                        }
                                                    });
                                        }

                                        // Image 2 of three goes into fourthImage; here the
                                        // internal file is checked in the if branch, with the
                                        // download folder and network in the else.
                                        if(requireActivity().getFileStreamPath(imageNames[2] + ".jpg").exists())
                                        {
                                            // The fourth slot is made visible only when an image
                                            // exists for it, in this branch and the
                                            // more-than-three one.
                                            fourthImage.setTag(imageNames[2] + ".jpg");
                                            fourthImage.setVisibility(View.VISIBLE);
                                            imageLoadingLayout.setVisibility(View.VISIBLE);

                                            Glide.with(requireActivity())
                                                    .asBitmap()
                                                    .load("file://" + (requireActivity().getFileStreamPath(imageNames[2] + ".jpg")).getPath())
                                                    .into(new SimpleTarget<Bitmap>()
                                                    {
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable
                                                                Transition<? super Bitmap> transition)
                                                        {
                                                            if (fourthImage.getTag().equals(imageNames[2] + ".jpg"))
                                                            {
                                                                fourthImage.setImageBitmap(bitmap);
                                                                imageLoadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                        {
                                                            super.onLoadFailed(errorDrawable);
                                                        }
                                                    });
                                        }
                                        else
                                        {
                                            // No internal copy of image 2; the download folder
                                            // decides between a file load and a network fetch.
                                            if(!new File(AppConfig.DOWNLOAD_DIR_PATH,imageNames[2] + ".jpg").exists())
                                            {
                                                fourthImage.setTag(imageNames[2] + ".jpg");
                                                fourthImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                // Network URL for image 2, built from the third name
                                                // in the list.
                                                String imageUrl=appPreferences.getString(requireActivity().getString(R.string.get_image_small_ad_),"")+imageNames[2]+".jpg";

                                                Glide.with(requireActivity())
                                                        .asBitmap()
                                                        .load(imageUrl.replace(".jpg",""))
                                                        .into(new SimpleTarget<Bitmap>()
                                                        {
                                                            @Override
                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                            {
                                                                // Saved under image 2's file name before the tag
                                                                // check.
                                                                ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[2]+".jpg");

                                                                if(fourthImage.getTag().equals(imageNames[2]+".jpg"))
                                                                {
                                                                    fourthImage.setImageBitmap(bitmap);
                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                            {
                                                                Glide.with(requireActivity())
                                                                                .asBitmap()
                                                                                .load(imageUrl.replace("www.","").replace(".jpg",""))
                                                                                .into(new SimpleTarget<Bitmap>()
                                                                                {
                                                                                    @Override
                                                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                                    {
                                                                                        ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[2]+".jpg");
                                                                                        if(fourthImage.getTag().equals(imageNames[2]+".jpg"))
                                                                                        {
                                                                                            fourthImage.setImageBitmap(bitmap);
                                                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                                    {
                                                                                        super.onLoadFailed(errorDrawable);
                                                                                    }
                                                                                });
                                                            }
                                                        });
                                            }
                                            else
                                            {
                                                // Download-folder copy of image 2 into fourthImage.
                                                fourthImage.setTag(imageNames[2]+".jpg");
                                                fourthImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                Glide.with(requireActivity())
                                                        .asBitmap()
                                                        .load("file://"+AppConfig.DOWNLOAD_DIR_PATH+imageNames[2] + ".jpg")
                                                        .into(new SimpleTarget<Bitmap>()
                                                        {
                                                            @Override
                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                            {
                                                                if(fourthImage.getTag().equals(imageNames[2] + ".jpg"))
                                                                {
                                                                    fourthImage.setImageBitmap(bitmap);
                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                            {
                                                                super.onLoadFailed(errorDrawable);
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                    else if(imageNames.length>3)
                                    {
                                        // More than three images: only the first three are shown
                                        // in the grid, and the counter states how many more exist.
                                        remainingImageCount.setVisibility(View.VISIBLE);
                                        // Example: six names give "+3"; every image, including the
                                        // hidden ones, still reaches the viewer through
                                        // adImageLinks.
                                        remainingImageCount.setText("+"+(imageNames.length-3));
                                        imageRow.setVisibility(View.VISIBLE);
                                        plusFrame.setVisibility(View.VISIBLE);

                                        // Image 0 into secondImage through the same three-step
                                        // lookup as in the smaller cases.
                                        if(!requireActivity().getFileStreamPath(imageNames[0]+".jpg").exists())
                                        {
                                            if(!new File(AppConfig.DOWNLOAD_DIR_PATH,imageNames[0]+".jpg").exists())
                                            {
                                                secondImage.setTag(imageNames[0] + ".jpg");
                                                secondImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                // Network URL for image 0 of a large set.
                                                String imageUrl=appPreferences.getString(requireActivity().getString(R.string.get_image_small_ad_),"")+imageNames[0]+".jpg";

                                                Glide.with(requireActivity())
                                                                .asBitmap()
                                                                .load(imageUrl.replace(".jpg",""))
                                                                .into(new SimpleTarget<Bitmap>()
                                                                {
                                                                    @Override
                                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                    {
                                                                        ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[0]+".jpg");

                                                                        if(secondImage.getTag().equals(imageNames[0]+".jpg"))
                                                                        {
                                                                            secondImage.setImageBitmap(bitmap);
                                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                    {
                                                                        Glide.with(requireActivity())
                                                                                .asBitmap()
                                                                                .load(imageUrl.replace("www.","").replace(".jpg",""))
                                                                                .into(new SimpleTarget<Bitmap>()
                                                                                {
                                                                                    @Override
                                                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                                    {
                                                                                        ImageUtils.saveBitmapToInternal(requireActivity(),bitmap, imageNames[0] + ".jpg");

                                                                                        if (secondImage.getTag().equals(imageNames[0] + ".jpg"))
                                                                                        {
                                                                                            secondImage.setImageBitmap(bitmap);

                                                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                                    {
                                                                                        super.onLoadFailed(errorDrawable);
                                                                                    }
                                                                                });
                                                                    }
                                                                });
                                            }
                                            else
                                            {
                                                // Download-folder copy of image 0; the URL is the
                                                // same concatenation as in the other branches, just
                                                // parenthesised.
                                                secondImage.setTag(imageNames[0] + ".jpg");
                                                secondImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                Glide.with(requireActivity())
                                                                .asBitmap()
                                                                .load("file://" + (AppConfig.DOWNLOAD_DIR_PATH + imageNames[0] + ".jpg"))
                                                                .into(new SimpleTarget<Bitmap>()
                                                                {
                                                                    @Override
                                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable
                                                                            Transition<? super Bitmap> transition)
                                                                    {

                                                                        if (secondImage.getTag().equals(imageNames[0] + ".jpg"))
                                                                        {
                                                                            secondImage.setImageBitmap(bitmap);
                                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                    {
                                                                        super.onLoadFailed(errorDrawable);
                                                                    }
                                                                });
                                            }
                                        }
                                        else
                                        {
                                            // Internal copy of image 0.
                                            secondImage.setTag(imageNames[0] + ".jpg");
                                            secondImage.setVisibility(View.VISIBLE);
                                            imageLoadingLayout.setVisibility(View.VISIBLE);

                                            Glide.with(requireActivity())
                                                            .asBitmap()
                                                            .load("file://" + (requireActivity().getFileStreamPath(imageNames[0] + ".jpg").getPath()))
                                                            .into(new SimpleTarget<Bitmap>()
                                                            {
                                                                @Override
                                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable
                                                                        Transition<? super Bitmap> transition)
                                                                {
                                                                    if (secondImage.getTag().equals(imageNames[0] + ".jpg"))
                                                                    {
                                                                        secondImage.setImageBitmap(bitmap);
                                                                        imageLoadingLayout.setVisibility(View.GONE);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                {
                                                                    super.onLoadFailed(errorDrawable);
                                                                }
                                                            });
                                        }

                                        // Image 1 into thirdImage, with the download folder
                                        // checked only after the internal file.
                                        if(!requireActivity().getFileStreamPath(imageNames[1] + ".jpg").exists())
                                        {
                                            if(!new File(AppConfig.DOWNLOAD_DIR_PATH,imageNames[1] + ".jpg").exists())
                                            {
                                                thirdImage.setTag(imageNames[1] + ".jpg");
                                                thirdImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                // Network URL for image 1 of a large set.
                                                String imageUrl=appPreferences.getString(requireActivity().getString(R.string.get_image_small_ad_),"")+imageNames[1]+".jpg";

                                                Glide.with(requireActivity())
                                                                .asBitmap()
                                                                .load(imageUrl.replace(".jpg", ""))
                                                                .into(new SimpleTarget<Bitmap>()
                                                                {
                                                                    @Override
                                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                    {
                                                                        ImageUtils.saveBitmapToInternal(requireActivity(),bitmap, imageNames[1] + ".jpg");

                                                                        if (thirdImage.getTag().equals(imageNames[1] + ".jpg"))
                                                                        {
                                                                            thirdImage.setImageBitmap(bitmap);

                                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                    {
                                                                        Glide.with(requireActivity())
                                                                                .asBitmap()
                                                                                .load(imageUrl.replace("www.","").replace(".jpg", ""))
                                                                                .into(new SimpleTarget<Bitmap>()
                                                                                {
                                                                                    @Override
                                                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                                    {
                                                                                        ImageUtils.saveBitmapToInternal(requireActivity(),bitmap, imageNames[1] + ".jpg");

                                                                                        if (thirdImage.getTag().equals(imageNames[1] + ".jpg"))
                                                                                        {
                                                                                            thirdImage.setImageBitmap(bitmap);
                                                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                                    {
                                                                                        super.onLoadFailed(errorDrawable);
                                                                                    }
                                                                                });
                                                                    }
                                                                });
                                            }
                                            else
                                            {
                                                // Download-folder copy of image 1.
                                                thirdImage.setTag(imageNames[1] + ".jpg");
                                                thirdImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);
                                                Glide.with(requireActivity())
                                                                .asBitmap()
                                                                .load("file://" + (AppConfig.DOWNLOAD_DIR_PATH + imageNames[1] + ".jpg"))
                                                                .into(new SimpleTarget<Bitmap>()
                                                                {
                                                                    @Override
                                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable
                                                                            Transition<? super Bitmap> transition)
                                                                    {

                                                                        if (thirdImage.getTag().equals(imageNames[1] + ".jpg"))
                                                                        {
                                                                            thirdImage.setImageBitmap(bitmap);
                                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                    {
                                                                        super.onLoadFailed(errorDrawable);
                                                                    }
                                                                });
                                            }
                                        }
                                        else
                                        {
                                            // Internal copy of image 1.
                                            thirdImage.setTag(imageNames[1] + ".jpg");
                                            thirdImage.setVisibility(View.VISIBLE);
                                            imageLoadingLayout.setVisibility(View.VISIBLE);
                                            Glide.with(requireActivity())
                                                            .asBitmap()
                                                            .load("file://" + (requireActivity().getFileStreamPath(imageNames[1] + ".jpg").getPath()))
                                                            .into(new SimpleTarget<Bitmap>()
                                                            {
                                                                @Override
                                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable
                                                                        Transition<? super Bitmap> transition)
                                                                {

                                                                    if (thirdImage.getTag().equals(imageNames[1] + ".jpg"))
                                                                    {
                                                                        thirdImage.setImageBitmap(bitmap);
                                                                        imageLoadingLayout.setVisibility(View.GONE);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                {
                                                                    super.onLoadFailed(errorDrawable);
                                                                }
                                                            });
                                        }

                                        // Image 2 into fourthImage; images beyond the third are
                                        // not loaded here at all.
                                        if(!requireActivity().getFileStreamPath(imageNames[2]+".jpg").exists())
                                        {
                                            if(!new File(AppConfig.DOWNLOAD_DIR_PATH, imageNames[2] + ".jpg").exists())
                                            {
                                                fourthImage.setTag(imageNames[2] + ".jpg");
                                                fourthImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);

                                                // Network URL for image 2 of a large set.
                                                String imageUrl=appPreferences.getString(requireActivity().getString(R.string.get_image_small_ad_),"")+imageNames[2]+".jpg";

                                                Glide.with(requireActivity())
                                                                .asBitmap()
                                                                .load(imageUrl.replace(".jpg", ""))
                                                                .into(new SimpleTarget<Bitmap>()
                                                                {
                                                                    @Override
                                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                    {
                                                                        ImageUtils.saveBitmapToInternal(requireActivity(),bitmap, imageNames[2] + ".jpg");

                                                                        if (fourthImage.getTag().equals(imageNames[2] + ".jpg"))
                                                                        {
                                                                            fourthImage.setImageBitmap(bitmap);

                                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                    {
                                                                        Glide.with(requireActivity())
                                                                                        .asBitmap()
                                                                                        .load(imageUrl.replace("www.","").replace(".jpg", ""))
                                                                                        .into(new SimpleTarget<Bitmap>()
                                                                                        {
                                                                                            @Override
                                                                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                                            {
                                                                                                ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[2] + ".jpg");
                                                                                                if (fourthImage.getTag().equals(imageNames[2] + ".jpg"))
                                                                                                {
                                                                                                    fourthImage.setImageBitmap(bitmap);
                                                                                                    imageLoadingLayout.setVisibility(View.GONE);
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                                            {
                                                                                                super.onLoadFailed(errorDrawable);
                                                                                            }
                                                                                        });
                                                                    }
                                                                });
                                            }
                                            else
                                            {
                                                // Download-folder copy of image 2.
                                                fourthImage.setTag(imageNames[2] + ".jpg");
                                                fourthImage.setVisibility(View.VISIBLE);
                                                imageLoadingLayout.setVisibility(View.VISIBLE);
                                                Glide.with(requireActivity())
                                                                .asBitmap()
                                                                .load("file://" + (AppConfig.DOWNLOAD_DIR_PATH + imageNames[2] + ".jpg"))
                                                                .into(new SimpleTarget<Bitmap>()
                                                                {
                                                                    @Override
                                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable
                                                                            Transition<? super Bitmap> transition)
                                                                    {

                                                                        if (fourthImage.getTag().equals(imageNames[2] + ".jpg"))
                                                                        {
                                                                            fourthImage.setImageBitmap(bitmap);
                                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                    {
                                                                        super.onLoadFailed(errorDrawable);
                                                                    }
                                                                });
                                            }
                                        }
                                        else
                                        {
                                            // Internal copy of image 2.
                                            fourthImage.setTag(imageNames[2] + ".jpg");
                                            fourthImage.setVisibility(View.VISIBLE);
                                            imageLoadingLayout.setVisibility(View.VISIBLE);
                                            Glide.with(requireActivity())
                                                            .asBitmap()
                                                            .load("file://" + (requireActivity().getFileStreamPath(imageNames[2] + ".jpg").getPath()))
                                                            .into(new SimpleTarget<Bitmap>()
                                                            {
                                                                @Override
                                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable
                                                                        Transition<? super Bitmap> transition)
                                                                {

                                                                    if (fourthImage.getTag().equals(imageNames[2] + ".jpg"))
                                                                    {
                                                                        fourthImage.setImageBitmap(bitmap);
                                                                        imageLoadingLayout.setVisibility(View.GONE);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                {
                                                                    super.onLoadFailed(errorDrawable);
                                                                }
                                                            });
                                        }
                                    }
                                }
                                else
                                {
                                    // Single image: hides the number label, secondImage and the
                                    // grid, and shows image 0 in the large mainImage.
                                    imageNumber.setVisibility(View.GONE);
                                    mainImage.setVisibility(View.VISIBLE);
                                    secondImage.setVisibility(View.GONE);
                                    imageRow.setVisibility(View.GONE);

                                    // Internal file first, then the download folder, then the
                                    // network, the same priority as for every other slot.
                                    if(requireActivity().getFileStreamPath(imageNames[0]+".jpg").exists())
                                    {
                                        // mainImage gets its own tag so its callbacks check
                                        // against image 0's file name.
                                        mainImage.setTag(imageNames[0]+".jpg");
                                        mainImage.setVisibility(View.VISIBLE);
                                        imageLoadingLayout.setVisibility(View.VISIBLE);

                                        Glide.with(requireActivity())
                                                .asBitmap()
                                                .load("file://" + requireActivity().getFileStreamPath(imageNames[0] + ".jpg").getPath())
                                                .into(new SimpleTarget<Bitmap>()
                                                {
                                                    @Override
                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                    {
                                                        if(mainImage.getTag().equals(imageNames[0]+".jpg"))
                                                        {
                                                            mainImage.setImageBitmap(bitmap);
                                                            imageLoadingLayout.setVisibility(View.GONE);
                                                        }
                                                    }

                                                    @Override
                                                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                    {
                                                        super.onLoadFailed(errorDrawable);
                                                    }
                                                });
                                    }
                                    else
                                    {
                                        // No internal copy: the download folder decides between a
                                        // file load and a network fetch.
                                        if(!new File(AppConfig.DOWNLOAD_DIR_PATH,imageNames[0]+".jpg").exists())
                                        {
                                            mainImage.setTag(imageNames[0]+".jpg");
                                            mainImage.setVisibility(View.VISIBLE);
                                            imageLoadingLayout.setVisibility(View.VISIBLE);
                                            // Network URL for the single image.
                                            String imageUrl=appPreferences.getString(requireActivity().getString(R.string.get_image_small_ad_),"")+imageNames[0]+".jpg";

                                            Glide.with(requireActivity())
                                                    .asBitmap()
                                                    .load(imageUrl.replace(".jpg",""))
                                                    .into(new SimpleTarget<Bitmap>()
                                                    {
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                        {
                                                            // Saved internally so the next visit takes the
                                                            // internal-file branch above.
                                                            ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[0]+".jpg");

                                                            if(mainImage.getTag().equals(imageNames[0]+".jpg"))
                                                            {
                                                                mainImage.setImageBitmap(bitmap);

                                                                imageLoadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                        {
                                                            Glide.with(requireActivity())
                                                                    .asBitmap()
                                                                    .load(imageUrl.replace("www.","").replace(".jpg",""))
                                                                    .into(new SimpleTarget<Bitmap>()
                                                                    {
                                                                        @Override
                                                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                                        {
                                                                            ImageUtils.saveBitmapToInternal(requireActivity(),bitmap,imageNames[0]+".jpg");

                                                                            if(mainImage.getTag().equals(imageNames[0]+".jpg"))
                                                                            {
                                                                                mainImage.setImageBitmap(bitmap);

                                                                                imageLoadingLayout.setVisibility(View.GONE);
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                                        {
                                                                            super.onLoadFailed(errorDrawable);
                                                                        }
                                                                    });
                                                        }
                                                    });
                                        }
                                        else
                                        {
                                            // Download-folder copy of the single image, loaded
                                            // without saving.
                                            mainImage.setTag(imageNames[0]+".jpg");
                                            mainImage.setVisibility(View.VISIBLE);
                                            imageLoadingLayout.setVisibility(View.VISIBLE);

                                            Glide.with(requireActivity())
                                                    .asBitmap()
                                                    .load("file://"+AppConfig.DOWNLOAD_DIR_PATH+imageNames[0] + ".jpg")
                                                    .into(new SimpleTarget<Bitmap>()
                                                    {
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                                                        {
                                                            if(mainImage.getTag().equals(imageNames[0] + ".jpg"))
                                                            {
                                                                mainImage.setImageBitmap(bitmap);
                                                                imageLoadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                                                        {
                                                            super.onLoadFailed(errorDrawable);
                                                        }
                                                    });
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // No images: hides mainImage, the number label and the loading
                                // layout; secondImage and the grid keep their inflated visibility.
                                mainImage.setVisibility(View.GONE);
                                imageNumber.setVisibility(View.GONE);
                                imageLoadingLayout.setVisibility(View.GONE);
                            }

                            // Viewer links use the network URL with ".jpg" kept, unlike the Glide
                            // loads, and are built from every name, including those past the third
                            // slot.
                            ArrayList<String> adImageLinks=new ArrayList<>();

                            // One link per name in order, so link index i matches imageNames[i];
                            // the slots below open the viewer at those indexes.
                            for(int j=0;j<imageNames.length;j++)
                                adImageLinks.add(appPreferences.getString(requireActivity().getString(R.string.get_image_small_ad_),"")+imageNames[j]+".jpg");

                            // The four slot listeners send the same extras and differ only in
                            // current_position, which matches the image index each slot shows;
                            // mainImage and secondImage both start at 0 because both show image 0.
                            mainImage.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    Intent mediaViewerIntent=new Intent(requireActivity(),MediaViewer.class);
                                    mediaViewerIntent.putExtra("type_of_element","");
                                    mediaViewerIntent.putExtra("name_of_element","");
                                    mediaViewerIntent.putExtra("media_type","");
                                    mediaViewerIntent.putExtra("id_of_element",0);
                                    mediaViewerIntent.putExtra("category_of_element","");
                                    // The whole list is passed so the viewer can move through all
                                    // images, not only the visible ones.
                                    mediaViewerIntent.putStringArrayListExtra("links",adImageLinks);
                                    mediaViewerIntent.putExtra("current_position",0);
                                    mediaViewerIntent.putExtra("author","small_ad_content");
                                    mediaViewerIntent.putExtra("ad_description","");
                                    requireActivity().startActivity(mediaViewerIntent);
                                }
                            });

                            // secondImage shows image 0 in the grid, hence position 0 like
                            // mainImage.
                            secondImage.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    Intent mediaViewerIntent=new Intent(requireActivity(),MediaViewer.class);
                                    mediaViewerIntent.putExtra("type_of_element","");
                                    mediaViewerIntent.putExtra("name_of_element","");
                                    mediaViewerIntent.putExtra("media_type","");
                                    mediaViewerIntent.putExtra("id_of_element",0);
                                    mediaViewerIntent.putExtra("category_of_element","");
                                    mediaViewerIntent.putStringArrayListExtra("links",adImageLinks);
                                    mediaViewerIntent.putExtra("current_position",0);
                                    mediaViewerIntent.putExtra("author","small_ad_content");
                                    mediaViewerIntent.putExtra("ad_description","");
                                    requireActivity().startActivity(mediaViewerIntent);
                                }
                            });

                            // thirdImage shows image 1, so the viewer opens at position 1.
                            thirdImage.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    Intent mediaViewerIntent=new Intent(requireActivity(),MediaViewer.class);
                                    mediaViewerIntent.putExtra("type_of_element","");
                                    mediaViewerIntent.putExtra("name_of_element","");
                                    mediaViewerIntent.putExtra("media_type","");
                                    mediaViewerIntent.putExtra("id_of_element",0);
                                    mediaViewerIntent.putExtra("category_of_element","");
                                    mediaViewerIntent.putStringArrayListExtra("links",adImageLinks);
                                    mediaViewerIntent.putExtra("current_position",1);
                                    mediaViewerIntent.putExtra("author","small_ad_content");
                                    mediaViewerIntent.putExtra("ad_description","");
                                    requireActivity().startActivity(mediaViewerIntent);
                                }
                            });

                            // fourthImage shows image 2, so the viewer opens at position 2 even
                            // when more images follow.
                            fourthImage.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    Intent mediaViewerIntent=new Intent(requireActivity(),MediaViewer.class);
                                    mediaViewerIntent.putExtra("type_of_element","");
                                    mediaViewerIntent.putExtra("name_of_element","");
                                    mediaViewerIntent.putExtra("media_type","");
                                    mediaViewerIntent.putExtra("id_of_element",0);
                                    mediaViewerIntent.putExtra("category_of_element","");
                                    mediaViewerIntent.putStringArrayListExtra("links",adImageLinks);
                                    mediaViewerIntent.putExtra("current_position",2);
                                    mediaViewerIntent.putExtra("author","small_ad_content");
                                    mediaViewerIntent.putExtra("ad_description","");
                                    requireActivity().startActivity(mediaViewerIntent);
                                }
                            });

                            // Wired for every viewer, but the button is visible only to the
                            // author.
                            menuButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    PopupMenu popup=new PopupMenu(requireActivity(),view);

                                    // Items come from R.menu.ad_menu; only edit_ad and delete_ad
                                    // are handled, and any other item returns false so it is left
                                    // to default handling.
                                    popup.getMenuInflater().inflate(R.menu.ad_menu,popup.getMenu());

                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                                    {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem menuItem)
                                        {
                                            int itemId=menuItem.getItemId();

                                            if(itemId==R.id.edit_ad)
                                            {
                                                // Passes the type, phone and description from this
                                                // reply so the edit screen can prefill them; a later
                                                // resume does not reload this screen because
                                                // initialized is already true.
                                                Intent editAdIntent=new Intent(requireActivity(), EditTalvaTecActivity.class);
                                                editAdIntent.putExtra("id",adId);
                                                editAdIntent.putExtra("type",adType);
                                                editAdIntent.putExtra("telephone",phoneNumber);
                                                editAdIntent.putExtra("description",adDescription);
                                                requireActivity().startActivity(editAdIntent);

                                                return true;
                                            }
                                            else if(itemId==R.id.delete_ad)
                                            {
                                                // Deleting here only broadcasts the implicit action
                                                // "ad_deleted" with the ad id; this fragment sends
                                                // no request and changes no view.
                                                Intent deletedAdIntent = new Intent();
                                                deletedAdIntent.setAction("ad_deleted");
                                                deletedAdIntent.putExtra("id",adId);
                                                requireActivity().sendBroadcast(deletedAdIntent);
                                                return true;
                                            }

                                            // Returning false reports that the item was not
                                            // handled here.
                                            return false;
                                        }
                                    });

                                    popup.show();
                                }
                            });

                            // Only the exact string "yes" switches the button into unsubscribe
                            // mode; the label and content description are changed together so they
                            // stay in step.
                            if(subscribeStatus.equals("yes"))
                            {
                                alreadySubscribedView.setVisibility(View.VISIBLE);
                                subscribeButton.setText(getString(R.string.to_subscribe_off));
                                subscribeButton.setContentDescription("subscribe_off");
                            }

                            // The author id is captured from this reply, so both requests target
                            // the author shown on screen.
                            subscribeButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // The content description, not the label, picks the action, so
                                    // a localized label text has no effect on the choice.
                                    if(subscribeButton.getContentDescription().toString().equals("subscribe"))
                                        subscribe(authorId);
                                    else if(subscribeButton.getContentDescription().toString().equals("subscribe_off"))
                                        unsubscribe(authorId);
                                }
                            });

                            // Calls use the phone string exactly as received, with no validation.
                            callButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // ACTION_DIAL opens the dialer with the number filled in and
                                    // needs no call permission; the user still places the call.
                                    Intent callIntent=new Intent(Intent.ACTION_DIAL);
                                    callIntent.setData(Uri.parse("tel:"+phoneNumber));
                                    requireActivity().startActivity(callIntent);
                                }
                            });

                            // The author and other viewers are handled differently when they tap
                            // comment.
                            commentButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(final View view)
                                {
                                    // The author goes straight to the comments screen; anyone else
                                    // first chooses between public comments and a private
                                    // conversation in a dialog.
                                    if(authorId==currentUserId)
                                    {
                                        Intent commentIntent=new Intent(requireActivity(), TalvaTecCommentsActivity.class);
                                        commentIntent.putExtra("author_id",authorId);
                                        commentIntent.putExtra("id",adId);
                                        commentIntent.putExtra("description",adDescription);
                                        startActivity(commentIntent);
                                    }
                                    else
                                    {
                                        // Inflated with a null parent because the Dialog supplies
                                        // the window that hosts it.
                                        View commentDialog=getLayoutInflater().inflate(R.layout.dialog_comment,null);

                                        TextView publicCommentButton=commentDialog.findViewById(R.id.public_comment);
                                        TextView privateDiscussionButton=commentDialog.findViewById(R.id.private_discussion);

                                        // Uses the MaterialDialogSheet style, the same as the
                                        // timeout dialog.
                                        Dialog dialog=new Dialog(requireActivity(),R.style.MaterialDialogSheet);

                                        dialog.setContentView(commentDialog);
                                        // Window width is set to match the parent before show,
                                        // with the height wrapping the content.
                                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        dialog.show();

                                        // Each choice dismisses the dialog before starting its
                                        // activity so the dialog does not remain on return.
                                        publicCommentButton.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                dialog.dismiss();

                                                Intent commentIntent=new Intent(requireActivity(), TalvaTecCommentsActivity.class);
                                                commentIntent.putExtra("author_id",authorId);
                                                commentIntent.putExtra("id",adId);
                                                commentIntent.putExtra("description",adDescription);
                                                startActivity(commentIntent);
                                            }
                                        });

                                        // The private choice opens a conversation with the author
                                        // instead of the public comment list.
                                        privateDiscussionButton.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                dialog.dismiss();

                                                Intent conversationIntent = new Intent(requireActivity(), MessagesActivity.class);
                                                conversationIntent.putExtra("contact_id", authorId);
                                                conversationIntent.putExtra("contact_photo", authorPhotoUrl);
                                                // contact_avatar receives the author's name and
                                                // contact_photo the photo base name from the reply.
                                                conversationIntent.putExtra("contact_avatar", authorNameValue);
                                                startActivity(conversationIntent);
                                            }
                                        });
                                    }
                                }
                            });

                            // Reporting passes the ad id with the category "small_ad".
                            signalizeButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    Intent contentIntent=new Intent(requireActivity(), SignalizeActivity.class);
                                    contentIntent.putExtra("id",adId);
                                    contentIntent.putExtra("category_of_element","small_ad");
                                    startActivity(contentIntent);
                                }
                            });


                            // The overlay is hidden last, after every field and listener has been
                            // set.
                            loadingBar.setVisibility(View.GONE);
                            loadingBackground.setVisibility(View.GONE);
                        }
                        catch(JSONException e)
                        {
                            // An empty reply (the ad no longer exists) or a missing key: the
                            // overlay is hidden and an error shown.
                            loadingBar.setVisibility(View.GONE);
                            loadingBackground.setVisibility(View.GONE);
                            // Shown for an empty reply or a missing key; listeners set before the
                            // failing key remain, the later ones are never attached.
                            Toast.makeText(requireActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Network failure of the details request only shows a toast; unlike the
                    // subscribe handlers it leaves loading and responseReceived unchanged, so the
                    // timeout thread keeps waiting and the timeout dialog follows at the end of
                    // the wait.
                    @Override
                    public void onFailure(int responseStatusCode, Header[] responseHeaders, String responseString, Throwable throwable)
                    {
                        // Callbacks can arrive after the fragment is detached, when
                        // requireActivity would throw, so the toast is skipped then.
                        if(getActivity()==null)
                        {
                            return;
                        }
                        Toast.makeText(requireActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                    }
                };

                // Built only after the handler, just before sending.
                parameters=new RequestParams();

                // The server receives the ad id, the viewer id and the stored locale code.
                parameters.put("id",adId);
                parameters.put("user_id",currentUserId);
                parameters.put("locale", requestLocale);

                // Without a connection no wait is started and the timeout dialog is shown at once.
                if(connectionChecker.isConnected())
                {
                    // The wait starts before sending, so a request that never completes still ends
                    // in the timeout dialog.
                    startLoading();
                    // The endpoint comes from preferences under the access_small_ad_info_ key; a
                    // missing entry yields an empty URL.
                    adDetailsUrl = appPreferences.getString(getString(R.string.access_small_ad_info_),"");
                    // The first argument is the same 120000 used for timeoutMillis.
                    NetworkRequests.postData(120000, adDetailsUrl, parameters, responseHandler);
                }
                else
                    showTimeoutDialog();
            }

            // Set even when nothing was sent, because of a missing user id or connection, so the
            // first attempt is not repeated on later resumes.
            initialized=true;
        }

        // super.onResume runs after the setup; Fragment requires it to be called and throws
        // otherwise.
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Only defers to Fragment; setup is split between onCreateView and the first onResume.
        super.onCreate(savedInstanceState);
    }

    // Waits in 20 ms steps for a response and posts a timeout message if none arrived
    public void createTimeoutThread()
    {
        // Not started here; startLoading starts it. After a reply the loop finishes quickly, so
        // each request leaves behind a thread that ends soon after.
        timeoutThread=new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // 120000 divided by 20 gives 6000 iterations.
                int timeDefined=timeoutMillis/20;

                // The loop always runs its full count; a reply only makes the remaining iterations
                // skip their sleep.
                for(int i=0;i<timeDefined;i++)
                {
                    // Once responseReceived is true, each remaining iteration skips the sleep, so
                    // the loop ends almost at once.
                    if(!responseReceived)
                    {
                        try
                        {
                            // An interrupt from a reply ends this sleep early; the exception is
                            // swallowed and the loop goes on to check the flag again.
                            Thread.sleep(20);
                        }
                        catch(InterruptedException e){}
                    }
                }

                // Checked once more after the loop, so a reply during the last sleep still
                // prevents the message.
                if(!responseReceived)
                {
                    // An empty Message is enough because handleMessage ignores its content;
                    // sendMessage delivers it on the handler's thread, where the views may be
                    // changed.
                    Message timeoutMessage=new Message();
                    timeoutHandler.sendMessage(timeoutMessage);
                }
            }
        });
    }

    /**
     * Shows the timeout_dialog layout in a dialog that can only be closed by its positive button;
     * used both after a full wait and when there is no connection.
     */
    public void showTimeoutDialog()
    {
        // Can run from timeoutHandler long after the request began, when the fragment may already
        // be detached; in that case nothing is shown.
        if(getActivity()==null)
        {
            return;
        }
        // Inflated with a null parent because the Dialog provides the window.
        View timeoutDialog=LayoutInflater.from(requireActivity()).inflate(R.layout.timeout_dialog,null);

        TextView confirmationButton=timeoutDialog.findViewById(R.id.positive_button);

        final Dialog dialog=new Dialog(requireActivity(),R.style.MaterialDialogSheet);

        dialog.setContentView(timeoutDialog);
        // Not cancelable: back presses and taps outside are ignored and only the positive button
        // closes it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // The listener only dismisses; no retry is started from here.
        confirmationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks the server to subscribe the viewer to authorId and, when it answers "success", switches
     * the button to unsubscribe mode.
     */
    public void subscribe(int authorId)
    {
        JsonHttpResponseHandler responseHandler;

        String subscribeUrl="";

        // Read from preferences at call time, not from currentUserId.
        int userId=userPreferences.getInt("user_id",0);

        RequestParams parameters = new RequestParams();

        parameters.put("user_id",userId);
        parameters.put("author_id",authorId);

        // The handler is built before the connectivity check; its callbacks share the fragment's
        // timeout flags with the details request.
        responseHandler=new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int responseStatusCode, Header[] responseHeaders, JSONArray responseJson)
            {
                // A reply that arrives after the timeout is ignored and the screen is left as it
                // was.
                if(timedOut)
                    return;

                // Ends the shared wait, which is the details request's thread if this call was
                // made while that request was still loading.
                timeoutThread.interrupt();

                loading=false;
                responseReceived=true;

                // With another tag showing, the flags are still reset but the button is left as it
                // is.
                if(!TalvaTecDetails.currentTag.equals("small_ad_details"))
                    return;

                try
                {
                    // Reads the message field of the first object; a malformed reply is swallowed
                    // by the empty catch.
                    String responseText=responseJson.getJSONObject(0).getString("message");

                    // Success mirrors the "yes" status of the details reply: the subscribed label
                    // appears and the content description becomes "subscribe_off", so the next tap
                    // unsubscribes.
                    if(responseText.equals("success"))
                    {
                        alreadySubscribedView.setVisibility(View.VISIBLE);
                        subscribeButton.setText(getString(R.string.to_subscribe_off));
                        subscribeButton.setContentDescription("subscribe_off");
                        subscribeButton.setEnabled(true);
                    }
                    else if(responseText.equals("failed"))
                    {
                        // A "failed" answer shows an error and re-enables the button without
                        // changing the subscription state; only "success" and "failed" are
                        // handled.
                        Toast.makeText(requireActivity(),R.string.error, Toast.LENGTH_LONG).show();
                        subscribeButton.setEnabled(true);
                    }
                }
                catch (JSONException e) {}
            }

            // Failure ends the wait and re-enables the button; the flags are reset before the
            // detachment check so a detached fragment does not leave loading stuck at true.
            @Override
            public void onFailure(int responseStatusCode, Header[] responseHeaders, String responseString, Throwable throwable)
            {
                timeoutThread.interrupt();
                loading=false;
                responseReceived=true;
                if(getActivity()==null)
                {
                    return;
                }
                Toast.makeText(requireActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                subscribeButton.setEnabled(true);
            }

            // Routes JSON-object failures to the String variant above, turning the object into
            // text or null, so this failure path resets the same state.
            @Override
            public void onFailure(int responseStatusCode, Header[] responseHeaders, Throwable throwable, JSONObject errorResponse)
            {
                onFailure(responseStatusCode, responseHeaders, errorResponse == null ? null : errorResponse.toString(), throwable);
            }
        };

        // Without a connection the button stays enabled and the timeout dialog appears.
        if(connectionChecker.isConnected())
        {
            // Disabled until a reply or failure arrives, so repeated taps cannot send duplicate
            // requests.
            subscribeButton.setEnabled(false);
            // If another request is already loading, no new timeout thread is started and this
            // request shares the running one.
            startLoading();
            // The endpoint comes from preferences under the to_subscribe_ key.
            subscribeUrl=appPreferences.getString(getString(R.string.to_subscribe_), "");
            NetworkRequests.postData(120000,subscribeUrl,parameters,responseHandler);
        }
        else
            showTimeoutDialog();
    }

    /**
     * Mirror of subscribe using the to_subscribe_off_ endpoint; on success it hides the subscribed
     * label and restores "subscribe" as both label and content description.
     */
    public void unsubscribe(int authorId)
    {
        String unsubscribeUrl="";
        JsonHttpResponseHandler responseHandler;

        // Read from preferences at call time, like in subscribe.
        int userId=userPreferences.getInt("user_id",0);

        RequestParams parameters = new RequestParams();

        parameters.put("user_id",userId);
        parameters.put("author_id",authorId);

        // Same timeout handling as subscribe: timed-out replies are dropped, and replies or
        // failures end the shared wait.
        responseHandler=new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int responseStatusCode, Header[] responseHeaders, JSONArray responseJson)
            {
                // Replies after the timeout leave the screen unchanged.
                if(timedOut)
                    return;

                // Ends whichever wait is running, which may belong to another request started
                // earlier.
                timeoutThread.interrupt();
                loading=false;
                responseReceived=true;

                if(!TalvaTecDetails.currentTag.equals("small_ad_details"))
                    return;

                try
                {
                    // The message field of the first object decides the outcome; malformed replies
                    // are swallowed by the empty catch.
                    String responseText=responseJson.getJSONObject(0).getString("message");

                    // Success returns the button to subscribe mode, so the next tap calls
                    // subscribe.
                    if(responseText.equals("success"))
                    {
                        alreadySubscribedView.setVisibility(View.GONE);
                        subscribeButton.setText(getString(R.string.subscribe));
                        subscribeButton.setContentDescription("subscribe");
                        subscribeButton.setEnabled(true);
                    }
                    else if(responseText.equals("failed"))
                    {
                        // A "failed" answer keeps the current state and only re-enables the
                        // button.
                        Toast.makeText(requireActivity(),R.string.error, Toast.LENGTH_LONG).show();
                        subscribeButton.setEnabled(true);
                    }
                }
                catch (JSONException e){}
            }

            // Failure resets the flags first, then shows a toast only when the fragment is still
            // attached.
            @Override
            public void onFailure(int responseStatusCode, Header[] responseHeaders, String responseString, Throwable throwable)
            {
                timeoutThread.interrupt();
                loading=false;
                responseReceived=true;
                if(getActivity()==null)
                {
                    return;
                }
                Toast.makeText(requireActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                subscribeButton.setEnabled(true);
            }

            // Forwards JSON-object failures to the String variant, passing null when no error
            // object was received.
            @Override
            public void onFailure(int responseStatusCode, Header[] responseHeaders, Throwable throwable, JSONObject errorResponse)
            {
                onFailure(responseStatusCode, responseHeaders, errorResponse == null ? null : errorResponse.toString(), throwable);
            }
        };

        if(connectionChecker.isConnected())
        {
            // Disabled while the request is pending to block duplicate taps.
            subscribeButton.setEnabled(false);
            startLoading();
            // The endpoint comes from preferences under the to_subscribe_off_ key.
            unsubscribeUrl=appPreferences.getString(getString(R.string.to_subscribe_off_), "");
            NetworkRequests.postData(120000,unsubscribeUrl,parameters,responseHandler);
        }
        else
            showTimeoutDialog();
    }

    /**
     * Reads the preferences and applies the stored locale before inflating, so the layout's
     * strings resolve in that language, then looks up every view; it runs before onResume, which
     * uses all of these fields.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        // Both preference files are opened in private mode and shared with other screens of the
        // app through their names.
        appPreferences = requireActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences=requireActivity().getSharedPreferences("user_informations",Context.MODE_PRIVATE);

        // The same key is read again in onResume for the request's locale parameter.
        locale = appPreferences.getString("locale", "");

        // A fresh Configuration with only its locale set is applied to this fragment's resources.
        Configuration configuration = new Configuration();

        // Only "en" and "fr" are matched; any other code, including an unset one, keeps the
        // current configuration.
        switch (locale)
        {
            case "en":
                configuration.locale = Locale.ENGLISH;
                // Passing null metrics keeps the current display metrics while changing the locale
                // used for resource lookups.
                getResources().updateConfiguration(configuration, null);
                break;
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view= layoutInflater.inflate(R.layout.fragment_small_ad_details,container,false);

        loadingBar=view.findViewById(R.id.loading);
        imageLoadingLayout=view.findViewById(R.id.image_loading);
        loadingBackground=view.findViewById(R.id.loading_background);

        authorPhoto=view.findViewById(R.id.author_photo);
        authorName=view.findViewById(R.id.author_name);
        typeLabel=view.findViewById(R.id.type);
        descriptionView=view.findViewById(R.id.description);
        // image0 to image3 map to mainImage, secondImage, thirdImage and fourthImage, but the grid
        // is filled with an offset: secondImage shows image 0 of the ad.
        mainImage=view.findViewById(R.id.image0);
        secondImage=view.findViewById(R.id.image1);
        thirdImage=view.findViewById(R.id.image2);
        fourthImage=view.findViewById(R.id.image3);
        remainingImageCount=view.findViewById(R.id.remaining_image_nb);
        imageRow=view.findViewById(R.id.layout_image_2);
        plusFrame=view.findViewById(R.id.frame_image_plus);
        // imageNumber and imageNumberLabel are both bound to R.id.image_number.
        imageNumber=view.findViewById(R.id.image_number);
        imageNumberLabel=view.findViewById(R.id.image_number);
        callButton=view.findViewById(R.id.call);
        commentButton=view.findViewById(R.id.comment);
        signalizeButton=view.findViewById(R.id.signalize);
        // The layout id is spelled subcribe_layout and must stay that way to match the layout
        // resource.
        subscribeLayout=view.findViewById(R.id.subcribe_layout);
        alreadySubscribedView=view.findViewById(R.id.already_subscribe);
        subscribeButton=view.findViewById(R.id.subscribe);
        // Initial state for the subscription toggle; the details reply may switch it to
        // "subscribe_off".
        subscribeButton.setContentDescription("subscribe");

        menuButton=view.findViewById(R.id.menu_ad);

        // Same id as imageLoadingLayout, so both fields point at one view.
        imageLoadingAlias=view.findViewById(R.id.image_loading);

        return view;
    }
}
