package com.mivorio.dev905094.app1036326;

/** Told when the status of a cache entry changes. */
public interface StatusListener {
    /**
     * Called with the entry's key and the state it has just moved to.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
