/*
 * Records one audio cache entry as downloaded: it loads a cache map from a named file, sets the
 * path, downloaded flag and DOWNLOADED state for a key, and saves the map back. It reports the
 * outcome as a local SAVED, CANCELLED or ERROR broadcast that carries the request's extras.
 * onStartCommand runs on the main thread before each intent is queued for onHandleIntent on the
 * worker thread. On API 26+ it puts the service in the foreground, and a CANCEL action stops
 * whichever load or save is running through the shared task field. onDestroy cancels any task
 * still running and leaves foreground.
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

import java.io.FileNotFoundException;
import java.io.IOException;

// CHECKSTYLE:OFF
public class AudioCacheUpdater extends IntentService {
    /**
     * Used both when creating the channel in onCreate and when building the notification in
     * onStartCommand, so the two must stay equal.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    /**
     * The load or save currently running, or null. The worker thread writes it in onHandleIntent,
     * and the main thread reads it in onStartCommand and onDestroy to cancel.
     */
    private Cancellable task;
    /**
     * Set once startForeground has been called, so each cleanup path calls stopForeground only
     * when needed.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can tell which request was cancelled.
     */
    private void broadcastCancelled(final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.helensparingga.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the request's extras like the other broadcasts, so an error can be matched to its
     * key.
     */
    private void broadcastError(final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.helensparingga.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here because onCreate runs before onStartCommand and onHandleIntent, which
        // use it for broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, the same check that guards the foreground notification
        // in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here makes a running load or save see isCancelled and broadcast CANCELLED.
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
        // The label lets every failure branch jump straight to the foreground cleanup at the end
        // instead of returning early.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanvelin.helensparingga.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.lanvelin.helensparingga.extra.AUDIO_CACHE_FILENAME");
                // All three extras are required; a missing or empty one broadcasts ERROR and
                // nothing is loaded or saved.
                if (cacheFilename == null || cacheFilename.length() <= 0) {
                    broadcastError(intent);
                    break handle;
                }

                String uri = intent.getStringExtra("com.lanvelin.helensparingga.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    broadcastError(intent);
                    break handle;
                }

                String path = intent.getStringExtra("com.lanvelin.helensparingga.extra.PATH");
                if (path == null || path.length() <= 0) {
                    broadcastError(intent);
                    break handle;
                }

                AudioCacheMap cache = new AudioCacheMap();
                Cancellable loadTask = new CancellableTask();
                // Published before load starts so that a CANCEL handled on the main thread can
                // reach it.
                task = loadTask;
                try {
                    cache.load(this, cacheFilename, loadTask);
                    // Checked through the local reference because onDestroy can clear task from
                    // another thread while load runs.
                    if (loadTask.isCancelled()) {
                        broadcastCancelled(intent);
                        task = null;
                        break handle;
                    }
                    task = null;
                } catch (FileNotFoundException e1) {
                    // swallow this exception. probably the map file is not found.
                } catch (IOException e1) {
                    // Read errors other than a missing file abort with ERROR before anything is
                    // changed.
                    e1.printStackTrace();
                    broadcastError(intent);
                    task = null;
                    break handle;
                }

                // Reached after a successful load or when the map file was missing, so in both
                // cases the entry is still recorded and saved.
                cache.setPath(uri, path);
                cache.setDownloaded(uri, true);
                cache.setState(uri, CacheItem.State.DOWNLOADED);

                if (cacheFilename != null && cacheFilename.length() > 0) {
                    Cancellable saveTask = new CancellableTask();
                    task = saveTask;
                    try {
                        cache.save(this, cacheFilename, saveTask);
                        // A save cancelled mid-way reports CANCELLED instead of SAVED.
                        if (saveTask.isCancelled()) {
                            broadcastCancelled(intent);
                            break handle;
                        }
                        task = null;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lanvelin.helensparingga.AudioCacheUpdater.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            broadcastIntent.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Leaving here skips the ERROR broadcast below, which is reached only when
                        // save threw.
                        break handle;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                broadcastError(intent);
            } else if ("com.lanvelin.helensparingga.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

        // Runs for every handled intent, including null, CANCEL or unknown actions, so the
        // notification from onStartCommand is removed once the work is done.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Every non-null start on API 26+ enters the foreground before any work begins,
                // including a CANCEL request.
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

            String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent processes queued intents one at a
            // time, so a queued CANCEL would only run after the current load or save had finished.
            if (action != null && action.equals("com.lanvelin.helensparingga.AudioCacheUpdater.action.CANCEL")) {
                if (task != null) {
                    task.cancel();
                }
                foreground = false;
                stopForeground(true);
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, where CANCEL then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
