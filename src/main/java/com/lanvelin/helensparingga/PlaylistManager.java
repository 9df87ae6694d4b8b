/*
 * Runs playlist work one request at a time on an IntentService worker thread: loading a playlist
 * from a private file, expanding the current playlist from string-array resources, and saving it.
 * The current playlist is a static field, so it is shared by every service instance and caller.
 * Each step records a PlaylistStatus both in a volatile field and in shared preferences, where the
 * static is... helpers read it without a service instance. Results go out as local broadcasts.
 * Cancel requests skip the queue in onStartCommand and flag the loader, the expander and a
 * service-wide cancelled flag, which the worker checks after each step.
 */
package com.lanvelin.helensparingga;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The "PlaylistManager" service loads, expands and saves playlists and reports the results
 * as local broadcasts.
 */
public class PlaylistManager extends IntentService {

    /**
     * Loads a playlist from a file. Broadcasts ACTION_PLAYLIST_LOADED or
     * ACTION_PLAYLIST_NOT_LOADED containing the file name in EXTRA_FILENAME.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager.action.LOAD";
    /**
     * Expands the current playlist from four string-array resources and broadcasts
     * ACTION_PLAYLIST_EXPANDED, or ACTION_ERROR with the playlist id. When
     * EXTRA_SAVE_AFTER_EXPANDING is set, it also saves the result.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager.action.EXPAND";
    /**
     * Saves the current playlist to a file. Broadcasts ACTION_PLAYLIST_SAVED
     * containing the file name in EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager.action.SAVE";
    /**
     * Cancels the current action.
     */
    private static final String ACTION_CANCEL = "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager.action.CANCEL";
    /**
     * Action that is sent when a playlist has been loaded.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Action that is sent when a playlist has not been loaded but there was a problem.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action that is sent when a playlist has been saved.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Action that is sent when a playlist has been expanded.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Action that is sent when there's a playlist loading, expanding or saving error.
     */
    private static final String ACTION_ERROR = "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager.broadcast.ERROR";

