/*
 * Shows a list of ProfileItem entries as RecyclerView rows from the
 * recycler_view_seen_and_add_item layout. Each row gets identity text, country text and a photo.
 * onBindViewHolder reads the item at the given position and resolves a named photo in this order:
 * internal storage, then the download directory, then a remote address. A blank photo name falls
 * back to a bundled drawable.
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

import models.ProfileItem;
import app.util.AppConfig;
import app.util.ImageUtils;
import belvitra.localizer.R;

import java.io.File;
import java.util.List;

public class SeenAndAddAdapter extends RecyclerView.Adapter<SeenAndAddAdapter.SeenAndAddViewHolder> {

    private Context context;
    /**
     * The caller's list is stored as given. getItemCount reads its current size on each call.
     */
    private List<ProfileItem> profiles;
    /**
     * Opened once from "app_informations"; binding reads the remote profile image base from it.
     */
    private SharedPreferences preferences;
    private ImageUtils imageLoader;

    public SeenAndAddAdapter(Context context, List<ProfileItem> profiles) {
        this.context = context;
        this.profiles = profiles;
        this.preferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        this.imageLoader = new ImageUtils(context);
    }

    @NonNull
    @Override
    public SeenAndAddViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View pv =  LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_seen_and_add_item, parent, false);

        return new SeenAndAddViewHolder(pv);
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    @Override
    public void onBindViewHolder(SeenAndAddViewHolder holder,int position) {

        ProfileItem profile = profiles.get(position);

        holder.avatarView.setText(profile.getIdentity());

        holder.countryView.setText(profile.getCountry());

        // The name is trimmed only for this check. The unmodified name is used to build the file
        // names below, so surrounding spaces stay in them.
        if(!profile.getPhotoName().trim().equals("")){

            // Photo lookup: internal storage first, then the download directory, else the remote address
            if(context.getFileStreamPath(profile.getPhotoName() + ".jpg").exists()){

                imageLoader.loadImage("file://" + context.getFileStreamPath(profile.getPhotoName() + ".jpg").getPath(), holder.photoView);

            }else{

                if(new File(AppConfig.DOWNLOAD_DIR_PATH, profile.getPhotoName() + ".jpg").exists()){

                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + profile.getPhotoName() + ".jpg", holder.photoView);

                }else{

                    // The URL is the preference value for the get_image_profil_ key, or "" if
                    // missing, then the photo name, then ".jpg". For base "B" and name "p1", this
                    // gives "Bp1.jpg".
                    imageLoader.loadImageWithFallback(preferences.getString(context.getString(R.string.get_image_profil_), "") + profile.getPhotoName() + ".jpg", holder.photoView);

                }

            }

        }else{

            // The profil_vieg drawable is used when no photo name is set.
            holder.photoView.setImageResource(R.drawable.profil_vieg);
        }

    }


    /**
     * Caches the avatar, country and photo views so each bind does not search the layout again.
     */
    public class SeenAndAddViewHolder extends RecyclerView.ViewHolder
    {

        public TextView avatarView;
        public TextView countryView;
        public ImageView photoView;

        public SeenAndAddViewHolder(View view) {
            super(view);


            avatarView = view.findViewById(R.id.avatar);

            countryView = view.findViewById(R.id.country);

            photoView = view.findViewById(R.id.photo);
        }

    }

}
