/*
 * Implemented by CancellableTask and Playlist.Expander; FileDownloader polls it between buffer
 * writes.
 */
package com.lanvelin.helensparingga;

/**
 * Work that can be asked to stop; the worker checks isCancelled() while it runs.
 */
interface Cancellable {
    void cancel();

    boolean isCancelled();
}
