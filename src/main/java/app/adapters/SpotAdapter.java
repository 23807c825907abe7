/*
 * Binds each Advertisement to a grid card showing a map icon, a thumbnail with a video marker,
 * badges for the number of media and the seen count, and country, type and name text. Every image
 * uses the same lookup on name + ".jpg": the app's internal files via getFileStreamPath, then
 * AppConfig.DOWNLOAD_DIR_PATH, and failing both a remote URL whose base is read from the
 * app_informations preferences and loaded with loadImageWithFallback. The preference key for that
 * base differs for online-shop icons, place icons and advertising media.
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

import models.Advertisement;
import app.util.AppConfig;
import app.util.ImageUtils;

import belvitra.localizer.R;
import belvitra.localizer.utils.SquareImageView;

import java.io.File;
import java.util.List;

public class SpotAdapter extends RecyclerView.Adapter<SpotAdapter.SpotViewHolder> {

    private Context context;

    private List<Advertisement> spots;

    /**
     * appPrefs holds the remote base URLs, each read under a key taken from a string resource.
     */
    private SharedPreferences appPrefs, userPrefs;

    private ImageUtils imgUtils;


    public SpotAdapter(Context context, List<Advertisement> spots) {

        this.context = context;

        this.spots = spots;

        appPrefs = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = context.getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        imgUtils = new ImageUtils(context);
    }

    @Override
    public int getItemCount() {

        return spots.size();

    }

    @Override
    public void onBindViewHolder(final SpotViewHolder holder, int position) {
        Advertisement spot = spots.get(position);

        // Online-shop spots and all others differ only in the grey placeholder, the default icon
        // and the preference key for the remote icon base.
        if (spot.getAdder().equals("online_shop")) {

            // A blank or whitespace-only icon name means no custom icon: the bundled default is
            // set and no load is attempted.
            if (!spot.getMapIcon().trim().equals("")) {

                // Set before the lookup so a recycled holder does not keep the previous spot's
                // icon while the load is pending.
                holder.mapicon.setImageResource(R.mipmap.ic_online_shops_gris);

                // Internal storage first, then the download directory; a network URL is built only
                // when neither has the file.
                if (!this.context.getFileStreamPath(spot.getMapIcon()+".jpg").exists()) {

                    File file = new File(AppConfig.DOWNLOAD_DIR_PATH, spot.getMapIcon() + ".jpg");

                    if (!file.exists()) {
                        String getImage_url = appPrefs.getString(context.getString(R.string.get_image_online_shop_),  "");
                        // The URL is base plus name plus ".jpg", e.g. base "…/shops/" and icon
                        // "s12" give "…/shops/s12.jpg".
                        String img_url = getImage_url + spot.getMapIcon() + ".jpg";
                        imgUtils.loadImageWithFallback(img_url, holder.mapicon);
                    }
                    else {
                        // Plain concatenation, unlike the File(dir, name) check above, so
                        // DOWNLOAD_DIR_PATH must end in a separator for this path to match the
                        // file just found.
                        imgUtils.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + spot.getMapIcon() + ".jpg", holder.mapicon);
                    }
                }
                else {

                    imgUtils.loadImage("file://" + this.context.getFileStreamPath(spot.getMapIcon() + ".jpg").getPath(), holder.mapicon);
                }
            }
            else {
                holder.mapicon.setImageResource(R.mipmap.ic_online_shops);
            }

        }
        else {
            if (!spot.getMapIcon().trim().equals("")) {

                holder.mapicon.setImageResource(R.mipmap.ic_places_gris);

                if (!this.context.getFileStreamPath(spot.getMapIcon()+".jpg").exists()) {

                    File file = new File(AppConfig.DOWNLOAD_DIR_PATH, spot.getMapIcon() + ".jpg");

                    if (!file.exists()) {
                        String getImage_url = appPrefs.getString(context.getString(R.string.get_icon_type_location_),  "");
                        String img_url = getImage_url + spot.getMapIcon() + ".jpg";
                        imgUtils.loadImageWithFallback(img_url, holder.mapicon);
                    }
                    else {
                        imgUtils.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + spot.getMapIcon() + ".jpg", holder.mapicon);
                    }
                }
                else {

                    imgUtils.loadImage("file://" + this.context.getFileStreamPath(spot.getMapIcon() + ".jpg").getPath(), holder.mapicon);
                }
            }
            else {
                holder.mapicon.setImageResource(R.mipmap.location_marker);
            }

        }

        // mainMedia lists media names joined by "/": "a1/b2/c3" gives 3 and shows the badge with
        // 3, a single name hides it, and only the first name feeds the thumbnail.
        String[] medianames = spot.getMainMedia().split("/");

        if (medianames.length>1) {

            holder.spotNumber.setText(medianames.length + "");

            holder.spotNumberLayout.setVisibility(View.VISIBLE);

        }
        else {

            holder.spotNumberLayout.setVisibility(View.GONE);


        }

        holder.country.setText(spot.getCountry());

        holder.type.setText(spot.getType());

        holder.name.setText(spot.getName());

        // Shown only for a positive count; zero hides the badge, and the else branch resets
        // recycled holders.
        if (spot.getSeenCount()>0) {

            holder.spotSeenLayout.setVisibility(View.VISIBLE);
            holder.spotSeenNumber.setText(spot.getSeenCount() + "");
        }
        else {
            holder.spotSeenLayout.setVisibility(View.GONE);
        }


        // Grey fill clears the previous thumbnail of a recycled holder until the new image loads.
        holder.media.setImageResource(R.color.colorGris);

        // A first name without a dot is an image loaded as name.jpg; with a dot the item counts as
        // video, its thumbnail comes from the first "/" part of getVideoThumbnail and the video
        // marker shows.
        if (!medianames[0].contains(".")) {

            holder.videoSignaler.setVisibility(View.GONE);

            if (!this.context.getFileStreamPath(medianames[0]+".jpg").exists()) {

                File file = new File(AppConfig.DOWNLOAD_DIR_PATH, medianames[0] + ".jpg");

                if (!file.exists()) {
                    // Image and video thumbnails share the get_image_advertising_ base URL.
                    String getImage_url = appPrefs.getString(context.getString(R.string.get_image_advertising_),  "");
                    String img_url = getImage_url + medianames[0] + ".jpg";
                    imgUtils.loadImageWithFallback(img_url, holder.media);
                }
                else {
                    imgUtils.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + medianames[0] + ".jpg", holder.media);
                }
            }
            else {

                imgUtils.loadImage("file://" + this.context.getFileStreamPath(medianames[0] + ".jpg").getPath(), holder.media);
            }
        }
        else {

            String[] videonames = spot.getVideoThumbnail().split("/");

            holder.videoSignaler.setVisibility(View.VISIBLE);

            if (!this.context.getFileStreamPath(videonames[0]+".jpg").exists()) {

                File file = new File(AppConfig.DOWNLOAD_DIR_PATH, videonames[0] + ".jpg");

                if (!file.exists()) {
                    String getImage_url = appPrefs.getString(context.getString(R.string.get_image_advertising_),  "");
                    String img_url = getImage_url + videonames[0] + ".jpg";
                    imgUtils.loadImageWithFallback(img_url, holder.media);
                }
                else {
                    imgUtils.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + videonames[0] + ".jpg", holder.media);
                }
            }
            else {

                imgUtils.loadImage("file://" + this.context.getFileStreamPath(videonames[0] + ".jpg").getPath(), holder.media);
            }
        }





    }

    @Override
    public SpotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches item views itself, while passing
        // parent still applies its layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_viewlist_advertisment_spot_item, parent, false);

        return new SpotViewHolder(v);
    }


    /**
     * Looks up each child view once per inflated card so binding can set them directly without
     * findViewById.
     */
    public class SpotViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout spotNumberLayout;
        private final TextView spotNumber, country, type, name;
        private final SquareImageView media, videoSignaler;
        private final LinearLayout spotSeenLayout;
        private final TextView spotSeenNumber;
        private final ImageView mapicon;

        public SpotViewHolder(View view) {
            super(view);

            spotNumberLayout  = view.findViewById(R.id.spot_number_layout);
            spotNumber  = view.findViewById(R.id.spot_number);
            country  = view.findViewById(R.id.country);
            type  = view.findViewById(R.id.type);
            name  = view.findViewById(R.id.name);
            media  = view.findViewById(R.id.media);
            videoSignaler = view.findViewById(R.id.video_signaler);
            spotSeenLayout  = view.findViewById(R.id.seen_layout);
            spotSeenNumber  = view.findViewById(R.id.seen_number);
            mapicon = view.findViewById(R.id.map_icon);
        }

    }
}
