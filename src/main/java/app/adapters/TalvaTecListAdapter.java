/*
 * Binds a list of ads to RecyclerView rows: author photo, name and country, an ad type label, a
 * description cut to four lines with a tap-to-expand suffix, up to three pictures with a "+n"
 * badge, and action buttons. Each picture is taken from internal storage, then a download
 * directory, then the server, whose base URLs come from the app preferences. Glide callbacks
 * compare the view's tag with the requested name so a recycled row does not show another ad's
 * picture. Subscribe taps go through SubscribeClickListener and its response handlers, which share
 * the adapter's context, preferences and timeout state. startTimeoutThread must run before each
 * request, and a handler must mark the response received within 120 seconds or a Handler shows a
 * timeout dialog.
 */
package app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import models.SmallAd;

import belvitra.localizer.R;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.fragments.fragments_small_ad.fragments_edit_small_ad.EditTalvaTecActivity;
import belvitra.localizer.utils.SquareImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields left package-private are read and written by SubscribeClickListener and the two response
 * handlers in the same package.
 */
public class TalvaTecListAdapter extends RecyclerView.Adapter<TalvaTecListAdapter.AdViewHolder> {

    public NetworkRequests requestSender;
    /**
     * Used for resources, preferences, dialogs, broadcasts and starting activities; the response
     * handlers reach it through the listener.
     */
    Context context;
    /**
     * appPrefs holds server URL prefixes keyed by string resource values; userPrefs holds
     * user_login and user_id of the current user.
     */
    SharedPreferences appPrefs, userPrefs;
    /**
     * The caller's list is kept by reference, so positions index straight into it and changes to
     * it need a RecyclerView notify call before rows are redrawn.
     */
    private List<SmallAd> ads;
    NetworkChecker networkChecker;
    /**
     * Used only for the author photo; the ad pictures are loaded with Glide directly.
     */
    private ImageUtils imageLoader;
    /**
     * 120000 ms, matching the timeout passed to postData. The watcher below splits it into 120000
     * / 20 = 6000 sleeps of 20 ms.
     */
    private int timeoutMillis = 120000;
    /**
     * Replaced by createTimeoutThread before each start, because a Java Thread can be started only
     * once. The response handlers interrupt whichever instance is current.
     */
    Thread timeoutThread;
    /**
     * Set only by the timeout handler and cleared by startTimeoutThread; a response handler that
     * finds it true ignores its reply.
     */
    boolean timedOut = false;
    /**
     * A Handler built without a Looper argument is tied to the looper of the thread that
     * constructs it, here the one creating the adapter. The watcher thread only posts to it, so
     * the dialog is created on that thread and not on the worker.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Marks the pending request as expired and frees the slot so the next tap can start a
            // new watcher.
            timedOut = true;
            waitingForResponse = false;
            showTimeoutDialog();
        }
    };
    /**
     * volatile because the watcher thread polls responseReceived while the response handlers write
     * it from their own callbacks. waitingForResponse keeps startTimeoutThread from launching a
     * second watcher while a request is pending.
     */
    volatile boolean waitingForResponse = false,
            responseReceived = false;

    // Constructor
    public TalvaTecListAdapter(Context context, List<SmallAd> ads) {
        this.context = context;
        this.ads = ads;
        // Creates a thread without starting it, so timeoutThread already holds a Thread when a
        // response handler calls interrupt on it.
        createTimeoutThread();
        requestSender = new NetworkRequests();
        // Both stores are private to the app; the bind code and SubscribeClickListener read URL
        // prefixes from the first and login details from the second.
        appPrefs = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = context.getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // Queried by SubscribeClickListener before each request.
        networkChecker = new NetworkChecker(this.context);
        imageLoader = new ImageUtils(context);
    }

    /**
     * Looks up every child view of a row once, when the row is created, so binding only sets
     * values. As an inner class each holder also keeps a reference to its adapter.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        public TextView country;
        public ImageView authorPhoto;
        public TextView authorName;
        public TextView type;
        public TextView description;
        public SquareImageView mainImage;
        public ImageView firstSmallImage;
        public ImageView secondSmallImage;
        public ImageView thirdSmallImage;
        public TextView remainingCount;
        public LinearLayout twoImagesLayout;
        public FrameLayout morePhotosFrame;
        public TextView imageCount;
        public TextView callButton;
        public TextView commentButton;
        public TextView signalizeButton;
        public LinearLayout subscribeLayout;
        public TextView alreadySubscribe;
        public TextView subscribeButton;
        public ImageButton menuButton;
        public LinearLayout loadingLayout;
        public ImageView videoFlag;

        public AdViewHolder(View view) {
            super(view);
            this.country = (TextView) view.findViewById(R.id.country);
            this.authorPhoto = (ImageView) view.findViewById(R.id.author_photo);
            this.authorName = (TextView) view.findViewById(R.id.author_name);
            this.type = (TextView) view.findViewById(R.id.type);
            this.description = (TextView) view.findViewById(R.id.description);
            this.mainImage = (SquareImageView) view.findViewById(R.id.image0);
            this.firstSmallImage = (ImageView) view.findViewById(R.id.image1);
            this.secondSmallImage = (ImageView) view.findViewById(R.id.image2);
            this.thirdSmallImage = (ImageView) view.findViewById(R.id.image3);
            this.remainingCount = (TextView) view.findViewById(R.id.remaining_image_nb);
            this.twoImagesLayout = (LinearLayout) view.findViewById(R.id.layout_image_2);
            this.morePhotosFrame = (FrameLayout) view.findViewById(R.id.frame_image_plus);
            this.imageCount = (TextView) view.findViewById(R.id.image_number);
            this.callButton = (TextView) view.findViewById(R.id.call);
            this.commentButton = (TextView) view.findViewById(R.id.comment);
            this.signalizeButton = (TextView) view.findViewById(R.id.signalize);
            this.subscribeLayout = (LinearLayout) view.findViewById(R.id.subcribe_layout);
            this.alreadySubscribe = (TextView) view.findViewById(R.id.already_subscribe);
            this.subscribeButton = (TextView) view.findViewById(R.id.subscribe);
            // Starting state read by SubscribeClickListener; onBindViewHolder overwrites it from
            // the ad's subscribed flag.
            this.subscribeButton.setContentDescription("subscribe");
            this.menuButton = (ImageButton) view.findViewById(R.id.menu_ad);
            this.loadingLayout = (LinearLayout) view.findViewById(R.id.image_loading);
            this.videoFlag = (ImageView) view.findViewById(R.id.video_signaler);
        }
    }

    // Set Text Clickable
    private static SpannableStringBuilder buildClickableText(String str, final TextView tv, int start, String stringToClick, boolean isCollapsed) {
        // Makes the first occurrence of stringToClick in str tappable; when stringToClick does not
        // occur, the text is returned with no span.
        String text = str.toString();

        //Set the action on the string which contains the string stringToClick
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        // indexOf returns the first match, so for text "abc more" and stringToClick "more" the
        // span covers indices 4 to 8, the last one excluded.
        if ((text.contains(stringToClick))) {
            ssb.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Setting the same layout params again requests a new layout, so the
                            // view can grow to fit the longer text.
                            tv.setLayoutParams(tv.getLayoutParams());
                            // The tag holds the full text saved by collapseText. Replacing the
                            // content drops the truncated text and its span, so the row stays
                            // expanded until it is bound again.
                            tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                            tv.invalidate();
                        }
                    },
                    text.indexOf(stringToClick),
                    text.indexOf(stringToClick) + stringToClick.length(),
                    0);
        }
        return ssb;
    }

    /**
     * Starts a watcher for one request unless one is already waiting. responseReceived is cleared
     * before start so the new thread does not see the true left by the last reply.
     * waitingForResponse is set right after, so a tap on another row before the reply reuses the
     * running watcher. timedOut is cleared so the coming reply is not dropped.
     */
    final void startTimeoutThread(){
        if(waitingForResponse == false){
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            waitingForResponse = true;
            timedOut = false;
        }
    }

