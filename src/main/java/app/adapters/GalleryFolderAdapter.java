/*
 * Lists gallery folders as rows with a thumbnail and a label, reading names, image groups and
 * thumbnail paths from parallel lists at the same position. getView inflates gallery_folder_item
 * anew, labels it with the last path segment of the name and lets Glide load the thumbnail from a
 * file URI.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import belvitra.localizer.R;

import java.util.ArrayList;

public class GalleryFolderAdapter extends BaseAdapter {

    private Context context;

    ArrayList<String> names, filePaths;
    private ArrayList<ArrayList<String>> groups;

    int columnWidth;

    public GalleryFolderAdapter(Context context, ArrayList<String> names, ArrayList<ArrayList<String>> groups, ArrayList<String> paths) {
        this.context = context;
        this.names = names;
        this.groups = groups;
        this.filePaths = paths;

        Resources r = Resources.getSystem();

        // Half the device screen width in pixels from system metrics, e.g. 540 on a
        // 1080-pixel-wide screen.
        this.columnWidth = r.getDisplayMetrics().widthPixels / 2;
    }

    /**
     * Returns the text after the last "/": "a/b/Camera" gives "Camera", a name without "/" comes
     * back whole, and a trailing "/" is ignored because split drops trailing empty entries.
     */
    public String fileName(String path) {
        String names[] = path.split("/");

        return names[names.length - 1];
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the folder's list of paths, not its name.
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.gallery_folder_item, null);

        ImageView thumbnail = view.findViewById(R.id.image);
        TextView name = view.findViewById(R.id.name);

        name.setText(fileName(names.get(position)));

        Glide.with(context).asBitmap().load("file://" + filePaths.get(position)).into(thumbnail);

        return view;
    }
}
