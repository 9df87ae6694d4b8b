/*
 * Reads the tags in doInBackground on a worker thread. AsyncTask then hands that result to
 * onPostExecute on the main thread. Both "no tags" and "unreadable file" return null, so the
 * failed flag carries the difference from one thread to the other. onPostExecute uses it to choose
 * between the listener and onFailure.
 */
package com.lanvelin.helensparingga;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the album, artist and genre tags of a local file off the main thread. The listener gets
 * them, or null when the file has none; onFailure runs when the file can't be read.
 */
final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoListener listener;
    private final Runnable onFailure;
    /**
     * Written on the worker thread and read on the main thread, so it is volatile.
     */
    private volatile boolean failed;

    TrackInfoTask(TrackInfoListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read. A call with no paths throws
            // ArrayIndexOutOfBoundsException, which the RuntimeException catch below turns into a
            // failure.
            retriever.setDataSource(paths[0]);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // When all three tags are missing, the listener gets null instead of a TrackInfo of
            // three empty strings.
            if (album == null && artist == null && genre == null) {
                return null;
            }
            return new TrackInfo(album != null ? album : "", artist != null ? artist : "", genre != null ? genre : "");
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            // Any error from release is swallowed here. An exception thrown from finally would
            // otherwise replace the result being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (failed) {
            onFailure.run();
        } else {
            listener.onTrackInfo(trackInfo);
        }
    }
}
