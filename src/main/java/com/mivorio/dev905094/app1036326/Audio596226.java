/*
 * Runs one audio section's playlist screen. onCreate registers a local receiver for the playlist
 * manager's broadcasts and asks the manager to load the saved list. A not-loaded broadcast makes
 * the screen request an expansion from the track arrays, and any other broadcast puts the
 * manager's current playlist into the list adapter. A tap hands the playlist and index to the
 * bound AudioService. The context menu's track info entry opens a progress dialog, and preparing
 * that dialog starts a remote, asset or local lookup. The lookup's callback writes the
 * package-private trackInfo fields and shows the info dialog.
 */
package com.mivorio.dev905094.app1036326;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Playlist screen for one audio section, built like Audio596250: its playlist comes from its track
 * arrays through Audio596226_PlaylistManager, a tap plays a track through AudioService, and a
 * row's context menu looks the track's info up through its track-info callbacks.
 */
public class Audio596226 extends MivorioActivity implements PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Group id of the context menu's track info entry; onContextItemSelected passes entries of any
     * other group to the superclass.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Ids of the two managed dialogs: 2 is the info dialog and 3 is the progress dialog, whose
     * preparation starts the lookup. The helper runnables and callbacks use these ids too.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Name of the saved playlist file; both the load request and the expand request carry it, so
     * an expansion saves to the file the next load reads.
     */
    private static final String AUDIO_PLAYLIST_FILE = "Audio596226_playlist.json";
    /**
     * Action prefix of the manager; the broadcast filter and every request build their actions
     * from it.
     */
    private static final String PREFIX = Audio596226_PlaylistManager.getActionPrefix();
    /**
     * Prefix of every extra key the manager reads.
     */
    private static final String EXTRA = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.";

    private RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Set by the connection; it stays null before binding, and taps do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Holds bindService's result, so onStop unbinds only what was actually bound.
     */
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts reach it for the
     * screen's whole life.
     */
    private final PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();
    /**
     * Created on the main thread with the activity; the runnables posted to it run after the
     * current onPrepareDialog returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Inflated by onCreateDialog; it is null until the info dialog is first created.
     */
    private View trackInfoView;

    /** The stream whose status page the last lookup could not get; it is not asked again. */
    volatile String lastBadHtml;
    /**
     * The info dialog's fields. showTrackInfo, the item-info runnable and the track-info callback
     * each set all six fields before calling showDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /** A live stream's status, as its status page gives it. */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog has content. OK and cancel clear it, and onPrepareDialog fills
     * the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The track the progress dialog is looking up. The context menu sets it, and it is cleared
     * when the lookup ends or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the screen can
     * stop it.
     */
    TrackInfoTask trackInfoTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio596226_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below is sent, so the manager's answer cannot arrive
        // before anyone listens.
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // While the manager is busy the list arrives by its broadcast. A saved list younger than a
        // day is reused; else the manager builds it again from the track arrays.
        if (!Audio596226_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent intent = new Intent(PREFIX + "action.LOAD", null, this, Audio596226_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", AUDIO_PLAYLIST_FILE);
            // DAY_IN_MILLIS is 86,400,000 ms, so a playlist file saved 25 hours ago is too old to
            // reuse.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
    }

    /** Hands the manager an empty list to fill from the track arrays and save. */
    private void expandPlaylist() {
        // The empty playlist becomes the manager's current one before the expand request goes out,
        // and the receiver later reads that current playlist back.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio596226/playlist_1036326_905094_596226";
        builder.activityClassName = getClass().getName();
        Audio596226_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, getApplicationContext(), Audio596226_PlaylistManager.class);
        // The manager builds the items from these four resource arrays and, with
        // SAVE_AFTER_EXPANDING, saves them under the name the load request uses.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596226_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596226_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596226_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596226_track_types);
        intent.putExtra(EXTRA + "FILENAME", AUDIO_PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Receives the three broadcasts in the filter on the main thread; a loaded or an expanded
     * broadcast both mean the current playlist is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio596226_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio596226_PlaylistManager.getCurrentPlaylist();
                // The first ready playlist creates the adapter; later playlists only replace the
                // adapter's list.
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(new PlaylistAdapter(Audio596226.this, Audio596226.this, Audio596226.this, playlist, R.layout.audio_list_row_audio596226));
                } else {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
        }
    }

    @Override
    public void onPlaylistItemClick(int position) {
        // Taps that come before the service is bound, or before a playlist has arrived, are
        // ignored.
        if ((position < 0) || (playlist == null) || (audioService == null)) {
            return;
        }
        // The index is set on the playlist before it is handed over, and the error count and
        // auto-resume are reset for this explicit choice.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The index also travels as an extra with the service's own play action.
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX", position);
        startService(intent);
        // Rebinds every row so each row reflects the new current index.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // A missing playlist, or an index without an item, adds no menu entry.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The menu item id is the playlist index, which onContextItemSelected uses to find the
            // track again.
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries of other groups, and ids whose item is no longer in the playlist, fall back to
        // the superclass.
        if ((menuItem.getGroupId() != MENU_GROUP_TRACK_INFO) || (playlist == null) || (playlist.getItem(menuItem.getItemId()) == null)) {
            return super.onContextItemSelected(menuItem);
        }
        // Kept in a field because showDialog takes only an id; onPrepareDialog reads it to start
        // the lookup.
        gettingTrackInfoItem = playlist.getItem(menuItem.getItemId());
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    /** Shows a live stream's info: its status page's figures, or only the track's own text. */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        // Reached from the stream callback, and directly for a stream that failed before. It
        // closes the progress dialog and clears the lookup state before filling the fields.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        clearTrackInfoTask(this);
        clearTrackInfoItem(this);
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // StreamInfo.none() marks a skipped lookup, so both it and null keep the item's own title
        // and leave the status empty.
        if ((info != null) && (info != StreamInfo.none())) {
            String eol = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                // Example: item title "Jazz" with stream title "Live set" gives "Jazz", then a
                // blank line, then "Live set".
                trackInfoTitle = item.title + eol + eol + info.getStreamTitle();
            }
            // A status of 0 reads as offline and any other value as online. The five lines are
            // joined with the platform line separator.
            trackInfoShoutcast = getString((info.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + eol
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Tags do not apply to a stream, so artist, album and year are blanked in the reused
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        resetTrackInfoScroll(this);
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    // The steps of the track-info lookup that its callbacks take in turn.
    static void clearTrackInfoTask(Audio596226 activity) {
        activity.trackInfoTask = null;
    }

    static void clearTrackInfoItem(Audio596226 activity) {
        activity.gettingTrackInfoItem = null;
    }

    /** The reused info dialog shows the next track's info from its top. */
    static void resetTrackInfoScroll(Audio596226 activity) {
        // The view is null before the info dialog has first been created, and then there is
        // nothing to scroll.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream's status page is fetched unless it failed before; an asset's tags are
            // read from the playlist's folder, any other file's from its uri. With no item, as
            // after a restart that lost it, the lookup fails with a toast.
            final AudioItem item = gettingTrackInfoItem;
            if (item == null) {
                uiHandler.post(new Audio596226_ShowInfoError(this));
            } else if (item.trackType.isLiveStream()) {
                // A uri equal to the last one that failed skips the download and shows the track's
                // own text.
                if (item.uri.equals(lastBadHtml)) {
                    showTrackInfo(item, StreamInfo.none());
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio596226_StreamInfoCallback(this, item));
                    // Stored before execute, so cancelling the progress dialog can stop the task.
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new Audio596226_TrackInfoCallback(this, item));
                trackInfoTask = assetTask;
                try {
                    // openFd throws an IOException for a missing asset. The catch then falls back
                    // to the item's own title and description.
                    assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Posted so it runs after this onPrepareDialog returns.
                    uiHandler.post(new Audio596226_ShowItemInfo(this, item));
                }
            } else {
                LocalInfoTask localTask = new LocalInfoTask(new Audio596226_TrackInfoCallback(this, item));
                trackInfoTask = localTask;
                localTask.execute(item.uri);
            }
        } else if ((id == DIALOG_TRACK_INFO) && showingTrackInfo) {
            // onCreateDialog has already inflated trackInfoView, because the framework creates a
            // managed dialog before preparing it.
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the no-title string instead.
            title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
            showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        }
    }

    /** Shows a field of the info dialog with its heading and line, or hides all three when empty. */
    private void showInfoField(int headingId, int lineId, int textId, String value) {
        // Example: an empty year hides the year heading, line and text, while "1999" shows all
        // three.
        int visibility = ((value != null) && (value.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops any running lookup and forgets its item, then removes the dialog so
            // the next request creates it anew.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                    }
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // Inflated each time the dialog is created; onPrepareDialog fills it on every showing.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo.
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bindService returns false when binding fails, which leaves the flag false so the next
        // onStart tries again.
        if (!serviceBound) {
            serviceBound = bindService(new Intent(this, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Binding in onStart and unbinding in onStop keep the service bound only while the screen
        // is visible.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup that is still running reports to no closed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Matches the registration in onCreate.
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, so only a binder from this process fits.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on an unexpected disconnect, so taps are ignored until the service
            // reconnects.
            audioService = null;
        }
    };

    @Override
    protected void setContentView() {
        // The layout given here must contain the R.id.recycler view, which onCreate looks up after
        // super.onCreate.
        setContentView(R.layout.audio_main);
    }
}
