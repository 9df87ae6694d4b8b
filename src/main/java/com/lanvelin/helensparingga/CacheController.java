/*
 * Every operation a client can call on the audio cache is keyed by a URL string: starting or
 * queuing a download, marking an item to keep, deleting it, and reading its cache item, status,
 * file path and file name. Status changes are reported per URL through CacheListener.
 */
package com.lanvelin.helensparingga;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
interface CacheController {
    interface CacheListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    void setItemSize(String url, int size);

    void setItemSizeAndStatus(String url, int size, CacheItem.Status status);

    void setItemStatus(String url, CacheItem.Status status);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setKeep(String url, boolean keep);

    boolean enqueueDownload(String url);

    boolean deleteCache(String url);

    CacheItem getCacheItem(String url);

    boolean isDownloading(String url);

    boolean isCached(String url);

    String getCacheFilePath(String url);

    String getCacheFileName(String url);
}
