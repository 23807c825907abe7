// An alternate response handler of UpdateNotificationsServiceWithJobService (it was nested there),
// moved out of it; the service now uses JobNotificationResponseHandler.
package belvitra.localizer.services;

import android.content.Context;
import android.content.SharedPreferences;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a JSON object whose "notifications" array holds strings "type~payload", with the payload
 * fields split by "#", and turns each into a notification through the service; some types show it
 * only after their image has been downloaded.
 */
class NotificationsArrayResponseHandler extends JsonHttpResponseHandler {
        /**
         * The service that shows the notifications and supplies resource strings, private files
         * and the "notification_id" preferences.
         */
        final UpdateNotificationsServiceWithJobService service;
        /**
         * Preferences read for the image base URLs, keyed by resource strings.
         */
        final SharedPreferences appPreferences;

        NotificationsArrayResponseHandler(UpdateNotificationsServiceWithJobService service, SharedPreferences appPreferences) {
            this.service = service;
            this.appPreferences = appPreferences;
        }

        @Override
        public void onSuccess(int status, Header[] headers, JSONObject jsonObject) {
            // These two type numbers carry all four notification arguments in their payload; every
            // other number is handled by onProcessNotification.
            final int minputId = 1, sentId = 2;
            String[] notification, notInfo;
            // A JSONException, such as a missing "notifications" array, ends the loop silently, so
            // later entries are not shown.
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("notifications");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // For example "2~a#b#c#d" gives type 2, which is shown with a, b, c, d in that
                    // order and 2 as the last argument.
                    notification = jsonArray.getString(i).split("~");
                    if (Integer.parseInt(notification[0]) == minputId || Integer.parseInt(notification[0]) == sentId) {
                        notInfo = notification[1].split("#");
                        service.showNotification(notInfo[0], notInfo[1], notInfo[2], notInfo[3], Integer.parseInt(notification[0]));
                    }
                    else {
                        onProcessNotification(notification);
                    }
                }
            } catch (JSONException ignored) {}
        }

        /**
         * Most types first store the raw payload in the "notification_id" preferences under a key
         * of their own, then choose the title, text and image arguments by the field count; a type
         * with no case does nothing.
         */
        private void onProcessNotification(String[] notification) {
            String[] parts = notification[1].split("#");
            String imageName, fileName;
            SharedPreferences.Editor editor = service.getSharedPreferences("notification_id", Context.MODE_PRIVATE).edit();
            switch(Integer.parseInt(notification[0])) {
                case 3:
                case 4:
                case 8:
                case 9:
                case 15:
                case 16:
                    imageName = String.format(Locale.US,"user_%05d", Integer.parseInt(parts[0]));
                    // A final copy is needed because imageName is assigned in several cases, so
                    // the anonymous callback cannot capture it.
                    final String userImageName = imageName;
                    NetworkRequests.getText(120000, appPreferences.getString(service.getString(R.string.get_image_url_), "").replace("www.", "") + imageName + ".jpg", new FileAsyncHttpResponseHandler(service.getApplicationContext()) {
                        // A failed download shows nothing for these types.
                        @Override
                        public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                        }

                        @Override
                        public void onSuccess(int i, Header[] headers, File file) {
                            ImageUtils.saveBitmapFile(service.getApplicationContext(), file, userImageName + ".jpg");
                            // The title is field 1 and the text is field 3; field 2 is not used.
                            service.showNotification(parts[1], parts[3], service.getFileStreamPath(userImageName + ".jpg").getPath(), "information", -1);
                        }
                    });
                    break;
                case 5:
                    // Storing before the length checks keeps the payload even when no branch below
                    // matches.
                    editor.putString("opportunity_notification_info", notification[1]);
                    editor.apply();
                    // Four fields give title 1, text 2 and no image; five fields give title 2,
                    // text 3 and field 1 as the image argument; other counts show nothing.
                    if (parts.length == 4) {
                        service.showNotification(parts[1], parts[2], "", "opportunity", -1);
                    } else if (parts.length == 5) {
                        service.showNotification(parts[2], parts[3], parts[1], "opportunity", -1);
                    }
                    break;
                case 6:
                    imageName = String.format(Locale.US,"place_%05d", Integer.parseInt(parts[0]));
                    // Both names hold the same text; PlaceCallback gets them with the fields and
                    // handles the download result.
                    fileName = String.format(Locale.US,"place_%05d", Integer.parseInt(parts[0]));
                    NetworkRequests.getText(120000, appPreferences.getString(service.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg", new PlaceCallback(this, service.getApplicationContext(), imageName, fileName, parts));
                    break;
                case 7:
                case 10:
                    editor.putString("online_shop_notification_info", notification[1]);
                    editor.apply();
                    // Five fields are shown at once, with field 1 as the image argument; six
                    // fields first fetch "shop_icon_%05d", built from field 0, through
                    // OnlineShopCallback.
                    if (parts.length == 5) {
                        service.showNotification(parts[2], parts[3], parts[1], "online_shop", -1);
                    } else if (parts.length == 6) {
                        imageName = String.format(Locale.US, "shop_icon_%05d", Integer.parseInt(parts[0]));
                        fileName = String.format(Locale.US, "shop_icon_%05d", Integer.parseInt(parts[0]));
                        NetworkRequests.getText(120000, appPreferences.getString(service.getString(R.string.get_image_online_shop_), "").replace("www.", "") + imageName + ".jpg", new OnlineShopCallback(this, service.getApplicationContext(), imageName, fileName, parts));
                    }
                    break;
                case 11:
                    editor.putString("commercial_update_notification", notification[1]);
                    editor.apply();

                    // Expects at least four fields; with fewer, the index error is not caught by
                    // onSuccess.
                    service.showNotification(parts[2], parts[3], parts[1], "small_ad", -1);
                    break;
                case 12:
                    editor.putString("event_notification_info", notification[1]);
                    editor.apply();

                    // Seven fields move the title and text one place right, to fields 3 and 4;
                    // field 1 stays the image argument.
                    if (parts.length == 6) {
                        service.showNotification(parts[2], parts[3], parts[1], "event", -1 );
                    } else if (parts.length == 7) {
                        service.showNotification(parts[3], parts[4], parts[1], "event", -1 );
                    }
                    break;
                case 13:
                    editor.putString("advertisment_notification_info", notification[1]);
                    editor.apply();

                    if (parts.length == 4) {
                        service.showNotification(parts[1], parts[2], "","advertisment_spot", -1 );
                    } else if (parts.length == 5) {
                        // The image name is field 1 as given, with no padding, fetched from the
                        // user-image base URL.
                        NetworkRequests.getText(120000, appPreferences.getString(service.getString(R.string.get_image_url_), "").replace("www.", "") +  parts[1] + ".jpg", new ShopPhotoCallback(this, service.getApplicationContext(), parts[1], parts));
                    }
                    break;
                case 14:
                    editor.putString("place_expiring_notification", notification[1]);
                    editor.apply();

                    // Fetches "place_%05d" from the place-image base URL as type 6 does; case 17
                    // differs only in its preference key and callback class.
                    imageName = String.format(Locale.US,"place_%05d", Integer.parseInt(parts[0]));
                    NetworkRequests.getText(120000, appPreferences.getString(service.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg", new PlaceExpiryCallback(this, service.getApplicationContext(), imageName, parts));
                    break;
                case 17:
                    editor.putString("place_expiring_soon_notification", notification[1]);
                    editor.apply();

                    imageName = String.format(Locale.US,"place_%05d", Integer.parseInt(parts[0]));
                    NetworkRequests.getText(120000, appPreferences.getString(service.getString(R.string.get_image_location_), "").replace("www.", "") + imageName + ".jpg", new PlaceExpiringImage(this, service.getApplicationContext(), imageName, parts));
                    break;
            }
        }

    }
