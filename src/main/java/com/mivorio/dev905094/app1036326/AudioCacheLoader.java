package com.mivorio.dev905094.app1036326;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.ObjectInputStream;

/**
 * Reads a cache index file (FILENAME, in the app's files) into a map, publishes it in
 * AudioCacheService's registry under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The index file's map, or null when there is no such file. */
    static AudioCacheMap read(Context context, String fileName) throws Exception {
        // getFileStreamPath and openFileInput both refer to this name in the app's private files
        // folder.
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }
        // Built with no delete listener. Its entries come only from the file.
        AudioCacheMap map = new AudioCacheMap(null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            if (map != null) {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev905094.app1036326.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras, FILENAME included, are copied, so receivers can tell which
        // load finished.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
