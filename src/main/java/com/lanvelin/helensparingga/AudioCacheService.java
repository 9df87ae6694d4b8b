/*
 * Keeps a map of cached audio items for one named cache file, starts downloads of URLs into that
 * map's directory, and follows their progress through local broadcasts from separate downloader,
 * saver, loader and updater services. Callers reach it through the CacheController methods on a
 * bound binder or through action intents in onStartCommand, and either path changes cacheMap. The
 * map's status listener stamps lastChangeTime and rebroadcasts each status change. Each download
 * raises activeDownloadCount and joins pendingDownloads, which keep the foreground notification up
 * until a downloader or updater broadcast reports the end; at zero, unsaved changes go to the
 * saver. startSaver publishes maps in the static caches table by file name, and LOADED broadcasts
 * are resolved by looking names up in the same table.
 */
package com.lanvelin.helensparingga;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients and action intents reach the same operations. The CacheController methods test
 * cacheMap for null, which is its state after onDestroy. In that state the getters return false,
 * an empty string or CacheItem.empty(), and the setters do nothing.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Obtained in onCreate. It creates the channel and reposts download progress under the same id
     * that startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused. Text and progress set for one post
     * carry over to the next until they are overwritten; download clears only the text.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file that cacheMap belongs to. It is empty until setCurrentFile runs. Each
     * download intent carries it so that FileDownloaderReceiver can tell downloads for this map
     * from downloads for another file.
     */
    String currentFileName = "";
    /**
     * Static, so it is shared by every instance and by the static helpers. It is created on the
     * first putCacheMap with a non-empty name. ConcurrentHashMap rejects null keys and values, so
     * putCacheMap screens out empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * All timestamps come from System.currentTimeMillis(). A save is due only while the last
     * change is newer than the request of the last confirmed save.
     */
    private long lastSaveTime;
    /**
     * Refreshed by the status listener on every item status change, and after a load is adopted or
     * merged. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when startSaver hands a map to the saver. It is copied into lastSaveTime only when the
     * matching SAVED broadcast arrives, so a cancelled or failed save leaves the changes counted
     * as unsaved.
     */
    private long saveRequestTime;

    /**
     * URLs whose downloads are counted in activeDownloadCount. The field is null rather than empty
     * when nothing is pending: every removal path nulls the set once it empties, and
     * addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the downloads in pendingDownloads, which hold the foreground notification. Every
     * release clamps it at 0. When it reaches 0, the current map is saved and the notification is
     * removed.
     */
    private int activeDownloadCount;

    /**
     * Each of the four receivers is registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy, so the fields double as registration flags.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the save in flight. While the saver has not yet answered SAVED, CANCELLED or ERROR
     * for this name, startSaver drops further requests for it. It is null until onCreate registers
     * the saver receiver and sets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. startLoader drops a repeat request for it. The field is cleared
     * by a loader CANCELLED, FILE_NOT_FOUND or ERROR for the name, or by a LOADED for the current
     * file.
     */
    private String loadingFileName;
    /**
     * Name of a load to run once the running save ends; every matched saver outcome starts a
     * loader for it. startLoader and the LOADED handler clear it when they handle the same name.
     */
    private String queuedFileName = "";

    /**
     * Capacity passed to every AudioCacheMap that this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to the maps this service creates or adopts. It turns each deletion result reported
     * by a map into a DELETED broadcast, or into an ERROR broadcast whose localized message names
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map the CacheController methods act on. The field initializer runs before onCreate, so
     * this map has no status listener until onCreate attaches one. setCurrentFile and the loader
     * receiver replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * When it is non-null, it receives each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private CacheController.CacheListener listener;

    /**
     * Installed on cacheMap and on every map adopted by setCurrentFile or the loader receiver.
     * Every status change counts as something to save, so lastChangeTime is refreshed before
     * STATUS_CHANGE is broadcast with the enum name and the URL.
     */
    private CacheController.CacheListener statusListener = new CacheController.CacheListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.lanvelin.helensparingga.extra.STATUS", status.name());
            intent.putExtra("com.lanvelin.helensparingga.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Each call adds one to the count and reposts under one fixed id, so several downloads share a
     * single notification. Every call must be balanced by releaseForeground or by one of the
     * receiver paths that decrement the count.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The receivers repeat the same decrement inline. Example: with two downloads counted, the
     * first release leaves 1 and keeps the notification. The second reaches 0, saves if
     * lastChangeTime is newer than lastSaveTime, and removes the notification. A surplus release
     * from 0 reaches -1 and is clamped back to 0.
     */
    private void releaseForeground() {
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Null or empty names are ignored entirely, so such names never reach the table. A null map
     * removes the entry instead of storing null.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(fileName, map);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Sets the boolean "notfound_" plus the file name to true in the private preferences named
     * after the service; apply writes asynchronously. It is called when the loader reports a
     * missing file during a merge-and-delete load, and after a merged file is scheduled for
     * deletion. Empty and null names are skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefs = settings.edit();
                if (prefs != null) {
                    prefs.putBoolean("notfound_" + fileName, true);
                    prefs.apply();
                }
            }
        }
    }

    /**
     * Publishes the map in caches under the file name before starting the saver, which receives
     * only that name as an extra. The request is dropped when the name is empty, the map is null,
     * or a save of the same name is still in flight. A different name replaces savingFileName,
     * after which the saver receiver matches only replies for the newer save.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(fileName, map);
                    i.putExtra("com.lanvelin.helensparingga.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    saveRequestTime = System.currentTimeMillis();
                    // On API 26 and later this calls startForegroundService, and the started
                    // service must then call startForeground promptly. On earlier releases it is a
                    // plain startService.
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or when no map has been put yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
            map = caches.get(fileName);
        }
        return map;
    }

    /**
     * Saves cacheMap under currentFileName only if something changed since the last confirmed
     * save. If currentFileName is empty, startSaver drops the request.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent instead of a download when the file is already on disk, so the item can be used at
     * once.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanvelin.helensparingga.extra.FROM_URI", url);
        intent.putExtra("com.lanvelin.helensparingga.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a save requested at 1000 and confirmed sets lastSaveTime to 1000. A status change
     * at 1005 then makes this true until a later save is confirmed. Both fields start at 0, so
     * this is false until the first change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the application context and the "audio_cache" channel that onCreate creates on API 26
     * and later. Ongoing and alert-once keep repeated progress posts from sounding again, and keep
     * the user from dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A repeat add changes nothing because this is a set. That is why callers test isPending
     * before deciding whether to count a download.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Skips the hasUnsavedChanges test. The SAVE_CACHE action applies its only-if-changed flag
     * before calling this.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * This setter and the two below are no-ops once onDestroy has nulled cacheMap.
     */
    @Override
    public final void setItemSize(String url, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(url, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String url, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(url, size, status);
        }
    }

    @Override
    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Sent both for downloads into the current map and for downloads the updater recorded in
     * another file's map.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanvelin.helensparingga.extra.FROM_URI", url);
        intent.putExtra("com.lanvelin.helensparingga.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches cacheMap to the map stored under fileName. If none is stored, a fresh empty map is
     * published under the name, a loader is started to fill it, and the previous map is not
     * merged. If a map is stored, the listeners move onto it and, with merge set, its merge is
     * called with the current map. Example: switching from A to B with merge true while B is
     * cached calls B's merge with A's map, and B's map becomes current.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // The LOADED handler adopts a loaded map only when its name equals this field.
        currentFileName = fileName;
    }

    /**
     * Returns true when the URL is already pending, already on disk (unless overwrite is set), or
     * handed to FileDownloader. Returns false when cacheMap is null, the URL is empty, or no
     * network is available. Only the handed-off case keeps the foreground count raised; every
     * other outcome after the post releases it before returning.
     */
    @Override
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        // The notification is posted before the checks below, so the service has been in the
        // foreground even when the call returns early; an early return releases it again.
        startForegroundNotification(this.getNotificationBuilder()
                .setContentText("")
                .build());
        if (cacheMap != null && url != null && url.length() > 0) {
            // Skipping the download needs both a cache entry and the file on disk. An entry whose
            // file is gone falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getFilePath(url);
                if (new File(path).exists()) {
                    // Marked READY so that listeners see the item as usable without downloading
                    // it.
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    releaseForeground();
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // Creates the target directory if needed. The result of mkdirs is not checked, and
                // an existing directory is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                // The generated name is stored on the item before the intent is built, so
                // getFilePath below yields the path inside the cache directory.
                String fileName = cacheMap.generateFileName(url);
                cacheMap.setFileName(url, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lanvelin.helensparingga.extra.FROM_URI", url);
                intent.putExtra("com.lanvelin.helensparingga.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.lanvelin.helensparingga.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanvelin.helensparingga.extra.AUTOPLAY", autoplay);
                // Tags the download with the map it belongs to. FileDownloaderReceiver compares
                // this tag with currentFileName on every broadcast, so a download that finishes
                // after a file switch is routed to the updater.
                intent.putExtra("com.lanvelin.helensparingga.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.lanvelin.helensparingga.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.lanvelin.helensparingga.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.lanvelin.helensparingga.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMediaTypes = new ArrayList<String>();
                unacceptableMediaTypes.add("text/html");
                intent.putStringArrayListExtra("com.lanvelin.helensparingga.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMediaTypes);
                startService(intent);
                // Added after startService. A second call for the same URL then returns through
                // isPending without posting another count.
                addPendingDownload(url);
                return true;
            }
        }
        // Reached with no network, an empty URL or a null map; it undoes the count raised above.
        releaseForeground();
        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for the name unless a load of that same name is still in flight.
     * Loading a name that was queued clears the queue entry, so the saver receivers do not start
     * it a second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.lanvelin.helensparingga.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(i);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanvelin.helensparingga.extra.FROM_URI", url);
        intent.putExtra("com.lanvelin.helensparingga.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * keep is stored as the map's downloaded flag, the same flag that a DOWNLOADED broadcast sets
     * and deleteCache clears.
     */
    @Override
    public final void setKeep(String url, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, keep);
        }
    }

    /**
     * Generic ERROR with an empty FILE extra and no message, used where no URL or message is at
     * hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanvelin.helensparingga.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanvelin.helensparingga.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lanvelin.helensparingga.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-tolerant for both the set and the URL, so callers can test before pendingDownloads
     * exists.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * A download that does not overwrite, has no autoplay and has no autoplay intent.
     */
    @Override
    public final boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true once the URL is cached, whatever happens to the file; a failed delete is
     * reported only through an ERROR broadcast. If the stored path is empty, nothing changes and
     * the result is still true. If the file is already gone, the entry is reset at once and no
     * broadcast is sent.
     */
    @Override
    public final boolean deleteCache(final String url) {
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                if (cacheMap.isCached(url)) {
                    final String path = cacheMap.getFilePath(url);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The entry is reset to not downloaded and READY only in the callback
                            // after a successful delete, so a failed delete leaves it marked
                            // downloaded.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onResult(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setDownloaded(url, false);
                                        cacheMap.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloading(String url) {
        if (cacheMap != null) {
            return cacheMap.isDownloading(url);
        }
        return false;
    }

    @Override
    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    @Override
    public final String getCacheFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }

    @Override
    public final String getCacheFileName(String url) {
        if (cacheMap != null) {
            return cacheMap.getFileName(url);
        }
        return "";
    }

    /**
     * Sent after a loaded map has been adopted as current or merged into it.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanvelin.helensparingga.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; the extra carries only the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanvelin.helensparingga.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Gets the broadcast manager before anything can broadcast, creates the low-importance
     * notification channel on API 26 and later, attaches the status listener, and registers the
     * four receivers. savingFileName and loadingFileName are reset to empty only when their
     * receiver is newly registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later no notification on "audio_cache" can be shown until this channel
        // exists; the id must match the one in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies a map. This replaces a null map or the shared
        // EMPTY instance, so that the listener assignment below does not land on EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.lanvelin.helensparingga.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.lanvelin.helensparingga.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.lanvelin.helensparingga.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.lanvelin.helensparingga.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.lanvelin.helensparingga.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.lanvelin.helensparingga.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.lanvelin.helensparingga.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.lanvelin.helensparingga.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, savedFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.lanvelin.helensparingga.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.lanvelin.helensparingga.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.lanvelin.helensparingga.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.lanvelin.helensparingga.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lanvelin.helensparingga.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lanvelin.helensparingga.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lanvelin.helensparingga.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no broadcast handler can run against the map after it is
     * nulled. It then saves if anything changed and detaches the listeners from the map, because
     * the map may remain in the static caches table after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because startSaver publishes this map under
        // currentFileName for the saver.
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, and every branch returns START_NOT_STICKY, so the system
     * does not restart the service with a null intent after killing it. START and SET_ITEM do
     * nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lanvelin.helensparingga.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.lanvelin.helensparingga.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanvelin.helensparingga.extra.ONLY_IF_CHANGED", false);
            // A missing or empty FILENAME falls back to the current file. If both are empty, the
            // name stays empty and startSaver drops the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Example: with onlyIfChanged set and lastChangeTime and lastSaveTime both at 500, no
            // save is requested. With onlyIfChanged false, a save is requested even when nothing
            // changed.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.lanvelin.helensparingga.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
            // The same fallback as for saving; an empty name is then dropped by startLoader.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
            return START_NOT_STICKY;
        }
        if (action.equals("com.lanvelin.helensparingga.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.lanvelin.helensparingga.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.lanvelin.helensparingga.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanvelin.helensparingga.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanvelin.helensparingga.extra.AUTOPLAY", false);
            // May be null; download forwards it to the downloader only when it is present.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvelin.helensparingga.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.lanvelin.helensparingga.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.lanvelin.helensparingga.extra.FROM_URI");
            deleteCache(url);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the updater's replies for downloads that finished while their map was not current;
     * the KEY extra is the URL. SAVED fires the autoplay intent if one was requested and
     * broadcasts DOWNLOADED whether or not the URL is pending here. CANCELLED and ERROR only
     * release a pending URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvelin.helensparingga.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanvelin.helensparingga.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.lanvelin.helensparingga.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lanvelin.helensparingga.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent;
                    if (autoplay) {
                        autoplayIntent = intent.getParcelableExtra("com.lanvelin.helensparingga.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only counted URLs decrement activeDownloadCount. This keeps the count in
                    // step with the size of pendingDownloads.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        // Same steps as releaseForeground: at zero, the current map is saved if it
                        // changed and the notification is removed.
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.lanvelin.helensparingga.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanvelin.helensparingga.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanvelin.helensparingga.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanvelin.helensparingga.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows FileDownloader broadcasts. A broadcast concerns this service when its
     * AUDIO_CACHE_FILENAME equals currentFileName, or when cacheMap already shows the URL as
     * downloading. Any other broadcast is ignored, except that a finished download for another
     * cache file is passed to AudioCacheUpdater, which updates that file's map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.AUDIO_CACHE_FILENAME");
            // Example: a download queued while A was current that finishes after a switch to B
            // carries file name A, so this is false. It is then handled here only if B's map also
            // shows the URL as downloading.
            boolean foregroundDownload = (fileName != null && fileName.equals(currentFileName));
            if ("com.lanvelin.helensparingga.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.lanvelin.helensparingga.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (foregroundDownload || cacheMap.isDownloading(key)) {
                        String path = intent.getStringExtra("com.lanvelin.helensparingga.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // A download started elsewhere becomes pending here as soon as it reports
                        // progress, and is counted, so its end clears it from the set.
                        if (!isPending(key)) {
                            activeDownloadCount++;
                        }
                        // If the URL was already pending from download, the count was raised
                        // there, so it is not counted twice.
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.lanvelin.helensparingga.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.lanvelin.helensparingga.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.lanvelin.helensparingga.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.lanvelin.helensparingga.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (foregroundDownload || cacheMap.isDownloading(key)) {
                        String filePath = intent.getStringExtra("com.lanvelin.helensparingga.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lanvelin.helensparingga.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvelin.helensparingga.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the removal below, which would make isPending false. Only a
                        // counted download releases the count.
                        boolean isPending = isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast before the count is released, so listeners hear DOWNLOADED
                        // before any save request that the release triggers.
                        broadcastDownloaded(key, filePath);
                        if (isPending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above matched. A download for another file
                    // that cacheMap was also tracking therefore updates this map and is also sent
                    // to the updater.
                    if (!foregroundDownload) {
                        String path = intent.getStringExtra("com.lanvelin.helensparingga.extra.TO_PATH");
                        // The file name, URL and path must all be non-empty for the updater to
                        // find and change the right entry.
                        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            // Need to update cache of the saved file
                            Intent updaterIntent = new Intent("com.lanvelin.helensparingga.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies the downloader's extras, including AUTOPLAY and the
                                // autoplay intent, so that these settings travel with the update
                                // request.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lanvelin.helensparingga.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.lanvelin.helensparingga.extra.KEY", key);
                            updaterIntent.putExtra("com.lanvelin.helensparingga.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.lanvelin.helensparingga.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.lanvelin.helensparingga.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (foregroundDownload || cacheMap.isDownloading(key)) {
                        // Both default to 0 when absent, which gives a progress bar with a maximum
                        // of zero.
                        long progressBytes = intent.getLongExtra("com.lanvelin.helensparingga.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.lanvelin.helensparingga.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.lanvelin.helensparingga.extra.TO_PATH");
                        String title = "";
                        if (filePath != null) {
                            title = filePath;
                            // The title is the last path segment, found by trying '/' first and
                            // then '\'. Example: "dir/track.mp3" gives "track.mp3"; a path with no
                            // separator is used whole.
                            int slashPosition = title.lastIndexOf('/');
                            if (slashPosition < 0) {
                                slashPosition = title.lastIndexOf('\\');
                            }
                            if (slashPosition >= 0) {
                                title = title.substring(slashPosition + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reposted under the id that startForeground used, so it replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lanvelin.helensparingga.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanvelin.helensparingga.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (foregroundDownload || cacheMap.isDownloading(key)) {
                        // The item keeps the CANCELLED status; the count is released only if the
                        // URL was pending.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lanvelin.helensparingga.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanvelin.helensparingga.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (foregroundDownload || cacheMap.isDownloading(key)) {
                        // A non-empty downloader message is relayed together with the URL;
                        // otherwise the generic ERROR with no file is sent.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.lanvelin.helensparingga.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.lanvelin.helensparingga.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.lanvelin.helensparingga.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches each saver reply against savingFileName, so replies for an older save or an unknown
     * name are ignored. Every matched outcome frees the save slot and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvelin.helensparingga.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped with the time of the request, so a change made while the save ran
                    // still counts as unsaved.
                    lastSaveTime = saveRequestTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lanvelin.helensparingga.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.lanvelin.helensparingga.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // CANCELLED and ERROR leave lastSaveTime unchanged, so hasUnsavedChanges stays true
            // and the next saveCurrent tries again.
            if ("com.lanvelin.helensparingga.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.lanvelin.helensparingga.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A plain LOADED for the current file adopts the map found in caches
     * under that name. A LOADED with MERGE_AND_DELETE for a different file makes that file's map
     * current after merging it with the current one, deletes the file and forgets its name. Errors
     * and missing files reported with MERGE_AND_DELETE never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvelin.helensparingga.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lanvelin.helensparingga.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if (fileName != null && fileName.length() > 0) {
                            // The current file is never merged into itself; the name must differ
                            // from currentFileName.
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap map = getCacheMap(fileName);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = statusListener;
                                        // The loaded map's merge is called with the current map.
                                        // The result is then republished under currentFileName, so
                                        // the current name now points at the map that was loaded
                                        // for the other name.
                                        if (map != cacheMap) {
                                            if (cacheMap != null) {
                                                map.merge(cacheMap);
                                            }
                                        }
                                        cacheMap = map;
                                        putCacheMap(currentFileName, cacheMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, so the merged file is deleted from there.
                                    File file = getFileStreamPath(fileName);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new PathDeleteCallback(AudioCacheService.this, path)).execute(path);
                                    }
                                    // The name is flagged as not found and dropped from caches
                                    // without waiting for the delete to finish; PathDeleteCallback
                                    // ignores the delete result.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0 && caches != null) {
                                        caches.remove(fileName);
                                    }
                                    deleted = true;
                                }
                            }
                        }
                        // Counts as a change, so the merged map is written under the current name
                        // by the next saveCurrent.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // setCurrentFile with merge adopts whatever map caches now holds for the
                        // name. It calls merge only if that map is a different object from
                        // cacheMap.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Stamped as a change so that the adopted map is written back by the next
                        // saveCurrent.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.lanvelin.helensparingga.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.lanvelin.helensparingga.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanvelin.helensparingga.extra.MERGE_AND_DELETE", false);
                // With MERGE_AND_DELETE a missing file is only flagged in preferences. Otherwise a
                // miss for the name being loaded is reported as a generic error and frees the load
                // slot.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.lanvelin.helensparingga.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.helensparingga.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanvelin.helensparingga.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete load produce no broadcast. Other errors for the
                // name being loaded are reported and free the load slot.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
