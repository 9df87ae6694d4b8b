/*
 * Parses a named cache file into a fresh AudioCacheMap on the IntentService worker thread and
 * registers it with AudioCacheService, unless the load was cancelled partway. Each outcome goes
 * out as a local broadcast that carries the request's extras back, so a receiver can tell which
 * file it concerns. A CANCEL request is acted on in onStartCommand on the main thread, where it
 * flags the running task and stops the service.
 */
package com.lanvelin.helensparingga;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file named FILENAME into a new map and registers it with
 * AudioCacheService under that name.
 */
// CHECKSTYLE:OFF
public class AudioCacheLoader extends IntentService {
    /**
     * Set in onCreate; broadcast relies on it being set before any request is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancel flag of the load in progress, written on the worker thread and read on the main
     * thread; null when idle.
     */
    private Cancellable task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Copying the request's extras lets a receiver match the result to the file it asked for.
     */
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
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel request still reaches the worker queue after onStartCommand has handled it, so
        // it is dropped here without a broadcast.
        if (intent == null || "com.lanvelin.helensparingga.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
        // A missing or empty name is reported as a general error, not as a missing file.
        if (fileName == null || fileName.length() <= 0) {
            broadcast(intent, "com.lanvelin.helensparingga.AudioCacheLoader.broadcast.ERROR");
            return;
        }
        // A new map per request, so a cancelled or failed load never changes the map already
        // registered.
        AudioCacheMap map = new AudioCacheMap();
        Cancellable loadTask = new CancellableTask();
        task = loadTask;
        try {
            // load checks the flag before each line, so a cancel leaves a partial map, which is
            // then discarded rather than registered.
            map.load(this, fileName, loadTask);
            if (loadTask.isCancelled()) {
                broadcast(intent, "com.lanvelin.helensparingga.AudioCacheLoader.broadcast.CANCELLED");
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                broadcast(intent, "com.lanvelin.helensparingga.AudioCacheLoader.broadcast.LOADED");
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass, so a missing file gets its own
            // broadcast.
            broadcast(intent, "com.lanvelin.helensparingga.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(intent, "com.lanvelin.helensparingga.AudioCacheLoader.broadcast.ERROR");
        }
        // Reached on every path, because both catch blocks end normally.
        task = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the request is queued, so it can flag a load that is
        // blocking the worker.
        if (intent != null && "com.lanvelin.helensparingga.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (task != null) {
                task.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
