/*
 * Builds chat rows for a list view from parallel lists that are all read at the same position:
 * text, image names, timestamp, sent and read flags, and sender id. getView picks one of two
 * layouts by comparing the sender id with currentUserId, fills in the text and formats the
 * timestamp through formatDate or formatTime. It also shows sent or read marks on the current
 * user's rows. The first image of a message is looked up in app-internal storage, then in
 * AppConfig.DOWNLOAD_DIR_PATH, and otherwise fetched with Glide from a URL prefix stored in the
 * "app_informations" preferences, saving network results internally. Tapping an image opens
 * MediaViewer with links to every image, and rendering the last row sends an "end" broadcast.
 */
package app.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import belvitra.localizer.R;
import belvitra.localizer.activities.MediaViewer;

import app.util.AppConfig;
import app.util.ImageUtils;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    private int layoutResource;
    private Context context;
    /**
     * Every list is indexed by the same position as messages, and getCount uses only
     * messages.size(), so each of the other lists needs at least as many entries as messages.
     */
    private ArrayList<String> messages;
    /**
     * Each entry holds one or more image names separated by "/", without the ".jpg" extension; a
     * blank first name means the message has no image.
     */
    private ArrayList<String> imagePaths;
    /**
     * An entry is either a full timestamp with a space between date and time, passed to
     * formatDate, or a bare "HH:mm" time, passed to formatTime.
     */
    private ArrayList<String> dates;
    /**
     * Only the value "yes" shows the read mark; any other value leaves the icon as the layout or
     * the sent check set it.
     */
    private ArrayList<String> readStates;
    /**
     * Only the value "sent" shows the single sent mark.
     */
    private ArrayList<String> sentStates;
    /**
     * Compared with currentUserId to choose the row layout and to decide whether the sent and read
     * marks are drawn.
     */
    private ArrayList<Integer> senderIds;
    private int currentUserId;

    /**
     * Keeps the given lists by reference without copying or checking their lengths, so changes the
     * caller makes to them show up on the next getView.
     */
    public MessageAdapter(Context context, int layoutResource, int currentUserId, ArrayList<Integer> senderIds, ArrayList<String> messages, ArrayList<String> imagePaths, ArrayList<String> dates, ArrayList<String> sentStates, ArrayList<String> readStates) {
        this.context = context;
        this.layoutResource = layoutResource;
        this.senderIds=senderIds;
        this.messages = messages;
        this.imagePaths = imagePaths;
        this.dates = dates;
        this.sentStates = sentStates;
        this.readStates = readStates;
        this.currentUserId=currentUserId;

    }

    @Override
    public String getItem(int position){
        // Returns only the message text; the other per-row values are read straight from the lists
        // inside getView.
        return messages.get(position);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when entries are inserted or
        // removed.
        return position;
    }

    /**
     * Splits the input on spaces and takes the date part on "-" and the time part on ":". The
     * month number minus one indexes R.array.months, so month "03" picks months[2]. Under "fr" the
     * result is day, month name, year; under "en" it is month name, day, year with a 12-hour time.
     * Any other stored locale, including the unset default "", gives an empty string.
     */
    private String formatDate(String not_formated_date){
        // This sentinel value is passed back unchanged instead of being parsed.
        if(!not_formated_date.equals("end_date_undefinite")) {
            String[] splitted_date = not_formated_date.split(" ");
            String[] date = splitted_date[0].split("-");
            String[] time = splitted_date[1].split(":");

            String[] months = this.context.getResources().getStringArray(R.array.months);

            SharedPreferences appInformationPreferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
            String defaultLocale = appInformationPreferences.getString("locale", "");

            if (defaultLocale.equals("fr")) {
                return date[2] + " " + months[Integer.parseInt(date[1]) - 1] + " " + date[0] + "  " + this.context.getString(R.string.at_for_time) + " " + time[0] + ":" + time[1];
            } else if (defaultLocale.equals("en")) {
                // 12-hour conversion: 14 becomes "2:MM pm", 12 stays "12:MM pm", 0 becomes "12:MM
                // am", and hours 1 to 11 keep their stored text, so "09" stays "09:MM am".
                int hour = Integer.parseInt(time[0]);
                String new_time = "";
                if (hour > 12) {
                    new_time = "" + (hour - 12) + ":" + time[1] + " pm";
                } else if (hour == 12) {
                    new_time = "" + time[0] + ":" + time[1] + " pm";
                } else if (hour == 0) {
                    new_time = "12:" + time[1] + " am";
                } else {
                    new_time = "" + time[0] + ":" + time[1] + " am";
                }
                return months[Integer.parseInt(date[1]) - 1] + " " + date[2] + " " + date[0] + "  " + this.context.getString(R.string.at_for_time) + " " + new_time;
            } else {
                return "";
            }
        }else{
            return "end_date_undefinite";
        }
    }

    /**
     * Applies the same locale rules as formatDate to a bare "HH:mm" value. French returns the
     * input unchanged. English converts to 12-hour time, so "00:30" gives "12:30 am" and "18:05"
     * gives "6:05 pm". Any other locale returns an empty string.
     */
    private String formatTime(String time){
        String[] timeString=time.split(":");

        String[] months = this.context.getResources().getStringArray(R.array.months);

        SharedPreferences appInformationPreferences=context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        String defaultLocale=appInformationPreferences.getString("locale","");

        if(defaultLocale.equals("fr")){
            return time;
        }else if(defaultLocale.equals("en")){
            int hour=Integer.parseInt(timeString[0]);
            String newTime="";
            if(hour>12){
                newTime=""+(hour-12)+":"+timeString[1]+" pm";
            }else if(hour==12){
                newTime=""+timeString[0]+":"+timeString[1]+" pm";
            }else if(hour==0){
                newTime="12:"+timeString[1]+" am";
            }else{
                newTime=""+timeString[0]+":"+timeString[1]+" am";
            }

            return newTime;
        }else{
            return "";
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v=view;
        LayoutInflater layoutInflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        TextView actual_item_message;
        TextView actual_item_date;
        ImageView actual_item_image;
        TextView actual_item_image_number;
        LinearLayout actual_item_image_loading;
        ImageView actual_item_sent_state;

        //set right layout (depends on if the message is received or not)
        if(this.senderIds.get(i)==this.currentUserId){
            // Rows sent by the current user use the layout with the sent_state icon. The other
            // layout leaves actual_item_sent_state null, and it is only dereferenced under the
            // same sender check further down.
            v=layoutInflater.inflate(R.layout.message_item_in,null);
            actual_item_message = v.findViewById(R.id.message);
            actual_item_image = v.findViewById(R.id.image);
            actual_item_image_number = v.findViewById(R.id.image_number);
            actual_item_image_loading = v.findViewById(R.id.image_loading);
            actual_item_date = v.findViewById(R.id.date);
            actual_item_sent_state = v.findViewById(R.id.sent_state);


        }else{
            v=layoutInflater.inflate(R.layout.message_item_out,null);
            actual_item_message = v.findViewById(R.id.message);
            actual_item_image = v.findViewById(R.id.image);
            actual_item_image_number = v.findViewById(R.id.image_number);
            actual_item_image_loading = v.findViewById(R.id.image_loading);
            actual_item_date = v.findViewById(R.id.date);
            actual_item_sent_state=null;

        }

        // Tapping anywhere on the row toggles the timestamp between visible and gone.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(actual_item_date.getVisibility()==View.VISIBLE){
                    actual_item_date.setVisibility(View.GONE);
                }else{
                    actual_item_date.setVisibility(View.VISIBLE);
                }
            }
        });

        // A long press copies the text to the clipboard as plain text and shows a toast. Returning
        // false reports the long click as not consumed.
        actual_item_message.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied message", actual_item_message.getText());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context,context.getString(R.string.message_copied),Toast.LENGTH_SHORT).show();

                        return false;
                    }
                });

        //set the message
        //hide the message if it's empty
        if(this.messages.get(i).trim().equals("")){
            actual_item_message.setVisibility(View.GONE);
        }else{
            actual_item_message.setVisibility(View.VISIBLE);
            actual_item_message.setText(this.messages.get(i));

        }

            //set the date of message
        String dateFormatted="";
        // The presence of a space is the only thing that tells a full timestamp from a bare time.
        if(this.dates.get(i).contains(" ")) {
            //full date with time
            dateFormatted = formatDate(this.dates.get(i));
        }else{
            //time only
            dateFormatted=formatTime(this.dates.get(i));
        }

        actual_item_date.setText(dateFormatted);



        //display to the sender if his message was read or not
        if(this.senderIds.get(i)==this.currentUserId) {
            //display sent state
            if(this.sentStates.get(i).equals("sent")){
                //display one round marks
                actual_item_sent_state.setImageResource(R.mipmap.ic_msg_sent);
            }
            //display read state
            if(this.readStates.get(i).equals("yes")){
                //display double round marks
                actual_item_sent_state.setImageResource(R.mipmap.ic_msg_read);
            }
        }


        // Read once here and used both for the network image URL and for the viewer links built
        // below.
        SharedPreferences appInformationsPreferences=this.context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);


        //set the images
        final String[] images= this.imagePaths.get(i).split("/");
        // Splitting an empty string on "/" gives one empty element, so images[0] is blank for a
        // message without images. In that case the else branch hides all three image views.
        if(!(images[0].trim().equals(""))){
            actual_item_image.setVisibility(View.VISIBLE);

            //display the number of images to the user if the product has more than one
            if(images.length>1) {
                // The badge counts every name, so "a/b/c" shows 3 while only a.jpg is drawn in the
                // row.
                actual_item_image_number.setVisibility(View.VISIBLE);
                actual_item_image_number.setText(""+images.length);
            }else{
                actual_item_image_number.setVisibility(View.GONE);
            }

            //load internal image
            if(!(this.context.getFileStreamPath(images[0]+".jpg").exists())){
                //load downloaded image
                if(!(new File(AppConfig.DOWNLOAD_DIR_PATH,images[0]+".jpg").exists())){
                    //load online image
                    actual_item_image.setTag(images[0]+".jpg");
                    // The image and its spinner are both tagged with the file name. Every Glide
                    // callback below applies the bitmap and hides the spinner only if both tags
                    // still equal that name.
                    actual_item_image_loading.setTag(images[0]+".jpg");
                    actual_item_image_loading.setVisibility(View.VISIBLE);
                    actual_item_image.setVisibility(View.VISIBLE);
                    // Built from the stored prefix, the name and ".jpg". The load call strips
                    // ".jpg" from it, and the retry reuses the same string.
                    final String url = appInformationsPreferences.getString(this.context.getString(R.string.get_image_message_), "") + images[0] + ".jpg";

                    Glide.with(this.context).asBitmap().load(url.replace(".jpg","")).into(new SimpleTarget<Bitmap>() {
                        // Each network result is written to internal storage as name.jpg before it
                        // is shown. The next bind of the same image then takes the
                        // internal-storage branch instead of downloading again.
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {

                            //save image
                            ImageUtils.saveBitmapToInternal(context, bitmap, images[0] + ".jpg");

                            if (actual_item_image.getTag().equals(images[0] + ".jpg") && actual_item_image_loading.getTag().equals(images[0] + ".jpg")) {
                                actual_item_image.setImageBitmap(bitmap);
                                actual_item_image_loading.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            Glide.with(MessageAdapter.this.context).asBitmap().load(url.replace("www.", "").replace(".jpg", "")).into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                }

                                @Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {

                                    //save image
                                    ImageUtils.saveBitmapToInternal(MessageAdapter.this.context, bitmap, images[0] + ".jpg");

                                    if (actual_item_image.getTag().equals(images[0] + ".jpg") && actual_item_image_loading.getTag().equals(images[0] + ".jpg")) {
                                        actual_item_image.setImageBitmap(bitmap);
                                        actual_item_image_loading.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                }else{
                    //load downloaded image
                    actual_item_image.setTag(images[0]+".jpg");
                    actual_item_image_loading.setTag(images[0]+".jpg");
                    actual_item_image.setVisibility(View.VISIBLE);
                    actual_item_image_loading.setVisibility(View.VISIBLE);

                    // Loads the copy in AppConfig.DOWNLOAD_DIR_PATH as a file URI. A failure only
                    // calls the superclass, so the spinner remains.
                    Glide.with(this.context).asBitmap().load("file://" + AppConfig.DOWNLOAD_DIR_PATH + images[0] + ".jpg").into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            if (actual_item_image.getTag().equals(images[0] + ".jpg") && actual_item_image_loading.getTag().equals(images[0] + ".jpg")) {
                                actual_item_image.setImageBitmap(bitmap);
                                actual_item_image_loading.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }else{
                //load internal image
                actual_item_image.setTag(images[0]+".jpg");
                actual_item_image_loading.setTag(images[0]+".jpg");
                actual_item_image_loading.setVisibility(View.VISIBLE);
                actual_item_image.setVisibility(View.VISIBLE);

                // The internal copy is loaded through its absolute path as a file URI, with the
                // same tag check before it is displayed.
                Glide.with(this.context).asBitmap().load("file://" +this.context.getFileStreamPath(images[0]+".jpg").getPath()).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        if (actual_item_image.getTag().equals(images[0] + ".jpg") && actual_item_image_loading.getTag().equals(images[0] + ".jpg")) {
                            actual_item_image.setImageBitmap(bitmap);
                            actual_item_image_loading.setVisibility(View.GONE);
                        }
                    }
                });
            }

        }else{
            // With no image, the image, its count badge and its spinner are all removed from the
            // layout.
            actual_item_image.setVisibility(View.GONE);
            actual_item_image_number.setVisibility(View.GONE);
            actual_item_image_loading.setVisibility(View.GONE);
        }


            //finds images
        final ArrayList<String> links = new ArrayList<>();

        // Builds one viewer link per image name from the same preference prefix plus ".jpg". For a
        // message without images this still yields a single link made from the blank name.
        for (int ind = 0; ind < images.length; ind++) {
            links.add(appInformationsPreferences.getString(MessageAdapter.this.context.getString(R.string.get_image_message_), "") + images[ind] + ".jpg");
        }

        // Opens MediaViewer at link index 0, marked with author "comment" and carrying this row's
        // text. The remaining extras are sent as empty strings or zero.
        actual_item_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_to_show_message = new Intent(MessageAdapter.this.context, MediaViewer.class);
                    intent_to_show_message.putExtra("type_of_element", "");
                    intent_to_show_message.putExtra("name_of_element", "");
                    intent_to_show_message.putExtra("media_type","");
                    intent_to_show_message.putExtra("id_of_element", 0);
                    intent_to_show_message.putExtra("category_of_element", "");
                    intent_to_show_message.putStringArrayListExtra("links", links);
                    intent_to_show_message.putExtra("current_position", 0);
                    intent_to_show_message.putExtra("author", "comment");
                    intent_to_show_message.putExtra("comment",MessageAdapter.this.messages.get(i));
                    MessageAdapter.this.context.startActivity(intent_to_show_message);

                }
        });



        // Sends the "end" broadcast each time the last position is rendered, which can happen more
        // than once as the list is scrolled or redrawn.
        if(i==this.getCount()-1){
            //Notifies that the last item has been displayed
            Intent scroolEndBroadcast=new Intent();
            scroolEndBroadcast.setAction("end");
            this.context.sendBroadcast(scroolEndBroadcast);
        }

        return v;
    }

}
