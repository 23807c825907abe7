/*
 * Turns nine position-aligned lists of notification data into adapter rows, each with a sentence,
 * a thumbnail and a background tint. getView first branches on the type list (event, information,
 * location or opportunity, small_ad, online_shop) and then on the subtype list. The sentence is
 * built from localized strings and a bold item name, with counts and extra text read from the
 * details list, which often holds "text##number". A thumbnail comes from a built-in icon, a file
 * on the device, or a remote base address kept in shared preferences, loaded through one
 * ImageUtils instance. Drawing the last position sends a broadcast so other components can react.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppConfig;
import app.util.ImageUtils;

import belvitra.localizer.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Only reads its lists and never changes them, so new data must come from the caller changing
 * those lists and then calling notifyDataSetChanged, as BaseAdapter requires.
 */
public class NotificationAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Parallel lists where index i of each describes notification i: types picks the block in
	 * getView, subtypes the sentence, names the bold item name, images the thumbnail key,
	 * highlights the tint, and details holds extra text, a "text##n" count or a "start/HH:mm"
	 * time. paths sets the row count, backs getItem and gives the number of bundled information
	 * items.
	 */
	private ArrayList<String>
			paths,
			types,
			names,
			images,
			subtypes,
			highlights,
			details;

	/**
	 * Compared with the signed-in user's stored user_id to pick the "your" wording on comment
	 * rows; a null entry fails when it is unboxed for that comparison.
	 */
	private ArrayList<Integer>userIds;

	/**
	 * One loader built from the adapter's context and shared by every row this adapter draws.
	 */
	private ImageUtils imageLoader;

	/**
	 * Keeps the caller's list references without copying them, so the adapter reads whatever those
	 * lists hold at the moment each row is drawn.
	 */
	public NotificationAdapter(
			Context context,
			ArrayList<String> paths,
			ArrayList<Integer> userId,
			ArrayList<String> types,
			ArrayList<String> names,
			ArrayList<String> images,
			ArrayList<String> subtypes,
			ArrayList<String> highlights,
			ArrayList<String> details) {
		this.context = context;
		this.paths = paths;
		this.userIds = userId;
		this.types = types;
		this.names = names;
		this.images = images;
		this.subtypes = subtypes;
		this.highlights = highlights;
		this.details = details;
		imageLoader = new ImageUtils(context);
	}

	// Formats an "HH:mm" time for the user's locale
	private String formatTime(String time){
		// parts[0] is the hour and parts[1] the minutes; only the "en" branch reads them.
		String[] parts = time.split(":");
		String months[] = context.getResources().getStringArray(R.array.months);
		// The locale is read from app_informations on every call rather than cached, so a change
		// shows on the next row drawn. A missing key gives an empty string.
		String LANGUAGE = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE).getString("locale", "");
		// French keeps the 24-hour text exactly as given, so "18:30" stays "18:30".
		if(LANGUAGE.equals("fr"))
			return time;
		if(LANGUAGE.equals("en")){
			int hour = Integer.parseInt(parts[0]);
			// Hours 13 to 23 drop 12 and get "pm": "14:05" gives "2:05 pm" and "12:30" gives
			// "12:30 pm". Morning hours keep the original text, so "09:15" gives "09:15 am", but
			// "00:10" gives "12:10 am". A value without ":" or with a non-numeric hour throws
			// here.
			return (hour >= 12 ? (hour > 12 ? hour - 12 : hour)+":"+parts[1]+" pm" : (hour == 0 ? "12" : parts[0])+":"+parts[1]+" am");
		}
		// Any other locale, including the empty default, yields an empty string, so the row ends
		// with the "start/end today at" text, a space and no time.
		return "";
	}

	@Override
	public String getItem(int location) {
		// Concatenating with "" turns a null path into the text "null" instead of returning null.
		return ""+paths.get(location);
	}

	@Override
	public int getCount() {
		// The row count comes from paths alone. Every other list is read at the same position, so
		// each must hold at least this many entries or getView throws IndexOutOfBoundsException.
		return paths.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so a given id points to the same notification only while the
		// list order stays the same.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every call inflates a new row and ignores convertView, so no text, image or colour from
		// an earlier row can carry over into this one.
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// prefs holds the remote image base addresses, stored under keys taken from string
		// resources; userprefs supplies the current user's id.
		SharedPreferences prefs = this.context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
		SharedPreferences userprefs = this.context.getSharedPreferences("user_informations", Context.MODE_PRIVATE);

		View view = inflater.inflate(R.layout.notification_item, null);
        final ImageView image = view.findViewById(R.id.image);

		final TextView notification = view.findViewById(R.id.notification);

		// The type checks are separate ifs, but a row has only one type string, so at most one
		// block writes text. An unknown type leaves the row with no text and the layout's default
		// image.
		if(types.get(position).equals("event")){
			String type = subtypes.get(position);
			// A subtype of exactly one space means no sentence. An empty subtype passes this guard
			// but matches no case below, so the text also stays empty. The thumbnail is set in
			// both cases.
			if(!type.equals(" ")){
				if(type.equals("modified")){
					// Each case appends a prefix, the bold name and a suffix to the TextView, so
					// the order of the three appends is the reading order.
					notification.append(context.getString(R.string.the_event)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_modified));
				}
				if(type.equals("delocated")){
					notification.append(context.getString(R.string.the_event)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_delocated));
				}
				if(type.equals("main_media_changed")){
					notification.append(context.getString(R.string.the_event)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.has_change_main_image));
				}
				if(type.equals("more_image_added")){
					notification.append(context.getString(R.string.the_event)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.has_added_image));
				}
				if(type.equals("canceled")){
					notification.append(context.getString(R.string.the_event)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_canceled));
				}
				if(type.equals("reported")){
					notification.append(context.getString(R.string.the_event)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_reported));
				}
				if(type.equals("commented")){
					// The notification's user id is compared with the stored user_id, which
					// defaults to 0, to choose "your event" over "the event".
					int uId = userIds.get(position);
					int myId = userprefs.getInt("user_id", 0);
					if(uId == myId){
						// details must look like "text##n", where n is the new-comment count:
						// "x##3" gives 3 and the plural string. A value without "##" throws
						// ArrayIndexOutOfBoundsException, and a non-numeric count throws
						// NumberFormatException.
						int comment = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(context.getString(R.string.your_event)+" ");
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						if(comment == 1)
							notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comment));
						else
							notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comments) );
					}else{
						int comment = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(context.getString(R.string.the_event)+" ");
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						if(comment == 1)
							notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comment));
						else
							notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comments) );
					}
				}
				if(type.equals("new_event_added")){
					// The name "no_subscribed" is a marker, not a display name: it switches to a
					// suggestion sentence with no bold name. Details "x##1" gives the singular
					// suggestion text and "x##4" gives "4 " plus the plural text.
					if(names.get(position).equals("no_subscribed")){
						int suggest = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(suggest == 1 ? context.getString(R.string.an_event_might_interest) : suggest+" "+context.getString(R.string.events_might_interest));
					}else{
						// Otherwise the bold name is the source that added events, followed by the
						// count and a singular or plural noun.
						int event = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(event == 1 ? " "+context.getString(R.string.has_added)+" "+event+" "+context.getString(R.string.new_event) : " "+context.getString(R.string.has_added)+" "+event+" "+context.getString(R.string.new_events) );
					}
				}
				if(type.equals("new_place_event_added")){
					// Same pattern with the marker "no_favoried". Otherwise the part of details
					// before "##" is shown as a prefix before the bold name, and the part after it
					// is the count.
					if(names.get(position).equals("no_favoried")){
						int suggest = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(suggest == 1 ? context.getString(R.string.an_event_might_interest) : suggest+" "+context.getString(R.string.events_might_interest));
					}else{
						String[] opdet = details.get(position).split("##");
						int event = Integer.parseInt(opdet[1]);
						// Concatenating the rendered HTML with a String keeps only its text, so
						// the tags are stripped and no styling reaches the TextView.
						notification.append(Html.fromHtml(opdet[0])+" ");
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(event == 1 ? " "+context.getString(R.string.organize)+" "+event+" "+context.getString(R.string.new_event) : " "+context.getString(R.string.organize)+" "+event+" "+context.getString(R.string.new_events) );
					}
				}
				if(type.equals("prevent_tomorrow_notified")){
					notification.append(context.getString(R.string.the_event)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.take_place_tomorrow));
				}
				if(type.equals("prevent_today_notified")){
					// details picks one of three wordings. A blank value gives "takes place
					// today", "start/HH:mm" or "end/HH:mm" adds the start or end time, and any
					// other non-blank value adds nothing at all.
					if(!details.get(position).trim().equals("")){
						if(details.get(position).trim().startsWith("start")){
							notification.append(context.getString(R.string.the_event)+" ");
							notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
							notification.append(" "+context.getString(R.string.start_today_at));
							// The time is the text after the first "/" of the untrimmed details:
							// "start/14:05" under "en" gives "2:05 pm". A value with no "/" throws
							// ArrayIndexOutOfBoundsException.
							notification.append(" "+formatTime(details.get(position).split("/")[1]));
						}else if(details.get(position).trim().startsWith("end")){
							notification.append(context.getString(R.string.the_event)+" ");
							notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
							notification.append(" "+context.getString(R.string.end_today_at));
							notification.append(" "+formatTime(details.get(position).split("/")[1]));
						}
					}else{
						notification.append(context.getString(R.string.the_event)+" ");
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(" "+context.getString(R.string.take_place_today));
					}
				}
				if(type.equals("prevent_past_notified")){
					notification.append(context.getString(R.string.the_event)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.took_place));
				}
				if(type.equals("element_deleted_by_admin")){
					notification.append(context.getString(R.string.the_event)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_canceled_by_localizer));
				}
				if(type.equals("suggestion_by_admin")){
					// Only the subject before "##" is shown, as plain text. The value must still
					// contain "##" followed by more text, because opdet[1] is read.
					String[] opdet = details.get(position).toString().split("##");
					String subject = opdet[0];
					String cause = opdet[1];
					notification.append(subject);
				}
			}
			// The grey placeholder is set before branching, so every image path below starts from
			// the same state.
			image.setImageResource(R.color.colorGris);
			// An image key that contains a dot is treated as a media file name: only the video
			// icon background is set and no loader runs.
			if(images.get(position).contains(".")){
				image.setBackgroundResource(R.mipmap.video_file);
			}else {
				// A blank key falls back to a built-in icon, the comment icon for comment rows.
				// The first else pairs with the inner if on type, and the second with this
				// blankness check.
				if (images.get(position).trim().equals(""))
					if (type.equals("commented"))
						image.setImageResource(R.mipmap.ic_comment);
					else
						image.setImageResource(R.mipmap.ic_events);
				else {
					// A named image is looked for as name.jpg in the app's private files
					// directory, then in the download directory, and only then at the remote
					// address. The first match is used, so a copy on the device is preferred over
					// the network.
					if (context.getFileStreamPath(images.get(position) + ".jpg").exists()) {
						imageLoader.loadImage("file://" + context.getFileStreamPath(images.get(position) + ".jpg").getPath(), image);
					} else {
						String DIR_PATH = AppConfig.DOWNLOAD_DIR_PATH;
						if (new File(DIR_PATH, images.get(position) + ".jpg").exists()) {
							// The URL joins DIR_PATH and the name directly, while the check above
							// uses File(parent, child), so this URL names the checked file only
							// when DIR_PATH ends with a separator.
							imageLoader.loadImage("file://" + DIR_PATH + images.get(position) + ".jpg", image);
						} else {
							// The remote address is the base stored in app_informations under the
							// key read from the string resource, followed by name.jpg. If no base
							// was saved, the address is just name.jpg.
							imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_image_event_), "") + images.get(position) + ".jpg", image);
						}
					}
				}
			}
		}

		// Information rows can bundle several items, and their paths entry holds one "/"-separated
		// segment per item.
		if (types.get(position).equals("information")) {
			String[] pathss = paths.get(position).split("/");
			int n = pathss.length;
			// One item shows its subtype in bold as a title, then the name. Several show only the
			// count: "a/b/c" gives n = 3 and "3 " plus the prompt text. String.split drops
			// trailing empty strings, so "a/" counts as one item, and an empty path also gives a
			// length of 1.
			if (n==1) {
				notification.append(Html.fromHtml("<b>" + subtypes.get(position) + "</b>"));
				notification.append(" : " + names.get(position));
			}else if (n>1) {
				notification.append(n + " " + context.getString(R.string.prompt_information));
			}
			image.setImageResource(R.color.colorGris);
			if (images.get(position).contains(".")) {
				image.setBackgroundResource(R.mipmap.video_file);
			}else{
				// Information rows with a blank key get one generic icon; comment rows get no
				// separate icon here.
				if (images.get(position).trim().equals(""))
					image.setImageResource(R.drawable.new_icon);
				else{
					if (context.getFileStreamPath(images.get(position) + ".jpg").exists()){
						imageLoader.loadImage("file://" + context.getFileStreamPath(images.get(position) + ".jpg").getPath(), image);
					}else{
						String DIR_PATH = AppConfig.DOWNLOAD_DIR_PATH;
						if(new File(DIR_PATH, images.get(position) + ".jpg").exists()){
							imageLoader.loadImage("file://" + DIR_PATH + images.get(position) + ".jpg", image);
						}else {
							imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_image_information_), "") + images.get(position) + ".jpg", image);
						}
					}
				}

			}
		}


		// Locations and opportunities share the text cases and differ only in their thumbnail
		// icons and remote bases, chosen further down.
		if(types.get(position).equals("location") || types.get(position).equals("opportunity")){
			String type = subtypes.get(position);
			// Unlike the event block, this guard trims, so an empty subtype and one made only of
			// spaces both skip the text.
			if(!type.trim().equals("")){
				
				if(type.equals("modified")){
					// In this block details supplies the opening words itself: details "Label"
					// gives "Label ", the bold name, then the "has been modified" string.
					notification.append(details.get(position)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_modified));
				}
				if(type.equals("service_product_changed")){
					notification.append(details.get(position)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_change_service));
				}
				if(type.equals("business_hours_changed")){
					notification.append(details.get(position)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.business_hours_have_been_changed));
				}
				if(type.equals("delocated")){
					notification.append(details.get(position)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_delocated));
				}
				if(type.equals("main_media_changed")){
					notification.append(details.get(position)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.has_change_main_image));
				}
				if(type.equals("more_image_added")){
					notification.append(details.get(position)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.has_added_image));
				}
				if(type.equals("marker_changed")){
					notification.append(details.get(position)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_customise_marker));
				}
				if(type.equals("deleted")){
					notification.append(details.get(position)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_deleted));
				}
				if(type.equals("commented")){
					String[] detail = details.get(position).toString().split("##");
					String title = detail[0];
					int comment = Integer.parseInt(detail[1]);
					// A matching user id puts the "your" string before the title taken from
					// details. Details "Place##2" then reads "your" string, "Place", the bold name
					// and the plural comment text. Other users see only the title.
					notification.append((userIds.get(position) == userprefs.getInt("user_id", 0) ? context.getString(R.string.your) + " " : "")+title+" ");
					notification.append(Html.fromHtml("<b>" + names.get(position) + "</b>"));
					notification.append(comment == 1 ? " " + context.getString(R.string.has) + " " + comment + " " + context.getString(R.string.new_comment) : " " + context.getString(R.string.has) + " " + comment + " " + context.getString(R.string.new_comments));
				}
				if(type.equals("new_location_added")){
					if(names.get(position).equals("no_subscribed")) {
						int suggest = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(suggest == 1 ? context.getString(R.string.a_place_might_interest) : suggest + " " + context.getString(R.string.places_might_interest));
					}else{
						int location = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(location == 1 ? " "+context.getString(R.string.has_added)+" "+location+" "+context.getString(R.string.new_location) : " "+context.getString(R.string.has_added)+" "+location+" "+context.getString(R.string.new_locations) );
					}
				}
				if(type.equals("new_opportunity_added")){
					if(names.get(position).equals("no_subscribed")){
						int suggest = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(suggest == 1 ?  context.getString(R.string.an_opportunity_might_interest) :suggest+" "+context.getString(R.string.opportunities_might_interest));
					}else{
						int opportunity = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(opportunity == 1? " "+context.getString(R.string.has_added)+" "+opportunity+" "+context.getString(R.string.new_opportunity) : " "+context.getString(R.string.has_added)+" "+opportunity+" "+context.getString(R.string.new_opportunities) );
					}
				}
				if(type.equals("new_place_opportunity_added")){
					if(names.get(position).equals("no_favoried")){
						int suggest = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(suggest == 1 ? context.getString(R.string.an_opportunity_might_interest) : suggest+" "+context.getString(R.string.opportunities_might_interest) );
					}else{
						String[] opdet = details.get(position).split("##");
						int opportunity = Integer.parseInt(opdet[1]);
						notification.append(Html.fromHtml(opdet[0])+" ");
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(opportunity == 1 ? " "+context.getString(R.string.has_added)+" "+opportunity+" "+context.getString(R.string.new_opportunity) : " "+context.getString(R.string.has_added)+" "+opportunity+" "+context.getString(R.string.new_opportunities) );
					}
				}
				if(type.equals("expiried")){
					notification.append(details.get(position)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.has_expiried));
				}
				if(type.equals("expire_prevent")){
					notification.append(details.get(position)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.expire_soon));
				}
				if(type.equals("new_place_advertisment_spot_added")){
					// Here the "no_favoried" marker is looked for at the start of details rather
					// than in names, so the marker and the count share one value such as
					// "no_favoried##2".
					if(details.get(position).startsWith("no_favoried")){
						int advertisment = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(advertisment == 1 ? context.getString(R.string.an_advertising_might_interest) : advertisment+" "+context.getString(R.string.advertisments_might_interest) );
					}else{
						String[] opdet = details.get(position).split("##");
						int advertisment = Integer.parseInt(opdet[1]);
						notification.append(Html.fromHtml(opdet[0])+" ");
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(advertisment == 1 ? " "+context.getString(R.string.has_added)+" "+advertisment+" "+context.getString(R.string.new_advertisment_spot) : " "+context.getString(R.string.has_added)+" "+advertisment+" "+context.getString(R.string.new_advertisment_spots));
					}
				}
				if(type.equals("element_deleted_by_admin")){
					// The opening words come from the part of details before "##". The value must
					// still contain "##" followed by more text, because opdet[1] is read.
					String[] opdet = details.get(position).toString().split("##");
					String subject = opdet[0];
					String cause = opdet[1];
					notification.append(subject+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_deleted_by_localizer));
				}
				if(type.equals("suggestion_by_admin")){
					String[] opdet = details.get(position).toString().split("##");
					String subject = opdet[0];
					String cause = opdet[1];
					notification.append(subject);
				}
			}

			image.setImageResource(R.color.colorGris);
			// The remote base defaults to the location base and switches to the advertising base
			// for advertising-spot rows. It is read only in the location branch below; opportunity
			// rows look up their own base.
			String location = prefs.getString(context.getString(R.string.get_image_location_), "");
			if(type.equals("new_place_advertisment_spot_added")){
				location = prefs.getString(context.getString(R.string.get_image_advertising_), "");
			}
			// Location thumbnails use the same lookup order as events, with the places icon for
			// blank keys.
			if(types.get(position).equals("location")) {
				if (images.get(position).contains(".")) {
					image.setBackgroundResource(R.mipmap.video_file);
				} else {
					if (images.get(position).trim().equals(""))
						if (type.equals("commented"))
							image.setImageResource(R.mipmap.ic_comment);
						else
							image.setImageResource(R.mipmap.ic_places);
					else {
						if (context.getFileStreamPath(images.get(position) + ".jpg").exists()) {
							imageLoader.loadImage("file://" + context.getFileStreamPath(images.get(position) + ".jpg").getPath(), image);
						} else {
							String DIR_PATH = AppConfig.DOWNLOAD_DIR_PATH;
							if (new File(DIR_PATH, images.get(position) + ".jpg").exists()) {
								imageLoader.loadImage("file://" + DIR_PATH + images.get(position) + ".jpg", image);
							} else {
								imageLoader.loadImageWithFallback(location + images.get(position) + ".jpg", image);
							}
						}

					}
				}
			}
			// Opportunity thumbnails repeat that order with the opportunity icon and the
			// opportunity base address.
			if(types.get(position).equals("opportunity")) {
				if (images.get(position).contains(".")) {
					image.setBackgroundResource(R.mipmap.video_file);
				} else {
					if (images.get(position).trim().equals(""))
						if (type.equals("commented"))
							image.setImageResource(R.mipmap.ic_comment);
						else
							image.setImageResource(R.mipmap.ic_opportunities);
					else {
						if (context.getFileStreamPath(images.get(position) + ".jpg").exists()) {
							imageLoader.loadImage("file://" + context.getFileStreamPath(images.get(position) + ".jpg").getPath(), image);
						} else {
							String DIR_PATH = AppConfig.DOWNLOAD_DIR_PATH;
							if (new File(DIR_PATH, images.get(position) + ".jpg").exists()) {
								imageLoader.loadImage("file://" + DIR_PATH + images.get(position) + ".jpg", image);
							} else {
								imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_image_opportunity_), "") + images.get(position) + ".jpg", image);
							}
						}
					}
				}
			}

		}
		
		if(types.get(position).equals("small_ad")){
			String type = subtypes.get(position);
			// As with events, only a subtype of exactly one space skips the text.
			if(!type.equals(" ")){
				if(type.equals("modified")){
					notification.append(context.getString(R.string.the_small_ad)+" ");
					// Names longer than 50 characters are cut to their first 50 followed by "...",
					// so a 60-character title shows 50 characters and the dots. Names of 50
					// characters or fewer appear whole.
					notification.append(Html.fromHtml((names.get(position).length() > 50 ? "<b>" + names.get(position).substring(0, 50)+"...</b>" : "<b>" + names.get(position)+"</b>")));
					notification.append(" "+context.getString(R.string.have_been_modified));
				}
				if(type.equals("deleted")){
					notification.append(context.getString(R.string.the_small_ad)+" ");
					notification.append(Html.fromHtml((names.get(position).length() > 50 ? "<b>" + names.get(position).substring(0, 50)+"...</b>" : "<b>" + names.get(position)+"</b>")));
					notification.append(" "+context.getString(R.string.have_been_deleted));
				}
				if(type.equals("commented")){
					int uId = userIds.get(position);
					int myId = userprefs.getInt("user_id", 0);
					// details is split once here, and both wording branches read the comment count
					// from detail[1].
					String[] detail = details.get(position).split("##");
					if(uId ==myId ){
						int comment = Integer.parseInt(detail[1]);
						notification.append(context.getString(R.string.your_small_ad)+" ");
						notification.append(Html.fromHtml((names.get(position).length() > 50 ? "<b>" + names.get(position).substring(0, 50)+"...</b>" : "<b>" + names.get(position)+"</b>")));
						if(comment == 1)
								notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comment));
							else
								notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comments) );
						
					}else{
						int comment = Integer.parseInt(detail[1]);
						notification.append(context.getString(R.string.the_small_ad)+" ");
						notification.append(Html.fromHtml((names.get(position).length() > 50 ? "<b>" + names.get(position).substring(0, 50)+"...</b>" : "<b>" + names.get(position)+"</b>")));
						if(comment == 1)
								notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comment));
							else
								notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comments) );
						
					}
				}
				if(type.equals("new_small_ad_added")){
					if(names.get(position).equals("no_subscribed")){
						int suggest = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(suggest == 1 ? context.getString(R.string.a_small_ad_might_interest) : suggest+" "+context.getString(R.string.small_ads_might_interest));
					}else{
						// When the source is a subscribed publisher, its full name is shown with
						// no 50-character cut.
						int adCount = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(adCount == 1 ? " "+context.getString(R.string.has_added)+" "+adCount+" "+context.getString(R.string.new_small_ad) : " "+context.getString(R.string.has_added)+" "+adCount+" "+context.getString(R.string.new_small_ads) );
					}
						
				}
				if(type.equals("element_deleted_by_admin")){
					notification.append(context.getString(R.string.the_small_ad)+" ");
					notification.append(Html.fromHtml((names.get(position).length() > 50 ? "<b>" + names.get(position).substring(0, 50)+"...</b>" : "<b>" + names.get(position)+"</b>")));
					notification.append(" "+context.getString(R.string.have_been_deleted_by_localizer));
				}
			}
			image.setImageResource(R.color.colorGris);
			if(images.get(position).contains(".")){
				image.setBackgroundResource(R.mipmap.video_file);
			}else {
				
				if (images.get(position).trim().equals(""))
					if (type.equals("commented"))
						image.setImageResource(R.mipmap.ic_comment);
					else
						image.setImageResource(R.mipmap.ic_small_ad);
				else {
					if (context.getFileStreamPath(images.get(position) + ".jpg").exists()) {
						imageLoader.loadImage("file://" + context.getFileStreamPath(images.get(position) + ".jpg").getPath(), image);
					} else {
						String DIR_PATH = AppConfig.DOWNLOAD_DIR_PATH;
						if (new File(DIR_PATH, images.get(position) + ".jpg").exists()) {
							imageLoader.loadImage("file://" + DIR_PATH + images.get(position) + ".jpg", image);
						} else {
							imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_image_small_ad_), "") + images.get(position) + ".jpg", image);
						}
					}
				}
			}
		}
		
		if(types.get(position).equals("online_shop")){
			
			String type = subtypes.get(position);
			// Online shop rows use the single-space guard too, and the shop wording for each case.
			if(!type.equals(" ")){
				
				if(type.equals("modified")){
					notification.append(context.getString(R.string.the_online_shop)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_modified));
				}
				if(type.equals("main_media_changed")){
					notification.append(context.getString(R.string.the_online_shop)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.has_change_icon));
				}
				if(type.equals("deleted")){
					notification.append(context.getString(R.string.the_online_shop)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_deleted));
				}
				if(type.equals("commented")){
					int uId = userIds.get(position);
					int myId = userprefs.getInt("user_id", 0);
					if(uId == myId){
						int comment = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(context.getString(R.string.your_online_shop)+" ");
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						if(comment == 1)
							notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comment));
						else
							notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comments) );
						
					}else{
						int comment = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(context.getString(R.string.the_online_shop)+" ");
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						if(comment == 1)
								notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comment));
							else
								notification.append(" "+context.getString(R.string.has)+" "+comment+" "+context.getString(R.string.new_comments) );
						
					}
				}
				if(type.equals("new_online_shop_added")){
					if(names.get(position).equals("no_subscribed")){
						int shop = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(shop == 1 ? context.getString(R.string.an_online_shop_might_interest) : shop+" "+context.getString(R.string.online_shops_might_interest) );
					}else{
						int location = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(location == 1 ? " "+context.getString(R.string.has_added)+" "+location+" "+context.getString(R.string.new_online_shop) : " "+context.getString(R.string.has_added)+" "+location+" "+context.getString(R.string.new_online_shops) );
					}
				}
				if(type.equals("new_place_online_shop_added")){
					if(names.get(position).equals("no_favoried")){
						int suggest = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(suggest == 1 ? context.getString(R.string.an_online_shop_might_interest) : suggest+" "+context.getString(R.string.online_shops_might_interest) );
					}else{
						String[] opdet = details.get(position).split("##");
						int opportunity = Integer.parseInt(opdet[1]);
						notification.append(Html.fromHtml(opdet[0])+" ");
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(opportunity == 1 ? " "+context.getString(R.string.has_added)+" "+opportunity+" "+context.getString(R.string.new_online_shop) : " "+context.getString(R.string.has_added)+" "+opportunity+" "+context.getString(R.string.new_online_shops) );
					}
				}
				if(type.equals("new_product_added")){
					notification.append(context.getString(R.string.the_online_shop)+" ");
					int product = Integer.parseInt(details.get(position).split("##")[1]);
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					// The product name (before "##") appears in parentheses only when exactly one
					// product was added: "Lamp##1" adds " (Lamp)", while "Lamp##3" gives only the
					// plural phrase.
					notification.append(product == 1 ? " "+context.getString(R.string.has_added)+" "+product+" "+context.getString(R.string.new_product)+" ("+details.get(position).split("##")[0]+")" : " "+context.getString(R.string.has_added)+" "+product+" "+context.getString(R.string.new_products) );
				}
				if(type.equals("new_online_shop_advertisment_spot_added")){
					// Advertising-spot suggestions are marked by "no_followed" at the start of
					// details instead of a marker in names.
					if(details.get(position).startsWith("no_followed")){
						int advertisment = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(advertisment == 1 ? context.getString(R.string.an_advertising_might_interest) : advertisment+" "+context.getString(R.string.advertisments_might_interest) );
					}else{
						int advertisment = Integer.parseInt(details.get(position).split("##")[1]);
						notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
						notification.append(advertisment == 1 ? " "+context.getString(R.string.has_added)+" "+advertisment+" "+context.getString(R.string.new_advertisment_spot) : " "+context.getString(R.string.has_added)+" "+advertisment+" "+context.getString(R.string.new_advertisment_spots) );
					}
				}
				if(type.equals("expiried")){
					notification.append(context.getString(R.string.the_online_shop)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.has_expiried));
				}
				if(type.equals("expire_prevent")){
					notification.append(context.getString(R.string.the_online_shop)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.expire_soon));
				}
				if(type.equals("element_deleted_by_admin")){
					notification.append(context.getString(R.string.the_online_shop)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.have_been_deleted_by_localizer));
				}
				if(type.equals("suggestion_by_admin")){
					String[] opdet = details.get(position).toString().split("##");
					String subject = opdet[0];
					String cause = opdet[1];
					notification.append(subject);
				}
				if(type.equals("online_shop_country_removed")){
					notification.append(context.getString(R.string.the_online_shop)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					// The localized sentence contains the literal placeholder country_name, which
					// is replaced by the whole details value.
					notification.append(" "+context.getString(R.string.not_available_in).replace("country_name", details.get(position)));
				}
				if(type.equals("online_shop_country_added")){
					notification.append(context.getString(R.string.the_online_shop)+" ");
					notification.append(Html.fromHtml("<b>"+names.get(position)+"</b>"));
					notification.append(" "+context.getString(R.string.now_available_in).replace("country_name", details.get(position)));
				}
			}
			image.setImageResource(R.color.colorGris);
			// The remote base depends on the subtype: advertising-spot rows and new-product rows
			// each read a different preference from the shop base.
			String location = prefs.getString(context.getString(R.string.get_image_online_shop_), "");
			if(type.equals("new_online_shop_advertisment_spot_added")){
				location = prefs.getString(context.getString(R.string.get_image_advertising_), "");
			}
			if(type.equals("new_product_added")){
				location = prefs.getString(context.getString(R.string.get_image_product_), "");
			}
			// Unlike the other types there is no dot check, so every key that is not blank is
			// looked up as name.jpg.
			if(images.get(position).trim().equals("")){
				if (type.equals("commented"))
					image.setImageResource(R.mipmap.ic_comment);
				else
					image.setImageResource(R.mipmap.ic_online_shops);
			}else {
				if (context.getFileStreamPath(images.get(position) + ".jpg").exists()) {
					imageLoader.loadImage("file://" + context.getFileStreamPath(images.get(position) + ".jpg").getPath(), image);
				} else {
					String DIR_PATH = AppConfig.DOWNLOAD_DIR_PATH;
					if (new File(DIR_PATH, images.get(position) + ".jpg").exists()) {
						imageLoader.loadImage("file://" + DIR_PATH + images.get(position) + ".jpg", image);
					} else {
						imageLoader.loadImageWithFallback(location + images.get(position) + ".jpg", image);
					}
				}
			}
		}


		int srcColor;
		// Only the exact value "no" gets the tinted background. Any other value, including an
		// empty string, gets white.
		if(highlights.get(position).equals("no"))
			srcColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimaryLightAlphaPLus);
		else
			srcColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorWhite);

		// The colour is set on the root of the newly inflated row, so it covers the whole item
		// behind the text and image.
		view.setBackgroundColor(srcColor);

		// Notify listeners once the last row has been rendered
        if(position == getCount() - 1) {
            // The broadcast carries no extras, only the action string. It is sent again each time
            // the last position is drawn, not once per data set.
            Intent intent = new Intent();
            intent.setAction("notification_broadcast_listener");
            context.sendBroadcast(intent);
        }
	  	return view;
	}

}
