package com.mivorio.dev905094.app1036326;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio596291_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) and the worker
     * thread (onHandleIntent) both read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander builder;
    private volatile Playlist.PlaylistLoader store;

    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;

    public Audio596291_PlaylistManager() {
        super("Audio596291_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio596291_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this helper is never reported as STALE. The one-day default in onHandleIntent applies
        // only when this extra is absent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before read() runs, so the age is measured from when loading
                // started and not from when it finished.
                long now = System.currentTimeMillis();
                store.read(this, filename);
                // A cancelled load leaves the status to the caller; a failed one is ERROR_LOADING,
                // which the NOT_LOADED broadcast then carries.
                if (store.isCancelled() || store.hasError()) {
                    // Load was cancelled or failed
                    if (store.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                long age = now - store.timestamp;
                // Staleness applies only when maxAgeMillis is positive. A negative age means the
                // saved timestamp is later than the load start, and it also counts as stale. For
                // example, with a max of one day and a file saved 25 hours earlier, the status is
                // STALE and null is returned.
                if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
                    // Is too old and too old is bad
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before currentPlaylist is replaced and before the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // constant name. A missing key yields UNKNOWN.
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    public static final String ACTION_PREFIX = "com.mivorio.dev905094.app1036326.Audio596291.PlaylistManager.";

    // Name of the preferences file that holds the current status
    private static final String PREFS_NAME = "com.mivorio.dev905094.app1036326.Audio596291.PlaylistManager";

    /**
     * Returns the common prefix of the actions and broadcasts used by this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // ACTION CONSTANTS
    // ================
    // Action to load a playlist from a file.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // Action to populate an existing Playlist with Track data from resource arrays
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Action to save the current Playlist to a file
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    //  BROADCAST CONSTANTS
    // ===================


    // Broadcast playlist loaded
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast playlist load failed.
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast playlist expanded
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast playlist saved
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Broadcast error
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // EXTRA CONSTANTS
    // ===============

    // Extra; name of the playlist file
    private static final String EXTRA_FILENAME = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME";

    // Extra; PlaylistStatus value
    private static final String EXTRA_STATUS = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS";

    // Extra; PlaylistId of affected object
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID";

    // Extra; The maximum age of the saved playlist before it counts as stale.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra; Should a save happen after an expand
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra; android res id of the filenames resource
    private  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILES_RES_ID";

    // Extra; resId of the track Titles resource
    private  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.TITLES_RES_ID";

    // Extra; android res id of the track Description
    private  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra; android res id of the track types
    private  static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null input fails before any store is created, so the previous store remains
        // in the field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }
        // SAVING is set before the store is replaced, so a concurrent onDestroy sees SAVING and
        // leaves this store running.
        setStatus(PlaylistStatus.SAVING);

        store = new Playlist.PlaylistLoader(playlist);
        if (null == store) return;

        try {
            store.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast intent with filename
            Intent i = new Intent();
            i.setAction(BROADCAST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            // commit() writes synchronously, so readStatus from another component sees the new
            // value as soon as this returns.
            editor.commit();
        }
    }
    private void broadcastError (String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status was set last, so callers call setStatus before
        // broadcastError.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {return currentPlaylist; }

    static boolean isExpanding(ContextWrapper ctx) {
        // These checks read the persisted status and not the in-memory field, so they work from
        // any ContextWrapper without a service instance.
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Abort load, if we are not saving a file
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after loading and wins over a result that did load. A
                // cancel that arrives mid-load reports CANCELLED_LOADING even if the file was read
                // in full.
                if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save playlist into memory
                        currentPlaylist = playlist;

                        // Broadcast intent with filename
                        i.putExtra(EXTRA_FILENAME, filename);
                        // Send playlist id
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent here comes from loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so a later change to currentPlaylist
                // does not affect this expansion.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;
                Playlist resultPlaylist = null;
                // A resource id missing from the intent becomes 0, and that 0 is passed as is to
                // getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null, and "".equals(null) is false, so null still passes
                // this test. savePlaylist then rejects it with ERROR_SAVING. Only an explicit
                // empty string skips the save.
                boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // do nothing as we are being cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, playlistId);
                    return;
                }else if (originalPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is stored in a field before building so that onStartCommand
                        // and onDestroy can cancel it during addTracks.
                        builder = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (builder != null) {
                            String[] uris = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // These playlist-level fields are copied over, but the tracks come
                            // only from the resource arrays.
                            builder.urlPrefix = originalPlaylist.urlPrefix;
                            builder.trackUrlPrefix = originalPlaylist.trackUrlPrefix;
                            builder.urlSuffix = originalPlaylist.urlSuffix;
                            builder.trackUrlSuffix = originalPlaylist.trackUrlSuffix;

                            resultPlaylist = builder.addTracks(uris,
                                    titles, descriptions, trackTypes).getPlaylist();
                        }
                    } else {
                        // No resources available
                    }
                } else {
                    // No Playlist to expand
                }

                // Cancellation takes precedence over a built result, so no EXPANDED broadcast and
                // no save follow a cancel.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, playlistId);
                } else if (resultPlaylist != null) {

                    // The order here is fixed: set EXPANDED, notify AudioService with the expanded
                    // playlist, replace currentPlaylist, broadcast, then save. Because of this, a
                    // save failure sets ERROR_SAVING after EXPANDED has already been broadcast.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the AudioService
                    AudioService.onPlaylistExpanded(resultPlaylist);

                    // Compile intent for broadcasting
                    if (resultPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save Playlist in memory
                        currentPlaylist = resultPlaylist;

                        // Broadcast intent with the playlist id
                        i.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // Optionally save to a filename
                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, saveFilename);
                    }
                } else {
                    // Failed to get resources or expand the given Playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save current Playlist with new values to a file
                setStatus(PlaylistStatus.SAVING);
                // SAVING is set here and again inside savePlaylist. A null playlist or empty
                // filename changes it to ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Used for cancellation from another thread
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread, while onHandleIntent runs on the worker thread and
                // handles intents one at a time. Handling cancel here lets it take effect while an
                // earlier intent is still being processed. The flags it touches are volatile so
                // the worker sees the change.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The service is stopped at once, and onDestroy then cancels any loader or builder
                // still pending or running.
                stopSelf(); // Kill the service now
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
