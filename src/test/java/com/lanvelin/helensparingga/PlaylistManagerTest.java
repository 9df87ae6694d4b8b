/*
 * Drives PlaylistManager, an IntentService, one intent at a time under Robolectric, and checks
 * what it broadcasts and the status it stores. got collects LocalBroadcastManager broadcasts, and
 * a shared-preferences listener appends the status readers' values to seq on every status write.
 * run and done clear both lists, handle a single intent, destroy the service and drain the main
 * looper, then report the last broadcast as "ACTION STATUS". The tests cover loading with age
 * limits, expanding followed by a save, cancelling, saving, and Playlist.Expander given arrays of
 * unequal length.
 */
package com.lanvelin.helensparingga;

import static com.lanvelin.helensparingga.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.RandomAccessFile;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = getPrefix(), E = "com.lanvelin.helensparingga.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    /**
     * seq gets one entry per status write, such as "LOADING falsetruefalse": the status, then
     * isExpanding, isLoadingOrExpanding and isSavingOrExpanding run together.
     */
    final List<String> seq = new ArrayList<>();
    // Records the four status readers at each status change.
    final SharedPreferences.OnSharedPreferenceChangeListener readers = (p, k) -> seq.add(
            readStatus(app) + " " + isExpanding(app) + isLoadingOrExpanding(app) + isSavingOrExpanding(app));

    @Before
    public void setUp() {
        // Drops the previous test's LocalBroadcastManager, so receivers left by earlier tests
        // cannot add to got.
        AndroidHost.newProcess();
        setCurrentPlaylist(null);
        IntentFilter f = new IntentFilter(P + "broadcast.ERROR");
        for (String a : new String[]{"LOADED", "NOT_LOADED", "SAVED", "EXPANDED"}) f.addAction(P + "broadcast.PLAYLIST_" + a);
        // LocalBroadcastManager requires every category of an intent to be in the filter, so this
        // lets broadcasts that carry the default category through.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { got.add(i); }
        }, f);
        app.getSharedPreferences(P.substring(0, P.length() - 1), 0).registerOnSharedPreferenceChangeListener(readers);
    }

    Intent in(String action, String file) {
        return new Intent(P + "action." + action, null, app, PlaylistManager.class)
                .putExtra(E + "FILENAME", file);
    }

    /**
     * The four array resources give the tracks' files, titles, descriptions and types. The save
     * flag makes the expand finish with a save to the same file.
     */
    Intent expand(String file) {
        return in("EXPAND", file).putExtra(E + "SAVE_AFTER_EXPANDING", true)
                .putExtra(E + "FILES_RES_ID", R.array.playlist_files).putExtra(E + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(E + "TRACK_TYPES_RES_ID", R.array.playlist_types);
    }

    /** Handles the intent; gives "ACTION STATUS" of the last broadcast. */
    String run(Intent i) { return done(Robolectric.buildIntentService(PlaylistManager.class, i).create()); }

    /**
     * Clearing first makes index 0 this intent's first broadcast. handleIntent runs the work on
     * this thread, but LocalBroadcastManager delivers from the main looper, hence the idle. A run
     * with no broadcast fails on get(-1).
     */
    String done(IntentServiceController<?> c) {
        got.clear();
        seq.clear();
        c.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return a(got.size() - 1);
    }

    /**
     * Skips the prefix and the 10 characters of "broadcast.", so P + "broadcast.PLAYLIST_LOADED"
     * without a STATUS extra reads "PLAYLIST_LOADED null".
     */
    String a(int n) {
        Intent b = got.get(n);
        return b.getAction().substring(P.length() + 10) + " " + b.getStringExtra(E + "STATUS");
    }

    static Playlist pl(String id) { return new Playlist(id, "s:", "n", "d", "f/", "t", Collections.<AudioItem>emptyList()); }

    static String s(Playlist p) {
        StringBuilder b = new StringBuilder(p.playlistId + "|" + p.service + "|" + p.name + "|" + p.description + "|" + p.folder + "|" + p.type);
        for (AudioItem i : p.items) b.append("|" + i.title + "," + i.url + "," + i.description + "," + i.type);
        return b.toString();
    }

    static void play() throws Exception {
        // ShadowMediaPlayer needs media info, here 1000 ms long, for a data source before it can
        // play it. A non-null player stands for playback going on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService.play("a.mp3");
        assertNotNull(AudioService.player);
    }

    @Test
    public void loadBecomesCurrentAndReachesAudioService() throws Exception {
        // Saves p to f, clears the current playlist and tells AudioService that q is loaded, so
        // loading f brings a different id.
        setCurrentPlaylist(pl("p"));
        run(in("SAVE", "f"));
        setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(pl("q"));
        play();
        assertEquals("PLAYLIST_LOADED null", run(createLoadIntent(app, "f")));
        assertEquals("p", got.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertEquals("p", getCurrentPlaylist().playlistId);
        assertEquals(Arrays.asList("LOADING falsetruefalse", "FRESH falsefalsefalse"), seq);
        // Loading a playlist with another id stops the player, while loading the same id again
        // leaves it playing.
        assertNull(AudioService.player);
        play();
        run(createLoadIntent(app, "f"));
        assertNotNull("same id keeps playing", AudioService.player);
    }

    @Test
    public void loadRefusals() throws Exception {
        setCurrentPlaylist(pl("p"));
        run(in("SAVE", "f"));
        setCurrentPlaylist(null);
        long h = 3600000, now = System.currentTimeMillis();
        // {timestamp, max age (-1: none)}: too old, in the future, older than the 24 h default, fresh
        long[][] cases = {{now - 2 * h, h}, {now + h, 24 * h}, {now - 25 * h, -1}, {now - 2 * h, 3 * h}};
        String[] expected = {"PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null"};
        for (int c = 0; c < cases.length; c++) {
            // Overwrites the saved file's first eight bytes with the case's timestamp as a long;
            // the cases rely on the load reading the file's age from there.
            try (RandomAccessFile f = new RandomAccessFile(app.getFileStreamPath("f"), "rw")) { f.writeLong(cases[c][0]); }
            Intent i = in("LOAD", "f");
            // Without the extra, the 25 h old case is judged against the 24 h default.
            if (cases[c][1] >= 0) i.putExtra(E + "MAX_AGE_MILLISECS", cases[c][1]);
            assertEquals(expected[c], run(i));
            assertEquals(c == 3, getCurrentPlaylist() != null);
        }
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(createLoadIntent(app, "none")));
        assertEquals("ERROR ERROR_LOADING", run(createLoadIntent(app, "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
    }

    @Test
    public void expandSavesAndLoadsBack() throws Exception {
        setCurrentPlaylist(pl("p"));
        AudioService.onPlaylistLoaded(pl("q"));
        play();
        assertEquals("PLAYLIST_SAVED null", run(expand("f")));
        assertEquals("PLAYLIST_EXPANDED null", a(0));
        // EXPANDING sets all three combined readers. The save that follows shows as SAVING, which
        // only isSavingOrExpanding reports.
        assertEquals(Arrays.asList("EXPANDING truetruetrue", "EXPANDED falsefalsefalse", "SAVING falsefalsetrue",
                "SAVED falsefalsefalse"), seq);
        assertNull(AudioService.player);
        // Each item's URL is the service, then the folder, then the file name, as in s: + f/ +
        // morning.mp3; the other fields are p's own.
        String all = "p|s:|n|d|f/|t|Morning,s:f/morning.mp3,Birds at dawn,audio/mpeg"
                + "|Evening,s:f/evening.mp3,Rain on the roof,audio/mpeg|Night,s:f/night.mp3,Crickets,audio/mpeg";
        assertEquals(all, s(getCurrentPlaylist()));
        setCurrentPlaylist(null);
        run(createLoadIntent(app, "f"));
        assertEquals(all, s(getCurrentPlaylist()));
    }

    @Test
    public void expandRefusals() {
        assertEquals("ERROR ERROR_EXPANDING", run(expand("f")));
        Playlist p = pl("p");
        setCurrentPlaylist(p);
        IntentServiceController<?> c = Robolectric.buildIntentService(PlaylistManager.class, expand("f")).create();
        // The CANCEL start arrives before the expand intent is handled. The expand then ends
        // cancelled, keeps the very same playlist object and writes no file.
        c.get().onStartCommand(in("CANCEL", null), 0, 1);
        assertEquals("ERROR CANCELLED_EXPANDING", done(c));
        assertEquals("p", got.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertSame(p, getCurrentPlaylist());
        assertFalse(app.getFileStreamPath("f").exists());
    }

    @Test
    public void save() {
        assertEquals("ERROR ERROR_SAVING", run(in("SAVE", "f")));
        setCurrentPlaylist(pl("p"));
        assertEquals("ERROR ERROR_SAVING", run(in("SAVE", "")));
        assertEquals("PLAYLIST_SAVED null", run(in("SAVE", "f")));
        assertEquals("f", got.get(0).getStringExtra(E + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void unequalArrays() {
        // Items follow the two file names. The extra title C is dropped, missing descriptions and
        // types come out empty, and name, description, folder and type stay null because only id
        // and service were given.
        assertEquals("p|s/|null|null|null|null|A,s/a,x,|B,s/b,,", s(new Playlist.Expander("p", "s/")
                .expand(new String[]{"a", "b"}, new String[]{"A", "B", "C"}, new String[]{"x"}, new String[0]).build()));
    }
}
