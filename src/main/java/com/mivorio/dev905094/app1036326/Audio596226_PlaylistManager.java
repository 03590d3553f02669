/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread
 * and reports each outcome through local broadcasts. The most recently loaded or expanded playlist
 * sits in a static field that other code reads and sets through getCurrentPlaylist and
 * setCurrentPlaylist. EXPAND and SAVE both act on that field, so a LOAD or setCurrentPlaylist must
 * come first. Every status change goes through setStatus, which also stores the status name in
 * private shared preferences, so the static helpers can check progress from any context. CANCEL is
 * caught in onStartCommand on the main thread, which marks the active loader or expander cancelled
 * and stops the service.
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

public class Audio596226_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances; it is written on the worker thread after a successful load
	 * or expand, and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the latest status, read when building broadcasts; other components read
	 * the stored copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy reach these from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

	public Audio596226_PlaylistManager() {
		super("Audio596226_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent i = new Intent("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.action.LOAD", null, ctx, Audio596226_PlaylistManager.class);
		i.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

    /**
     * Returns a playlist only on a fresh, error-free load; otherwise it returns null and leaves
     * the reason in status. That reason is STALE, NOT_FOUND or ERROR_LOADING, or the status stays
     * LOADING when the loader was cancelled without an error.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {

				long now = System.currentTimeMillis();
				this.loader.read(this, filename);
				if(!this.loader.isCancelled() && !this.loader.hasError()) {

					// Example: a timestamp 10 seconds before now with a maximum age of 5 seconds
					// gives an age of 10000, which is above 5000, so the playlist is STALE.
					long age = now - this.loader.timestamp;

					// a positive maximum age rejects playlists older than it (or dated in the future)
					if((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh, uncancelled, error-free load produces a playlist.
						playlist = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(this.loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(final FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
	 * if the stored string does not name a constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Common prefix of the action and broadcast names this service uses.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reports success with a PLAYLIST_SAVED broadcast carrying the filename. A null playlist, a
	 * null or empty filename, or a write IOException instead gives ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(final Playlist savePlaylist, final String filename) {

		if((savePlaylist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {

			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(savePlaylist);
			if(this.loader == null) {
				return;
			}

			try {
				this.loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch(final IOException ioe) {
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns;
	 * blocking is acceptable because setStatus runs only on the worker thread.
	 */
	private void setStatus(final PlaylistStatus newStatus) {

		this.status = newStatus;

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy for both this check and isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save that is in progress is left to finish, while a pending or running load is marked
		// cancelled and an active expander is cancelled.
		if((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if(intent != null) {

			final String action = intent.getAction();

			if("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.action.LOAD".equals(action)) {

				// The status is LOADING before any validation, so isLoadingOrExpanding is true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME");
				// Without this extra, playlists older than one day are rejected as STALE.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation takes priority: a playlist that was loaded is discarded and
					// CANCELLED_LOADING is reported instead.
					if(this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {

						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast is sent, so receivers
							// can fetch the playlist through getCurrentPlaylist.
							Audio596226_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist;
				Playlist expandPlaylist = Audio596226_PlaylistManager.currentPlaylist;
				if(expandPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {

					String playlistId = expandPlaylist.id;

					// All four array resource ids must be supplied, because each one is passed to
					// getStringArray and 0 is not a valid resource id.
					int filesResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME");
					// Needs both the flag and a filename that is not empty. A missing filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					if(this.cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylist.id);
						return;
					}
					else if(expandPlaylist != null) {

						Resources resources = getResources();
						if(resources != null) {

							this.expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);

							if(this.expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist takes the URL prefixes and suffixes of the
								// playlist it expands.
								this.expander.urlPrefix = expandPlaylist.urlPrefix;
								this.expander.trackUrlPrefix = expandPlaylist.trackUrlPrefix;
								this.expander.urlSuffix = expandPlaylist.urlSuffix;
								this.expander.trackUrlSuffix = expandPlaylist.trackUrlSuffix;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).getPlaylist();
							}
							else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// An expander that was cancelled overrides any playlist it returned.
					if((this.expander != null) &&this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null) {

						// EXPANDED is stored before the callback and broadcast run; a save that
						// follows then moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio596226_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.action.SAVE".equals(action)) {

				// savePlaylist sets the same status again after checking its inputs.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio596226_PlaylistManager.currentPlaylist, filename);
			}
			else if("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the current request. The intent is still queued afterwards, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if(intent != null) {
			if("com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
