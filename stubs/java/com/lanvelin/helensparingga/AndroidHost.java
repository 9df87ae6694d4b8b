/*
 * Stand-in for the part of Android that runs the app's services, under Robolectric, which only
 * records what the app starts: AudioCacheService lives once and answers bindService, every other
 * started service is created, handles its intent and is destroyed, in turn, as Android would run
 * them. Background tasks run at once and post their results to the main thread. Each host is a new
 * process for the app.
 */
package com.lanvelin.helensparingga;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private final Application application = RuntimeEnvironment.getApplication();
    public final AudioCacheService cacheService;

    public AndroidHost() {
        newProcess();
        // AsyncTask work runs at once on the calling thread here, whereas Android runs
        // doInBackground on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Drops what an earlier run left in the process that Robolectric keeps between tests: the
     * support library's LocalBroadcastManager, with the receivers of its activities and services.
     */
    public static void newProcess() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the started services and the main thread's work until nothing is left. */
    @SuppressWarnings("unchecked")
    public void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(application).getNextStartedService();
            if (intent != null) {
                start(intent);
            }
        } while (intent != null);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // Always passes startId 1, whereas Android gives each start of a service a new,
                // increasing startId.
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
