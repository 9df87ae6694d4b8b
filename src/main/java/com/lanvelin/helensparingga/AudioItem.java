/*
 * Immutable value holding one playlist track's title, address, description and type, all set by
 * the constructor.
 */
package com.lanvelin.helensparingga;

/**
 * One track of a playlist.
 */
final class AudioItem {
    final String title;
    final String url;
    final String description;
    final String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
