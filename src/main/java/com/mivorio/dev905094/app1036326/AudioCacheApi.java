package com.mivorio.dev905094.app1036326;

/** What the screens hold of the offline cache; AudioCacheService implements it. */
public interface AudioCacheApi {
}
