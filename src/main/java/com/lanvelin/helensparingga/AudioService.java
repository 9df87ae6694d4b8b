/*
 * Keeps at most one MediaPlayer alive: play releases the previous player before preparing a new
 * one, and switching to a playlist with a different id stops playback. All state is static and
 * guarded by the class lock.
 */
package com.lanvelin.helensparingga;

import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The app's player: one MediaPlayer for the process, playing tracks of one playlist at a time.
 */
final class AudioService {
    static MediaPlayer player;
    private static String playlistId;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        setPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        setPlaylist(playlist);
    }

    /**
     * A playlist with another id stops what is playing.
     */
    private static synchronized void setPlaylist(Playlist playlist) {
        // A null playlist counts as id null, so going from a playlist to none also stops playback.
        String id = playlist != null ? playlist.playlistId : null;
        if (!TextUtils.equals(id, playlistId)) {
            stop();
            playlistId = id;
        }
    }

    static synchronized void play(String path) throws IOException {
        stop();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // prepare is synchronous and blocks the caller until the source is ready.
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            // Released on failure so a half-prepared player is not kept; player stays null because
            // stop already ran.
            mediaPlayer.release();
            throw e;
        }
        mediaPlayer.start();
        player = mediaPlayer;
    }

    static synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
