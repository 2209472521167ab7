/*
 * Service started by the alarms from LocalNotification; it turns the intent extras into a system
 * notification. onStartCommand goes on only when the bundle extra holds a package name.
 * pushNotification then builds a notification that opens that package's launch activity when
 * tapped, and the service stops itself for that start.
 */
package com.pellalix.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

public final class PushService extends Service {
    /**
     * Set in onCreate to the most recently created instance; onDestroy does not clear it.
     */
    public static PushService instance;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String bundle = intent.getStringExtra("bundle");
        if (bundle != null && bundle.length() > 0)
            pushNotification(intent);
        // stopSelf(startId) stops the service only if no newer start request has arrived in the
        // meantime.
        stopSelf(startId);
        return START_REDELIVER_INTENT;
    }

    public void pushNotification(Intent intent) {
        Context context = getApplicationContext();
        try {
            String bundle = intent.getStringExtra("bundle");
            if (bundle != null && bundle.length() > 0) {
                int id = intent.getIntExtra("id", 0);
                String title = intent.getStringExtra("title");
                String message = intent.getStringExtra("message");
                String ticker = intent.getStringExtra("ticker");

                Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(bundle);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(mainIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
                // content PendingIntent, updated to the latest launch intent.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setContentIntent(contentIntent).setAutoCancel(true).setContentTitle(title).setContentText(message);
                if (ticker != null && ticker.length() > 0)
                    mBuilder.setTicker(ticker);
                Resources res = context.getResources();
                // The icon is looked up by the resource name icon in drawable of this app's
                // package.
                mBuilder.setSmallIcon(res.getIdentifier("icon", "drawable", context.getPackageName()));
                Bitmap largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier("icon", "drawable", context.getPackageName()));
                mBuilder.setLargeIcon(largeIcon);
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // The pattern waits 1000 ms, then vibrates for 1000 ms.
                long[] vibratePattern = {1000, 1000};
                mBuilder.setVibrate(vibratePattern);
                int ledARGB = 0xff00ff00;
                int ledOnMS = 3000; //Number of millisecond to keep the LED on
                int ledOffMS = 3000; //Number of millisecond to keep the LED off
                mBuilder.setLights(ledARGB, ledOnMS, ledOffMS);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
                // Uses the alarm id as the notification id, so a new notification under the same
                // id replaces the one shown.
                notificationManager.notify(id, mBuilder.build());
            }
        } catch (Exception e) {
            // Any exception while building or posting is only logged, and no notification appears.
            Log.e("error", "pushNotification", e);
        }
    }
}
