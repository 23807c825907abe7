/*
 * Binds advertisement spots to RecyclerView rows: a map icon, a badge with the number of media,
 * country, type, name, a seen counter and a main picture. Who added the spot decides the map icon
 * source: "online_shop" uses the shop image URL and shop icons, any other value uses the
 * location-type icon URL and place icons. The main media string may hold several names separated
 * by "/"; their count drives the badge, and only the first name, or the first thumbnail for a
 * video, is shown. Every image goes through the same lookup: private files, then AppConfig's
 * download directory, then a preferences base URL plus the name and ".jpg".
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppConfig;
import app.util.ImageUtils;
import belvitra.localizer.R;
import models.Advertisement;

import java.io.File;
import java.util.List;

public class SpotAdapter2 extends RecyclerView.Adapter<SpotAdapter2.SpotViewHolder> {

    /**
     * The caller's list, read on every count and bind.
     */
    private List<Advertisement> spots;
    private Context context;
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;

    private ImageUtils imageLoader;

    public SpotAdapter2(Context context, List<Advertisement> spots) {
        this.context = context;
        this.spots = spots;

        // Supplies the three remote base URLs used below: shop images, location-type icons and
        // advertising images.
        appPreferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = context.getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        imageLoader = new ImageUtils(context);
    }


    @Override
    public int getItemCount() {
        return spots.size();
    }

    @Override
    public void onBindViewHolder(SpotViewHolder spotViewHolder, int i) {
        Advertisement adv = spots.get(i);

        // Exact, case-sensitive comparison; every other adder value, including a differently cased
        // one, takes the place branch.
        if(adv.getAdder().equals("online_shop")) {
            if (!adv.getMapIcon().trim().equals("")) {
                // The gray shop icon is only a placeholder while the custom icon loads; without a
                // custom icon the plain shop icon is final.
                spotViewHolder.mapIconView.setImageResource(R.mipmap.ic_online_shops_gris);
                if (context.getFileStreamPath(adv.getMapIcon()+".jpg").exists()) {
                    imageLoader.loadImage("file://" + context.getFileStreamPath(adv.getMapIcon()+".jpg").getPath(), spotViewHolder.mapIconView);
                } else {
                    final String download_local = AppConfig.DOWNLOAD_DIR_PATH;
                    if(new File(download_local, adv.getMapIcon()+".jpg").exists()) {
                        imageLoader.loadImage("file://" + download_local + adv.getMapIcon()+".jpg", spotViewHolder.mapIconView);
                    } else {
                        // Shop map icons share the online shop image base URL.
                        imageLoader.loadImageWithFallback(appPreferences.getString(context.getString(R.string.get_image_online_shop_), "")+adv.getMapIcon()+".jpg", spotViewHolder.mapIconView);
                    }
                }
            } else {
                spotViewHolder.mapIconView.setImageResource(R.mipmap.ic_online_shops);
            }
        } else {
            if (!adv.getMapIcon().trim().equals("")) {
                // Same sequence for places, with the gray place marker as placeholder.
                spotViewHolder.mapIconView.setImageResource(R.mipmap.ic_places_gris);
                if(context.getFileStreamPath(adv.getMapIcon()+".jpg").exists()) {
                    imageLoader.loadImage("file://"+context.getFileStreamPath(adv.getMapIcon()+".jpg").getPath(), spotViewHolder.mapIconView);
                } else {
                    final String download_local = AppConfig.DOWNLOAD_DIR_PATH;
                    if(new File(download_local, adv.getMapIcon()+".jpg").exists()) {
                        imageLoader.loadImage("file://" + download_local + adv.getMapIcon()+".jpg", spotViewHolder.mapIconView);

                    } else {
                        // Place icons use the location-type icon base URL instead.
                        imageLoader.loadImageWithFallback(appPreferences.getString(context.getString(R.string.get_icon_type_location_), "")+adv.getMapIcon()+".jpg", spotViewHolder.mapIconView);
                    }
                }
            } else {
                // No custom icon: the default location marker is shown.
                spotViewHolder.mapIconView.setImageResource(R.mipmap.location_marker);
            }
        }


        // split drops trailing empty parts: "a/b/c" gives 3 and shows the badge "3", while "a/" or
        // "" gives 1 and hides it.
        String[] split = adv.getMainMedia().split("/");
        int s = split.length;
        if(s>1) {
            spotViewHolder.spotNumberView.setText(s+"");
            spotViewHolder.spotNumberLayout.setVisibility(View.VISIBLE);
        } else {
            spotViewHolder.spotNumberLayout.setVisibility(View.GONE);
        }



        spotViewHolder.countryView.setText(adv.getCountry());
        spotViewHolder.typeView.setText(adv.getType());
        spotViewHolder.nameView.setText(adv.getName());


        // A seen count of zero or less hides the counter.
        if(adv.getSeenCount()>0) {
            spotViewHolder.seenLayout.setVisibility(View.VISIBLE);
            spotViewHolder.seenNumberView.setText(adv.getSeenCount()+"");
        } else {
            spotViewHolder.seenLayout.setVisibility(View.GONE);
        }

        // Gray placeholder for the main picture, reset on each bind of a reused holder.
        spotViewHolder.mediaView.setImageResource(R.color.colorGris);
        // Un média avec extension est une vidéo : on affiche sa miniature
        if(!split[0].contains(".")) {
            spotViewHolder.videoSignalView.setVisibility(View.GONE);
            if (context.getFileStreamPath(split[0] + ".jpg").exists()) {
                imageLoader.loadImage("file://" + context.getFileStreamPath(split[0] + ".jpg").getPath(), spotViewHolder.mediaView);
            } else {
                final String download_local = AppConfig.DOWNLOAD_DIR_PATH;
                if (new File(download_local, split[0] + ".jpg").exists()) {
                    imageLoader.loadImage("file://" + download_local + split[0] + ".jpg", spotViewHolder.mediaView);
                } else {
                    // Remote fallback for a photo: advertising base URL + first media name +
                    // ".jpg".
                    imageLoader.loadImageWithFallback(appPreferences.getString(context.getString(R.string.get_image_advertising_), "") + split[0] + ".jpg", spotViewHolder.mediaView);
                }
            }
        } else {
            // split is reused for the thumbnail list and only its first entry is loaded, so
            // "t1/t2" looks for "t1.jpg".
            split = adv.getVideoThumbnail().split("/");
            spotViewHolder.videoSignalView.setVisibility(View.VISIBLE);
            if (context.getFileStreamPath(split[0] + ".jpg").exists()) {
                imageLoader.loadImage("file://" + context.getFileStreamPath(split[0] + ".jpg").getPath(), spotViewHolder.mediaView);
            } else {
                final String download_local = AppConfig.DOWNLOAD_DIR_PATH;
                if (new File(download_local, split[0] + ".jpg").exists()) {
                    imageLoader.loadImage("file://" + download_local + split[0] + ".jpg", spotViewHolder.mediaView);
                } else {
                    // Remote fallback for a video thumbnail, using the same advertising base URL.
                    imageLoader.loadImageWithFallback(appPreferences.getString(context.getString(R.string.get_image_advertising_), "") + split[0] + ".jpg", spotViewHolder.mediaView);
                }
            }
        }
    }

    @Override
    public SpotViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates the horizontal spot row without attaching it; RecyclerView adds it to the
        // parent.
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.horizontal_advertisment_spot_item, viewGroup, false);
        return new SpotViewHolder(view);
    }

    public class SpotViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout spotNumberLayout;
        private final TextView spotNumberView;
        private final TextView countryView;
        private final TextView typeView;
        private final TextView nameView;
        private final ImageView mediaView;
        private final ImageView videoSignalView;
        private final LinearLayout seenLayout;
        private final TextView seenNumberView;
        private final ImageView mapIconView;

        /**
         * Finds all ten child views once, so later binds of this holder reuse them.
         */
        public SpotViewHolder(View v) {
            super(v);
            spotNumberLayout = v.findViewById(R.id.spot_number_layout);
            spotNumberView = v.findViewById(R.id.spot_number);
            countryView = v.findViewById(R.id.country);
            typeView = v.findViewById(R.id.type);
            nameView = v.findViewById(R.id.name);
            mediaView = v.findViewById(R.id.media);
            videoSignalView = v.findViewById(R.id.video_signaler);
            seenLayout = v.findViewById(R.id.seen_layout);
            seenNumberView = v.findViewById(R.id.seen_number);
            mapIconView = v.findViewById(R.id.map_icon);
        }
    }
}
