/*
 * Shows a list of SeenItem entries as RecyclerView rows from the recycler_view_seen_item layout,
 * filling identity text, country text and a photo. The holder caches the three views once per
 * inflated row, and onBindViewHolder fills them for each position. A named photo is looked up
 * first in internal storage, then in the download directory, and otherwise fetched from a remote
 * address built from a preference value.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import models.SeenItem;
import app.util.AppConfig;
import app.util.ImageUtils;
import belvitra.localizer.R;

import java.io.File;
import java.util.List;

public class SeenAdapter extends RecyclerView.Adapter<SeenAdapter.SeenViewHolder> {

    /**
     * Used at bind time for string resources and internal-storage file checks.
     */
    private Context context;
    private List<SeenItem> seenProfiles;
    /**
     * Preferences file "app_informations", opened once; each bind reads the profile image base
     * address from it.
     */
    private SharedPreferences preferences;
    private ImageUtils imageLoader;

    public SeenAdapter(Context context, List<SeenItem> seenProfiles) {
        this.context = context;
        this.seenProfiles = seenProfiles;
        this.preferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        this.imageLoader = new ImageUtils(context);
    }

    @NonNull
    @Override
    public SeenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View pv =  LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_seen_item, parent, false);

        return new SeenViewHolder(pv);
    }

    @Override
    public int getItemCount() {
        return seenProfiles.size();
    }

    @Override
    public void onBindViewHolder(SeenViewHolder holder,int position) {

        SeenItem seenItem = seenProfiles.get(position);

        // The identity string goes into the view with id avatar, as text.
        holder.avatarView.setText(seenItem.getIdentity());

        holder.countryView.setText(seenItem.getCountry());

        // A photo name that is empty after trimming skips the file lookup entirely and shows the
        // profil_vieg drawable.
        if(!seenItem.getPhotoName().trim().equals("")){

            // Photo lookup: internal storage first, then the download directory, else the remote address
            if(context.getFileStreamPath(seenItem.getPhotoName() + ".jpg").exists()){

                imageLoader.loadImage("file://" + context.getFileStreamPath(seenItem.getPhotoName() + ".jpg").getPath(), holder.photoView);

            }else{

                if(new File(AppConfig.DOWNLOAD_DIR_PATH, seenItem.getPhotoName() + ".jpg").exists()){

                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + seenItem.getPhotoName() + ".jpg", holder.photoView);

                }else{

                    // The remote address is built from the preference under the get_image_profil_
                    // key, not the product key, plus the photo name and ".jpg". If the preference
                    // is unset, the base is "".
                    imageLoader.loadImageWithFallback(preferences.getString(context.getString(R.string.get_image_profil_), "") + seenItem.getPhotoName() + ".jpg", holder.photoView);

                }

            }

        }else{

            holder.photoView.setImageResource(R.drawable.profil_vieg);
        }

    }


    /**
     * Holds the three row views, looked up once when the row is inflated.
     */
    public class SeenViewHolder extends RecyclerView.ViewHolder {

        public TextView avatarView;
        public TextView countryView;
        public ImageView photoView;

        public SeenViewHolder(View view) {
            super(view);


            avatarView = view.findViewById(R.id.avatar);

            countryView = view.findViewById(R.id.country);

            photoView = view.findViewById(R.id.photo);
        }

    }

}
