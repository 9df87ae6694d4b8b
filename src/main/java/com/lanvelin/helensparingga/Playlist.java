/*
 * Keeps a playlist as an immutable value with a copied, unmodifiable track list, plus two helpers
 * that produce one. FileHandler moves a playlist to and from a private app file in a fixed binary
 * layout: the save time, six header strings, a track count, then four strings per track. Expander
 * builds tracks from parallel string arrays and forms each track URL by joining service, folder
 * and file name. Both helpers hold a volatile state that another thread may set to CANCELLED, and
 * they check it between tracks.
 */
package com.lanvelin.helensparingga;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its tracks are served under service + folder.
 */
final class Playlist {
    final String playlistId;
    final String service;
    final String name;
    final String description;
    final String folder;
    final String type;
    /**
     * Built from a copy, so later changes to the list passed in do not show here; add or remove
     * throws UnsupportedOperationException, and a null list throws NullPointerException.
     */
    final List<AudioItem> items;

    Playlist(String playlistId, String service, String name, String description, String folder, String type,
             List<AudioItem> items) {
        this.playlistId = playlistId;
        this.service = service;
        this.name = name;
        this.description = description;
        this.folder = folder;
        this.type = type;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /**
     * Builds the playlist that a FileHandler has loaded.
     */
    Playlist(FileHandler loaded, Context context) {
        // The handler's items go through the main constructor, which copies them, so reusing the
        // handler later does not change this playlist.
        this(loaded.playlistId, loaded.service, loaded.name, loaded.description, loaded.folder, loaded.type,
                loaded.items);
    }

    /**
     * writeUTF throws NullPointerException on null, so save writes a null field as an empty
     * string, and it reads back empty rather than null.
     */
    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Reads and writes a playlist file in the app's private files; timestamp is when it was saved.
     */
    static final class FileHandler {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * PENDING until load or save starts; volatile because PlaylistManager sets CANCELLED from
         * the main thread while load runs on the worker thread.
         */
        volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch, taken from System.currentTimeMillis by save and read back
         * by load.
         */
        long timestamp;
        String playlistId;
        String service;
        String name;
        String description;
        String folder;
        String type;
        /**
         * Starts empty, so a save from a default handler writes a track count of zero.
         */
        List<AudioItem> items = new ArrayList<AudioItem>();

        FileHandler() {
        }

        FileHandler(Playlist playlist) {
            playlistId = playlist.playlistId;
            service = playlist.service;
            name = playlist.name;
            description = playlist.description;
            folder = playlist.folder;
            type = playlist.type;
            // Shares the playlist's unmodifiable list without copying it; save only reads it.
            items = playlist.items;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // openFileInput throws FileNotFoundException before the try below, so for a missing
            // file the state stays RUNNING rather than FAILED.
            DataInputStream in = new DataInputStream(context.openFileInput(fileName));
            try {
                // Fields are read in exactly the order save writes them; a change to either side
                // must be mirrored on the other.
                timestamp = in.readLong();
                playlistId = in.readUTF();
                service = in.readUTF();
                name = in.readUTF();
                description = in.readUTF();
                folder = in.readUTF();
                type = in.readUTF();
                List<AudioItem> loaded = new ArrayList<AudioItem>();
                // The count is read first, then tracks are read until it reaches zero or a cancel
                // lands, and a cancel keeps the tracks read so far. A negative count reads none,
                // and a truncated file throws EOFException, which sets FAILED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    loaded.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Assigned only after the loop, so a read that throws leaves the earlier items in
                // place.
                items = loaded;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                in.close();
            }
            // A cancel set during the read is not overwritten with FINISHED.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file, so a save that fails midway leaves a
            // shortened file, which a later load reports through EOFException.
            DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            try {
                // The time is taken when the save starts, and PlaylistManager measures the
                // playlist's age from it.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                for (String value : new String[]{playlistId, service, name, description, folder, type}) {
                    // writeUTF throws UTFDataFormatException, an IOException, for a string longer
                    // than 65535 bytes once encoded, which ends the save as FAILED.
                    out.writeUTF(orEmpty(value));
                }
                // The count comes before the tracks because load reads it to know how many tracks
                // follow.
                out.writeInt(items.size());
                for (AudioItem item : items) {
                    out.writeUTF(orEmpty(item.title));
                    out.writeUTF(orEmpty(item.url));
                    out.writeUTF(orEmpty(item.description));
                    out.writeUTF(orEmpty(item.type));
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                out.close();
            }
            // save never checks for a cancel, so a save that returns normally always ends
            // FINISHED.
            state = State.FINISHED;
        }
    }

    /**
     * Turns the playlist's file names, titles, descriptions and types into its tracks. The arrays
     * go by the files; a shorter array leaves its field empty.
     */
    static final class Expander implements Cancellable {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        final String playlistId;
        final String service;
        String name;
        String description;
        String folder;
        String type;
        /**
         * Volatile because cancel() is called from the main thread while expand runs on the worker
         * thread.
         */
        volatile State state = State.PENDING;
        /**
         * Filled by expand and copied by the Playlist constructor in build, so the built playlist
         * does not share it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        Expander(String playlistId, String service) {
            this.playlistId = playlistId;
            this.service = service;
        }

        @Override
        public void cancel() {
            state = State.CANCELLED;
        }

        @Override
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Example: 3 files and 2 titles give the third track an empty title; entries beyond
         * files.length in the other arrays are ignored.
         */
        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that lands before expand keeps the state CANCELLED, and the loop then adds
            // nothing.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The URL is joined with no separator added: service "S/", folder "F/" and file
                // "t.mp3" give "S/F/t.mp3", and a null service or folder adds nothing. Calling
                // expand again appends more tracks to the same list.
                items.add(new AudioItem(at(titles, i), orEmpty(service) + orEmpty(folder) + files[i],
                        at(descriptions, i), at(types, i)));
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        Playlist build() {
            // Returns null after any cancel, even one that lands after expand finished.
            return isCancelled() ? null : new Playlist(playlistId, service, name, description, folder, type, items);
        }
    }
}
