/*
 * Turns a polled JSON array of notification strings into Android notifications, broadcasts and a
 * launcher badge count for the service that owns the handler. For each element, onSuccess reads
 * its "notification" string and splits it on the "#-/-#" separator. The leading kind and the
 * trailing marker choose a branch. Count entries are compared with values kept in
 * SharedPreferences, stored when they change and always broadcast. Content entries pick an image
 * argument and either call showNotification at once or give the split fields to a per-kind
 * download handler. After the loop, the last counts seen are compared with the stored ones to
 * decide whether the badge is rewritten.
 */
package belvitra.localizer.services;

import android.content.Intent;
import android.content.SharedPreferences;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.AppConfig;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Callback for one HTTP request whose JSON array body drives all of the notification logic. The
 * async HTTP library calls onSuccess or the failure overload once per request. Each download
 * handler created below receives this instance as its first argument, together with the
 * application context taken from the service.
 */
class NotificationResponseHandler extends JsonHttpResponseHandler {

    /**
     * The constructor sets all three names to the same service instance. Through service the loop
     * reads string resources, checks the private files directory, sends broadcasts, shows
     * notifications and sets the playSound flag.
     */
    final UpdateNotificationsServiceWithAlarmManager service, manager, owner;
    /**
     * Holds the stored counts under the "number_of_notification" and "number_of_message" keys, and
     * the base image URLs read before a download. The loop reads and writes it within the same
     * call.
     */
    final SharedPreferences preferences ;

    /**
     * Takes the owning service and its preferences. Nothing is requested or shown here; work
     * starts only when the HTTP library calls one of the response methods.
     */
    NotificationResponseHandler(UpdateNotificationsServiceWithAlarmManager service, SharedPreferences preferences) {

        // A chained assignment, so service, manager and owner all hold one reference and any of
        // them reaches the same object.
        this.service = this.manager = this.owner = service;
        this.preferences = preferences ;

    }

