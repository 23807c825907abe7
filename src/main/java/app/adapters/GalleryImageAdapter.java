/*
 * Shows gallery images in a grid and turns taps and long taps into selection changes, which the
 * hosting screen learns about through broadcasts. Selection state lives outside the adapter, in
 * GalleryActivity.selectedIds (the positions) and AppConfig.pendingCount (a running count), and
 * each click path updates both. While nothing is selected, a tap picks a single image. Once a long
 * tap has started a multi-selection, taps toggle entries, and each mode caps how many can be
 * picked.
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

import com.bumptech.glide.Glide;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;

import app.util.AppConfig;

import java.util.ArrayList;

/**
 * mobile phone gallery listings adapter
 * */

public class GalleryImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> imagePaths;
	/**
	 * A mode string chosen by the caller. It picks which cap applies and decides whether a long
	 * tap picks one image or starts a multi-selection.
	 */
	private String selectionMode;

	public GalleryImageAdapter(Context c, ArrayList<String> imagePaths, String selectionMode) {
		this.context = c;
		this.imagePaths = imagePaths;
		this.selectionMode = selectionMode;
	}
	
	@Override
	public int getCount() {
		return imagePaths.size();
	}

	@Override
	public Object getItem(int position) {
		return imagePaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View itemView = vi.inflate(R.layout.gallery_image_item, null);
		
		final ImageView imageBig = itemView.findViewById(R.id.image);
		final ImageView imageSelect = itemView.findViewById(R.id.selected);
		
		// A new row is inflated on every call, so the check mark is switched on here for positions
		// that are already selected; this keeps marks correct after scrolling.
		if(GalleryActivity.selectedIds.contains(position)){
			imageSelect.setVisibility(View.VISIBLE);
			
		}
	
		imageBig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty selection, a tap is a single pick: the position goes out with
				// "one_pic_selected" and the count rises by one.
				if(GalleryActivity.selectedIds.size() == 0){
					Intent i = new Intent();
					i.putExtra("position", position);
					i.setAction("one_pic_selected");
					context.sendBroadcast(i);
					AppConfig.pendingCount ++;
					
				}
				else {
					if(GalleryActivity.selectedIds.contains(position)){
						imageSelect.setVisibility(View.GONE);
						
						// indexOf turns the position value into its index in the list, so
						// remove(int) takes out the entry equal to position, not the entry stored
						// at index position.
						GalleryActivity.selectedIds.remove(GalleryActivity.selectedIds.indexOf(position));
						AppConfig.pendingCount --;
					}
					else {
						// Each mode has its own cap, and an add is refused with a toast once
						// pendingCount has reached it; the toast shows the cap number in place of
						// "nb_item". For "spot_item", with AppConfig.thumbnailSize at 3 and
						// pendingCount at 3, the tap returns without adding. Modes not named in
						// this chain have no cap.
						if (selectionMode.equals("more_image")){
							if(AppConfig.pendingCount >= AppConfig.minZoom){
								Toast.makeText(context, context.getString(R.string.
										limit_image_selction_reached).replace("nb_item", "" + AppConfig.minZoom), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						else if(selectionMode.equals("spot_item")){
							if(AppConfig.pendingCount >= AppConfig.thumbnailSize){
								Toast.makeText(context, context.getString(R.string.
										limit_image_selction_reached).replace("nb_item", "" + AppConfig.thumbnailSize), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						else if(selectionMode.equals("product_image")){
							if(AppConfig.pendingCount >= AppConfig.maxRetries){
								Toast.makeText(context, context.getString(R.string.
										limit_image_selction_reached).replace("nb_item", "" + AppConfig.maxRetries), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						else if(selectionMode.equals("small_ad_media")){
							if(AppConfig.pendingCount >= AppConfig.requestTimeout){
								Toast.makeText(context, context.getString(R.string.
										limit_image_selction_reached).replace("nb_item", "" + AppConfig.requestTimeout), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						else if(selectionMode.equals("message_image")){
							if(AppConfig.pendingCount >= AppConfig.previewSize){
								Toast.makeText(context, context.getString(R.string.
										limit_image_selction_reached).replace("nb_item", "" + AppConfig.previewSize), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						GalleryActivity.selectedIds.add(position);
						imageSelect.setVisibility(View.VISIBLE);
						AppConfig.pendingCount ++;
					}
					// After each toggle, the host is told whether multi-selection is still active:
					// "disable_several_pic_selected" when the last entry was just removed,
					// otherwise "enable_several_pic_selected".
					Intent i;
					if(GalleryActivity.selectedIds.size() == 0) {
						i = new Intent();
						i.setAction("disable_several_pic_selected");
					}
					else {
						i = new Intent();
						i.setAction("enable_several_pic_selected");
					}
					context.sendBroadcast(i);
				}
			}
			
			
			
		});
		
		imageBig.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// In these three modes only one image may be chosen, so a long tap acts as a
				// single pick and sends "one_pic_selected" with the position.
				if(selectionMode.equals("main_media") || selectionMode.equals("map_icon")
						|| selectionMode.equals("online_shop_image")){
					Intent i = new Intent();
					i.putExtra("position", position);
					i.setAction("one_pic_selected");
					context.sendBroadcast(i);
					AppConfig.pendingCount ++;
					
					return true;
				}
				else {
					// In other modes a long tap toggles the image, with the same caps and
					// broadcasts as the tap path. On an empty selection this is what starts a
					// multi-selection, because later taps then reach the toggling branch.
					if(GalleryActivity.selectedIds.contains(position)){
						imageSelect.setVisibility(View.GONE);
						
						GalleryActivity.selectedIds.remove(GalleryActivity.selectedIds.indexOf(position));
						AppConfig.pendingCount --;
					}
					else {
						if (selectionMode.equals("more_image")){
							if(AppConfig.pendingCount >= AppConfig.minZoom){
								Toast.makeText(context, context.getString(R.string.
										limit_image_selction_reached).replace("nb_item", "" + AppConfig.minZoom), Toast.LENGTH_SHORT).show();
								return true;
							}
						}
						else if(selectionMode.equals("spot_item")){
							if(AppConfig.pendingCount >= AppConfig.thumbnailSize){
								Toast.makeText(context, context.getString(R.string.
										limit_image_selction_reached).replace("nb_item", "" + AppConfig.thumbnailSize), Toast.LENGTH_SHORT).show();
								return true;
							}
						}
						else if(selectionMode.equals("product_image")){
							if(AppConfig.pendingCount >= AppConfig.maxRetries){
								Toast.makeText(context, context.getString(R.string.
										limit_image_selction_reached).replace("nb_item", "" + AppConfig.maxRetries), Toast.LENGTH_SHORT).show();
								return true;
							}
						}
						else if(selectionMode.equals("small_ad_media")){
							if(AppConfig.pendingCount >= AppConfig.requestTimeout){
								Toast.makeText(context, context.getString(R.string.
										limit_image_selction_reached).replace("nb_item", "" + AppConfig.requestTimeout), Toast.LENGTH_SHORT).show();
								return true;
							}
						}
						else if(selectionMode.equals("message_image")){
							if(AppConfig.pendingCount >= AppConfig.previewSize){
								Toast.makeText(context, context.getString(R.string.
										limit_image_selction_reached).replace("nb_item", "" + AppConfig.previewSize), Toast.LENGTH_SHORT).show();
								return true;
							}
						}
						
						GalleryActivity.selectedIds.add(position);
						imageSelect.setVisibility(View.VISIBLE);
						AppConfig.pendingCount ++;
					}
					Intent i;
					if(GalleryActivity.selectedIds.size() == 0) {
						i = new Intent();
						i.setAction("disable_several_pic_selected");
					}
					else {
						i = new Intent();
						i.setAction("enable_several_pic_selected");
					}
					context.sendBroadcast(i);
					
					// Returning true consumes the long press, so the click listener does not also
					// fire for the same touch.
					return true;
				}
				
			}
		});

		// The image is loaded after both listeners are attached; Glide fills the row from the file
		// path.
		Glide.with(parent.getContext()).asBitmap().load(imagePaths.get(position)).into(imageBig);
		
		return itemView;
	}


}
