/*
 * Lists device images grouped by parent folder in a grid and hands the user's pick back to the
 * hosting activity as its result. onCreateView inflates the layout and keeps the grid and button,
 * then onActivityCreated builds the folder index from MediaStore, wires the multiple-selection
 * button and registers a receiver for in-app broadcasts. Tapping a folder swaps the grid to that
 * folder's images. A one_pic_selected broadcast or a button tap puts the chosen paths into the
 * result intent and finishes the activity. Selected positions live in the static
 * GalleryActivity.selectedIds list, which other code shares.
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

import app.adapters.GalleryFolderAdapter2;
import app.adapters.GalleryImageAdapter;
import app.util.AppConfig;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;

import java.util.ArrayList;
import java.util.Locale;

public class PhotosGallery extends Fragment {
    private GridView gridView;
    private FloatingActionButton fabAdd;
    private SharedPreferences appPreferences, userPreferences;
    /**
     * folderPaths, folderItems and folderCovers are parallel lists: index i in each describes the
     * same folder, holding its path with a trailing slash, its image paths newest first, and its
     * cover path.
     */
    ArrayList<String> folderPaths = new ArrayList<>();
    ArrayList<ArrayList<String>> folderItems = new ArrayList<>();
    ArrayList<String> folderCovers = new ArrayList<>();
    private String locale = "";


    /**
     * Reacts only to the four actions added to the filter in onActivityCreated; other code drives
     * this grid by sending those broadcasts.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(context == null) {return;}

            if(intent.getAction().equals("reload_image_folders")){
                loadPhotoFolders();
            }
            else if(intent.getAction().equals("one_pic_selected")){

                // Single pick: the position extra indexes whatever adapter is on the grid, with 0
                // when the extra is absent. That item's string form goes back as path, with type
                // photo and selection_type unique_selection, and the activity then closes.
                Intent result = new Intent();
                result.putExtra("type", "photo");
                result.putExtra("selection_type", "unique_selection");
                result.putExtra("path", gridView.getAdapter().getItem(intent.getIntExtra("position", 0)).toString());
                getActivity().setResult(getActivity().RESULT_OK, result);
                getActivity().finish();

            }
            else if(intent.getAction().equals("enable_several_pic_selected")){
                // Multiple-selection mode is switched on and off from outside by broadcast; the
                // button is how the chosen set is submitted.
                fabAdd.setVisibility(View.VISIBLE);
            }
            else if(intent.getAction().equals("disable_several_pic_selected")){
                fabAdd.setVisibility(View.GONE);
            }
        }
    };

    // Stops listening for gallery broadcasts
    @Override
    public void onDestroy() {
        // Must pair with the registration in onActivityCreated, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mediaReceiver);

        super.onDestroy();
    }

    public void showPhotoFolder(ArrayList<String> paths){

        // Replaces the folder adapter with one over a single folder's paths. The folder lists stay
        // filled, and a later loadPhotoFolders call brings back the folder view.
        GalleryImageAdapter img_adapter = new GalleryImageAdapter(getActivity(), paths, AppConfig.currentLanguage);
        gridView.setAdapter(img_adapter);

    }

    /**
     * Returns everything up to and including the last slash, rebuilt segment by segment. For
     * example, /storage/DCIM/a.jpg splits into "", storage, DCIM and a.jpg, which gives
     * /storage/DCIM/. A path with no slash, or an empty path, yields an empty string.
     */
    public String parentPath(String filepath) {

        String [] s = filepath.split("/");
        String parent_path = "";
        for(int i=0; i<s.length - 1; i++){
            parent_path += s[i]+"/";
        }
        return parent_path;
    }

    /**
     * Rebuilds the three folder lists from scratch, so a repeated call such as on
     * reload_image_folders never duplicates entries. It then shows the folders and makes a tap
     * open one.
     */
    public void loadPhotoFolders() {
        folderPaths.clear();
        folderItems.clear();
        folderCovers.clear();

        Uri videoUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        // Sorting newest first makes each folder's first row its latest image, and orders the
        // folders by their latest image.
        Cursor cursor = getActivity().getContentResolver().query(videoUri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        int pathCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        while (cursor.moveToNext()) {
            String parent_path = "";
            String path = cursor.getString(pathCol);

            parent_path = parentPath(path);

            // Images directly inside any directory named temp are left out of the index.
            if(parent_path.endsWith("/temp/")){
                continue;
            }

            // An unseen folder is appended, so its index is folderPaths.size() - 1; folderItems
            // and folderCovers then gain their entry at that same index, because folderCovers had
            // exactly that many elements.
            if(!folderPaths.contains(parent_path)){

                folderPaths.add(parent_path);

                ArrayList<String> imagesPath = new ArrayList<>();
                imagesPath.add(path);

                folderItems.add(imagesPath);

                // The first (most recent) image of a folder becomes its cover
                if(folderCovers.size() < (folderPaths.indexOf(parent_path)+1)){
                    folderCovers.add(folderPaths.indexOf(parent_path), path);
                }
            }
            else{
                // A known folder gets the path appended, which keeps its list newest first.
                folderItems.get(folderPaths.indexOf(parent_path)).add(path);

                if(folderCovers.size() < (folderPaths.indexOf(parent_path)+1)){
                    folderCovers.add(folderPaths.indexOf(parent_path), path);
                }
            }
        }
        cursor.close();

        GalleryFolderAdapter2 folder_adapter = new GalleryFolderAdapter2(getActivity(), folderPaths, folderItems, folderCovers);
        gridView.setAdapter(folder_adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Static flags on GalleryActivity record that the grid now shows the files of an
                // image folder.
                GalleryActivity.viewMode = "file";
                GalleryActivity.contentType = "folder_image_content";

                // The unchecked cast relies on the folder adapter's getItem returning that
                // folder's list of paths.
                ArrayList<String> items = (ArrayList<String>) gridView.getAdapter().getItem(position);

                showPhotoFolder(items);
            }
        });
    }


    // Sets up the folder grid, the multiple selection button and the broadcast receiver
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // selectedIds is reset before the folders load, so positions picked on an earlier screen
        // are not carried over.
        GalleryActivity.selectedIds = new ArrayList<>();
        loadPhotoFolders();

        // Sends back the item at every selected position as a list under path, with selection_type
        // multiple_selection. An empty selection sends an empty list.
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> mutliple_selected_items = new ArrayList<>();

                // Each stored id is used as a position in the adapter currently on the grid, in
                // list order.
                for(int i=0; i<GalleryActivity.selectedIds.size();i++){
                    mutliple_selected_items.add(gridView.getAdapter().getItem(GalleryActivity.selectedIds.get(i)).toString());
                }

                Intent result = new Intent();
                result.putExtra("type", "photo");
                result.putExtra("selection_type", "multiple_selection");
                result.putExtra("path", mutliple_selected_items);
                getActivity().setResult(getActivity().RESULT_OK, result);
                getActivity().finish();

            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("reload_image_folders");
        intentFilter.addAction("one_pic_selected");
        intentFilter.addAction("enable_several_pic_selected");
        intentFilter.addAction("disable_several_pic_selected");
        // Not exported, so only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(getActivity(), mediaReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        Configuration conf_force_locale = new Configuration();
        // Only fr and en force a locale; any other stored value, including the empty default,
        // leaves the resources unchanged.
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


        // onCreateView runs before onActivityCreated, so gridView and fabAdd are assigned by the
        // time loadPhotoFolders and the button wiring use them.
        View rootView = inflater.inflate(R.layout.fragment_photos_gallery, container, false);

        gridView = rootView.findViewById(R.id.gridView);
        fabAdd = rootView.findViewById(R.id.fab_add);

        return rootView;
    }
}
