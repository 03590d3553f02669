package com.mivorio.dev905094.app1036326;

/**
 * Receives a file's tags from AssetInfoTask or LocalInfoTask, on the main thread; null when the
 * file could not be read.
 */
public interface InfoCallback {
    /**
     * info is null when reading failed, so check before use.
     */
    void onTrackInfo(TrackInfo info);
}
