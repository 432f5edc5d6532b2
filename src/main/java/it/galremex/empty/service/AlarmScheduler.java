/*
 * Works out when the next automatic trash cleanup should run and arms a single exact wake-up alarm
 * that broadcasts to TrashBroadcast with the clean method as the "METHOD" extra. Every path builds
 * its PendingIntent with request code 561165 and the same target, so a new alarm replaces the
 * pending one. A daily schedule also resets the MyApp day counter. Both the daily and the retry
 * path clear the MyApp `enabled` flag, which TrashService checks before it starts a run.
 */
package it.galremex.empty.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import it.galremex.empty.AppUtils;
import it.galremex.empty.MyApp;
import it.galremex.empty.TrashBroadcast;

import java.util.Calendar;
import java.util.Date;

public class AlarmScheduler {
    /**
     * Uses method 0, the scheduled run.
     */
    public static void scheduleDailyCleanup(Context context) {
        scheduleDailyCleanup(context, 0);
    }

    public static void scheduleDailyCleanup(Context context, int cleanMethod) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        MyApp app = (MyApp) context.getApplicationContext();

        // Zeroing deletedToday here starts a new daily total, so the 10,000 cap in TrashCleaner
        // counts from the last daily schedule.
        app.deletedToday = 0;
        setAlarm(context, nextRunTime(preferences), cleanMethod);
        app.enabled = false;
    }

    /**
     * The preference must be hour and minutes joined by ':', as in the default "3:00". If that
     * time has already come today, the run goes to tomorrow. At 14:30 with "3:00", the hour is
     * past 3, so the result is tomorrow at 03:00:00.000. At 02:59 the result is today at 03:00. At
     * exactly 03:00 the minute test matches, so the result is tomorrow.
     */
    public static long nextRunTime(SharedPreferences preferences) {
        String automaticTime = preferences.getString("automaticTime", "3:00");
        String[] timeSplitted = (automaticTime == null) ? new String[]{"3", "00"} : automaticTime.split(":");
        int hour = Integer.valueOf(timeSplitted[0]);
        int minutes = Integer.valueOf(timeSplitted[1]);

        Calendar calendar = Calendar.getInstance();

        if (calendar.get(Calendar.HOUR_OF_DAY) > hour) {
            calendar.add(Calendar.DATE, 1);
        } else if (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) >= minutes) {
            calendar.add(Calendar.DATE, 1);
        }

        // The day is moved before the time fields are set. Seconds and milliseconds are cleared so
        // the alarm fires on the minute.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }



    public static void scheduleRetry(Context context, int cleanMethod) {
        ((MyApp) context.getApplicationContext()).enabled = false;

        // A 2 s delay from now, used to continue the same run chain.
        setAlarm(context, new Date().getTime() + 2000, cleanMethod);
    }

    private static void setAlarm(Context context, long millis, int cleanMethod) {
        Log.d("TRASHED-TEST", "set service at: " + AppUtils.formatDate(millis));

        Intent intent = new Intent(context, TrashBroadcast.class);

        Bundle bundle = new Bundle();
        bundle.putInt("METHOD", cleanMethod);
        intent.putExtras(bundle);

        // With FLAG_UPDATE_CURRENT the matching PendingIntent is reused and its extras are
        // replaced, so the method given here wins.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 561165, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // Any earlier alarm for this PendingIntent is cancelled, so only one is ever pending.
            alarmManager.cancel(pendingIntent);

            // On API 23 and up, setExactAndAllowWhileIdle still fires in Doze. On API 19 to 22,
            // setExact is needed because set became inexact from API 19.
            if (Build.VERSION.SDK_INT >= 23)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
            else if (Build.VERSION.SDK_INT >= 19)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        }
    }

    /**
     * Turning the service on schedules the next daily run.
     */
    public static void manageService(Context context, boolean isOn) {
        Log.d("TRASHED-TEST", "manageService - enabled: " + isOn);

        if (isOn) {
            scheduleDailyCleanup(context);
        } else {
            // Intent matching ignores extras, so this extra-less intent finds the alarm set by
            // setAlarm and cancels it.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, 561165, new Intent(context, TrashBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null)
                alarmManager.cancel(pendingIntent);
        }
    }
}
