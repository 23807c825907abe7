/*
 * Turns one JSON array response into notifications, count broadcasts and stored counts, and then
 * queues the owning job service's next run. Each entry's "notification" string is split on "#-/-#"
 * and routed by prefix, then mostly by suffix. An entry ends in a notification, in a count
 * broadcast with a stored count, or in an image fetch handed to a per-kind callback that receives
 * this handler. Images are looked for in private files, then in AppConfig.DOWNLOAD_DIR_PATH,
 * before any fetch. Both failure handlers only call jobFinished and ask for a retry.
 */
package belvitra.localizer.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppConfig;
import app.util.NetworkRequests;

/**
 * Response handler for UpdateNotificationsServiceWithJobService. It turns each entry of the
 * returned array into notifications, count broadcasts and stored counts, then queues the service's
 * next run.
 */
class JobNotificationResponseHandler extends JsonHttpResponseHandler {

    /**
     * Supplies strings, notifications, private file paths and broadcasts. Its soundRequested flag
     * is raised for the last entry.
     */
    final UpdateNotificationsServiceWithJobService owner, service;

    /**
     * Holds the last announced counts under "number_of_notification" and "number_of_message". It
     * also holds the image URL prefixes, under keys named by string resources.
     */
    final SharedPreferences preferences;

    /**
     * The caller supplies the SharedPreferences. The counts and URL prefixes are therefore read
     * from whichever file the caller opened, not from one this class picks.
     */
    JobNotificationResponseHandler(UpdateNotificationsServiceWithJobService owner, SharedPreferences preferences) {

        // The chained assignment puts one reference in both fields. The image callbacks such as
        // JobInformationCallback read handler.service and handler.preferences, while this class
        // itself uses owner.
        this.owner = this.service = owner;

        // Kept for the whole response. It is the only store this class reads counts and URL
        // prefixes from.
        this.preferences = preferences;

    }

