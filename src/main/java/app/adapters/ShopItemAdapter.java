/*
 * Binds online shop entries to grid cells that show country, type, name and one square picture.
 * The picture name, with ".jpg" added, is looked for among the app's private files, then in
 * AppConfig.DOWNLOAD_DIR_PATH. If it is found in neither, it is requested from the base address
 * stored under get_image_online_shop_ in the "app_informations" preferences.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import belvitra.localizer.R;
import belvitra.localizer.utils.SquareImageView;

import app.util.AppConfig;
import app.util.ImageUtils;

import models.OnlineShopItem;

import java.io.File;
import java.util.List;

/**
 * Online shop items listings 
 * */

public class ShopItemAdapter extends RecyclerView.Adapter<ShopItemAdapter.ShopViewHolder> {

    private List<OnlineShopItem> shopItems;
    private Context context;
	private SharedPreferences prefs;
	private ImageUtils imageLoader;

    public class ShopViewHolder extends RecyclerView.ViewHolder {
        public TextView countryText, typeText, nameText;

		public SquareImageView mediaImage;

        public ShopViewHolder(View itemView) {
            super(itemView);

            countryText = itemView.findViewById(R.id.country);
            typeText = itemView.findViewById(R.id.type);
            nameText = itemView.findViewById(R.id.name);
			mediaImage = itemView.findViewById(R.id.media);
		}
    }

    public ShopItemAdapter(Context context, List<OnlineShopItem> shopItems) {
        this.context = context;
        this.shopItems = shopItems;
		prefs = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
		imageLoader = new ImageUtils(context);
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_viewlist_online_shop_item, parent, false);
        return new ShopViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ShopViewHolder holder, int position) {
    	OnlineShopItem entry = shopItems.get(position);
        holder.countryText.setText(entry.getCountry());
        holder.typeText.setText(entry.getType());
        holder.nameText.setText(entry.getName());
		// Cells are recycled, so the picture is reset to grey before the new source is chosen; a
		// previous entry's picture is not left behind.
		holder.mediaImage.setImageResource(R.color.colorGris);

		// A blank media name skips the lookup entirely and the cell ends plain white.
		if(!entry.getMedia().trim().equals("")){
			if(!context.getFileStreamPath(entry.getMedia()+".jpg").exists()){
				File file = new File(AppConfig.DOWNLOAD_DIR_PATH, entry.getMedia()+".jpg");
				if(!file.exists()){
					// With the preference missing, the "" default leaves just the file name, so
					// media "item7" is requested as "item7.jpg"; otherwise it is base +
					// "item7.jpg".
					imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.
							get_image_online_shop_), "")+entry.getMedia()+".jpg", holder.mediaImage);
				}
				else {
					// The URL concatenates the directory and name with no separator, so it names
					// the same file as the File check above only when DOWNLOAD_DIR_PATH ends with
					// a separator.
					imageLoader.loadImage("file://"+AppConfig.DOWNLOAD_DIR_PATH+entry.getMedia()+".jpg", holder.mediaImage);
				}
			}
			else {
				imageLoader.loadImage("file://"+context.getFileStreamPath(entry.getMedia() + ".jpg").getPath(), holder.mediaImage);
			}
		}
		else {
			holder.mediaImage.setImageResource(R.color.colorWhite);
		}
    }

    @Override
    public int getItemCount() {
        return shopItems.size();
    }
	
}
