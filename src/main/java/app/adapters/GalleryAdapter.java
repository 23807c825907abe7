/*
 * Backs a grid of media files given as paths: each cell shows a Glide-loaded thumbnail and a
 * selection mark, and taps or long presses build a selection held in the static
 * GalleryActivity.selectedIds. Each accepted pick adds one to AppConfig.pendingCount and the
 * file's size in bytes to AppConfig.lastSyncTime, and each unpick subtracts both, so these shared
 * totals follow the selection. Broadcasts announce changes: one_vid_selected with the position for
 * a single pick, and enable_ or disable_several_vid_selected after every toggle in multi-select
 * mode.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.AppConfig;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
    private Context context;

    private ArrayList<String> paths;

    /**
     * Matched against "spot_item", "main_media" and "small_ad_media"; any other value gets no
     * count cap and toggles selection on long press.
     */
    private String mediaType;

    public GalleryAdapter(Context context, ArrayList<String> paths, String mediaType) {

        this.context = context;

        this.paths = paths;

        this.mediaType = mediaType;
    }

    @Override
    public int getCount() {
        return this.paths.size();
    }

    @Override
    public Object getItem(int position) {
        return this.paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.gallery_image_item, null);

        final ImageView image = v.findViewById(R.id.image);

        final ImageView selected = v.findViewById(R.id.selected);

        // The mark is only ever set VISIBLE here, never GONE, which works because every call
        // inflates a new row and ignores convertView; reusing convertView would also need GONE for
        // unselected positions.
        if (GalleryActivity.selectedIds.contains(position)) {
            selected.setVisibility(View.VISIBLE);
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View selectedView) {

                // File.length() gives bytes (0L for a missing file), so the total kept in
                // AppConfig.lastSyncTime is a byte count.
                long videolength = new File(paths.get(position)).length();

                // A non-empty selection means multi-select mode, where a tap toggles this item;
                // with nothing selected the tap is a single pick, handled in the else branch.
                if (GalleryActivity.selectedIds.size()!=0) {

                    if (GalleryActivity.selectedIds.contains(position)) {

                        selected.setVisibility(View.GONE);

                        // Finds the index of the entry equal to position and removes at that
                        // index, so that value is dropped rather than whatever sits at index
                        // position.
                        GalleryActivity.selectedIds.remove(GalleryActivity.selectedIds.indexOf(position));

                        AppConfig.pendingCount--;

                        AppConfig.lastSyncTime = AppConfig.lastSyncTime - videolength;

                    }
                    else {


                        // Checked before adding: with 20,000,000 bytes counted, a 6,000,000-byte
                        // file makes 26,000,000 > 25,000,000, so the toast shows and nothing
                        // changes; a total landing exactly on 25,000,000 passes.
                        if (AppConfig.lastSyncTime+videolength>25000000 ) {

                            Toast.makeText(context, context.getString(R.string.error_media_too_length), Toast.LENGTH_LONG).show();

                            return;

                        }


                        // Only spot_item caps the number of items: once pendingCount reaches
                        // AppConfig.thumbnailSize, say 5 of 5, the pick is refused and the nb_item
                        // placeholder in the message is replaced by that cap.
                        if (mediaType.equals("spot_item") && AppConfig.pendingCount >= AppConfig.thumbnailSize) {

                            String msg = context.getString(R.string.limit_image_selction_reached).replace("nb_item", "" + AppConfig.thumbnailSize);

                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                            return;
                        }


                        GalleryActivity.selectedIds.add(position);

                        selected.setVisibility(View.VISIBLE);

                        AppConfig.pendingCount++;

                        AppConfig.lastSyncTime = AppConfig.lastSyncTime + videolength;
                    }

                    // Every toggle ends with a broadcast saying whether anything is still
                    // selected; after the last item is removed, the next tap takes the single-pick
                    // branch.
                    if (GalleryActivity.selectedIds.size()==0) {
                        Intent intent = new Intent();
                        intent.setAction("disable_several_vid_selected");
                        context.sendBroadcast(intent);
                    }
                    else {
                        Intent intent = new Intent();
                        intent.setAction("enable_several_vid_selected");
                        context.sendBroadcast(intent);
                    }

                }
                else {

                    // Single pick: the same byte limit applies but no count cap, and both totals
                    // grow while the position is broadcast instead of being added to selectedIds.
                    if (AppConfig.lastSyncTime+videolength<=25000000 ) {

                        Intent intent = new Intent();
                        intent.putExtra("position", position);
                        intent.setAction("one_vid_selected");
                        context.sendBroadcast(intent);

                        AppConfig.pendingCount++;

                        AppConfig.lastSyncTime = AppConfig.lastSyncTime + videolength;

                    }
                    else  {
                        Toast.makeText(context, context.getString(R.string.error_media_too_length), Toast.LENGTH_LONG).show();
                    }

                }


            }
        });

        // For types other than main_media and small_ad_media a long press toggles selection like a
        // multi-select tap, which is how that mode starts from an empty selection; for those two
        // it acts as a single pick.
        image.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View selectedView) {

                long videolength = new File(paths.get(position)).length();

                if (!mediaType.equals("main_media") && !mediaType.equals("small_ad_media")) {

                    if (GalleryActivity.selectedIds.contains(position)) {

                        selected.setVisibility(View.GONE);

                        GalleryActivity.selectedIds.remove(GalleryActivity.selectedIds.indexOf(position));

                        AppConfig.pendingCount--;

                        AppConfig.lastSyncTime = AppConfig.lastSyncTime - videolength;

                    } else {

                        if (AppConfig.lastSyncTime + videolength > 25000000) {

                            Toast.makeText(context, context.getString(R.string.error_media_too_length), Toast.LENGTH_LONG).show();

                            return true;
                        }


                        if (mediaType.equals("spot_item") && AppConfig.pendingCount >= AppConfig.thumbnailSize) {

                            String msg = context.getString(R.string.limit_image_selction_reached).replace("nb_item", "" + AppConfig.thumbnailSize);

                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                            return true;
                        }


                        GalleryActivity.selectedIds.add(position);

                        selected.setVisibility(View.VISIBLE);

                        AppConfig.pendingCount++;

                        AppConfig.lastSyncTime = AppConfig.lastSyncTime + videolength;


                    }

                    if (GalleryActivity.selectedIds.size() == 0) {
                        Intent intent = new Intent();
                        intent.setAction("disable_several_vid_selected");
                        context.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("enable_several_vid_selected");
                        context.sendBroadcast(intent);
                    }

                }
                else  {

                    if (AppConfig.lastSyncTime + videolength > 25000000) {

                        Toast.makeText(context, context.getString(R.string.error_media_too_length), Toast.LENGTH_LONG).show();

                        return true;
                    }

                    Intent intent = new Intent();
                    intent.putExtra("position", position);
                    intent.setAction("one_vid_selected");
                    context.sendBroadcast(intent);

                    AppConfig.pendingCount++;

                    AppConfig.lastSyncTime = AppConfig.lastSyncTime + videolength;

                }

                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                return true;
            }
        });

        // Glide loads the file at this path as a bitmap into the thumbnail off the main thread.
        com.bumptech.glide.Glide.with(parent.getContext()).asBitmap().load(this.paths.get(position)).into(image);

        return v;
    }
}
