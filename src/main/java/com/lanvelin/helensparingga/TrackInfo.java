/*
 * Holds a track's three tags as final fields. TrackInfoTask replaces any tag that is absent with
 * an empty string.
 */
package com.lanvelin.helensparingga;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    final String album;
    final String artist;
    final String genre;

    TrackInfo(String album, String artist, String genre) {
        this.album = album;
        this.artist = artist;
        this.genre = genre;
    }
}
