package com.mivorio.dev905094.app1036326;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's index: one CacheItem per track URI. The files live in one cache folder,
 * which AudioCacheService sets when it is created.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Static, so every map resolves file names against the same folder. While it is null, paths
     * come out as bare file names.
     */
    static String cacheDir;

    /**
     * ConcurrentHashMap, so a null key throws NullPointerException in get and put. isInCache,
     * isDownloaded and getCacheItem check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem getOrCreateItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /** A new file in the cache folder for the URI, named after it. */
    public String getTempPath(String uri) {
        // Example: at 1000 ms, a uri ending in /song.mp3 gives cacheDir/1000_song.mp3. The time
        // prefix keeps repeated downloads of one uri apart.
        return new File(cacheDir, System.currentTimeMillis() + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /** Points the entry at a file; a file it pointed at before is deleted. */
    public void setPath(String key, String path) {
        CacheItem item = getOrCreateItem(key);
        // Read before fileName changes, so the old file can still be found.
        String oldPath = getFilePath(key);
        // Only the name is kept. The folder part of path is dropped and the file is looked up in
        // cacheDir.
        item.fileName = new File(path).getName();
        File oldFile = new File(oldPath);
        // Nothing is deleted when there was no old file, when the new name is the same, or when
        // the old file is already gone.
        if (oldPath.length() > 0 && !oldPath.equals(getFilePath(key)) && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, oldPath, deleted);
            }
        }
    }

    /** The path of the entry's file, or of a file name in the cache folder; "" when there is none. */
    public String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        // A string that is not a key is treated as a file name in the cache folder.
        String name = item != null ? item.fileName : keyOrFileName;
        return name == null || name.length() == 0 ? "" : new File(cacheDir, name).getPath();
    }

    public boolean isInCache(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the entry has a file: downloaded, or being downloaded. */
    public boolean isDownloaded(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName.length() > 0;
    }

    public CacheItem getCacheItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A null or unknown key gets CacheItem.empty() instead of null.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getCacheItem(key).status;
    }

    /** A change of status is told to the status listener. */
    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = getOrCreateItem(key);
        // Setting the same state again tells no one.
        if (item.status != state) {
            item.status = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public void setComplete(String key, boolean complete) {
        getOrCreateItem(key).complete = complete;
    }

    public void updateProgress(String key, int progress) {
        getOrCreateItem(key).progress = progress;
    }

    /** Remembers where a cached track resumes. */
    public void setPosition(String key, int position) {
        // Unlike the other setters, an unknown key is ignored rather than created.
        CacheItem item = items.get(key);
        if (item != null) {
            item.position = position;
        }
    }

    /** Takes the other map's entries that this one lacks, or has without a complete file. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // A complete entry of ours is always kept. Taken entries are the other map's own
            // objects, not copies.
            if (mine == null || (!mine.complete && entry.getValue().complete)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Entries read are added on top of existing ones, and a key already present is replaced.
        items.putAll((Map<String, CacheItem>) in.readObject());
    }

    void write(ObjectOutputStream out) throws IOException {
        // A plain HashMap snapshot is written, which is the Map that read() expects back.
        out.writeObject(new HashMap<>(items));
    }
}
