/*
 * Binds a list of PlaceItem records to the rows of a horizontal RecyclerView. onCreateViewHolder
 * inflates each row once, PlaceHolder caches its views, and onBindViewHolder fills them for one
 * position. Text goes straight into the views, and the name view is hidden when blank. The map
 * icon and the main image, or a video's thumbnail, are each looked for in app-private storage,
 * then in AppConfig.DOWNLOAD_DIR_PATH, and last at a remote address whose prefix comes from
 * preferences.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import models.PlaceItem;
import app.util.AppConfig;
import app.util.ImageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import belvitra.localizer.R;

import java.io.File;
import java.util.List;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceHolder> {

    private Context context;
    /**
     * Kept by reference and read at bind time, so the caller must notify the adapter after
     * changing it.
     */
    private List<PlaceItem> items;

    /**
     * One loader serves every row this adapter binds.
     */
    private ImageUtils imageLoader;
    /**
     * Preferences file "app_informations", read on each bind for the prefix of remote image
     * addresses.
     */
    private SharedPreferences prefs;

    public PlaceAdapter(Context context, List<PlaceItem> items) {
        this.context = context;
        this.items = items;
        this.prefs = context.getSharedPreferences("app_informations",Context.MODE_PRIVATE);
        this.imageLoader = new ImageUtils(context);
    }

    @Override
    public int getItemCount() {
        // An empty list yields no rows.
        return items.size();
    }

    @Override
    public void onBindViewHolder(final PlaceHolder holder, int position) {
        // Holders are reused across positions, so each branch below sets every view it touches,
        // including visibility, to clear state left by a previous place.
        final PlaceItem current_place = items.get(position);

        holder.countryText.setText(current_place.getCountry());
        holder.typeText.setText(current_place.getType());
        // A blank or whitespace-only name hides the view so it takes no space; the visible branch
        // must restore it, because a recycled holder may have been hidden.
        if (current_place.getName().trim().equals("")) {
            holder.nameText.setVisibility(View.GONE);
        }else {
            holder.nameText.setVisibility(View.VISIBLE);
            holder.nameText.setText(current_place.getName());
        }
        holder.descriptionText.setText(current_place.getDescription());

        // The grey placeholder stops a recycled holder from showing the previous place's icon
        // during loading.
        holder.mapIcon.setImageResource(R.color.colorGris);
        // A blank icon name skips the lookups and shows the bundled location marker.
        if(current_place.getMapIcon().trim().equals("")) {
            holder.mapIcon.setImageResource(R.mipmap.location_marker);
        }else {
            // Local copy first, then the download folder, then the server
            File myExternalFile = null;
            // The name gets ".jpg" appended and is first checked in the app's private files
            // directory.
            if (!context.getFileStreamPath(current_place.getMapIcon() + ".jpg").exists()) {
                myExternalFile = new File(AppConfig.DOWNLOAD_DIR_PATH, current_place.getMapIcon() + ".jpg");

                if (!myExternalFile.exists()) {
                    // With no local copy, the address is the preference value under
                    // get_icon_type_location_ plus the name; for the name "p1" that is the prefix
                    // + "p1.jpg".
                    imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_icon_type_location_), "") + current_place.getMapIcon() + ".jpg", holder.mapIcon);
                } else {
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + current_place.getMapIcon() + ".jpg", holder.mapIcon);
                }
            } else {
                imageLoader.loadImage("file://" + context.getFileStreamPath(current_place.getMapIcon() + ".jpg").getPath(), holder.mapIcon);
            }
        }

       // Grey placeholder while the main image loads, for the same reuse reason as the icon.
       holder.mainImage.setImageResource(R.color.colorGris);
        // A media name with an extension is a video; its thumbnail is shown instead
        if(!current_place.getMainMedia().contains(".")) {
            // The badge is hidden for plain images, which clears it if this holder last showed a
            // video.
            holder.videoSignal.setVisibility(View.GONE);
            if (!current_place.getMainMedia().trim().equals("")) {
                File myExternalFile = null;
                if (!context.getFileStreamPath(current_place.getMainMedia() + ".jpg").exists()) {
                    myExternalFile = new File(AppConfig.DOWNLOAD_DIR_PATH, current_place.getMainMedia() + ".jpg");

                    if (!myExternalFile.exists()) {
                        // The main image and thumbnails use the get_image_location_ key, not the
                        // icon key.
                        imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_image_location_), "") + current_place.getMainMedia() + ".jpg", holder.mainImage);
                    } else {
                        imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + current_place.getMainMedia() + ".jpg", holder.mainImage);
                    }
                } else {
                    imageLoader.loadImage("file://" + context.getFileStreamPath(current_place.getMainMedia() + ".jpg").getPath(), holder.mainImage);
                }
            } else {
                // With no media name, the background is white instead of grey.
                holder.mainImage.setImageResource(R.color.colorWhite);
            }
        }else {
            holder.videoSignal.setVisibility(View.VISIBLE);

            // For a video the thumbnail name is resolved, through the same three places as the
            // image.
            if (!current_place.getVideoThumbnail().trim().equals("")) {
                File myExternalFile = null;
                if (!context.getFileStreamPath(current_place.getVideoThumbnail() + ".jpg").exists()) {
                    myExternalFile = new File(AppConfig.DOWNLOAD_DIR_PATH, current_place.getVideoThumbnail() + ".jpg");

                    if (!myExternalFile.exists()) {
                        imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_image_location_), "") + current_place.getVideoThumbnail() + ".jpg", holder.mainImage);
                    } else {
                        imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + current_place.getVideoThumbnail() + ".jpg", holder.mainImage);
                    }
                } else {
                    imageLoader.loadImage("file://" + context.getFileStreamPath(current_place.getVideoThumbnail() + ".jpg").getPath(), holder.mainImage);
                }
            } else {
                // A video with no thumbnail shows white, with the badge still visible.
                holder.mainImage.setImageResource(R.color.colorWhite);
            }
        }

    }

    @Override
    public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here, because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_recycler_view_place_item, parent, false);
        return new PlaceHolder(view);
    }


    /**
     * Holds the views of one row, found once when the holder is created.
     */
    public class PlaceHolder extends RecyclerView.ViewHolder {
        public TextView countryText, typeText, nameText, descriptionText;
        public ImageView mainImage, videoSignal;
        public CircleImageView mapIcon;

        public PlaceHolder(View itemView) {
            super(itemView);
            countryText = itemView.findViewById(R.id.country);
            typeText = itemView.findViewById(R.id.type);
            nameText = itemView.findViewById(R.id.name);
            descriptionText = itemView.findViewById(R.id.description);
            mainImage = itemView.findViewById(R.id.main_image);
            // The badge that onBindViewHolder shows for videos and hides for images.
            videoSignal = itemView.findViewById(R.id.video_signaler);
            mapIcon = itemView.findViewById(R.id.map_icon);
        }
    }

}
