/*
 * Shows each Subscriber's avatar text, country and profile photo in a RecyclerView. The photo is
 * looked up as photoName.jpg in internal file storage, then in AppConfig.DOWNLOAD_DIR_PATH, and
 * otherwise loaded from a URL whose base comes from the app_informations preferences; a blank
 * photo name shows a bundled default image.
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

import models.Subscriber;
import app.util.AppConfig;
import app.util.ImageUtils;

import belvitra.localizer.R;

import java.io.File;
import java.util.List;

public class SubscriberAdapter extends RecyclerView.Adapter<SubscriberAdapter.SubscriberViewHolder> {

    private Context context;

    private List<Subscriber> subscribers;

    private SharedPreferences prefs;

    private ImageUtils imgUtils;

    public SubscriberAdapter(Context context, List<Subscriber> subscribers) {

        this.context = context;

        this.subscribers = subscribers;

        prefs = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        imgUtils = new ImageUtils(context);
    }

    @Override
    public int getItemCount() {

        return subscribers.size();

    }

    @Override
    public void onBindViewHolder(final SubscriberViewHolder holder, int position) {
        Subscriber subscriber = subscribers.get(position);

        // getAvatar() is set as text, not loaded as an image.
        holder.avatar.setText(subscriber.getAvatar());

        holder.country.setText(subscriber.getCountry());

        // Blank or whitespace-only names skip every lookup, and the else branch sets the default
        // so a recycled row drops the previous subscriber's photo.
        if (!subscriber.getPhotoName().trim().equals("")) {

            if (!this.context.getFileStreamPath(subscriber.getPhotoName()+".jpg").exists()) {

                File file = new File(AppConfig.DOWNLOAD_DIR_PATH, subscriber.getPhotoName() + ".jpg");

                if (!file.exists()) {
                    String getImage_url = prefs.getString(context.getString(R.string.get_image_profil_),  "");
                    // Example: base "…/profile/" and photo name "u42" load "…/profile/u42.jpg";
                    // the fallback loader is used only for this remote case.
                    String img_url = getImage_url + subscriber.getPhotoName() + ".jpg";
                    imgUtils.loadImageWithFallback(img_url, holder.photo);
                }
                else {
                    // The path is joined by plain concatenation, so DOWNLOAD_DIR_PATH needs its
                    // trailing separator here, whereas the File check above adds one itself.
                    imgUtils.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + subscriber.getPhotoName() + ".jpg", holder.photo);
                }

            }
            else {

                imgUtils.loadImage("file://" + this.context.getFileStreamPath(subscriber.getPhotoName() + ".jpg").getPath(), holder.photo);
            }
        }
        else {
            holder.photo.setImageResource(R.drawable.profil_vieg);
        }

    }

    @Override
    public SubscriberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_subscriber_item, parent, false);

        return new SubscriberViewHolder(v);
    }


    public class SubscriberViewHolder extends RecyclerView.ViewHolder {

        public TextView avatar, country;
        public ImageView photo;

        public SubscriberViewHolder(View view) {
            super(view);

            avatar = view.findViewById(R.id.avatar);
            country = view.findViewById(R.id.country);
            photo = view.findViewById(R.id.photo);
        }

    }
}
