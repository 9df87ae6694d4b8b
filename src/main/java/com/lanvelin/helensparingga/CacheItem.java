/*
 * Holds the cache state for one URL in mutable, package-visible fields; only url is fixed. A new
 * item starts with an empty file name and path, status READY and state NONE.
 */
package com.lanvelin.helensparingga;

/**
 * One cached URL: where its file is, how big it is and how far its download got.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    enum State { NONE, DOWNLOADED }

    final String url;
    String fileName = "";
    String path = "";
    int size;
    boolean downloaded;
    Status status = Status.READY;
    State state = State.NONE;

    CacheItem(String url) {
        this.url = url;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
