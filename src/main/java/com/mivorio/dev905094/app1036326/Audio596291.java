/*
 * Runs another audio section's playlist screen. onCreate registers a local receiver and always
 * sends a load request. A not-loaded broadcast triggers an expansion from the track arrays, and
 * any other broadcast puts the manager's current playlist into the adapter. Taps on valid indices
 * play through the bound AudioService. The context menu's info entry opens a progress dialog, and
 * preparing that dialog picks a remote, asset or local lookup. The helper callbacks write the
 * package-private trackInfo fields and show the info dialog.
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
import android.content.res.AssetFileDescriptor;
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
 * Playlist screen for one audio section. Its playlist comes from its track arrays through its
 * playlist manager, a tap plays a track through AudioService, and a row's context menu looks up
 * the track's info: a live stream's status page, or a file's tags.
 */
public class Audio596291 extends MivorioActivity implements PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Only the connection callbacks set this flag, so it becomes true once the service has
     * actually connected.
     */
    private boolean serviceBound = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Main-thread handler for the runnables that end a lookup that could not start.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Null until the info dialog is first created; onPrepareDialog and resetTrackInfoScroll both
     * check for that.
     */
    private View trackInfoView;

    /**
     * Dialog state kept package-private so that the helper classes in this package can write it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream uri whose status page failed; isNewHtml compares against it to skip a repeat
     * download.
     */
    volatile String lastBadHtml;

    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Ids of the two managed dialogs: 3 is the progress dialog and 2 is the info dialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    private static final String AUDIO_PLAYLIST_FILE = "Audio596291_playlist.json";
    /**
     * Action prefix of the manager; every request and every broadcast action begins with it.
     */
    private static final String MANAGER = Audio596291_PlaylistManager.ACTION_PREFIX;
    /**
     * The same extra-key prefix that Audio596226 uses.
     */
    private static final String EXTRA = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596291_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The receiver lives as long as the screen, so a load that ends while it is stopped still
        // reaches it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        // A saved playlist younger than a day is reused; otherwise it is rebuilt from the arrays.
        loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
    }

    /**
     * maxAgeMillis is the oldest saved file the manager may reuse; onCreate passes one day, which
     * is 86,400,000 ms.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio596291_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", AUDIO_PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio596291_PlaylistManager.class);
        // The empty playlist becomes the manager's current one before the request goes out, and
        // the receiver later reads that current playlist back.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio596291/playlist_1036326_905094_596291";
        builder.activityClassName = getClass().getName();
        Audio596291_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager builds the items from these four resource arrays and saves them under the
        // file name the load request uses.
        expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596291_track_files);
        expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596291_track_titles);
        expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596291_track_descriptions);
        expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596291_track_types);
        expandIntent.putExtra(EXTRA + "FILENAME", AUDIO_PLAYLIST_FILE);
        expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    /**
     * The first ready playlist creates the adapter; later playlists only swap its list.
     */
    private void refreshPlaylistView() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596291));
        } else {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public void onPlaylistItemClick(int position) {
        playTrackAt(position);
    }

    /**
     * The local index is set first, so the service plays this track from this playlist.
     */
    private void playTrackAt(int itemIndex) {
        // An invalid index, a missing playlist or an unbound service makes the tap do nothing.
        if ((playlist != null) && playlist.isValidIndex(itemIndex) && (audioService != null)) {
            playlist.setCurrentIndex(itemIndex);
            audioService.setPlaylist(playlist);
            // An explicit choice resets the service's error count and turns auto-resume off.
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index also travels with the service's play action.
            intent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Rebinds every row so each row shows the new current index.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The entry carries the playlist index as its item id, so onContextItemSelected can find
        // the track again.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries of other menu groups are passed to the superclass.
        if ((item.getGroupId() != MENU_GROUP_TRACK_INFO) || (playlist == null)) {
            return super.onContextItemSelected(item);
        }
        // Kept in a field because showDialog takes only an id; onPrepareDialog reads it.
        gettingTrackInfoItem = playlist.getItem(item.getItemId());
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    /**
     * Example: once a uri's page has failed, that same uri returns false and is shown without a
     * download, while any other uri returns true.
     */
    private boolean isNewHtml(String html) {
        // A null uri never counts as new, and neither does the last one whose page failed.
        return html != null && !html.equals(lastBadHtml);
    }

    /** Shows a live stream's status, as its status page gave it, in the track info dialog. */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        // Ends the lookup state and closes the progress dialog before the fields are filled.
        clearTrackInfoTask();
        clearTrackInfoItem();
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        String shoutcast = "";
        trackInfoTitle = item.title;
        // StreamInfo.none() and null both leave the status empty and keep the item's own title.
        if (info != null && info != StreamInfo.none()) {
            String eol = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                // A non-empty stream title is placed under the item title after a blank line; for
                // example "Jazz" and "Live set" show as "Jazz", a blank line, then "Live set".
                trackInfoTitle = item.title + eol + eol + info.getStreamTitle();
            }
            // A status of 0 reads as offline and any other value as online. The five lines are
            // joined by the platform line separator.
            shoutcast = getString((info.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year do not apply to a stream, so they are blanked in the reused
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        resetTrackInfoScroll();
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    // The steps of the track-info flow that the callbacks take in turn.
    /** The lookup has ended: no task is left to cancel. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** No item is waiting for its info any more. */
    void clearTrackInfoItem() {
        gettingTrackInfoItem = null;
    }

    /** The reused track info view shows new fields from the top. */
    void resetTrackInfoScroll() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch their status page unless the uri is the last one that failed.
            // Assets are opened from the playlist folder. Other files are read by their uri.
            final AudioItem getInfoItem = gettingTrackInfoItem;
            if (getInfoItem == null) {
                // With no item pending, as after a restart that lost the lookup, the progress
                // dialog is closed with a toast.
                uiHandler.post(new Audio596291_ShowInfoError(this));
            } else if (getInfoItem.trackType.isLiveStream()) {
                if (isNewHtml(getInfoItem.uri)) {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio596291_StreamInfoCallback(this, getInfoItem));
                    // Kept before execute, so cancelling the progress dialog can stop the task.
                    trackInfoTask = remoteTask;
                    remoteTask.execute(getInfoItem.uri);
                } else {
                    showTrackInfo(getInfoItem, StreamInfo.none());
                }
            } else if (getInfoItem.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new Audio596291_TrackInfoCallback(this, getInfoItem));
                trackInfoTask = assetTask;
                try {
                    String filename = getInfoItem.uri;
                    String folder = playlist.folder;
                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
                    // empty folder opens "a.mp3" as it stands.
                    if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                    }
                    // openFd throws an IOException for a missing asset; once the task runs, it
                    // closes the descriptor.
                    AssetFileDescriptor afd = getAssets().openFd(filename);
                    assetTask.execute(afd);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Posted so it runs after this onPrepareDialog returns.
                    uiHandler.post(new Audio596291_ShowItemInfo(this, getInfoItem));
                }
            } else {
                // Any item that is neither a stream nor an asset is read by its uri in the
                // background.
                LocalInfoTask localTask = new LocalInfoTask(new Audio596291_TrackInfoCallback(this, getInfoItem));
                trackInfoTask = localTask;
                localTask.execute(getInfoItem.uri);
            }
        } else if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the no-title string.
            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        }
    }

    /** A field shows with its heading and line only when it has a value. */
    private void showInfoField(int headingId, int lineId, int textId, String value) {
        // Example: an empty album hides its heading, line and text, while "Blue" shows all three.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gtiDialog = new ProgressDialog(this);
                gtiDialog.setMessage(getString(R.string.getting_track_info));
                gtiDialog.setIndeterminate(true);
                // Cancelling stops and forgets a running lookup and removes the dialog, so the
                // dialog is created anew next time.
                gtiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return gtiDialog;
            case DIALOG_TRACK_INFO:
                // Inflated each time the dialog is created; onPrepareDialog fills it on every
                // showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the R.id.recycler view, which onCreate looks up after
        // super.onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // serviceBound turns true only when the connection arrives.
        if (!serviceBound) {
            Intent intent = new Intent("com.mivorio.dev905094.app1036326.audio.action.START", null, this, AudioService.class);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only once a connection has arrived, and clears the flag so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a lookup that is still running when the screen closes.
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
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * LocalBroadcastManager delivers these broadcasts on the main thread; a loaded or an expanded
     * broadcast both mean the current playlist is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When no fresh saved playlist could be loaded, it is rebuilt from the bundled
                // resources instead, and saved.
                expandPlaylist();
            } else if (Audio596291_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio596291_PlaylistManager.getCurrentPlaylist();
                refreshPlaylistView();
            }
        }
    }
}
