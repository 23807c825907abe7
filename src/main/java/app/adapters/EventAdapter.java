/*
 * Feeds a RecyclerView with event rows, each showing an EventItem's country, type, name, date,
 * time and one picture. onCreateViewHolder inflates the row layout and its holder caches the child
 * views; onBindViewHolder then fills them from the list entry at the given position. The picture
 * is looked for in three places in turn: the app's private files, AppConfig's download directory,
 * and finally a remote base URL kept in the "app_informations" preferences. Media names carry no
 * ".jpg", so that suffix is appended at every step.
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
import models.EventItem;

import java.io.File;
import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {
    /**
     * Holds the caller's own list object; getItemCount and binding read it live, so a caller that
     * edits it must then tell the adapter through a RecyclerView notify call.
     */
    private List<EventItem> events;
    private Context context;
    private ImageUtils imageLoader;
    private SharedPreferences appPreferences;

    public EventAdapter(Context context, List<EventItem> eventList) {
        this.context = context;
        this.events = eventList;

        // Private preferences read on each bind for the remote event image base URL, under the key
        // given by R.string.get_image_event_; if the key is absent the base is "" and only the
        // bare file name is requested.
        appPreferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        // One ImageUtils instance serves every row this adapter binds.
        imageLoader = new ImageUtils(context);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Construit la vue d'un element en plaçant le données dans les elements de la vue.
     */
    @Override
    public void onBindViewHolder(EventViewHolder eventViewHolder, int i) {
        EventItem ev = events.get(i);
        eventViewHolder.countryView.setText(ev.getCountry());
        eventViewHolder.typeView.setText(ev.getType());
        eventViewHolder.nameView.setText(ev.getName());
        // The date-time string is split on the localized R.string.at_for_time text, which split
        // treats as a regular expression: index 0 is the date and index 1 the time, both trimmed.
        // With separator S, "D S T" shows "D" and "T". A value without the separator has no index
        // 1, and the next line then throws.
        eventViewHolder.dateView.setText(ev.getDateTime().split(context.getString(R.string.at_for_time))[0].trim());
        eventViewHolder.timeView.setText(ev.getDateTime().split(context.getString(R.string.at_for_time))[1].trim());

        // Holders are reused, so the gray fill wipes the previous item's picture and stays as a
        // placeholder until a load replaces it.
        eventViewHolder.mainImageView.setImageResource(R.color.colorGris);
        if(!ev.getMedia().trim().equals("")) {
            // Un média avec extension est une vidéo : on affiche sa miniature
            if(!ev.getMedia().contains(".")) {
                // Photo case: the marker is hidden explicitly because a recycled row may still
                // show it from an earlier video.
                eventViewHolder.videoSignalView.setVisibility(View.GONE);
                // First choice is a copy in the app's private files directory, resolved by
                // getFileStreamPath.
                if (context.getFileStreamPath(ev.getMedia() + ".jpg").exists()) {
                    imageLoader.loadImage("file://" + context.getFileStreamPath(ev.getMedia() + ".jpg").getPath(), eventViewHolder.mainImageView);
                } else {
                    // Second choice is the shared download directory from AppConfig.
                    final String download_local = AppConfig.DOWNLOAD_DIR_PATH;
                    if (new File(download_local, ev.getMedia() + ".jpg").exists()) {
                        imageLoader.loadImage("file://" + download_local + ev.getMedia() + ".jpg", eventViewHolder.mainImageView);
                    } else {
                        // Last resort is the network: stored base URL + media name + ".jpg",
                        // loaded through loadImageWithFallback.
                        imageLoader.loadImageWithFallback(appPreferences.getString(context.getString(R.string.get_image_event_), "")+ev.getMedia()+".jpg", eventViewHolder.mainImageView);
                    }
                }
            } else {
                // Video case: the marker is shown and the same three-step lookup runs on the
                // thumbnail name, so media "clip.mp4" with thumbnail "t1" looks for "t1.jpg".
                eventViewHolder.videoSignalView.setVisibility(View.VISIBLE);
                if (context.getFileStreamPath(ev.getVideoThumbnail() + ".jpg").exists()) {
                    imageLoader.loadImage("file://" + context.getFileStreamPath(ev.getVideoThumbnail() + ".jpg").getPath(), eventViewHolder.mainImageView);
                } else {
                    final String download_local = AppConfig.DOWNLOAD_DIR_PATH;
                    if (new File(download_local, ev.getVideoThumbnail() + ".jpg").exists()) {
                        imageLoader.loadImage("file://" + download_local + ev.getVideoThumbnail() + ".jpg", eventViewHolder.mainImageView);
                    } else {
                        imageLoader.loadImageWithFallback(appPreferences.getString(context.getString(R.string.get_image_event_), "")+ev.getVideoThumbnail()+".jpg", eventViewHolder.mainImageView);
                    }
                }
            }
        } else {
            // Blank media loads nothing, hides the video marker and turns the image white.
            eventViewHolder.videoSignalView.setVisibility(View.GONE);
            eventViewHolder.mainImageView.setImageResource(R.color.colorWhite);
        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself; passing
        // the parent still applies the layout's parameters.
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_view_event_item, viewGroup, false);
        return new EventViewHolder(view);
    }

    // Définition d'un Viewholder
    public class EventViewHolder extends RecyclerView.ViewHolder {
        public TextView countryView;
        public TextView typeView;
        public TextView nameView;
        public TextView dateView;
        public TextView timeView;
        public ImageView mainImageView;
        public ImageView videoSignalView;

        /**
         * Each child view is found once per holder, so later binds of this holder skip
         * findViewById.
         */
        public EventViewHolder(View v) {
            super(v);
            countryView = v.findViewById(R.id.country);
            dateView = v.findViewById(R.id.date);
            timeView = v.findViewById(R.id.time);
            typeView = v.findViewById(R.id.type);
            nameView = v.findViewById(R.id.name);
            mainImageView = v.findViewById(R.id.main_image);
            videoSignalView = v.findViewById(R.id.video_signaler);
        }
    }
}
