/*
 * Keeps an in-memory map of cached audio items for one "current" cache file, and runs the helper
 * services that download files and save, load or update those maps. It then turns their local
 * broadcasts into item state changes and its own AudioCache broadcasts. A static registry keyed by
 * cache file name passes maps between this service and the saver and loader, since their intents
 * carry only the file name. Each started download raises activeDownloads and puts the service in
 * the foreground. Every finish, cancel or error that matches a started download lowers the count,
 * and at zero the map is saved if it changed and the foreground is dropped. Receivers are
 * registered in onCreate and unregistered in onDestroy, which also saves unsaved changes before
 * the map is released.
 */
package com.mivorio.dev905094.app1036326;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry shared by every instance, created on first put and keyed by cache file name.
     * startSave puts the map here because the saver intent carries only the name, and the loader
     * receiver looks loaded maps up here by the same name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate. Every broadcast helper and the status callback use it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private StatusListener listener;
    /**
     * Name of the cache file whose entries cacheMap holds. An empty value means no file has been
     * chosen yet, and setCurrentFile then adopts the present map for the first file instead of
     * saving it.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is in flight. startSave refuses a second save of the same name,
     * and the saver receiver accepts results only for this name and then clears it.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in flight. loadFile skips a repeat request for it, and the
     * loader receiver clears it once a result for that name arrives.
     */
    private String loadingFile;
    /**
     * When non-empty, this file is loaded as soon as the current save ends with any outcome. It is
     * cleared whenever it gets loaded.
     */
    private String nextFile = "";
    /**
     * Dirty tracking: the map counts as changed while lastChangeTime is later than lastSaveTime. A
     * finished save sets lastSaveTime to saveStartTime, not to the finish time, so edits made
     * during the save still count. For example, with a change at 100, a save started at 150, a
     * change at 170 and the save done at 200, lastSaveTime becomes 150, which is below 170, so
     * hasChanged stays true.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started here and not yet finished, cancelled or failed. The foreground
     * notification is held while it is above zero, and every decrement clamps it back to zero.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight, so a repeat download request returns at once. It is created
     * lazily and set back to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Turns the map's deletion outcome into a DELETED broadcast, or into an ERROR broadcast with
     * the path in the message. It is a field initializer, so it already exists when the
     * constructor passes it to the first map.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastFileError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * Map for currentFile that every item operation goes through. Some maps are swapped for one
     * taken from the registry, and the map is null after onDestroy, which is why the public
     * setters check it.
     */
    AudioCacheMap cacheMap;
    private StatusListener statusCallback;

    /**
     * The status callback is built here but attached to a map only in onCreate, switchCurrent and
     * the loader receiver, so status changes on the first map stay silent until onCreate runs.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(this.deleteListener);
        this.statusCallback = new StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState state) {
                // Stamping the change time here makes every status change mark the map dirty, so
                // saveIfChanged and ONLY_IF_CHANGED saves pick it up.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.STATUS", state.name());
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.FILE", key);
                AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(key, state);
                }

            }
        };
    }

    /**
     * An empty or null name is ignored. A null map removes that name's entry instead of storing
     * it.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            // Registry entries are put and removed by cache file name only.
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }

    }

    /**
     * Returns null for an empty or null name and before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Used whenever downloads reach zero and on destroy, so an unchanged map is never written
     * again.
     */
    private void saveIfChanged() {
        if (this.hasChanged()) {
            this.startSave(this.currentFile, this.cacheMap);
        }

    }

    /**
     * Records in private preferences, under "notfound_" plus the name, that this file should no
     * longer be merged. preload reads the same key and skips such files for good, since nothing
     * shown clears it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }

            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still in flight. The map
     * is registered under the name before the saver starts, and the start time is kept so the
     * SAVED result can move lastSaveTime to it.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            intent.putExtra("com.mivorio.dev905094.app1036326.extra.FILENAME", fileName);
            this.savingFile = fileName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * If no map is registered for the file, a fresh one (or, when merge is true, the present one)
     * is registered and a load is started to fill it; otherwise the registered map is reused and,
     * when merge is true, entries from the outgoing map are copied into it.
     */
    private void switchCurrent(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // A new map is made unless merging with a present map. With merge, the present map's
            // entries carry over to the new file and the load then fills the same map.
            if (!merge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(this.deleteListener);
            }
            // A fresh or reused map gets the status callback here, so its changes are broadcast
            // and mark the service dirty.
            this.cacheMap.statusListener = this.statusCallback;
            putCacheMap(fileName, this.cacheMap);
            this.loadFile(fileName);
        } else {
            // A map taken from the registry may have been built without this service's listeners,
            // so both are attached before it becomes current.
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusCallback;
            if (merge && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }

            this.cacheMap = map;
        }

        // Set last, after cacheMap already points at the map for this name.
        this.currentFile = fileName;
    }

    /**
     * Compares timestamps only, so two changes in the same millisecond as the save start are not
     * told apart.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates edit the same notification. The "audio_cache"
     * channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    private void saveToCache(String fileName) {
        this.startSave(fileName, this.cacheMap);
    }

    /**
     * Adding a URI that is already pending has no effect, because the set keeps one copy.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    /**
     * Sent with an empty FILE extra and no message, for failures that carry no detail of their
     * own.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips an empty name and a name already loading. Clearing nextFile when it names this file
     * stops the saver receiver from loading it a second time.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev905094.app1036326.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            this.startService(intent);
            if (fileName.equals(this.nextFile)) {
                this.nextFile = "";
            }

        }
    }

    /**
     * This setter and the ones below do nothing once the map has been released in onDestroy.
     */
    public final void updateProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.updateProgress(key, progress);
        }

    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, state);
        }

    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final void setComplete(String key, boolean complete) {
        if (this.cacheMap != null) {
            this.cacheMap.setComplete(key, complete);
        }

    }

    public final void setPlaybackPosition(String key, int position) {
        if (this.cacheMap != null) {
            this.cacheMap.setPosition(key, position);
        }

    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. It returns false with no map, an empty URI or no connectivity. A
     * cached entry whose file is missing falls through to a new download.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(uri)) {
            return true;
        } else {
            if (this.cacheMap != null && uri != null && uri.length() > 0) {
                // Unless overwrite is set, an existing file only gets its status reset to READY
                // and an ALREADY_IN_CACHE broadcast with its path.
                if (!overwrite && this.cacheMap.isInCache(uri)) {
                    String cachedPath = this.cacheMap.getFilePath(uri);
                    if ((new File(cachedPath)).exists()) {
                        this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory("android.intent.category.DEFAULT");
                        cachedIntent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", uri);
                        cachedIntent.putExtra("com.mivorio.dev905094.app1036326.extra.TO_PATH", cachedPath);
                        this.broadcastManager.sendBroadcast(cachedIntent);
                        return true;
                    }
                }

                if (ConnectivityChecker.isAvailable()) {
                    // The counter is raised and the foreground notification shown only for a
                    // download that starts, so each one is matched by its finish.
                    Notification notification = this.getNotificationBuilder().setContentText("").build();
                    ++this.activeDownloads;
                    this.startForeground(R.id.audio_download_notification, notification);
                    this.cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                    (new File(this.cacheMap.getCacheDir())).mkdirs();
                    // The item's path is set to the temporary path first, and TO_PATH is read back
                    // from the map, so the downloader writes wherever the map now points.
                    String tempPath = this.cacheMap.getTempPath(uri);
                    this.cacheMap.setPath(uri, tempPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                    downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY", autoplay);
                    // Records which cache file was current when the download began. The downloader
                    // receiver compares it with currentFile to choose between updating the map in
                    // memory and handing the result to AudioCacheUpdater.
                    downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.OVERWRITE", false);
                    // The downloader gets a list of response types to refuse, here only HTML.
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev905094.app1036326.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    this.startService(downloadIntent);
                    // Marked pending only after the downloader is started, and only on this path.
                    // A repeat call then returns true at the top without raising the counter
                    // again.
                    this.addPending(uri);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Used both by the map's delete listener and by deleteCachedFile when the file removal
     * succeeds.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another cache file in merge-and-delete mode, so its entries join the current map and
     * its file is removed afterwards. Files recorded as not found and the current file are
     * skipped.
     */
    public final void preload(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }

            // The loader receiver handles the result. The loaded map absorbs the current one, is
            // registered under currentFile, and the loaded file is deleted and marked not found.
            if (!notFound && !fileName.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }

    }

    /**
     * FILE carries the URI or cache file the error concerns, and ERROR_MESSAGE carries readable
     * text.
     */
    final void broadcastFileError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same name: nothing happens. With a current file already chosen, the outgoing map is
     * registered and saved under its own name, and then the new file gets its own map. With no
     * current file yet, the present map is adopted by the new file, so items tracked before any
     * file was chosen are kept.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFile)) {
                    return;
                }

                if (this.currentFile != null && this.currentFile.length() > 0) {
                    putCacheMap(this.currentFile, this.cacheMap);
                    this.saveToCache(this.currentFile);
                } else {
                    this.switchCurrent(fileName, true);
                    return;
                }
            }

            this.switchCurrent(fileName, false);
        }

    }

    /**
     * Null-safe, because pendingDownloads is null whenever nothing is pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to the downloader, and its
     * CANCELLED broadcast later sets the state and lowers the download counter in the receiver.
     */
    public final void cancelDownload(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev905094.app1036326.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }

        }
    }

    /**
     * Returns false with no map, an empty URI, no connectivity or an uncached URI, and true
     * otherwise, even when the item has no path. An existing file is deleted off the calling
     * thread and the item reset in the callback. A file already gone is reset at once.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0 && ConnectivityChecker.isAvailable()) {
            if (!this.cacheMap.isInCache(uri)) {
                return false;
            } else {
                final String path = this.cacheMap.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    // Runs after the deletion, so it acts on whatever map is
                                    // current at that moment.
                                    AudioCacheService.this.cacheMap.setComplete(uri, false);
                                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(uri, path);
                                } else {
                                    AudioCacheService.this.broadcastFileError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        this.cacheMap.setComplete(uri, false);
                        this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * The getters below fall back to an empty item, false or an empty path once the map has been
     * released.
     */
    public final CacheItem getCacheItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        return this.cacheMap != null ? this.cacheMap.isDownloaded(key) : false;
    }

    public final boolean isInCache(String key) {
        return this.cacheMap != null ? this.cacheMap.isInCache(key) : false;
    }

    public final String getFilePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(key) : "";
    }

    /**
     * Tells listeners a cache file's map has been loaded or merged into the current one.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers for a cancelled save or load.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets static state used outside this class: the context for ConnectivityChecker and the
     * shared cache directory under the app's files dir. Download paths depend on these, so they
     * must be set before any download starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.context = this.getApplicationContext();
        AudioCacheMap.cacheDir = new File(this.getFilesDir(), "audio_cache").getPath();
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so the download progress notification makes no
            // sound; it is also hidden from the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced, so item setters never write into the
        // shared EMPTY map.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }

        this.cacheMap.statusListener = this.statusCallback;
        // Each receiver is registered once, with the DEFAULT category that every helper broadcast
        // here is sent with.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev905094.app1036326.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev905094.app1036326.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev905094.app1036326.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev905094.app1036326.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev905094.app1036326.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev905094.app1036326.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev905094.app1036326.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev905094.app1036326.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // The service starts with no save in flight, so the first startSave for any name
                // is allowed.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev905094.app1036326.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev905094.app1036326.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev905094.app1036326.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev905094.app1036326.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // No load is in flight at start.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev905094.app1036326.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev905094.app1036326.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev905094.app1036326.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * Receivers are removed first so no helper result arrives mid-teardown. The save runs before
     * the map is released, because saveIfChanged reads cacheMap. Listeners are detached because
     * the map may stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START only makes sure the service is running, and SET_ITEM is
     * accepted but ignored. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is
     * given. SAVE_CACHE with ONLY_IF_CHANGED writes only a dirty map.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev905094.app1036326.AudioCache.action.START")) {
            String fileName;
            if (action.equals("com.mivorio.dev905094.app1036326.AudioCache.action.SAVE_CACHE")) {
                fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    fileName = this.currentFile;
                }

                if (!intent.getBooleanExtra("com.mivorio.dev905094.app1036326.extra.ONLY_IF_CHANGED", false) || this.hasChanged()) {
                    this.saveToCache(fileName);
                }
            } else if (action.equals("com.mivorio.dev905094.app1036326.AudioCache.action.LOAD_CACHE")) {
                fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    fileName = this.currentFile;
                }

                this.loadFile(fileName);
            } else if (!action.equals("com.mivorio.dev905094.app1036326.AudioCache.action.SET_ITEM")) {
                // Download and delete requests go through the same paths as the bound API, so
                // pending checks and counters apply here too.
                if (action.equals("com.mivorio.dev905094.app1036326.AudioCache.action.DOWNLOAD")) {
                    String uri = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev905094.app1036326.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY_INTENT");
                    this.download(uri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.mivorio.dev905094.app1036326.AudioCache.action.DELETE")) {
                    String uri = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI");
                    this.deleteCachedFile(uri);
                }
            }
        }

        // The system does not restart the service with a null intent
        // after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Removing the task does nothing extra here, so downloads keep running.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles downloader results. A result is applied when its download began under the current
     * file, or when the current map reports the URI as downloaded. A finished download for another
     * file also goes to AudioCacheUpdater to update that file's map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared only when the result concerns a download that this service never counted, so
            // the counter is not lowered for it.
            boolean finishDownload = true;
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFile);
            String uri;
            String path;
            if ("com.mivorio.dev905094.app1036326.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI");
                // A URI reported as downloading is added to pending here too, so requests that
                // arrive while it runs return early.
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isDownloaded(uri))) {
                    path = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPending(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.mivorio.dev905094.app1036326.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // A separate if, not an else-if, because the DOWNLOADING block above is its own
            // branch.
            if ("com.mivorio.dev905094.app1036326.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isDownloaded(uri)) {
                        path = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setComplete(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires only after the map marks the item complete. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Example: a download started under file A arrives after a switch to B,
                        // and B's map reports the URI as downloaded. If this service did not have
                        // it pending, it never counted it, so finishDownload stays false.
                        if (!isCurrent && !AudioCacheService.this.isPending(uri)) {
                            finishDownload = false;
                        }

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        // The last active download saves a dirty map and drops the foreground
                        // notification, which the true argument also removes.
                        if (finishDownload) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Results for another cache file go to AudioCacheUpdater with the original
                    // extras plus file name, key and path. Its SAVED broadcast then lowers the
                    // counter if the URI is still pending here.
                    if (!isCurrent) {
                        path = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.mivorio.dev905094.app1036326.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.mivorio.dev905094.app1036326.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updateIntent.putExtra("com.mivorio.dev905094.app1036326.extra.KEY", uri);
                            updateIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev905094.app1036326.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isDownloaded(uri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev905094.app1036326.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev905094.app1036326.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.TO_PATH");
                    // Shows only the part after the last '/' or, failing that, the last '\'. For
                    // example, "dir/track.mp3" becomes "track.mp3", and a path with no separator
                    // is shown whole.
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }

                        if (separator >= 0) {
                            fileName = toPath.substring(separator + 1);
                        }
                    }

                    // Reuses the foreground notification id, so progress replaces the notification
                    // shown by startForeground. Byte counts are cast to int for the progress bar.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev905094.app1036326.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isDownloaded(uri))) {
                    // The state is always set to CANCELLED. The counter is lowered only for
                    // downloads this service counted, meaning current or pending ones.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev905094.app1036326.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isDownloaded(uri))) {
                    // The item is marked ERROR before listeners hear of it. A message from the
                    // downloader is passed on, and otherwise a generic error is sent.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.mivorio.dev905094.app1036326.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev905094.app1036326.extra.FILE", uri);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastGenericError();
                    }

                    if (isCurrent || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Accepts a saver result only for the file in savingFile, so results from an older save are
     * ignored. A successful save moves lastSaveTime to the save's start time. Every outcome frees
     * savingFile and loads any waiting nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev905094.app1036326.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev905094.app1036326.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev905094.app1036326.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFile = "";
                    // The save has finished, so a queued load can start now.
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev905094.app1036326.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev905094.app1036326.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles loader results. A plain load for the current file makes the loaded map current. A
     * merge-and-delete load folds the current map into the loaded one, which then takes the
     * current file's place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev905094.app1036326.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev905094.app1036326.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFile)) {
                            // The loaded map is looked up by name. If none is registered, nothing
                            // is merged and no LOADED broadcast is sent.
                            AudioCacheMap loadedMap = getCacheMap(fileName);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = AudioCacheService.this.deleteListener;
                                loadedMap.statusListener = AudioCacheService.this.statusCallback;
                                if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    // The current map's entries go into the loaded map, and the
                                    // loaded map then replaces the current one.
                                    loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = loadedMap;
                                // The merged map is registered under the current file's name so a
                                // later save writes it there.
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                // The merged source file in app-private storage is removed in the
                                // background, and the deletion result is ignored.
                                File loadedFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String loadedPath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(loadedPath);
                                }

                                // Marked so that preload never merges this file again.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }

                                // The merged map differs from what is saved, so it is marked dirty
                                // for the next save.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(fileName);
                                return;
                            }
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFile)) {
                        // The map for this name is normally registered by now, so switchCurrent
                        // reuses it and merges in entries gathered while loading.
                        AudioCacheService.this.switchCurrent(fileName, true);
                        if (fileName.equals(AudioCacheService.this.nextFile)) {
                            AudioCacheService.this.nextFile = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    } else if (fileName.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev905094.app1036326.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev905094.app1036326.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
                // A missing file in merge mode is recorded so preload stops asking for it. A
                // missing plain load reports an error only if it matches the load in flight.
                if (intent.getBooleanExtra("com.mivorio.dev905094.app1036326.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev905094.app1036326.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.FILENAME");
                // Errors during a merge-and-delete load are dropped without notice.
                if (!intent.getBooleanExtra("com.mivorio.dev905094.app1036326.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastGenericError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file.
     * Success fires autoplay and always broadcasts DOWNLOADED. The counter is lowered only for
     * URIs still pending here, after which a dirty map is saved and the foreground dropped once
     * none remain.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            if ("com.mivorio.dev905094.app1036326.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A URI already removed from pending by the downloader receiver gets only the
                    // broadcast, so it is not counted down twice.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev905094.app1036326.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.KEY");
                // Cancelled or failed updates only release the pending entry and the counter. No
                // broadcast is sent for them.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev905094.app1036326.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }
}
