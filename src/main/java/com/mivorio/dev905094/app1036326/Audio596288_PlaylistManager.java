/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a volatile field and under the "STATUS" key
 * of a private preferences file, so other components can poll it through readStatus.
 * onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader and checks
 * its age, EXPAND builds a larger playlist from string-array resources with a PlaylistExpander,
 * and SAVE writes the shared static playlist. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. A CANCEL action is caught in onStartCommand on the main
 * thread, which flags the active loader or expander before queued work sees it.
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

public class Audio596288_PlaylistManager extends IntentService {
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, so volatile
     * makes the write visible. It is never reset, so once set it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is shared with
	 * setPlaylist/getPlaylist callers. A successful load or expansion replaces it, and SAVE writes
	 * whatever it holds at that moment.
	 */
	private static Playlist playlist;
	/**
	 * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast read it
	 * for their STATUS extra, and onDestroy uses it to avoid interrupting a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields, not locals, so onStartCommand and onDestroy can reach the object doing the
	 * current work. Each load or save replaces the loader, and each expansion replaces the
	 * expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio596288_PlaylistManager() {
		super("Audio596288_PlaylistManager");
	}
	
	static void setPlaylist(Playlist newPlaylist) { playlist = newPlaylist; }
	static Playlist getPlaylist() { return playlist; }
	/**
	 * The max age of 0L turns off the staleness check in loadPlaylist, because that check requires
	 * maxAge > 0, so a file of any age loads. An intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.action.LOAD", null, context, Audio596288_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
	}
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	/**
	 * EXPANDING counts as both loading and saving, so a caller checking either one sees an
	 * expansion as busy.
	 */
	static boolean isLoading(ContextWrapper context) { PlaylistStatus status = readStatus(context); return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); }
	static boolean isSaving(ContextWrapper context) { PlaylistStatus status = readStatus(context); return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); }
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager", MODE_PRIVATE);
	    if (preferences != null) {
	    	String statusName = preferences.contains("STATUS") ?
	    			preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : null;
	    	if (statusName != null)
	    		status = PlaylistStatus.valueOf(statusName);
	    }
		return status;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
    	// Every broadcast in this class goes through this manager, so no intent can be handled
    	// before onCreate has run.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
	public void onDestroy() {
		// Signal the loader to stop here, if necessary, as well as
        // the expander.  Saving cannot be stopped.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME");
	            // Default maximum age is one day.
	            final long maxAge = intent.getLongExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	            if ((filename != null) && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAge);
		            // Cancellation outranks a result, so a playlist that did load is discarded and
		            // the static playlist is left unchanged. The expander test can match an
		            // expander left over from an earlier EXPAND in the same instance.
		            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            } else if (playlist != null) {
		            	if (playlist != null) {
		            		Intent completionIntent = new Intent();
				            completionIntent.setAction("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        	completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	Audio596288_PlaylistManager.playlist = playlist;
				        	completionIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
				        	completionIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				            broadcastManager.sendBroadcast(completionIntent);
		            	}
		            } else {
		            	// The null result carries the reason loadPlaylist stored in status, such
		            	// as STALE or NOT_FOUND, so receivers can tell these cases apart.
		            	Intent completionIntent = new Intent();
			            completionIntent.setAction("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        	completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        completionIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS", status.name());
			        	completionIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
			            broadcastManager.sendBroadcast(completionIntent);
		            }
	            } else {
	            	// A missing or empty filename fails at once, before any loader is created.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
            } else if ("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Get the items to expand.
            	final Playlist past = playlist;
            	String pastId = null;
            	Playlist newPlaylist = null;
            	// With no current playlist there is nothing to expand, and the branch at the end
            	// reports ERROR_EXPANDING with a null playlist id.
            	if (past != null) {
            		pastId = past.id;
            		
 	            	// Get the integer resource IDs of the string arrays to expand.
                	final int filesResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int titlesResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int trackTypesResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

	            	// Get the filename to save to after expanding.
                	final String saveFilename = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME");
                	// A null filename passes the empty-string test, so saving can still be
                	// requested, and savePlaylist then rejects it with ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                			intent.getBooleanExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		
		        	// If we've been cancelled already, do not expand
		        	if (cancelled){
	            		// This check is reached only when past is non-null, so past.id is safe to
	            		// read here.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, past.id);
	            		return;
		        	}else if (past != null) {
	            		Resources resources = getResources();
		            	if (resources != null) {
		            		// Create a new expander.
		            		expander = new Playlist.PlaylistExpander(past.id, past.folder);
		                	if (expander != null) {
		                	    // Load the string arrays from the integer resource IDs.
		                        final String[] files = resources.getStringArray(filesResId);
		                        final String[] titles = resources.getStringArray(titlesResId);
		                        final String[] descriptions = resources.getStringArray(descriptionsResId);
		                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                        
				            	// Execute the expansion of the playlist nested in
				            	// the PlaylistExpander, using the file, title, and
				            	// description string arrays as input, and obtain
				            	// the newly expanded playlist from it.
		                		expander.urlPrefix = past.urlPrefix;
		                		expander.trackUrlPrefix = past.trackUrlPrefix;
		                		expander.urlSuffix = past.urlSuffix;
		                		expander.trackUrlSuffix = past.trackUrlSuffix;
		                		// The prefixes and suffixes are copied onto the expander before
		                		// addTracks runs, so the expander works with the same values as
		                		// the source playlist. The four arrays are passed in matching
		                		// order.
		                		newPlaylist = expander.addTracks(files, titles,
		                				descriptions, trackTypes).getPlaylist();
		                	}
		            	}
		        	}
		        	
		        	// Cancelled expansions are errors.
		        	if ((expander != null) && expander.isCancelled()) {
	            		// An expander cancelled by CANCEL or onDestroy is reported as
	            		// CANCELLED_EXPANDING, even if addTracks returned a playlist.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, pastId);
            		} else if (newPlaylist != null) {
	                	// If successful, notify AudioService, broadcast the
	            		// newly expanded list and update the status.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService is told about the new playlist before the static field is
	            		// replaced and before the broadcast goes out.
	            		AudioService.onPlaylistExpanded(newPlaylist);
	            		if (newPlaylist != null) {
		            		Intent completionIntent = new Intent();
				            completionIntent.setAction("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        	completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Replacing the shared playlist means a later SAVE intent writes the
				        	// expanded list, not the one it was built from.
				        	Audio596288_PlaylistManager.playlist = newPlaylist;
				        	completionIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				            broadcastManager.sendBroadcast(completionIntent);
	            		}
	
	                	// Optionally save the list immediately and synchronously, too.
                		if (saveAfterExpanding)
                			savePlaylist(newPlaylist, saveFilename);
            		} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, pastId);
            		}
            	} else {
            		// Reached only when there was no playlist to expand, so pastId is still null.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, pastId);
            	}
            } else if ("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME");
            	// The filename is not checked here; savePlaylist rejects a null playlist or an
            	// empty filename itself.
            	savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand.
	        }
        }
    }
    
	/**
	 * Returns a playlist only when the read succeeds and the file is fresh; every other outcome
	 * returns null with a status set. A cancelled read without an error sets no status, so it
	 * stays LOADING and onHandleIntent reports the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the file, so the time spent reading does not count
				// toward the file's age.
				long current = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					// With maxAge 0, as from createLoadIntent, the age is ignored, and even a file
					// dated in the future gives FRESH.
					long age = current - loader.timestamp;					
					// A negative age, meaning the file time is in the future, is treated as stale
					// as well. For example, with maxAge of one day, a file 25 hours old is
					// STALE.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
						setStatus(PlaylistStatus.STALE);
					else {
						// This is the only path that yields a non-null playlist.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Notify AudioService that a new playlist has been loaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Validation sets ERROR_SAVING before broadcasting, so the error broadcast carries that
		// status.
		if ((playlist == null) || ((filename == null)) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Update the status.
    		setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field here means a CANCEL during a save changes the state of
			// the writing loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					// Any IOException from the write skips the SAVED status and the success
					// broadcast and goes to the error path.
					loader.write(this, filename);  
					
					// All done; update the status and broadcast the completion.
	        		setStatus(PlaylistStatus.SAVED);
                	Intent completionIntent = new Intent();
                	completionIntent.setAction("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_SAVED");
                	completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	completionIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(completionIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
	        	}
		}
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread while a long load or expansion may be running on the
    	// worker, so the flags are set at once rather than waiting in the queue. The CANCEL intent
    	// is still queued afterwards and does nothing in onHandleIntent.
    	if ((intent != null) && "com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
	        stopSelf();
	    }
		// The superclass queues the intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	}
	
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
	    // commit writes synchronously, so once setStatus returns, readStatus sees the new value.
	    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager", MODE_PRIVATE);
	    if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
	    }
	}
    
    public static String getPackagePrefix() {
    	// Matches the prefix used by this class's own action and broadcast names, with the
    	// trailing dot included.
    	return "com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.";
    }
    
    /**
     * Reads the status field for its STATUS extra, so callers must set the status first. Each
     * caller here does, and filename and playlistId are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
    		intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
    		intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
