/*
 * Checks AudioCacheMap on its own. A map saved to an app file and read back keeps each item's
 * fields and its recency order. A map built with a limit of two evicts the least recently used
 * entry through its listener. A malformed file makes load throw. Separate checks cover names
 * generated from URLs.
 */
package com.lanvelin.helensparingga;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final Application app = RuntimeEnvironment.getApplication();
    final Cancellable go = new CancellableTask();

    @Test
    public void saveAndLoadKeepFieldsAndRecency() throws Exception {
        AudioCacheMap m = new AudioCacheMap();
        m.setFileName("u1", "a.mp3");
        m.setSizeAndStatus("u1", 7, CacheItem.Status.DOWNLOADED);
        m.setDownloaded("u1", true);
        m.setState("u1", CacheItem.State.DOWNLOADED);
        m.setPath("u2", "/x/b.mp3");
        m.setDownloaded("u2", true);
        // Reading u1 makes it more recently used than u2. Save keeps that order, so the reloaded
        // two-entry map evicts u2 when u3 is added.
        m.getItem("u1");
        m.save(app, "m", go);
        List<String> dropped = new ArrayList<>();
        // The listener gets the URL, the path and a deleted flag. It records them joined, so u2's
        // eviction reads "u2/x/b.mp3true".
        AudioCacheMap r = new AudioCacheMap(2, (url, path, deleted) -> dropped.add(url + path + deleted));
        r.load(app, "m", go);
        // u3 is the third entry in a map of two, which forces one eviction.
        r.setSize("u3", 0);
        assertEquals(Arrays.asList("u2/x/b.mp3true"), dropped);
        CacheItem i = r.getItem("u1");
        assertEquals(Arrays.asList("a.mp3", 7, true, CacheItem.Status.DOWNLOADED, CacheItem.State.DOWNLOADED),
                Arrays.asList(i.fileName, i.size, i.downloaded, i.status, i.state));
        assertEquals(new File(r.getDirectory(), "a.mp3").getPath(), r.getFilePath("u1"));
        // A line with only two tab-separated fields replaces the saved file. load must throw
        // IOException for it rather than return a partial map.
        Files.write(app.getFileStreamPath("m").toPath(), "u\tx\n".getBytes());
        try {
            r.load(app, "m", go);
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * A URL that already has a name keeps it. A URL ending in a slash has no file part, so it
     * falls back to the name "audio".
     */
    @Test
    public void generatedNameStaysWithItsUrl() {
        AudioCacheMap m = new AudioCacheMap();
        m.setFileName("http://h/x/a.mp3", "a.mp3");
        assertEquals("a.mp3", m.generateFileName("http://h/x/a.mp3"));
        assertEquals("audio", m.generateFileName("http://h/"));
    }
}
