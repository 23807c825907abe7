/*
 * Binds a list of OpportunityItem records to the rows of a horizontal RecyclerView.
 * onCreateViewHolder inflates the row layout, and OpportunityHolder looks up its views once.
 * onBindViewHolder then fills those views for one position. Text fields are copied straight in.
 * The map icon and the main image are each looked for first as a file in app-private storage, then
 * in AppConfig.DOWNLOAD_DIR_PATH, and only then at a remote address built from a stored
 * preference.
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

import models.OpportunityItem;
import app.util.AppConfig;
import app.util.ImageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import belvitra.localizer.R;

import java.io.File;
import java.util.List;

public class OpportunityAdapter extends RecyclerView.Adapter<OpportunityAdapter.OpportunityHolder> {

    private Context context;
    /**
     * Read by getItemCount and onBindViewHolder and kept by reference, so after changing the list
     * the caller must notify the adapter for the rows to match it.
     */
    private List<OpportunityItem> items;

    /**
     * Created once per adapter and reused for every bound row.
     */
    private ImageUtils imageLoader;
    /**
     * Preferences file "app_informations", read on each bind to get the prefix of remote image
     * addresses.
     */
    private SharedPreferences prefs;

    public OpportunityAdapter(Context context, List<OpportunityItem> items) {
        this.context = context;
        this.items = items;
        this.prefs = context.getSharedPreferences("app_informations",Context.MODE_PRIVATE);
        this.imageLoader = new ImageUtils(context);
    }

    @Override
    public int getItemCount() {
        // The row count follows the list size; an empty list shows no rows.
        return items.size();
    }

    @Override
    public void onBindViewHolder(OpportunityHolder holder, int position) {
        // Holders are recycled, so every view below is set on each branch; otherwise a row could
        // show values left from an earlier item.
        final OpportunityItem current_opportunity = items.get(position);
        holder.countryText.setText(current_opportunity.getCountry());
        holder.typeText.setText(current_opportunity.getType());
        holder.nameText.setText(current_opportunity.getName());
        holder.descriptionText.setText(current_opportunity.getDescription());

        // The grey placeholder goes in first so a recycled holder does not keep the previous row's
        // icon while the new one loads.
        holder.mapIcon.setImageResource(R.color.colorGris);
        // A blank or whitespace-only icon name skips every lookup and shows the bundled
        // opportunity marker.
        if(current_opportunity.getMapIcon().trim().equals("")) {
            holder.mapIcon.setImageResource(R.mipmap.opportunity_marker);
        }else {
            // Local copy first, then the download folder, then the server
            File myExternalFile = null;
            // getFileStreamPath resolves the name inside the app's private files directory; ".jpg"
            // is always appended, so icon names are kept without an extension.
            if (!context.getFileStreamPath(current_opportunity.getMapIcon() + ".jpg").exists()) {
                myExternalFile = new File(AppConfig.DOWNLOAD_DIR_PATH, current_opportunity.getMapIcon() + ".jpg");

                if (!myExternalFile.exists()) {
                    // Neither file exists, so the address is the preference value under the key
                    // named by R.string.get_icon_tpe_opportunity_ followed by the name; for the
                    // name "abc" that is the prefix + "abc.jpg".
                    imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_icon_tpe_opportunity_), "") + current_opportunity.getMapIcon() + ".jpg", holder.mapIcon);
                } else {
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + current_opportunity.getMapIcon() + ".jpg", holder.mapIcon);
                }
            } else {
                imageLoader.loadImage("file://" + context.getFileStreamPath(current_opportunity.getMapIcon() + ".jpg").getPath(), holder.mapIcon);
            }
        }

        holder.mainImage.setImageResource(R.color.colorGris);
        // A media name with an extension is a video; its thumbnail is shown instead
        if(!current_opportunity.getMainMedia().contains(".")) {
            holder.videoSignal.setVisibility(View.GONE);
            if (!current_opportunity.getMainMedia().trim().equals("")) {
                File myExternalFile = null;
                if (!context.getFileStreamPath(current_opportunity.getMainMedia() + ".jpg").exists()) {
                    myExternalFile = new File(AppConfig.DOWNLOAD_DIR_PATH, current_opportunity.getMainMedia() + ".jpg");

                    if (!myExternalFile.exists()) {
                        // The main image uses its own preference key, get_image_opportunity_, not
                        // the icon key.
                        imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_image_opportunity_), "") + current_opportunity.getMainMedia() + ".jpg", holder.mainImage);
                    } else {
                        imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + current_opportunity.getMainMedia() + ".jpg", holder.mainImage);
                    }
                } else {
                    imageLoader.loadImage("file://" + context.getFileStreamPath(current_opportunity.getMainMedia() + ".jpg").getPath(), holder.mainImage);
                }
            } else {
                // With no media name, a plain white background replaces the grey placeholder.
                holder.mainImage.setImageResource(R.color.colorWhite);
            }
        }else {
            holder.videoSignal.setVisibility(View.VISIBLE);

            // The thumbnail name, not the media name, goes through the same three places and the
            // same image key.
            if (!current_opportunity.getVideoThumbnail().trim().equals("")) {
                File myExternalFile = null;
                if (!context.getFileStreamPath(current_opportunity.getVideoThumbnail() + ".jpg").exists()) {
                    myExternalFile = new File(AppConfig.DOWNLOAD_DIR_PATH, current_opportunity.getVideoThumbnail() + ".jpg");

                    if (!myExternalFile.exists()) {
                        imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_image_opportunity_), "") + current_opportunity.getVideoThumbnail() + ".jpg", holder.mainImage);
                    } else {
                        imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + current_opportunity.getVideoThumbnail() + ".jpg", holder.mainImage);
                    }
                } else {
                    imageLoader.loadImage("file://" + context.getFileStreamPath(current_opportunity.getVideoThumbnail() + ".jpg").getPath(), holder.mainImage);
                }
            } else {
                // A video with no thumbnail name gets the white background, with the badge still
                // visible.
                holder.mainImage.setImageResource(R.color.colorWhite);
            }
        }

    }

    @Override
    public OpportunityAdapter.OpportunityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_recycler_view_opportunity_item, parent, false);
        return new OpportunityAdapter.OpportunityHolder(view);
    }


    /**
     * Keeps the row's views so that binding does not search the layout each time.
     */
    public class OpportunityHolder extends RecyclerView.ViewHolder {
        public TextView countryText, typeText, nameText, descriptionText;
        public ImageView mainImage, videoSignal;
        public CircleImageView mapIcon;
        public OpportunityHolder(View itemView) {
            super(itemView);
            countryText = itemView.findViewById(R.id.country);
            typeText = itemView.findViewById(R.id.type);
            nameText = itemView.findViewById(R.id.name);
            descriptionText = itemView.findViewById(R.id.description);
            mainImage = itemView.findViewById(R.id.main_image);
            // The video badge that onBindViewHolder shows or hides.
            videoSignal = itemView.findViewById(R.id.video_signaler);
            mapIcon = itemView.findViewById(R.id.map_icon);
        }
    }

}
