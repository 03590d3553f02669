package com.mivorio.dev905094.app1036326;

import java.io.Serializable;

/**
 * One entry of the offline cache: the state of a track's download and its file in the cache
 * folder.
 */
public class CacheItem implements Serializable {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * NONE until a download or playback sets another state.
     */
    public CacheState status = CacheState.NONE;
    /** True once the whole file is in the cache. */
    public boolean complete;
    /** The file's name inside the cache folder (AudioCacheMap.getFilePath gives its path). */
    public String fileName = "";
    public int progress;
    /** Where playback of the cached track resumes, in milliseconds. */
    public int position;

    /**
     * A new entry on every call, so callers may change it.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
