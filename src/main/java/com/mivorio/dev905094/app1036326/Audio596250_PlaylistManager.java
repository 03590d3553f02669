/*
 * Loads, expands and saves a playlist on the service's single worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent picks the work by action. LOAD reads a file
 * through a PlaylistLoader. EXPAND builds a new playlist from the static current playlist plus
 * four string-array resources. SAVE writes the current playlist to a file. Each step records its
 * PlaylistStatus both in a field and in shared preferences, so the static helpers can check
 * progress from any Context. CANCEL is handled on the main thread in onStartCommand, which flags
 * whichever loader or expander is in flight.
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

public class Audio596250_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance within the process; LOAD and EXPAND replace it,
   * and EXPAND and SAVE read it, so either fails while it is still null.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by a CANCEL and read on the worker thread, hence volatile; nothing
   * resets it, so later LOAD or EXPAND intents on this instance also report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Kept in a field so onStartCommand and onDestroy, running on the main thread, can cancel the
   * expansion in flight.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirror of the last status written to preferences; the error and not-loaded broadcasts read its
   * name for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio596250_PlaylistManager()
  {
    super("Audio596250_PlaylistManager");
  }

  /**
   * The maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.LOAD", null, context, Audio596250_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or reports an error, and
   * status then tells which; on success it also hands the playlist to AudioService before
   * returning it.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Age is measured from the start of the read, not its end.
        long now = System.currentTimeMillis();
        this.loader.read(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          // With maxAge of one day (86,400,000 ms) and a timestamp 25 hours old, age is 90,000,000
          // and the file is STALE; with maxAge 0 the check is skipped entirely.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A read that was cancelled without an error falls through with status still LOADING;
        // onHandleIntent then sees the cancelled loader and records CANCELLED_LOADING.
        if (this.loader.hasError())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets NOT_FOUND, kept apart from other I/O failures, so receivers can tell
        // the two cases apart by the status extra.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus persisted, so any component with a Context can check it
   * without the service running; no stored value gives UNKNOWN, and a stored name that is not an
   * enum constant makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * A null playlist, a null or empty filename and a failed write all end the same way:
   * ERROR_SAVING plus an ERROR broadcast that carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Held in the field while writing; onDestroy sees status SAVING and leaves this loader
      // running.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so once this returns, readStatus on any thread sees the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The filename and playlist id extras are added only when non-null, so receivers must handle
   * their absence.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  public static String getPrefsName()
  {
    return "com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Also true during EXPANDING; because all these helpers read persisted status, a process killed
   * mid-operation leaves the stored state at its last value.
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Sets the playlist that later EXPAND and SAVE intents will work on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any intent is handled, so the broadcast manager is ready before
    // onHandleIntent uses it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is never interrupted on shutdown; a pending or running load is marked
    // cancelled by setting its state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the filename is checked, so even an empty filename briefly
        // shows LOADING before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME");
        // Defaults to one day; createLoadIntent always passes 0, which skips the check.
        long maxAge = intent.getLongExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // A cancel outranks the result: a playlist that was read is discarded here as
        // CANCELLED_LOADING, even though loadPlaylist has already passed it to AudioService.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The current playlist is set before the broadcast is sent, so receivers calling
          // getCurrentPlaylist see the new one.
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing loaded, for example STALE or NOT_FOUND.
        broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS", this.status.name());
        broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = originalPlaylist.id;
        // All four resource extras are needed; a missing one leaves 0, which getStringArray
        // rejects with Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME");
        // A null filename passes the empty check, so this can be true with no name; savePlaylist
        // then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist resultPlaylist = null;
        // Checked before any work starts, so a CANCEL that has already arrived skips the expansion
        // entirely.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
        }
        else if (originalPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored before the work begins so a CANCEL on the main thread can reach it through
            // the field.
            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.urlPrefix = originalPlaylist.urlPrefix;
              this.expander.trackUrlPrefix = originalPlaylist.trackUrlPrefix;
              this.expander.urlSuffix = originalPlaylist.urlSuffix;
              this.expander.trackUrlSuffix = originalPlaylist.trackUrlSuffix;
              resultPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).getPlaylist();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (resultPlaylist != null)
        {
          // After EXPANDED is broadcast, an optional save may still fail and leave the stored
          // status at ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(resultPlaylist);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = resultPlaylist;
          broadcastIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          if (saveAfterExpanding)
            savePlaylist(resultPlaylist, saveFilename);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself; with no current playlist it ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
    // while onHandleIntent is still busy with an earlier intent; stopSelf then shuts the service
    // down, which runs onDestroy.
    if ((intent != null) && ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
