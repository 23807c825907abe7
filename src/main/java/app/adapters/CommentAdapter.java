/*
 * Binds comments or messages to list rows, one row per position across parallel lists of user ids,
 * names, photos, texts, attachment lists, timestamps and states. getView uses the comment_item_in
 * layout when the row's sender id equals currentSenderId and comment_item_out otherwise. It then
 * fills in the name, the text, a formatted timestamp, an avatar and the first attached image.
 * Avatars and attachments are looked up first in app-internal storage, then in
 * AppConfig.DOWNLOAD_DIR_PATH, and only then fetched from a URL prefix stored in the
 * "app_informations" preferences. Tapping the image opens MediaViewer with every attachment link,
 * and binding the last position sends an "end" broadcast.
 */
package app.adapters;

import android.annotation.SuppressLint;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import app.util.AppConfig;
import app.util.ImageUtils;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import belvitra.localizer.R;
import belvitra.localizer.activities.MediaViewer;

import java.io.File;
import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

    private Context context;

    /**
     * Parallel lists indexed by row position; getCount() uses names, so every other list must hold
     * at least as many entries or getView throws IndexOutOfBoundsException.
     */
    private ArrayList<Integer> userIds;
    private ArrayList<String> photos, names, comments, imageLists;
    private ArrayList<String> dates, senderIds, states;

    /**
     * userId decides two things: whether the private-message button appears (matched against the
     * stored "user_id"), and which rows show userName in colorPrimary instead of the row's own
     * name.
     */
    private int userId;
    /**
     * currentSenderId is compared with each senderIds entry to pick the layout and to decide
     * whether a sent-state icon is set.
     */
    private String userName, currentSenderId;

    private ImageUtils imageLoader;

    public CommentAdapter(Context context, int _userId, String _userName, ArrayList<Integer> _userIds, ArrayList<String> photos, ArrayList<String> names, ArrayList<String> comments, ArrayList<String> imageLists, ArrayList<String> dates, ArrayList<String> senderIds, String currentSenderId, ArrayList<String> states) {
        this.context = context;
        this.userId = _userId; this.userName = _userName; this.userIds = _userIds;
        this.photos = photos; this.names = names; this.comments = comments; this.imageLists = imageLists;
        this.dates = dates; this.senderIds = senderIds; this.currentSenderId = currentSenderId; this.states = states;

        // One ImageUtils instance serves every row's avatar load.
        imageLoader = new ImageUtils(this.context);
    }

    /**
     * Expects "Y-M-D H:M" text split on spaces, '-' and ':'; the month number indexes
     * R.array.months from 1, so "03" picks months[2]. The value "end_date_undefinite" is returned
     * unchanged, and a locale other than "fr" or "en", including a missing one, gives an empty
     * string.
     */
    private String formatDate(String safeDate) {
        if (!safeDate.equals("end_date_undefinite")) {
            String[] dateHour = safeDate.split(" ");
            String[] date = dateHour[0].split("-");
            String[] hour = dateHour[1].split(":");
            String[] months = context.getResources().getStringArray(R.array.months);

            SharedPreferences prefs = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
            // The locale is read from the "app_informations" preferences on every call and
            // defaults to empty.
            String lang = prefs.getString("locale", "");
            String hourToShow = "";

            if (lang.equals("fr")) {
                // French order is day, month name, year, then the stored 24-hour time; only the
                // hour and minute fields are used.
                return date[2] + " " + months[Integer.parseInt(date[1]) - 1] + " " + date[0] + "  " +
                        context.getString(R.string.at_for_time) + " " + hour[0] + ":" + hour[1];
            } else if (lang.equals("en")) {

                // Hours from 12 on get "pm", so "14" becomes "2 pm" and "12" stays "12 pm", while
                // "00" becomes "12 am".
                if (Integer.parseInt(hour[0]) >= 12) {
                    hourToShow = ((Integer.parseInt(hour[0]) + 11) % 12 + 1) + ":" + hour[1] + " pm";
                } else {
                    // Hours below 12 keep their original text, so "09:30" becomes "09:30 am" with
                    // the leading zero kept.
                    hourToShow = (Integer.parseInt(hour[0]) == 0 ? "12" : hour[0]) + ":" + hour[1] + " am";
                }

                // English order is month name, day, year, then the 12-hour time built above.
                return months[Integer.parseInt(date[1]) - 1] + " " + date[2] + " " + date[0] + "  " +
                        context.getString(R.string.at_for_time) + " " + hourToShow;
            } else {
                return "";
            }

        } else
            return "end_date_undefinite";
    }

    /**
     * Handles timestamps without a date part: "fr" returns the input untouched, "en" applies the
     * same 12-hour conversion as formatDate, and any other locale returns empty.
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

            if (Integer.parseInt(hour[0]) >= 12) {
                hourToShow = ((Integer.parseInt(hour[0]) + 11) % 12 + 1) + ":" + hour[1] + " pm";
            } else {
                hourToShow = (Integer.parseInt(hour[0]) == 0 ? "12" : hour[0]) + ":" + hour[1] + " am";
            }

            return hourToShow;
        } else {
            return "";
        }
    }

    @Override
    public int getCount() {
        // The row count follows names only.
        return names.size();
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final SharedPreferences user_preferences = context.getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView commentName;
        ImageView commentPhoto, commentImageView, stateView = null;
        TextView commentComment, commentDate;
        TextView imageNumber;
        LinearLayout imageLoading;
        ImageButton sendPrivateMsgBtn;

        boolean fromCurrentSender = senderIds.get(position).equals(currentSenderId);

        // A new view is inflated on every call, replacing the passed-in view, so each row gets its
        // own widgets and listeners.
        if (fromCurrentSender) {
            view = inflater.inflate(R.layout.comment_item_in, null);

            commentPhoto = view.findViewById(R.id.photo);
            commentName = view.findViewById(R.id.name);
            commentComment = view.findViewById(R.id.comment);
            commentImageView = view.findViewById(R.id.image);
            imageNumber = view.findViewById(R.id.image_number);
            imageLoading = view.findViewById(R.id.image_loading);
            commentDate = view.findViewById(R.id.date);
            // Only this layout provides a sent-state view; for the other layout stateView stays
            // null.
            stateView = view.findViewById(R.id.sent_state);

        } else {
            view = inflater.inflate(R.layout.comment_item_out, null);

            commentPhoto = view.findViewById(R.id.photo);
            commentName = view.findViewById(R.id.name);
            sendPrivateMsgBtn = view.findViewById(R.id.send_private_msg);

            commentComment = view.findViewById(R.id.comment);
            commentImageView = view.findViewById(R.id.image);
            imageNumber = view.findViewById(R.id.image_number);
            imageLoading = view.findViewById(R.id.image_loading);
            commentDate = view.findViewById(R.id.date);

            // The button is shown only when the logged-in "user_id" preference (0 when absent)
            // equals this adapter's userId; otherwise it keeps the layout's own visibility.
            if (user_preferences.getInt("user_id", 0) == userId) {

                sendPrivateMsgBtn.setVisibility(View.VISIBLE);

                sendPrivateMsgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // The click is announced as a "send_private_msg" broadcast carrying the
                        // row's user id, name and photo for any receiver of that action.
                        intent.setAction("send_private_msg");
                        intent.putExtra("contact_id", userIds.get(position));
                        intent.putExtra("contact_avatar", names.get(position));
                        intent.putExtra("contact_photo", photos.get(position));
                        context.sendBroadcast(intent);
                    }
                });
            }
        }

        commentComment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Long-pressing the text copies its current contents to the clipboard and shows a
                // toast; returning false leaves the long click unconsumed.
                ClipData clip = ClipData.newPlainText("Copied message", commentComment.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, context.getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        // Rows written by the adapter's own userId show userName in colorPrimary instead of the
        // stored name.
        if (userIds.get(position) == userId) {
            commentName.setText(userName);
            commentName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            commentName.setText(names.get(position));
        }

        // Whitespace-only text hides the text view, leaving a row that carries only an image.
        if (comments.get(position).trim().equals("")) {
            commentComment.setVisibility(View.GONE);
        } else {
            commentComment.setVisibility(View.VISIBLE);
            commentComment.setText(comments.get(position));
        }

        // A space marks a full date and time; a value without one is treated as a time only.
        if (dates.get(position).contains(" ")) {
            commentDate.setText(formatDate(dates.get(position)));
        } else {
            commentDate.setText(formatTime(dates.get(position)));
        }

        // This condition matches fromCurrentSender, so stateView here is the non-null view from
        // the first layout; rows whose state is not "sent" keep the layout's default icon.
        if (senderIds.get(position).equals(currentSenderId) && states.get(position).equals("sent"))
            stateView.setImageResource(R.mipmap.ic_msg_sent);

        // A gray placeholder is shown until the avatar load finishes.
        commentPhoto.setImageResource(R.color.colorGris);

        final SharedPreferences app_preferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        // The avatar file name is the photos entry plus ".jpg". Internal storage wins over the
        // download folder, and only when both copies are missing is the remote URL (preference
        // prefix plus name) loaded with a fallback.
        if (!photos.get(position).trim().equals("")) {

            if (!context.getFileStreamPath(photos.get(position) + ".jpg").exists()) {
                if (!new File(AppConfig.DOWNLOAD_DIR_PATH, photos.get(position) + ".jpg").exists()) {
                    imageLoader.loadImageWithFallback(app_preferences.getString(context.getString(R.string.get_image_profil_), "") + photos.get(position) + ".jpg", commentPhoto);
                } else
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + photos.get(position) + ".jpg", commentPhoto);
            } else
                imageLoader.loadImage("file://" + context.getFileStreamPath(photos.get(position) + ".jpg").getPath(), commentPhoto);
        } else {
            commentPhoto.setImageResource(R.drawable.profil_vieg);
        }

        // Attachment names are joined by "/"; an empty string splits to one empty entry, which
        // takes the hide branch below. Only the first image is displayed, with the total shown as
        // a counter when there are two or more, e.g. "a/b/c" shows a and "3".
        final String images[] = imageLists.get(position).split("/");

        if (!images[0].trim().equals("")) {

            if (images.length > 1) {
                imageNumber.setVisibility(View.VISIBLE);
                imageNumber.setText("" + images.length);
            } else imageNumber.setVisibility(View.GONE);

            if (!context.getFileStreamPath(images[0] + ".jpg").exists()) {
                if (!new File(AppConfig.DOWNLOAD_DIR_PATH, images[0] + ".jpg").exists()) {

                    // Both the image and its loading overlay are tagged with the file name, so the
                    // asynchronous callbacks can check that the views still belong to this image
                    // before touching them.
                    commentImageView.setTag(images[0] + ".jpg");
                    imageLoading.setTag(images[0] + ".jpg");
                    imageLoading.setVisibility(View.VISIBLE);
                    commentImageView.setVisibility(View.VISIBLE);

                    // The URL is the preference keyed by R.string.get_image_message_ plus name
                    // plus ".jpg"; every ".jpg" is stripped again when loading, so the request
                    // goes to prefix plus name.
                    final String imageUrl = app_preferences.getString(context.getString(R.string.get_image_message_), "") + images[0] + ".jpg";

                    final ImageView capturedImage = commentImageView;
                    final LinearLayout capturedLoading = imageLoading;

                    Glide.with(context)
                            .asBitmap()
                            .load(imageUrl.replace(".jpg", ""))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                    // Saving into internal storage under the same name lets the
                                    // next getView take the getFileStreamPath branch instead of
                                    // downloading again.
                                    ImageUtils.saveBitmapToInternal(context, bitmap, images[0] + ".jpg");
                                    if (capturedImage.getTag().equals(images[0] + ".jpg") && capturedLoading.getTag().equals(images[0] + ".jpg")) {
                                        capturedImage.setImageBitmap(bitmap);
                                        capturedLoading.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {

                                    // Retry without the "www." prefix
                                    Glide.with(context)
                                            .asBitmap()
                                            .load(imageUrl.replace("www.", "").replace(".jpg", ""))
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                    ImageUtils.saveBitmapToInternal(context, bitmap, images[0] + ".jpg");
                                                    if (capturedImage.getTag().equals(images[0] + ".jpg") && capturedLoading.getTag().equals(images[0] + ".jpg")) {
                                                        capturedImage.setImageBitmap(bitmap);
                                                        capturedLoading.setVisibility(View.GONE);
                                                    }
                                                }

                                                @Override
                                                public void onLoadFailed(Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);
                                                    // When the retry also fails, only the loading
                                                    // overlay is hidden, leaving the image view visible
                                                    // without a bitmap.
                                                    if (capturedLoading.getTag().equals(images[0] + ".jpg")) {
                                                        capturedLoading.setVisibility(View.GONE);
                                                    }
                                                }
                                            });

                                }
                            });
                } else {
                    // The download-folder copy is loaded by file URI; unlike the remote branch,
                    // nothing is saved, since the file is already on disk.
                    commentImageView.setTag(images[0] + ".jpg");
                    imageLoading.setTag(images[0] + ".jpg");
                    commentImageView.setVisibility(View.VISIBLE);
                    imageLoading.setVisibility(View.VISIBLE);

                    final ImageView capturedImage = commentImageView;
                    final LinearLayout capturedLoading = imageLoading;

                    Glide.with(context)
                            .asBitmap()
                            .load("file://" + AppConfig.DOWNLOAD_DIR_PATH + images[0] + ".jpg")
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                    if (capturedImage.getTag().equals(images[0] + ".jpg") && capturedLoading.getTag().equals(images[0] + ".jpg")) {
                                        capturedImage.setImageBitmap(bitmap);
                                        capturedLoading.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                }
                            });
                }

            } else {
                commentImageView.setTag(images[0] + ".jpg");
                imageLoading.setTag(images[0] + ".jpg");
                imageLoading.setVisibility(View.VISIBLE);
                commentImageView.setVisibility(View.VISIBLE);

                final ImageView capturedImage = commentImageView;
                final LinearLayout capturedLoading = imageLoading;

                // The internal-storage copy, checked first, is loaded directly from its absolute
                // path.
                Glide.with(context)
                        .asBitmap()
                        .load("file://" + context.getFileStreamPath(images[0] + ".jpg").getPath())
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                if (capturedImage.getTag().equals(images[0] + ".jpg") && capturedLoading.getTag().equals(images[0] + ".jpg")) {
                                    capturedImage.setImageBitmap(bitmap);
                                    capturedLoading.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                            }
                        });
            }
        } else {
            // With no attachment, the image, counter and overlay are all hidden.
            commentImageView.setVisibility(View.GONE);
            imageNumber.setVisibility(View.GONE);
            imageLoading.setVisibility(View.GONE);
        }

        // One link per attachment name, built from the same preference prefix plus ".jpg"
        // whichever local copy was displayed; MediaViewer receives them all and opens at index 0.
        final ArrayList<String> links = new ArrayList<>();

        for (int i = 0; i < images.length; i++) {

            links.add(app_preferences.getString(context.getString(R.string.get_image_message_), "") + images[i] + ".jpg");
        }

        commentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Most extras are empty or zero; "author" set to "comment" and the row's text
                // travel with the links.
                Intent intent = new Intent(context, MediaViewer.class);
                intent.putExtra("type_of_element", "");
                intent.putExtra("name_of_element", "");
                intent.putExtra("media_type", "");
                intent.putExtra("id_of_element", 0);
                intent.putExtra("category_of_element", "");
                intent.putStringArrayListExtra("links", links);
                intent.putExtra("current_position", 0);
                intent.putExtra("author", "comment");
                intent.putExtra("comment", comments.get(position));
                context.startActivity(intent);
            }
        });

        // Fires each time the last position is bound, not once per data set.
        if (position == getCount() - 1) {
            Intent intent = new Intent();
            intent.setAction("end");
            context.sendBroadcast(intent);
        }

        return view;
    }
}
