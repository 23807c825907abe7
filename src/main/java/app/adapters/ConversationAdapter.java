package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import models.Conversation;
import app.util.AppConfig;
import app.util.ImageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import belvitra.localizer.R;

import java.io.File;
import java.util.List;

/**
 * Binds Conversation models into recycled holders. Every visibility and image is set on each bind,
 * so nothing left over from a previous row carries across.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder> {

    private Context context;
    private List<Conversation> conversations;

    private ImageUtils imageLoader;

    private SharedPreferences userPreferences;
    private SharedPreferences appPreferences;

    public class ConversationViewHolder extends RecyclerView.ViewHolder {
        public TextView avatar;
        public ImageView readState;
        public ImageView imageIndicator;
        public TextView lastMessage, lastMessageDate;
        public CircleImageView photo;
        public TextView noReadNumber;

        public ConversationViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            readState = view.findViewById(R.id.read_state);
            imageIndicator = view.findViewById(R.id.message_image_indicator);
            lastMessage = view.findViewById(R.id.last_message);
            lastMessageDate = view.findViewById(R.id.last_message_date);
            photo = view.findViewById(R.id.photo);
            noReadNumber = view.findViewById(R.id.no_read_number);
        }
    }

    public ConversationAdapter(Context context, List<Conversation> conversationList) {
        this.context = context;
        this.conversations = conversationList;

        this.appPreferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        this.userPreferences = context.getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        this.imageLoader = new ImageUtils(context);
    }

    /**
     * Shows only the day and the month name. "2021-03-05 14:07" gives "05 <months[2]>" for "fr"
     * and "<months[2]> 05" for "en". Other locales give "", and the sentinel is returned
     * unchanged.
     */
    private String formatDate(String safeDate) {
        if (!safeDate.equals("end_date_undefinite")) {
            String[] dateHour = safeDate.split(" ");
            String[] date = dateHour[0].split("-");
            String[] hour = dateHour[1].split(":");
            String[] months = context.getResources().getStringArray(R.array.months);

            SharedPreferences prefs = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
            String lang = prefs.getString("locale", "");
            String hourToShow = "";

            if (lang.equals("fr")) {
                return date[2] + " " + months[Integer.parseInt(date[1]) - 1];
            } else if (lang.equals("en")) {

                if (Integer.parseInt(hour[0]) > 12) {
                    hourToShow = (Integer.parseInt(hour[0]) - 12) + ":" + hour[1] + " pm";
                } else {
                    hourToShow = hour[0] + ":" + hour[1] + " am";
                }

                return months[Integer.parseInt(date[1]) - 1] + " " + date[2];
            } else {
                return "";
            }

        } else
            return "end_date_undefinite";
    }

    /**
     * Expects "hour:minute". "fr" returns the input as is, and "en" turns "14:07" into "2:07 pm".
     */
    private String formatTime(String safeTime) {
        String[] hour = safeTime.split(":");
        String[] months = context.getResources().getStringArray(R.array.months);

        SharedPreferences prefs = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        String lang = prefs.getString("locale", "");
        String hourToShow = "";

        if (lang.equals("fr")) {
            return safeTime;
        } else if (lang.equals("en")) {

            if (Integer.parseInt(hour[0]) > 12) {
                hourToShow = (Integer.parseInt(hour[0]) - 12) + ":" + hour[1] + " pm";
            } else {
                hourToShow = hour[0] + ":" + hour[1] + " am";
            }

            return hourToShow;
        } else {
            return "";
        }
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_view_conversation_item, viewGroup, false);

        return new ConversationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {

        Conversation conversation = conversations.get(position);

        holder.avatar.setText(conversation.getAvatar());

        // A value containing a space is a full date, and anything else is a time only.
        if (conversation.getDate().contains(" "))
            holder.lastMessageDate.setText(formatDate(conversation.getDate()));
        else
            holder.lastMessageDate.setText(formatTime(conversation.getDate()));

        holder.noReadNumber.setText("" + conversation.getUnreadCount());

        // INVISIBLE rather than GONE keeps the badge's space in the layout, so the row does not
        // shift when the count is 0.
        if (conversation.getUnreadCount() > 0)
            holder.noReadNumber.setVisibility(View.VISIBLE);
        else
            holder.noReadNumber.setVisibility(View.INVISIBLE);

        // The read or sent mark shows only when the last message came from the stored user. A
        // missing user_id reads as 0.
        if (conversation.getSenderId() == userPreferences.getInt("user_id", 0)) {
            holder.readState.setVisibility(View.VISIBLE);

            if (conversation.getReadState().equals("yes"))
                holder.readState.setImageResource(R.mipmap.ic_msg_read);
            else
                holder.readState.setImageResource(R.mipmap.ic_msg_sent);

        } else {
            holder.readState.setVisibility(View.GONE);
        }

        if (!conversation.getLastImage().trim().equals("")) {
            holder.imageIndicator.setVisibility(View.VISIBLE);

            // An image message with blank text shows the localized "photo" label instead of an
            // empty line.
            if (conversation.getLastMessage().trim().equals("")) holder.lastMessage.setText(context.getString(R.string.photo));
            else {
                holder.lastMessage.setText(conversation.getLastMessage());
            }
        } else {
            holder.imageIndicator.setVisibility(View.GONE);
            holder.lastMessage.setText(conversation.getLastMessage());
        }

        // The grey placeholder is reset on every bind before the photo load replaces it.
        holder.photo.setImageResource(R.color.colorGris);

        // Look-up order is internal file, then DOWNLOAD_DIR_PATH, then the remote URL from the
        // stored prefix. A blank photo name shows the default picture.
        if (!conversation.getPhoto().trim().equals("")) {

            if (!context.getFileStreamPath(conversation.getPhoto() + ".jpg").exists()) {
                if (!new File(AppConfig.DOWNLOAD_DIR_PATH, conversation.getPhoto() + ".jpg").exists()) {
                    imageLoader.loadImageWithFallback(appPreferences.getString(context.getString(R.string.get_image_profil_), "") + conversation.getPhoto() + ".jpg", holder.photo);
                } else
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + conversation.getPhoto() + ".jpg", holder.photo);
            } else
                imageLoader.loadImage("file://" + context.getFileStreamPath(conversation.getPhoto() + ".jpg").getPath(), holder.photo);
        } else {
            holder.photo.setImageResource(R.drawable.profil_vieg);
        }
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }
}
