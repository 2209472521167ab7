/*
 * Schedules and cancels local notifications through AlarmManager. Each alarm fires a PendingIntent
 * that starts PushService with the id, title, message and ticker as extras, and PushService then
 * posts the notification. The id is both the PendingIntent request code and an extra, so one id
 * maps to one pending alarm, and scheduling again under the same id replaces it. Every method
 * first resolves a Context with getContext and does nothing when none is available.
 */
package com.pellalix.android;

import common.log.util.LogUtil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class LocalNotification {

    /**
     * Cancels ids from maxId down to 0 inclusive; a negative maxId cancels nothing.
     */
    public static void CancelAllNotifications(int maxId) {
        for (int i = maxId; i >= 0; i--)
            CancelNotification(i);
    }

    public static void CancelNotification(int id) {
        Context context = getContext();
        if (context == null) return;
        LogUtil.log("LocalNotification", "CancelNotification =>id " + id);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // This intent matches the one built when scheduling in component, action and request code.
        // Extras are not part of PendingIntent matching, so it finds the alarm without them.
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(context.getPackageName() + ".PushService");
        // FLAG_NO_CREATE returns null instead of creating an intent, so an id with nothing
        // scheduled is skipped.
        PendingIntent pi = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            alarmManager.cancel(pi);
            pi.cancel();
            LogUtil.log("LocalNotification", "CancelNotification ok=>id " + id);
        }
    }

    public static void SetNotification(int id, long timestamp, String title, String message, String ticker) {
        LogUtil.log("LocalNotification", "SetNotification =>\tid\t" + id + "\ttitle\t" + title + "\tmes\t" + message + "\tticker\t" + ticker + "\ttime\t" + timestamp);
        Context context = getContext();
        if (context == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(context.getPackageName() + ".PushService");
        intent.putExtra("bundle", context.getPackageName());
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("ticker", ticker);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this id so that the new extras
        // take effect.
        PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From Android M the alarm is exact; earlier versions use set, which the system may
        // deliver late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
    }

    public static void SetRepeatingNotification(int id, long timestamp, long intervalMillis, String title, String message, String ticker) {
        LogUtil.log("LocalNotification", "SetRepeatingNotification =>\tid\t" + id + "\ttitle\t" + title + "\tmes\t" + message + "\tticker\t" + ticker + "\ttime\t" + timestamp + "\tintervalMillis\t" + intervalMillis);
        Context context = getContext();
        if (context == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(context.getPackageName() + ".PushService");
        intent.putExtra("bundle", context.getPackageName());
        intent.putExtra("id", id);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Moves a past start forward by whole intervals: timestamp 1000, interval 1000 and now
        // 3500 give 4000. When the timestamp is in the past, this needs a positive intervalMillis
        // to end.
        while (timestamp < System.currentTimeMillis())
            timestamp += intervalMillis;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timestamp, intervalMillis, pendingIntent);
        LogUtil.log("LocalNotification", "SetRepeatingNotification ok =>\tid\t" + id + "\ttitle\t" + title);
    }

    /**
     * Prefers the base context of the current activity, then ActivityManager.getContext, and
     * returns null when neither exists.
     */
    public static Context getContext() {
        if (ActivityManager.getActivity() != null)
            return ActivityManager.getActivity().getBaseContext();
        else if (ActivityManager.getContext() != null)
            return ActivityManager.getContext();
        return null;
    }
}
