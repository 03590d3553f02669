/*
 * Records one finished download in a named cache index and writes that index back to its file,
 * from a background service.
 */
package com.mivorio.dev905094.app1036326;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache index file
 * AUDIO_CACHE_FILENAME, which is not the service's current one, and broadcasts SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each request runs with the cache notification shown, as AudioCacheSaver's requests do.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mivorio.dev905094.app1036326.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.KEY");
        String result = "SAVED";
        try {
            // A map already held in AudioCacheService's registry is updated in place; otherwise
            // the file is read, and a missing file starts an empty map, so the first download
            // creates the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = AudioCacheLoader.read(this, fileName);
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            // setPath deletes any different file the entry named before.
            map.setPath(key, intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.PATH"));
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, in reading, updating or writing, makes the broadcast ERROR.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev905094.app1036326.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
