/*
 * Keeps one CacheItem record per URL for a single cache file, shared between threads: setters and
 * lookups lock on the map itself, and listeners are called outside that lock. Every setter creates
 * the record on first use through item(), so writing any URL adds an entry and may evict the least
 * recently used one, deleting its downloaded file and reporting through deleteListener. load and
 * save convert the map to and from a private tab-separated app file, checking a Cancellable as
 * they go, and merge copies another map's records in.
 */
package com.lanvelin.helensparingga;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The URL to CacheItem map of one cache file. It keeps its entries in least recently used order;
 * past cacheSize entries the oldest is dropped and its file deleted. Saved as plain text, one
 * entry a line, fields separated by tabs.
 */
class AudioCacheMap {
    /**
     * Called after an evicted entry's file is handled; deleted is also true when the file was
     * already gone.
     */
    interface DeleteListener {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * Shared instance built with the default cache size.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Volatile so a listener set on one thread is seen by the thread that later reads it once into
     * a local and calls it.
     */
    volatile CacheController.CacheListener statusListener;
    volatile DeleteListener deleteListener;
    private final int cacheSize;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    AudioCacheMap(int cacheSize, DeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
        // The final true selects access order, so get and put move an entry to the end and the
        // eldest entry is the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With cacheSize 3, a fourth distinct URL makes size() 4 and evicts the eldest; at
                // size 3 nothing is removed.
                if (size() <= AudioCacheMap.this.cacheSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded) {
                    String path = getFilePath(item);
                    File file = new File(path);
                    // A file that no longer exists counts as deleted, so the listener is told
                    // true.
                    boolean deleted = !file.exists() || file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(item.url, path, deleted);
                    }
                }
                // The entry is removed even when it was never downloaded or its file could not be
                // deleted.
                return true;
            }
        };
    }

    /**
     * Adds a blank record when none exists, so any setter can trigger an eviction; get also moves
     * a found entry to most recently used. Callers hold the lock.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    synchronized void setSize(String url, int size) {
        item(url).size = size;
    }

    /**
     * The two calls lock separately, so another thread can see the new size before the new status.
     */
    void setSizeAndStatus(String url, int size, CacheItem.Status status) {
        setSize(url, size);
        setStatus(url, status);
    }

    void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            item(url).status = status;
        }
        // Called after the lock is released, so a slow listener does not block other threads using
        // the map.
        CacheController.CacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    synchronized void setState(String url, CacheItem.State state) {
        item(url).state = state;
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    synchronized void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    synchronized String getFilePath(String url) {
        return getFilePath(getItem(url));
    }

    /**
     * An explicit path wins over fileName. For example, path empty and fileName a.mp3 give the
     * audio directory plus a.mp3; both empty give an empty string.
     */
    private String getFilePath(CacheItem item) {
        if (item.path.length() > 0) {
            return item.path;
        }
        if (item.fileName.length() > 0) {
            return new File(getDirectory(), item.fileName).getPath();
        }
        return "";
    }

    /**
     * Rebuilt from the external storage root on every call.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lanvelin.helensparingga/files/audio").getPath();
    }

    /**
     * The URL's last path segment, with a number added before the extension while another URL
     * holds that name.
     */
    synchronized String generateFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole, with no extension split off.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // For example, if another URL holds song.mp3, song-1.mp3 is tried next, then song-2.mp3,
        // until one is free; a name held by this same URL is kept. Each try scans every entry.
        for (int n = 1; isTaken(candidate, url); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isTaken(String fileName, String url) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName) && !url.equals(item.url)) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    synchronized boolean isDownloading(String url) {
        CacheItem.Status status = getItem(url).status;
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Unknown URLs get a blank item, not null, and nothing is inserted; a found entry does become
     * most recently used.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Adds the other map's entries to this one; where both hold a URL, the other's entry wins.
     */
    void merge(AudioCacheMap other) {
        // Copying under the other map's lock and then inserting under this one means the two locks
        // are never held together, so merges in opposite directions cannot deadlock.
        ArrayList<CacheItem> entries;
        synchronized (other) {
            entries = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : entries) {
                // The other map's CacheItem objects are shared, not copied, and each put may evict
                // an older entry here.
                items.put(item.url, item);
            }
        }
    }

    void load(Context context, String fileName, Cancellable task) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            // Cancellation is checked before each line; entries already read stay in the map.
            while ((line = reader.readLine()) != null && !task.isCancelled()) {
                // The -1 limit keeps trailing empty strings, so empty fields still count toward
                // the seven required.
                String[] fields = line.split("\t", -1);
                if (fields.length < 7) {
                    throw new IOException("Bad cache entry in " + fileName + ": " + line);
                }
                CacheItem item = new CacheItem(fields[0]);
                item.fileName = fields[1];
                item.path = fields[2];
                item.size = Integer.parseInt(fields[3]);
                item.downloaded = Boolean.parseBoolean(fields[4]);
                item.status = CacheItem.Status.valueOf(fields[5]);
                item.state = CacheItem.State.valueOf(fields[6]);
                // Each put can evict an older entry and delete its file once the file has more
                // lines than cacheSize.
                synchronized (this) {
                    items.put(item.url, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache entry in " + fileName, e);
        } finally {
            reader.close();
        }
    }

    void save(Context context, String fileName, Cancellable task) throws IOException {
        ArrayList<CacheItem> entries;
        synchronized (this) {
            // Copying under the lock lets the slow file write run without blocking the setters.
            entries = new ArrayList<CacheItem>(items.values());
        }
        // MODE_PRIVATE replaces earlier contents, so a cancelled save leaves only the lines
        // written before the cancel.
        Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (CacheItem item : entries) {
                if (task.isCancelled()) {
                    break;
                }
                // Field order must match what load parses; a value holding a tab or newline would
                // not read back as one entry.
                writer.write(item.url + "\t" + item.fileName + "\t" + item.path + "\t" + item.size + "\t"
                        + item.downloaded + "\t" + item.status.name() + "\t" + item.state.name() + "\n");
            }
        } finally {
            writer.close();
        }
    }
}
