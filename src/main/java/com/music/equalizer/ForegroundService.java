/*
 * A started service that holds no binding. The start action posts an ongoing, low-importance
 * notification and enters the foreground with it. The stop action removes that notification and
 * ends the service. Any other action, or none, changes nothing.
 */
package com.music.equalizer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the effects on while the app is in the background: MainActivity.updateForegroundService
 * sends the start action when the master switch is on and the stop action when it is off.
 */
public class ForegroundService extends Service {
    static final String START = "com.music.foregroundservice.action.startforeground";
    static final String STOP = "com.music.foregroundservice.action.stopforeground";
    static final String CHANNEL = "equalizer";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system can deliver a null intent; this check turns that into
        // "no action".
        String action = intent == null ? null : intent.getAction();
        if (START.equals(action)) {
            Notification.Builder builder;
            // From Android O a notification needs a channel. Creating the same channel again with
            // the same values does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                        CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(this, CHANNEL);
            } else {
                builder = new Notification.Builder(this);
            }
            // Tapping the notification opens MainActivity. Android 12 and later require the
            // mutability flag.
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            // Id 1 is used on every start, so a repeated start replaces the notification instead
            // of adding another.
            startForeground(1, builder.setSmallIcon(R.drawable.round).setContentTitle(getString(R.string.app_name))
                    .setContentIntent(open).setOngoing(true).build());
        } else if (STOP.equals(action)) {
            // Passing true also removes the notification before the service stops itself.
            stopForeground(true);
            stopSelf();
        }
        // Sticky means a killed service is recreated, possibly with the null intent handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
