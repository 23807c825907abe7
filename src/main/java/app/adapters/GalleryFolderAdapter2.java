/*
 * Shows phone gallery folders in a list, each row giving the folder's last path segment as its
 * name and a thumbnail that Glide loads. The three lists passed to the constructor are parallel:
 * index i of folderPaths, folderImages and thumbnailPaths all describe the same folder, and the
 * row count follows folderPaths.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import belvitra.localizer.R;

import java.util.ArrayList;

/**
 * mobile phone gallery listings adapter for folder
 * */

public class GalleryFolderAdapter2 extends BaseAdapter{
	
	private Context context;
	private ArrayList<ArrayList<String>> folderImages;
	private ArrayList<String> folderPaths;
	private ArrayList<String> thumbnailPaths;

	public GalleryFolderAdapter2(Context c, ArrayList<String> folderPaths, 
			ArrayList<ArrayList<String>> folderImages, ArrayList<String> thumbnailPaths) {
		this.context = c;
		this.folderPaths = folderPaths;
		this.folderImages = folderImages;
		this.thumbnailPaths = thumbnailPaths;
	}

	/**
	 * Returns the text after the last slash: "/sdcard/DCIM/Camera" gives "Camera", and a path with
	 * no slash comes back whole. split drops trailing empty strings, so "a/b/" gives "b".
	 */
	public String getFileName(String path){
		String[] temptabTwo = path.split("/");
		return  temptabTwo[temptabTwo.length - 1];
	}
	
	@Override
	public int getCount() {
		return folderPaths.size();
	}

	@Override
	public Object getItem(int position) {
		// Hands back the folder's list of image paths, not the folder path.
		return folderImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = vi.inflate(R.layout.gallery_folder_item, null);
		ImageView folderImage = itemView.findViewById(R.id.image);
		TextView folderName = itemView.findViewById(R.id.name);
		folderName.setText(getFileName(folderPaths.get(position)));
		Glide.with(parent.getContext()).asBitmap().load(thumbnailPaths.get(position)).into(folderImage);
		
		return itemView;
	}
}
