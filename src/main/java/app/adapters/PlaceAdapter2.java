/*
 * Binds place entries to recycled card views, filling the text fields, a round map icon, and a
 * main picture or video thumbnail. Each image name, with ".jpg" added, is searched for in the
 * app's private files, then in AppConfig.DOWNLOAD_DIR_PATH. If neither has it, the name is
 * requested from a base address stored in the "app_informations" preferences. A blank place name
 * hides its text view.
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

import models.PlaceItem;

import java.io.File;
import java.util.List;

/**
 * location listings
 * */
 
public class PlaceAdapter2 extends RecyclerView.Adapter<PlaceAdapter2.PlaceViewHolder> {

    private List<PlaceItem> placeItems;
    private Context context;
	private SharedPreferences prefs;
	/**
	 * One loader serves every bind; the code here only builds the path or URL it is given.
	 */
	private ImageUtils imageLoader;

    public class PlaceViewHolder extends RecyclerView.ViewHolder {
        public TextView countryText, typeText, nameText, descriptionText;

		public CircleImageView mapIcon;
		public ImageView mainImage,videoSignaler;

        public PlaceViewHolder(View itemView) {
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

    public PlaceAdapter2(Context context, List<PlaceItem> placeItems) {
        this.context = context;
        this.placeItems = placeItems;
		prefs = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
		imageLoader = new ImageUtils(context);
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_place_item, parent, false);
        return new PlaceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder holder, int position) {

    	PlaceItem entry = placeItems.get(position);

        holder.countryText.setText(entry.getCountry());
        holder.typeText.setText(entry.getType());

        // A blank name hides the name view. The else branch shows it again, because a recycled
        // holder may have hidden it for an earlier entry.
        if(entry.getName().trim().equals("")){
			holder.nameText.setVisibility(View.GONE);
		}
        else {
			holder.nameText.setVisibility(View.VISIBLE);
			holder.nameText.setText(entry.getName());
		}

        holder.descriptionText.setText(entry.getDescription());
        // Reset to grey so a reused holder does not keep the previous place's icon.
        holder.mapIcon.setImageResource(R.color.colorGris);
		// With no icon name, the bundled location marker is shown.
		if(entry.getMapIcon().trim().equals("")){
			holder.mapIcon.setImageResource(R.mipmap.location_marker);
		}
		else {
			if(!context.getFileStreamPath(entry.getMapIcon()+".jpg").exists()){
				File file = new File(AppConfig.DOWNLOAD_DIR_PATH, entry.getMapIcon()+".jpg");
				if(!file.exists()){
				// The base address comes from the get_icon_type_location_ key, with "" when
				// absent. Icon "p12" is therefore requested as base + "p12.jpg", or as just
				// "p12.jpg" if the key is missing.
				imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.
						get_icon_type_location_), "")+entry.getMapIcon()+".jpg", holder.mapIcon);
				}
				else {
					// The directory and name are concatenated directly, so this matches the File
					// checked above only if DOWNLOAD_DIR_PATH ends with a separator.
					imageLoader.loadImage("file://"+AppConfig.DOWNLOAD_DIR_PATH+entry.getMapIcon()+".jpg", holder.mapIcon);
				}
			}
			else {
				imageLoader.loadImage("file://"+context.getFileStreamPath(entry.getMapIcon() + ".jpg").getPath(), holder.mapIcon);
			}
		}
		
		holder.mainImage.setImageResource(R.color.colorGris);
		// a main media name with an extension is a video; its thumbnail is shown instead
		if(!entry.getMainMedia().contains(".")) {
			// A picture entry hides the play marker, which a reused holder may still show from a
			// video entry.
			holder.videoSignaler.setVisibility(View.GONE);

			if(!entry.getMainMedia().trim().equals("")){
				if(!context.getFileStreamPath(entry.getMainMedia()+".jpg").exists()){
					File file = new File(AppConfig.DOWNLOAD_DIR_PATH, entry.getMainMedia()+".jpg");
					if(!file.exists()){
						imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.
								get_image_location_), "")+entry.getMainMedia()+".jpg", holder.mainImage);
						return;
					}
					else {
						imageLoader.loadImage("file://"+AppConfig.DOWNLOAD_DIR_PATH+entry.getMainMedia()+".jpg", holder.mainImage);
					}
				}
				else {
					imageLoader.loadImage("file://"+context.getFileStreamPath(entry.getMainMedia() + ".jpg").getPath(), holder.mainImage);
				}
				// Returning after any load skips the white fill at the end, which is meant only
				// for blank names.
				return;
			}
		}

		else {
			// A media name containing a dot, for example "tour.mp4", marks a video: the play
			// marker becomes visible and the thumbnail name is resolved in the same order.
			holder.videoSignaler.setVisibility(View.VISIBLE);

			if(!entry.getVideoThumbnail().trim().equals("")){
				if(!context.getFileStreamPath(entry.getVideoThumbnail()+".jpg").exists()){
					File file = new File(AppConfig.DOWNLOAD_DIR_PATH, entry.getVideoThumbnail()+".jpg");
					if(!file.exists()){
						imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.
								get_image_location_), "")+entry.getVideoThumbnail()+".jpg", holder.mainImage);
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

		// Reached only when the relevant image or thumbnail name is blank, leaving a white
		// picture.
		holder.mainImage.setImageResource(R.color.colorWhite);
    }

    @Override
    public int getItemCount() {
        return placeItems.size();
    }
	
}
