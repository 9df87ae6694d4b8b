/*
 * Drives AudioCacheService through its start actions, its bound CacheController, and the
 * FileDownloader, AudioCacheLoader and AudioCacheUpdater services it works with. StubAudioHost
 * serves files from a temporary folder. Every local broadcast the cache and updater send is
 * recorded in got, so tests can check order and extras with last and all. After each request,
 * host.run() lets queued services and background work finish, so later assertions see the settled
 * state. Tests cover downloads, errors, offline refusal, foreground handling, deletion, saving and
 * loading the map, merging other map files, updater cancellation and eviction.
 */
package com.lanvelin.helensparingga;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The service's action and extra names are fully qualified with the package, so they are built
     * from the prefix P.
     */
    static final String P = "com.lanvelin.helensparingga.", X = P + "extra.", URI = X + "FROM_URI",
            PATH = X + "TO_PATH", FN = X + "FILENAME", B = "AudioCache.broadcast.", UB = "AudioCacheUpdater.broadcast.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    /**
     * Reads the download notification when each PROGRESS broadcast arrives, so the test checks it
     * as it was during the download.
     */
    final BroadcastReceiver rec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
            if (i.getAction().endsWith("PROGRESS")) {
                progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };
    Notification progress;
    AndroidHost host;
    AudioCacheService s;
    StubAudioHost web;

    @Before
    public void setUp() throws Exception {
        // Serves two files both named a.mp3 in different folders, to force a name clash, plus one
        // non-audio file. Each file's content is its own relative name.
        File dir = Files.createTempDirectory("web").toFile();
        new File(dir, "sub").mkdir();
        for (String n : new String[] {"a.mp3", "sub/a.mp3", "b.html"}) {
            Files.write(new File(dir, n).toPath(), n.getBytes());
        }
        web = new StubAudioHost(dir);
        host = new AndroidHost();
        s = host.cacheService;
        IntentFilter f = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" ")) {
            f.addAction(P + B + a);
        }
        for (String a : "SAVED ERROR CANCELLED".split(" ")) {
            f.addAction(P + UB + a);
        }
        // The broadcasts carry CATEGORY_DEFAULT. An intent only matches a filter that lists all of
        // its categories, so without this they would not be received.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(rec, f);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(rec);
        s.onDestroy();
        web.close();
    }

    String u(String n) {
        return web.url() + n;
    }

    /**
     * Scans the whole list and returns the latest intent with that action, or null if none
     * arrived.
     */
    Intent last(String a) {
        Intent found = null;
        for (Intent i : got) {
            found = i.getAction().equals(P + a) ? i : found;
        }
        return found;
    }

    /**
     * Collects one extra from every matching broadcast in arrival order. This lets a test compare
     * sequences such as QUEUED, DOWNLOADING, DOWNLOADED.
     */
    List<String> all(String a, String extra) {
        List<String> l = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().equals(P + a)) {
                l.add(i.getStringExtra(extra));
            }
        }
        return l;
    }

    /**
     * Calls onStartCommand directly with start id 1, then runs host so the started work completes
     * before the test goes on.
     */
    void start(String a, Intent i) {
        s.onStartCommand(i.setAction(P + "AudioCache.action." + a), 0, 1);
        host.run();
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Reads a map file with a fresh AudioCacheMap, separate from the service, to check what was
     * actually written.
     */
    AudioCacheMap load(String name) throws Exception {
        AudioCacheMap m = new AudioCacheMap();
        m.load(app, name, new CancellableTask());
        return m;
    }

    @Test
    public void downloadAction() throws Exception {
        String a = u("a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY, the service sends the given PendingIntent after the download. The test
        // sees it below as the app's first broadcast.
        start("DOWNLOAD", new Intent().putExtra(URI, a).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        String path = s.getCacheFilePath(a);
        assertEquals("a.mp3", read(path));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), all(B + "STATUS_CHANGE", X + "STATUS"));
        assertEquals(path, last(B + "DOWNLOADING").getStringExtra(PATH));
        assertEquals(path, last(B + "DOWNLOADED").getStringExtra(PATH));
        // The notification names the file. Its maximum progress is the file's length: "a.mp3" is 5
        // bytes.
        assertEquals("a.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(5, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(s).isForegroundStopped());
        // Downloading a URL that is already cached returns true without ending the stopped
        // foreground. At most the saver service is started, and host.run then reports
        // ALREADY_IN_CACHE.
        assertTrue(s.download(a, false, false, null));
        assertTrue(shadowOf(s).isForegroundStopped());
        Intent next = shadowOf(app).peekNextStartedService();
        assertTrue(next == null || next.getComponent().getClassName().endsWith("AudioCacheSaver"));
        host.run();
        assertEquals(path, last(B + "ALREADY_IN_CACHE").getStringExtra(PATH));
    }

    /**
     * A non-audio response and a missing file both end with an ERROR item. Neither leaves a file
     * or a cached entry, and each sends its own ERROR broadcast.
     */
    @Test
    public void htmlAndMissingFileEndInError() {
        for (String n : new String[] {"b.html", "none.mp3"}) {
            assertTrue(s.enqueueDownload(u(n)));
            host.run();
            assertEquals(CacheItem.Status.ERROR, s.getCacheItem(u(n)).status);
            assertFalse(s.isCached(u(n)) || new File(s.getCacheFilePath(u(n))).exists());
        }
        assertEquals(2, all(B + "ERROR", URI).size());
    }

    /**
     * With no active network, the request returns false before any service is started, and the
     * foreground stays stopped.
     */
    @Test
    public void refusedWithoutNetwork() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(s.enqueueDownload(u("a.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    /**
     * A FileDownloader run the service did not start, and a DOWNLOADED broadcast for an unknown
     * URL, must not count as the service's own download. The foreground only stops once host.run
     * finishes the enqueued one.
     */
    @Test
    public void downloadsNotCountedHereDoNotEndTheForeground() {
        s.enqueueDownload(u("a.mp3"));
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class).putExtra(URI, u("sub/a.mp3"))
                .putExtra(PATH, app.getFileStreamPath("b").getPath()).putExtra(X + "AUDIO_CACHE_FILENAME", "")).create().handleIntent();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(URI, "c").putExtra(X + "AUDIO_CACHE_FILENAME", ""));
        // Idling the main looper delivers the broadcasts sent above.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(s).isForegroundStopped());
        host.run();
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void deleteAction() {
        String a = u("a.mp3");
        s.enqueueDownload(a);
        host.run();
        String path = s.getCacheFilePath(a);
        // The network is removed first to show that DELETE works offline. The file and entry are
        // removed, and DELETED carries the old path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DELETE", new Intent().putExtra(URI, a));
        assertFalse(new File(path).exists() || s.isCached(a));
        assertEquals(path, last(B + "DELETED").getStringExtra(PATH));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceQueriesAndSetsItems() throws Exception {
        CacheController[] c = new CacheController[1];
        // Binds with the START action and unwraps the ServiceBinder. Idling the looper next makes
        // sure onServiceConnected has set c[0] before it is used.
        app.bindService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName n, IBinder b) {
                c[0] = ((ServiceBinder<CacheController>) b).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName n) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        String a = u("a.mp3"), b = u("sub/a.mp3");
        assertTrue(c[0].enqueueDownload(a) && c[0].download(b, false, false, null) && c[0].isDownloading(a));
        host.run();
        assertTrue(c[0].isCached(a) && c[0].isCached(b) && !c[0].isDownloading(a));
        assertEquals("a.mp3", c[0].getCacheFileName(a));
        // Both URLs end in a.mp3, so the second is stored as a-1.mp3. Its content shows it holds
        // the file from sub.
        assertEquals("a-1.mp3", c[0].getCacheFileName(b));
        assertEquals("sub/a.mp3", read(c[0].getCacheFilePath(b)));
        // After keep is cleared and the status is set to CANCELLED, a is no longer reported as
        // cached. The size and status setters store exactly the values given.
        c[0].setKeep(a, false);
        c[0].setItemSize(a, 9);
        c[0].setItemStatus(a, CacheItem.Status.CANCELLED);
        c[0].setItemSizeAndStatus(b, 3, CacheItem.Status.ERROR);
        CacheItem i = c[0].getCacheItem(a), j = c[0].getCacheItem(b);
        assertFalse(c[0].isCached(a));
        assertEquals(Arrays.asList(9, CacheItem.Status.CANCELLED, 3, CacheItem.Status.ERROR), Arrays.asList(i.size, i.status, j.size, j.status));
    }

    @Test
    public void savesAndLoadsCacheMap() throws Exception {
        String a = u("a.mp3"), b = u("b.mp3");
        AudioCacheMap m = new AudioCacheMap();
        m.setDownloaded(a, true);
        m.save(app, "t3", new CancellableTask());
        // Switching to map file t3 loads it during host.run and sends LOADED naming t3. b's keep
        // flag, set before the load, survives it, so both a and b end up cached.
        s.setCurrentFile("t3", false);
        s.setKeep(b, true);
        host.run();
        assertEquals("t3", last(B + "LOADED").getStringExtra(FN));
        assertTrue(s.isCached(a) && s.isCached(b));
        // b changed after the load, so a save with ONLY_IF_CHANGED writes the file, and the
        // reloaded file has b.
        start("SAVE_CACHE", new Intent().putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals(Arrays.asList("t3"), all(B + "SAVED", FN));
        assertTrue(load("t3").isCached(b));
        // Repeated with nothing changed, the conditional save starts no service at all.
        s.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());
        // Without the flag the map is always saved, which makes two SAVED broadcasts.
        start("SAVE_CACHE", new Intent());
        assertEquals(2, all(B + "SAVED", FN).size());
        // The save starts, then b changes at a slightly later clock time while it runs. The
        // conditional save afterwards must still write: 397, 402, this save and 408 give four
        // SAVED.
        s.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Thread.sleep(2);
        s.setItemStatus(b, CacheItem.Status.ERROR);
        host.run();
        start("SAVE_CACHE", new Intent().putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals("a change made while saving is saved next", 4, all(B + "SAVED", FN).size());
        // Loading a map file that does not exist ends in an ERROR broadcast.
        start("LOAD_CACHE", new Intent().putExtra(FN, "none"));
        assertNotNull(last(B + "ERROR"));
    }

    /**
     * With MERGE_AND_DELETE, the loader folds t4 into the current map. a becomes cached, and b
     * keeps the service's size 2 over the file's 1. t4 is then deleted, marked notfound_t4 in the
     * preferences and dropped from the static maps.
     */
    @Test
    public void loaderMergesAndDeletesOtherCacheFile() throws Exception {
        String a = u("a.mp3"), b = u("b.mp3");
        AudioCacheMap m = new AudioCacheMap();
        m.setDownloaded(a, true);
        m.setSize(b, 1);
        m.save(app, "t4", new CancellableTask());
        s.setItemSize(b, 2);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(FN, "t4").putExtra(X + "MERGE_AND_DELETE", true));
        host.run();
        assertTrue(s.isCached(a));
        assertEquals(2, s.getCacheItem(b).size);
        assertFalse(app.getFileStreamPath("t4").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_t4", false));
        assertNull(AudioCacheService.getCacheMap("t4"));
        assertEquals("t4", last(B + "LOADED").getStringExtra(FN));
    }

    /**
     * The download is enqueued while t5a is current but finishes after the switch to t5b.
     * AudioCacheUpdater writes it into t5a's file, which gets the downloaded path and content. The
     * current map stays without it, and the foreground still ends.
     */
    @Test
    public void downloadForOtherCacheFileIsRecordedByUpdater() throws Exception {
        String a = u("a.mp3");
        s.setCurrentFile("t5a", false);
        s.enqueueDownload(a);
        s.setCurrentFile("t5b", false);
        host.run();
        assertNotNull(last(UB + "SAVED"));
        AudioCacheMap m = load("t5a");
        assertTrue(m.isCached(a) && !s.isCached(a));
        assertEquals(last(B + "DOWNLOADED").getStringExtra(PATH), m.getFilePath(a));
        assertEquals("a.mp3", read(m.getFilePath(a)));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    /**
     * Builds a SET_DOWNLOADED request for AudioCacheUpdater naming the map file, the key and the
     * downloaded path.
     */
    Intent update(String file, String key, String path) {
        return new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(X + "AUDIO_CACHE_FILENAME", file).putExtra(X + "KEY", key).putExtra(X + "PATH", path);
    }

    /**
     * Each of the three empty fields gets its own ERROR. Then, for both the load and the save
     * phase, a CANCEL followed by onDestroy must yield CANCELLED and never SAVED.
     */
    @Test
    public void updaterRefusesEmptyFieldsAndStopsOnCancel() throws Exception {
        app.startService(update("", "k", "p"));
        app.startService(update("f", "", "p"));
        app.startService(update("f", "k", ""));
        host.run();
        assertEquals(3, all(UB + "ERROR", URI).size());
        // The map file is a pipe, so the cancel comes while the map is loaded, then while it is saved.
        for (String when : new String[] {"load", "save"}) {
            File fifo = app.getFileStreamPath(when);
            fifo.getParentFile().mkdirs();
            // Needs the mkfifo command on the test machine. Exit code 0 means the named pipe was
            // created.
            assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
            AudioCacheUpdater up = Robolectric.buildIntentService(AudioCacheUpdater.class).create().get();
            Runnable cancel = () -> {
                up.onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
                up.onDestroy();
            };
            // onHandleIntent runs on its own thread because it blocks on the pipe. The daemon flag
            // and the 10-second join keep a hung updater from stalling the test run.
            Thread t = new Thread(() -> up.onHandleIntent(update(when, "k", "p")));
            t.setDaemon(true);
            t.start();
            try (OutputStream w = new FileOutputStream(fifo)) {
                // More than a pipe holds (up to 1 MB), so the save waits for its reader.
                String path = String.join("", Collections.nCopies(5000, "p"));
                for (int i = 0; i < 500; i++) {
                    // Each line has seven tab-separated fields, an empty second field and a
                    // 5000-character path. That is about 5,025 bytes per line, roughly 2.5 MB over
                    // 500 lines.
                    w.write(("k" + i + "\t\t" + path + "\t0\tfalse\tREADY\tNONE\n").getBytes());
                }
                // In the load phase the cancel comes after every line is written but before the
                // pipe is closed, so the updater is still reading.
                if (when.equals("load")) {
                    cancel.run();
                }
            }
            if (when.equals("save")) {
                // In the save phase the updater is writing the map back into the pipe. Opening it
                // for reading lets the write begin; the cancel follows, and draining lets the
                // writer finish.
                try (InputStream r = new FileInputStream(fifo)) {
                    cancel.run();
                    while (r.read() >= 0) {
                    }
                }
            }
            t.join(10000);
            // Idling the main looper delivers the updater's broadcasts before they are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(when, last(UB + "CANCELLED"));
            assertNull(last(UB + "SAVED"));
            // Clears the recorded broadcasts so the save phase sees only its own.
            got.clear();
        }
    }

    @Test
    public void evictsLeastRecentlyUsedAndReportsUndeletableFile() throws Exception {
        String a = u("a.mp3"), b = u("sub/a.mp3");
        s.enqueueDownload(a);
        s.enqueueDownload(b);
        host.run();
        File fb = new File(s.getCacheFilePath(b));
        String pa = s.getCacheFilePath(a);
        // Replacing b's file with a non-empty directory makes it impossible to delete.
        assertTrue(fb.delete() && new File(fb, "x").mkdirs());
        // The 1023 new entries push the map past its limit, so b is evicted as least recently
        // used. That sends one ERROR naming b with the unable-to-delete message, and no DELETED.
        for (int i = 0; i < 1023; i++) {
            s.setItemStatus("u" + i, CacheItem.Status.READY);
        }
        host.run();
        assertEquals(Arrays.asList(b), all(B + "ERROR", X + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, fb.getPath()), last(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertNull(last(B + "DELETED"));
        // One more entry evicts a, whose file is deleted and reported with its path.
        s.setItemStatus("u", CacheItem.Status.READY);
        host.run();
        assertEquals(Arrays.asList(pa), all(B + "DELETED", PATH));
        assertFalse(new File(pa).exists());
    }
}
