/*
 * A one-way flag: once cancel() has run, isCancelled() stays true, because nothing here resets it;
 * FileDownloader creates a fresh one for each download.
 */
package com.lanvelin.helensparingga;

/**
 * Cancelled from the main thread and checked on a worker thread, hence volatile.
 */
class CancellableTask implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