    /**
     * Only this String-body failure overload is overridden, and it is empty. A failed poll shows
     * nothing, sends no broadcast, leaves the stored counts and the badge unchanged, and does not
     * set playSound.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
    }

    /**
     * Entries are handled in array order. Count entries are stored when changed and shown only
     * when non-zero and changed. A content entry is shown at once when it has no image, a video
     * marker or an image already on disk. Otherwise it goes to a download handler.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray res) {

        // JSONException covers a missing array element or a missing "notification" key.
        // IllegalArgumentException also covers NumberFormatException from Integer.parseInt. Either
        // one skips only its entry: later entries and the badge update after the loop are still
        // handled.
        try {

            // These keep the values from the last count entries of the response and feed the badge
            // check after the loop. The old values stay 0 unless the stored comparison below
            // runs.
            int notificationNumber = 0, messageNumber = 0;
            int oldNotificationNumber = 0, oldMessageNumber = 0;
            // One variable is reused for every download started in the loop. Reassigning it does
            // not affect a request already started, because that request was given the handler
            // object itself. Each handler class used below must be assignable to
            // FileAsyncHttpResponseHandler for these assignments to compile.
            FileAsyncHttpResponseHandler fileDownloadHandler;
            // Scratch strings shared by every branch. notificationString is the raw entry and
            // notificationId the text built for display. notificationBig is the image argument: a
            // path, "video", an empty string or the download directory. notificationSmall is the
            // icon name for count entries. Each branch assigns what it passes before the call, so
            // leftovers from an earlier entry are not shown.
            String notificationString, notificationId, notificationBig, notificationSmall ;
            // Download URL, built as a base read from preferences followed by the image id and
            // ".jpg".
            String urlImage ;

            // Runs from index 0 to length minus 1. An empty array skips the loop and leaves all
            // four counters at 0, so the sums after the loop are equal and the badge is not
            // touched.
            for (int i = 0; i < res.length(); i++) {
                try {

                // True only on the last pass. The flag is set before that entry is parsed, so it
                // is set even when the last entry fails to parse and is skipped. This handler only
                // ever sets it to true and never clears it.
                if(i == res.length()-1){
                    service.playSound = true ;
                }
                // Each element must be an object with a "notification" key. Its string picks
                // exactly one branch of the prefix chain below, tested in this order. A string
                // whose prefix matches none of the kinds passes through the loop body with no
                // effect.
                notificationString = res.getJSONObject(i).getString("notification");

                // Count entry form: the marker, then the count as field 1. Example:
                // "number_of_notification#-/-#3" splits into two fields, and field 1 parses to 3.
                if (notificationString.startsWith("number_of_notification")) {

                    // None of the separator's characters is a regex metacharacter outside a
                    // character class, so split matches it as plain text. A non-numeric field 1
                    // throws NumberFormatException before the assignment. notificationNumber then
                    // keeps its previous value, 0 or one from an earlier count entry, for the
                    // badge check.
                    notificationNumber = Integer.parseInt(notificationString.split("#-/-#")[1]);

                    // A zero count with a stored value of 0 skips the stored comparison. A zero
                    // count shows no notification. The broadcast below still reports 0.
                    if (notificationNumber != 0 || preferences.getInt("number_of_notification", 0) != 0) {

                        // Here a missing key reads as -2, while the guard above reads it as 0.
                        // Example with no stored key: a count of 3 passes the guard, old reads -2,
                        // and 3 is stored and shown. A count of 0 fails the guard, so nothing is
                        // stored and oldNotificationNumber stays 0.
                        oldNotificationNumber = preferences.getInt("number_of_notification", -2);

                        // Storage and display happen only on a change, so a steady count is
                        // announced once. Example: stored 3, new 5 stores 5 and shows the text for
                        // 5. The next poll that also reports 5 stores and shows nothing.
                        if (notificationNumber != oldNotificationNumber) {

                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putInt("number_of_notification", notificationNumber);
                            // The write comes before any display choice. A negative count is
                            // therefore stored even though neither branch below shows it, and
                            // later polls compare against that stored value.
                            editor.apply();

                            // The same icon name is used for both count kinds. It is set here and
                            // not reused by the content branches, which pass their own image
                            // arguments.
                            notificationSmall = "app_icon";

                            // A count of 1 uses the singular resource string unchanged. Counts
                            // above 1 use the plural template. Zero and negative counts match
                            // neither test and fall through to the broadcast.
                            if (notificationNumber == 1) {

                                notificationId = service.getString(R.string.new_notification);

                                // The arguments are an empty first argument, the text, "app_icon",
                                // category "information", and 0 as the last argument. Message
                                // counts pass 1 there and content entries pass -1, which keeps the
                                // three groups apart in showNotification.
                                service.showNotification("", notificationId, notificationSmall, "information", 0);

                            } else if (notificationNumber > 1) {

                                // String.replace swaps every literal "nb" in the template, not
                                // only the first. Example: a count of 7 turns each "nb" in
                                // news_notifications into "7".
                                notificationId = service.getString(R.string.news_notifications).replace("nb", notificationNumber + "");

                                service.showNotification("", notificationId, notificationSmall, "information", 0);


                            }

                        }

                    }

                    // Runs for every count entry whose number parsed, changed or not and shown or
                    // not. Listeners therefore get the current value on each poll, including 0 and
                    // negative values.
                    Intent intent = new Intent();

                    // The extra key is the same string as the preferences key and the entry
                    // prefix, and it carries the parsed count rather than the stored one.
                    intent.putExtra("number_of_notification", notificationNumber);

                    intent.setAction("number_notification_broadcast_listener");

                    // The broadcast is sent through the service's context. It is not affected by
                    // the preferences write above.
                    service.sendBroadcast(intent);


                } else if (notificationString.startsWith("no_read_message_number")) {

                    // Message form: field 1 is the unread message count and field 2 the
                    // conversation count. Example: "no_read_message_number#-/-#4#-/-#2" gives 4
                    // messages in 2 conversations. A non-numeric field 1 skips the entry and
                    // leaves messageNumber unchanged.
                    messageNumber = Integer.parseInt(notificationString.split("#-/-#")[1]);


                    // This is parsed before the zero check, so the entry needs a numeric third
                    // field even when the message count is 0. A non-numeric value skips the
                    // entry.
                    int conversationNumber = Integer.parseInt(notificationString.split("#-/-#")[2]);

                    // The same guard as for notifications, but on the "number_of_message" key. A
                    // zero count with no key or a stored 0 skips the comparison, so
                    // oldMessageNumber stays 0 and drops out of the badge sums.
                    if (messageNumber != 0 || preferences.getInt("number_of_message", 0) != 0) {

                        // A missing key reads as -2 here, so any non-zero count on the first poll
                        // counts as a change and is stored. Example: no key and 2 messages gives 2
                        // against -2, and 2 is written.
                        oldMessageNumber = preferences.getInt("number_of_message", -2);

                        // Only a changed message count is stored and announced. The conversation
                        // count is never stored, so a change in it alone shows nothing.
                        if (messageNumber != oldMessageNumber) {

                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putInt("number_of_message", messageNumber);
                            // Same write-then-notify order as for notifications. A negative
                            // message count is stored but no branch below shows it.
                            editor.apply();

                            notificationSmall = "app_icon";

                            // One unread message uses the singular string whatever the
                            // conversation count is.
                            if (messageNumber == 1) {

                                notificationId = service.getString(R.string.new_message);

                                // The last argument is 1, which marks message-count notifications
                                // in every call made from this branch.
                                service.showNotification("", notificationId, notificationSmall, "information", 1);

                            } else if (messageNumber > 1) {

                                // With several conversations, both numbers go into one template.
                                // With one conversation, or a conversation count of 0 or below,
                                // only the message count is shown. Example: 4 messages in 2
                                // conversations fills "nb_m" with 4 and "nb_c" with 2. 4 messages
                                // in 1 conversation uses the other template with "nb" set to 4.
                                if (conversationNumber > 1) {

                                    // "nb_m" is replaced first, then "nb_c". The inserted digits
                                    // cannot form either placeholder, so the order of the two
                                    // replacements does not change the text.
                                    notificationId = service.getString(R.string.new_conversations_messages).replace("nb_m", messageNumber + "").replace("nb_c", conversationNumber + "");
                                    service.showNotification("", notificationId, notificationSmall, "information", 1);


                                } else {

                                    // This template uses plain "nb" for the message count, and the
                                    // conversation count does not appear in it.
                                    notificationId = service.getString(R.string.new_conversation_message).replace("nb", messageNumber + "");
                                    service.showNotification("", notificationId, notificationSmall, "information", 1);


                                }

                            }

                        }

                    }

                    // Sent for every message entry that parsed, changed or not. Only the message
                    // count travels; the conversation count is not broadcast.
                    Intent intent = new Intent();

                    // The extra key matches the preferences key "number_of_message" but differs
                    // from the entry prefix "no_read_message_number".
                    intent.putExtra("number_of_message", messageNumber);

                    intent.setAction("number_message_broadcast_listener");

                    service.sendBroadcast(intent);


                } else if (notificationString.startsWith("version_code")) {

                    // only checks that the version code is a number
                    Integer.parseInt(notificationString.split("#-/-#")[1]);

                } else if (notificationString.startsWith("online_shop")) {

                    // The markers are tested with endsWith. "new_place_online_shop_added" fails
                    // this test because the text before "online_shop_added" differs, and the
                    // advertising-spot marker fails it too. Any online_shop string matching none
                    // of the three "added" markers goes on to the expiry, deletion and suggestion
                    // tests.
                    if (notificationString.endsWith("new_online_shop_added")) {


                        // The entry ends with its marker, which is not empty, so split drops no
                        // trailing fields and the count equals the separators plus one. Short
                        // form, 5 fields: text at index 2, image id at 3. Long form, 6 fields:
                        // name at 1, text at 3, image id at 4.
                        String[] notificationStringArray = notificationString.split("#-/-#");

                        // Any other field count leaves the id empty, so the no-image branch runs.
                        // There neither length test matches, so an entry of 4 or 7 fields shows
                        // nothing.
                        String imageId = "";

                        // Only the two field counts handled below set an id. Each display call
                        // further down checks the same count again.
                        if (notificationStringArray.length == 5) {

                            imageId = notificationStringArray[3];

                        } else if (notificationStringArray.length == 6) {

                            imageId = notificationStringArray[4];

                        }

                        // trim() makes an id of spaces count as no image, so it is never looked up
                        // as a file or downloaded.
                        if (!imageId.trim().equals("")) {

                            // A dot anywhere in the id sends the "video" marker as the image
                            // argument, with no file lookup and no download. Example: an id "x.y"
                            // is not turned into "x.y.jpg".
                            if (imageId.contains(".")) {

                                notificationBig = "video";

                                if (notificationStringArray.length == 5) {

                                    // Short form: a fixed resource string is the first argument
                                    // and field 2 the text.
                                    notificationId = service.getString(R.string.an_online_shop_might_interest);

                                    // Category "online_shop" with -1, the value every content
                                    // notification passes as its last argument.
                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "online_shop", -1);


                                } else if (notificationStringArray.length == 6) {

                                    // Long-form title: field 1, the has_added string, a literal
                                    // "1" and the new_online_shop string, joined by spaces. The
                                    // text comes from field 3.
                                    notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_online_shop);

                                    service.showNotification(notificationId, notificationStringArray[3], notificationBig, "online_shop", -1);


                                }

                            } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                // First local lookup: getFileStreamPath resolves imageId.jpg
                                // inside the app's private files directory, and its full path is
                                // passed as the image argument. A "/" in the id makes this Android
                                // call throw IllegalArgumentException, which the per-entry catch
                                // absorbs, so such an entry shows nothing.
                                notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                // Same 5/6 split as the video case, now with the private-file
                                // path.
                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.an_online_shop_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "online_shop", -1);


                                } else if (notificationStringArray.length == 6) {

                                    notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_online_shop);

                                    service.showNotification(notificationId, notificationStringArray[3], notificationBig, "online_shop", -1);


                                }

                            } else {

                                // Second local lookup: the directory named by
                                // AppConfig.DOWNLOAD_DIR_PATH, tried only when the private files
                                // directory has no copy.
                                notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                // new File(directory, name) tests for imageId.jpg under the
                                // download directory.
                                File toTest = new File(notificationBig, imageId + ".jpg");

                                if (toTest.exists()) {

                                    // The image argument becomes the DOWNLOAD_DIR_PATH string with
                                    // imageId.jpg appended to it.
                                    notificationBig += imageId + ".jpg";

                                    if (notificationStringArray.length == 5) {

                                        notificationId = service.getString(R.string.an_online_shop_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "online_shop", -1);


                                    } else if (notificationStringArray.length == 6) {

                                        notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_online_shop);

                                        service.showNotification(notificationId, notificationStringArray[3], notificationBig, "online_shop", -1);

                                    }

                                } else {

                                    // No local copy: the URL is the online-shop image base stored
                                    // in preferences under a key named by a string resource, then
                                    // imageId.jpg.
                                    urlImage = preferences.getString(service.getString(R.string.get_image_online_shop_), "") + imageId + ".jpg";
                                    // The handler receives this handler, the application context,
                                    // the image id twice and every split field. This method shows
                                    // nothing more for the entry; only the handler gets the
                                    // download outcome.
                                    fileDownloadHandler = new OnlineShopImageCallback(this, service.getApplicationContext(), imageId, imageId, notificationStringArray);
                                    // The loop reads no result from this call and goes on to the
                                    // next entry, so a downloaded entry is not shown in array
                                    // order with the rest.
                                    NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                }

                            }

                        } else {

                            // No usable image id: an empty string is the image argument, and the
                            // same 5/6 choice of text follows.
                            notificationBig = "";

                            // Same texts as the image branches, so a missing image changes only
                            // the image argument.
                            if (notificationStringArray.length == 5) {

                                notificationId = service.getString(R.string.an_online_shop_might_interest);

                                service.showNotification(notificationId, notificationStringArray[2], notificationBig, "online_shop", -1);


                            } else if (notificationStringArray.length == 6) {

                                notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_online_shop);

                                service.showNotification(notificationId, notificationStringArray[3], notificationBig, "online_shop", -1);


                            }


                        }

                    } else if (notificationString.endsWith("new_place_online_shop_added")) {


                        // Place form: 5 fields as in the plain form, or 7 fields. The 7-field form
                        // joins fields 1 and 2 for the title, with text at 4 and image id at 5. A
                        // 6-field entry gets no id and then matches neither display test, so it
                        // shows nothing.
                        String[] notificationStringArray = notificationString.split("#-/-#");

                        String imageId = "";

                        // The 5-field case uses the same indexes as the plain online-shop form, so
                        // both markers share that layout.
                        if (notificationStringArray.length == 5) {

                            imageId = notificationStringArray[3];

                        } else if (notificationStringArray.length == 7) {

                            // In the 7-field form, field 6 holds the marker and field 5 the image
                            // id.
                            imageId = notificationStringArray[5];

                        }

                        // A blank id skips every lookup and download and goes to the no-image
                        // branch.
                        if (!imageId.trim().equals("")) {

                            if (imageId.contains(".")) {

                                notificationBig = "video";

                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.an_online_shop_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "online_shop", -1);


                                } else if (notificationStringArray.length == 7) {

                                    // Title built from field 1, field 2, has_added, "1" and
                                    // new_online_shop, joined by spaces. Example: fields "A" and
                                    // "B" give "A B" followed by those strings.
                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_online_shop);

                                    // The 7-field text is field 4, so field 3 is not used in this
                                    // form.
                                    service.showNotification(notificationId, notificationStringArray[4], notificationBig, "online_shop", -1);


                                }

                            } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                // Same private-directory lookup as before, with the same 5/7
                                // choice of text.
                                notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.an_online_shop_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "online_shop", -1);


                                } else if (notificationStringArray.length == 7) {

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_online_shop);

                                    service.showNotification(notificationId, notificationStringArray[4], notificationBig, "online_shop", -1);


                                }

                            } else {

                                // The download directory is tried when the private files directory
                                // has no copy.
                                notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                File toTest = new File(notificationBig, imageId + ".jpg");

                                if (toTest.exists()) {

                                    notificationBig += imageId + ".jpg";

                                    if (notificationStringArray.length == 5) {

                                        notificationId = service.getString(R.string.an_online_shop_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "online_shop", -1);


                                    } else if (notificationStringArray.length == 7) {

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_online_shop);

                                        service.showNotification(notificationId, notificationStringArray[4], notificationBig, "online_shop", -1);


                                    }

                                } else {

                                    // Online-shop place images use the same preferences base as
                                    // plain online-shop images.
                                    urlImage = preferences.getString(service.getString(R.string.get_image_online_shop_), "") + imageId + ".jpg";
                                    // A different handler class from the plain "added" case, with
                                    // the same argument list: the id twice and all split fields.
                                    fileDownloadHandler = new OnlineShopNotificationHandler(this, service.getApplicationContext(), imageId, imageId, notificationStringArray);
                                    NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                }

                            }

                        } else {

                            // No image: an empty string, and the 5/7 texts as above.
                            notificationBig = "";

                            // Same texts as the image branches.
                            if (notificationStringArray.length == 5) {

                                notificationId = service.getString(R.string.an_online_shop_might_interest);

                                service.showNotification(notificationId, notificationStringArray[2], notificationBig, "online_shop", -1);


                            } else if (notificationStringArray.length == 7) {

                                // Without an image, the 7-field title still joins fields 1 and 2.
                                notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_online_shop);

                                service.showNotification(notificationId, notificationStringArray[4], notificationBig, "online_shop", -1);


                            }


                        }

                    } else if (notificationString.endsWith("new_online_shop_advertisment_spot_added")) {


                        // Advertising spots use the place layout of 5 or 7 fields, with category
                        // "advertisment_spot". Downloads read the advertising image base instead
                        // of the online-shop one.
                        String[] notificationStringArray = notificationString.split("#-/-#");

                        String imageId = "";

                        // Index 3 holds the id in the short form and index 5 in the long form.
                        // Other counts leave the id empty and show nothing.
                        if (notificationStringArray.length == 5) {

                            imageId = notificationStringArray[3];

                        } else if (notificationStringArray.length == 7) {

                            imageId = notificationStringArray[5];

                        }

                        if (!imageId.trim().equals("")) {

                            if (imageId.contains(".")) {

                                notificationBig = "video";

                                if (notificationStringArray.length == 5) {

                                    // A blank text field moves the fixed resource title into the
                                    // text slot and leaves the first argument empty. The text
                                    // argument is therefore the title rather than blank spaces.
                                    if (!notificationStringArray[2].trim().equals("")) {

                                        // The title comes from an_advertising_might_interest and
                                        // the text from field 2.
                                        notificationId = service.getString(R.string.an_advertising_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "advertisment_spot", -1);


                                    } else {

                                        // The swapped order used whenever field 2 is blank.
                                        notificationId = service.getString(R.string.an_advertising_might_interest);
                                        service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                    }

                                } else if (notificationStringArray.length == 7) {

                                    // Long form: field 4 is the text. Unlike the online-shop place
                                    // form, the title here uses only field 2, and field 1 is not
                                    // read.
                                    if (!notificationStringArray[4].trim().equals("")) {

                                        // Example: field 2 "B" gives "B" followed by has_added,
                                        // "1" and new_advertisment_spot, joined by spaces.
                                        notificationId = notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                        service.showNotification(notificationId, notificationStringArray[4], notificationBig, "advertisment_spot", -1);


                                    } else {

                                        // Blank text: the built title goes in the text slot and
                                        // the first argument is empty.
                                        notificationId = notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                        service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                    }

                                }

                            } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                // The private-file path, with the same blank-text swaps for both
                                // forms.
                                notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                if (notificationStringArray.length == 5) {

                                    if (!notificationStringArray[2].trim().equals("")) {

                                        notificationId = service.getString(R.string.an_advertising_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "advertisment_spot", -1);


                                    } else {

                                        notificationId = service.getString(R.string.an_advertising_might_interest);

                                        service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                    }

                                } else if (notificationStringArray.length == 7) {

                                    if (!notificationStringArray[4].trim().equals("")) {

                                        notificationId = notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                        service.showNotification(notificationId, notificationStringArray[4], notificationBig, "advertisment_spot", -1);


                                    } else {

                                        notificationId = notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                        service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                    }

                                }

                            } else {

                                // The download directory is tried last before the download. The
                                // swaps below match the two branches above.
                                notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                File toTest = new File(notificationBig, imageId + ".jpg");

                                if (toTest.exists()) {

                                    notificationBig += imageId + ".jpg";

                                    if (notificationStringArray.length == 5) {

                                        // The blank-text test on field 2 is repeated for the
                                        // download-directory copy.
                                        if (!notificationStringArray[2].trim().equals("")) {

                                            notificationId = service.getString(R.string.an_advertising_might_interest);

                                            service.showNotification(notificationId, notificationStringArray[2], notificationBig, "advertisment_spot", -1);


                                        } else {

                                            notificationId = service.getString(R.string.an_advertising_might_interest);

                                            service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                        }

                                    } else if (notificationStringArray.length == 7) {

                                        if (!notificationStringArray[4].trim().equals("")) {

                                            notificationId = notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                            service.showNotification(notificationId, notificationStringArray[4], notificationBig, "advertisment_spot", -1);


                                        } else {

                                            notificationId = notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);


                                            service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                        }

                                    }

                                } else {

                                    // Advertising images come from the get_image_advertising_
                                    // base, not the online-shop base.
                                    urlImage = preferences.getString(service.getString(R.string.get_image_advertising_), "") + imageId + ".jpg";
                                    // The handler gets the id twice and all fields, as the other
                                    // "added" handlers do.
                                    fileDownloadHandler = new AdvertSpotImageLoader(this, service.getApplicationContext(), imageId, imageId, notificationStringArray);
                                    NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                }

                            }

                        } else {

                            // No image: an empty string, with the same blank-text swaps.
                            notificationBig = "";

                            if (notificationStringArray.length == 5) {

                                if (!notificationStringArray[2].trim().equals("")) {

                                    notificationId = service.getString(R.string.an_advertising_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "advertisment_spot", -1);


                                } else {

                                    notificationId = service.getString(R.string.an_advertising_might_interest);

                                    service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                }

                            } else if (notificationStringArray.length == 7) {

                                // In the long form, field 4 again decides whether the built title
                                // or the text comes first.
                                if (!notificationStringArray[4].trim().equals("")) {

                                    notificationId = notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                    service.showNotification(notificationId, notificationStringArray[4], notificationBig, "advertisment_spot", -1);


                                } else {

                                    notificationId = notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                    service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                }

                            }


                        }

                    } else {

                        // Remaining online_shop entries are tested in this order: expiry, expiry
                        // warning, deletion, then suggestion. A string matching none of them is
                        // dropped without effect.
                        if (notificationString.endsWith("expiried")) {

                            // Fixed layout with no length check: field 2 is the shop name and
                            // field 3 the image id, so the entry needs at least four fields.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            // Unlike the "added" forms, the id is read unconditionally from index
                            // 3.
                            String imageId = notificationStringArray[3];

                            // A blank id skips lookups and shows the sentence with an empty image
                            // argument.
                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // The sentence is your_online_shop, field 2 and has_expiried,
                                    // joined by spaces. The first argument is empty and the whole
                                    // sentence goes in the text slot.
                                    notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                    // Category "online_shop", the same as for the "added" entries.
                                    service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    // Private-directory copy, with the same sentence.
                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                    service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                } else {

                                    // Download-directory check, reached only when no private copy
                                    // exists.
                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                        service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                    } else {

                                        // Uses the same online-shop base as the "added" entries.
                                        urlImage = preferences.getString(service.getString(R.string.get_image_online_shop_), "") + imageId + ".jpg";
                                        // Expiry handlers take the id once, unlike the "added"
                                        // handlers, which take it twice.
                                        fileDownloadHandler = new ExpiredShopImageLoader(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                // No image: the same sentence with an empty image argument.
                                notificationBig = "";

                                notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                service.showNotification("", notificationId, notificationBig, "online_shop", -1);

                            }

                        } else if (notificationString.endsWith("expire_prevent")) {

                            // Same layout as the expiry case: field 2 is the name and field 3 the
                            // id. Only the closing resource differs, expire_soon.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            // Needs at least four fields, as for expiry.
                            String imageId = notificationStringArray[3];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // your_online_shop, name and expire_soon, joined by spaces.
                                    notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                    service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                    service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                        service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_online_shop_), "") + imageId + ".jpg";
                                        // A separate handler class for the expiry warning, with
                                        // the same arguments as the expiry handler.
                                        fileDownloadHandler = new ExpiringShopImageLoader(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                // No image: the same warning sentence.
                                notificationBig = "";

                                notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                service.showNotification("", notificationId, notificationBig, "online_shop", -1);

                            }

                        } else if (notificationString.endsWith("element_deleted_by_admin")) {

                            // Deletion marker, tested with endsWith for online shops. The same
                            // layout again, field 2 name and field 3 id.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            String imageId = notificationStringArray[3];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // Closes with have_been_deleted_by_localizer.
                                    notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                    service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                    service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                        service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_online_shop_), "") + imageId + ".jpg";
                                        // A deletion-specific handler, with the id once and all
                                        // fields.
                                        fileDownloadHandler = new DeletedShopImageLoader(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = service.getString(R.string.your_online_shop) + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                service.showNotification("", notificationId, notificationBig, "online_shop", -1);

                            }

                        } else if (notificationString.contains("suggestion_by_admin")) {

                            // Suggestion layout: field 1 is the whole text and field 2 the image
                            // id, so at least three fields are needed. contains accepts the marker
                            // anywhere in the string, not only at the end.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            // The id is at index 2 here, one place earlier than in the expiry and
                            // deletion forms.
                            String imageId = notificationStringArray[2];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // The text is taken as is from field 1; no resource string is
                                    // added.
                                    notificationId = notificationStringArray[1];

                                    service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = notificationStringArray[1];

                                    service.showNotification("", notificationId, notificationBig, "online_shop", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    // When a download-directory copy exists, notificationBig stays
                                    // the bare directory.
                                    if (toTest.exists()) {


                                        notificationId = notificationStringArray[1];

                                        // The image path is joined inline in the call. The result
                                        // is the same string the other branches build with +=.
                                        service.showNotification("", notificationId, notificationBig + imageId + ".jpg", "online_shop", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_online_shop_), "") + imageId + ".jpg";
                                        // Handler for suggestion images, with the id once and all
                                        // fields.
                                        fileDownloadHandler = new OnlineShopFallbackCallback(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);

                                    }

                                }

                            } else {

                                // No image: field 1 alone, with an empty image argument.
                                notificationBig = "";

                                notificationId = notificationStringArray[1];

                                service.showNotification("", notificationId, notificationBig, "online_shop", -1);

                            }

                        }

                    }

                } else if (notificationString.startsWith("location")) {

                    // Place entries follow the online-shop branches, with category "place" and the
                    // location image base. This marker takes 5 or 6 fields: 5 for text at 2 and id
                    // at 3, 6 for name at 1, text at 3 and id at 4.
                    if (notificationString.endsWith("new_location_added")) {


                        // The marker field is last and not empty, so the split keeps every field.
                        String[] notificationStringArray = notificationString.split("#-/-#");

                        String imageId = "";

                        // Other field counts leave the id empty and end in the no-image branch,
                        // which shows nothing for them.
                        if (notificationStringArray.length == 5) {

                            imageId = notificationStringArray[3];

                        } else if (notificationStringArray.length == 6) {

                            imageId = notificationStringArray[4];

                        }

                        if (!imageId.trim().equals("")) {

                            if (imageId.contains(".")) {

                                notificationBig = "video";

                                if (notificationStringArray.length == 5) {

                                    // Short form: the a_place_might_interest title, with field 2
                                    // as text.
                                    notificationId = service.getString(R.string.a_place_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "place", -1);


                                } else if (notificationStringArray.length == 6) {

                                    // Long form: field 1, has_added, "1" and new_location, joined
                                    // by spaces, with field 3 as the text.
                                    notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_location);

                                    service.showNotification(notificationId, notificationStringArray[3], notificationBig, "place", -1);


                                }

                            } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.a_place_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "place", -1);


                                } else if (notificationStringArray.length == 6) {

                                    notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_location);

                                    service.showNotification(notificationId, notificationStringArray[3], notificationBig, "place", -1);


                                }

                            } else {

                                notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                File toTest = new File(notificationBig, imageId + ".jpg");

                                if (toTest.exists()) {

                                    notificationBig += imageId + ".jpg";

                                    if (notificationStringArray.length == 5) {

                                        notificationId = service.getString(R.string.a_place_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "place", -1);


                                    } else if (notificationStringArray.length == 6) {

                                        notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_location);

                                        service.showNotification(notificationId, notificationStringArray[3], notificationBig, "place", -1);


                                    }

                                } else {

                                    // Location images are read from the get_image_location_ base.
                                    urlImage = preferences.getString(service.getString(R.string.get_image_location_), "") + imageId + ".jpg";
                                    // The id is passed twice, as for the other "added" handlers.
                                    fileDownloadHandler = new PlaceListingCallback(this, service.getApplicationContext(), imageId, imageId, notificationStringArray);
                                    NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                }

                            }

                        } else {

                            // No image: an empty string, and the 5/6 texts.
                            notificationBig = "";

                            if (notificationStringArray.length == 5) {

                                notificationId = service.getString(R.string.a_place_might_interest);

                                service.showNotification(notificationId, notificationStringArray[2], notificationBig, "place", -1);


                            } else if (notificationStringArray.length == 6) {

                                notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_location);

                                service.showNotification(notificationId, notificationStringArray[3], notificationBig, "place", -1);


                            }


                        }

                    } else if (notificationString.endsWith("new_place_advertisment_spot_added")) {


                        // Place-advertising form, 5 or 7 fields with category "advertisment_spot".
                        // Unlike the online-shop advertising form, the long title here joins
                        // fields 1 and 2.
                        String[] notificationStringArray = notificationString.split("#-/-#");

                        String imageId = "";

                        // The id sits at index 3 for 5 fields and at index 5 for 7.
                        if (notificationStringArray.length == 5) {

                            imageId = notificationStringArray[3];

                        } else if (notificationStringArray.length == 7) {

                            imageId = notificationStringArray[5];

                        }

                        if (!imageId.trim().equals("")) {

                            if (imageId.contains(".")) {

                                notificationBig = "video";

                                if (notificationStringArray.length == 5) {

                                    if (!notificationStringArray[2].trim().equals("")) {

                                        notificationId = service.getString(R.string.an_advertising_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "advertisment_spot", -1);


                                    } else {

                                        notificationId = service.getString(R.string.an_advertising_might_interest);

                                        service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                    }

                                } else if (notificationStringArray.length == 7) {

                                    if (!notificationStringArray[4].trim().equals("")) {

                                        // Fields 1 and 2, has_added, "1" and
                                        // new_advertisment_spot, joined by spaces. Field 4 is the
                                        // text when it is not blank.
                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                        service.showNotification(notificationId, notificationStringArray[4], notificationBig, "advertisment_spot", -1);


                                    } else {

                                        // Blank field 4: the title moves into the text slot and
                                        // the first argument is empty.
                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                        service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                    }

                                }

                            } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                if (notificationStringArray.length == 5) {

                                    if (!notificationStringArray[2].trim().equals("")) {

                                        notificationId = service.getString(R.string.an_advertising_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "advertisment_spot", -1);


                                    } else {

                                        notificationId = service.getString(R.string.an_advertising_might_interest);

                                        service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                    }

                                } else if (notificationStringArray.length == 7) {

                                    if (!notificationStringArray[4].trim().equals("")) {

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                        service.showNotification(notificationId, notificationStringArray[4], notificationBig, "advertisment_spot", -1);


                                    } else {

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                        service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                    }

                                }

                            } else {

                                notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                File toTest = new File(notificationBig, imageId + ".jpg");

                                if (toTest.exists()) {

                                    notificationBig += imageId + ".jpg";

                                    if (notificationStringArray.length == 5) {

                                        if (!notificationStringArray[2].trim().equals("")) {

                                            notificationId = service.getString(R.string.an_advertising_might_interest);

                                            service.showNotification(notificationId, notificationStringArray[2], notificationBig, "advertisment_spot", -1);


                                        } else {

                                            notificationId = service.getString(R.string.an_advertising_might_interest);

                                            service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                        }

                                    } else if (notificationStringArray.length == 7) {

                                        if (!notificationStringArray[4].trim().equals("")) {

                                            notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                            service.showNotification(notificationId, notificationStringArray[4], notificationBig, "advertisment_spot", -1);


                                        } else {

                                            notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);


                                            service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                        }

                                    }

                                } else {

                                    // Uses the advertising base, as the online-shop advertising
                                    // form does.
                                    urlImage = preferences.getString(service.getString(R.string.get_image_advertising_), "") + imageId + ".jpg";
                                    // Its own handler class, given the id twice and all fields.
                                    fileDownloadHandler = new AdvertisingImageResponseHandler(this, service.getApplicationContext(), imageId, imageId, notificationStringArray);
                                    NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                }

                            }

                        } else {

                            // No image: the same blank-text swaps with an empty image argument.
                            notificationBig = "";

                            if (notificationStringArray.length == 5) {

                                if (!notificationStringArray[2].trim().equals("")) {

                                    notificationId = service.getString(R.string.an_advertising_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "advertisment_spot", -1);


                                } else {

                                    notificationId = service.getString(R.string.an_advertising_might_interest);

                                    service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                }

                            } else if (notificationStringArray.length == 7) {

                                if (!notificationStringArray[4].trim().equals("")) {

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                    service.showNotification(notificationId, notificationStringArray[4], notificationBig, "advertisment_spot", -1);


                                } else {

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_advertisment_spot);

                                    service.showNotification("", notificationId, notificationBig, "advertisment_spot", -1);


                                }

                            }


                        }

                    } else {

                        // Place expiry. The sentence is fields 1 and 2 followed by has_expiried,
                        // with no your_online_shop prefix. Field 3 is the image id, so at least
                        // four fields are needed.
                        if (notificationString.endsWith("expiried")) {

                            // The field count is not tested before indexes 1 to 3 are read.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            String imageId = notificationStringArray[3];

                            if (!imageId.trim().equals("")) {

                                // As in the other expiry branches, an id containing a dot is passed
                                // as "video". Other ids are looked up as imageId + ".jpg" and
                                // downloaded when missing.
                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // Example: fields "A" and "B" give "A B" followed by the
                                    // has_expiried string.
                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                    service.showNotification("", notificationId, notificationBig, "place", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                    // Category "place" on every path through this branch.
                                    service.showNotification("", notificationId, notificationBig, "place", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                        service.showNotification("", notificationId, notificationBig, "place", -1);


                                    } else {

                                        // Location base, plus imageId.jpg.
                                        urlImage = preferences.getString(service.getString(R.string.get_image_location_), "") + imageId + ".jpg";
                                        // The id is passed once, as for the online-shop expiry
                                        // handler.
                                        fileDownloadHandler = new PlaceImageCallback(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);

                                    }

                                }

                            } else {

                                // No image: the same sentence with an empty image argument.
                                notificationBig = "";

                                notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                service.showNotification("", notificationId, notificationBig, "place", -1);

                            }

                        } else if (notificationString.endsWith("expire_prevent")) {

                            // Place expiry warning, laid out like place expiry and closing with
                            // expire_soon.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            String imageId = notificationStringArray[3];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // Fields 1 and 2 plus expire_soon.
                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                    service.showNotification("", notificationId, notificationBig, "place", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                    service.showNotification("", notificationId, notificationBig, "place", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                        service.showNotification("", notificationId, notificationBig, "place", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_location_), "") + imageId + ".jpg";
                                        // Its own handler, with the id once and all fields.
                                        fileDownloadHandler = new PlaceExpiringImageResponseHandler(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                service.showNotification("", notificationId, notificationBig, "place", -1);

                            }

                        } else if (notificationString.contains("element_deleted_by_admin")) {

                            // Place deletion is matched with contains, not the endsWith used for
                            // online-shop and opportunity deletions. It is tested after both
                            // expiry tests, so a string ending in "expiried" that also contains
                            // this marker is treated as an expiry.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            // Field 3 is the id, as in the other place forms.
                            String imageId = notificationStringArray[3];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // Fields 1 and 2 plus have_been_deleted_by_localizer.
                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                    service.showNotification("", notificationId, notificationBig, "place", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                    service.showNotification("", notificationId, notificationBig, "place", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                        service.showNotification("", notificationId, notificationBig, "place", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_location_), "") + imageId + ".jpg";
                                        // Deletion handler, with the id once.
                                        fileDownloadHandler = new PlaceDeletedImageCallback(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                service.showNotification("", notificationId, notificationBig, "place", -1);

                            }

                        } else if (notificationString.contains("suggestion_by_admin")) {

                            // Place suggestion: field 1 is the text and field 2 the id, matched
                            // anywhere in the string.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            // The id is at index 2, as in every suggestion form.
                            String imageId = notificationStringArray[2];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    notificationId = notificationStringArray[1];

                                    service.showNotification("", notificationId, notificationBig, "place", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = notificationStringArray[1];

                                    service.showNotification("", notificationId, notificationBig, "place", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationId = notificationStringArray[1];

                                        // The download-directory path is joined inline, as in the
                                        // online-shop suggestion.
                                        service.showNotification("", notificationId, notificationBig + imageId + ".jpg", "place", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_location_), "") + imageId + ".jpg";
                                        // Handler for place suggestion images.
                                        fileDownloadHandler = new PlaceNameImageResponseHandler(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);

                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = notificationStringArray[1];

                                service.showNotification("", notificationId, notificationBig, "place", -1);

                            }

                        }

                    }

                } else if (notificationString.startsWith("opportunity")) {

                    // Opportunity entries mirror the place layouts, with category "opportunity"
                    // and the opportunity image base. This marker takes 5 or 6 fields.
                    if (notificationString.endsWith("new_opportunity_added")) {


                        // Field 4 is the last field only in the 5-field form, where it carries the
                        // marker.
                        String[] notificationStringArray = notificationString.split("#-/-#");

                        String imageId = "";

                        if (notificationStringArray.length == 5) {

                            imageId = notificationStringArray[3];

                        } else if (notificationStringArray.length == 6) {

                            imageId = notificationStringArray[4];

                        }

                        if (!imageId.trim().equals("")) {

                            if (imageId.contains(".")) {

                                notificationBig = "video";

                                if (notificationStringArray.length == 5) {

                                    // Short form: an_opportunity_might_interest with field 2 as
                                    // text.
                                    notificationId = service.getString(R.string.an_opportunity_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "opportunity", -1);


                                } else if (notificationStringArray.length == 6) {

                                    // Long form: field 1, has_added, "1" and new_opportunity,
                                    // joined by spaces, with text from field 3.
                                    notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_opportunity);

                                    service.showNotification(notificationId, notificationStringArray[3], notificationBig, "opportunity", -1);


                                }

                            } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.an_opportunity_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "opportunity", -1);


                                } else if (notificationStringArray.length == 6) {

                                    notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_opportunity);

                                    service.showNotification(notificationId, notificationStringArray[3], notificationBig, "opportunity", -1);


                                }

                            } else {

                                notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                File toTest = new File(notificationBig, imageId + ".jpg");

                                if (toTest.exists()) {

                                    notificationBig += imageId + ".jpg";

                                    if (notificationStringArray.length == 5) {

                                        notificationId = service.getString(R.string.an_opportunity_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "opportunity", -1);


                                    } else if (notificationStringArray.length == 6) {

                                        notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_opportunity);

                                        service.showNotification(notificationId, notificationStringArray[3], notificationBig, "opportunity", -1);

                                    }

                                } else {

                                    // Opportunity images use the get_image_opportunity_ base.
                                    urlImage = preferences.getString(service.getString(R.string.get_image_opportunity_), "") + imageId + ".jpg";
                                    // Handler for new opportunity images, given the id twice.
                                    fileDownloadHandler = new OpportunityImageResponseHandler(this, service.getApplicationContext(), imageId, imageId, notificationStringArray);
                                    NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                }

                            }

                        } else {

                            notificationBig = "";

                            if (notificationStringArray.length == 5) {

                                notificationId = service.getString(R.string.an_opportunity_might_interest);

                                service.showNotification(notificationId, notificationStringArray[2], notificationBig, "opportunity", -1);


                            } else if (notificationStringArray.length == 6) {

                                notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_opportunity);

                                service.showNotification(notificationId, notificationStringArray[3], notificationBig, "opportunity", -1);


                            }


                        }

                    } else if (notificationString.endsWith("new_place_opportunity_added")) {


                        // Place-opportunity form: 5 fields, or 7 with fields 1 and 2 as the title,
                        // text at 4 and id at 5. A 6-field entry shows nothing.
                        String[] notificationStringArray = notificationString.split("#-/-#");

                        String imageId = "";

                        if (notificationStringArray.length == 5) {

                            imageId = notificationStringArray[3];

                        } else if (notificationStringArray.length == 7) {

                            imageId = notificationStringArray[5];

                        }

                        if (!imageId.trim().equals("")) {

                            if (imageId.contains(".")) {

                                notificationBig = "video";

                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.an_opportunity_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "opportunity", -1);


                                } else if (notificationStringArray.length == 7) {

                                    // Fields 1 and 2 plus has_added, "1" and new_opportunity.
                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_opportunity);

                                    service.showNotification(notificationId, notificationStringArray[4], notificationBig, "opportunity", -1);


                                }

                            } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.an_opportunity_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "opportunity", -1);


                                } else if (notificationStringArray.length == 7) {

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_opportunity);

                                    service.showNotification(notificationId, notificationStringArray[4], notificationBig, "opportunity", -1);


                                }

                            } else {

                                notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                File toTest = new File(notificationBig, imageId + ".jpg");

                                if (toTest.exists()) {

                                    notificationBig += imageId + ".jpg";

                                    if (notificationStringArray.length == 5) {

                                        notificationId = service.getString(R.string.an_opportunity_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "opportunity", -1);


                                    } else if (notificationStringArray.length == 7) {

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_opportunity);

                                        service.showNotification(notificationId, notificationStringArray[4], notificationBig, "opportunity", -1);


                                    }

                                } else {


                                    urlImage = preferences.getString(service.getString(R.string.get_image_opportunity_), "") + imageId + ".jpg";
                                    // Its own handler, with the id twice.
                                    fileDownloadHandler = new OpportunityDetailImageResponseHandler(this, service.getApplicationContext(), imageId, imageId, notificationStringArray);
                                    NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                }

                            }

                        } else {

                            notificationBig = "";

                            if (notificationStringArray.length == 5) {

                                notificationId = service.getString(R.string.an_opportunity_might_interest);

                                service.showNotification(notificationId, notificationStringArray[2], notificationBig, "opportunity", -1);


                            } else if (notificationStringArray.length == 7) {

                                notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_opportunity);

                                service.showNotification(notificationId, notificationStringArray[4], notificationBig, "opportunity", -1);


                            }


                        }

                    } else {

                        // Opportunity expiry. Fields 1 and 2 form the sentence with has_expiried,
                        // field 3 is the id, and at least four fields are needed.
                        if (notificationString.endsWith("expiried")) {

                            String[] notificationStringArray = notificationString.split("#-/-#");

                            // The id is read at index 3 unconditionally.
                            String imageId = notificationStringArray[3];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // Empty first argument, with the whole sentence as text.
                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                    service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                    service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                        service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_opportunity_), "") + imageId + ".jpg";
                                        // Expiry handler for opportunities, with the id once.
                                        fileDownloadHandler = new OpportunityExpiredImageHandler(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_expiried);

                                service.showNotification("", notificationId, notificationBig, "opportunity", -1);

                            }

                        } else if (notificationString.endsWith("expire_prevent")) {

                            // Opportunity expiry warning, same layout, closing with expire_soon.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            String imageId = notificationStringArray[3];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                    service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {


                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                    service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                        service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_opportunity_), "") + imageId + ".jpg";
                                        // Warning handler, with the id once.
                                        fileDownloadHandler = new ExpireSoonOpportunityHandler(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.expire_soon);

                                service.showNotification("", notificationId, notificationBig, "opportunity", -1);

                            }

                        } else if (notificationString.endsWith("element_deleted_by_admin")) {

                            // Opportunity deletion, tested with endsWith after both expiry tests.
                            // Same layout, with have_been_deleted_by_localizer.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            String imageId = notificationStringArray[3];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                    service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                    service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                        service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_opportunity_), "") + imageId + ".jpg";
                                        // Deletion handler, with the id once.
                                        fileDownloadHandler = new DeletedOpportunityHandler(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                service.showNotification("", notificationId, notificationBig, "opportunity", -1);

                            }

                        } else if (notificationString.contains("suggestion_by_admin")) {

                            // Opportunity suggestion: field 1 is the text and field 2 the id,
                            // matched with contains.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            String imageId = notificationStringArray[2];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    notificationId = notificationStringArray[1];

                                    service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = notificationStringArray[1];

                                    service.showNotification("", notificationId, notificationBig, "opportunity", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {


                                        notificationId = notificationStringArray[1];

                                        service.showNotification("", notificationId, notificationBig + imageId + ".jpg", "opportunity", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_opportunity_), "") + imageId + ".jpg";
                                        // Suggestion handler, with the id once and all fields.
                                        fileDownloadHandler = new OpportunityNameOnlyHandler(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);

                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = notificationStringArray[1];

                                service.showNotification("", notificationId, notificationBig, "opportunity", -1);

                            }

                        }

                    }

                } else if (notificationString.startsWith("event")) {

                    // Event entries: the "added" markers use the 5/6 and 5/7 layouts with category
                    // "event" and the event image base. Reminders and cancellations use a shorter
                    // layout.
                    if (notificationString.endsWith("new_event_added")) {


                        // 5 fields: text at 2, id at 3. 6 fields: name at 1, text at 3, id at 4.
                        String[] notificationStringArray = notificationString.split("#-/-#");

                        String imageId = "";

                        if (notificationStringArray.length == 5) {

                            imageId = notificationStringArray[3];

                        } else if (notificationStringArray.length == 6) {

                            imageId = notificationStringArray[4];

                        }

                        if (!imageId.trim().equals("")) {

                            if (imageId.contains(".")) {

                                notificationBig = "video";

                                if (notificationStringArray.length == 5) {

                                    // Short form: an_event_might_interest with field 2 as text.
                                    notificationId = service.getString(R.string.an_event_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "event", -1);


                                } else if (notificationStringArray.length == 6) {

                                    // Field 1, has_added, "1" and new_event, joined by spaces.
                                    notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_event);

                                    service.showNotification(notificationId, notificationStringArray[3], notificationBig, "event", -1);


                                }

                            } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.an_event_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "event", -1);


                                } else if (notificationStringArray.length == 6) {

                                    notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_event);

                                    service.showNotification(notificationId, notificationStringArray[3], notificationBig, "event", -1);


                                }

                            } else {

                                notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                File toTest = new File(notificationBig, imageId + ".jpg");

                                if (toTest.exists()) {

                                    notificationBig += imageId + ".jpg";

                                    if (notificationStringArray.length == 5) {

                                        notificationId = service.getString(R.string.an_event_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "event", -1);


                                    } else if (notificationStringArray.length == 6) {

                                        notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_event);

                                        service.showNotification(notificationId, notificationStringArray[3], notificationBig, "event", -1);


                                    }

                                } else {

                                    // Event images use the get_image_event_ base.
                                    urlImage = preferences.getString(service.getString(R.string.get_image_event_), "") + imageId + ".jpg";
                                    // Handler for new event images, given the id twice.
                                    fileDownloadHandler = new EventNotificationHandler(this, service.getApplicationContext(), imageId, imageId, notificationStringArray);
                                    NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                }

                            }

                        } else {

                            notificationBig = "";

                            if (notificationStringArray.length == 5) {

                                notificationId = service.getString(R.string.an_event_might_interest);

                                service.showNotification(notificationId, notificationStringArray[2], notificationBig, "event", -1);


                            } else if (notificationStringArray.length == 6) {

                                notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_event);

                                service.showNotification(notificationId, notificationStringArray[3], notificationBig, "event", -1);


                            }


                        }

                    } else if (notificationString.endsWith("new_place_event_added")) {


                        // Place-event form: 5 or 7 fields. With 7, fields 1 and 2 form the title,
                        // 4 is the text and 5 the id.
                        String[] notificationStringArray = notificationString.split("#-/-#");

                        String imageId = "";

                        if (notificationStringArray.length == 5) {

                            imageId = notificationStringArray[3];

                        } else if (notificationStringArray.length == 7) {

                            imageId = notificationStringArray[5];

                        }

                        if (!imageId.trim().equals("")) {

                            if (imageId.contains(".")) {

                                notificationBig = "video";

                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.an_event_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "event", -1);


                                } else if (notificationStringArray.length == 7) {

                                    // Fields 1 and 2 plus has_added, "1" and new_event.
                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_event);

                                    service.showNotification(notificationId, notificationStringArray[4], notificationBig, "event", -1);


                                }

                            } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.an_event_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "event", -1);


                                } else if (notificationStringArray.length == 7) {

                                    notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_event);

                                    service.showNotification(notificationId, notificationStringArray[4], notificationBig, "event", -1);


                                }

                            } else {

                                notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                File toTest = new File(notificationBig, imageId + ".jpg");

                                if (toTest.exists()) {

                                    notificationBig += imageId + ".jpg";

                                    if (notificationStringArray.length == 5) {

                                        notificationId = service.getString(R.string.an_event_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "event", -1);


                                    } else if (notificationStringArray.length == 7) {

                                        notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_event);

                                        service.showNotification(notificationId, notificationStringArray[4], notificationBig, "event", -1);


                                    }

                                } else {

                                    urlImage = preferences.getString(service.getString(R.string.get_image_event_), "") + imageId + ".jpg";
                                    // Its own handler, with the id twice.
                                    fileDownloadHandler = new EventLongNotificationHandler(this, service.getApplicationContext(), imageId, imageId, notificationStringArray);
                                    NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                }

                            }

                        } else {

                            notificationBig = "";

                            if (notificationStringArray.length == 5) {

                                notificationId = service.getString(R.string.an_event_might_interest);

                                service.showNotification(notificationId, notificationStringArray[2], notificationBig, "event", -1);


                            } else if (notificationStringArray.length == 7) {

                                notificationId = notificationStringArray[1] + " " + notificationStringArray[2] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_event);

                                service.showNotification(notificationId, notificationStringArray[4], notificationBig, "event", -1);


                            }


                        }

                    } else {

                        // Reminder layout: field 1 is the event name and field 2 the image id.
                        // This test uses endsWith; the later ones use contains.
                        if (notificationString.endsWith("prevent_tomorrow_notified")) {

                            // At least three fields are needed for index 2.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            // The id sits at index 2, one place earlier than in the expiry forms
                            // of other kinds.
                            String imageId = notificationStringArray[2];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // the_event, field 1 and take_place_tomorrow, joined by
                                    // spaces.
                                    notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.take_place_tomorrow);

                                    service.showNotification("", notificationId, notificationBig, "event", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.take_place_tomorrow);

                                    service.showNotification("", notificationId, notificationBig, "event", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.take_place_tomorrow);

                                        service.showNotification("", notificationId, notificationBig, "event", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_event_), "") + imageId + ".jpg";
                                        // Handler for tomorrow's reminder images, with the id
                                        // once.
                                        fileDownloadHandler = new TomorrowEventCallback(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.take_place_tomorrow);

                                service.showNotification("", notificationId, notificationBig, "event", -1);

                            }

                        } else if (notificationString.contains("prevent_today_notified")) {

                            // Same-day reminder. Field 4 must hold a value containing "/", and the
                            // part after the first "/" is placed after start_today_at. Example:
                            // field 4 "X/Y" appends "Y".
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            String imageId = notificationStringArray[2];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // Indexes 1, 2 and 4 are read, so the entry needs at least
                                    // five fields on this path.
                                    notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.start_today_at) + " " + notificationStringArray[4].split("/")[1];

                                    service.showNotification("", notificationId, notificationBig, "event", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.start_today_at) + " " + notificationStringArray[4].split("/")[1];

                                    service.showNotification("", notificationId, notificationBig, "event", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.start_today_at) + " " + notificationStringArray[4].split("/")[1];

                                        service.showNotification("", notificationId, notificationBig, "event", -1);


                                    } else {

                                        // On the download path, field 4 is not read in this
                                        // method; its format matters only on the paths that build
                                        // the text here.
                                        urlImage = preferences.getString(service.getString(R.string.get_image_event_), "") + imageId + ".jpg";
                                        // Handler for same-day reminder images, with the id once.
                                        fileDownloadHandler = new StartingTodayEventCallback(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                notificationBig = "";

                                // No image: the same sentence, which still needs field 4.
                                notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.start_today_at) + " " + notificationStringArray[4].split("/")[1];
                                service.showNotification("", notificationId, notificationBig, "event", -1);

                            }

                        } else if (notificationString.contains("element_deleted_by_admin")) {

                            // Event deletion uses have_been_canceled_by_localizer rather than the
                            // deletion string used by other kinds. Field 1 is the name and field 2
                            // the id.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            String imageId = notificationStringArray[2];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // the_event, field 1 and have_been_canceled_by_localizer.
                                    notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.have_been_canceled_by_localizer);

                                    service.showNotification("", notificationId, notificationBig, "event", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.have_been_canceled_by_localizer);

                                    service.showNotification("", notificationId, notificationBig, "event", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {

                                        notificationBig += imageId + ".jpg";

                                        notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.have_been_canceled_by_localizer);

                                        service.showNotification("", notificationId, notificationBig, "event", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_event_), "") + imageId + ".jpg";
                                        // Cancellation handler, with the id once.
                                        fileDownloadHandler = new CanceledEventCallback(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = service.getString(R.string.the_event) + " " + notificationStringArray[1] + " " + service.getString(R.string.have_been_canceled_by_localizer);

                                service.showNotification("", notificationId, notificationBig, "event", -1);

                            }

                        } else if (notificationString.contains("suggestion_by_admin")) {

                            // Event suggestion: field 1 is the text and field 2 the id.
                            String[] notificationStringArray = notificationString.split("#-/-#");

                            String imageId = notificationStringArray[2];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    notificationId = notificationStringArray[1];

                                    service.showNotification("", notificationId, notificationBig, "event", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = notificationStringArray[1];

                                    service.showNotification("", notificationId, notificationBig, "event", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {


                                        notificationId = notificationStringArray[1];

                                        service.showNotification("", notificationId, notificationBig + imageId + ".jpg", "event", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_event_), "") + imageId + ".jpg";
                                        // Suggestion handler for events.
                                        fileDownloadHandler = new PlainEventCallback(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);

                                    }

                                }

                            } else {

                                notificationBig = "";

                                notificationId = notificationStringArray[1];

                                service.showNotification("", notificationId, notificationBig, "event", -1);

                            }

                        }

                    }

                } else if (notificationString.startsWith("small_ad")) {

                    // Small ads have only the "added" form, with 5 or 6 fields, and the deletion
                    // form. Any other small_ad string is ignored.
                    if (notificationString.endsWith("new_small_ad_added")) {


                        // 5 fields: text at 2, id at 3. 6 fields: name at 1, text at 3, id at 4.
                        String[] notificationStringArray = notificationString.split("#-/-#");

                        String imageId = "";

                        if (notificationStringArray.length == 5) {

                            imageId = notificationStringArray[3];

                        } else if (notificationStringArray.length == 6) {

                            imageId = notificationStringArray[4];

                        }

                        if (!imageId.trim().equals("")) {

                            if (imageId.contains(".")) {

                                notificationBig = "video";

                                if (notificationStringArray.length == 5) {

                                    // Short form: a_small_ad_might_interest with field 2 as text.
                                    notificationId = service.getString(R.string.a_small_ad_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "small_ad", -1);


                                } else if (notificationStringArray.length == 6) {

                                    // Field 1, has_added, "1" and new_small_ad, joined by spaces.
                                    notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_small_ad);

                                    service.showNotification(notificationId, notificationStringArray[3], notificationBig, "small_ad", -1);


                                }

                            } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                if (notificationStringArray.length == 5) {

                                    notificationId = service.getString(R.string.a_small_ad_might_interest);

                                    service.showNotification(notificationId, notificationStringArray[2], notificationBig, "small_ad", -1);


                                } else if (notificationStringArray.length == 6) {

                                    notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_small_ad);

                                    service.showNotification(notificationId, notificationStringArray[3], notificationBig, "small_ad", -1);


                                }

                            } else {

                                notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                File toTest = new File(notificationBig, imageId + ".jpg");

                                if (toTest.exists()) {

                                    notificationBig += imageId + ".jpg";

                                    if (notificationStringArray.length == 5) {

                                        notificationId = service.getString(R.string.a_small_ad_might_interest);

                                        service.showNotification(notificationId, notificationStringArray[2], notificationBig, "small_ad", -1);


                                    } else if (notificationStringArray.length == 6) {

                                        notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_small_ad);

                                        service.showNotification(notificationId, notificationStringArray[3], notificationBig, "small_ad", -1);


                                    }

                                } else {

                                    // Small-ad images use the get_image_small_ad_ base.
                                    urlImage = preferences.getString(service.getString(R.string.get_image_small_ad_), "") + imageId + ".jpg";
                                    // Handler for new small-ad images, given the id twice and all
                                    // fields.
                                    fileDownloadHandler = new TalvaTecCallback(this, service.getApplicationContext(), imageId, imageId, notificationStringArray);
                                    NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                }

                            }

                        } else {

                            notificationBig = "";

                            if (notificationStringArray.length == 5) {

                                notificationId = service.getString(R.string.a_small_ad_might_interest);

                                service.showNotification(notificationId, notificationStringArray[2], notificationBig, "small_ad", -1);


                            } else if (notificationStringArray.length == 6) {

                                notificationId = notificationStringArray[1] + " " + service.getString(R.string.has_added) + " 1 " + service.getString(R.string.new_small_ad);

                                service.showNotification(notificationId, notificationStringArray[3], notificationBig, "small_ad", -1);


                            }


                        }

                    } else {

                        // Small-ad deletion, matched with contains. Field 1 is the ad name and
                        // field 2 the id, so at least three fields are needed.
                        if (notificationString.contains("element_deleted_by_admin")) {

                            String[] notificationStringArray = notificationString.split("#-/-#");

                            // The id is at index 2, as in the event forms.
                            String imageId = notificationStringArray[2];

                            if (!imageId.trim().equals("")) {

                                if (imageId.contains(".")) {

                                    notificationBig = "video";

                                    // the_small_ad, field 1 and have_been_deleted_by_localizer.
                                    notificationId = service.getString(R.string.the_small_ad) + " " + notificationStringArray[1] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                    service.showNotification("", notificationId, notificationBig, "small_ad", -1);


                                } else if (service.getFileStreamPath(imageId + ".jpg").exists()) {

                                    notificationBig = service.getFileStreamPath(imageId + ".jpg").getPath();

                                    notificationId = service.getString(R.string.the_small_ad) + " " + notificationStringArray[1] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                    service.showNotification("", notificationId, notificationBig, "small_ad", -1);


                                } else {

                                    notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                                    File toTest = new File(notificationBig, imageId + ".jpg");

                                    if (toTest.exists()) {


                                        // notificationBig is still the bare directory here.
                                        notificationId = service.getString(R.string.the_small_ad) + " " + notificationStringArray[1] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                        // The full path is joined inline in the call.
                                        service.showNotification("", notificationId, notificationBig + imageId + ".jpg", "small_ad", -1);


                                    } else {

                                        urlImage = preferences.getString(service.getString(R.string.get_image_small_ad_), "") + imageId + ".jpg";
                                        // Deletion handler for small ads, with the id once.
                                        fileDownloadHandler = new DeletedTalvaTecCallback(this, service.getApplicationContext(), imageId, notificationStringArray);
                                        NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                                    }

                                }

                            } else {

                                // No image: the same sentence with an empty image argument.
                                notificationBig = "";

                                notificationId = service.getString(R.string.the_small_ad) + " " + notificationStringArray[1] + " " + service.getString(R.string.have_been_deleted_by_localizer);

                                service.showNotification("", notificationId, notificationBig, "small_ad", -1);

                            }

                        }

                    }

                } else if (notificationString.startsWith("information")) {

                    // Layout: field 1 is the title and field 2 the body, shown as "title : body",
                    // and field 3 is an optional image id. Unlike the other kinds there is no dot
                    // test, so every non-blank id is looked up as id.jpg.
                    String[] notificationStringArray = notificationString.split("#-/-#");

                    // Both branches do the same lookups and differ only in the download handler
                    // class. The else branch treats a missing field 3 as no image.
                    if (notificationStringArray.length > 4) {

                        // A blank id passes "app_icon" as the image argument, not the empty string
                        // the other kinds use.
                        if (notificationStringArray[3].trim().equals("")) {

                            // Example: fields "T" and "B" give "T : B". Information entries put
                            // this text in the second slot with an empty first argument.
                            notificationId = notificationStringArray[1] + " : " + notificationStringArray[2];

                            // Category "information" with -1, which sets it apart from the count
                            // notifications that share the category.
                            service.showNotification("", notificationId, "app_icon", "information", -1);

                        } else if (service.getFileStreamPath(notificationStringArray[3] + ".jpg").exists()) {

                            // Private-directory copy of the id's .jpg file.
                            notificationBig = service.getFileStreamPath(notificationStringArray[3] + ".jpg").getPath();

                            notificationId = notificationStringArray[1] + " : " + notificationStringArray[2];

                            service.showNotification("", notificationId, notificationBig, "information", -1);


                        } else {

                            // Download-directory check when no private copy exists.
                            notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                            File toTest = new File(notificationBig, notificationStringArray[3] + ".jpg");

                            if (toTest.exists()) {

                                notificationId = notificationStringArray[1] + " : " + notificationStringArray[2];
                                // The directory string and the file name are joined inline.
                                service.showNotification("", notificationId, notificationBig + notificationStringArray[3] + ".jpg", "information", -1);


                            } else {

                                // Information images use the get_image_information_ base.
                                urlImage = preferences.getString(service.getString(R.string.get_image_information_), "") + notificationStringArray[3] + ".jpg";
                                // This handler gets only the context and the split fields; it
                                // receives no separate id argument.
                                fileDownloadHandler = new InformationCallback(this, service.getApplicationContext(), notificationStringArray);
                                NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                            }

                        }

                    } else {

                        // split drops trailing empty strings. An entry ending in an empty image
                        // field, such as "information#-/-#T#-/-#B#-/-#", yields 3 fields. The
                        // length test keeps index 3 from being read then. With exactly 4 fields
                        // the id is present and checked.
                        if (notificationStringArray.length < 4 || notificationStringArray[3].trim().equals("")) {

                            notificationId = notificationStringArray[1] + " : " + notificationStringArray[2];

                            // Same text and "app_icon" as the blank-id case of the longer form.
                            service.showNotification("", notificationId, "app_icon", "information", -1);

                        } else if (service.getFileStreamPath(notificationStringArray[3] + ".jpg").exists()) {

                            notificationBig = service.getFileStreamPath(notificationStringArray[3] + ".jpg").getPath();

                            notificationId = notificationStringArray[1] + " : " + notificationStringArray[2];

                            service.showNotification("", notificationId, notificationBig, "information", -1);


                        } else {

                            notificationBig = AppConfig.DOWNLOAD_DIR_PATH;

                            File toTest = new File(notificationBig, notificationStringArray[3] + ".jpg");

                            if (toTest.exists()) {

                                notificationId = notificationStringArray[1] + " : " + notificationStringArray[2];
                                // The same inline join as in the longer form.
                                service.showNotification("", notificationId, notificationBig + notificationStringArray[3] + ".jpg", "information", -1);


                            } else {

                                // Same base and URL as the longer form; only the handler class
                                // differs.
                                urlImage = preferences.getString(service.getString(R.string.get_image_information_), "") + notificationStringArray[3] + ".jpg";
                                // Handler for entries with at most 4 fields.
                                fileDownloadHandler = new DuplicateInformationCallback(this, service.getApplicationContext(), notificationStringArray);
                                NetworkRequests.getText(120000, urlImage, fileDownloadHandler);


                            }

                        }

                    }

                }

                } catch (JSONException | IllegalArgumentException e) {
                }
            }

            // The badge is refreshed only when the sum of this response's counts differs from the
            // sum of the stored counts read above. A zero count over a stored 0, or a count entry
            // that never appeared, leaves both its new and its old value at 0, so it drops out of
            // the comparison. Example: stored notifications 2, a response with notifications 2 and
            // no message entry gives 2 against 2, so the badge is left alone. On a first run with
            // nothing stored the old value reads -2, so any non-zero count forces an update.
            if ((notificationNumber + messageNumber) != (oldNotificationNumber + oldMessageNumber)) {

                // The badge total comes from the stored preferences, not from the local counts.
                // Example: stored notifications 3 and messages 1; the response has notifications 0
                // and messages 2. The sums are 2 against 4, both counts are stored, and the badge
                // becomes 0 + 2 = 2. SharedPreferences.Editor.apply() updates the in-memory
                // values at once, so these reads already see the values written in the loop.
                ShortcutBadger.applyCount(service.getApplicationContext(), preferences.getInt("number_of_notification", 0) + preferences.getInt("number_of_message", 0));

            }

        } catch (IllegalArgumentException e) {

        }


    }

}
