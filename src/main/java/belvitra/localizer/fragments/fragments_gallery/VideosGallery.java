/*
 * Groups device videos by parent folder into a grid, lets the user open a folder, and returns one
 * or several chosen items to the hosting activity as its result. The views come from onCreateView.
 * onActivityCreated then indexes MediaStore videos, wires the submit button and registers a
 * receiver for in-app broadcasts that reload the folders, return a single pick, or show and hide
 * that button. Opening a folder replaces the folder adapter with one over that folder's paths.
 * Multi-pick positions are read from the static GalleryActivity.selectedIds list.
 */
package belvitra.localizer.fragments.fragments_gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.GalleryAdapter;
import app.adapters.GalleryFolderAdapter;
import app.util.AppConfig;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;

import java.util.ArrayList;
import java.util.Locale;

public class VideosGallery extends Fragment {
    private GridView gridView;
    private FloatingActionButton fabAdd;
    private SharedPreferences appPreferences, userPreferences;
    /**
     * Three parallel lists in which the same index means the same folder: its slash-terminated
     * path, its video paths newest first, and the path used as its cover.
     */
    ArrayList<String> folderPaths = new ArrayList<>();
    ArrayList<ArrayList<String>> folderItems = new ArrayList<>();
    ArrayList<String> folderCovers = new ArrayList<>();
    private String locale = "";

    /**
     * Handles only the four video actions registered in onActivityCreated; each branch acts on the
     * grid or finishes the activity.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(context == null) {return;}

            if(intent.getAction().equals("reload_video_folders")){
                loadVideoFolders();
            }
            else if(intent.getAction().equals("one_vid_selected")){

                // The position extra, with 0 when it is absent, picks an item from the adapter now
                // on the grid. Its string form is returned under path with type video and
                // selection_type unique_selection.
                Intent result = new Intent();
                result.putExtra("type", "video");
                result.putExtra("selection_type", "unique_selection");
                result.putExtra("path", gridView.getAdapter().getItem(intent.getIntExtra("position", 0)).toString());
                getActivity().setResult(getActivity().RESULT_OK, result);
                getActivity().finish();

            }

            else if(intent.getAction().equals("enable_several_vid_selected")){
                // Shows the submit button; the disable action hides it again with GONE, so it
                // takes no layout space.
                fabAdd.setVisibility(View.VISIBLE);
            }
            else if(intent.getAction().equals("disable_several_vid_selected")){
                fabAdd.setVisibility(View.GONE);
            }
        }
    };

    // Stops listening for gallery broadcasts
    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated; unregistering an unregistered receiver
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(mediaReceiver);

        super.onDestroy();
    }

    public void showVideoFolder(ArrayList<String> paths) {

        // Swaps the grid from folders to one folder's videos, leaving the folder lists intact for
        // the next loadVideoFolders call.
        GalleryAdapter vid_adapter = new GalleryAdapter(getActivity(), paths, AppConfig.currentLanguage);
        gridView.setAdapter(vid_adapter);
    }

    /**
     * Keeps every segment except the last, each followed by a slash. For example, movies/clip.mp4
     * gives movies/. A trailing slash yields the grandparent: a/b/ splits to a and b and returns
     * a/, because split drops trailing empty strings.
     */
    public String parentPath(String filepath) {

        String[] s = filepath.split("/");
        String parent_path = "";
        for (int i = 0; i < s.length - 1; i++) {
            parent_path += s[i] + "/";
        }
        return parent_path;
    }

    /**
     * Clears and refills the folder lists on each call, so reload_video_folders rebuilds the index
     * instead of adding to it.
     */
    public void loadVideoFolders() {
        folderPaths.clear();
        folderItems.clear();
        folderCovers.clear();

        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};