    /**
     * Truncates a TextView to maxLines lines ending in "... " plus a tappable suffix that restores
     * the full text. Line counts exist only after layout, so the work is done in a one-shot global
     * layout listener, and this call returns before anything changes. Because of that the text
     * must already be set when collapseText is called.
     */
    public static void collapseText(TextView textViewInput, final int maxLines, final String suffix, final boolean viewMore) {
        final TextView textView = textViewInput;

        //Save the full text in the view's tag so that it can be restored when the user expands the text.
        textView.setTag(textView.getText());

        textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Removed before the setText calls below, which cause another layout and
                        // would otherwise run this listener again.
                        textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int lineEndIndex;
                        String text;
                        // Example with maxLines 4 and a 9-character suffix: if line index 3 ends
                        // at character 200, characters 0 to 190 are kept and "... " plus the
                        // suffix is appended, 191 + 4 + 9 = 204 characters in all.
                        if (textView.getLineCount() > maxLines) {
                            lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);
                            text = textView.getText().subSequence(0, lineEndIndex - suffix.length()) + "... " + suffix;
                        }
                        else{
                            // Text within the limit is kept whole; the end of the last line is the
                            // end of the laid-out text.
                            lineEndIndex = textView.getLayout().getLineEnd(textView.getLayout()
                                    .getLineCount() - 1);
                            text = textView.getText().subSequence(0, lineEndIndex).toString();
                        }
                        textView.setText(text);
                        // LinkMovementMethod is what lets the ClickableSpan receive taps.
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        // The span is built on the text just set, so it falls on the appended
                        // suffix, or on an earlier spot if the same words already occur there,
                        // because the first match is used.
                        textView.setText(buildClickableText(textView.getText().toString(), textView, lineEndIndex, suffix, viewMore), TextView.BufferType.SPANNABLE);

                    }
                });
    }


    /**
     * Builds, but does not start, a watcher that checks responseReceived every 20 ms for
     * timeoutMillis and posts to timeoutHandler if no response was marked. The loop always runs
     * its 6000 turns; once responseReceived is true it stops sleeping, so the remaining turns
     * finish at once.
     */
    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int sleepTime = 20;
                // With timeoutMillis 120000 and sleepTime 20 this is 6000.
                int max = timeoutMillis / sleepTime;
                for (int i = 0; i < max; i++) {
                    if (responseReceived == false) {
                        try {
                            // An interrupt from a response handler only ends the sleep in
                            // progress; the exception is swallowed and the loop carries on.
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Checked once more after the loop, so a response marked during the last sleep
                // still suppresses the timeout.
                if (responseReceived == false) {
                    // The message carries no data; it only makes handleMessage run on the
                    // Handler's thread.
                    Message timeoutMessage = new Message();
                    timeoutHandler.sendMessage(timeoutMessage);
                }
            }
        });
    }

    /**
     * Fills a new or recycled row for the ad at position. Views are reset first, then the author
     * area, description, pictures, viewer links, subscribe state and buttons are set. Every
     * listener attached here captures this ad and this holder, so a tap acts on the ad bound when
     * the listener was set.
     */
    @Override
    public void onBindViewHolder(AdViewHolder views, int position) {
        // Resets every picture slot to the single-image layout, since a recycled holder may still
        // show the slots of a different ad.
        views.mainImage.setVisibility(View.VISIBLE);
        views.firstSmallImage.setVisibility(View.GONE);
        views.secondSmallImage.setVisibility(View.GONE);
        views.thirdSmallImage.setVisibility(View.GONE);
        views.twoImagesLayout.setVisibility(View.GONE);
        views.morePhotosFrame.setVisibility(View.GONE);

        // Read by the listeners below, so it is final.
        final SmallAd ad = ads.get(position);
        // photos takes the video thumbnail name when that is not blank and the media field
        // otherwise. authorLocation is filled from getAuthorAvatar and shown in the author name
        // view.
        String authorPhotoProfil = ad.getAuthorPhoto(),
                authorLocation = ad.getAuthorAvatar(),
                type = ad.getType(),
                description = ad.getDescription(),
                photos = ad.getVideoThumbnail().trim().equals("") ? ad.getMedia() : ad.getVideoThumbnail(),
                phone = ad.getTelephone(),
                subscribed = ad.getSubscribed();
        // Names are separated by "/": "a/b/c" gives three names and "" gives one empty name, which
        // means no pictures. split drops trailing empty pieces, so "a/b/" also gives two names.
        String[] photosArray = photos.split("/");

        // Author menu
        if (!(ad.getAuthorId() == userPrefs.getInt("user_id", 0))) {
            if (!(userPrefs.getInt("user_id", 0) == 1)) {
                views.menuButton.setVisibility(View.GONE);
                views.subscribeLayout.setVisibility(View.VISIBLE);
            } else {
                views.subscribeLayout.setVisibility(View.GONE);
                views.menuButton.setVisibility(View.VISIBLE);
            }
        } else {
            views.subscribeLayout.setVisibility(View.GONE);
            views.menuButton.setVisibility(View.VISIBLE);
        }

        // Video picture
        if (ad.getMedia().contains(".")){
            // Media is a file name containing a dot (.)
            views.videoFlag.setVisibility(View.VISIBLE);
        } else {
            views.videoFlag.setVisibility(View.GONE);
        }

        // LOAD PROFIL PHOTO
        if (!authorPhotoProfil.trim().equals("")) {
            // getFileStreamPath resolves a name inside the app's internal files directory; ".jpg"
            // is appended to the stored name in each place tried.
            if (context.getFileStreamPath(ad.getAuthorPhoto() + ".jpg").exists()) {
                imageLoader.loadImage("file://" + context.getFileStreamPath(ad.getAuthorPhoto() + ".jpg").getPath(), views.authorPhoto);
            } else {
                // Second place: the download directory from AppConfig.
                if (new File(AppConfig.DOWNLOAD_DIR_PATH, ad.getAuthorPhoto() + ".jpg").exists()) {
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + ad.getAuthorPhoto() + ".jpg", views.authorPhoto);
                } else {
                    // Last resort: the profile image prefix from the app preferences plus the name
                    // plus ".jpg", loaded through ImageUtils.
                    imageLoader.loadImageWithFallback(appPrefs.getString(context.getString(R.string.get_image_profil_), "") + ad.getAuthorPhoto() + ".jpg", views.authorPhoto);
                }
            }
        } else {
            views.authorPhoto.setImageResource(R.drawable.profil_vieg);
        }
        views.country.setText(ad.getCountry());
        views.authorName.setText(authorLocation);
        // Maps the four known type codes to localized labels; any other value leaves the label's
        // current text unchanged.
        if (type.equals("sale_ad")) {
            views.type.setText(context.getString(R.string.prompt_sale));
        } else if (type.equals("purchase_ad")) {
            views.type.setText(context.getString(R.string.prompt_purchase));
        } else if (type.equals("exchange_ad")) {
            views.type.setText(context.getString(R.string.prompt_exchange));
        } else if (type.equals("service_provision_ad")) {
            views.type.setText(context.getString(R.string.prompt_service_provision));
        }
        // Set before collapseText so collapseText can store it in the tag as the full text.
        views.description.setText(description);
        // Truncate description if too long
        collapseText(views.description, 4, context.getString(R.string.view_more), true);

        // LOAD AD PHOTOS OR VIDEO THUMBNAIL
        if (!photosArray[0].trim().equals("")) {
            // With more than one name the large image is hidden and the small slots are used.
            if (photosArray.length > 1) {
                views.mainImage.setVisibility(View.GONE);
                views.firstSmallImage.setVisibility(View.VISIBLE);
                // Two names: the first and second slots side by side, no third slot and no badge.
                if (photosArray.length == 2) {
                    views.twoImagesLayout.setVisibility(View.VISIBLE);
                    // First place tried: a copy in internal storage, where the server loads below
                    // have their results saved.
                    if (context.getFileStreamPath(photosArray[0] + ".jpg").exists()) {
                        // The tag is set before the load starts so the callback can tell whether
                        // the view was rebound to another picture in the meantime.
                        views.firstSmallImage.setTag(photosArray[0] + ".jpg");
                        // loadingLayout is one spinner per row shared by all slots; whichever slot
                        // finishes first hides it.
                        views.loadingLayout.setVisibility(View.VISIBLE);
                        views.firstSmallImage.setVisibility(View.VISIBLE);
                        // asBitmap with a SimpleTarget hands the decoded Bitmap to the callback
                        // instead of to a view, which is why each callback sets the image itself
                        // after the tag check.
                        Glide
                                .with(context)
                                .asBitmap()
                                .load("file://" + context.getFileStreamPath(photosArray[0] + ".jpg").getPath())
                                .into(new SimpleTarget<Bitmap>() {
                                    // A failed local load only runs the default handling; no other
                                    // place is tried for a file that exists but does not load.
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        // If the holder was rebound while loading, its tag now
                                        // names another picture and this bitmap is discarded.
                                        if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                            views.firstSmallImage.setImageBitmap(resource);
                                            views.loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });

                    } else {
                        // Second place: a file in the download directory, loaded the same way.
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH, photosArray[0] + ".jpg").exists()) {
                            views.firstSmallImage.setTag(photosArray[0] + ".jpg");
                            views.firstSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);
                            Glide
                                    .with(context)
                                    .asBitmap()
                                    .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + photosArray[0] + ".jpg")
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable placeholder) {
                                            super.onLoadFailed(placeholder);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                                views.firstSmallImage.setImageBitmap(resource);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // Third place: the server. The tag and spinner are set before the
                            // network load, which can take much longer than a file load.
                            views.firstSmallImage.setTag(photosArray[0] + ".jpg");
                            views.firstSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);

                            // The URL is the small-ad image prefix from the app preferences plus
                            // the name plus ".jpg". The load below removes every ".jpg" again, so
                            // for a name "x" Glide requests the prefix followed by "x".
                            final String finalImgUrl = appPrefs.getString(context.getString(R.string.get_image_small_ad_), "") + photosArray[0] + ".jpg";

                            Glide.with(context)
                                    .asBitmap()
                                    .load(finalImgUrl.replace(".jpg", ""))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            // Saved under the same name plus ".jpg" that the
                                            // getFileStreamPath check looks for, before the tag
                                            // check, so the copy is kept even when this view has
                                            // moved on to another ad.
                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[0] + ".jpg");
                                            // Check if the ImageView should contain this image again
                                            if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                                views.firstSmallImage.setImageBitmap(bitmap);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            // Retry without the www. prefix
                                            Glide.with(context)
                                                    .asBitmap()
                                                    .load(finalImgUrl.replace("www.", "").replace(".jpg", ""))
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable placeholder) {
                                                            super.onLoadFailed(placeholder);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                            // A retried load is saved the same way, so later
                                                            // binds find it in internal storage.
                                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[0] + ".jpg");
                                                            // Check if the ImageView should contain this image again
                                                            if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                                                views.firstSmallImage.setImageBitmap(bitmap);
                                                                views.loadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }
                    // The second name goes through the same three places into secondSmallImage,
                    // with its own tag.
                    if (context.getFileStreamPath(photosArray[1] + ".jpg").exists()) {
                        // Each slot carries its own tag, so a late result for one slot cannot land
                        // in another.
                        views.secondSmallImage.setTag(photosArray[1] + ".jpg");
                        views.loadingLayout.setVisibility(View.VISIBLE);
                        views.secondSmallImage.setVisibility(View.VISIBLE);
                        Glide
                                .with(context)
                                .asBitmap()
                                .load("file://" + context.getFileStreamPath(photosArray[1] + ".jpg").getPath())
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        // Compared with the tag set for this slot; a mismatch
                                        // means the row now shows a different ad.
                                        if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                            views.secondSmallImage.setImageBitmap(resource);
                                            views.loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    } else {
                        // Download directory copy of the second picture.
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH, photosArray[1] + ".jpg").exists()) {
                            views.secondSmallImage.setTag(photosArray[1] + ".jpg");
                            views.secondSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);
                            Glide
                            .with(context)
                            .asBitmap()
                                    .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + photosArray[1] + ".jpg")
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable placeholder) {
                                            super.onLoadFailed(placeholder);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                                views.secondSmallImage.setImageBitmap(resource);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // Server load for the second picture, with the same URL rules as the
                            // first.
                            views.secondSmallImage.setTag(photosArray[1] + ".jpg");
                            views.secondSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);

                            // Built in this branch's own final local, so each slot's callbacks
                            // capture the URL of their own picture.
                            final String finalImgUrl = appPrefs.getString(context.getString(R.string.get_image_small_ad_), "") + photosArray[1] + ".jpg";

                            Glide.with(context)
                                    .asBitmap()
                                    .load(finalImgUrl.replace(".jpg", ""))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            // Cached under the second name, independent of the
                                            // first slot's result.
                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[1] + ".jpg");
                                            // Check if the ImageView should contain this image again
                                            if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                                views.secondSmallImage.setImageBitmap(bitmap);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            // Retry without the www. prefix
                                            Glide.with(context)
                                                    .asBitmap()
                                                    .load(finalImgUrl.replace("www.", "").replace(".jpg", ""))
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable placeholder) {
                                                            super.onLoadFailed(placeholder);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                            // The retry result is cached before the tag check,
                                                            // like the first attempt.
                                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[1] + ".jpg");
                                                            // Check if the ImageView should contain this image again
                                                            if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                                                views.secondSmallImage.setImageBitmap(bitmap);
                                                                views.loadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }
                } else if (photosArray.length == 3) {
                    // Three names: the two-image row plus the frame holding the third slot. The
                    // "+n" badge is hidden because no picture is left over.
                    views.twoImagesLayout.setVisibility(View.VISIBLE);
                    views.morePhotosFrame.setVisibility(View.VISIBLE);
                    // Must be hidden here, since a recycled row may still show the badge from an
                    // ad with more pictures.
                    views.remainingCount.setVisibility(View.GONE);

                    // First slot, tried in the same order as in the two-image case.
                    if (context.getFileStreamPath(photosArray[0] + ".jpg").exists()) {
                        views.firstSmallImage.setTag(photosArray[0] + ".jpg");
                        views.firstSmallImage.setVisibility(View.VISIBLE);
                        views.loadingLayout.setVisibility(View.VISIBLE);
                        Glide
                                .with(context)
                                .asBitmap()
                                .load("file://" + context.getFileStreamPath(photosArray[0] + ".jpg").getPath())
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                            views.firstSmallImage.setImageBitmap(resource);
                                            views.loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    } else {
                        // Download directory copy of the first picture.
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH, photosArray[0] + ".jpg").exists()) {
                            views.firstSmallImage.setTag(photosArray[0] + ".jpg");
                            views.firstSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);
                            Glide
                                    .with(context)
                                    .asBitmap()
                                    .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + photosArray[0] + ".jpg")
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable placeholder) {
                                            super.onLoadFailed(placeholder);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                                views.firstSmallImage.setImageBitmap(resource);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // Server load for the first picture.
                            views.firstSmallImage.setTag(photosArray[0] + ".jpg");
                            views.firstSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);

                            // Same prefix and ".jpg" rule as in the two-image case.
                            final String finalImgUrl = appPrefs.getString(context.getString(R.string.get_image_small_ad_), "") + photosArray[0] + ".jpg";

                            Glide.with(context)
                                    .asBitmap()
                                    .load(finalImgUrl.replace(".jpg", ""))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            // Cached before the tag check, so the next bind takes
                                            // the picture from internal storage.
                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[0] + ".jpg");
                                            // Check if the ImageView should contain this image again
                                            if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                                views.firstSmallImage.setImageBitmap(bitmap);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            // Retry without the www. prefix
                                            Glide.with(context)
                                                    .asBitmap()
                                                    .load(finalImgUrl.replace("www.", "").replace(".jpg", ""))
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable placeholder) {
                                                            super.onLoadFailed(placeholder);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[0] + ".jpg");
                                                            // Check if the ImageView should contain this image again
                                                            if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                                                views.firstSmallImage.setImageBitmap(bitmap);
                                                                views.loadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }
                    // Second slot in the three-image layout.
                    if (context.getFileStreamPath(photosArray[1] + ".jpg").exists()) {
                        views.secondSmallImage.setTag(photosArray[1] + ".jpg");
                        views.secondSmallImage.setVisibility(View.VISIBLE);
                        views.loadingLayout.setVisibility(View.VISIBLE);
                        Glide
                                .with(context)
                                .asBitmap()
                                .load("file://" + context.getFileStreamPath(photosArray[1] + ".jpg").getPath())
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                            views.secondSmallImage.setImageBitmap(resource);
                                            views.loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    } else {
                        // Download directory copy of the second picture.
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH, photosArray[1] + ".jpg").exists()) {
                            views.secondSmallImage.setTag(photosArray[1] + ".jpg");
                            views.secondSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);
                            Glide
                                    .with(context)
                                    .asBitmap()
                                    .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + photosArray[1] + ".jpg")
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable placeholder) {
                                            super.onLoadFailed(placeholder);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                                views.secondSmallImage.setImageBitmap(resource);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // Server load for the second picture.
                            views.secondSmallImage.setTag(photosArray[1] + ".jpg");
                            views.secondSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);

                            // URL for the second name, kept in its own final local for the
                            // callbacks below.
                            final String finalImgUrl = appPrefs.getString(context.getString(R.string.get_image_small_ad_), "") + photosArray[1] + ".jpg";

                            Glide.with(context)
                                    .asBitmap()
                                    .load(finalImgUrl.replace(".jpg", ""))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[1] + ".jpg");
                                            // Check if the ImageView should contain this image again
                                            if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                                views.secondSmallImage.setImageBitmap(bitmap);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            // Retry without the www. prefix
                                            Glide.with(context)
                                                    .asBitmap()
                                                    .load(finalImgUrl.replace("www.", "").replace(".jpg", ""))
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable placeholder) {
                                                            super.onLoadFailed(placeholder);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[1] + ".jpg");
                                                            // Check if the ImageView should contain this image again
                                                            if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                                                views.secondSmallImage.setImageBitmap(bitmap);
                                                                views.loadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }

                    // The third name fills thirdSmallImage, which is made visible only in this
                    // branch and the next.
                    if (context.getFileStreamPath(photosArray[2] + ".jpg").exists()) {
                        // Tagged like the other slots so a recycled row drops late results.
                        views.thirdSmallImage.setTag(photosArray[2] + ".jpg");
                        views.thirdSmallImage.setVisibility(View.VISIBLE);
                        views.loadingLayout.setVisibility(View.VISIBLE);
                        Glide
                                .with(context)
                                .asBitmap()
                                .load("file://" + context.getFileStreamPath(photosArray[2] + ".jpg").getPath())
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        if (views.thirdSmallImage.getTag().equals(photosArray[2] + ".jpg")) {
                                            views.thirdSmallImage.setImageBitmap(resource);
                                            views.loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    } else {
                        // Download directory copy of the third picture.
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH, photosArray[2] + ".jpg").exists()) {
                            views.thirdSmallImage.setTag(photosArray[2] + ".jpg");
                            views.thirdSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);
                            Glide
                                    .with(context)
                                    .asBitmap()
                                    .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + photosArray[2] + ".jpg")
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable placeholder) {
                                            super.onLoadFailed(placeholder);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            if (views.thirdSmallImage.getTag().equals(photosArray[2] + ".jpg")) {
                                                views.thirdSmallImage.setImageBitmap(resource);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // Server load for the third picture.
                            views.thirdSmallImage.setTag(photosArray[2] + ".jpg");
                            views.thirdSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);

                            // URL for the third name, captured by this slot's callbacks only.
                            final String finalImgUrl = appPrefs.getString(context.getString(R.string.get_image_small_ad_), "") + photosArray[2] + ".jpg";

                            Glide.with(context)
                                    .asBitmap()
                                    .load(finalImgUrl.replace(".jpg", ""))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            // Cached under the third name before the tag check.
                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[2] + ".jpg");
                                            // Check if the ImageView should contain this image again
                                            if (views.thirdSmallImage.getTag().equals(photosArray[2] + ".jpg")) {
                                                views.thirdSmallImage.setImageBitmap(bitmap);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            // Retry without the www. prefix
                                            Glide.with(context)
                                                    .asBitmap()
                                                    .load(finalImgUrl.replace("www.", "").replace(".jpg", ""))
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable placeholder) {
                                                            super.onLoadFailed(placeholder);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[2] + ".jpg");
                                                            // Check if the ImageView should contain this image again
                                                            if (views.thirdSmallImage.getTag().equals(photosArray[2] + ".jpg")) {
                                                                views.thirdSmallImage.setImageBitmap(bitmap);
                                                                views.loadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }
                } else if (photosArray.length > 3) {
                    // More than three names: the first three are shown and the badge counts the
                    // rest.
                    views.remainingCount.setVisibility(View.VISIBLE);
                    // Example: "a/b/c/d/e" splits into 5 names, so the badge reads "+2".
                    views.remainingCount.setText("+" + (photosArray.length - 3));
                    views.twoImagesLayout.setVisibility(View.VISIBLE);
                    views.morePhotosFrame.setVisibility(View.VISIBLE);

                    // Slots fill exactly as in the three-name branch; names after index 2 are not
                    // loaded here but still go into the viewer links below.
                    if (context.getFileStreamPath(photosArray[0] + ".jpg").exists()) {
                        views.firstSmallImage.setTag(photosArray[0] + ".jpg");
                        views.firstSmallImage.setVisibility(View.VISIBLE);
                        views.loadingLayout.setVisibility(View.VISIBLE);
                        Glide
                                .with(context)
                                .asBitmap()
                                .load("file://" + context.getFileStreamPath(photosArray[0] + ".jpg").getPath())
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                            views.firstSmallImage.setImageBitmap(resource);
                                            views.loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    } else {
                        // Download directory copy of the first picture.
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH, photosArray[0] + ".jpg").exists()) {
                            views.firstSmallImage.setTag(photosArray[0] + ".jpg");
                            views.firstSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);
                            Glide
                                    .with(context)
                                    .asBitmap()
                                    .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + photosArray[0] + ".jpg")
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable placeholder) {
                                            super.onLoadFailed(placeholder);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                                views.firstSmallImage.setImageBitmap(resource);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // Server load for the first picture.
                            views.firstSmallImage.setTag(photosArray[0] + ".jpg");
                            views.firstSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);

                            final String finalImgUrl = appPrefs.getString(context.getString(R.string.get_image_small_ad_), "") + photosArray[0] + ".jpg";

                            Glide.with(context)
                                    .asBitmap()
                                    .load(finalImgUrl.replace(".jpg", ""))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[0] + ".jpg");
                                            // Check if the ImageView should contain this image again
                                            if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                                views.firstSmallImage.setImageBitmap(bitmap);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            // Retry without the www. prefix
                                            Glide.with(context)
                                                    .asBitmap()
                                                    .load(finalImgUrl.replace("www.", "").replace(".jpg", ""))
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable placeholder) {
                                                            super.onLoadFailed(placeholder);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[0] + ".jpg");
                                                            // Check if the ImageView should contain this image again
                                                            if (views.firstSmallImage.getTag().equals(photosArray[0] + ".jpg")) {
                                                                views.firstSmallImage.setImageBitmap(bitmap);
                                                                views.loadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }
                    // Second slot, same three places.
                    if (context.getFileStreamPath(photosArray[1] + ".jpg").exists()) {
                        views.secondSmallImage.setTag(photosArray[1] + ".jpg");
                        views.secondSmallImage.setVisibility(View.VISIBLE);
                        views.loadingLayout.setVisibility(View.VISIBLE);
                        Glide
                                .with(context)
                                .asBitmap()
                                .load("file://" + context.getFileStreamPath(photosArray[1] + ".jpg").getPath())
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                            views.secondSmallImage.setImageBitmap(resource);
                                            views.loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    } else {
                        // Download directory copy of the second picture.
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH, photosArray[1] + ".jpg").exists()) {
                            views.secondSmallImage.setTag(photosArray[1] + ".jpg");
                            views.secondSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);
                            Glide
                                    .with(context)
                                    .asBitmap()
                                    .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + photosArray[1] + ".jpg")
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable placeholder) {
                                            super.onLoadFailed(placeholder);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                                views.secondSmallImage.setImageBitmap(resource);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // Server load for the second picture.
                            views.secondSmallImage.setTag(photosArray[1] + ".jpg");
                            views.secondSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);

                            final String finalImgUrl = appPrefs.getString(context.getString(R.string.get_image_small_ad_), "") + photosArray[1] + ".jpg";

                            Glide.with(context)
                                    .asBitmap()
                                    .load(finalImgUrl.replace(".jpg", ""))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[1] + ".jpg");
                                            // Check if the ImageView should contain this image again
                                            if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                                views.secondSmallImage.setImageBitmap(bitmap);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            // Retry without the www. prefix
                                            Glide.with(context)
                                                    .asBitmap()
                                                    .load(finalImgUrl.replace("www.", "").replace(".jpg", ""))
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable placeholder) {
                                                            super.onLoadFailed(placeholder);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[1] + ".jpg");
                                                            // Check if the ImageView should contain this image again
                                                            if (views.secondSmallImage.getTag().equals(photosArray[1] + ".jpg")) {
                                                                views.secondSmallImage.setImageBitmap(bitmap);
                                                                views.loadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }

                    // Third slot; the badge already counts the names beyond it.
                    if (context.getFileStreamPath(photosArray[2] + ".jpg").exists()) {
                        views.thirdSmallImage.setTag(photosArray[2] + ".jpg");
                        views.thirdSmallImage.setVisibility(View.VISIBLE);
                        views.loadingLayout.setVisibility(View.VISIBLE);
                        Glide
                                .with(context)
                                .asBitmap()
                                .load("file://" + context.getFileStreamPath(photosArray[2] + ".jpg").getPath())
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        if (views.thirdSmallImage.getTag().equals(photosArray[2] + ".jpg")) {
                                            views.thirdSmallImage.setImageBitmap(resource);
                                            views.loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    } else {
                        // Download directory copy of the third picture.
                        if (new File(AppConfig.DOWNLOAD_DIR_PATH, photosArray[2] + ".jpg").exists()) {
                            views.thirdSmallImage.setTag(photosArray[2] + ".jpg");
                            views.thirdSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);
                            Glide
                                    .with(context)
                                    .asBitmap()
                                    .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + photosArray[2] + ".jpg")
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Drawable placeholder) {
                                            super.onLoadFailed(placeholder);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            if (views.thirdSmallImage.getTag().equals(photosArray[2] + ".jpg")) {
                                                views.thirdSmallImage.setImageBitmap(resource);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // Server load for the third picture.
                            views.thirdSmallImage.setTag(photosArray[2] + ".jpg");
                            views.thirdSmallImage.setVisibility(View.VISIBLE);
                            views.loadingLayout.setVisibility(View.VISIBLE);

                            // URL for the third name, built the same way as for the other slots.
                            final String finalImgUrl = appPrefs.getString(context.getString(R.string.get_image_small_ad_), "") + photosArray[2] + ".jpg";

                            Glide.with(context)
                                    .asBitmap()
                                    .load(finalImgUrl.replace(".jpg", ""))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[2] + ".jpg");
                                            // Check if the ImageView should contain this image again
                                            if (views.thirdSmallImage.getTag().equals(photosArray[2] + ".jpg")) {
                                                views.thirdSmallImage.setImageBitmap(bitmap);
                                                views.loadingLayout.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            // Retry without the www. prefix
                                            Glide.with(context)
                                                    .asBitmap()
                                                    .load(finalImgUrl.replace("www.", "").replace(".jpg", ""))
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onLoadFailed(Drawable placeholder) {
                                                            super.onLoadFailed(placeholder);
                                                        }

                                                        @Override
                                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                            ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[2] + ".jpg");
                                                            // Check if the ImageView should contain this image again
                                                            if (views.thirdSmallImage.getTag().equals(photosArray[2] + ".jpg")) {
                                                                views.thirdSmallImage.setImageBitmap(bitmap);
                                                                views.loadingLayout.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }
                }
            } else {
                // One name: only the large square image is used and the small slots stay hidden.
                views.imageCount.setVisibility(View.GONE);
                views.mainImage.setVisibility(View.VISIBLE);
                views.firstSmallImage.setVisibility(View.GONE);
                views.twoImagesLayout.setVisibility(View.GONE);
                // Internal storage is tried first, as for the small slots.
                if (context.getFileStreamPath(photosArray[0] + ".jpg").exists()) {
                    // The tag goes on mainImage here, since that is the view the callbacks will
                    // fill.
                    views.mainImage.setTag(photosArray[0] + ".jpg");
                    views.mainImage.setVisibility(View.VISIBLE);
                    views.loadingLayout.setVisibility(View.VISIBLE);
                    Glide
                            .with(context)
                            .asBitmap()
                            .load("file://" + context.getFileStreamPath(photosArray[0] + ".jpg").getPath())
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Drawable placeholder) {
                                    super.onLoadFailed(placeholder);
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    if (views.mainImage.getTag().equals(photosArray[0] + ".jpg")) {
                                        views.mainImage.setImageBitmap(resource);
                                        views.loadingLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                } else {
                    // Download directory copy of the single picture.
                    if (new File(AppConfig.DOWNLOAD_DIR_PATH, photosArray[0] + ".jpg").exists()) {
                        views.mainImage.setTag(photosArray[0] + ".jpg");
                        views.mainImage.setVisibility(View.VISIBLE);
                        views.loadingLayout.setVisibility(View.VISIBLE);
                        Glide
                                .with(context)
                                .asBitmap()
                                .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + photosArray[0] + ".jpg")
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        if (views.mainImage.getTag().equals(photosArray[0] + ".jpg")) {
                                            views.mainImage.setImageBitmap(resource);
                                            views.loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    } else {
                        // Server load for the single picture.
                        views.mainImage.setTag(photosArray[0] + ".jpg");
                        views.mainImage.setVisibility(View.VISIBLE);
                        views.loadingLayout.setVisibility(View.VISIBLE);

                        // Prefix plus name plus ".jpg"; the load below requests it without ".jpg".
                        final String finalImgUrl = appPrefs.getString(context.getString(R.string.get_image_small_ad_), "") + photosArray[0] + ".jpg";

                        Glide.with(context)
                                .asBitmap()
                                .load(finalImgUrl.replace(".jpg", ""))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                        // Cached before the tag check so the next bind reads it
                                        // from internal storage.
                                        ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[0] + ".jpg");
                                        // Check if the ImageView should contain this image again
                                        if (views.mainImage.getTag().equals(photosArray[0] + ".jpg")) {
                                            views.mainImage.setImageBitmap(bitmap);
                                            views.loadingLayout.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        // Retry without the www. prefix
                                        Glide.with(context)
                                                .asBitmap()
                                                .load(finalImgUrl.replace("www.", "").replace(".jpg", ""))
                                                .into(new SimpleTarget<Bitmap>() {
                                                    @Override
                                                    public void onLoadFailed(Drawable placeholder) {
                                                        super.onLoadFailed(placeholder);
                                                    }

                                                    @Override
                                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                        // The retried result is cached the same way.
                                                        ImageUtils.saveBitmapToInternal(context, bitmap, photosArray[0] + ".jpg");
                                                        // Check if the ImageView should contain this image again
                                                        if (views.mainImage.getTag().equals(photosArray[0] + ".jpg")) {
                                                            views.mainImage.setImageBitmap(bitmap);
                                                            views.loadingLayout.setVisibility(View.GONE);
                                                        }
                                                    }
                                                });
                                    }
                                });
                    }
                }
            }
        } else {
            // No picture names: the image area and the spinner are hidden, since a recycled row
            // may still have them visible.
            views.mainImage.setVisibility(View.GONE);
            views.imageCount.setVisibility(View.GONE);
            views.loadingLayout.setVisibility(View.GONE);
        }
        // Links handed to MediaViewer, in the same order as photosArray so a slot index points at
        // its own picture.
        final ArrayList<String> links = new ArrayList<String>();
        // A dotted media name gives a single video URL built from the video prefix and the raw
        // media name, with no ".jpg" added.
        if (ad.getMedia().contains(".")){
            // Media is a file name containing a dot (.)
            links.add(appPrefs.getString(context.getString(R.string.get_video_small_ad_), "") + ad.getMedia());
        } else {
            // One image URL per name, so "a/b/c/d/e" gives five links even though only three slots
            // are shown.
            for (int i = 0; i < photosArray.length; i++) {
                links.add(appPrefs.getString(context.getString(R.string.get_image_small_ad_), "") + photosArray[i] + ".jpg");
            }
        }
        // Each picture opens MediaViewer at its own index: the main image and the first small
        // image at 0, the second at 1, the third at 2.
        views.mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(context, MediaViewer.class);
                // These extras are sent empty or 0; author marks the viewer's caller as
                // small_ad_content.
                newIntent.putExtra("type_of_element", "");
                newIntent.putExtra("name_of_element", "");
                newIntent.putExtra("media_type", "");
                newIntent.putExtra("id_of_element", 0);
                newIntent.putExtra("category_of_element", "");
                newIntent.putStringArrayListExtra("links", links);
                // The large image always opens the first link.
                newIntent.putExtra("current_position", 0);
                newIntent.putExtra("author", "small_ad_content");
                newIntent.putExtra("ad_description", "");
                context.startActivity(newIntent);
            }
        });
        // The first small slot shows photosArray[0], the same picture the main image shows in the
        // one-picture layout, hence position 0.
        views.firstSmallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(context, MediaViewer.class);
                newIntent.putExtra("type_of_element", "");
                newIntent.putExtra("name_of_element", "");
                newIntent.putExtra("media_type", "");
                newIntent.putExtra("id_of_element", 0);
                newIntent.putExtra("category_of_element", "");
                newIntent.putStringArrayListExtra("links", links);
                newIntent.putExtra("current_position", 0);
                newIntent.putExtra("author", "small_ad_content");
                newIntent.putExtra("ad_description", "");
                context.startActivity(newIntent);
            }
        });
        // The second slot maps to the second link.
        views.secondSmallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(context, MediaViewer.class);
                newIntent.putExtra("type_of_element", "");
                newIntent.putExtra("name_of_element", "");
                newIntent.putExtra("media_type", "");
                newIntent.putExtra("id_of_element", 0);
                newIntent.putExtra("category_of_element", "");
                newIntent.putStringArrayListExtra("links", links);
                newIntent.putExtra("current_position", 1);
                newIntent.putExtra("author", "small_ad_content");
                newIntent.putExtra("ad_description", "");
                context.startActivity(newIntent);
            }
        });
        // The third slot maps to the third link; with more than three links the viewer receives
        // the rest too.
        views.thirdSmallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(context, MediaViewer.class);
                newIntent.putExtra("type_of_element", "");
                newIntent.putExtra("name_of_element", "");
                newIntent.putExtra("media_type", "");
                newIntent.putExtra("id_of_element", 0);
                newIntent.putExtra("category_of_element", "");
                newIntent.putStringArrayListExtra("links", links);
                newIntent.putExtra("current_position", 2);
                newIntent.putExtra("author", "small_ad_content");
                newIntent.putExtra("ad_description", "");
                context.startActivity(newIntent);
            }
        });
        // Set from the ad on each bind, because a recycled holder may carry the previous ad's
        // state. The content description is what SubscribeClickListener reads to choose the
        // request.
        if (subscribed.equals("yes")) {
            views.alreadySubscribe.setVisibility(View.VISIBLE);
            views.subscribeButton.setText(context.getString(R.string.to_subscribe_off));
            views.subscribeButton.setContentDescription("subscribe_off");
        } else {
            // Not subscribed: the label is hidden and the next tap subscribes.
            views.alreadySubscribe.setVisibility(View.GONE);
            views.subscribeButton.setText(context.getString(R.string.subscribe));
            views.subscribeButton.setContentDescription("subscribe");
        }
        // A fresh listener each bind ties taps to this ad and this holder.
        views.subscribeButton.setOnClickListener(new SubscribeClickListener(this, views, ad));

        // The menu is visible only for the ad's author or user id 1, as chosen above.
        views.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //creating a popup menu
                PopupMenu popup = new PopupMenu(context, v);
                //inflating menu from xml resource
                popup.getMenuInflater().inflate(R.menu.ad_menu, popup.getMenu());
                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning true marks the item handled; unknown items return false so the
                        // menu can pass them on.
                        switch (item.getItemId()) {
                            case R.id.delete_ad:
                                //Trigger Ad deletion
                                Intent intent = new Intent();
                                // Nothing is deleted here; the broadcast carries only the ad id
                                // for its receiver to act on.
                                intent.setAction("ad_deleted");
                                intent.putExtra("id", ad.getId());
                                context.sendBroadcast(intent);
                                return true;
                            // Opens EditTalvaTecActivity with the id and the ad's current type,
                            // phone and description.
                            case R.id.edit_ad:
                                // Edit Ad
                                Intent intentToEditAd = new Intent(context, EditTalvaTecActivity.class);
                                intentToEditAd.putExtra("id", ad.getId());
                                intentToEditAd.putExtra("type", ad.getType());
                                intentToEditAd.putExtra("telephone", ad.getTelephone());
                                intentToEditAd.putExtra("description", ad.getDescription());
                                context.startActivity(intentToEditAd);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                //displaying the popup
                popup.show();
            }
        });
        // Copied into a final local so the anonymous listener can capture it.
        final String phoneNumber = phone;
        views.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                context.startActivity(intent);
            }
        });
        views.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;
                // With no login the broadcast asks for one instead of opening comments; both
                // actions carry the same extras.
                if (userPrefs.getString("user_login", "").equals("")) {
                    intent = new Intent();
                    intent.setAction("small_ad_request_login_to_comment");
                } else {
                    intent = new Intent();
                    intent.setAction("comment_ad");
                }
                intent.putExtra("author_id", ad.getAuthorId());
                intent.putExtra("id", ad.getId());
                intent.putExtra("description", ad.getDescription());
                // The author id is sent twice, as author_id and as contact_id.
                intent.putExtra("contact_id", ad.getAuthorId());
                intent.putExtra("contact_photo", ad.getAuthorPhoto());
                intent.putExtra("contact_avatar", ad.getAuthorAvatar());
                context.sendBroadcast(intent);
            }
        });
        views.signalizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Same login test as for comments.
                if (userPrefs.getString("user_login", "").equals("")) {
                    intent = new Intent();
                    intent.setAction("small_ad_request_login_to_signalize");
                } else {
                    intent = new Intent();
                    intent.setAction("signalize_ad");
                }
                // Only the ad id is sent for a report.
                intent.putExtra("id", ad.getId());
                context.sendBroadcast(intent);
            }
        });
    }

    @Override
    public AdViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the parent for its layout params but not attached; RecyclerView attaches
        // the view itself.
        View listItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_view_small_ad_item, viewGroup, false);
        AdViewHolder viewHolder = new AdViewHolder(listItem);
        return viewHolder;
    }

    /**
     * Builds a new dialog on each call. It runs from the timeout handler and from
     * SubscribeClickListener when there is no network.
     */
    public void showTimeoutDialog() {
        View message = LayoutInflater.from(context).inflate(R.layout.timeout_dialog, null);
        TextView valider = (TextView) message.findViewById(R.id.positive_button);
        final Dialog timeoutDialog = new Dialog(context, R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(message);
        // Back key and outside taps do not close it; only the positive button does.
        timeoutDialog.setCancelable(false);
        // Setting the layout after setContentView makes the sheet span the full width.
        timeoutDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeoutDialog.show();
        valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeoutDialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count follows the list passed to the constructor.
        return ads.size();
    }
}
