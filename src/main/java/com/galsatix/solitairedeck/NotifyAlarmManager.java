/*
 * Schedules local reminder notifications with AlarmManager and posts them when the alarm broadcast
 * comes back to this receiver. setNotifyAlarm sets a one-shot alarm a number of seconds ahead.
 * setNotifyAlarmSequence walks a comma-separated list of cumulative day offsets, and onReceive
 * arms the next step each time an alarm fires. Each alarm and notification is keyed by its integer
 * id, so a new alarm with the same id replaces the old one and cancelNotifyAlarm removes it. Times
 * outside 10:00–22:59 local are pushed 12 hours later by getDayTime.
 */
package com.galsatix.solitairedeck;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.onecmobile.solitaireenchanteddeck.google.R;

import java.util.Calendar;

public class NotifyAlarmManager extends BroadcastReceiver{

    static final String channel_id = "default";
    static final String channel_title = "Default Channel";

    /**
     * The two public keys are also put into the intent that opens MyActivity from the
     * notification.
     */
    public static final String NAME_ID = "id";
    public static final String NAME_NOTIFICATION_FLAG = "isNotification";
    private static final String NAME_TEXT = "text";
    private static final String NAME_ICON = "icon";
    private static final String NAME_INDEX = "index";
    private static final String NAME_SEQUENCE = "sequence";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i(TAG, "notification receive");
            // The notification is posted only while MyActivity.mainActivity is null; the sequence
            // is re-armed either way.
            if (MyActivity.mainActivity == null) {
                notify(context, intent);
            }
            if(intent.getStringExtra(NAME_SEQUENCE) != null)
            {
                // Schedules the next step: index + 1 advances through the sequence, and the icon
                // falls back to R.drawable.notify when the extra is absent.
                setNotifyAlarmSequence(context, intent.getStringExtra(NAME_SEQUENCE), intent.getIntExtra(NAME_ICON, R.drawable.notify), intent.getIntExtra(NAME_INDEX, 0) + 1,
                        intent.getIntExtra(NAME_ID, 0), intent.getStringExtra(NAME_TEXT));
            }
        } catch (Exception err) {
        }
    }

    static void setNotifyAlarm(Context context, int seconds, int icon, int index, int id, String message)
    {
        Log.i(TAG, "setNotifyAlarm:" + seconds + "," + index + "," + id + "," + message);
        Intent intent = new Intent(context, NotifyAlarmManager.class);
        intent.putExtra(NAME_TEXT, message);
        intent.putExtra(NAME_ICON, icon);
        intent.putExtra(NAME_INDEX, index);
        intent.putExtra(NAME_ID, id);
        // A one-shot alarm stores an empty sequence, which splits to one element, so the
        // receiver's follow-up call stops at the length check for any index of 0 or more.
        intent.putExtra(NAME_SEQUENCE, "");
        intent.setAction("com.galsatix.randomaction");
        // Request code id with FLAG_UPDATE_CURRENT gives one pending broadcast per id, and the
        // cancel below drops any alarm already set with it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // The long literal makes the product long, so seconds × 1000 does not overflow int.
        long msec = System.currentTimeMillis() + seconds*1000l;
        msec = getDayTime(msec);
        // An RTC alarm does not wake the device; the broadcast arrives when the device next wakes,
        // unlike the wake-up alarm used for sequences.
        alarmManager.set(AlarmManager.RTC, msec, pendingIntent);
        Log.i(TAG, "Set alarm:" + message + "," + index + "," + msec);
    }

    static void setNotifyAlarmSequence(Context context, String sequences, int icon, int index, int id, String message)
    {
        // Entries are cumulative day counts separated by commas, with any spaces around the
        // commas.
        String[] days = sequences.split("\\s*,\\s*");
        for(int i = 0; i < days.length; i++)
        {
            Log.i(TAG, "sequence:" + days[i]);
        }
        // Stops when index points past the last entry.
        if(days.length < index + 1) {
            return;
        }
        Intent intent = new Intent(context, NotifyAlarmManager.class);
        intent.putExtra(NAME_TEXT, message);
        intent.putExtra(NAME_ICON, icon);
        intent.putExtra(NAME_INDEX, index);
        intent.putExtra(NAME_ID, id);
        intent.putExtra(NAME_SEQUENCE, sequences);
        intent.setAction("com.galsatix.randomaction");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Example: for "1, 3, 7", index 0 waits 1 day, index 1 waits 3 - 1 = 2 days and index 2
        // waits 7 - 3 = 4 days; index 3 stops at the length check.
        int prev_day = (index>0) ? Integer.parseInt(days[index-1]) : 0;
        int day = Integer.parseInt(days[index]) - prev_day;
        // A non-increasing entry ends the chain, because no alarm is set that would arm the next
        // step.
        if(day <= 0) return;
        long msec = System.currentTimeMillis() + day*24*60*60*1000l;
        msec = getDayTime(msec);
        alarmManager.set(AlarmManager.RTC_WAKEUP, msec, pendingIntent);
    }

    /**
     * Keeps a time whose local hour is 10 through 22 and otherwise adds 12 hours. Example: 23:30
     * becomes 11:30 the next day and 03:00 becomes 15:00, while 22:59 is kept.
     */
    static long getDayTime(long msec)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(msec);
        //если от 10 до 22 то оставляем как есть
        if((calendar.get(Calendar.HOUR_OF_DAY) >= 10) && (calendar.get(Calendar.HOUR_OF_DAY) <= 22)) return msec;
        //иначе добавить еще 12 часов
        msec += 12*60*60*1000l;
        return msec;
    }

    static void cancelNotifyAlarm(Context context, int id)
    {
        Intent intent = new Intent(context, NotifyAlarmManager.class);
        intent.setAction("com.galsatix.randomaction");
        // Extras do not count when pending intents are compared, so this matches the intent built
        // by setNotifyAlarm and setNotifyAlarmSequence and cancels the alarm with this id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    static void notify(Context context, Intent intent)
    {
        //show notification
        Log.i(TAG, "SED: notify");
        String title = context.getString(R.string.app_name);
        String message = intent.getStringExtra(NAME_TEXT);
        // The channel must exist before posting on Android 8.0 and later.
        setChannel(context);
        Intent notificationIntent = new Intent(context, MyActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(NAME_NOTIFICATION_FLAG, true);
        notificationIntent.putExtra(NAME_ID, intent.getIntExtra(NAME_ID, 0));
        // FLAG_CANCEL_CURRENT replaces any earlier tap intent for the same id, so the tap carries
        // this notification's extras.
        PendingIntent activity = PendingIntent.getActivity(context, intent.getIntExtra(NAME_ID, 0), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(intent.getIntExtra(NAME_ICON, R.drawable.notify))
                .setAutoCancel(true)
                .setTicker(message)
                .setContentText(message)
                .setContentIntent(activity)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the alarm's id replaces a still-visible notification with the same id.
        notificationManager.notify(intent.getIntExtra(NAME_ID, 0), notification);
    }

    static void cancelAllNotifications(Context context)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    static void setChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channel_id);
            // Created only once; later calls leave the existing channel and any settings the user
            // changed as they are.
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                notificationChannel = new NotificationChannel(channel_id, channel_title, importance);
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    static String TAG = "MVNotifyAlarm";
}
