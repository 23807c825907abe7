/*
 * Binds opportunity entries to recycled card views, filling the text fields, a round map icon, and
 * a main picture or video thumbnail. Each image name, with ".jpg" added, is looked for first among
 * the app's private files, then in AppConfig.DOWNLOAD_DIR_PATH. Only if both are missing is it
 * requested from a base address kept in the "app_informations" preferences. The icon and the main
 * picture use different preference keys for that base address.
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

import de.hdodenhof.circleimageview.CircleImageView;

import belvitra.localizer.R;

import app.util.AppConfig;
import app.util.ImageUtils;

import models.OpportunityItem;

import java.io.File;
import java.util.List;

/**
 * opportunities listings
 * */
 
public class OpportunityAdapter2 extends RecyclerView.Adapter<OpportunityAdapter2.OpportunityViewHolder> {

    private List<OpportunityItem> opportunityItems;
    private Context context;
	private SharedPreferences prefs;
	/**
	 * A single loader shared by every bind. The adapter only chooses the source string; ImageUtils
	 * performs the load.
	 */
	private ImageUtils imageLoader;

    public class OpportunityViewHolder extends RecyclerView.ViewHolder {
        public TextView countryText, typeText, nameText, descriptionText;

		public CircleImageView mapIcon;
		public ImageView mainImage,videoSignaler;

        public OpportunityViewHolder(View itemView) {
            super(itemView);

            countryText = itemView.findViewById(R.id.country);
            typeText = itemView.findViewById(R.id.type);
            nameText = itemView.findViewById(R.id.name);
			descriptionText = itemView.findViewById(R.id.description);
			mainImage = itemView.findViewById(R.id.main_image);
			videoSignaler = itemView.findViewById(R.id.video_signaler);
			mapIcon = itemView.findViewById(R.id.map_icon);

		}
    }

    public OpportunityAdapter2(Context context, List<OpportunityItem> opportunityItems) {
        this.context = context;
        this.opportunityItems = opportunityItems;
		prefs = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
		imageLoader = new ImageUtils(context);
    }

    @Override
    public OpportunityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_opportunity_item, parent, false);
        return new OpportunityViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(OpportunityViewHolder holder, int position) {

    	OpportunityItem entry = opportunityItems.get(position);

        holder.countryText.setText(entry.getCountry());
        holder.typeText.setText(entry.getType());
        holder.nameText.setText(entry.getName());
        holder.descriptionText.setText(entry.getDescription());
        // Holders are reused across entries, so the icon is reset to grey before a new source is
        // picked.
        holder.mapIcon.setImageResource(R.color.colorGris);

		// An empty icon name uses the bundled opportunity marker instead of any lookup.
		if(entry.getMapIcon().trim().equals("")){
			holder.mapIcon.setImageResource(R.mipmap.opportunity_marker);
		}
		else {
			if(!context.getFileStreamPath(entry.getMapIcon()+".jpg").exists()){
				File file = new File(AppConfig.DOWNLOAD_DIR_PATH, entry.getMapIcon()+".jpg");
				if(!file.exists()){
					// When the preference is missing, the "" default leaves just the name, so icon
					// "abc" would be requested as "abc.jpg"; otherwise the request is base + name
					// + ".jpg".
					imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.
							get_icon_tpe_opportunity_), "")+entry.getMapIcon()+".jpg", holder.mapIcon);
				}
				else {
					// This URL joins the directory and file name with no separator, so it names
					// the same file as the File check above only when DOWNLOAD_DIR_PATH ends with
					// a separator.
					imageLoader.loadImage("file://"+AppConfig.DOWNLOAD_DIR_PATH+entry.getMapIcon()+".jpg", holder.mapIcon);
				}
			}
			else {
				imageLoader.loadImage("file://"+context.getFileStreamPath(entry.getMapIcon() + ".jpg").getPath(), holder.mapIcon);
			}
		}

		// The same grey reset is applied to the main picture, since the blank-name paths below
		// finish on white instead.
		holder.mainImage.setImageResource(R.color.colorGris);
		// a main media name with an extension is a video; its thumbnail is shown instead
		if(!entry.getMainMedia().contains(".")) {
			// An image entry hides the play marker, which a recycled holder may still show from a
			// video entry.
			holder.videoSignaler.setVisibility(View.GONE);

			if(!entry.getMainMedia().trim().equals("")){
				if(!context.getFileStreamPath(entry.getMainMedia()+".jpg").exists()){
					File file = new File(AppConfig.DOWNLOAD_DIR_PATH, entry.getMainMedia()+".jpg");
					if(!file.exists()){
						imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.
								get_image_opportunity_), "")+entry.getMainMedia()+".jpg", holder.mainImage);
						return;
					}
					else {
						imageLoader.loadImage("file://"+AppConfig.DOWNLOAD_DIR_PATH+entry.getMainMedia()+".jpg", holder.mainImage);
					}
				}
				else {
					imageLoader.loadImage("file://"+context.getFileStreamPath(entry.getMainMedia() + ".jpg").getPath(), holder.mainImage);
				}
				// Each branch that starts a load returns, so the white fill at the end is reached
				// only when the chosen name is blank.
				return;
			}
		}

		else {
			// A name such as "clip.mp4" counts as a video: the play marker is shown, and the
			// separate thumbnail name goes through the same three-step lookup.
			holder.videoSignaler.setVisibility(View.VISIBLE);

			if(!entry.getVideoThumbnail().trim().equals("")){
				if(!context.getFileStreamPath(entry.getVideoThumbnail()+".jpg").exists()){
					File file = new File(AppConfig.DOWNLOAD_DIR_PATH, entry.getVideoThumbnail()+".jpg");
					if(!file.exists()){
						imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.
								get_image_opportunity_), "")+entry.getVideoThumbnail()+".jpg", holder.mainImage);
						return;
					}
					else {
						imageLoader.loadImage("file://"+AppConfig.DOWNLOAD_DIR_PATH+entry.getVideoThumbnail()+".jpg", holder.mainImage);
					}
				}
				else {
					imageLoader.loadImage("file://"+context.getFileStreamPath(entry.getVideoThumbnail() + ".jpg").getPath(), holder.mainImage);
				}
				return;
			}
		}

		// Reached only with a blank image or thumbnail name, which leaves the main picture plain
		// white.
		holder.mainImage.setImageResource(R.color.colorWhite);
    }

    @Override
    public int getItemCount() {
        return opportunityItems.size();
    }
	
}
