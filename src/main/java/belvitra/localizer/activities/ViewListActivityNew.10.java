package belvitra.localizer.activities;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import belvitra.localizer.R;

import listeners.ConnectionListener;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import app.util.AppConfig;
import app.util.ImageUtils;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;

public class ViewListActivityNew extends androidx.appcompat.app.AppCompatActivity  implements GoogleApiClient.DialogListener, ConnectionListener, GoogleApiClient.DialogDismissListener {

    private Spinner primarySpinner;
    private Spinner secondarySpinner;
    private ImageButton actionButton;
    TextView primaryText;
    TextView secondaryText;
    int counter = 0;
    boolean isActive = false;
    private boolean isPending = false;
    public ExoPlayer player;

    private class AdPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        private Context context;
        private LayoutInflater inflater;

        int selectedPage = 0;
        private String elementType;
        private String elementName;
        private String localeCode = "";
        private String[] mediaNames = null;
        private String[] mediaLabels = null;
        private String[] linkParts = null;
        private String advertText = "";
        private SharedPreferences appPrefs;
        private SharedPreferences userPrefs;

        public AdPagerAdapter(Context context, String elementType, String elementName, String media_names, String media_labels, String linkss) {
            this.context = context;
            this.elementType = elementType;
            this.elementName = elementName;
            // Each "/"-separated entry is one page. An entry containing "." is a video file name;
            // any other entry is an image base name that gets ".jpg" appended. For example,
            // "a1/clip.mp4" gives an image page "a1.jpg" and a video page.
            this.mediaNames = media_names.split("/");
            this.mediaLabels = media_labels.split("/");
            // The full unsplit string is still kept in advertText and passed to the media viewer.
            this.linkParts = linkss.split("#-/-#");
            this.advertText = linkss;
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            appPrefs = context.getSharedPreferences("app_informations", MODE_PRIVATE);
            userPrefs = context.getSharedPreferences("user_informations", MODE_PRIVATE);

            localeCode = appPrefs.getString("locale", "");
            Configuration config = new Configuration();
            switch (localeCode) {
                case "fr":
                    config.locale = Locale.FRENCH;
                    break;
                case "en":
                    config.locale = Locale.ENGLISH;
                    break;
                default:
                    // Unknown locale: leave the resources' configuration untouched
                    return;
            }
            context.getResources().updateConfiguration(config,null);
        }

