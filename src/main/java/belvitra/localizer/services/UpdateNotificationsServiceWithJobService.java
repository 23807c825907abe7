/*
 * Runs as a scheduled job that asks the server for a user's notifications and turns the results
 * into system notifications. onStartJob switches the resources to the stored French or English
 * locale, keeps the job parameters, and calls loadNotifications. That method posts the user id and
 * locale to an address kept in app preferences, with a JobNotificationResponseHandler as the
 * receiver. The image callbacks in this package reach back into this service for preferences,
 * strings and file paths, and finish by calling showNotification, which builds the notification,
 * picks its icon and channel, and posts it.
 */
package belvitra.localizer.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import belvitra.localizer.R;
import belvitra.localizer.activities.ConversationsActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches pending notifications for the stored user and posts them. With a stored user,
 * onStartJob returns true because the work finishes in asynchronous callbacks, which call
 * jobFinished; with none there is no work. onStopJob returning true asks the scheduler to run the
 * job again.
 */
public class UpdateNotificationsServiceWithJobService extends JobService {
    public NetworkRequests apiClient;

    /**
     * Counts notifications posted with the automatic id. It is raised before each such post, so
     * ids run 3, 4, 5 and on, and it restarts whenever a new service instance is created.
     */
    private int notificationId = 2;
    private int pendingCountA = 0;
    private int pendingCountB = 0;

    /** The running job's parameters, handed back to jobFinished when the response is handled. */
    JobParameters jobParameters;

    /**
     * Asks for the custom sound on the next notification below Android O. showNotification clears
     * it after every post, so one request covers one notification.
     */
    boolean soundRequested = false;

    private ArrayList<String> pendingShopUrls;
    private ArrayList<String> pendingPlaceUrls, pendingImageUrls;

    /**
     * Builds and posts one notification. A blank title becomes the app name, and imagePath is
     * either a stored picture path or one of the markers "", "video" or "app_icon". A currentId of
     * -1 takes a fresh automatic id, while any other value posts under that id; for example, the
     * place callbacks pass the saved .jpg path, "place" and -1.
     */
    final void showNotification(String title, String content, String imagePath, String type, int currentId) {
        Intent notificationIntent;
        Context context = getApplicationContext();
        // Only id 1 opens the conversations screen; -1 and every other id open the list screen.
        if (currentId == 1)
             notificationIntent = new Intent(context, ConversationsActivity.class);
        else
            notificationIntent = new Intent(context, ViewListActivityNew.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("open_process",3);
        // Because the request code is 0, intents for the same activity share one PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras rather than creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        builder.setContentTitle(title.trim().equals("") ? getString(R.string.app_name) : title)
                .setContentText(content);
        // The three marker values select bundled artwork; anything else is taken as a file path to
        // decode.
        if (imagePath.equals("") || imagePath.equals("video") || imagePath.equals("app_icon")) {
            if (imagePath.equals("video")) {
                builder.setSmallIcon(R.drawable.new_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.video_file));
            } else if (imagePath.equals("")) {
                // type matters only when no picture path is given, and unknown types fall back to
                // the app icon as the large icon.
                if (type.equals("advertisment_spot")) {
                    builder.setSmallIcon(R.drawable.new_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_advertising_spot));
                } else if (type.equals("event")) {
                    builder.setSmallIcon(R.drawable.new_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_events));
                } else if (type.equals("place")) {
                    builder.setSmallIcon(R.drawable.new_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_places));
                } else if (type.equals("opportunity")) {
                    builder.setSmallIcon(R.drawable.new_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_opportunities));
                } else if (type.equals("online_shop")) {
                    builder.setSmallIcon(R.drawable.new_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_online_shops));
                } else if (type.equals("small_ad")) {
                    builder.setSmallIcon(R.drawable.new_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_small_ad));
                } else {
                    builder.setSmallIcon(R.drawable.new_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.new_icon));
                }
            } else if (imagePath.equals("app_icon")) {
                builder.setSmallIcon(R.drawable.new_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.new_icon));
            }
        } else {
            // BitmapFactory.decodeFile yields null when the file cannot be decoded, in which case
            // the notification shows no picture.
            builder.setSmallIcon(R.drawable.new_icon)
                    .setLargeIcon(BitmapFactory.decodeFile(imagePath));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(currentId == -1) {
            // The counter is raised before posting so each automatic notification gets a new id
            // and does not replace an earlier one.
            notificationId++;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "CHANNEL_1";
                // Registering the channel again with the same id does not change an existing
                // channel's importance, sound or vibration, because Android keeps the settings
                // from its first creation.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "CHANNEL_NAME_1", NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(getColor(R.color.colorPrimary));
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 500});
                // On O and later the sound belongs to the channel and applies regardless of
                // soundRequested; the flag matters only in the pre-O branch.
                notificationChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.disappointed), null);

                builder.setChannelId(CHANNEL_ID);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                builder.setVibrate(new long[]{100, 500});
                if (soundRequested) {
                    builder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.disappointed));
                }
            }
            notificationManager.notify(notificationId, builder.build());
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "CHANNEL_1";
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "CHANNEL_NAME_1", NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(getColor(R.color.colorPrimary));
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 500});
                notificationChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.disappointed), null);

                builder.setChannelId(CHANNEL_ID);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                builder.setVibrate(new long[]{100, 500});
                if (soundRequested) {
                    builder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.disappointed));
                }
            }
            // Posting under a caller-given id replaces any shown notification with that id, and
            // the automatic counter is left untouched.
            notificationManager.notify(currentId, builder.build());
        }

        // The flag is cleared on both paths so a sound request never carries over to a later
        // notification.
        soundRequested = false;
    }

    /**
     * Resets the pending lists and reads the locale and user id from private preferences. For a
     * stored user, it posts user_id and locale to the address saved under the
     * access_number_notification_ key. JobNotificationResponseHandler receives this service and
     * the app preferences to handle the answer.
     */
    public void loadNotifications() {
        pendingShopUrls = new ArrayList<String>();
        pendingPlaceUrls = new ArrayList<String>();
        pendingImageUrls = new ArrayList<String>();
        SharedPreferences appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        SharedPreferences userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        apiClient = new NetworkRequests();
        String userLocale = appPreferences.getString("locale", "");
        // A value of 0 is the default when no user is stored, and it means no request is sent.
        int userId = userPreferences.getInt("user_id", 0);

        if (userId != 0) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("user_id", userId);
            requestParams.put("locale", userLocale);

            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_number_notification_), ""), requestParams, new JobNotificationResponseHandler(this, appPreferences));
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Resources are switched before any work so strings fetched later by the callbacks come
        // out in the chosen language. Values other than fr and en leave the current configuration
        // as it is.
        String localeSetting = getSharedPreferences("app_informations", MODE_PRIVATE).getString("locale", "");
        Configuration configuration = new Configuration();
        switch (localeSetting) {
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        // The parameters are stored before the request starts, since the answer is handled after
        // this method has returned.
        jobParameters = params;
        // The same check is made here so the return value matches whether loadNotifications
        // actually sends a request.
        int userId = getSharedPreferences("user_informations", MODE_PRIVATE).getInt("user_id", 0);
        if (userId != 0) {
            loadNotifications();
        }
        return userId != 0;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

}
