/*
 * Schedules two kinds of repeating wakeups through AlarmManager: a half-hourly start of
 * NotificationService, and three daily starts of AlarmService at 6:00, 12:00 and 18:00, each
 * carrying its hour as an extra. The cancel methods rebuild each PendingIntent with the same
 * component and request code it was scheduled with, which is how AlarmManager matches and removes
 * it. scheduleDailyAlarms clears the three daily alarms before setting them, so calling it twice
 * leaves one set.
 */
package com.weather.with.background.widget.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.weather.with.background.widget.service.AlarmService;
import com.weather.with.background.widget.service.NotificationService;

import java.util.Calendar;

public class AlarmScheduler {

    /**
     * Starts now and repeats every AlarmManager.INTERVAL_HALF_HOUR, which is 30 minutes. The service is
     * also started at once. FLAG_CANCEL_CURRENT replaces any earlier pending intent with request
     * code 0.
     */
    public static void scheduleNotifications(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance()
                .getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        context.startService(new Intent(context, NotificationService.class));


    }

    /**
     * Removes notification 1122 and the half-hourly alarm. The PendingIntent uses the same service
     * and request code 0 as scheduleNotifications, so AlarmManager matches it. A
     * NotificationService that is already running is not stopped here.
     */
    public static void cancelNotifications(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(1122);

        Intent intent = new Intent(context, NotificationService.class);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }

    /**
     * Cancelling first means repeated calls replace the three alarms rather than adding more. The
     * ids 111, 112 and 113 must stay equal to those in cancelAlarms.
     */
    public static void scheduleDailyAlarms(Context context) {
        cancelAlarms(context);
        int alarmId;
        alarmId = 111;
        scheduleAlarm(context, alarmId, 6, 0, 0);
        alarmId = 112;
        scheduleAlarm(context, alarmId, 12, 0, 0);
        alarmId = 113;
        scheduleAlarm(context, alarmId, 18, 0, 0);
    }

    /**
     * alarmId becomes the PendingIntent request code. The three intents differ only in their
     * HOUR_OF_DAY extra, which PendingIntent matching ignores, so distinct codes are what keep the
     * alarms apart.
     */
    public static void scheduleAlarm(Context context, int alarmId, int hourOfDay, int minute, int second) {

        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hourOfDay);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The start is today at the given hour even if that time has passed. For example, a call
        // at 14:00 with hourOfDay 6 gives 06:00 today, which is already past, so AlarmManager
        // delivers it soon and then repeats daily.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        // Inexact repeating, so the system may shift or batch the delivery time.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }

    /**
     * Rebuilds each PendingIntent with the same AlarmService component and request codes that
     * scheduleAlarm uses; the extra is not needed for matching.
     */
    public static void cancelAlarms(Context context) {
        Intent intent = new Intent(context, AlarmService.class);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int alarmId;

        alarmId = 111;
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);

        alarmId = 112;
        pendingIntent = PendingIntent.getService(context, alarmId,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);

        alarmId = 113;
        pendingIntent = PendingIntent.getService(context, alarmId,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);

    }
}
