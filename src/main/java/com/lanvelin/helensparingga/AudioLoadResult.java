/*
 * Immutable pair handed to AudioLoader.Listener.onLoaded once a track's file is ready.
 */
package com.lanvelin.helensparingga;

/**
 * A track that is in the cache: its URL and the local file that holds it.
 */
final class AudioLoadResult {
    final String url;
    final String path;

    AudioLoadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
