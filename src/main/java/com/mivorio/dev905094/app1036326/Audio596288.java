/*
 * Activity that shows an audio playlist and lets the user play, pause, skip, shuffle and repeat
 * its tracks through a bound player service, with per-track actions such as download, set as
 * system sound, share and track info. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by a playlist manager service that replies through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player and cache services and
 * registers the receivers, and onStop undoes each of these, so audioService and cacheService are
 * only set once their connection callbacks have fired. The activity's playlist and the service's
 * playlist are kept in step through isEquivalent checks, and isCurrentPlaying gates most UI
 * updates so that broadcasts about another list are ignored. A background CacheSyncTask reconciles
 * cache entries with files on disk and with the service's current track, and rebinds the list rows
 * when it changed an entry.
 */
package com.mivorio.dev905094.app1036326;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the transport buttons and both PlaylistAdapter callbacks, so
 * the adapter reports row taps to onPlaylistItemClick and context menu creation to
 * onCreateTrackContextMenu.
 */
public class Audio596288 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
	PlaylistAdapter.PlaylistContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; in this class it is read only by isParentReachable to test the
	 * theme family.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    //region COLORS
	// toolbar background color
	private int toolbarColor;
    //endregion

    //region SHOWING_TRACK_INFO
	// layout
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState saves it,
	 * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for newly
	 * fetched info.
	 */
	int trackInfoScrollY;
	/**
	 * These strings feed the track info dialog (id 2): showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
	 * each section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// last stream uri whose info was requested
	volatile String lastBadHtml;
	// showing track info
	boolean showingTrackInfo;
	// cancellable info task
	TrackInfoTask infoTask;
	// get track info for item
	AudioItem pendingItem;
    //endregion

    //region STATUS
	int brandLabel = -1;
	// playlist expander may have expand option in refresh menu
	private boolean playlistExpandable;
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true; while it is null a spinner
	 * request is remembered in startProgressWhenReady instead of shown.
	 */
	private MenuItem refreshItem;
	// start refresh progress
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then,
	 * and the value survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
    /**
     * bindPending marks a bindService call whose connection has not arrived yet; with serviceBound
     * it keeps onStart from binding twice and tells onStop that unbindService is still owed.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Feature switches checked both when the context menu is built and again when an entry is
	 * chosen; all start true and nothing in this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by the
	 * info callbacks and by showTrackInfo run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
    //endregion


    //region SERVICES
	// current play list
	private Playlist playlist;
	private AudioCacheApi cacheApi;

	// player service
	private AudioService audioService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null and is
	 * unregistered and nulled in onStop, so it is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// ringtone service
	private SetRingtoneReceiver ringtoneReceiver;

	// playlist manager
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate; all three receivers register through it, so they only hear broadcasts
	 * sent inside this process.
	 */
	private LocalBroadcastManager broadcastManager;

	// cache service
	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart rather than only from the connection
	 * callback, so onStop unbinds even when the connection has not arrived.
	 */
	private boolean cacheBound;

	/**
	 * Only one sync runs at a time: startCacheSync cancels the previous task before launching
	 * another, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
    //endregion

    //region AUTO_PLAY_SERVICE
	private int autoPlayTrack = -1;
	/**
	 * autoPlayTrack comes from the launching intent and autoPlayFirst asks for track 0; whichever
	 * of onServiceConnected or setupAdapter first sees both a playlist and a service consumes them
	 * and resets them, so the track is started once.
	 */
	private boolean autoPlayFirst;
    //endregion

    //region SERVICES_BOUND
	// binder for player service
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs after bindService connects: reads the service from the binder's serviceReference,
		// refreshes the controls, then reconciles playlists so an empty service receives this
		// list, an equivalent one replaces this list, and a different one keeps playing untouched.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

			// refresh UI once the player binds to activity
            refreshPlayerUi();
			if (audioService != null && isCurrentPlaying()
					&& audioService.getPlaybackState() == AudioService.PlayState.Paused) {
				startBlink();
			}

			// hand over play list if needed
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A null or empty service playlist means nothing is queued, so this list is
				// installed with the error count reset and auto-resume off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// For equivalent lists the service's object wins, so the current index and
					// player state the service keeps are what the adapter shows; both sides then
					// share one Playlist instance.
					if (playlist.isEquivalent(servicePlaylist))
					{
						// the service has the current playlist, use it in the adapter
						playlist = servicePlaylist;

						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						// use the service playlist in the adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// play list selection in service is done after service has playlist
				if (autoPlayTrack >= 0)
				{
					// The auto-play request is only acted on after the service holds a playlist;
					// autoPlayTrack takes priority over autoPlayFirst, and both are cleared so
					// setupAdapter does not start the track a second time.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIcons();
		}

		// Only serviceBound is cleared; audioService keeps its last reference until onDestroy, so
		// code guarded by audioService != null can still reach it.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
		}
	};

	// binder for cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Gives the cache service its current and preload file names, then starts a sync now that
		// cacheService is set; a sync launched earlier found no cache service and skipped all
		// work.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
        	cacheService.setCurrentFile("audio_cache.dat");
        	cacheService.preload("Audio596288_cache.dat");
			startCacheSync();
		}

		// Clearing cacheBound makes the next onStart bind again; cacheService itself keeps its
		// last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
		}
	};
    //endregion

    //region RECEIVERS
	// receives state updates from the player service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every action is dropped unless this activity's playlist is the one the service holds, so
		 * broadcasts about playback of another list cannot change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// ignore update if current play list is not playing
			if (!isCurrentPlaying())
				return;

			// play state changed: preparing, playing, stopped, paused
			if ("com.mivorio.dev905094.app1036326.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.STATE");
				intent.getIntExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing extra or a name outside PlayState, so the STATE
				// extra must always carry a valid PlayState name.
				AudioService.PlayState state = AudioService.PlayState.valueOf(stateText);
				switch (state)
				{
				// Preparing shows the new title, the pause button and a zeroed position before any
				// audio is heard.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPause(true);
					stopBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				// Stopped blanks the title only when it holds something other than the no-track
				// text, so that placeholder stays visible.
				case Stopped:
					resetSeekBar();
					updatePlayPause(false);

					stopBlink();

					// clear the title unless no track is shown
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				// Playing rereads duration, position and title through refreshPlayerUi, which also
				// starts the one-second position updater.
				case Playing:
					refreshPlayerUi();

					updatePlayPause(true);
					stopBlink();
					break;

				// Paused shows the play button and starts blinking the current time, which every
				// other state stops again through stopBlink.
				case Paused:
					updatePlayPause(false);
					startBlink();
					break;

				default:
					break;
				}

				// Rows are rebound after every state change so each row reflects the new play
				// state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			// received update on play position
			else if ("com.mivorio.dev905094.app1036326.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra yields 0, which resets the bar and the time label to the
					// start.
					int position = intent.getIntExtra("com.mivorio.dev905094.app1036326.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev905094.app1036326.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string; a real text while the
				// service is stopped is blanked unless the placeholder is showing, the same rule
				// the Stopped case applies.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlayState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							title = "";
					}
				}

				setTrackTitle(title);
			}
			// received whenever selected track changes
			else if ("com.mivorio.dev905094.app1036326.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.mivorio.dev905094.app1036326.broadcast.ERROR".equals(action))
			{
				// An error only replaces the title; the buttons and seek bar change only through
				// STATE_CHANGED broadcasts.
				String message = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// receives results of setting a ringtone
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev905094.app1036326.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev905094.app1036326.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// playlist receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's replies; the loaded list is read from the static
		 * Audio596288_PlaylistManager.getPlaylist rather than from the intent, so the manager must
		 * store it there before broadcasting.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// event: playlist loaded
			if ("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, because afterwards isEquivalent would
				// compare against the new list; a service with no playlist counts as playing this
				// one.
				boolean currentPlayList = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isEquivalent(playlist));

				// Modes are read before replacement so the saved preferences, not what the loaded
				// list carried, decide shuffle and repeat on the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio596288_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service sync runs before setupAdapter so the new list already carries
					// the service's current index and player state when rows are bound.
					syncServicePlaylist(playlist);

					setupAdapter();
					updateModeIcons();

					// The freshly loaded list is written straight back under the same file name
					// the load used.
					savePlaylistFile();

					// When the service was on this playlist before the reload, the new list is
					// installed again with the error count reset.
					if (currentPlayList)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					refreshPlayerUi();
					if (audioService != null && isCurrentPlaying()
							&& audioService.getPlaybackState() == AudioService.PlayState.Paused)
					{
						startBlink();
					}
				}
			}

			// event: no playlist, expand and show list
			else if ("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With nothing to load, the manager is asked to build the list from the resource
				// arrays; the result returns later as PLAYLIST_EXPANDED.
				startExpandPlaylist();
			}

			// event: playlist expanded
			else if ("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same replacement as PLAYLIST_LOADED except that nothing is saved here, since the
				// expand request already sets SAVE_AFTER_EXPANDING, and the spinner is stopped
				// even when no playlist came back.
				boolean currentPlayList = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isEquivalent(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// replace with expanded playlist
				Playlist expandedPlaylist = Audio596288_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();
					updateModeIcons();

					if (currentPlayList)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshIndicator();
			}

			// event: playlist saved
			else if ("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			// event: error (while loading, saving, or expanding)
			else if ("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The status extra must be a PlaylistStatus name or valueOf throws; only an
					// expand error is acted on, by stopping the spinner startExpandPlaylist
					// started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}
    //endregion

    //region TITLE_BLINKING
	private boolean titleVisible = false;
	// blinker
	private TitleBlinker blinker = new TitleBlinker(new Runnable() {

		// Each TitleBlinker tick shows or hides the current-time label according to titleVisible
		// and then flips it, so consecutive ticks alternate.
		@Override
		public final void run() {

			if (currentTimeView != null)
			{
				if (titleVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	private void startBlink()
	{
		if (blinker != null)
			blinker.start();
	}
    //endregion

    //region INITIALIZATION
    private void setupAdapter() {
        // skip if recycler view not shown
        if (recycler == null)
            return;

		// The adapter is created once; later loads only swap its playlist, and a missing recycler
		// returns before any of this work.
		if (recycler.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio596288);

			recycler.setAdapter(adapter);
		}
		else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
		// Every new or swapped playlist triggers a fresh cache sync so download marks match the
		// new items.
		startCacheSync();

		// Restores the first fully visible row stored by saveListIndex in this activity's private
		// preferences; with nothing stored the list starts at row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play starts only when the service is stopped, or paused on a different list, so
		// returning to a paused list does not restart it. Example: autoPlayTrack 3 with the
		// service paused on an equivalent list plays nothing, yet autoPlayTrack is still cleared
		// to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist = playlist.isEquivalent(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean currentPlaylist = playlist.isEquivalent(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
			} else {
				// With no pending auto-play request the method ends here and autoPlayFirst is left
				// as it is.
				return;
			}
			autoPlayFirst = false;
		}
	}

	// check the cache against the files and the player
	private void startCacheSync()
	{
		// cancel(true) interrupts the old task; its loops also test isCancelled per track and its
		// onPostExecute skips the refresh once cancelled.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * The playlist reaches the manager through the static setPlaylist, not the intent, so
	 * setPlaylist must run before the service is started; the intent carries only the action and
	 * file name.
	 */
	private void savePlaylistFile() {

		Intent saveIntent = new Intent("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.action.SAVE", null, this,
			Audio596288_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", "Audio596288_playlist.json");

		Audio596288_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to read the saved file; the reply arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which starts an expand.
	 */
	private void startLoadPlaylist(long ageMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.action.LOAD", null, this,
			Audio596288_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", "Audio596288_playlist.json");
		// A max age of 0 forces a reload; onCreate passes a day for a normal start.
		loadIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(loadIntent);
	}

	/**
	 * Stores a builder-made automatic playlist with the current modes and this activity's class
	 * name in the manager, then passes the four resource array ids the manager needs to fill it.
	 */
	private void startExpandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio596288_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		// Name and id must match the builder in onCreate so playlists built either way count as
		// the same list for isEquivalent().
		playlistBuilder.path = "Audio596288/playlist_1036326_905094_596288";
		playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();

		Audio596288_PlaylistManager.setPlaylist(playlistBuilder.build());

		expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio596288_track_files);
		expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio596288_track_titles);
		expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio596288_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio596288_track_types);
		expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME",
			"Audio596288_playlist.json");
		expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner shows now, or once onCreateOptionsMenu finds startProgressWhenReady set if
		// the menu item does not exist yet.
		startRefreshIndicator();
	}

	// hand the playlist to the player service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new list. When the service holds a different but
		// equivalent object, the new list's current index is aligned to the track the service is
		// really playing before it replaces the service's list.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			// Callers assign the field before calling, so playlist and newPlaylist are the same
			// object here; if the service already holds that object no alignment is needed.
			if (!servicePlaylist.isSameAs(playlist))
			{
				// A non-equivalent service list belongs to other playback, so the method returns
				// without replacing it.
				if (!servicePlaylist.isEquivalent(newPlaylist))
					return;

				// The service's own index is kept only if it points at the item the service
				// reports as current; otherwise the item is looked up in the new list with indexOf
				// and then by its URI. Example: index 2 while the playing item is now at 5 in the
				// reloaded list gives 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
					{
						index = -1;
					}
				}
				// -1 or an out-of-range index leaves the new list's current index unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// Player state is copied whenever the service had a list, so rows show playing or
			// paused at once.
			newPlaylist.playerState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Rebuilds the transport area: with no service or another list playing everything resets to
	 * zero and the no-track title, otherwise maximum, position, times and title come from the
	 * prepared player. The seek bar is looked up on each call because onStop clears the field.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// no service
		if (audioService == null || !isCurrentPlaying())
        {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

		// set status based on current track
        seekBar.setEnabled(true);
        // Before the player is prepared neither duration nor position is read and the bar stays at
        // zero.
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());

			// status not set, or no track selected
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());

            int currentPosition = audioService.getCurrentPosition();
            // A position of -1 means none is available and is shown as 0:00.
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalDuration = audioService.getDuration();
            setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

            // Starts the one-second polling chain; seekRunnable reposts itself while the service
            // keeps playing and stops by itself afterwards.
            if (audioService.isPlaying())
            {
                // update position
                seekBar.postDelayed(seekRunnable, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

		// A new listener is set on each refresh; only user drags seek the player, and only while
		// this list is the one playing, while the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public final void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (isCurrentPlaying())
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		});

		updatePlayPause(audioService.isPlaying());
	}

	/**
	 * Polls the position once a second and quits when the service or seek bar is gone, which
	 * happens after onStop clears seekBar.
	 */
	private Runnable seekRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null || seekBar == null)
				return;

			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			}
			else
			{
				// A -1 position is passed on as is; ProgressBar clamps it to the bar's minimum.
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
			{
				// update position
				seekBar.postDelayed(seekRunnable, 1000L);
			}
		}
	};

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Nearly every UI update is gated on this, so broadcasts and controls act only when the
	 * service holds a list equivalent to this screen's.
	 */
	private boolean isCurrentPlaying()
	{
		return (audioService != null && playlist != null &&
			playlist.isEquivalent(audioService.getPlaylist()));
	}

	/**
	 * Play and pause are mutually exclusive: pause shows only when start is true and this list is
	 * current, so a service playing another list still shows play here.
	 */
	private void updatePlayPause(boolean start) {

		boolean play = start && isCurrentPlaying();
		// display play
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (play)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// display pause
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (play)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The blinker may stop while the label is hidden, so the label is forced visible; with no
	 * label view nothing is stopped.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts an indeterminate ProgressBar as the refresh item's action view; without the item the
	 * request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshIndicator()
	{
		// may have expander indicator
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removing the action view restores the item's icon, and clearing the flag keeps a later menu
	 * creation from restarting the spinner.
	 */
	private void stopRefreshIndicator()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index; playerState must be non-null or name() throws, and commit
	 * writes synchronously before returning.
	 */
	private void saveListIndex()
	{
		if (layoutManager == null)
			return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise the name is resolved
	 * to a path by the cache service and checked on the file system.
	 */
	private boolean cachedFileExists(String file)
	{
		return cacheService != null && file != null && file.length() > 0
			&& new File(cacheService.getFilePath(file)).exists();
	}
    //endregion

    //region PERMISSIONS
	private int pendingType = -1;
	/**
	 * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingTrack carry a request across
	 * the rationale dialog, the system prompt and the settings screen; -1 means nothing is
	 * pending.
	 */
	private int pendingTrack = -1;

	/**
	 * Sets the sound at once when storage writing is already granted, otherwise asks for it; the
	 * request code equals the sound type so onRequestPermissionsResult knows which assignment to
	 * finish.
	 */
	private void requestStoragePermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog requests the permission only on OK; Cancel, back or any
				// other button clears the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingTrack = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio596288.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
									break;

								default:
									pendingType = -1;
									pendingTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrack = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Type 1, 2 and 3 map to the ringtone, notification and alarm types of
			// RingtoneManager; any other value does nothing but still clears the pending request.
			switch (type)
			{
				case 1:
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Settings.System.canWrite exists from Build.VERSION_CODES.M on; on older releases the method
	 * returns true without checking.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service counts as a phone, so only a device reporting PHONE_TYPE_NONE is
	 * refused ringtone assignment.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Explains, then opens the system write-settings screen for this package with request code 50;
     * onActivityResult resumes with the remembered type and track.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrack = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
                        	pendingTrack = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev905094.app1036326"));
							startActivityForResult(intent, 50);
							break;

						default:
                        	pendingType = -1;
                        	pendingTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrack = -1;
				}
			});
    }

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
		dlgBuilder.setOnCancelListener(cancelListener);

		// Create the Dialog here
		android.support.v7.app.AlertDialog dialog = dlgBuilder.create();
		// Display the Alert Dialog
		dialog.show();
	}

	/**
	 * Checks storage, playlist, index, stream type and telephony in that order, showing a toast
	 * and stopping at the first failure; only then does SetRingtoneService receive the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setAsSystemSound(int trackIndex, int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range index yields null and the could-not-get-item toast instead of an
		// exception.
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// live streams can't be used as system sounds
		if (item.trackType.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev905094.app1036326.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev905094.app1036326.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev905094.app1036326.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
	 * other value, so callers must pass one of those.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Codes 1 to 3 are the sound types from requestStoragePermission; an empty result array means
	 * the prompt was dismissed and nothing is set. Pending values are cleared after every result,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Code 50 returns from the write-settings screen; the result code is not used and
	 * canWriteSettings is checked again, and when granted the storage step runs next with the
	 * remembered type and track.
	 */
	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrack != -1)
				{
					requestStoragePermission(pendingType, pendingTrack);
				}
			}
			else
			{
                pendingType = -1;
                pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    //endregion

    //region SHUFFLE_AND_REPEAT
	// update shuffle button image, color
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
	{
		// find shuffle button
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		// SHUFFLE keeps the current image and only recolors it with activeColor; SEQUENTIAL and
		// any other mode show the plain shuffle image in inactiveColor.
		if (button == null)
			return;

		int color;
		switch (shuffle)
		{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the local list and to the service's list, then stores it as
	 * PLAYLIST_MODE so getShuffleMode returns it from then on, including after recreation.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
		// set local playlist directly
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// set playlist for player service
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;
			// The service list is reshuffled only when its order differs from the local list, so a
			// shared object already shuffled above is not shuffled twice.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		// update display
		updateShuffleIcon(shuffle);

		// make shuffle mode global
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	// update repeat button image, color
	private void updateRepeatIcon(Playlist.RepeatMode repeat)
	{
		// find repeat icon
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		// ONE_TRACK switches to the repeat-one image; OFF and ALL_TRACKS both use the plain repeat
		// image and differ only in color.
		if (icon == null)
			return;

		int color;
		switch (repeat)
		{
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Unlike shuffle, the service is told the mode directly; the mode is stored as REPEAT_MODE,
	 * which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeat);

		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		// update display
		updateRepeatIcon(repeat);

		// make repeat mode global
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}
    //endregion

    //region MY_WIDGETS
    // list
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	// buttons
    private ImageButton pauseButton;
	private ImageButton playButton;

	// play status
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle; compared with the no-track string to decide whether titles
	 * may be overwritten, and saved across recreation.
	 */
	private String statusText;

	// play position
	private TextView currentTimeView;
	private SeekBar seekBar;

	private TextView totalTimeView;

	// reusable toast
	private Toast toast = null;
    //endregion

    //region COLORS
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
    //endregion

    //region GETTERS_AND_SETTERS
	private Playlist.ShuffleMode getShuffleMode()
	{
		// preference (global), then playlist, service saved mode, or default
		SharedPreferences prefs = getPrefs();

		// Preferences win: the stored name, or SEQUENTIAL when none is stored, and valueOf throws
		// on a stored name that is not a ShuffleMode. The playlist, service and default fallbacks
		// apply only when no preferences object is returned.
		Playlist.ShuffleMode shuffle = null;
		if (prefs != null)
		{
			String shuffleStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(shuffleStr);
		}

		if (shuffle == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// preference (global), then playlist, service saved mode, or default
		SharedPreferences prefs = getPrefs();

		// Same order as getShuffleMode: the stored REPEAT_MODE name, or OFF when none is stored,
		// with the playlist, service and default consulted only without preferences.
		Playlist.RepeatMode repeat = null;
		if (prefs != null)
		{
			String repeatStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(repeatStr);
		}

		if (repeat == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			repeat = Playlist.RepeatMode.OFF;
		}

		return repeat;
	}

	// activity prefs
	private SharedPreferences getPrefs()
	{
		// Named preferences reachable from any activity of the app, unlike getPreferences, which
		// saveListIndex uses and which is private to this activity class.
		return getSharedPreferences("com.mivorio.dev905094.app1036326.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setCurrentTime(String text)
	{
		// The view is looked up lazily and cached; a layout without it just skips the update, and
		// onStop does not clear this cache.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setTrackTitle(String title) {

		// statusText is updated even when the title view is missing, so later placeholder checks
		// see the latest text.
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;

		// One toast is reused, so rapid shuffle or repeat taps replace its text instead of
		// queueing several toasts.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
    //endregion

    //region EVENTS
	private static String getEventName() {
		// Always returns the string audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (album, artist, year) uri", leaving out empty parts; e.g. title "A", artist
	 * "B", no album or year gives "A (B)" plus the URI if playable. With no title the URI alone is
	 * used, and with neither the text is empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String text = item != null ? item.title : "";

		String album = null;
		String artist = null;
		String year = null;

		if (item != null)
		{
			if (text != null && text.length() > 0)
			{
				album = item.album;
				artist = item.artist;
				year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// add details if any exist
				if (hasAlbum || hasArtist || hasYear)
				{
					// Commas appear only between present parts: album X and year 1999 with no
					// artist give "A (X, 1999)".
					text = text + " (";
					if (hasAlbum)
					{
						text = text + album;
						if (hasArtist)
						{
							text = text + ", " + artist;
						}
						if (hasYear)
							text = text + ", " + year;
					}
					else if (hasArtist)
					{
						text = text + artist;
						if (hasYear)
							text = text + ", " + year;
					}
					else
					{
						if (hasYear)
							text = text + year;
					}
					text = text + ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
						text = text + " ";
					text = text + item.uri;
				}
			}

			else
			{
				// Without a title the URI is the whole text, even if album or artist are set.
				if (item.uri != null && item.uri.length() > 0)
				{
					text = item.uri;
				}
				else
					text = "";
			}
		}
		// The composed text is wrapped in the listening_to string; an empty result stays empty so
		// callers can fall back to the brand name.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}
    //endregion

    //region ACTIVITY_INTERFACE
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only in the material theme family.
		return themeHelper.isThemeFamily(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio596288_activity_title);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// callback for theme handler
	@Override
	protected void onToolbarSwatchReady(int background, int textColor) {

		// ignore missing toolbar
		if (background != -1) {
			// A background of -1 means no toolbar color, so the controls keep their own
			// background; colors are still applied from textColor.
			toolbarColor = background;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyColors(textColor);
	}

	/**
	 * With -1 the active color comes from the toolbar theme's text color and stays unchanged if
	 * that theme attribute is missing; the inactive color is derived from the active one through
	 * the same theme. Shuffle and repeat start inactive here until updateModeIcons recolors them.
	 */
	private void applyColors(int activeTextColor)
	{
		// active color for seek numbers, active repeat, shuffle, and buttons
		if (activeTextColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarThemeId));
			}
		}
		else
		{
			activeColor = activeTextColor;
		}

		// inactive color for repeat, shuffle if off
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this,  toolbarThemeId), activeColor);
		}

		// buttons
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// track title and time
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(activeColor);

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// indicators
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// track time
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeColor);
	}
    //endregion

    //region ACTIVITY_LIFECYCLE
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires views and listeners, restores track-info and menu state, reads the auto-play
		// request, then either starts a playlist load, builds the playlist from resources at once,
		// or, when the manager is already loading, waits for its broadcast.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio596288_activity_title);

		// controller may be suppressed in configuration
		ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
		if (stubControls != null) {
			stubControls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID as inflated id keeps the id already set in the controls layout, so
			// findViewById for the controls still works after inflation.
			stubControls.setInflatedId(View.NO_ID);
			View controlView = stubControls.inflate();

			// hide controller if not shown
			if (controlView == null) {
				stubControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// indicators
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// list
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize(true) declares that content changes do not alter the recycler's own
		// size, so notifyDataSetChanged does not relayout its bounds.
		recycler.setHasFixedSize(true);

        // layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

		if (brandLabel == -1)
			brandLabel = Utilities.getBrandLabel(this);

        // whether track info was being shown or fetched
        boolean trackInfoPending = false;

        // restore track info
        if (savedInstanceState != null) {
            // Track info counts as pending when the dialog was open or an item was still being
            // fetched, which later forces a fresh playlist load.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match those written in onSaveInstanceState exactly, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// start given track
		Intent intent = getIntent();
		if (intent != null)
		{
			// restart at selected track
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// load the playlist unless the playlist manager is already loading it
        if (!Audio596288_PlaylistManager.isLoading(this))
		{
            // An expandable list always arrives through the manager, so playlist stays null until
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED is received.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596288_track_types, R.array.Audio596288_track_files);

            // wait for playlist load or expand
            if (playlistExpandable)
			{
                needRefreshAction = true;

				// Recreation with track info open or being fetched forces a reload instead of
				// reusing the saved file.
				boolean forceRefresh = showingTrackInfo || trackInfoPending;
				// A cached playlist up to a day old is reused unless a
				// refresh is forced.
				long maxAgeMillis = forceRefresh ? 0L : DateUtils.DAY_IN_MILLIS;
				startLoadPlaylist(maxAgeMillis);
			}
			else
			{
				// build the playlist from resources
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// Also the default asset folder that onPrepareDialog uses when there is no
				// playlist.
				playlistBuilder.path = "Audio596288/playlist_1036326_905094_596288";

				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio596288_track_files,
						R.array.Audio596288_track_titles,
						R.array.Audio596288_track_descriptions,
						R.array.Audio596288_track_types);

				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// The non-expandable list is complete here, so the adapter is set up directly
				// without waiting for any broadcast.
				setupAdapter();
			}
		}
		else {
            // Without saved state the expandable flags are recomputed; after recreation the
            // restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio596288_track_types, R.array.Audio596288_track_files);
            }
            // An expand already running gets its spinner back.
            if (Audio596288_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // volume controls affect music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // add ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyColors use the toolbar theme until onToolbarSwatchReady supplies a real
		// text color.
		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		// Binding and registration happen on every start and are paired with onStop; the guards
		// prevent a second bind while the first is pending.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to player
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev905094.app1036326.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the player service if needed; the connection callback then
			// sets audioService and serviceBound.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to cache
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// player updates
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036326.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev905094.app1036326.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev905094.app1036326.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev905094.app1036326.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev905094.app1036326.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// ringtone events
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036326.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev905094.app1036326.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// playlist events
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev905094.app1036326.Audio596288.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Usually runs before the player connection arrives and shows the no-service state;
		// onServiceConnected refreshes again once bound.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		// Only expandable lists react: a stored EXPANDED status starts another expand, and SAVED
		// reloads the file if it is under a day old.
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio596288_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startExpandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the track-info and menu state onCreate reads back; the scroll offset is saved
		// only while the dialog is showing, otherwise none is written and onCreate restores 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// remember track info scroll position
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// List position and player state are saved on each pause, since the process may be killed
		// after it.
		saveListIndex();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Undoes onStart: saves an expandable list unless the manager is already saving, cancels
		// the sync, unbinds both services, unregisters the three receivers and drops cached views
		// so the next start looks them up again.
		super.onStop();

        // save the playlist unless it is being saved already
		if (playlistExpandable && !Audio596288_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}

		if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// unbind from player
		if (serviceBound || bindPending)
		{
            // A pending bind also needs unbindService, because the request must be withdrawn even
            // before its connection callback.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

		// unbind from cache
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// stop receiving updates
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// stop receiving ringtone set events
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// stop receiving playlist events
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// forget time controls
		titleView = null;
		// Clearing seekBar also ends the seekRunnable chain at its next tick.
		seekBar = null;

		stopRefreshIndicator();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track info fetch and clears the pending item and the service
		// reference.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // remove Share if not needed
        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // playlist expander shows refresh
        if (needRefreshAction)
        {
            // The refresh item is captured only when the list can be refreshed, and a spinner
            // requested before the menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshIndicator();
        }
        else
        {
            // no playlist action: remove potential menu item
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current modes each time the menu opens; any
		// shuffle mode but SEQUENTIAL checks the on entry, and any repeat mode but ONE_TRACK or
		// ALL_TRACKS leaves off checked.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				int checkId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = shuffleSubMenu.findItem(checkId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				int checkId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = repeatSubMenu.findItem(checkId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// toolbar menus
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each case sets handled; items left unhandled, which includes both shuffle entries after
		// they apply their mode, go to the superclass.
		boolean handled;

		switch (item.getItemId())
		{
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first so setupAdapter scrolls back to it when the
            // expanded list arrives.
            case R.id.refresh:

                // remember list position
                saveListIndex();

                // start loading indicator
                startExpandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item goes to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                // construct string
                String text = "";

                // Share prefers the service's now-playing text plus the current remote URI; if the
                // player is not prepared, the local current item goes through getListeningText,
                // and with neither the brand name is shared.
                if (audioService != null && audioService.isPrepared())
                {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 &&
                        !description.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, description);
                    }

                    // url
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getListeningText(playlist.getCurrentItem());
                }

                // fall back to the app name
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, Utilities.getBrandName(this, brandLabel))
                        : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play gives this screen's list to the service first, so the play action starts
				// this list at its current index, or at 0 without a list.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// Prev and next go to the service only when it plays this list; otherwise they move
			// the local current index and rebind rows without starting playback.
			if (isCurrentPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL turns shuffle off; SEQUENTIAL turns it on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
			// step with a toast.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
    //endregion

    //region DIALOGS
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows collected track info and dialog 3 is the spinner shown while it is
		// fetched; onPrepareDialog runs after this on every showDialog call.
		switch (id) {

		// track info dialog
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text views
			// and scroll view.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both closing paths clear showingTrackInfo, so a later save records the
						// dialog as closed.
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

		// get track info progress
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the fetch and removes dialog 3, so the next
			// showDialog(3) builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;

						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For dialog 2 it fills each section from the trackInfo fields, hiding heading, divider
		// and text together for an empty value; for dialog 3 it starts the fetch that ends in
		// showTrackInfo, so preparing the spinner is what launches the work.
		super.onPrepareDialog(id, dialog);

		// prepare track info dialog
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String caption;
					// An empty title shows the no-title string rather than a blank header.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						caption = trackInfoTitle;
					else
						caption = getString(R.string.track_has_no_title);
					titleText.setText(caption);
				}

				// artist line
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				// year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description is laid out;
							// an immediate scrollTo would be clamped to the old content height.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
			                    }
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// With no pending item an Audio596288_ShowInfoError runnable is posted instead of
			// starting a fetch.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// get stream metadata if it's a live stream
				if (item.trackType.isLiveStream())
				{
					// A live stream is queried remotely only if its URI differs from lastBadHtml;
					// otherwise the dialog opens with StreamInfo.none() and no request is made.
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						RemoteInfoTask task = new RemoteInfoTask(new Audio596288_StreamInfoCallback(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.none());
					}
					return;
				}

				pendingItem = item;
				InfoCallback infoHandler = new Audio596288_TrackInfoCallback(this, item);

				// asset file
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(infoHandler);
					infoTask = task;

					try {
						String source = item.uri;
						// Asset paths are relative to the playlist folder, or to the default path
						// when there is no playlist, and an empty folder uses the bare URI.
						// Example: folder F and URI t.mp3 open F/t.mp3.
						String folder = (playlist != null) ? playlist.folder : "Audio596288/playlist_1036326_905094_596288";
						if (folder != null && !"".equals(folder))
							source = folder + "/" + source;

						task.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
					} catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio596288_ShowItemInfo(this, item));
						}
					}
					return;
				}

				// local file
				LocalInfoTask task = new LocalInfoTask(infoHandler);
				infoTask = task;
				task.execute(new String[]{item.uri});
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Audio596288_ShowInfoError(this));
				}
			}
		}
	}

	/**
	 * Clears the task and item at once, then on the handler's thread closes the spinner, fills the
	 * trackInfo fields and opens dialog 2. Streams with metadata get a status block and a title
	 * made of the item title, a blank line and the stream title; artist, album and year are always
	 * blanked here.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {

				@Override
				public final void run()
				{
					removeDialog(3);

					String description;
					// StreamInfo.none() is compared by identity as the "no metadata" marker; only
					// real metadata adds the stream status lines.
					if (streamInfo != null && streamInfo != StreamInfo.none())
					{
						String line = System.getProperty("line.separator");

						// title: track and station
						if (streamInfo.getStreamTitle().length() > 0)
						{
							trackInfoTitle = item.title + line + line + streamInfo.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A status of 0 reads as offline and any other value as online.
						description = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							line + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
							line + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
							line + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
							line + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else
					{
						trackInfoTitle = item.title;
						description = "";
					}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// display dialog
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	// steps of showTrackInfo that the info callbacks call: drop the task, the item, the scroll
	static void clearTrackInfoTask(Audio596288 activity)
	{
		activity.infoTask = null;
	}

	static void clearTrackInfoItem(Audio596288 activity)
	{
		activity.pendingItem = null;
	}

	static void resetTrackInfoScroll(Audio596288 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * True for any non-null value other than lastBadHtml; null never counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id the action, as added by
		// onCreateTrackContextMenu; -1 or an unknown group goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
		// ringtone
		case 1:
			// Each sound assignment rechecks its switch, then takes the write-settings route first
			// when system settings cannot be written; that route returns to the storage step
			// through onActivityResult.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(1, trackIndex);
				else
					requestWriteSettingsPermission(1, trackIndex);
			}
			break;

		// notification sound
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(2, trackIndex);
				else
					requestWriteSettingsPermission(2, trackIndex);
			}
			break;

		// alarm sound
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(3, trackIndex);
				else
					requestWriteSettingsPermission(3, trackIndex);
			}
			break;

		// share
		case 4:
			if (shareEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
					{
						String text = getListeningText(selectedItem);
						if (text.length() == 0)
							// fall back to the app name
							text = getString(R.string.listening_to,
									Utilities.getBrandName(this, brandLabel));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

		// track info
		case 6:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					selectedItem.trackType.isLiveStream();
					// Parked in pendingItem because onPrepareDialog for dialog 3, triggered by
					// showDialog, reads it to start the fetch.
					pendingItem = selectedItem;
					showDialog(3);
				}
			}
			break;

		// download and play
		case 11:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
				{
					// Separate request codes from IdGenerator.nextId keep the two PendingIntents
					// apart; PendingIntents with matching intents and equal codes would be the
					// same object.
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;

					Intent playIntent = new Intent("com.mivorio.dev905094.app1036326.audio.action.PLAY", null, this,
						AudioService.class);
					playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYLIST_MANAGER_PREFIX",
						Audio596288_PlaylistManager.getPackagePrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.TITLE", title);

					// The play intent carries the track index, playlist id, manager prefix, title
					// and a PendingIntent that loads the saved playlist, handed to the cache
					// service to fire after the download.
					Intent loadIntent = Audio596288_PlaylistManager.createLoadIntent(this, "Audio596288_playlist.json");
					playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// A null PendingIntent shows an error and ends the handling without
					// downloading.
					if (playPendingIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service is called directly; otherwise the same request goes
					// through startService with the autoplay intent attached.
					if (cacheService != null)
					{
						cacheService.download(selectedItem.uri, false, true, playPendingIntent);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		// download
		case 12:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.downloadFile(selectedItem.uri);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;

		// cancel download
		case 13:
			if (playlist != null && cacheService != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
					cacheService.cancelDownload(selectedItem.uri);
			}
			break;

		// play
		case 14:
		// Play (14) and resume (15) both send the play action for this index through playTrack.
		case 15:
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// pause
		case 16:
			// Pause and stop act only on the row the service is currently playing from this list;
			// other rows ignore them.
			if (audioService != null && playlist != null
					&& playlist.isEquivalent(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		// stop
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isEquivalent(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// restart from the beginning
		case 18:
			// Rewind seeks the player when this row is the current track and resets the cache's
			// stored position whenever a cache service is bound; rows are rebound only if one of
			// these happened.
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isEquivalent(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// delete download
		case 19:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(selectedItem.uri);
					}
					else
					{
						Intent deleteIntent = new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
    //endregion

    //region TASKS
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute, so doInBackground always has it.
		 */
		Audio596288 activity;

		// check playlist download status vs actual files and vs active play and stream status
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Records whether any cache entry changed, which decides whether onPostExecute rebinds
			// the rows.
			boolean didSaveQueue = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean canAccessFiles = ConnectivityChecker.canAccessFiles();
				boolean canDownload = ConnectivityChecker.canDownload();

				if (activity.audioService != null)
				{
					// get activity and service playlists for use of current track
					boolean currentList = activity.playlist.isEquivalent(activity.audioService.getPlaylist());
					// When the service plays another list, playItem is AudioItem.none(), so rows
					// here are not treated as the current track.
					AudioItem playItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.none();

					int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(playItem);

							if (activity.cacheService.isDownloaded(uri))
							{
								// Complete entries are marked incomplete when their file is gone
								// or files are unreachable; DOWNLOADED entries become complete
								// when the file exists and NONE otherwise. Example: a DOWNLOADED
								// entry whose file was deleted becomes NONE and loses its
								// downloaded mark.
								CacheItem keepItem = activity.cacheService.getCacheItem(uri);

								// permanent: check existence
								if (keepItem.complete)
								{
									// A kept download is marked incomplete unless files are reachable and its
									// file still exists.
									if (!(canAccessFiles && activity.cachedFileExists(keepItem.fileName)))
									{
										activity.cacheService.setComplete(uri, false);
										didSaveQueue = true;
									}
								}
								else if (keepItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									// check existence
									if (canAccessFiles && activity.cachedFileExists(keepItem.fileName))
										activity.cacheService.setComplete(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

									didSaveQueue = true;
								}

								// Read from keepItem fetched before the updates above, so an entry
								// just changed still goes through the queued and playing checks
								// with its earlier status.
								CacheItem.CacheState status = keepItem.status;
								// Queued downloads start only while downloading is allowed and
								// never for live streams.
								if (canDownload && status == CacheItem.CacheState.QUEUED)
								{
									// download if not live stream
									if (item.isDownloadable() && !item.trackType.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								// clear playing, streaming status if something else plays
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!currentList || !currentTrack))
								{
									// A PLAYING or STREAMING mark left on a track that is not the
									// current one becomes STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									didSaveQueue = true;
								}
							}

							// if this is the current item, update status
							if (currentList && currentTrack)
							{
								// The current track follows the service: STREAMING or PLAYING
								// while playing, PAUSED while paused; otherwise the entry is left
								// alone and the change flag is not set.
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								didSaveQueue = true;
							}
						}
					}
				}
				else
				{
					// Without a player only file existence is reconciled; play marks stay as they
					// are.
					int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem keepItem = activity.cacheService.getCacheItem(uri);
								if (keepItem.complete)
								{
									// check existence
									if (canAccessFiles && activity.cachedFileExists(keepItem.fileName))
										continue;
									activity.cacheService.setComplete(uri, false);
								}
								else
								{
									if (keepItem.status != CacheItem.CacheState.DOWNLOADED)
										continue;

									// check existence
									if (canAccessFiles && activity.cachedFileExists(keepItem.fileName))
										activity.cacheService.setComplete(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								didSaveQueue = true;
							}
						}
					}
                }
			}
			return new Boolean(didSaveQueue);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean didSaveQueue = (Boolean) result;
			// Rows are rebound only when the sync changed an entry and was not cancelled.
			if (!isCancelled() && didSaveQueue && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
    //endregion

	@Override
	public final void onPlaylistItemClick(int trackIndex)
	{
		// Negative indexes are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The local current index is set even when playback cannot start, so a tap without a service
	 * still moves the selection; the adapter's item decides whether the index can be played.
	 */
	private void playTrack(int trackIndex)
	{
		// set index
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// skip if list not set yet or selected track is empty
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null || audioService == null)
		{
			return;
		}

		// set playlist and play track
		audioService.setPlaylist(playlist);
		audioService.errorCount = 0;
		audioService.setAutoResume(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this,
			audioService.getClass());
		intent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// re-get title before re-displaying
		titleView = null;

		// bind to service if not bound
		if (!serviceBound)
		{
			// When not bound, the same play intent serves as the bind intent, and
			// onServiceConnected refreshes the controls once the connection arrives.
			bindPending = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlayerUi();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		// Builds the long-press menu only for a valid index, with the action in the group id and
		// the track in the item id so onContextItemSelected can route it.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				// track info group
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// ringtone group
			if (ringtoneEnabled && isPhoneDevice())
			{
				// The ringtone entry also requires telephony, the same test setAsSystemSound
				// applies.
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			// notification sound group
			if (notificationEnabled)
			{
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			// alarm sound group
			if (alarmEnabled)
			{
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			// share group
			if (shareEnabled)
			{
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}

			// offline groups follow the cache entry: download, cancel while downloading, then play
			if (audioItem != null && cacheService != null)
			{
				// Items not in the cache get CacheItem.empty(), so they go through the same status
				// and complete checks as cached ones.
				CacheItem cacheItem = cacheService.isInCache(audioItem.uri) ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
				if (cacheItem.status == CacheItem.CacheState.QUEUED || cacheItem.status == CacheItem.CacheState.DOWNLOADING)
					contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				else if (cacheItem.complete)
				{
					// For a complete download, pause shows while this row plays, play under group
					// 15 while it is paused and group 14 otherwise; stop is offered only for the
					// current row.
					boolean current = isCurrentPlaying() && playlist.isCurrentIndex(trackIndex);
					if (current && audioService.isPlaying())
						contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					else
						contextMenu.add(current && audioService.isPaused() ? 15 : 14, trackIndex, 0, R.string.audio_context_menu_play);
					if (current)
						contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
				else if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
				{
					contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}
}