    /**
     * The playlist file name extra.
     */
    private static final String EXTRA_FILENAME = "com.lanvelin.helensparingga.PlaylistManager.extra.FILENAME";
    /**
     * Value is in milliseconds. A value of 0 or less disables the staleness check. If the extra is
     * absent, the load uses a default of 24 hours (86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE = "com.lanvelin.helensparingga.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Sent on PLAYLIST_LOADED, PLAYLIST_EXPANDED, and the ERROR broadcasts that follow a failed or
     * cancelled expansion.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.lanvelin.helensparingga.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only by the expand action; the save runs only after an expansion that completes without
     * a cancel.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvelin.helensparingga.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four ids name string arrays that line up by index, and the files array decides how
     * many tracks there are.
     */
    private static final String EXTRA_FILES_RESOURCE_ID = "com.lanvelin.helensparingga.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.lanvelin.helensparingga.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.lanvelin.helensparingga.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.lanvelin.helensparingga.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name() on ERROR and PLAYLIST_NOT_LOADED broadcasts, the same form
     * readStatus parses with valueOf.
     */
    private static final String EXTRA_STATUS = "com.lanvelin.helensparingga.PlaylistManager.extra.STATUS";
    // The current playlist.
    private static Playlist currentPlaylist = null;
    /**
     * This mirrors the value persisted under "STATUS", which the static readers such as
     * readStatus() use, because they have no service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The handler for the current load or save; onStartCommand and onDestroy mark it CANCELLED
     * from the main thread, hence volatile.
     */
    private volatile Playlist.FileHandler loader;
    /**
     * Set only by the expand action and never cleared, so the load action's cancel check also sees
     * an expander cancelled during an earlier request.
     */
    private volatile Playlist.Expander expander;
    /**
     * This flag is set on the main thread in onStartCommand and read on the worker thread, so it
     * is volatile. Nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to super becomes the name of the IntentService worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * With max age 0, a load from this intent accepts any saved timestamp, however old and even
     * one in the future.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // a max age of 0 disables the staleness check
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled. On cancel,
     * the status is left at whatever it was before the call.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // A new handler for each load, stored in the field so that onStartCommand can cancel this
        // read.
        this.loader = new Playlist.FileHandler();
        if (this.loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                // FileNotFoundException escapes load with the handler still RUNNING and is mapped
                // to NOT_FOUND by the first catch below.
                this.loader.load(this, fileName);
                // After a normal return the state is FINISHED or CANCELLED, because load rethrows
                // every IOException it marks FAILED.
                if (!this.loader.isCancelled() && this.loader.state != Playlist.FileHandler.State.FAILED) {

                    long age = now - this.loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 3 hours old gives an age of
                    // 10,800,000, so the playlist is FRESH. A negative age, meaning a timestamp in
                    // the future, counts as STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Builds the playlist from the handler's fields; the track list is copied.
                        Playlist playlist = new Playlist(this.loader, this);

                        // AudioService hears of the playlist here even if a cancel then stops
                        // onHandleIntent from making it current.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service that the playlist has been loaded
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    } else {
                        // The file was read but is not used; currentPlaylist keeps its old value
                        // and onHandleIntent broadcasts NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.state == Playlist.FileHandler.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This must stay above the IOException catch because FileNotFoundException is a
                // subclass; reversing the order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other read failure, such as a truncated file raising EOFException, ends as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached on STALE, NOT_FOUND, ERROR_LOADING and cancel; onHandleIntent tells them apart
        // through the status and the cancel flags.
        return null;
    }

    /**
     * Returns UNKNOWN if nothing was stored. Stored values are enum names, so renaming a
     * PlaylistStatus constant makes valueOf throw for a value already stored. The value survives
     * the process, so it may describe an operation that never finished.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one used in putStatus.
        SharedPreferences preferences = wrapper.getSharedPreferences(
                "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager",
                Context.MODE_PRIVATE);
        // contains() keeps a missing key at UNKNOWN without parsing anything.
        if (preferences != null && preferences.contains("STATUS")) {
            readStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * Equals the start of every action and broadcast constant in this class; the extra keys do not
     * start with it.
     */
    public static String getPrefix() {
        return "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param customPlaylist the custom playlist.
     */
    static void setCurrentPlaylist(Playlist customPlaylist) {
        // The field is static, so it outlives service instances and is shared with every caller.
        currentPlaylist = customPlaylist;
    }

    /*
        Saves the given playlist to the named file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set again here even when the save action has already set it, because the
            // expand action also calls this method and arrives with EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Storing the handler in loader exposes it to onStartCommand, but save never checks
            // for a cancel, so a cancel does not stop a save in progress.
            this.loader = new Playlist.FileHandler(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                // Writes under the given name in the app's private files, replacing any earlier
                // file of that name.
                this.loader.save(this, fileName);
                // Status is set before the broadcast, so receivers that call readStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on an IOException or on invalid arguments.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError reads ERROR_SAVING from the field set just above; a null file name leaves
        // EXTRA_FILENAME off, and no playlist id is sent.
        broadcastError(fileName, null);
    }

    /**
     * Updates both the field and the persisted copy. Every caller here runs on the IntentService
     * worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        // broadcastError and the NOT_LOADED broadcast read this field, so it must be set before
        // either one is sent.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Sent only after SAVED is stored, and carries nothing but the file name.
     */
    private void broadcastSaved(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "com.lanvelin.helensparingga.Audioplayer_1595822958_ff83cc3aeb.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum's name, the form readStatus turns back into a constant with
                // valueOf.
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the failure status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when it is non-null, so a received ERROR may lack either the
        // file name or the playlist id.
        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    // This always returns the app's current playlist, whether loaded, expanded or not
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they need no service
     * instance; any status other than the ones each names gives false.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is created before any intent is handled, because every broadcast path depends on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, cancel a load that is still in progress.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                // The handler's load polls this state between tracks through isCancelled, so
                // setting it stops a read at the next track.
                if (this.loader.state == Playlist.FileHandler.State.PENDING || this.loader.state == Playlist.FileHandler.State.RUNNING) {
                    this.loader.state = Playlist.FileHandler.State.CANCELLED;
                }
            }
        }
        // Cancel an expansion that is still in progress.
        if (this.expander != null) {
            // Cancelling a running expander stops it before its next track, and build then returns
            // null.
            if (this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Requests are handled in arrival order on one worker thread; a null intent or an
            // unknown action does nothing.
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the file name is checked, so even a request with no
                // name shows as loading until the error status replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default max age is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms. createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                // A missing or empty name goes straight to ERROR_LOADING without creating a
                // loader.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation takes precedence over a successful load: currentPlaylist is not
                    // replaced and an error is broadcast.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // Example: a cancel during the read leaves the loader CANCELLED,
                        // loadPlaylist returns null with the status still LOADING, and this branch
                        // replaces that with CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; unlike ERROR, this
                        // broadcast always carries the file name, which is known to be non-empty
                        // here.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load did not happen, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status is set first so that broadcastError puts ERROR_LOADING in
                    // EXTRA_STATUS; a null name leaves EXTRA_FILENAME off.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Stored before any resource is read, so isExpanding and isLoadingOrExpanding
                // report the expansion while the arrays are read.
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot is taken so that a concurrent setCurrentPlaylist cannot change the
                // source midway through expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist;
                // Both start null, so the path with no current playlist reports only a status.
                String fileName = null;
                String playlistId = null;
                // With no current playlist there is nothing to expand, and the final else reports
                // ERROR_EXPANDING.
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.playlistId;
                    // All four resource ids are expected. A missing extra yields 0, which is not a
                    // valid resource id for getStringArray.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables saving, but a missing (null) name does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    expandedPlaylist = null;
                    // A cancel that arrived before this intent was handled stops the expansion
                    // before any work is done.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source's id and service, so the expanded
                            // playlist keeps the same id; name, description, folder and type are
                            // copied across below.
                            this.expander = new Playlist.Expander(sourcePlaylist.playlistId, sourcePlaylist.service);
                            if (this.expander != null) {
                                // Resources.NotFoundException from getStringArray is not caught
                                // here, so it leaves onHandleIntent with the stored status still
                                // EXPANDING.
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] types = resources.getStringArray(trackTypesResourceId);

                                this.expander.name = sourcePlaylist.name;
                                this.expander.description = sourcePlaylist.description;
                                // The folder must be set before expand runs, because expand builds
                                // each URL from service + folder + file name.
                                this.expander.folder = sourcePlaylist.folder;
                                this.expander.type = sourcePlaylist.type;

                                // expand runs on this thread; a cancel from onStartCommand can
                                // stop it between tracks, after which build returns null.
                                expandedPlaylist = this.expander
                                        .expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // This is checked even when a playlist was built. Cancellation wins and
                    // returns without replacing currentPlaylist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Non-null here means the expansion finished without a cancel, since a
                    // cancelled expander returned above.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is given the source playlist, before currentPlaylist
                        // is swapped for the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The swap happens just before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs in the same handler call, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Saves expandedPlaylist itself rather than reading currentPlaylist
                            // again, so a later setCurrentPlaylist cannot change what is written.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when no playlist was built and no cancel was seen, such as when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // fileName is still null on this path, so the error carries only the status.
                    broadcastError(null, fileName);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // If there is no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Reads the static field, so the save writes whatever was set last, whether it was
                // loaded, expanded or passed to setCurrentPlaylist.
                Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, which is how a cancel reaches work
     * already running on the worker thread. The cancel intent is still queued and does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The worker checks this flag after loadPlaylist returns and before an expansion
                // starts.
                this.cancelled = true;
                if (this.loader != null) {
                    // Sets state directly; load polls it between tracks, while a save in progress
                    // ignores it.
                    this.loader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() without a start id stops the service even if other start requests are
                // pending.
                this.stopSelf();
            }
        }
        // super queues the intent for onHandleIntent and returns START_NOT_STICKY, since this
        // class never calls setIntentRedelivery(true).
        return super.onStartCommand(intent, flags, startId);
    }
}