        @Override
        public int getCount() {
            // An empty media_names string still splits into one empty entry, so there is one page.
            return mediaNames.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The item view is cast to FrameLayout here and in destroyItem, so the root of the
            // item layout must be a FrameLayout.
            return view == ((FrameLayout) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(player != null) {
                player.stop();
            }
            container.removeView((FrameLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Only one player is held at a time. Building or removing any page stops it, including
            // neighbour pages the pager builds off screen.
            if(player != null) {
                player.stop();
            }
            View itemView = inflater.inflate(R.layout.spot_dialog_pager_item, container, false);
            if(!mediaNames[position].contains(".")) {
                FrameLayout img_pic = (FrameLayout) itemView.findViewById(R.id.image_layout);
                final ImageView img_spot = (ImageView) itemView.findViewById(R.id.image);
                final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.image_loading);
                img_pic.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                RequestBuilder<Bitmap> req;
                SimpleTarget customTarget;
                // Images are looked up in app-internal files first, then in the download
                // directory, and only then requested from the network.
                if(!context.getFileStreamPath(mediaNames[position] + ".jpg").exists()) {
                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH, mediaNames[position]+".jpg").exists()) {
                        // The tag records which file this view expects. Callbacks that arrive late
                        // set the bitmap only while the tag still matches.
                        img_spot.setTag(mediaNames[position]+".jpg");
                        // For name "a1", the key is the image base address from prefs plus
                        // "a1.jpg". The request on the next line drops every ".jpg", so it asks
                        // for base plus "a1".
                        final String key = context.getSharedPreferences("app_informations", MODE_PRIVATE) == null ? null : appPrefs.getString(context.getString(R.string.get_image_advertising_),"")+mediaNames[position]+".jpg";

                        req = Glide.with(context).asBitmap().load(key.replace(".jpg",""));
                        customTarget = new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable drawable) {
                                // Retry the download without the "www." prefix
                                Glide.with(context).asBitmap().load(key.replace("www.","").replace(".jpg","")).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        // Saving the image to internal storage under "a1.jpg"
                                        // means the first lookup above finds it next time, and the
                                        // network is skipped.
                                        ImageUtils.saveBitmapToInternal(context, resource, mediaNames[position] + ".jpg");
                                        if(img_spot.getTag().equals(mediaNames[position] + ".jpg")) {
                                            img_spot.setImageBitmap(resource);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(Drawable drawable) {
                                        super.onLoadFailed(drawable);
                                    }
                                });
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                ImageUtils.saveBitmapToInternal(context, resource, mediaNames[position] + ".jpg");
                                if(img_spot.getTag().equals(mediaNames[position] + ".jpg")) {
                                    img_spot.setImageBitmap(resource);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        };
                    } else {
                        img_spot.setTag(mediaNames[position] + ".jpg");
                        // The directory and file name are joined as plain strings. This relies on
                        // DOWNLOAD_DIR_PATH ending with a separator.
                        req = Glide.with(context).asBitmap().load("file://" + AppConfig.DOWNLOAD_DIR_PATH + mediaNames[position] + ".jpg");
                        customTarget = new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (img_spot.getTag().equals(mediaNames[position] + ".jpg")) {
                                    img_spot.setImageBitmap(resource);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadFailed(Drawable drawable) {
                                super.onLoadFailed(drawable);
                            }
                        };
                    }
                } else {
                    img_spot.setTag(mediaNames[position] + ".jpg");
                    req = Glide.with(context).asBitmap().load("file://" + context.getFileStreamPath(mediaNames[position] + ".jpg").getPath());
                    customTarget = new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if(img_spot.getTag().equals(mediaNames[position] + ".jpg")) {
                                img_spot.setImageBitmap(resource);
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            super.onLoadFailed(drawable);
                        }
                    };
                }
                req.into(customTarget);
                img_spot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list covers every page and uses the same image/video rule as the
                        // adapter, so current_position indexes the tapped page.
                        ArrayList<String> paths = new ArrayList<>();
                        for(int l = 0; l < mediaNames.length; l++) {
                            if(mediaNames[l].contains(".")) {
                                paths.add(appPrefs.getString(context.getString(R.string.get_video_advertising_),"") + mediaNames[l]);
                            } else {
                                paths.add(appPrefs.getString(context.getString(R.string.get_image_advertising_),"") + mediaNames[l] + ".jpg");
                            }
                        }
                        Intent intent = new Intent(context, MediaViewer.class);
                        intent.putExtra("type_of_element", elementType);
                        intent.putExtra("name_of_element", elementName);
                        intent.putExtra("media_type", "");
                        intent.putExtra("id_of_element", 0);
                        intent.putExtra("category_of_element", "");
                        intent.putStringArrayListExtra("links", paths);
                        intent.putExtra("current_position", position);
                        intent.putExtra("author", "advertisment_spot");
                        intent.putExtra("advert_text", advertText);
                        context.startActivity(intent);
                    }
                });
            } else {
                com.google.android.exoplayer2.ui.StyledPlayerView videoView = (com.google.android.exoplayer2.ui.StyledPlayerView) itemView.findViewById(R.id.video);
                videoView.setVisibility(View.VISIBLE);
                // Each video page builds its own player, and the shared field then refers to the
                // newest one.
                player = new ExoPlayer.b_2(context).e();
                player.u(player.V().B().H().A());
                videoView.setPlayer(player);
                // Video addresses are the video base from prefs plus the entry as given, including
                // its extension. No ".jpg" is added.
                Uri uri = Uri.parse(appPrefs.getString(context.getString(R.string.get_video_advertising_),"") + mediaNames[position]);

                MediaItem mediaItem = new MediaItem.c_2().h(uri).a();
                player.K(mediaItem);
                player.b();
                player.c(true);
            }
            // The container only adds the view here. It is removed again in destroyItem.
            container.addView(itemView);
            return itemView;
        }
    }
}
