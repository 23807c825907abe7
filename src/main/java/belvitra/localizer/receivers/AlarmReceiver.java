/*
 * Starts the notification update service each time this broadcast arrives; nothing from the
 * received intent is passed to the service.
 */
package belvitra.localizer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import belvitra.localizer.services.UpdateNotificationsServiceWithAlarmManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //start UpdateNotificationsServiceWithAlarmManager
        context.startService(new Intent(context, UpdateNotificationsServiceWithAlarmManager.class));

    }
}