        // Newest-first order makes the first row seen for a folder its most recent video, and that
        // row becomes the cover.
        Cursor cursor = getActivity().getContentResolver().query(videoUri, projection, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");

        int pathCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

        while (cursor.moveToNext()) {

            String parent_path = "";
            String path = cursor.getString(pathCol);

            parent_path = parentPath(path);

            // Videos whose parent directory is named temp are excluded.
            if (parent_path.endsWith("/temp/")) {
                continue;
            }

            // A new folder is appended at index folderPaths.size() - 1. folderCovers still holds
            // one entry per earlier folder, so the size check passes and the cover lands at the
            // matching index.
            if(!folderPaths.contains(parent_path)){

                folderPaths.add(parent_path);

                ArrayList<String> videosPathImages = new ArrayList<>();
                videosPathImages.add(path);

                folderItems.add(videosPathImages);

                // The first (most recent) video of a folder becomes its cover
                if(folderCovers.size() < (folderPaths.indexOf(parent_path)+1)){
                    folderCovers.add(folderPaths.indexOf(parent_path), path);
                }
            }
            else{
                // An existing folder gains the path at the end of its list; indexOf scans
                // folderPaths on each row.
                folderItems.get(folderPaths.indexOf(parent_path)).add(path);

                if(folderCovers.size() < (folderPaths.indexOf(parent_path)+1)){
                    folderCovers.add(folderPaths.indexOf(parent_path), path);
                }
            }
        }

        cursor.close();

        GalleryFolderAdapter folder_adapter = new GalleryFolderAdapter(getActivity(), folderPaths, folderItems, folderCovers);
        gridView.setAdapter(folder_adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // These static fields tell GalleryActivity that a video folder's contents are now
                // displayed.
                GalleryActivity.viewMode = "file";
                GalleryActivity.contentType = "folder_video_content";

                // The cast assumes GalleryFolderAdapter.getItem returns the folder's list of
                // paths.
                ArrayList<String> items = (ArrayList<String>) gridView.getAdapter().getItem(position);

                showVideoFolder(items);
            }
        });

    }

    // Sets up the folder grid, the multiple selection button and the broadcast receiver
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with an empty selection list before the grid is filled.
        GalleryActivity.selectedIds = new ArrayList<>();
        loadVideoFolders();

        // Collects the item at each selected position into a list returned under path with
        // selection_type multiple_selection, then closes the activity.
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> mutliple_selected_items = new ArrayList<>();

                for (int i = 0; i < GalleryActivity.selectedIds.size(); i++) {
                    // The ids are positions in the adapter currently on the grid; an id past its
                    // end would make getItem fail.
                    mutliple_selected_items.add(gridView.getAdapter().getItem(GalleryActivity.selectedIds.get(i)).toString());
                }

                Intent result = new Intent();
                result.putExtra("type", "video");
                result.putExtra("selection_type", "multiple_selection");
                result.putExtra("path", mutliple_selected_items);
                getActivity().setResult(getActivity().RESULT_OK, result);
                getActivity().finish();
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("reload_video_folders");
        intentFilter.addAction("one_vid_selected");
        intentFilter.addAction("enable_several_vid_selected");
        intentFilter.addAction("disable_several_vid_selected");
        // Registered as not exported, so broadcasts from other apps are not delivered; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(getActivity(), mediaReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        Configuration conf_force_locale = new Configuration();
        // A stored value of fr or en forces that locale on the resources before inflation;
        // anything else keeps the current configuration.
        switch (locale) {
            case "fr":
                conf_force_locale.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf_force_locale, null);
                break;
            case "en":
                conf_force_locale.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf_force_locale, null);
                break;
        }


        // The video screen inflates the photo gallery layout, so it relies on that layout
        // providing the gridView and fab_add ids, both of which must be set before
        // onActivityCreated uses them.
        View rootView = inflater.inflate(R.layout.fragment_photos_gallery, container, false);

        gridView = rootView.findViewById(R.id.gridView);
        fabAdd = rootView.findViewById(R.id.fab_add);

        return rootView;
    }
}
