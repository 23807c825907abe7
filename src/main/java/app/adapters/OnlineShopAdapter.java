/*
 * Fills RecyclerView rows for online shops with country, type, name and one image. Each bind first
 * sets the image to gray, then looks for "<media>.jpg" in the app's private files, then in
 * AppConfig's download directory, and otherwise requests it from a base URL kept under
 * R.string.get_image_online_shop_ in the "app_informations" preferences. There is no video or date
 * handling here, and a blank media leaves a white image.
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

import app.util.AppConfig;
import app.util.ImageUtils;
import belvitra.localizer.R;
import models.OnlineShopItem;

import java.io.File;
import java.util.List;

/**
 * Représente l'objet responsable du contenu de la liste Recycler view.
 * L'adaptateur est notamment chargé de la construction des vues de chaque élement de la liste.
 */
public class OnlineShopAdapter extends RecyclerView.Adapter<OnlineShopAdapter.OnlineShopViewHolder> {
    /**
     * The caller's list, read directly on each count and bind.
     */
    private List<OnlineShopItem> shops;
    private Context context;
    private ImageUtils imageLoader;
    private SharedPreferences appPreferences;

    public OnlineShopAdapter(Context context, List<OnlineShopItem> shopList) {
        this.context = context;
        this.shops = shopList;

        // Read on each bind for the shop image base URL.
        appPreferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        imageLoader = new ImageUtils(context);
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    /**
     * Construit la vue d'un element en plaçant le données dans les elements de la vue.
     */
    @Override
    public void onBindViewHolder(OnlineShopViewHolder onlineShopViewHolder, int i) {
        OnlineShopItem on = shops.get(i);
        onlineShopViewHolder.countryView.setText(on.getCountry());
        onlineShopViewHolder.typeView.setText(on.getType());
        onlineShopViewHolder.nameView.setText(on.getName());

        // Recycled holders keep their last image, so gray is set before any load.
        onlineShopViewHolder.mediaView.setImageResource(R.color.colorGris);
        // Whitespace-only media is treated as empty thanks to trim.
        if(!on.getMedia().trim().equals("")) {
            // A copy in private app storage wins over every other source.
            if(context.getFileStreamPath(on.getMedia()+".jpg").exists())
            {
                imageLoader.loadImage("file://" + context.getFileStreamPath(on.getMedia()+".jpg").getPath(), onlineShopViewHolder.mediaView);
            } else {
                // Next, the download directory configured in AppConfig.
                final String download_local = AppConfig.DOWNLOAD_DIR_PATH;
                if(new File(download_local, on.getMedia()+".jpg").exists()) {
                    imageLoader.loadImage("file://" + download_local + on.getMedia()+".jpg", onlineShopViewHolder.mediaView);
                } else {
                    // The network is used only when neither local copy exists: base "B" and media
                    // "m1" request "B" + "m1.jpg", so the stored base must already end with
                    // whatever separator the URL needs.
                    imageLoader.loadImageWithFallback(appPreferences.getString(context.getString(R.string.get_image_online_shop_), "")+on.getMedia()+".jpg", onlineShopViewHolder.mediaView);
                }
            }
        } else {
            onlineShopViewHolder.mediaView.setImageResource(R.color.colorWhite);
        }
    }

    @Override
    public OnlineShopViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates horiz_online_shop_item without attaching it; RecyclerView does that.
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.horiz_online_shop_item, viewGroup, false);
        return new OnlineShopViewHolder(view);
    }

    // Définition d'un Viewholder
    public class OnlineShopViewHolder extends RecyclerView.ViewHolder {
        public TextView countryView;
        public TextView typeView;
        public TextView nameView;
        public ImageView mediaView;

        public OnlineShopViewHolder(View v) {
            super(v);
            countryView = v.findViewById(R.id.country);
            typeView = v.findViewById(R.id.type);
            nameView = v.findViewById(R.id.name);
            mediaView = v.findViewById(R.id.media);
        }
    }

}
