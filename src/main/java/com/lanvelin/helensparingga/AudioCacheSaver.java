/*
 * Writes the map registered with AudioCacheService under the FILENAME extra, using
 * AudioCacheMap.save on the IntentService worker thread, and answers with a local broadcast that
 * carries the request's extras. On Android O and later every start request first puts the service
 * in the foreground with a low-importance notification, which is taken down again after each
 * request. A CANCEL request is acted on in onStartCommand on the main thread, where it flags the
 * running save and stops the service.
 */
package com.lanvelin.helensparingga;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name.
 */
// CHECKSTYLE:OFF
public class AudioCacheSaver extends IntentService {
    /**
     * The same id registers the channel in onCreate and is used to build the notification in
     * onStartCommand.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancel flag of the save in progress, read on the main thread by onStartCommand and
     * onDestroy.
     */
    private Cancellable task;
    /**
     * Records whether startForeground was called, so stopForeground runs only when needed.
     */
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(final Intent intent, final String action) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with lights, vibration, badge and lock-screen display off, keeps the
            // saving notice quiet.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent or a CANCEL that reached the queue skips the save but still falls through
        // to leaving the foreground.
        if (intent != null && !"com.lanvelin.helensparingga.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // Nothing registered under that name is reported as an error, with no file written.
            if (map == null) {
                broadcast(intent, "com.lanvelin.helensparingga.AudioCacheSaver.broadcast.ERROR");
            } else {
                Cancellable saveTask = new CancellableTask();
                task = saveTask;
                try {
                    map.save(this, fileName, saveTask);
                    if (saveTask.isCancelled()) {
                        broadcast(intent, "com.lanvelin.helensparingga.AudioCacheSaver.broadcast.CANCELLED");
                    } else {
                        broadcast(intent, "com.lanvelin.helensparingga.AudioCacheSaver.broadcast.SAVED");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast(intent, "com.lanvelin.helensparingga.AudioCacheSaver.broadcast.ERROR");
                }
                task = null;
            }
        }

        // Leaving the foreground after each request removes the notification even while more
        // requests are queued; the next onStartCommand raises it again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Done for every request, cancel included, before super queues it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            if ("com.lanvelin.helensparingga.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
                if (task != null) {
                    task.cancel();
                }
                // Cleared first so onHandleIntent and onDestroy do not call stopForeground a
                // second time.
                foreground = false;
                stopForeground(true);
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
