/*
 * Opens AudioplayerActivity through StartApp against a StubAudioHost serving the app's audio
 * folder, with AndroidHost running the cache service and background work. The tests check the
 * track list, playback from the cache, retry after a failed download, and the long-press track
 * info dialog. open() clears the static player, current playlist and cache map so no state carries
 * over between tests. Each tap runs host, so downloads and playback have settled before
 * assertions.
 */
package com.lanvelin.helensparingga;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File served;
    private StubAudioHost audioHost;
    private AndroidHost host;
    private AudioplayerActivity activity;

    @Before
    public void open() throws Exception {
        AudioService.player = null;
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(AudioplayerActivity.CACHE_FILE_NAME, null);
        // Every data source reports a 1000 ms duration and no preparation delay, so any cached
        // file can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File folder = StartApp.audioFolder(app);
        // served is the playlist subfolder whose files tests delete or rewrite. url builds the
        // matching address on the host.
        served = new File(folder, app.getString(R.string.playlist_folder));
        audioHost = new StubAudioHost(folder);
        host = new AndroidHost();
        activity = StartApp.open(audioHost, host);
    }

    @After
    public void close() {
        audioHost.close();
    }

    /**
     * Joins the text of each laid-out row with a trailing ';', so three rows give
     * "Morning;Evening;Night;".
     */
    private static String titles(AudioplayerActivity shown) {
        RecyclerView list = shown.findViewById(R.id.track_list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i)).getText()).append(';');
        }
        return titles.toString();
    }

    private View track(int i) {
        return ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(i);
    }

    private void tap(int i) {
        track(i).performClick();
        host.run();
    }

    private String url(String file) {
        return audioHost.url() + app.getString(R.string.playlist_folder) + file;
    }

    private String cached(String file) {
        return host.cacheService.getCacheFilePath(url(file));
    }

    private String nowPlaying() {
        return ((TextView) activity.findViewById(R.id.now_playing)).getText().toString();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private void serve(String file, String content) throws Exception {
        Files.write(new File(served, file).toPath(), content.getBytes("UTF-8"));
    }

    /**
     * The dialog message must equal track_info formatted with the fields in order: album, artist,
     * genre, cached path, URL.
     */
    private void assertInfo(String title, String... fields) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.track_info, (Object[]) fields), shadowOf(dialog).getMessage().toString());
    }

    /**
     * The first start finds no saved playlist, so it expands and saves one (SAVED). A second
     * start, with the current playlist cleared, reads it back as FRESH with the same titles.
     */
    @Test
    public void expandsAndSavesPlaylistOnFirstRunAndLoadsItNextStart() {
        assertEquals("Morning;Evening;Night;", titles(activity));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        PlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity next = StartApp.open(audioHost, host);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertEquals("Morning;Evening;Night;", titles(next));
    }

    @Test
    public void tapPlaysTrackFetchedIntoCacheAndShowsItsTitle() throws Exception {
        tap(0);
        assertEquals("audio of morning.mp3", read(cached("morning.mp3")));
        assertEquals(DataSource.toDataSource(cached("morning.mp3")), shadowOf(AudioService.player).getDataSource());
        assertTrue(AudioService.player.isPlaying());
        assertEquals("Morning", nowPlaying());
    }

    /**
     * A missing file leaves its URL in failedUri and starts no player. Once served, a second tap
     * downloads and plays it and clears failedUri. After v3 is served, a tap still plays the
     * cached v2. Setting failedUri first forces a new download that overwrites it with v3.
     */
    @Test
    public void failedTrackIsRememberedAndFetchedAgainWithOverwrite() throws Exception {
        new File(served, "evening.mp3").delete();
        tap(1);
        assertEquals(url("evening.mp3"), activity.failedUri);
        assertNull(AudioService.player);
        assertEquals("", nowPlaying());
        serve("evening.mp3", "v2");
        tap(1);
        assertNull(activity.failedUri);
        assertEquals("Evening", nowPlaying());
        serve("evening.mp3", "v3");
        tap(1);
        assertEquals("v2", read(cached("evening.mp3")));
        activity.failedUri = url("evening.mp3");
        tap(1);
        assertEquals("v3", read(cached("evening.mp3")));
        assertNull(activity.failedUri);
    }

    /**
     * Tags are registered for the cached file's path. The long press shows dialog 3 as a
     * ProgressDialog while the tag read is pending. Idling the main looper lets it finish, which
     * removes that dialog and shows the tags.
     */
    @Test
    public void longPressOnCachedTrackReadsItsTagsIntoTheInfoDialog() {
        tap(0);
        String path = cached("morning.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), METADATA_KEY_ARTIST, "Birds");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), METADATA_KEY_GENRE, "Ambient");
        track(0).performLongClick();
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertInfo("Morning", "Dawn", "Birds", "Ambient", path, url("morning.mp3"));
    }

    /**
     * An uncached track shows its title and URL with the tag and path fields empty. For a cached
     * file whose retriever throws, the read fails: a toast appears and dialog 3 is removed, though
     * the progress dialog stays the latest one shown.
     */
    @Test
    public void longPressOnUncachedOrUnreadableTrackShowsTitleAndUrlOrToast() {
        track(1).performLongClick();
        assertInfo("Evening", "", "", "", "", url("evening.mp3"));
        tap(0);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached("morning.mp3")), new IllegalArgumentException());
        track(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
