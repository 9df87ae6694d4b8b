/*
 * A broadcast receiver whose onReceive ignores every intent, so delivering one to it has no
 * effect.
 */
package com.lanvelin.helensparingga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// CHECKSTYLE:OFF
public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Intentionally does nothing.
    }
}
