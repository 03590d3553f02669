package com.mivorio.dev905094.app1036326;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on its worker thread and reports
 * each outcome by local broadcast.
 */
public class Audio596250_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives each service instance and is shared with every caller of the
   * static accessors.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because CANCEL sets these on the main thread while onHandleIntent reads them on the
   * worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio596250_PlaylistManager()
  {
    super("Audio596250_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.LOAD", null, paramContext, Audio596250_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
    // falls back to one day.
    localIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the loader is cancelled, reports an error, the file is stale or missing, or
   * reading fails; status is left set to match.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.loader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.read(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          // Age of the file, e.g. now 100000 with timestamp 40000 gives 60000 ms, stale only if
          // the maximum is below 60000.
          long l2 = l1 - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told before the LOADED broadcast goes out, so listeners find it
          // already updated.
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        if (this.loader.hasError())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Status is kept in shared preferences so other components can query it without a live service
   * instance.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  /**
   * A null playlist or a null or empty file name skips writing and is reported as ERROR_SAVING.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Commit writes synchronously, so readStatus on another thread sees the new value at once.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  public static String getPrefsName()
  {
    // Unlike the name used for the status preferences, this one ends with a dot.
    return "com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as saving as well as loading, since an expansion may be followed by a save.
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // An in-progress save is never cancelled, so a save is allowed to finish even as the service
    // stops.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME");
        // Defaults to one day, 86400000 ms; createLoadIntent always passes 0, which skips the
        // check.
        long l = paramIntent.getLongExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str2, l);
        // Checked after loading because a CANCEL can arrive while loadPlaylist is still running.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        if (localPlaylist != null)
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          // The current playlist is replaced only on success; a failed load keeps the previous
          // one.
          currentPlaylist = localPlaylist;
          localIntent1.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", str2);
          localIntent1.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent1);
          return;
        }
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        localIntent2.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS", this.status.name());
        localIntent2.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", str2);
        this.broadcastManager.sendBroadcast(localIntent2);
        return;
      }
      if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str3 = localPlaylist1.id;
        // A missing resource id stays 0, and getStringArray then fails with a resource-not-found
        // error.
        int i = paramIntent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME");
        // Saving after expansion needs the flag and a non-empty name; a null name still passes
        // this test, but savePlaylist then rejects it.
        boolean bool = (!"".equals(str4)) && (paramIntent.getBooleanExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist localPlaylist2 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localPlaylistExpander = this.expander;
              localPlaylistExpander.urlPrefix = localPlaylist1.urlPrefix;
              localPlaylistExpander.trackUrlPrefix = localPlaylist1.trackUrlPrefix;
              localPlaylistExpander.urlSuffix = localPlaylist1.urlSuffix;
              localPlaylistExpander.trackUrlSuffix = localPlaylist1.trackUrlSuffix;
              localPlaylist2 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).getPlaylist();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist2);
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist2;
          localIntent3.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcastManager.sendBroadcast(localIntent3);
          if (bool)
            savePlaylist(localPlaylist2, str4);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.CANCEL".equals(str1))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Setting the flag and cancelling the loader and expander lets the worker see the cancel and
      // end early.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
