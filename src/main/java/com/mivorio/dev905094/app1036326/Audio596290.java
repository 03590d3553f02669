/*
 * Presents a fixed list of audio tracks with play, pause, stop, previous, next, seek, shuffle and
 * repeat controls, plus per-track actions chosen from a context menu. Playback runs in a bound
 * AudioService and offline copies in a bound AudioCacheService; the activity learns of their
 * changes through local broadcasts, and learns of the playlist through broadcasts from
 * Audio596290_PlaylistManager, which loads, expands and saves the list in the background. A list
 * built or loaded here goes to the playback service only when that service holds no list or an
 * equivalent one, and AudioServiceReceiver ignores every broadcast while the service plays some
 * other list. A background CacheSyncTask reconciles each track's cache entry with the files on
 * disk and with the service's state whenever the list is shown again or the cache service
 * connects. onStart binds both services and registers three receivers, and onStop saves an
 * expandable list, unbinds the services and unregisters the receivers.
 */
package com.mivorio.dev905094.app1036326;

import android.Manifest;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as the click listener for every control button found in onCreate, and as both callbacks
 * of the PlaylistAdapter that refreshPlaylistView builds with this activity.
 */
public class Audio596290 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, 
        PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Names the shared-preferences file that holds the shuffle and repeat modes under
     * PLAYLIST_MODE and REPEAT_MODE, reached through getPrefs. The list scroll index and track
     * position go to a separate per-activity file from getPreferences.
     */
    private static final String PREFS_NAME = "com.mivorio.dev905094.app1036326.AudioActivity";
    
    /**
     * Serves as the path of each playlist built here, and as the asset folder for the track-info
     * lookup when no playlist exists yet.
     */
    private static final String PLAYLIST_KEY = "Audio596290/playlist_1036326_905094_596290";
    /**
     * File name the playlist manager is told to load from, save to and expand into, so this one
     * name ties all three actions together.
     */
    private static final String PLAYLIST_FILENAME = "Audio596290_playlist.json";
    /**
     * Int extra of the launching intent that names the track to start; onCreate copies it into
     * autoPlayIndex, with -1 meaning none.
     */
    private static final String AUTOPLAY_INTENT_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    
    /**
     * Shared by all instances; only isParentReachable consults it.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitleText, even when no title view exists. Several
     * paths compare it with the no_track string to decide whether a new title may replace it, and
     * it survives recreation under the StatusText key.
     */
    private String statusText;
    private static boolean defaultEnabled = true;

    /**
     * Stays -1 until onCreate fills it from Utilities.getBrandLabel; both share paths use it for
     * the fallback "listening to" text when a track yields none.
     */
    int brandLabel = -1;
    
    /**
     * Together with pendingTrackIndex, carries one set-as-sound request across the write-settings
     * screen and the runtime permission prompt. Both are -1 when nothing is pending, and each
     * outcome (grant, refusal, cancel or completion) sets them back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Audio playlist
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Until then, the download and delete choices fall back to
     * starting AudioCacheService with an intent, while cancelling a download does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * The activity's own list. onServiceConnected may swap it for the service's instance, and
     * PlaylistManagerReceiver for the manager's newly loaded one, so a reference held elsewhere
     * can go stale.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheApi cacheSession;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private Toast toast = null;
    /**
     * At most one sync task is referenced at a time: startCacheSync cancels the previous task
     * before starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Root of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Saved data to restore track info
    int trackInfoScrollY;
    /**
     * The track-info texts and scroll offset live in fields and in the saved state, so the dialog
     * can be filled again after the activity is recreated; fillTrackInfo writes them and
     * onPrepareDialog reads them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It stays non-null from the context-menu choice until
     * showTrackInfo, a cancel or an error clears it, and it is saved as GettingTrackInfo so a
     * recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewMetadata compares stream uris against this value; it is saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills the
     * dialog only while it is set, and onCreate passes 0 as the load age when it was set at
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * True when the track list needs the playlist manager to expand it. It chooses between manager
     * loading and building from resources in onCreate, and it enables the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the service-connected and list-refresh paths start track 0 if no auto-play index
     * is waiting; each path clears it once it has both a playlist and a service.
     */
    private boolean reloadPending;

    private boolean activityPaused;
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;    

    /**
     * The refresh menu item, or null while the menu is not built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the refresh item existed; onCreateOptionsMenu
     * applies it then.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable lists.
     */
    private boolean refreshNeeded;
    
    /**
     * Tint for active controls and icons until applyThemeColors replaces it from the theme;
     * iconTint is the tint for inactive shuffle and repeat icons.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound becomes true only in onServiceConnected, whereas bindRequested is set as soon
     * as a bind is issued. This keeps onStart from binding a second time while a connection
     * started by playTrackAt is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;    
    /**
     * These flags gate the context-menu entries and the handling of their choices; all start true
     * and nothing shown changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * In the track context menu the group id names the action and the item id carries the playlist
     * index, so onContextItemSelected switches on the group and reads the index from the id.
     */
    private static final int TRACK_OPTIONS_GROUP_RINGTONE = 1;
    private static final int TRACK_OPTIONS_GROUP_NOTIFICATION = 2;
    private static final int TRACK_OPTIONS_GROUP_ALARM = 3;
    private static final int TRACK_OPTIONS_GROUP_SHARE = 4;
    private static final int TRACK_OPTIONS_GROUP_INFO = 6;

    private static final int TRACK_OPTIONS_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int TRACK_OPTIONS_GROUP_DOWNLOAD = 12;
    private static final int TRACK_OPTIONS_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int TRACK_OPTIONS_GROUP_PLAY = 14;
    private static final int TRACK_OPTIONS_GROUP_RESUME = 15;
    private static final int TRACK_OPTIONS_GROUP_PAUSE = 16;
    private static final int TRACK_OPTIONS_GROUP_STOP = 17;
    private static final int TRACK_OPTIONS_GROUP_RESET_POSITION = 18;
    private static final int TRACK_OPTIONS_GROUP_DELETE = 19;
    
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the info
     * view, and the progress spinner shown while that info loads.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    
    /**
     * The first three values are both runtime-permission request codes and values of
     * pendingPermissionCode, each naming the sound type to set; onRequestPermissionsResult maps
     * them back to RingtoneManager types. The last is the activity-result code of the
     * write-settings screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * The visibility the blinker runnable applies to the elapsed time on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread, so runnables posted to it run there; the
     * track-info paths post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Builds "audio_event" by lower-casing the type word: "Audio" gives "audio", then "_event" is
     * appended.
     */
    private static String getEventAction() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track requested by the launching intent, with -1 meaning none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
     * it.
     */
    private int autoPlayIndex = -1;
    

    /* Service Connections */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Stores the bound service, refreshes the controls, and resumes the blink when the service
        // is paused on this list; then it reconciles the two playlists. A service with no list
        // receives this one. A service with an equivalent list keeps its instance, and the
        // activity adopts it, so both share one current index and state. Any other list is left
        // alone. Finally, a waiting auto-play index, or failing that a pending reload, starts its
        // track.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlayState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            
            // Nothing is reconciled until the playlist exists; a list that arrives later goes
            // through mergeCurrentPlaylist in PlaylistManagerReceiver instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isEquivalent(serviceList)) {
                    // Adopting the service's instance means index and state changes made by the
                    // service show in this activity and in its adapter without any copying.
                    playlist = serviceList;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                
                // The auto-play index takes precedence over a pending reload, and either one is
                // consumed here. Unlike refreshPlaylistView, this path starts the track without
                // checking whether the service is already playing.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            // The icons follow the saved preferences, not the service's modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Names the cache data file and preloads this screen's cache file, then runs a sync so
            // the rows show the entries the service now holds.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            
            cacheService.setCurrentFile("audio_cache.dat");
            
            cacheService.preload("Audio596290_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheService keeps its last reference; only the flag and cacheSession are cleared.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the elapsed time visibility while playback is paused
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        // Each run flips the elapsed time between visible and invisible. The blinker is started
        // when the service is paused on this list, and stopStatusBlink stops it and leaves the
        // time visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Returns without reposting when the service or the seek bar is gone, which ends the
            // loop once onStop has cleared seekBar.
            if ((audioService == null) || (seekBar == null)) {
                return;
            }
            // A position of -1 means unknown and shows "0:00".
            int position = audioService.getCurrentPosition();
            String text;
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                text = "0:00";
            }
            setCurrentTimeText(text);
            // Reposts itself once a second only while the service is playing, so a pause or stop
            // ends the loop; refreshPlaybackUi starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio596290.this.progressUpdater, 1000);
            }
        }
    };
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }    

    
    /**
     * Builds the share/now-playing text. For title "T" with artist "A" and year "Y" but no album,
     * the inner text is "T (A, Y)". With only an album it is "T (B)". With no title at all, the
     * uri alone is used. An item without a title or uri gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistValid = (artist != null) && (artist.length() > 0);
                boolean albumValid = (album != null) && (album.length() > 0);
                boolean yearValid = (year != null) && (year.length() > 0);
                String info = item.title;
                if (artistValid || albumValid || yearValid) {
                    info += " (";
                    if (artistValid) {
                        info += artist;
                        if (albumValid) {
                            info += ", " + album;
                        }
                        if (yearValid) {
                            info += ", " + year;
                        }
                    } else if (albumValid) {
                        info += album;
                        if (yearValid) {
                            info += ", " + year;
                        }
                    } else if (yearValid) {
                        info += year;
                    }
                    info += ")";
                }
                // For a remote item the uri follows after a space, so title T, artist A and uri U
                // give "T (A) U".
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
                itemText = info;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                itemText = item.uri;
            }
        }
        
        // The result is wrapped in the listening_to format only when there is text; an empty
        // result lets callers fall back to the brand name.
        String contentText = (itemText.length() > 0) ? getString(R.string.listening_to, itemText) : "";
        return contentText;
    }

    /**
     * Reports a phone unless the telephony service returns PHONE_TYPE_NONE; with no
     * TelephonyManager at all it assumes a phone. Both the ringtone menu entry and the ringtone
     * setting require it.
     */
    private boolean hasPhone() {
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            phone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return phone;
    }
    
    /* Permissions */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen uses this code. When the permission is now allowed and a
        // request is pending, the flow goes on to the storage-permission step with the stored code
        // and index; otherwise the pending request is dropped. super still receives every result.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            // Write settings permission was requested
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Before API 23 the write-settings permission comes with installation, so true is returned;
     * from API 23 on, the system setting decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the request first so onActivityResult can resume it after the settings screen. OK
     * opens the system write-settings page for this package with request code
     * PERMISSION_REQUEST_WRITE_SETTINGS; Cancel, or dismissing the dialog, drops the request.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
    
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev905094.app1036326"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(message, clickListener, cancelListener);    
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. A null url never counts as new,
     * and neither does one equal to the stored value.
     */
    private boolean isNewMetadata(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }
    
    /**
     * Stores the request, then takes one of three paths. Without the storage permission it either
     * shows a rationale dialog whose OK asks for the permission, or asks at once. The request code
     * equals the sound code, so onRequestPermissionsResult can finish the job with the stored
     * index. With the permission already held, it sets the sound now and clears the pending
     * request.
     */
    private void requestStoragePermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The dialog answers later, so it reads the stored code rather than
                            // the parameter.
                            ActivityCompat.requestPermissions(Audio596290.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);

                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted
            switch (permissionCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            // A code other than the three sound codes does nothing here but still clears the
            // pending request below.
            default:
                break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge is a number of milliseconds passed to the playlist manager. onCreate and onRestart
     * pass one day (DateUtils.DAY_IN_MILLIS). onCreate passes 0 when track info was showing or
     * pending at recreation.
     */
    private void startPlaylistLoad(long maxAge) {
        // Asks the playlist manager service to load the saved list file if it is no older than
        // maxAge. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
        // makes PlaylistManagerReceiver expand the list from resources.
        Intent playlistIntent = new Intent("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.action.LOAD", null, this, Audio596290_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Fills the track-info fields that onPrepareDialog shows. Artist, album and year are always
     * cleared, so those rows stay hidden. With stream info, a stream title S goes below item title
     * T (as T, two line separators, then S), and the detail text lists online or offline (a
     * non-zero status means online), then listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String trackInfo;
        // Compared by identity with the StreamInfo.none() instance. A different, merely empty
        // result takes the else branch.
        if ((streamInfo == null) || (streamInfo == StreamInfo.none())) {
            trackInfoTitle = item.title;
            trackInfo = "";
        } else {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getStreamTitle().length() > 0 ? item.title + eol + eol + streamInfo.getStreamTitle() : item.title;
            String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfo = status + eol + 
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol + 
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol + 
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = trackInfo;
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file at the
     * service's path for it exists. The sync task calls this off the main thread.
     */
    private boolean isFileCached(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Runs on a background thread and walks the playlist once, stopping early when cancelled. For
     * each cached track it keeps the complete flag and status in line with the file on disk. With
     * a bound playback service it also starts queued downloads and sets each track's playing,
     * streaming, paused or stopped status. It returns whether any entry changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and
         * services through this reference.
         */
        Audio596290 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Without both a playlist and a bound cache service, nothing is checked and the result
            // is false.
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) { 
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                // Both connectivity checks are made once per run, not once per track.
                boolean allowAccess = ConnectivityChecker.canAccessFiles();
                boolean allowUpdate = ConnectivityChecker.canDownload();
                // Without a playback service only the file checks run; no status is set to
                // playing, paused or stopped.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem element = activity.playlist.getItem(i);
                        if (element != null) {
                            String uri = element.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone, or which cannot be verified
                                // because file access is unavailable, is marked incomplete. Pinned
                                // entries are never reset to NONE here.
                                if (item.complete) {
                                    boolean exists = (allowAccess) && activity.isFileCached(item.fileName);
                                    if (!exists) {
                                        activity.cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry that is not yet complete is settled here:
                                    // with its file present it becomes complete, otherwise it goes
                                    // back to NONE, and either way the list is redrawn.
                                    if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (allowAccess) && activity.isFileCached(item.fileName);
                                        if (exists) {
                                            activity.cacheService.setComplete(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The service may be playing some other list. In that case no item here counts
                    // as current, and AudioItem.none() stands in for the current item.
                    boolean isPlaying = activity.playlist.isEquivalent(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem element = activity.playlist.getItem(i);
                        if (element != null) {
                            String uri = element.uri;
                            boolean isCurrentItem = element.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.complete) {
                                    boolean exists = (allowAccess) && activity.isFileCached(item.fileName);
                                    if (!exists) {
                                        activity.cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (allowAccess) && activity.isFileCached(item.fileName);
                                        if (exists) {
                                            activity.cacheService.setComplete(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);                                            
                                        }
                                        updated = true;
                                    }
                                }
                                
                                // Queued entries start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream. An entry
                                // still PLAYING or STREAMING that is not the current track of this
                                // list is set to STOPPED.
                                CacheItem.CacheState state = item.status;
                                if (allowUpdate && (state == CacheItem.CacheState.QUEUED)) {
                                    if (element.isDownloadable() && !element.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(element.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaying || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            
                            // The current track's status is set on every run while the service
                            // plays or pauses it, and the list is redrawn each time; a stopped
                            // service leaves the status as it is.
                            if (isPlaying && isCurrentItem) {
                                // Don't assign status playing if stopped
                                if (activity.audioService.isPlaying()) {
                                    updated = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    updated = true;
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the whole adapter, and only when the run changed something.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Callers may be on a background thread, so the dialog work is posted to the main thread. The
     * pending task and item are cleared first, so a later cancel of the progress dialog finds
     * nothing to stop. The posted step removes the progress dialog, fills the fields, resets the
     * scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    // The steps of showTrackInfo that Audio596290_TrackInfoCallback and Audio596290_ShowItemInfo take
    // in its place.
    static void clearTrackInfoTask(Audio596290 activity) {
        activity.pendingTask = null;
    }

    static void resetTrackInfoScroll(Audio596290 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoItem(Audio596290 activity) {
        activity.pendingItem = null;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint. SHUFFLE keeps the current drawable
     * and takes the accent color. Any other value resets the icon with the inactive tint. Nothing
     * happens when the view is missing.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorRes;
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorRes = iconTint;
                break;
            case SHUFFLE:
                colorRes = accentColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both in the accent
     * color; OFF, like any other value, shows the repeat icon in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorRes;
            switch (mode) {
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorRes = accentColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorRes = accentColor;
                break;
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorRes = iconTint;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
        }
        
    }

    /**
     * Sets the mode on the activity's list, shuffling it when shuffle is turned on, and then on
     * the service's list. The service's list is shuffled only when there is no activity list or
     * the two lists' orders differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = ((playlist == null) || !serviceList.hasSameOrder(playlist));
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        
        // The mode is stored by name with commit, which writes before returning;
        // getSavedShuffleMode reads it back from here.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }        
    }
    
    /**
     * The service is told first, then the activity's list, the icon and the stored REPEAT_MODE. A
     * null or empty message, as the options-menu paths pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }        

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }        
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * back key cancels the dialog and reaches the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }


    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * holds this activity's list, play otherwise. The buttons are looked up lazily, so this works
     * whether or not onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist(); 
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one rather than queueing
     * behind it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 takes the accent from the toolbar theme's text color; any other value is
     * used as given. The inactive tint is then derived from the theme and the accent, or equals
     * the accent when no toolbar style resolves. Only views already inflated are tinted, and
     * shuffle and repeat keep the inactive tint until their update methods tint them again.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, styleId));
            }
        } else {
            this.accentColor = accentColor;
        }
        iconTint = this.accentColor;

        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, styleId), this.accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView elapsed = (TextView) findViewById(R.id.time_current);
        if (elapsed != null) {
            elapsed.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView remaining = (TextView) findViewById(R.id.time_total);
        if (remaining != null) {
            remaining.setTextColor(this.accentColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev905094.app1036326.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev905094.app1036326.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, takes the saved modes, is merged with the service's state and shown, and goes to the
     * service if that service held this list or none. A load failure triggers an expand, and
     * either expand outcome (success or ERROR_EXPANDING) ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced; a service with no list
                // counts as playing this one.
                boolean isPlaying = (audioService != null) && 
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isEquivalent(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio596290_PlaylistManager.getCurrentPlaylist();
                boolean success = (newPlaylist != null);
                if (success) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    mergeCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // A freshly loaded list is saved back through the manager; the PLAYLIST_SAVED
                    // broadcast that follows needs no action.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Only the load path refreshes the controls and the blink here; the expand
                    // path leaves them as they are.
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlayState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null) && 
                ((audioService.getPlaylist() == null) ||
                 audioService.getPlaylist().isEquivalent(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio596290_PlaylistManager.getCurrentPlaylist();
                boolean success = (newPlaylist != null);
                if (success) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved
            } else if ("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name outside PlaylistStatus makes valueOf throw; of the known
                    // statuses, only ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps its list. It then starts a cache sync
     * and scrolls back to the row that savePlaybackPosition stored under listIndex. Finally, with
     * both a list and a service, it consumes a waiting auto-play index or a pending reload.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter listAdapter = new PlaylistAdapter(this, this, this, 
                    playlist, R.layout.audio_list_row_audio596290);
            recyclerView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // This is the per-activity preferences file, not the one returned by getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean isPlaying = playlist.isEquivalent(audioService.getPlaylist());
                // The requested track starts only if the service is stopped, or is paused on a
                // different list. It is never restarted over active playback. The index is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no reload pending it returns here and leaves reloadPending untouched.
                if (!reloadPending) {
                    return;
                }
                // The same rule as for the auto-play index applies: track 0 starts only when the
                // service is stopped, or paused on another list.
                boolean isPlaying = playlist.isEquivalent(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
            }
            reloadPending = false;
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this activity's list, so playback
     * started from another screen cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist()) {
                return;
            }
                
            // Each state sets the buttons and the blink. Playing refreshes all controls, Paused
            // starts the blink, Preparing shows the service's text and resets the time to zero,
            // and Stopped resets the seek bar. The list is redrawn after every state change so the
            // row markers follow.
            if ("com.mivorio.dev905094.app1036326.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.STATE");
                intent.getIntExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateString);
                switch (state) {
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopStatusBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopStatusBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                    // A null title, or the no-track text, is left as it is; any other title is
                    // blanked on stop.
                    if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // Do nothing
                    } else {
                        setTrackTitleText("");
                    }
                    break;
                default:
                    break;
                }
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev905094.app1036326.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev905094.app1036326.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String positionText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(positionText);
                }
            } else if ("com.mivorio.dev905094.app1036326.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track string. A non-empty text is blanked while the
                // service is stopped and the title shows something other than no-track; for
                // example, a stopped service with title "A" and new text "B" leaves the title
                // empty.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && 
                        (audioService.getPlaybackState() == AudioService.PlayState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev905094.app1036326.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev905094.app1036326.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A header color of -1 leaves the controls' background alone. The action bar color goes to
     * applyThemeColors, where -1 means taking the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int actionBarColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionBarColor);
    }    
    
    /**
     * Stores the first fully visible row (0 when none is) as listIndex, and, when a list exists,
     * its player state name and current index, all in the per-activity preferences. Nothing is
     * stored before onCreate sets layoutManager.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf either returns a constant or
     * throws on an unknown name, so the fallbacks to the list, the service and SEQUENTIAL run only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleModeName = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleModeName = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleModeName == null) {
            if (playlist != null) {
                shuffleModeName = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleModeName = audioService.getShuffleMode();
            } else {
                shuffleModeName = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleModeName;
    }
    
    /**
     * Follows the same scheme as getSavedShuffleMode, reading REPEAT_MODE and defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatModeName = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatModeName = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatModeName == null) {
            if (playlist != null) {
                repeatModeName = playlist.repeatMode;
            } else if (audioService != null) {
                repeatModeName = audioService.getRepeatMode();
            } else {
                repeatModeName = Playlist.RepeatMode.OFF;
            }
        }
        return repeatModeName;
    }
    
    /**
     * The old task is cancelled with interruption before a new one starts. execute queues on
     * AsyncTask's default serial executor, so the cancelled loop exits at its next isCancelled
     * check before the new run begins.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Seeds the manager's current list with a new automatic list carrying this screen's path, the
     * saved modes and the activity class. It then asks the manager to expand that list from the
     * four track resource arrays and save it under the playlist file. The refresh spinner shows
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596290_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_KEY;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio596290_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596290_track_files);
        playlistIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596290_track_titles);
        playlistIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596290_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596290_track_types);
        playlistIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshSpinner();
    }
    
    /**
     * True when both exist and the service's list is equivalent to this one, whether or not
     * anything is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && 
           (playlist != null) && 
           playlist.isEquivalent(audioService.getPlaylist());

    }
    
    /**
     * The list reaches the manager through its static current-playlist slot, not through the
     * intent, so it is set before the service starts.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.action.SAVE", null, this, Audio596290_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio596290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }
    
    /**
     * Play hands this list to the service and starts the list's current index, or 0 when there is
     * no list. Previous and next go to the service only while it holds this list; otherwise they
     * just move this list's cursor and redraw, so a later Play starts there. Shuffle toggles from
     * the saved mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            // Do nothing
        } else if (view.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
                startService(intent);
                String action = getEventAction();
                String label = getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } 
        } else if (view.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }
        }        
    }
    
    /**
     * Looks the view up once and caches it; nothing happens when the layout has no such view.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }
    
    /**
     * Builds the controls and the list, restores the saved dialog and title state, reads the
     * auto-play request, and then obtains the list. An expandable list is loaded through the
     * playlist manager and shown when its broadcast arrives; any other list is built at once from
     * the resource arrays. When the manager is already busy, as after a recreation mid-load, no
     * new request is made and only the spinner state is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596290_activity_title);

        // The controls are inflated from a stub. setInflatedId(View.NO_ID) lets the
        // inflated root keep the id from its own layout, and other code looks that id up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton stop = (ImageButton) findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it need not
        // re-measure itself on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandLabel == -1) {
            brandLabel = Utilities.getBrandLabel(this);
        }
        
        // These keys match those written in onSaveInstanceState. The title is restored here, so
        // later checks against statusText see it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(AUTOPLAY_INTENT_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        reloadPending = false;
        
        if (!Audio596290_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596290_track_types, R.array.Audio596290_track_files);
        
            if (playlistExpandable) {
                refreshNeeded = true;
                // A normal start accepts a saved list up to one day old. If track
                // info was showing or being fetched, 0 is passed instead.
                if (!showingTrackInfo && (pendingItem == null)) {
                    startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                } else {
                    startPlaylistLoad(0);
                }
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, 
                                R.array.Audio596290_track_files, 
                                R.array.Audio596290_track_titles,
                                R.array.Audio596290_track_descriptions,
                                R.array.Audio596290_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After a recreation the saved expandable and refresh flags stand; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596290_track_types, R.array.Audio596290_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio596290_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 takes the accent from the toolbar theme before any swatch is known.
        applyThemeColors(-1);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }    
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        String activity = "Audio";
        return activity;
    }

    /**
     * Plays the tapped row; a negative position is ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String action = getEventAction();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Adds nothing for a missing list or an out-of-range position. The info entry needs an item,
     * the ringtone entry also needs a phone, and the offline entries need both an item and a bound
     * cache service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem element = playlist.getItem(position);
        if (element != null) {
            menu.setHeaderTitle(element.title);
            menu.add(TRACK_OPTIONS_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhone()) {
            menu.add(TRACK_OPTIONS_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(TRACK_OPTIONS_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(TRACK_OPTIONS_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(TRACK_OPTIONS_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The offline entries follow the track's cache entry: download while it has no file,
        // cancel while it downloads, and the player entries once the file is cached.
        if ((element != null) && (cacheService != null)) {
            // A track with no cache entry uses CacheItem.empty(), so the checks below need no null
            // test.
            CacheItem cacheItem = cacheService.isInCache(element.uri) ? cacheService.getCacheItem(element.uri) : CacheItem.empty();
            if ((cacheItem.status == CacheItem.CacheState.QUEUED) || (cacheItem.status == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(TRACK_OPTIONS_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.complete) {
                // A row is current when the service holds this list and the row is its current
                // index. A current playing row offers Pause, a current paused row offers Resume,
                // and any other row offers Play; only a current row gets Stop.
                boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                if (current && audioService.isPlaying()) {
                    menu.add(TRACK_OPTIONS_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                } else {
                    menu.add((current && audioService.isPaused()) ? TRACK_OPTIONS_GROUP_RESUME : TRACK_OPTIONS_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (current) {
                    menu.add(TRACK_OPTIONS_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                menu.add(TRACK_OPTIONS_GROUP_RESET_POSITION, position, Menu.NONE, R.string.audio_context_menu_rewind);
                menu.add(TRACK_OPTIONS_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
            } else if (element.isDownloadable() && !element.trackType.isLiveStream()) {
                menu.add(TRACK_OPTIONS_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(TRACK_OPTIONS_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onCreateTrackContextMenu. -1 means the item is not
        // one of the track options.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // The info choice only records the item and shows the progress dialog; onPrepareDialog
        // then starts the lookup.
        case TRACK_OPTIONS_GROUP_INFO:
            if (playlist != null) {
                AudioItem element = playlist.getItem(index);
                if (element != null) {
                    element.trackType.isLiveStream();
                    pendingItem = element;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            break;
        case TRACK_OPTIONS_GROUP_SHARE:
            // The share text comes from buildNowPlayingText and falls back to "listening to" with
            // the brand name. A missing list or item shows a toast and shares nothing.
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem element = playlist.getItem(index);
                    if (element != null) {
                        String contentText = buildNowPlayingText(element);
                        if (contentText.length() == 0) {
                            contentText = getString(R.string.listening_to, Utilities.getBrandName(this, brandLabel)); 
                        }
                        
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Each set-as-sound choice first needs the write-settings permission and then the storage
        // permission; when the settings screen returns, onActivityResult resumes with the storage
        // step.
        case TRACK_OPTIONS_GROUP_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                }
            }
            break;
        case TRACK_OPTIONS_GROUP_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                }
            }
            break;
        case TRACK_OPTIONS_GROUP_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                }
            }
            break;
        case TRACK_OPTIONS_GROUP_PLAY:
        case TRACK_OPTIONS_GROUP_RESUME:
            playTrackAt(index);
            getEventAction();
            getActivityTitleForAnalytics();
            break;
        // Builds a play intent for the chosen index and this list's id, wraps it in a
        // PendingIntent, and hands it to the cache service along with the download request:
        // directly when bound, otherwise in a DOWNLOAD intent with AUTOPLAY set. The play intent
        // also carries a PendingIntent that starts the manager's load of this playlist file. The
        // system treats PendingIntents with equal intents and request codes as one, so both
        // request codes come from IdGenerator.
        case TRACK_OPTIONS_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem element = playlist.getItem(index);
                if ((element != null) && element.isDownloadable() && !element.trackType.isLiveStream()) {
                    int requestCode = IdGenerator.nextId();
                    final Playlist currentList = playlist;
                    String title = element.title;
                    
                    Intent playIntent = new Intent("com.mivorio.dev905094.app1036326.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
                    if (currentList != null) {
                        playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYLIST_ID", currentList.id);
                    }
                    playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYLIST_MANAGER_PREFIX", Audio596290_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio596290_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                    playIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.download(element.uri, false, true, pendingIntent);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", element.uri);
                        intent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            
        // Starts a plain download of a downloadable, non-live track, either directly through the
        // bound service or by a DOWNLOAD intent with AUTOPLAY false.
        case TRACK_OPTIONS_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem playItem = playlist.getItem(index);
                if ((playItem != null) && playItem.isDownloadable() && !playItem.trackType.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(playItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", playItem.uri);
                        intent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        // Cancelling needs the bound service; without it this choice does nothing.
        case TRACK_OPTIONS_GROUP_CANCEL_DOWNLOAD:
            if ((playlist != null) && (cacheService != null)) {
                AudioItem removeItem = playlist.getItem(index);
                if (removeItem != null) {
                    cacheService.cancelDownload(removeItem.uri);
                }
            }
            break;

        // Deletion goes to the bound service, or to a DELETE intent when the service is not bound.
        case TRACK_OPTIONS_GROUP_DELETE:
            if (playlist != null) {
                AudioItem deleteItem = playlist.getItem(index);
                if (deleteItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(deleteItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        // Pause and stop act only on the row that is the current track of this list in the
        // service. The error count and auto-resume are reset before the action is sent.
        case TRACK_OPTIONS_GROUP_PAUSE:
            if ((audioService != null) && (playlist != null)) {
                boolean isPlaying = playlist.isEquivalent(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaying && playlist.isCurrentIndex(index);
                if (isCurrentTrack) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case TRACK_OPTIONS_GROUP_STOP:
            if ((audioService != null) && (playlist != null)) {
                boolean isPlaying = playlist.isEquivalent(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaying && playlist.isCurrentIndex(index);
                if (isCurrentTrack) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        // The current track seeks to 0 and its stored position is cleared; any other track only
        // has its stored position cleared, which needs the cache service. The list is redrawn when
        // either happened.
        case TRACK_OPTIONS_GROUP_RESET_POSITION:
            if ((audioService != null) && (playlist != null)) {
                boolean success = false;
                boolean isPlaying = playlist.isEquivalent(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaying && playlist.isCurrentIndex(index);
                if (isCurrentTrack) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                    }
                    success = true;
                } else if (cacheService != null) {
                    cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                    success = true;
                }

                if (success) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Checks, in order, that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has a phone. The first
     * failed check shows its toast and stops the method. Otherwise SetRingtoneService receives the
     * item, the list's folder and the sound type.
     */
    private void setItemAsSound(int trackIndex, final int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if ((!hasPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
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
     * Only the three RingtoneManager types have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596290_activity_title);
    }
    
    /**
     * For an expandable list the manager's last status decides: EXPANDED expands again, SAVED
     * reloads the file if it is under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio596290_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the list position on every pause, so refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        activityPaused = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the same keys that onCreate reads back. The scroll offset is stored only while the
     * info dialog shows and has a scroll view; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Binds both services and registers the three local receivers, then refreshes the controls.
     * Binding is asynchronous, so onServiceConnected refreshes them again when the service
     * arrives. The null checks keep a receiver from being registered twice, and bindRequested
     * keeps a bind already started by playTrackAt from being repeated.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        streamType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev905094.app1036326.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036326.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev905094.app1036326.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev905094.app1036326.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev905094.app1036326.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev905094.app1036326.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036326.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev905094.app1036326.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev905094.app1036326.Audio596290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }        

        refreshPlaybackUi();
    }

    /**
     * Looks the seek bar up again on each call. When the service does not hold this list, every
     * control is reset to the no-track state and the list is redrawn. Otherwise, once the track is
     * prepared, the bar's maximum becomes the duration, and the title is taken from the service
     * only if no title or the placeholder is shown. The times are then set, with -1 showing
     * "0:00", and the one-second updater starts while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                String timeString;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeString = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);

                int duration = audioService.getDuration();
                String totalString;
                if (duration != -1) {
                    totalString = TimeFormatter.format(duration);
                } else {
                    totalString = "0:00";
                }
                setTotalTimeText(totalString);
                
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            
            // A user drag seeks the service only while the service holds this list; the
            // elapsed-time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
                @Override           
                public void	onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean isPlaying = isPlayingThisPlaylist(); 
                        if (isPlaying) {
                            audioService.seekTo(progress);
                        }
                        String positionText = TimeFormatter.format(progress);
                        setCurrentTimeText(positionText);
                    }
                }           
                @Override           
                public void	onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do                
                }           
                @Override
                public void	onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }
            });
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }
    
    /**
     * Resets the bar and the elapsed time to zero, leaving the total time and the bar's maximum as
     * they are.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    
    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync, unbinds
     * both services and unregisters every receiver. The cached title view and seek bar are
     * dropped, so they are looked up again after the next start, and progressUpdater stops at its
     * next run.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio596290_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshSpinner();
    }

    
    /**
     * Cancels any running info lookup and drops the item and service references before the base
     * class finishes.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * statusText is set even when no view exists, so the saved state and the title checks still
     * see the text.
     */
    private void setTrackTitleText(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }
    
    /**
     * The request code is the sound code chosen in requestStoragePermission; a grant sets that
     * sound for the stored index, and an empty result array means the prompt was cancelled. The
     * pending request is cleared for every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
    
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
    
            case PERMISSION_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Share is forced into the action bar when enabled. The refresh item stays only while
     * refreshNeeded is set, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * With the refresh item present, a progress bar becomes its action view and nothing more is
     * pending. Without the item, refreshSpinning is set so onCreateOptionsMenu can apply the
     * spinner later. For example, onCreate calls this before the menu exists, the flag becomes
     * true, and building the menu calls it again, which shows the spinner and clears the flag.
     */
    private void showRefreshSpinner() {
        boolean isSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            isSpinning = false;
        }
        refreshSpinning = isSpinning;
    }
    
    /**
     * Restores the refresh item's normal look and clears the pending flag.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }
    
    /**
     * Share prefers the prepared service's now-playing text, skipping the placeholder and adding
     * the uri of a remote current item; next it tries the list's current item, and last the brand
     * fallback. Refresh stores the scroll position and expands the list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.share:
            String shareHtml = "";
            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    shareHtml = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if ((item1 != null) && item1.isRemote()) {
                    if (shareHtml.length() > 0) {
                        shareHtml += " ";
                    }
                    shareHtml += item1.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem item2 = playlist.getCurrentItem();
                shareHtml = buildNowPlayingText(item2);
            }
            if (shareHtml.length() == 0) {
                shareHtml = getString(R.string.listening_to, Utilities.getBrandName(this, brandLabel)); 
            }
            
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, shareHtml);
            startActivity(i);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
            
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // The shuffle choices also pass to super and return its result.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = super.onOptionsItemSelected(item);
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = super.onOptionsItemSelected(item);
            break;
            
        // The repeat choices are handled here only when a list exists; otherwise super decides.
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = super.onOptionsItemSelected(item);
            }
            break;
            
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();

            String action = getEventAction();
            String label = getActivityTitleForAnalytics();
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    
    /**
     * Checks the submenu entry that matches each saved mode; any repeat mode other than ALL_TRACKS
     * or ONE_TRACK checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                int checkItemId;
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                checkItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(checkItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int checkItemId;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                case ALL_TRACKS:
                    checkItemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    checkItemId = R.id.repeat_mode_single;
                    break;
                default:
                    checkItemId = R.id.repeat_mode_off;
                    break;
                }
                
                MenuItem item = submenu.findItem(checkItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * For the info dialog, the title falls back to track_has_no_title. Each of the artist, album,
     * year, stream and description groups shows its heading, rule and text only when its text is
     * non-empty, and otherwise hides all three. The scroll offset is restored only when a
     * description is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_ID_TRACK_INFO:
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_ID_GETTING_TRACK_INFO: {
            // Starts the info lookup for pendingItem. Live streams are queried remotely only when
            // isNewMetadata returns true, and otherwise show empty info. Assets and local files
            // are read by their own tasks. Every path reports through its track-info callbacks.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask.DownloadCallback remoteCallback = new Audio596290_StreamInfoCallback(this, item);

                        RemoteInfoTask remoteTask = new RemoteInfoTask(remoteCallback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.none());
                    return;
                }
                pendingItem = item;
                InfoCallback callback = new Audio596290_TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String path;
                        // The asset path joins the list's folder and the uri: folder F and uri
                        // a.mp3 give F/a.mp3. A null or empty folder uses the uri alone, and with
                        // no list PLAYLIST_KEY serves as the folder.
                        String folder = (playlist != null) ? playlist.folder : PLAYLIST_KEY;
                        if ((folder != null) && !"".equals(folder)) {
                            path = folder + "/" + uri;
                        } else {
                            path = uri;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio596290_ShowItemInfo(this, item));
                        }
                        return;
                    }
                }
                LocalInfoTask localTask = new LocalInfoTask(callback);
                pendingTask = localTask;
                localTask.execute(new String[] { item.uri });
                return;
            }
            // With no item to look up, the progress dialog is removed on the next main-loop turn
            // and a toast says so.
            if (handler != null) {
                handler.post(new Audio596290_ShowInfoError(this));
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Each id's dialog is built once and reused until removeDialog, so the progress dialog is
     * removed after each lookup and built afresh next time, and onPrepareDialog starts a new
     * lookup for it. The info dialog's OK button and a cancel both clear showingTrackInfo, and
     * cancelling the progress dialog stops the running lookup. Unknown ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_ID_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                       .setTitle(R.string.audio_context_menu_track_info)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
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
            break;
        case DIALOG_ID_GETTING_TRACK_INFO:
            ProgressDialog pDialog = new ProgressDialog(this); 
            pDialog.setMessage(getString(R.string.getting_track_info)); 
            pDialog.setIndeterminate(true); 
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = pDialog; 
            break;
        }    

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }        
        return dialog;
    }

    /**
     * Moves the list's cursor first, then reads the item from the adapter. Without an item or a
     * service it stops there, with only the cursor moved. Otherwise the service gets this list,
     * the play intent starts the index, and the cached title view is dropped. A bound service then
     * has the controls refreshed at once, while an unbound one is bound with the same intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }
        
        if ((item == null) || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        trackTitleView = null;            

        boolean startProgress = false;
        if (serviceBound) {
            startProgress = true;
        } else {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (startProgress) {
            refreshPlaybackUi();
        }
    }
    
    /**
     * Stopping needs both the blinker and the time view; the time is left visible afterwards.
     */
    private void stopStatusBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Supplies the layout holding the music_controls stub, the recycler and the ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the theme helper reports the "material" theme family.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeFamily(this, "material");        
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * When the service holds a different list instance that is not equivalent to the new list, the
     * method returns and leaves the service untouched. For an equivalent list, the service's
     * current track is located in the new list: the service list's index is kept if it still
     * points at the service's current item, otherwise indexOf and then indexOfUri search for that
     * item. For example, if index 3 holds another item while the current item sits at 5 in the new
     * list, the cursor becomes 5. The player state is copied as well.
     */
    private void mergeCurrentPlaylist(Playlist playlist) {
        if ((audioService == null) || (playlist == null)) {
            return;
        }
        
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            boolean isNewPlaylist = !servicePlaylist.isSameAs(this.playlist);
            if (isNewPlaylist) {
                if (!servicePlaylist.isEquivalent(playlist)) {
                    return;
                }
                
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            } 
            playlist.playerState = audioService.getPlaybackState();
        }
        // A service with no list also reaches this point and simply receives the new list.
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
    }

}