    /**
     * Handles one successful response: a JSON array of objects, each with a "notification" string.
     * Entries are handled in array order, and statusCode and headers are not read.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

        // Everything sits in one try, including the rescheduling at the end. Each entry also has
        // its own try: a JSONException from reading it, or an IllegalArgumentException such as the
        // NumberFormatException from Integer.parseInt, skips only that entry. A job the scheduler
        // rejects is absorbed by the outer catch without a trace.
        try {

            // Holds the count parsed in this response. With two count entries the later one wins.
            // With none it stays 0 for the badge comparison after the loop.
            int number_of_notification = 0;

            // Same rules as number_of_notification, for the unread message count M. It is set even
            // when the entry later fails on C, because the assignment comes first.
            int number_of_message = 0;

            // Assigned only when the stored comparison below runs. Otherwise it stays 0, and a
            // zero count then adds nothing to either side of the sum compared at the end.
            int old_number_of_notification = 0;

            // Follows the same rules as old_number_of_notification. It stays 0 unless a message
            // entry reaches the stored comparison, and it is -2 when nothing was stored yet.
            int old_number_of_message = 0;

            // Conversation count C. It is read only in the message branch to choose between the
            // two plural texts, and it plays no part in the badge comparison.
            int number_of_conv = 0;

            // Each entry is a "notification" string whose fields are separated by "#-/-#"
            for (int i = 0; i < response.length(); i++) {
                // Per-entry guard. The counters are declared outside it, so a value parsed before
                // a later failing line in the same entry is kept. For example, a message entry
                // whose M parses but whose C does not has already set number_of_message, and it
                // then skips its stored comparison and broadcast.
                try {
                // Set before the last entry is handled, so any notification shown for that entry
                // already sees soundRequested as true. With an empty array it is never set, and
                // this method never resets it.
                if (i == response.length() - 1)
                    owner.soundRequested = true;
                // getJSONObject and getString throw JSONException for an entry that is not an
                // object or lacks the key. The entry's catch then skips it, and later entries are
                // still handled.
                final String notificationText = response.getJSONObject(i).getString("notification");
                // The category is chosen by prefix, then the kind mostly by suffix. An entry that
                // matches no category or kind is skipped without error.
                if (notificationText.startsWith("number_of_notification")) {
                    // Entry form is "number_of_notification#-/-#N"; for example "...#-/-#7" gives
                    // 7. A non-numeric N throws NumberFormatException, and the entry is
                    // skipped.
                    number_of_notification = Integer.parseInt(notificationText.split("#-/-#")[1]);

                    // A count of 0 with a stored value of 0 skips the stored comparison. A count
                    // of 0 shows no notification. The broadcast below still carries 0.
                    if (number_of_notification != 0 || preferences.getInt("number_of_notification", 0) != 0) {
                        // The default of -2 makes a first count after install differ from the
                        // stored value, so any first count other than -2 is stored.
                        old_number_of_notification = preferences.getInt("number_of_notification",-2);
                        // Only a changed count is written and announced. The same count on later
                        // polls shows nothing again.
                        if (number_of_notification != old_number_of_notification) {
                            // Only this key is written. The message count and the image URL
                            // prefixes stay as they were.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("number_of_notification", number_of_notification);
                            // A later count entry in the same response reads this new value
                            // through getInt, since apply updates the in-memory map before it
                            // returns.
                            editor.apply();
                            // Exactly 1 uses the singular string. More than 1 puts the count in
                            // place of every "nb" in the plural string, so 5 gives that text with
                            // "5". A negative count is stored but shows nothing.
                            if (number_of_notification == 1) {
                                // Arguments used throughout are: a title (may be empty), the text,
                                // an image argument, a category tag and a number. The image
                                // argument is a file path, "video", "" or "app_icon". The
                                // notification count passes 0 as the number, the message count
                                // passes 1, and every content entry below passes -1.
                                owner.showNotification("", owner.getString(R.string.new_notification), "app_icon", "information", 0);
                            } else if (number_of_notification > 1) {
                                // Example: with the count 5, every "nb" in news_notifications
                                // becomes "5". If the resource has no "nb", the text is shown
                                // unchanged.
                                owner.showNotification("", owner.getString(R.string.news_notifications).replace("nb", number_of_notification + ""), "app_icon", "information", 0);
                            }
                        }
                    }
                    // Sent for every notification count entry, changed or not and including 0, so
                    // listeners get the current count on each poll.
                    Intent intent = new Intent();

                    // The extra uses the same key as the preference. It carries the parsed value
                    // even when the stored value was not rewritten.
                    intent.putExtra("number_of_notification", number_of_notification);

                    // The intent names no component or package, only this action. Receivers match
                    // it by the exact action string.
                    intent.setAction("number_notification_broadcast_listener");

                    // Sent once per count entry, so two count entries in one response give two
                    // broadcasts.
                    owner.sendBroadcast(intent);


                } else if (notificationText.startsWith("no_read_message_number")) {
                    // Entry form is "no_read_message_number#-/-#M#-/-#C", with M in the first
                    // field and C in the second. Both must parse as int, or the entry is
                    // skipped. Example: "...#-/-#5#-/-#2" gives M = 5 and C = 2.
                    number_of_message = Integer.parseInt(notificationText.split("#-/-#")[1]);
                    // The text is split a second time for this field. Index 2 is C, and index 1
                    // was M.
                    number_of_conv = Integer.parseInt(notificationText.split("#-/-#")[2]);
                    // Mirrors the notification count test. An M of 0 with nothing or 0 stored
                    // skips the stored comparison, and old_number_of_message then stays 0.
                    if (number_of_message != 0 || preferences.getInt("number_of_message", 0) != 0) {
                        // Reached only when M or the stored value is non-zero. A key that was
                        // never written yields -2 here, so any first M other than -2 is written
                        // and announced.
                        old_number_of_message = preferences.getInt("number_of_message",-2);

                        // Example: stored 3 and M 3 show nothing. Stored 3 and M 4 write 4 and
                        // show a plural text.
                        if(number_of_message!=old_number_of_message) {

                            SharedPreferences.Editor editor = preferences.edit();

                            // Only the message key is written here. The notification count key is
                            // left alone.
                            editor.putInt("number_of_message", number_of_message);

                            editor.apply();
                            // One message uses the singular text whatever C is; more than one
                            // picks the text by C. Example: M 5 and C 2 fill "nb_m" with 5 and
                            // "nb_c" with 2. M 5 and C 1 fill "nb" with 5. A negative M is stored
                            // but shows nothing.
                            if (number_of_message == 1) {
                                // Passes 1 as the number, where the notification count passes 0.
                                // The singular text carries no count, so C is ignored on this
                                // path.
                                owner.showNotification("", owner.getString(R.string.new_message), "app_icon", "information", 1);
                            } else if (number_of_message > 1) {
                                // A C greater than 1 picks the text with both counts. A C of 0, 1
                                // or a negative value falls to the single-conversation text.
                                if (number_of_conv > 1) {

                                    // Neither token contains the other, so the order of the two
                                    // replacements does not change the result.
                                    owner.showNotification("", owner.getString(R.string.new_conversations_messages).replace("nb_m", number_of_message + "").replace("nb_c", number_of_conv + ""), "app_icon", "information", 1);

                                } else {

                                    // Example: M 5 and C 1 replace every "nb" with "5", and C is
                                    // not shown.
                                    owner.showNotification("", owner.getString(R.string.new_conversation_message).replace("nb", number_of_message + ""), "app_icon", "information", 1);
                                }

                            }

                        }
                    }
                    // Like the notification count broadcast, this is sent on every message entry,
                    // with 0 when M is 0.
                    Intent intent = new Intent();

                    intent.putExtra("number_of_message", number_of_message);

                    // This is its own action, separate from the notification count action, so a
                    // listener can register for either count alone.
                    intent.setAction("number_message_broadcast_listener");

                    // Not sent when parsing M or C throws, because the exception leaves the entry
                    // before this line.
                    owner.sendBroadcast(intent);


                }else if(notificationText.startsWith("online_shop")){
                    // Fields for this kind: with 5 fields, [2] is the text and [3] the image name.
                    // With 6 fields, [1] is the lead, [3] the text and [4] the image name. Any
                    // other count leaves the image name empty, and nothing is shown below.
                    if(notificationText.endsWith("new_online_shop_added")) {

                        // String.split drops trailing empty strings. This entry ends with its kind
                        // marker, so its last field is never empty and the field count matches
                        // what was sent. The "#-/-#" separator has no regex metacharacters, so it
                        // splits literally.
                        String[] __notification__ = notificationText.split("#-/-#");

                        // Starts empty, so any field count other than 5 or 6 takes the no-image
                        // branch. There neither length test matches, and nothing is shown.
                        String image_shop = "";

                        // Five-field form: [0] is the prefix, [1] is not read, [2] is the text,
                        // [3] is the image name and [4] is the kind marker.
                        if (__notification__.length == 5){

                            image_shop = __notification__[3];

                        }else if (__notification__.length == 6){

                            // Six-field form: [1] is the lead, [2] is not read, [3] is the text,
                            // [4] is the image name and [5] is the kind marker.
                            image_shop = __notification__[4];

                        }

                        // Image name rules used throughout the content kinds. An empty name means
                        // no image. A name containing "." is passed on as "video" instead of a
                        // path. Any other name is looked up as "<name>.jpg" in the app's private
                        // files, then in AppConfig.DOWNLOAD_DIR_PATH, and fetched only when
                        // neither has it.
                        if (!image_shop.trim().equals("")){

                            // A "." anywhere in the name, as in "a.mp4" or "x.y", selects the
                            // video branch. Only names without a dot reach the file lookups and
                            // the fetch.
                            if(!image_shop.contains(".")) {

                                // getFileStreamPath only resolves the name inside the app's
                                // private files directory and does not create anything, so
                                // exists() is the actual check.
                                if(!owner.getFileStreamPath(image_shop + ".jpg").exists()) {

                                    // Second location checked. The paths shown below are built by
                                    // string concatenation, which names this same file only if
                                    // DOWNLOAD_DIR_PATH ends with a path separator.
                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_shop+".jpg").exists()) {

                                        // The URL is a prefix kept in preferences, under a key
                                        // taken from a string resource, followed by "<name>.jpg".
                                        String image_url = preferences.getString(owner.getString(R.string.get_image_online_shop_), "") + image_shop + ".jpg";

                                        // This method shows nothing for the entry on this path.
                                        // OnlineShopCallback receives the image name twice and the
                                        // split fields.
                                        OnlineShopCallback new_online_shop = new OnlineShopCallback(this, owner.getApplicationContext(), image_shop, image_shop, __notification__);

                                        // The entry's handling ends with this call. Whatever is
                                        // shown for it is left to the callback, which gets this
                                        // handler, the application context, the name and the split
                                        // fields.
                                        NetworkRequests.getText(120000, image_url, new_online_shop);

                                    }else{

                                        // The download directory copy is used only when the
                                        // private files copy is missing, since this sits in the
                                        // else of that test.
                                        if(__notification__.length == 5){

                                            // Title is the fixed an_online_shop_might_interest
                                            // string and text is [2]. The image argument is
                                            // DOWNLOAD_DIR_PATH with "<name>.jpg" appended as
                                            // text.
                                            owner.showNotification(owner.getString(R.string.an_online_shop_might_interest), __notification__[2],AppConfig.DOWNLOAD_DIR_PATH+image_shop+".jpg","online_shop",-1);

                                        }else if (__notification__.length == 6){

                                            // The title reads "[1] <has_added> 1
                                            // <new_online_shop>". The 1 is a fixed literal, not a
                                            // count taken from the entry.
                                            owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_online_shop), __notification__[3], AppConfig.DOWNLOAD_DIR_PATH + image_shop + ".jpg", "online_shop", -1);

                                        }

                                    }

                                }else{

                                    // Here the private copy exists, so the same two layouts are
                                    // shown with its path.
                                    if(__notification__.length == 5){

                                        // The private files location takes priority. When
                                        // "<name>.jpg" exists there, the download directory is not
                                        // checked and this file's getPath() is passed.
                                        owner.showNotification(owner.getString(R.string.an_online_shop_might_interest), __notification__[2],owner.getFileStreamPath(image_shop+".jpg").getPath(),"online_shop",-1);

                                    }else if (__notification__.length == 6){

                                        // Example with lead L, text T and image I: the title reads
                                        // "L <has_added> 1 <new_online_shop>", the text is T and
                                        // the image is the private path of "I.jpg".
                                        owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_online_shop), __notification__[3], owner.getFileStreamPath(image_shop + ".jpg").getPath(), "online_shop", -1);

                                    }

                                }

                            }else{

                                if(__notification__.length == 5){

                                    // The image argument is the literal "video", and the name
                                    // itself is not passed on this path.
                                    owner.showNotification(owner.getString(R.string.an_online_shop_might_interest), __notification__[2],"video","online_shop",-1);

                                }else if (__notification__.length == 6){

                                    owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_online_shop), __notification__[3], "video", "online_shop", -1);

                                }

                            }

                        }else{

                            // Without an image the notification is still shown, with "" as its
                            // image argument. Only 5 or 6 fields produce one.
                            if(__notification__.length == 5){

                                // An empty or whitespace-only name lands here, because trim makes
                                // a blank name count as empty.
                                owner.showNotification(owner.getString(R.string.an_online_shop_might_interest), __notification__[2],"","online_shop",-1);

                            }else if (__notification__.length == 6){

                                owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_online_shop), __notification__[3], "", "online_shop", -1);

                            }

                        }

                    }else if (notificationText.endsWith("new_place_online_shop_added")) {

                        // Place-linked variant. With 5 fields the layout is as for a new shop.
                        // With 7 fields, [1] and [2] joined by a space form the lead, [4] is the
                        // text and [5] the image name. Here 6 fields show nothing.
                        String[] __notification__ = notificationText.split("#-/-#");

                        // Same default as the new shop kind. A field count other than 5 or 7,
                        // including 6, leaves the name empty and falls into the empty branch,
                        // where nothing is shown.
                        String image_shop = "";

                        if (__notification__.length == 5){

                            image_shop = __notification__[3];

                        }else if (__notification__.length == 7){

                            // Seven-field form: [1] and [2] form the lead, [3] is not read, [4] is
                            // the text, [5] is the image name and [6] is the kind marker.
                            image_shop = __notification__[5];

                        }

                        // The checks run in reverse order from the previous kind: empty, then ".",
                        // then the file lookups. Each case still ends in the same notification.
                        if (image_shop.trim().equals("")){

                            if(__notification__.length == 5){
                                owner.showNotification(owner.getString(R.string.an_online_shop_might_interest), __notification__[2],"","online_shop",-1);
                            }else if(__notification__.length == 7){
                                // Example: [1] P and [2] Q give the title "P Q <has_added> 1
                                // <new_online_shop>", with [4] as the text.
                                owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_online_shop), __notification__[4], "", "online_shop", -1);
                            }
                        }else if (image_shop.contains(".")){

                            if(__notification__.length == 5){
                                owner.showNotification(owner.getString(R.string.an_online_shop_might_interest), __notification__[2],"video","online_shop",-1);
                            }else if(__notification__.length == 7){
                                owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_online_shop), __notification__[4], "video", "online_shop", -1);
                            }

                        }else{

                            // Only names that are non-blank and have no "." reach this lookup,
                            // since the two branches above took the rest.
                            if(owner.getFileStreamPath(image_shop+".jpg").exists()){

                                if(__notification__.length == 5){
                                    owner.showNotification(owner.getString(R.string.an_online_shop_might_interest), __notification__[2],owner.getFileStreamPath(image_shop+".jpg").getPath(),"online_shop",-1);
                                }else if(__notification__.length == 7){
                                    owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_online_shop), __notification__[4],owner.getFileStreamPath(image_shop+".jpg").getPath(), "online_shop", -1);
                                }

                            }else {

                                // The private copy is missing here. The fetch runs only if the
                                // download directory lacks the file too.
                                if(!new File(AppConfig.DOWNLOAD_DIR_PATH , image_shop+".jpg").exists()) {

                                    String image_url = preferences.getString(owner.getString(R.string.get_image_online_shop_), "") + image_shop + ".jpg";

                                    // OnlineShopNotifier is used here, a different class from the
                                    // new shop callback, with the same argument order: handler,
                                    // context, name twice, fields.
                                    OnlineShopNotifier online_shop_notifier = new OnlineShopNotifier(this, owner.getApplicationContext(), image_shop, image_shop, __notification__);

                                    NetworkRequests.getText(120000, image_url, online_shop_notifier);

                                }else{

                                    if(__notification__.length == 5){

                                        // The download directory path is used, built by appending
                                        // "<name>.jpg" to DOWNLOAD_DIR_PATH as text.
                                        owner.showNotification(owner.getString(R.string.an_online_shop_might_interest), __notification__[2],AppConfig.DOWNLOAD_DIR_PATH +image_shop+".jpg","online_shop",-1);

                                    }else if (__notification__.length == 7){

                                        owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_online_shop), __notification__[4], AppConfig.DOWNLOAD_DIR_PATH + image_shop + ".jpg", "online_shop", -1);

                                    }

                                }

                            }

                        }

                    }else if (notificationText.endsWith("new_online_shop_advertisment_spot_added")) {

                        // Same 5/7 field layout as the place shop variant, shown with the
                        // "advertisment_spot" tag.
                        String[] __notification__ = notificationText.split("#-/-#");

                        // For any field count other than 5 or 7 the name stays empty. Neither
                        // length test in the empty branch then matches, and nothing is shown.
                        String image_shop = "";

                        if (__notification__.length == 5){

                            image_shop = __notification__[3];

                        }else if (__notification__.length == 7){

                            image_shop = __notification__[5];

                        }

                        // Blank names are handled first here, then names with ".", then the file
                        // lookups, as in the place shop kind.
                        if (image_shop.trim().equals("")){

                            if(__notification__.length == 5){

                                // When the text field is blank, the title string moves into the
                                // text position and the title is left empty, so the notification
                                // never has both empty. With 7 fields the text field is [4].
                                if(!__notification__[2].trim().equals("")) {

                                    // Example: text T gives the title
                                    // an_advertising_might_interest and the text T, with no image.
                                    owner.showNotification(owner.getString(R.string.an_advertising_might_interest), __notification__[2], "", "advertisment_spot", -1);

                                }else{

                                    // Text [2] is blank here, so the fixed string becomes the text
                                    // and the title is empty.
                                    owner.showNotification("", owner.getString(R.string.an_advertising_might_interest), "", "advertisment_spot", -1);

                                }
                            }else if(__notification__.length == 7){

                                // In the seven-field form the blank test is on [4], the text
                                // field, not on [2].
                                if(!__notification__[4].trim().equals("")) {

                                    // Only [2] leads this title; [1] is not used for advertising
                                    // spots, unlike place shops.
                                    owner.showNotification(__notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), __notification__[4], "", "advertisment_spot", -1);

                                }else{

                                    // Example: [2] B with a blank [4] gives an empty title and the
                                    // text "B <has_added> 1 <new_advertisment_spot>".
                                    owner.showNotification("", __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), "", "advertisment_spot", -1);

                                }

                            }

                        }else if (image_shop.contains(".")){

                            if(__notification__.length == 5){

                                if(!__notification__[2].trim().equals("")) {

                                    // Same title and text choice as the no-image case, with
                                    // "video" as the image argument.
                                    owner.showNotification(owner.getString(R.string.an_advertising_might_interest), __notification__[2], "video", "advertisment_spot", -1);

                                }else{

                                    owner.showNotification("", owner.getString(R.string.an_advertising_might_interest), "video", "advertisment_spot", -1);

                                }

                            }else if(__notification__.length == 7){

                                if(!__notification__[4].trim().equals("")) {

                                    owner.showNotification(__notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), __notification__[4], "video", "advertisment_spot", -1);

                                }else{

                                    owner.showNotification("", __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), "video", "advertisment_spot", -1);

                                }

                            }

                        }else{

                            // Private files are checked before the download directory, as for
                            // every kind that looks up "<name>.jpg".
                            if(owner.getFileStreamPath(image_shop+".jpg").exists()){

                                if(__notification__.length == 5){


                                    if(!__notification__[2].trim().equals("")) {

                                        owner.showNotification(owner.getString(R.string.an_advertising_might_interest), __notification__[2], owner.getFileStreamPath(image_shop + ".jpg").getPath(), "advertisment_spot", -1);

                                    }else{

                                        owner.showNotification("", owner.getString(R.string.an_advertising_might_interest), owner.getFileStreamPath(image_shop + ".jpg").getPath(), "advertisment_spot", -1);

                                    }
                                }else if(__notification__.length == 7) {

                                    if(!__notification__[4].trim().equals("")) {

                                        owner.showNotification(__notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), __notification__[4], owner.getFileStreamPath(image_shop + ".jpg").getPath(), "advertisment_spot", -1);

                                    }else{

                                        owner.showNotification("", __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), owner.getFileStreamPath(image_shop + ".jpg").getPath(), "advertisment_spot", -1);

                                    }

                                }

                            }else {

                                if(!new File(AppConfig.DOWNLOAD_DIR_PATH , image_shop+".jpg").exists()) {

                                    // Advertising images use their own URL prefix preference,
                                    // get_image_advertising_, not the online shop one.
                                    String image_url = preferences.getString(owner.getString(R.string.get_image_advertising_), "") + image_shop + ".jpg";

                                    // AdvertisementSpotCallback gets the name twice and the split
                                    // fields, like the other new-entry callbacks.
                                    AdvertisementSpotCallback new_ad_spot = new AdvertisementSpotCallback(this, owner.getApplicationContext(), image_shop, image_shop, __notification__);

                                    NetworkRequests.getText(120000, image_url, new_ad_spot);

                                }else{

                                    if(__notification__.length == 5){

                                        if(!__notification__[2].trim().equals("")) {

                                            // The download directory copy is shown with the same
                                            // title and text rules as the other advertising
                                            // branches.
                                            owner.showNotification(owner.getString(R.string.an_advertising_might_interest), __notification__[2], AppConfig.DOWNLOAD_DIR_PATH + image_shop + ".jpg", "advertisment_spot", -1);

                                        }else{

                                            owner.showNotification("", owner.getString(R.string.an_advertising_might_interest), AppConfig.DOWNLOAD_DIR_PATH + image_shop + ".jpg", "advertisment_spot", -1);

                                        }

                                    }else if (__notification__.length == 7){

                                        if(!__notification__[4].trim().equals("")) {

                                            owner.showNotification(__notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), __notification__[4], AppConfig.DOWNLOAD_DIR_PATH + image_shop + ".jpg", "advertisment_spot", -1);

                                        }else{

                                            owner.showNotification("", __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), AppConfig.DOWNLOAD_DIR_PATH + image_shop + ".jpg", "advertisment_spot", -1);

                                        }

                                    }

                                }

                            }

                        }

                    }else if(notificationText.endsWith("expiried")){

                        // Fixed layout with no length check: [2] is the shop name and [3] the
                        // image name, so at least four fields are needed. The suffix "expiried" is
                        // matched as spelled.
                        String[] __notification__ = notificationText.split("#-/-#");

                        // Field [3] is read before any check on the field count.
                        String image_shop = __notification__[3];

                        // A whitespace-only name also counts as empty here because of trim.
                        if (image_shop.trim().equals("")){

                            // With shop name S the text reads "<your_online_shop> S
                            // <has_expiried>"; the title is empty.
                            owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried),"","online_shop",-1);

                        }else {

                            if(!image_shop.contains(".")) {

                                if(owner.getFileStreamPath(image_shop+".jpg").exists()){

                                    // Example: shop name S gives "<your_online_shop> S
                                    // <has_expiried>" with an empty title and the private path of
                                    // the image.
                                    owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried), owner.getFileStreamPath(image_shop + ".jpg").getPath(), "online_shop", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_shop+".jpg").exists()) {

                                        // Same get_image_online_shop_ prefix as the new shop
                                        // kinds. Only the callback differs.
                                        String image_url = preferences.getString(owner.getString(R.string.get_image_online_shop_), "") + image_shop + ".jpg";

                                        // The expired, expire-soon, deleted and suggestion
                                        // callbacks get the image name once, not twice as the
                                        // new-entry callbacks do, plus the split fields.
                                        OnlineShopExpiredCallback expired_online_shop = new OnlineShopExpiredCallback(this, owner.getApplicationContext(), image_shop, __notification__);

                                        NetworkRequests.getText(120000, image_url, expired_online_shop);

                                    }else{

                                        // The download directory copy is used only when the
                                        // private copy is missing. No fetch is made in that case.
                                        owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried), AppConfig.DOWNLOAD_DIR_PATH + image_shop + ".jpg", "online_shop", -1);

                                    }

                                }

                            }else{

                                // A name containing "." is shown as "video" with the same expired
                                // text.
                                owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried),"video","online_shop",-1);

                            }

                        }

                    } else if(notificationText.endsWith("expire_prevent")){

                        // Same layout and branch order as the expiried kind. It closes with
                        // expire_soon and fetches through OnlineShopExpireSoonCallback.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_shop = __notification__[3];

                        if (image_shop.trim().equals("")){

                            // Example: shop name S gives "<your_online_shop> S <expire_soon>" with
                            // no image.
                            owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon),"","online_shop",-1);

                        }else {

                            if(!image_shop.contains(".")) {

                                if(owner.getFileStreamPath(image_shop+".jpg").exists()){

                                    owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon), owner.getFileStreamPath(image_shop + ".jpg").getPath(), "online_shop", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_shop+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_online_shop_), "") + image_shop + ".jpg";

                                        // Gets the name once plus the split fields, like the
                                        // expired callback.
                                        OnlineShopExpireSoonCallback expiring_online_shop = new OnlineShopExpireSoonCallback(this, owner.getApplicationContext(), image_shop, __notification__);

                                        NetworkRequests.getText(120000, image_url, expiring_online_shop);

                                    }else{

                                        owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon), AppConfig.DOWNLOAD_DIR_PATH + image_shop + ".jpg", "online_shop", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon),"video","online_shop",-1);

                            }

                        }

                    } else if(notificationText.endsWith("element_deleted_by_admin")){

                        // Same layout as the expiried kind, closing with
                        // have_been_deleted_by_localizer. It is matched with endsWith here, while
                        // the location, event and small ad prefixes use contains for this marker.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_shop = __notification__[3];

                        if (image_shop.trim().equals("")){

                            // Example: shop name S gives "<your_online_shop> S
                            // <have_been_deleted_by_localizer>".
                            owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer),"","online_shop",-1);

                        }else {

                            if(!image_shop.contains(".")) {

                                if(owner.getFileStreamPath(image_shop+".jpg").exists()){

                                    owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer), owner.getFileStreamPath(image_shop + ".jpg").getPath(), "online_shop", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_shop+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_online_shop_), "") + image_shop + ".jpg";

                                        // OnlineShopDeletedCallback gets the name once and the
                                        // split fields.
                                        OnlineShopDeletedCallback deleted_online_shop = new OnlineShopDeletedCallback(this, owner.getApplicationContext(), image_shop, __notification__);

                                        NetworkRequests.getText(120000, image_url, deleted_online_shop);

                                    }else{

                                        owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer), AppConfig.DOWNLOAD_DIR_PATH + image_shop + ".jpg", "online_shop", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",owner.getString(R.string.your_online_shop)+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer),"video","online_shop",-1);

                            }

                        }

                    }else if (notificationText.contains("suggestion_by_admin")){

                        // Matched with contains, so the marker may appear anywhere in the text.
                        // Every branch below passes an empty title.
                        String[] __notification__ = notificationText.split("#-/-#");

                        // Layout: [1] is the whole text shown and [2] is the image name. At least
                        // three fields are read.
                        String image_shop = __notification__[2];

                        if (image_shop.trim().equals("")){

                            // The text is [1] exactly as received, with no string resource added.
                            owner.showNotification("",__notification__[1],"","online_shop",-1);

                        }else {

                            if(!image_shop.contains(".")) {

                                if(owner.getFileStreamPath(image_shop+".jpg").exists()){

                                    owner.showNotification("",__notification__[1], owner.getFileStreamPath(image_shop + ".jpg").getPath(), "online_shop", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_shop+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_online_shop_), "") + image_shop + ".jpg";

                                        // OnlineShopSuggestionCallback takes the name once and the
                                        // split fields.
                                        OnlineShopSuggestionCallback suggested_online_shop = new OnlineShopSuggestionCallback(this, owner.getApplicationContext(), image_shop, __notification__);

                                        NetworkRequests.getText(120000, image_url, suggested_online_shop);

                                    }else{

                                        owner.showNotification("",__notification__[1], AppConfig.DOWNLOAD_DIR_PATH + image_shop + ".jpg", "online_shop", -1);

                                    }

                                }

                            }else{

                                // A name with "." shows [1] with the "video" image argument.
                                owner.showNotification("",__notification__[1],"video","online_shop",-1);

                            }

                        }
                    }

                }else if(notificationText.startsWith("location")){
                    // Location kinds use the "place" tag and the get_image_location_ URL prefix.
                    // Their field layouts match the online shop kinds with the same suffix.
                    if(notificationText.endsWith("new_location_added")) {

                        // Field layout as for new_online_shop_added. Five fields use [2] as text
                        // and [3] as image. Six fields use [1] as lead, [3] as text and [4] as
                        // image.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_location = "";

                        if (__notification__.length == 5){

                            image_location = __notification__[3];

                        }else if (__notification__.length == 6){

                            image_location = __notification__[4];

                        }

                        // Any field count other than 5 or 6 leaves the name empty, so this branch
                        // is taken and neither length test matches. Nothing is shown then.
                        if (image_location.trim().equals("")){

                            if(__notification__.length == 5){
                                owner.showNotification(owner.getString(R.string.a_place_might_interest), __notification__[2],"","place",-1);
                            }else if(__notification__.length == 6){
                                // Example: lead L and text T give the title "L <has_added> 1
                                // <new_location>" with text T and no image.
                                owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_location), __notification__[3], "", "place", -1);
                            }

                        }else if (image_location.contains(".")){

                            if(__notification__.length == 5){
                                owner.showNotification(owner.getString(R.string.a_place_might_interest), __notification__[2],"video","place",-1);
                            }else if(__notification__.length == 6){
                                owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_location), __notification__[3], "video", "place", -1);
                            }

                        }else{

                            // Private files first. The download directory is tried only when this
                            // copy is missing.
                            if(owner.getFileStreamPath(image_location+".jpg").exists()){

                                if(__notification__.length == 5){
                                    owner.showNotification(owner.getString(R.string.a_place_might_interest), __notification__[2],owner.getFileStreamPath(image_location+".jpg").getPath(),"place",-1);
                                }else if(__notification__.length == 6){
                                    owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_location), __notification__[3], owner.getFileStreamPath(image_location + ".jpg").getPath(), "place", -1);
                                }

                            }else {

                                if(!new File(AppConfig.DOWNLOAD_DIR_PATH , image_location+".jpg").exists()) {

                                    // Location images are fetched from the prefix stored under the
                                    // key named by get_image_location_.
                                    String image_url = preferences.getString(owner.getString(R.string.get_image_location_), "") + image_location + ".jpg";

                                    // PlaceCallback receives the name twice and the split fields.
                                    PlaceCallback new_location = new PlaceCallback(this, owner.getApplicationContext(), image_location, image_location, __notification__);

                                    NetworkRequests.getText(120000, image_url, new_location);

                                }else{

                                    if(__notification__.length == 5){
                                        owner.showNotification(owner.getString(R.string.a_place_might_interest), __notification__[2],AppConfig.DOWNLOAD_DIR_PATH+image_location+".jpg","place",-1);
                                    }else if(__notification__.length == 6){
                                        // Download directory copy with the six-field title and [3]
                                        // as the text.
                                        owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_location), __notification__[3], AppConfig.DOWNLOAD_DIR_PATH + image_location + ".jpg", "place", -1);
                                    }

                                }

                            }

                        }


                    }else if(notificationText.endsWith("new_place_advertisment_spot_added")) {

                        // Same 5/7 layout and blank-text swap as the online shop advertising kind.
                        // Here the seven-field title leads with [1] and [2] together, as place
                        // shops do.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_location = "";

                        if (__notification__.length == 5) {

                            image_location = __notification__[3];

                        } else if (__notification__.length == 7) {

                            image_location = __notification__[5];

                        }

                        // A field count other than 5 or 7 leaves the name empty. This branch is
                        // then taken, and neither length test shows anything.
                        if (image_location.trim().equals("")) {

                            if (__notification__.length == 5) {

                                if (!__notification__[2].trim().equals("")) {

                                    owner.showNotification(owner.getString(R.string.an_advertising_might_interest), __notification__[2], "", "advertisment_spot", -1);

                                } else {

                                    owner.showNotification("", owner.getString(R.string.an_advertising_might_interest), "", "advertisment_spot", -1);

                                }
                            } else if (__notification__.length == 7) {

                                if (!__notification__[4].trim().equals("")) {

                                    // Example: [1] P, [2] Q and text T give the title "P Q
                                    // <has_added> 1 <new_advertisment_spot>" and the text T.
                                    owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), __notification__[4], "", "advertisment_spot", -1);

                                } else {

                                    // A blank [4] moves the lead string into the text and leaves
                                    // the title empty.
                                    owner.showNotification("", __notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), "", "advertisment_spot", -1);

                                }

                            }

                        } else if (image_location.contains(".")) {

                            if (__notification__.length == 5) {

                                if (!__notification__[2].trim().equals("")) {

                                    owner.showNotification(owner.getString(R.string.an_advertising_might_interest), __notification__[2], "video", "advertisment_spot", -1);

                                } else {

                                    owner.showNotification("", owner.getString(R.string.an_advertising_might_interest), "video", "advertisment_spot", -1);

                                }

                            } else if (__notification__.length == 7) {

                                if (!__notification__[4].trim().equals("")) {

                                    owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), __notification__[4], "video", "advertisment_spot", -1);

                                } else {

                                    owner.showNotification("", __notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), "video", "advertisment_spot", -1);

                                }

                            }

                        } else {

                            if (owner.getFileStreamPath(image_location + ".jpg").exists()) {

                                if (__notification__.length == 5) {


                                    if (!__notification__[2].trim().equals("")) {

                                        owner.showNotification(owner.getString(R.string.an_advertising_might_interest), __notification__[2], owner.getFileStreamPath(image_location + ".jpg").getPath(), "advertisment_spot", -1);

                                    } else {

                                        owner.showNotification("", owner.getString(R.string.an_advertising_might_interest), owner.getFileStreamPath(image_location + ".jpg").getPath(), "advertisment_spot", -1);

                                    }
                                } else if (__notification__.length == 7) {

                                    if (!__notification__[4].trim().equals("")) {

                                        owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), __notification__[4], owner.getFileStreamPath(image_location + ".jpg").getPath(), "advertisment_spot", -1);

                                    } else {

                                        owner.showNotification("", __notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), owner.getFileStreamPath(image_location + ".jpg").getPath(), "advertisment_spot", -1);

                                    }

                                }

                            } else {

                                if (!new File(AppConfig.DOWNLOAD_DIR_PATH , image_location+".jpg").exists()) {

                                    // Place advertising images also use the get_image_advertising_
                                    // prefix, not the location one.
                                    String image_url = preferences.getString(owner.getString(R.string.get_image_advertising_), "") + image_location + ".jpg";

                                    // AdvertisementImage is used here, where the online shop
                                    // advertising kind uses AdvertisementSpotCallback. It gets the
                                    // name twice and the fields.
                                    AdvertisementImage new_ad_spot = new AdvertisementImage(this, owner.getApplicationContext(), image_location, image_location, __notification__);

                                    NetworkRequests.getText(120000, image_url, new_ad_spot);

                                }else{

                                    if (__notification__.length == 5) {


                                        if (!__notification__[2].trim().equals("")) {

                                            owner.showNotification(owner.getString(R.string.an_advertising_might_interest), __notification__[2], AppConfig.DOWNLOAD_DIR_PATH + image_location + ".jpg", "advertisment_spot", -1);

                                        } else {

                                            owner.showNotification("", owner.getString(R.string.an_advertising_might_interest), AppConfig.DOWNLOAD_DIR_PATH + image_location + ".jpg", "advertisment_spot", -1);

                                        }
                                    } else if (__notification__.length == 7) {

                                        if (!__notification__[4].trim().equals("")) {

                                            owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), __notification__[4], AppConfig.DOWNLOAD_DIR_PATH + image_location + ".jpg", "advertisment_spot", -1);

                                        } else {

                                            owner.showNotification("", __notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_advertisment_spot), AppConfig.DOWNLOAD_DIR_PATH + image_location + ".jpg", "advertisment_spot", -1);

                                        }

                                    }

                                }

                            }

                        }


                    }else if(notificationText.endsWith("expiried")){

                        // The lead is [1] and [2] joined by a space, and [3] is the image name.
                        // As in the other kinds, a name with a "." is shown as "video", and any
                        // other non-empty name is looked up as "<name>.jpg".
                        String[] __notification__ = notificationText.split("#-/-#");

                        // Field [3] is read with no check on the field count.
                        String image_location = __notification__[3];

                        if (image_location.trim().equals("")){

                            // Example: [1] P and [2] Q give "P Q <has_expiried>" with an empty
                            // title and no image.
                            owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried),"","place",-1);

                        }else {

                            // The "." test runs before the private lookup in one else-if chain.
                            // Every name still ends in the same notification or fetch as in the
                            // nested form.
                            if(image_location.contains(".")){

                                owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried),"video","place",-1);

                            }else if(owner.getFileStreamPath(image_location+".jpg").exists()){

                                owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried), owner.getFileStreamPath(image_location + ".jpg").getPath(), "place", -1);

                            }else {

                                if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_location+".jpg").exists()) {

                                    String image_url = preferences.getString(owner.getString(R.string.get_image_location_), "") + image_location + ".jpg";

                                    // PlaceExpiredImage gets the name once and the split fields.
                                    PlaceExpiredImage expired_location = new PlaceExpiredImage(this, owner.getApplicationContext(), image_location, __notification__);

                                    NetworkRequests.getText(120000, image_url, expired_location);

                                }else{

                                    owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried), AppConfig.DOWNLOAD_DIR_PATH + image_location + ".jpg", "place", -1);

                                }

                            }

                        }

                    } else if(notificationText.endsWith("expire_prevent")){

                        // Same layout as the location expiried kind. The text closes with
                        // expire_soon, and fetches go through PlaceExpiringImage.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_location = __notification__[3];

                        if (image_location.trim().equals("")){

                            // Example: [1] P and [2] Q give "P Q <expire_soon>".
                            owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon),"","place",-1);

                        }else {

                            if(!image_location.contains(".")) {

                                if(owner.getFileStreamPath(image_location+".jpg").exists()){

                                    owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon), owner.getFileStreamPath(image_location + ".jpg").getPath(), "place", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_location+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_location_), "") + image_location + ".jpg";

                                        // PlaceExpiringImage receives the name once and the split
                                        // fields.
                                        PlaceExpiringImage expiring_location = new PlaceExpiringImage(this, owner.getApplicationContext(), image_location, __notification__);

                                        NetworkRequests.getText(120000, image_url, expiring_location);

                                    }else{

                                        owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon), AppConfig.DOWNLOAD_DIR_PATH + image_location + ".jpg", "place", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon),"video","place",-1);

                            }

                        }

                    } else if(notificationText.contains("element_deleted_by_admin")){

                        // Matched with contains, after the expiried and expire_prevent suffix
                        // checks, so an entry ending in either of those is handled there instead.
                        String[] __notification__ = notificationText.split("#-/-#");

                        // Field [3] holds the image name, and [1] and [2] lead the text.
                        String image_location = __notification__[3];

                        if (image_location.trim().equals("")){

                            // Example: [1] P and [2] Q give "P Q
                            // <have_been_deleted_by_localizer>".
                            owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer),"","place",-1);

                        }else {

                            if(!image_location.contains(".")) {

                                if(owner.getFileStreamPath(image_location+".jpg").exists()){

                                    owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer), owner.getFileStreamPath(image_location + ".jpg").getPath(), "place", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_location+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_location_), "") + image_location + ".jpg";

                                        // PlaceDeletedImage gets the name once and the split
                                        // fields.
                                        PlaceDeletedImage deleted_location = new PlaceDeletedImage(this, owner.getApplicationContext(), image_location, __notification__);

                                        NetworkRequests.getText(120000, image_url, deleted_location);

                                    }else{

                                        owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer), AppConfig.DOWNLOAD_DIR_PATH + image_location + ".jpg", "place", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer),"video","place",-1);

                            }

                        }

                    }else if (notificationText.contains("suggestion_by_admin")){


                        String[] __notification__ = notificationText.split("#-/-#");

                        // Layout as for the shop suggestion: [1] is the text and [2] the image
                        // name. Every branch passes an empty title.
                        String image_location = __notification__[2];

                        if (image_location.trim().equals("")){

                            owner.showNotification("",__notification__[1],"","place",-1);

                        }else {

                            if(!image_location.contains(".")) {

                                if(owner.getFileStreamPath(image_location+".jpg").exists()){

                                    owner.showNotification("",__notification__[1], owner.getFileStreamPath(image_location + ".jpg").getPath(), "place", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_location+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_location_), "") + image_location + ".jpg";

                                        // PlaceImage receives the name once and the split fields.
                                        PlaceImage suggested_location = new PlaceImage(this, owner.getApplicationContext(), image_location, __notification__);

                                        NetworkRequests.getText(120000, image_url, suggested_location);

                                    }else{

                                        owner.showNotification("",__notification__[1], AppConfig.DOWNLOAD_DIR_PATH + image_location + ".jpg", "place", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",__notification__[1],"video","place",-1);

                            }

                        }
                    }

                }else if(notificationText.startsWith("opportunity")){
                    // Opportunity kinds follow the online shop layouts with the "opportunity" tag
                    // and the get_image_opportunity_ prefix.
                    if(notificationText.endsWith("new_opportunity_added")) {

                        // Fields as for new_online_shop_added: 5 or 6 fields. Any other count
                        // shows nothing.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_opportunity = "";

                        if (__notification__.length == 5){

                            image_opportunity = __notification__[3];

                        }else if (__notification__.length == 6){

                            image_opportunity = __notification__[4];

                        }

                        // A non-blank name goes through the "." test and the file lookups. A blank
                        // one falls to the final else.
                        if (!image_opportunity.trim().equals("")){

                            if(!image_opportunity.contains(".")) {

                                if(!owner.getFileStreamPath(image_opportunity + ".jpg").exists()) {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH, image_opportunity + ".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_opportunity_), "") + image_opportunity + ".jpg";

                                        // OpportunityImage gets the name twice and the split
                                        // fields.
                                        OpportunityImage new_opportunity = new OpportunityImage(this, owner.getApplicationContext(), image_opportunity, image_opportunity, __notification__);

                                        NetworkRequests.getText(120000, image_url, new_opportunity);

                                    }else{

                                        if(__notification__.length == 5){

                                            owner.showNotification(owner.getString(R.string.an_opportunity_might_interest), __notification__[2],AppConfig.DOWNLOAD_DIR_PATH+image_opportunity+".jpg","opportunity",-1);

                                        }else if (__notification__.length == 6){

                                            // Example: lead L and text T give the title "L
                                            // <has_added> 1 <new_opportunity>".
                                            owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_opportunity), __notification__[3], AppConfig.DOWNLOAD_DIR_PATH + image_opportunity + ".jpg", "opportunity", -1);

                                        }
                                    }

                                }else{

                                    if(__notification__.length == 5){

                                        owner.showNotification(owner.getString(R.string.an_opportunity_might_interest), __notification__[2],owner.getFileStreamPath(image_opportunity+".jpg").getPath(),"opportunity",-1);

                                    }else if (__notification__.length == 6){

                                        owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_opportunity), __notification__[3], owner.getFileStreamPath(image_opportunity + ".jpg").getPath(), "opportunity", -1);

                                    }

                                }

                            }else{

                                if(__notification__.length == 5){

                                    owner.showNotification(owner.getString(R.string.an_opportunity_might_interest), __notification__[2],"video","opportunity",-1);

                                }else if (__notification__.length == 6){

                                    owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_opportunity), __notification__[3], "video", "opportunity", -1);

                                }

                            }

                        }else{

                            if(__notification__.length == 5){

                                owner.showNotification(owner.getString(R.string.an_opportunity_might_interest), __notification__[2],"","opportunity",-1);

                            }else if (__notification__.length == 6){

                                owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_opportunity), __notification__[3], "", "opportunity", -1);

                            }

                        }


                    }else if (notificationText.endsWith("new_place_opportunity_added")) {/** NEW OPPORTUNITY FOR PLACE AS FOR ONLINE SHOP*/

