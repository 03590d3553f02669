/*
 * Runs as a background IntentService that loads a playlist file, expands the current playlist with
 * tracks from string-array resources, and saves it back, reporting results through local
 * broadcasts and recording a status in shared preferences. Work intents are handled one at a time
 * on the worker thread in onHandleIntent, while cancel intents are caught earlier in
 * onStartCommand on the main thread, where they set the cancelled flag and cancel the live loader
 * or expander. The static currentPlaylist carries state between intents: a successful load or
 * expand stores it, and a later expand or save reads it. Static helpers such as readStatus,
 * isLoading and isSaving let other components query the stored status without binding to the
 * service.
 */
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

public class Audio596290_PlaylistManager extends IntentService {
	/**
	 * The load action is private, so other classes start a load through createLoadIntent. The
	 * other action and broadcast strings are public and share the prefix that getActionPrefix
	 * returns.
	 */
	private static final String 			ACTION_LOAD_PLAYLIST 				= "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.action.LOAD";
	public static final String 				ACTION_CANCEL_PLAYLIST 				= "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.action.CANCEL";
	public static final String 				ACTION_SAVE_PLAYLIST 				= "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.action.SAVE";
	public static final String 				ACTION_EXPAND_PLAYLIST 				= "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.action.EXPAND";
	public static final String 				BROADCAST_PLAYLIST_ERROR 			= "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.ERROR";
	public static final String 				BROADCAST_PLAYLIST_LOADED 			= "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String 				BROADCAST_PLAYLIST_NOT_LOADED 		= "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String 				BROADCAST_PLAYLIST_EXPANDED 		= "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String 				BROADCAST_PLAYLIST_SAVED 			= "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Key inside the PREFS_NAME preferences. setStatus writes the enum name under it and
	 * readStatus reads it back.
	 */
	private static final String				PREF_STATUS							= "STATUS";
	
	/**
	 * Extra keys use a prefix without the Audio596290 segment, so they do not start with
	 * getActionPrefix().
	 */
	public static final String 				EXTRA_FILENAME 						= "com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME";
	public static final String 				EXTRA_MAX_AGE_IN_MILLISECS 			= "com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String 				EXTRA_PLAYLIST_ID 					= "com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID";
	public static final String 				EXTRA_FILES_RES_ID 					= "com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILES_RES_ID";
	public static final String 				EXTRA_TITLES_RES_ID 				= "com.mivorio.dev905094.app1036326.PlaylistManager.extra.TITLES_RES_ID";
	public static final String 				EXTRA_DESCRIPTIONS_RES_ID 			= "com.mivorio.dev905094.app1036326.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String 				EXTRA_TRACK_TYPES_RES_ID 			= "com.mivorio.dev905094.app1036326.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String 				EXTRA_SAVE_AFTER_EXPANDING 			= "com.mivorio.dev905094.app1036326.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String 				EXTRA_STATUS 						= "com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS";
	public static final String 				PREFS_NAME 							= "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager";

	/**
	 * One day, the default age limit when a load intent
	 * carries no max-age extra.
	 */
	private static final long				MAX_AGE_IN_MILLISECS 				= DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * it, so they report whatever status was set just before them.
	 */
	private volatile PlaylistStatus 		status 								= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager	broadcaster;
	/**
	 * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
	 * change its state on the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	/**
	 * Set by a cancel intent and never cleared in this class, so every later load or expand
	 * handled by the same instance is reported as cancelled.
	 */
	private volatile boolean				cancelled;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue
	 * drains. setCurrentPlaylist lets other code seed it before an expand or save.
	 */
	private static Playlist 				currentPlaylist;
	
	public Audio596290_PlaylistManager() {
		super("Audio596290_PlaylistManager");
	}
	
	/**
	 * A max age of 0 is the no-limit case in loadPlaylist, so the file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio596290_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L); // Always reload
        return intent;
	}
	
	/**
	 * Returns a playlist only when the read succeeds and the file is fresh enough. Otherwise it
	 * returns null after setting STALE, ERROR_LOADING or NOT_FOUND. If the loader was cancelled
	 * without an error, the status stays LOADING and onHandleIntent reports the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time the read itself takes does not
				// add to the file's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long ageInMillisecs = now - loader.timestamp;
					// maxAge <= 0 accepts any age. A negative age, meaning a timestamp in the
					// future, counts as stale. Example: a timestamp 2 h old with maxAge of one day
					// is fresh, while 25 h old is stale.
					if (maxAge <= 0L || (ageInMillisecs >= 0L && ageInMillisecs <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here on the worker thread, before
						// onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been written. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String tmpStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(tmpStatus);
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast, as does an IOException. A new write loader replaces the field, which
	 * onDestroy leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so by the time this returns, a readStatus call from another
	 * component already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * check that they are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!= null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * An expand counts as loading, and isSaving below also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus tmpStatus = readStatus(context);
		return tmpStatus == PlaylistStatus.LOADING || tmpStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus tmpStatus = readStatus(context);
		return tmpStatus == PlaylistStatus.SAVING || tmpStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, a running write is not marked cancelled. Other running or pending loaders
		// are cancelled by setting their state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is one day. createLoadIntent always sends 0, which
				// means no limit.
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, MAX_AGE_IN_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// Blank filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeInMillisecs);
					
					// This also checks the expander left over from an earlier expand, so a
					// cancelled expand makes a later load report CANCELLED_LOADING too.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast result of loading playlist
						if (playlist != null) {
							// Successful load, broadcast the loaded playlist
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Unsuccessful load, broadcast status
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This status comes from loadPlaylist, for example STALE when the file
							// is too old or NOT_FOUND when it is missing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expanding starts from the current playlist, so a load or setCurrentPlaylist must
				// come first. With no current playlist the result is ERROR_EXPANDING and no ids
				// are sent.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// All four resource ids are required. A missing extra gives 0, which
					// getStringArray cannot resolve.
					int  filesResId        		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int  titlesResId       		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int  descriptionsResId 		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int  trackTypesResId   		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename 			= intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding	= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist gets the same URL prefixes and suffixes as
								// the original.
								expander.urlPrefix = originalPlaylist.urlPrefix;
								expander.trackUrlPrefix = originalPlaylist.trackUrlPrefix;
								expander.urlSuffix = originalPlaylist.urlSuffix;
								expander.trackUrlSuffix = originalPlaylist.trackUrlSuffix;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					} else {
						playlist = null;
					}
					
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast result of expanding playlist
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING and receivers get a second broadcast.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself. If no playlist is current it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels again. IntentService also
				// quits its worker looper there, so intents still in the queue are not handled.
				stopSelf();
				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
