/*
 * Runs as a sticky Android service that, for a logged-in user, posts the user id and saved locale
 * to a notification endpoint read from preferences, handing the reply to
 * NotificationResponseHandler. The image callbacks in this package reach showNotification through
 * that handler's service field. showNotification builds each notification: the activity to open,
 * the title, and a large icon taken from a bundled resource or a downloaded file. onStartCommand
 * applies the saved language first, so strings read later come out in that language.
 */
package belvitra.localizer.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import belvitra.localizer.R;
import belvitra.localizer.activities.ConversationsActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import app.util.NetworkRequests;

import crash.CrashHandler;

public class UpdateNotificationsServiceWithAlarmManager extends Service {

    /**
     * Counter for notifications posted with id -1. It starts at 2 and is increased before use, so
     * the first such notification gets id 3, then 4, and so on. The showNotification parameter of
     * the same name shadows it.
     */
    private int notificationId = 2;
    public NetworkRequests httpClient;
    private ArrayList<String> titleQueue, messageQueue, imageQueue;
    private int pendingRequests = 0;
    private int failureCount = 0;
    /**
     * When true, the next notification on versions before Android O plays the bundled sound.
     * showNotification resets it after every call, so it covers a single notification.
     */
    boolean playSound = false;

    /**
     * notificationId 1 opens ConversationsActivity and any other value opens ViewListActivityNew;
     * -1 also means "use the next counter id". imagePath is a file path or one of the markers "",
     * "video" or "app_icon". title and imagePath must be non-null, and type too when imagePath is
     * empty.
     */
    final  void showNotification(String title, String message,  String imagePath, String type, int notificationId){
        Context context = getApplicationContext();
        Intent intent;
        if(notificationId==1){
            intent = new Intent(context, ConversationsActivity.class);
        }
        else {
            intent = new Intent(context, ViewListActivityNew.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("open_process", 3);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent
        // per target activity, each new one overwriting its extras; the extras are the same every
        // time here.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT  );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // A blank or whitespace-only title is replaced by the app name, which is why callers pass
        // "" for untitled notifications.
        if(title.trim().equals("")){
            builder.setContentTitle(getString(R.string.app_name));
        }
        else {
            builder.setContentTitle(title);
        }
        builder.setContentText(message);
        // The three markers pick a bundled large icon, and anything else is taken as a file path.
        // For example, "" with type "place" shows ic_places, while a path from getFileStreamPath
        // is decoded with decodeFile.
        if(imagePath.equals("") || imagePath.equals("video") || imagePath.equals("app_icon")){
            Bitmap bitmap;
            if(imagePath.equals("video")){
                builder.setSmallIcon(R.drawable.new_icon);
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.video_file);
                builder.setLargeIcon(bitmap);
            }
            else if(imagePath.equals("")){
                if (type.equals("advertisment_spot")){
                    builder.setSmallIcon(R.drawable.new_icon);
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_advertising_spot);
                    builder.setLargeIcon(bitmap);
                }
                else if (type.equals("event")){
                    builder.setSmallIcon(R.drawable.new_icon);
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_events);
                    builder.setLargeIcon(bitmap);
                }
                else if (type.equals("place")){
                    builder.setSmallIcon(R.drawable.new_icon);
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_places);
                    builder.setLargeIcon(bitmap);
                }
                else if (type.equals("opportunity")){
                    builder.setSmallIcon(R.drawable.new_icon);
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_opportunities);
                    builder.setLargeIcon(bitmap);
                }
                else if (type.equals("online_shop")){
                    builder.setSmallIcon(R.drawable.new_icon);
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_online_shops);
                    builder.setLargeIcon(bitmap);
                }
                else if (type.equals("small_ad")){
                    builder.setSmallIcon(R.drawable.new_icon);
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_small_ad);
                    builder.setLargeIcon(bitmap);
                }
                else {
                    // "information" and any other type use the app icon
                    builder.setSmallIcon(R.drawable.new_icon);
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_icon);
                    builder.setLargeIcon(bitmap);
                }
            }
            else if (imagePath.equals("app_icon")){
                builder.setSmallIcon(R.drawable.new_icon);
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_icon);
                builder.setLargeIcon(bitmap);
            }

        }
        else {
            Bitmap bitmap;
            builder.setSmallIcon(R.drawable.new_icon);
            bitmap = BitmapFactory.decodeFile(imagePath);
            builder.setLargeIcon(bitmap);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Both branches set sound and vibration the same way and differ only in the id posted. An
        // id equal to one already showing replaces that notification.
        if(notificationId!=-1) {
            // On Android O and later, sound, lights and vibration belong to the channel, and the
            // builder only names CHANNEL_1. playSound is not consulted here. Recreating an
            // existing channel does not change its sound or vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel("CHANNEL_1", "CHANNEL_NAME_1", importance);
                channel.enableLights(true);
                channel.setLightColor(R.color.colorPrimary);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 500});
                channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131886095"), null);
                builder.setChannelId("CHANNEL_1");
                notificationManager.createNotificationChannel(channel);
            } else {
                // Before O the builder carries the vibration itself, and sound is added only when
                // playSound was set.
                builder.setVibrate(new long[]{100, 500});
                if(playSound){
                    builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131886095"));
                }
            }
            notificationManager.notify(notificationId, builder.build());
        }
        else {
            // -1: take the next id from the service's own counter
            this.notificationId++;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel("CHANNEL_1", "CHANNEL_NAME_1", importance);
                channel.enableLights(true);
                channel.setLightColor(R.color.colorPrimary);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 500});
                channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131886095"), null);
                builder.setChannelId("CHANNEL_1");
                notificationManager.createNotificationChannel(channel);
            } else {
                builder.setVibrate(new long[]{100, 500});
                if(playSound){
                    builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131886095"));
                }
            }
            notificationManager.notify(this.notificationId, builder.build());
        }
        playSound = false;
    }

    /**
     * Starts each round with empty queues. Only a saved non-zero user id leads to a request;
     * otherwise nothing else happens. The reply goes to NotificationResponseHandler along with
     * this service and the app_informations preferences.
     */
    public void requestNotifications(){
        titleQueue = new ArrayList<>();
        messageQueue = new ArrayList<>();
        imageQueue = new ArrayList<>();
        SharedPreferences prefs = getSharedPreferences("app_informations", MODE_PRIVATE);
        SharedPreferences userPrefs = getSharedPreferences("user_informations", MODE_PRIVATE);

        httpClient = new NetworkRequests();

        String lang = prefs.getString("locale", "");
        int user_id = userPrefs.getInt("user_id", 0);
        if(user_id!=0) {

            RequestParams params = new RequestParams();
            params.put("user_id", user_id);
            params.put("locale", lang);
            // The endpoint URL is read from app_informations under a key taken from a string
            // resource.
            NetworkRequests.postData(120000, prefs.getString(getString(R.string.access_number_notification_), ""), params, new NotificationResponseHandler(this, prefs));
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Installs CrashHandler as the default handler for uncaught exceptions on threads without
        // their own handler, again on every start command.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        String language = getSharedPreferences("app_informations", MODE_PRIVATE).getString("locale", "");
        Configuration config = new Configuration();
        // Only "fr" and "en" change the resources' locale; any other or empty value leaves the
        // configuration as it is. This runs before requestNotifications so that strings read later
        // use that language.
        switch (language) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }
        //first, check if a user is logged in ( only logged in users should receive notifications )
        SharedPreferences prefs = getSharedPreferences("user_informations", MODE_PRIVATE);
        if(prefs.getInt("user_id", 0)!=0){
            requestNotifications();
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again; the intent argument is not read here.
        return START_STICKY;
    }

}