                        // Same 5/7 layout as the place shop kind, with the opportunity strings,
                        // tag and prefix.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_opportunity = "";

                        if (__notification__.length == 5){

                            image_opportunity = __notification__[3];

                        }else if (__notification__.length == 7){

                            // Seven-field layout: the lead is [1] and [2], the text is [4] and the
                            // image name is [5].
                            image_opportunity = __notification__[5];

                        }

                        if (image_opportunity.trim().equals("")){

                            if(__notification__.length == 5){
                                owner.showNotification(owner.getString(R.string.an_opportunity_might_interest), __notification__[2],"","opportunity",-1);
                            }else if(__notification__.length == 7){
                                // Example: [1] P, [2] Q and text [4] give the title "P Q
                                // <has_added> 1 <new_opportunity>".
                                owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_opportunity), __notification__[4], "", "opportunity", -1);
                            }
                        }else if (image_opportunity.contains(".")){

                            if(__notification__.length == 5){
                                owner.showNotification(owner.getString(R.string.an_opportunity_might_interest), __notification__[2],"video","opportunity",-1);
                            }else if(__notification__.length == 7){
                                owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_opportunity), __notification__[4], "video", "opportunity", -1);
                            }

                        }else{

                            if(owner.getFileStreamPath(image_opportunity+".jpg").exists()){

                                if(__notification__.length == 5){
                                    owner.showNotification(owner.getString(R.string.an_opportunity_might_interest), __notification__[2],owner.getFileStreamPath(image_opportunity+".jpg").getPath(),"opportunity",-1);
                                }else if(__notification__.length == 7){
                                    owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_opportunity), __notification__[4],owner.getFileStreamPath(image_opportunity+".jpg").getPath(), "opportunity", -1);
                                }

                            }else {

                                if (!new File(AppConfig.DOWNLOAD_DIR_PATH, image_opportunity + ".jpg").exists()) {

                                    String image_url = preferences.getString(owner.getString(R.string.get_image_opportunity_), "") + image_opportunity + ".jpg";

                                    // OpportunityImageAlt is used for the place variant. It gets
                                    // the same five arguments as OpportunityImage.
                                    OpportunityImageAlt new_opportunity = new OpportunityImageAlt(this, owner.getApplicationContext(), image_opportunity, image_opportunity, __notification__);

                                    NetworkRequests.getText(120000, image_url, new_opportunity);

                                }else{

                                    if(__notification__.length == 5){
                                        owner.showNotification(owner.getString(R.string.an_opportunity_might_interest), __notification__[2],AppConfig.DOWNLOAD_DIR_PATH+image_opportunity+".jpg","opportunity",-1);
                                    }else if(__notification__.length == 7){
                                        owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_opportunity), __notification__[4], AppConfig.DOWNLOAD_DIR_PATH + image_opportunity + ".jpg", "opportunity", -1);
                                    }

                                }

                            }

                        }

                    }else if(notificationText.endsWith("expiried")){

                        // Unlike the online shop kinds, the text starts with [1] and [2] instead
                        // of the your_online_shop string. [3] is the image name.
                        String[] __notification__ = notificationText.split("#-/-#");

                        // Field [3] is the image name. [1] and [2] lead the text.
                        String image_opportunity = __notification__[3];

                        if (image_opportunity.trim().equals("")){

                            // Example: [1] P and [2] Q give "P Q <has_expiried>" with the
                            // opportunity tag.
                            owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried),"","opportunity",-1);

                        }else {

                            if(!image_opportunity.contains(".")) {

                                if(owner.getFileStreamPath(image_opportunity+".jpg").exists()){

                                    owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried), owner.getFileStreamPath(image_opportunity + ".jpg").getPath(), "opportunity", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_opportunity+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_opportunity_), "") + image_opportunity + ".jpg";

                                        // ExpiredOpportunityImage takes the name once and the
                                        // split fields.
                                        ExpiredOpportunityImage expired_opportunity = new ExpiredOpportunityImage(this, owner.getApplicationContext(), image_opportunity, __notification__);

                                        NetworkRequests.getText(120000, image_url, expired_opportunity);

                                    }else{

                                        owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried), AppConfig.DOWNLOAD_DIR_PATH + image_opportunity + ".jpg", "opportunity", -1);

                                    }
                                }

                            }else{

                                owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.has_expiried),"video","opportunity",-1);

                            }

                        }

                    }else if(notificationText.endsWith("expire_prevent")){

                        // Same layout as the opportunity expiried kind, closing with expire_soon.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_opportunity = __notification__[3];

                        if (image_opportunity.trim().equals("")){

                            owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon),"","opportunity",-1);

                        }else {

                            if(!image_opportunity.contains(".")) {

                                if(owner.getFileStreamPath(image_opportunity+".jpg").exists()){

                                    owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon), owner.getFileStreamPath(image_opportunity + ".jpg").getPath(), "opportunity", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_opportunity+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_opportunity_), "") + image_opportunity + ".jpg";

                                        // ExpireSoonOpportunityNotifier gets the name once and the
                                        // split fields.
                                        ExpireSoonOpportunityNotifier expiring_opportunity = new ExpireSoonOpportunityNotifier(this, owner.getApplicationContext(), image_opportunity, __notification__);

                                        NetworkRequests.getText(120000, image_url, expiring_opportunity);

                                    }else{

                                        owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon), AppConfig.DOWNLOAD_DIR_PATH + image_opportunity + ".jpg", "opportunity", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.expire_soon),"video","opportunity",-1);

                            }

                        }

                    }else if(notificationText.endsWith("element_deleted_by_admin")){

                        // Matched with endsWith, like the online shop deletion. Field [3] is the
                        // image name.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_opportunity = __notification__[3];

                        if (image_opportunity.trim().equals("")){

                            owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer),"","opportunity",-1);

                        }else {

                            if(!image_opportunity.contains(".")) {

                                if(owner.getFileStreamPath(image_opportunity+".jpg").exists()){

                                    owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer), owner.getFileStreamPath(image_opportunity + ".jpg").getPath(), "opportunity", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_opportunity+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_opportunity_), "") + image_opportunity + ".jpg";

                                        // DeletedOpportunityNotifier receives the name once and
                                        // the split fields.
                                        DeletedOpportunityNotifier deleted_opportunity = new DeletedOpportunityNotifier(this, owner.getApplicationContext(), image_opportunity, __notification__);

                                        NetworkRequests.getText(120000, image_url, deleted_opportunity);

                                    }else{

                                        owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer), AppConfig.DOWNLOAD_DIR_PATH + image_opportunity + ".jpg", "opportunity", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",__notification__[1]+" "+__notification__[2]+" "+owner.getString(R.string.have_been_deleted_by_localizer),"video","opportunity",-1);

                            }

                        }

                    }else if (notificationText.contains("suggestion_by_admin")){

                        String[] __notification__ = notificationText.split("#-/-#");

                        // Layout as for the other suggestions: [1] is the text and [2] the image
                        // name.
                        String image_opportunity = __notification__[2];

                        if (image_opportunity.trim().equals("")){

                            owner.showNotification("",__notification__[1],"","opportunity",-1);

                        }else {

                            if(!image_opportunity.contains(".")) {

                                if(owner.getFileStreamPath(image_opportunity+".jpg").exists()){

                                    owner.showNotification("",__notification__[1], owner.getFileStreamPath(image_opportunity + ".jpg").getPath(), "opportunity", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_opportunity+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_opportunity_), "") + image_opportunity + ".jpg";

                                        // OpportunityNotifier takes the name once and the split
                                        // fields.
                                        OpportunityNotifier suggested_opportunity = new OpportunityNotifier(this, owner.getApplicationContext(), image_opportunity, __notification__);

                                        NetworkRequests.getText(120000, image_url, suggested_opportunity);

                                    }else{

                                        owner.showNotification("",__notification__[1], AppConfig.DOWNLOAD_DIR_PATH + image_opportunity + ".jpg", "opportunity", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",__notification__[1],"video","opportunity",-1);

                            }

                        }
                    }

                }else if(notificationText.startsWith("event")){

                    // Event kinds: new_event_added uses the 5/6 field layout and
                    // new_place_event_added the 5/7 one, both with the "event" tag and the
                    // get_image_event_ prefix.
                    if(notificationText.endsWith("new_event_added")) {

                        // Fields as for new_online_shop_added: 5 or 6 fields. Any other count
                        // leaves the name empty and shows nothing.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_event = "";

                        if (__notification__.length == 5){

                            image_event = __notification__[3];

                        }else if (__notification__.length == 6){

                            image_event = __notification__[4];

                        }

                        if (!image_event.trim().equals("")){

                            if(!image_event.contains(".")) {

                                if(!owner.getFileStreamPath(image_event + ".jpg").exists()) {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH, image_event + ".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_event_), "") + image_event + ".jpg";

                                        // EventInterestNotifier gets the name twice and the split
                                        // fields.
                                        EventInterestNotifier new_event = new EventInterestNotifier(this, owner.getApplicationContext(), image_event, image_event, __notification__);

                                        NetworkRequests.getText(120000, image_url, new_event);

                                    }else{

                                        if(__notification__.length == 5){

                                            owner.showNotification(owner.getString(R.string.an_event_might_interest), __notification__[2],AppConfig.DOWNLOAD_DIR_PATH+image_event+".jpg","event",-1);

                                        }else if (__notification__.length == 6){

                                            // Example: lead L and text T give the title "L
                                            // <has_added> 1 <new_event>".
                                            owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_event), __notification__[3], AppConfig.DOWNLOAD_DIR_PATH + image_event + ".jpg", "event", -1);

                                        }

                                    }

                                }else{

                                    if(__notification__.length == 5){

                                        owner.showNotification(owner.getString(R.string.an_event_might_interest), __notification__[2],owner.getFileStreamPath(image_event+".jpg").getPath(),"event",-1);

                                    }else if (__notification__.length == 6){

                                        owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_event), __notification__[3], owner.getFileStreamPath(image_event + ".jpg").getPath(), "event", -1);

                                    }

                                }

                            }else{

                                if(__notification__.length == 5){

                                    owner.showNotification(owner.getString(R.string.an_event_might_interest), __notification__[2],"video","event",-1);

                                }else if (__notification__.length == 6){

                                    owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_event), __notification__[3], "video", "event", -1);

                                }

                            }

                        }else{

                            if(__notification__.length == 5){

                                owner.showNotification(owner.getString(R.string.an_event_might_interest), __notification__[2],"","event",-1);

                            }else if (__notification__.length == 6){

                                owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_event), __notification__[3], "", "event", -1);

                            }

                        }


                    }else if (notificationText.endsWith("new_place_event_added")) {/** NEW EVENT FOR PLACE AS FOR ONLINE SHOP*/

                        // Same 5/7 layout as the place shop kind, with the event strings.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_event = "";

                        if (__notification__.length == 5){

                            image_event = __notification__[3];

                        }else if (__notification__.length == 7){

                            image_event = __notification__[5];

                        }

                        if (image_event.trim().equals("")){

                            if(__notification__.length == 5){
                                owner.showNotification(owner.getString(R.string.an_event_might_interest), __notification__[2],"","event",-1);
                            }else if(__notification__.length == 7){
                                // Example: [1] P and [2] Q give the title "P Q <has_added> 1
                                // <new_event>" with [4] as the text.
                                owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_event), __notification__[4], "", "event", -1);
                            }
                        }else if (image_event.contains(".")){

                            if(__notification__.length == 5){
                                owner.showNotification(owner.getString(R.string.an_event_might_interest), __notification__[2],"video","event",-1);
                            }else if(__notification__.length == 7){
                                owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_event), __notification__[4], "video", "event", -1);
                            }

                        }else{

                            if(owner.getFileStreamPath(image_event+".jpg").exists()){

                                if(__notification__.length == 5){
                                    owner.showNotification(owner.getString(R.string.an_event_might_interest), __notification__[2],owner.getFileStreamPath(image_event+".jpg").getPath(),"event",-1);
                                }else if(__notification__.length == 7){
                                    owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_event), __notification__[4],owner.getFileStreamPath(image_event+".jpg").getPath(), "event", -1);
                                }

                            }else {

                                if (!new File(AppConfig.DOWNLOAD_DIR_PATH, image_event + ".jpg").exists()) {

                                    String image_url = preferences.getString(owner.getString(R.string.get_image_event_), "") + image_event + ".jpg";

                                    // EventAddedNotifier receives the name twice and the split
                                    // fields.
                                    EventAddedNotifier new_event = new EventAddedNotifier(this, owner.getApplicationContext(), image_event, image_event, __notification__);

                                    NetworkRequests.getText(120000, image_url, new_event);

                                }else{

                                    if(__notification__.length == 5){
                                        owner.showNotification(owner.getString(R.string.an_event_might_interest), __notification__[2],AppConfig.DOWNLOAD_DIR_PATH+image_event+".jpg","event",-1);
                                    }else if(__notification__.length == 7){
                                        owner.showNotification(__notification__[1] + " " + __notification__[2] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_event), __notification__[4], AppConfig.DOWNLOAD_DIR_PATH + image_event + ".jpg", "event", -1);
                                    }

                                }

                            }

                        }


                    }else if(notificationText.endsWith("prevent_tomorrow_notified")){

                        // Layout: [1] is the event name and [2] the image name. With name E the
                        // text reads "<the_event> E <take_place_tomorrow>".
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_event = __notification__[2];

                        if (image_event.trim().equals("")){

                            // Example: event name E gives "<the_event> E <take_place_tomorrow>"
                            // with an empty title.
                            owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.take_place_tomorrow),"","event",-1);

                        }else {

                            if(!image_event.contains(".")) {

                                if(owner.getFileStreamPath(image_event+".jpg").exists()){

                                    owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.take_place_tomorrow), owner.getFileStreamPath(image_event + ".jpg").getPath(), "event", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_event+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_event_), "") + image_event + ".jpg";

                                        // EventTomorrowNotifier takes the name once and the split
                                        // fields.
                                        EventTomorrowNotifier event_started_tomorrow = new EventTomorrowNotifier(this, owner.getApplicationContext(), image_event, __notification__);

                                        NetworkRequests.getText(120000, image_url, event_started_tomorrow);

                                    }else{

                                        owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.take_place_tomorrow), AppConfig.DOWNLOAD_DIR_PATH + image_event + ".jpg", "event", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.take_place_tomorrow),"video","event",-1);

                            }

                        }

                    }else if(notificationText.contains("prevent_today_notified")){

                        // Matched with contains. At least five fields are needed, and [4] must
                        // hold a "/". Only the part after the first "/" is shown: "p/q" gives "q",
                        // and "p/q/r" also gives "q".
                        String[] __notification__ = notificationText.split("#-/-#");

                        // Layout: [1] is the event name, [2] is the image name and [4] holds the
                        // time part. Field [3] is not read.
                        String image_event = __notification__[2];

                        if (image_event.trim().equals("")){

                            // Example: [1] E and [4] "p/q" give "<the_event> E <start_today_at>
                            // q".
                            owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.start_today_at)+" "+__notification__[4].split("/")[1],"","event",-1);

                        }else {

                            if(!image_event.contains(".")) {

                                if(owner.getFileStreamPath(image_event+".jpg").exists()){

                                    owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.start_today_at)+" "+__notification__[4].split("/")[1], owner.getFileStreamPath(image_event + ".jpg").getPath(), "event", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_event+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_event_), "") + image_event + ".jpg";

                                        // EventAddedCallback is the callback for the start-today
                                        // kind. It gets the name once and the split fields.
                                        EventAddedCallback event_started_today = new EventAddedCallback(this, owner.getApplicationContext(), image_event, __notification__);

                                        NetworkRequests.getText(120000, image_url, event_started_today);

                                    }else{

                                        owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.start_today_at)+" "+__notification__[4].split("/")[1], AppConfig.DOWNLOAD_DIR_PATH + image_event + ".jpg", "event", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.start_today_at)+" "+__notification__[4].split("/")[1],"video","event",-1);

                            }

                        }

                    }else if(notificationText.contains("element_deleted_by_admin")){

                        // Event deletion takes the image name from [2], not [3] as the shop and
                        // place kinds do, and uses the have_been_canceled_by_localizer string.
                        String[] __notification__ = notificationText.split("#-/-#");

                        // Field [2] is the image name, and [1] is the event name.
                        String image_event = __notification__[2];

                        if (image_event.trim().equals("")){

                            // Example: event name E gives "<the_event> E
                            // <have_been_canceled_by_localizer>".
                            owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.have_been_canceled_by_localizer),"","event",-1);

                        }else {

                            if(!image_event.contains(".")) {

                                if(owner.getFileStreamPath(image_event+".jpg").exists()){

                                    owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.have_been_canceled_by_localizer), owner.getFileStreamPath(image_event + ".jpg").getPath(), "event", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_event+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_event_), "") + image_event + ".jpg";

                                        // EventCanceledCallback receives the name once and the
                                        // split fields.
                                        EventCanceledCallback canceled_event = new EventCanceledCallback(this, owner.getApplicationContext(), image_event, __notification__);

                                        NetworkRequests.getText(120000, image_url, canceled_event);

                                    }else{

                                        owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.have_been_canceled_by_localizer), AppConfig.DOWNLOAD_DIR_PATH + image_event + ".jpg", "event", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",owner.getString(R.string.the_event)+" "+__notification__[1]+" "+owner.getString(R.string.have_been_canceled_by_localizer),"video","event",-1);

                            }

                        }

                    } else if (notificationText.contains("suggestion_by_admin")){

                        // Layout as for the other suggestions: [1] is the text and [2] the image
                        // name.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_event = __notification__[2];

                        if (image_event.trim().equals("")){

                            owner.showNotification("",__notification__[1],"","event",-1);

                        }else {

                            if(!image_event.contains(".")) {

                                if(owner.getFileStreamPath(image_event+".jpg").exists()){

                                    owner.showNotification("",__notification__[1], owner.getFileStreamPath(image_event + ".jpg").getPath(), "event", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_event+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_event_), "") + image_event + ".jpg";

                                        // EventNotificationCallback takes the name once and the
                                        // split fields.
                                        EventNotificationCallback suggested_event = new EventNotificationCallback(this, owner.getApplicationContext(), image_event, __notification__);

                                        NetworkRequests.getText(120000, image_url, suggested_event);

                                    }else{

                                        owner.showNotification("",__notification__[1], AppConfig.DOWNLOAD_DIR_PATH + image_event + ".jpg", "event", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",__notification__[1],"video","event",-1);

                            }

                        }
                    }

                }else if(notificationText.startsWith("small_ad")){

                    // Small ads have only the added and deleted kinds. An entry under this prefix
                    // with any other suffix shows nothing.
                    if(notificationText.endsWith("new_small_ad_added")) {

                        // Fields as for new_online_shop_added: 5 or 6 fields, with the small ad
                        // strings and the small_ad tag.
                        String[] __notification__ = notificationText.split("#-/-#");

                        String image_small_ad = "";

                        if (__notification__.length == 5){

                            image_small_ad = __notification__[3];

                        }else if (__notification__.length == 6){

                            image_small_ad = __notification__[4];

                        }

                        if (!image_small_ad.trim().equals("")){

                            if(!image_small_ad.contains(".")) {

                                if(!owner.getFileStreamPath(image_small_ad + ".jpg").exists()) {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH, image_small_ad + ".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_small_ad_), "") + image_small_ad + ".jpg";

                                        // TalvaTecAddedCallback gets the name twice and the split
                                        // fields.
                                        TalvaTecAddedCallback new_small_ad = new TalvaTecAddedCallback(this, owner.getApplicationContext(), image_small_ad, image_small_ad, __notification__);

                                        NetworkRequests.getText(120000, image_url, new_small_ad);

                                    }else{

                                        if(__notification__.length == 5){

                                            owner.showNotification(owner.getString(R.string.a_small_ad_might_interest), __notification__[2],AppConfig.DOWNLOAD_DIR_PATH+image_small_ad+".jpg","small_ad",-1);

                                        }else if (__notification__.length == 6){

                                            // Example: lead L and text T give the title "L
                                            // <has_added> 1 <new_small_ad>".
                                            owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_small_ad), __notification__[3], AppConfig.DOWNLOAD_DIR_PATH + image_small_ad + ".jpg", "small_ad", -1);

                                        }

                                    }

                                }else{

                                    if(__notification__.length == 5){

                                        owner.showNotification(owner.getString(R.string.a_small_ad_might_interest), __notification__[2],owner.getFileStreamPath(image_small_ad+".jpg").getPath(),"small_ad",-1);

                                    }else if (__notification__.length == 6){

                                        owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_small_ad), __notification__[3], owner.getFileStreamPath(image_small_ad + ".jpg").getPath(), "small_ad", -1);

                                    }

                                }

                            }else{

                                if(__notification__.length == 5){

                                    owner.showNotification(owner.getString(R.string.a_small_ad_might_interest), __notification__[2],"video","small_ad",-1);

                                }else if (__notification__.length == 6){

                                    owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_small_ad), __notification__[3], "video", "small_ad", -1);

                                }

                            }

                        }else{

                            if(__notification__.length == 5){

                                owner.showNotification(owner.getString(R.string.a_small_ad_might_interest), __notification__[2],"","small_ad",-1);

                            }else if (__notification__.length == 6){

                                owner.showNotification(__notification__[1] + " " + owner.getString(R.string.has_added) + " " + 1 + " " + owner.getString(R.string.new_small_ad), __notification__[3], "", "small_ad", -1);

                            }

                        }


                    }else if(notificationText.contains("element_deleted_by_admin")){

                        String[] __notification__ = notificationText.split("#-/-#");

                        // Layout: [1] is the small ad name and [2] the image name.
                        String image_small_ad = __notification__[2];

                        // As elsewhere, trim makes a whitespace-only name count as empty.
                        if (image_small_ad.trim().equals("")){

                            // Example: small ad name A gives "<the_small_ad> A
                            // <have_been_deleted_by_localizer>".
                            owner.showNotification("",owner.getString(R.string.the_small_ad)+" "+__notification__[1]+" "+owner.getString(R.string.have_been_deleted_by_localizer),"","small_ad",-1);

                        }else {

                            if(!image_small_ad.contains(".")) {

                                if(owner.getFileStreamPath(image_small_ad+".jpg").exists()){

                                    owner.showNotification("",owner.getString(R.string.the_small_ad)+" "+__notification__[1]+" "+owner.getString(R.string.have_been_deleted_by_localizer), owner.getFileStreamPath(image_small_ad + ".jpg").getPath(), "small_ad", -1);

                                }else {

                                    if(!new File(AppConfig.DOWNLOAD_DIR_PATH,image_small_ad+".jpg").exists()) {

                                        String image_url = preferences.getString(owner.getString(R.string.get_image_small_ad_), "") + image_small_ad + ".jpg";

                                        // TalvaTecDeletedCallback receives the name once and the
                                        // split fields.
                                        TalvaTecDeletedCallback deleted_small_ad = new TalvaTecDeletedCallback(this, owner.getApplicationContext(), image_small_ad, __notification__);

                                        NetworkRequests.getText(120000, image_url, deleted_small_ad);

                                    }else{

                                        owner.showNotification("",owner.getString(R.string.the_small_ad)+" "+__notification__[1]+" "+owner.getString(R.string.have_been_deleted_by_localizer), AppConfig.DOWNLOAD_DIR_PATH + image_small_ad + ".jpg", "small_ad", -1);

                                    }

                                }

                            }else{

                                owner.showNotification("",owner.getString(R.string.the_small_ad)+" "+__notification__[1]+" "+owner.getString(R.string.have_been_deleted_by_localizer),"video","small_ad",-1);

                            }

                        }

                    }


                }else if(notificationText.startsWith("information")){

                    // Layout: [1] and [2] are shown as "[1] : [2]", and [3] is the image name.
                    // Because split drops trailing empty strings, an empty image name in the last
                    // field leaves only three, which is shown as having no image.
                    String[] messages = notificationText.split("#-/-#");

                    // More than four fields selects InformationCallback, otherwise
                    // InformationNotificationCallback. The text and image lookup are the same in
                    // both.
                    if(messages.length>4){

                        // Information has no "." test. An empty name falls back to "app_icon"
                        // instead of "", and any other name is looked up as "<name>.jpg".
                        if(messages[3].trim().equals("")){

                            // Example: [1] A and [2] B give the text "A : B" with an empty title.
                            owner.showNotification("",messages[1]+" : "+messages[2],"app_icon","information",-1);

                        }else{
                            if(owner.getFileStreamPath(messages[3]+".jpg").exists()){

                                owner.showNotification("",messages[1]+" : "+messages[2], owner.getFileStreamPath(messages[3] + ".jpg").getPath(), "information", -1);

                            }else {

                                // The private copy is missing here. The fetch runs only if the
                                // download directory lacks the file too.
                                if(!new File(AppConfig.DOWNLOAD_DIR_PATH,messages[3]+".jpg").exists()) {

                                    // Information images use the get_image_information_ prefix.
                                    String image_url = preferences.getString(owner.getString(R.string.get_image_information_), "") + messages[3] + ".jpg";

                                    // JobInformationCallback gets the whole split array and reads
                                    // [1], [2] and [3] from it.
                                    JobInformationCallback information = new JobInformationCallback(this, owner.getApplicationContext(), messages);

                                    NetworkRequests.getText(120000, image_url, information);

                                }else{

                                    // The download directory copy is shown with the same "[1] :
                                    // [2]" text.
                                    owner.showNotification("",messages[1]+" : "+messages[2],AppConfig.DOWNLOAD_DIR_PATH+messages[3]+".jpg","information",-1);

                                }

                            }

                        }

                    }else{

                        // Four or fewer fields reach here. With fewer than four, the short-circuit
                        // || means [3] is never read.
                        if(messages.length < 4 || messages[3].trim().equals("")){

                            // The "app_icon" image argument is used when no image name is present.
                            owner.showNotification("",messages[1]+" : "+messages[2],"app_icon","information",-1);

                        }else{

                            if(owner.getFileStreamPath(messages[3]+".jpg").exists()){

                                owner.showNotification("",messages[1]+" : "+messages[2], owner.getFileStreamPath(messages[3] + ".jpg").getPath(), "information", -1);

                            }else {

                                if(!new File(AppConfig.DOWNLOAD_DIR_PATH,messages[3]+".jpg").exists()) {

                                    String image_url = preferences.getString(owner.getString(R.string.get_image_information_), "") + messages[3] + ".jpg";

                                    // InformationNotificationCallback takes the split array, as
                                    // JobInformationCallback does in the longer form.
                                    InformationNotificationCallback information = new InformationNotificationCallback(this, owner.getApplicationContext(), messages);

                                    NetworkRequests.getText(120000, image_url, information);

                                }else{

                                    owner.showNotification("",messages[1]+" : "+messages[2],AppConfig.DOWNLOAD_DIR_PATH+messages[3]+".jpg","information",-1);

                                }

                            }

                        }

                    }

                }else if(notificationText.startsWith("version_code")){

                    int version_code = Integer.parseInt(notificationText.split("#-/-#")[1]);

                }
                } catch (JSONException | IllegalArgumentException e) {
                }
            }

            // Compares the counts read in this response with the stored values read before they
            // were overwritten. The old_* values stay 0 when their entry was missing or its
            // comparison was skipped, and hold -2 when nothing had been stored yet. Example: 2 notifications
            // stored, 4 received and no message entry gives 4+0 against 2+0, which differ, so
            // ShortcutBadger.applyCount is called.
            if(number_of_notification + number_of_message != old_number_of_notification + old_number_of_message) {
                // Reads the counts back from preferences instead of using the parsed values.
                // apply() updates the in-memory map at once, so the counts written above are
                // already visible. A key that was never stored counts as 0 here, not -2. Example:
                // 4 notifications written now and 3 messages stored on an earlier poll give n = 7.
                int n = preferences.getInt("number_of_notification", 0) + preferences.getInt("number_of_message", 0);
                // The badge uses the stored sum, which can differ from the counts parsed now when
                // only one of the two count entries arrived. The boolean that applyCount returns
                // is not checked.
                ShortcutBadger.applyCount(owner.getApplicationContext(), n);
            }

            // Schedule the next check
            JobScheduler jobScheduler = (JobScheduler) owner.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // Targets the service class that owns this handler, so each fully handled response
            // queues that service's next run.
            ComponentName serviceName = new ComponentName(owner.getApplicationContext(), UpdateNotificationsServiceWithJobService.class);

            // Job id 0. Scheduling again with the same id replaces any pending job with that id,
            // so repeated responses leave one queued job rather than several.
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);

            // Persisting across reboot requires the app to hold RECEIVE_BOOT_COMPLETED. Without it
            // the scheduler throws IllegalArgumentException, which the catch below absorbs.
            builder.setPersisted(true);

            // Milliseconds: 300000 is 5 minutes.
            builder.setMinimumLatency(300000L);

            // Milliseconds: 300000 is 5 minutes, no earlier than the minimum latency.
            builder.setOverrideDeadline(300000L);

            // Reached once every entry has been handled or skipped, so each response queues its
            // next run.
            jobScheduler.schedule(builder.build());

        } catch (IllegalArgumentException e) {
        }

        // The run is over, and the next one is already queued above.
        owner.jobFinished(owner.jobParameters, false);

    }

    /**
     * The failure path posts nothing: no notification, no broadcast and no count update. It ends
     * the run and asks the scheduler to run it again, as onStopJob does.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

        // Passes true as needsReschedule, so the scheduler runs the job again. owner.jobParameters
        // must hold the parameters of the running job.
        owner.jobFinished(owner.jobParameters, true);

    }

    /** A dropped connection arrives here and ends the run as any other failure. */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

        // The cast selects the String overload above, which ends the run with a reschedule
        // request.
        onFailure(statusCode, headers, (String) null, throwable);

    }

}
