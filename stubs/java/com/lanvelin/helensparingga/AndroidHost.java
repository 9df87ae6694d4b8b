/*
 * Stand-in for the part of Android that runs the app's services, under Robolectric, which only
 * records what the app starts: AudioCacheService lives once and answers bindService, every other
 * started service is created, handles its intent and is destroyed, in turn, as Android would run
 * them. Background tasks run at once and post their results to the main thread.
 */
package com.lanvelin.helensparingga;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private final Application application = RuntimeEnvironment.getApplication();
    public final AudioCacheService cacheService;

    public AndroidHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), cacheService.onBind(null));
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
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
