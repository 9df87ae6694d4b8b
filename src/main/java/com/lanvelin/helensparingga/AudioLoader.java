/*
 * Follows one download request through local broadcasts. load registers this receiver and asks the
 * cache controller to fetch the URI; the receiver then waits for a broadcast about that URI.
 * DOWNLOADED or ALREADY_IN_CACHE ends in onLoaded, and a status change to ERROR or CANCELLED ends
 * in onError. Every ending unregisters the receiver, so the listener is told only once.
 */
package com.lanvelin.helensparingga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets one track into the cache through AudioCacheService and tells the listener where its file
 * is, or why it is not there: -1 the download failed, -2 it was cancelled, -3 it could not start.
 */
final class AudioLoader extends BroadcastReceiver {
    interface Listener {
        void onLoaded(AudioLoadResult response);

        void onError(String uri, int failure);
    }

    private final LocalBroadcastManager broadcastManager;
    private final String uri;
    private final Listener listener;

    AudioLoader(Context context, String uri, Listener listener) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.uri = uri;
        this.listener = listener;
    }

    /**
     * Registering before download is called means no result can arrive before the receiver
     * listens.
     */
    boolean load(CacheController cache, boolean overwrite) {
        IntentFilter filter = new IntentFilter("com.lanvelin.helensparingga.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.lanvelin.helensparingga.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.lanvelin.helensparingga.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(this, filter);
        // When download refuses the request no broadcast will follow, so the receiver is removed
        // here and -3 is reported.
        if (!cache.download(uri, overwrite, false, null)) {
            broadcastManager.unregisterReceiver(this);
            listener.onError(uri, -3);
            return false;
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other status leaves the receiver registered and waiting.
        if ("com.lanvelin.helensparingga.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            if (uri.equals(intent.getStringExtra("com.lanvelin.helensparingga.extra.FILE"))) {
                String status = intent.getStringExtra("com.lanvelin.helensparingga.extra.STATUS");
                if (CacheItem.Status.ERROR.name().equals(status)) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onError(uri, -1);
                } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onError(uri, -2);
                }
            }
        } else if (uri.equals(intent.getStringExtra("com.lanvelin.helensparingga.extra.FROM_URI"))) {
            broadcastManager.unregisterReceiver(this);
            listener.onLoaded(new AudioLoadResult(uri, intent.getStringExtra("com.lanvelin.helensparingga.extra.TO_PATH")));
        }
    }
}
