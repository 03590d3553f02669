package com.mivorio.dev905094.app1036326;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService's registry holds under FILENAME to the cache index file
 * of that name, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE rewrites the file's contents from the start.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            map.write(out);
        }
    }

    /** Started as a foreground service, it shows a notification on the cache's channel. */
    static void startForeground(android.app.Service service) {
        // The "audio_cache" channel must already exist for this notification to show on platform
        // versions that have notification channels.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground in onCreate, before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR also covers a name that has no map in the registry.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev905094.app1036326.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, only the file name is passed on, not the request's other extras.
        broadcast.putExtra("com.mivorio.dev905094.app1036326.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
