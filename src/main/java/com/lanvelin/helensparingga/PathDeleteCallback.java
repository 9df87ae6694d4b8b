package com.lanvelin.helensparingga;

/**
 * Keeps the service and the path of the deleted file, though onResult reads neither.
 */
final class PathDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService service;
    final String path;
    PathDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }
    // The result of deleting a merged cache file is ignored.
    @Override
    public final void onResult(boolean deleted) {
    }
}
