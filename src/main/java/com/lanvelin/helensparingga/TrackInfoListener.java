/*
 * Receives a track's tags once TrackInfoTask finishes reading them.
 */
package com.lanvelin.helensparingga;

interface TrackInfoListener {
    /**
     * @param mediaData the file's tags, or null when it has none
     */
    void onTrackInfo(TrackInfo mediaData);
}
