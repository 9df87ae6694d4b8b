/*
 * Drives the player screen from two asynchronous sources: AudioCacheService, bound in onCreate,
 * supplies cacheController once connected, and PlaylistManager broadcasts tell when the playlist
 * is ready. A tap goes through AudioLoader to the cache and then to AudioService.play. A long
 * press either reads tags from the cached file on a TrackInfoTask, with dialog 3 showing
 * meanwhile, or opens dialog 2 at once. The dialog's text lives in activity fields so
 * onCreateDialog can build dialog 2 from them.
 */
package com.lanvelin.helensparingga;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks; a tap plays a track through the audio cache, a
 * long press shows its info (dialog 2, with dialog 3 while the file's tags are read).
 */
// CHECKSTYLE:OFF
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILE_NAME = "playlist";
    static final String CACHE_FILE_NAME = "audio_cache";
    /**
     * The setting that names the host serving the playlist's files.
     */
    static final String SERVICE_SETTING = "playlist_service";
    private static final String PLAYLIST_EXTRA = "com.lanvelin.helensparingga.PlaylistManager.extra.";

    /**
     * Set when a load fails with -1 or -3; the next tap on that URL forces an overwrite and clears
     * it.
     */
    String failedUri;
    /**
     * The dialog fields are read by onCreateDialog when dialog 2 is built and are set before each
     * showDialog(2).
     */
    String dialogTitle;
    String dialogAlbum;
    String dialogArtist;
    String dialogGenre;
    String dialogNote;
    String dialogUrl;
    /**
     * True while dialog 2 is up; its dismiss listener clears it.
     */
    boolean showingTrackInfo;
    /**
     * Null until the cache service connects and again after it disconnects; every caller checks it
     * first.
     */
    CacheController cacheController;
    /**
     * Set when a tag read starts and cleared when its info dialog opens.
     */
    private TrackInfoTask trackInfoTask;
    private TextView nowPlaying;
    private final TrackAdapter adapter = new TrackAdapter();
    private final CacheConnection connection = new CacheConnection();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        RecyclerView trackList = findViewById(R.id.track_list);
        // A one-column grid, so tracks appear as a single list.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        String prefix = PlaylistManager.getPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below is started, so its answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent cacheIntent = new Intent("com.lanvelin.helensparingga.AudioCache.action.START", null, this, AudioCacheService.class);
        // Started as well as bound, so the service keeps running after this activity unbinds.
        startService(cacheIntent);
        bindService(cacheIntent, connection, BIND_AUTO_CREATE);
        // The load answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads to
        // expandBasePlaylist.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * With no saved playlist, the base playlist is made from the resources and expanded from the
     * string arrays, then saved.
     */
    private void expandBasePlaylist() {
        // The host comes from the setting, falling back to the default in the string resources.
        String service = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SERVICE_SETTING, getString(R.string.playlist_service));
        // The playlist starts with no tracks; the EXPAND request fills them from the arrays and
        // saves the result under the playlist file name.
        PlaylistManager.setCurrentPlaylist(new Playlist(
                getString(R.string.playlist_id), service, getString(R.string.playlist_name), "",
                getString(R.string.playlist_folder), "", Collections.<AudioItem>emptyList()));
        Intent intent = new Intent(PlaylistManager.getPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * A track whose last load failed is fetched again, overwriting what the cache holds.
     */
    void playTrack(AudioItem item) {
        if (cacheController != null) {
            // For example, after a load of a URL fails with -1, failedUri equals that URL, so the
            // next tap on it passes overwrite true and clears failedUri; tapping another track
            // leaves it set.
            boolean overwrite = item.url.equals(failedUri);
            if (overwrite) {
                failedUri = null;
            }
            // Each tap makes a new loader, which stays registered until a broadcast about its URL
            // arrives.
            new AudioLoader(this, item.url, new TrackLoadListener(this, item)).load(cacheController, overwrite);
        }
    }

    private void play(AudioItem item, AudioLoadResult response) {
        try {
            AudioService.play(response.path);
            // The title changes only after playback has started.
            nowPlaying.setText(item.title);
        } catch (IOException e) {
            Toast.makeText(this, R.string.unable_to_play, Toast.LENGTH_LONG).show();
        }
    }

    boolean showTrackInfo(AudioItem item) {
        // Without a connected controller the uncached dialog is used, even for a track that is
        // cached.
        if (cacheController != null && cacheController.isCached(item.url)) {
            showDialog(3);
            trackInfoTask = new TrackInfoTask(new TrackInfoDialogListener(this, item), new TrackInfoFailure(this));
            // Dialog 3 stays up until the task calls one of its two callbacks, both of which
            // remove it.
            trackInfoTask.execute(cacheController.getCacheFilePath(item.url));
        } else {
            new UncachedTrackInfoDialog(this, item).run();
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * The note tells where the cache holds the track's file.
     */
    private void fillNote() {
        // When the track is not cached, dialogNote keeps the value the caller set.
        if (cacheController != null && cacheController.isCached(dialogUrl)) {
            dialogNote = cacheController.getCacheFilePath(dialogUrl);
        }
    }

    private void removeInfoDialog() {
        // Removing rather than dismissing discards the built dialog, so the next showDialog(2)
        // calls onCreateDialog again with the new fields.
        removeDialog(2);
    }

    private void forgetTrackInfoTask() {
        trackInfoTask = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The text is fixed when the dialog is built; later showDialog(2) calls reuse it until
            // removeDialog(2).
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(getString(R.string.track_info, dialogAlbum, dialogArtist, dialogGenre, dialogNote, dialogUrl))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(shown -> showingTrackInfo = false);
            return dialog;
        }
        if (id == 3) {
            // Indeterminate, because reading the tags reports no progress.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Any other id falls back to the Activity default.
        return super.onCreateDialog(id);
    }

    /**
     * Plays a track once the cache has it; a failed load is remembered so the next tap fetches it
     * again.
     */
    static final class TrackLoadListener implements AudioLoader.Listener {
        final AudioplayerActivity player;
        final AudioItem item;

        TrackLoadListener(final AudioplayerActivity player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onLoaded(final AudioLoadResult response) {
            // The result is passed on together with the item this listener was created for.
            player.play(item, response);
        }

        @Override
        public final void onError(final String uri, final int failure) {
            // Only error codes -3 and -1 remember the failed address.
            if (failure == -3 || failure == -1) {
                // Other codes leave failedUri unchanged, so any earlier value stays.
                player.failedUri = uri;
            }
        }
    }

    /**
     * Shows the info dialog with the tags read from the cached file.
     */
    static final class TrackInfoDialogListener implements TrackInfoListener {
        final AudioplayerActivity player;
        final AudioItem item;

        TrackInfoDialogListener(final AudioplayerActivity player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo mediaData) {
            // Dialog 3 is removed before the info dialog is filled and shown.
            player.removeDialog(3);

            player.removeInfoDialog();

            player.dialogTitle = item.title;
            // Null track info still opens the dialog, with album, artist and genre blank, not left
            // over from an earlier track.
            if (mediaData != null) {
                player.dialogAlbum = mediaData.album;
                player.dialogArtist = mediaData.artist;
                player.dialogGenre = mediaData.genre;
            } else {
                player.dialogAlbum = "";
                player.dialogArtist = "";
                player.dialogGenre = "";
            }
            player.dialogNote = "";
            player.dialogUrl = item.url;

            // fillNote replaces the blank note with the cache path when the track is cached.
            player.fillNote();
            player.showingTrackInfo = true;
            player.forgetTrackInfoTask();
            // showingTrackInfo is set before the dialog shows, so it already reads true once the
            // dialog is up.
            player.showDialog(2);
        }
    }

    /**
     * Shows the info dialog for a track that is not in the cache.
     */
    static final class UncachedTrackInfoDialog implements Runnable {
        final AudioplayerActivity player;
        final AudioItem item;

        UncachedTrackInfoDialog(final AudioplayerActivity player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Used when no track info is available: title and url come from the item, and every
            // other field is blank.
            player.removeDialog(3);

            player.removeInfoDialog();
            // Unlike the listener with track info, forgetTrackInfoTask runs here before the fields
            // are set.
            player.forgetTrackInfoTask();

            player.dialogTitle = item.title;
            player.dialogAlbum = "";
            player.dialogArtist = "";
            player.dialogGenre = "";
            player.dialogNote = "";
            player.dialogUrl = item.url;

            player.fillNote();
            player.showingTrackInfo = true;
            player.showDialog(2);
        }
    }

    /**
     * Tells that the cached file's tags could not be read.
     */
    static final class TrackInfoFailure implements Runnable {
        final AudioplayerActivity player;

        TrackInfoFailure(final AudioplayerActivity player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed and a long toast is shown; no info dialog opens.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache file is chosen before cacheController is set, so no tap reaches the
            // service before it has a current file.
            service.setCurrentFile(CACHE_FILE_NAME, true);
            cacheController = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Taps then do nothing, and long presses open only the uncached dialog, until the
            // service connects again.
            cacheController = null;
        }
    }

    /**
     * Lists the current playlist once it is loaded or expanded; with none saved, expands one.
     */
    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the prefix comes from PlaylistManager; LOADED and EXPANDED
            // both refresh the list.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBasePlaylist();
            } else {
                Playlist playlist = PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The adapter keeps the playlist's own list, not a copy.
                    adapter.setItems(playlist.items);
                }
            }
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Empty until the first playlist arrives, so the list shows no rows.
         */
        private List<AudioItem> items = Collections.emptyList();

        void setItems(List<AudioItem> items) {
            this.items = items;
            // Redraws the whole list at once.
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout's root must be a TextView, since it is cast.
            return new TrackHolder((TextView) getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = items.get(position);
            holder.title.setText(item.title);
            // Each bind sets new listeners, so a recycled row acts on the track it now shows.
            holder.title.setOnClickListener(view -> playTrack(item));
            holder.title.setOnLongClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
