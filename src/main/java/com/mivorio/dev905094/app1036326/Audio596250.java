/*
 * Shows one playlist of audio tracks with play, pause, seek, previous/next, shuffle and repeat
 * controls, and hands playback to a bound AudioService and offline copies to a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or loaded and
 * expanded by the Audio596250_PlaylistManager service. That service answers with local broadcasts
 * to PlaylistManagerReceiver, which swaps in the new playlist and reconciles it with the one the
 * AudioService holds. Both services are bound and the three receivers registered in onStart, then
 * released in onStop. Shuffle and repeat modes are stored in shared preferences and read back from
 * there. A long press on a track opens per-track actions that run through permission prompts, info
 * dialogs or cache requests, while CacheSyncTask brings cache states in line with the files and
 * the player.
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
import android.content.res.Resources;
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

public class Audio596250 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme belongs to the
     * material family.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Holds the track rows; its adapter is always cast to PlaylistAdapter wherever items are read
     * or the playlist is swapped.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate fills it from Utilities.getBrandLabel; the share actions use it for
     * the fallback text when no track text exists.
     */
    int brandLabel = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources must be expanded by the playlist manager; it picks the loading
     * path in onCreate, triggers saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The list this screen shows. PlaylistManagerReceiver replaces it, and playerConnection
     * replaces it with the service's own object when the two are equivalent.
     */
    private Playlist playlist;
    private int toolbarSwatchColor;
    /**
     * Pending set-as-sound request kept across the rationale dialog, the system settings screen
     * and the permission prompt. -1 means none; 1, 2 and 3 stand for ringtone, notification and
     * alarm.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index that goes with permissionRequestCode; both are reset together to -1 whenever
     * a request ends or is abandoned.
     */
    private int permissionItemIndex = -1;
    /**
     * Looked up lazily and cached; updatePlayPauseButtons shows exactly one of playButton and
     * pauseButton.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in onStart; the intents this class builds still pass
     * player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Only non-null while the options menu keeps its refresh item, so showRefreshProgress can't
     * attach a spinner before onCreateOptionsMenu has run.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null; onCreateOptionsMenu shows
     * the spinner once the item exists, and the flag is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * One reused Toast, so a fresh message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, skip buttons and time texts; applyToolbarColors overwrites both
     * colours from the toolbar theme.
     */
    private int defaultIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their resting state; applyToolbarColors
     * derives it with ThemeUtils.getInactiveColor.
     */
    private int activeIconColor = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart doesn't bind a second time before the
     * connection callback arrives; onStop clears it with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These flags start true and gate both which context menu entries are built and whether a
     * chosen entry acts.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Obtained in onCreate; all three receivers are registered through it, so they only see
     * broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when its field is null and
     * unregistered and nulled in onStop, which keeps registrations one-to-one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from cacheConnection's onServiceConnected until onStop unbinds or the cache service
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * Cached view lookups; titleView is nulled in onStop and in playTrackAt so the next
     * updatePlayerUi looks it up again and rewrites the title.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Flipped by progressBlinker on each tick to flash the current time while playback is paused.
     */
    private boolean progressVisible = false;
    private SeekBar seekBar;
    /**
     * Created with the activity, so posted work runs on the UI thread; showTrackInfo and the track
     * info fetch use it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Last text sent to the title view, kept even when the view is missing so it can be saved and
     * compared against the no_track string.
     */
    private String statusText;

    /**
     * True while the track info dialog is open; saved so the dialog content can be rebuilt after
     * recreation, and cleared by the dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info description; captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Field values rendered by onPrepareDialog for the track info dialog; each optional row is
     * hidden when its value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null it is saved, and onCreate treats the
     * track info as still pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    private AudioCacheApi cacheApi;
    /**
     * Uri for which remote metadata is not fetched again; isNewHtml compares against it. It is
     * volatile, so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * When true and the service is idle, the first track starts once both playlist and service are
     * ready; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the framework asks for a retained instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * refreshPlaylistView or by playerConnection, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Request code of the system write-settings screen; onActivityResult handles only this code
     * itself.
     */
    private static final int PERMISSION_WRITE_SETTINGS_RESULT = 50;
    /**
     * Context menu group ids that pick the action; the item id carries the track index. Groups 11
     * to 19 are written as literals in the menu code.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Playlist file name shared by the load, save and expand requests sent to the playlist
     * manager.
     */
    private static final String AUDIO_PLAYLIST_FILE = "Audio596250_playlist.json";

    /**
     * Builds the text passed to the listening_to string. For example, title "A", artist "B" and
     * year "2" give "A (B, 2)". Missing parts are left out along with their commas. A remote item
     * also gets its uri appended after a space. With no title, the uri alone is used. With no
     * detail at all, as for a null item, the text is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackDetails = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackDetails = itemTitle + " (";
                    if (hasArtist) {
                        trackDetails = trackDetails + trackArtist;
                        if (hasAlbum) {
                            trackDetails = trackDetails + ", " + trackAlbum;
                            if (hasYear) {
                                trackDetails = trackDetails + ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackDetails = trackDetails + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackDetails = trackDetails + trackAlbum;
                        if (hasYear) {
                            trackDetails = trackDetails + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackDetails = trackDetails + trackYear;
                    }
                    trackDetails = trackDetails + ")";
                } else {
                    trackDetails = itemTitle;
                }
                if (item.isRemote()) {
                    if (trackDetails.length() > 0) {
                        trackDetails = trackDetails + " ";
                    }
                    trackDetails = trackDetails + item.uri;
                }
            } else {
                String streamTitle = item.uri;
                if (streamTitle != null && streamTitle.length() > 0) {
                    trackDetails = item.uri;
                }
            }
        }
        return (trackDetails.length() > 0) ? getString(R.string.listening_to, trackDetails) : "";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Second step of the set-as-sound flow, after write-settings is allowed. It stores the
     * request, then either asks for storage permission or acts at once. With permission already
     * granted, code 2 and index 4 go straight to setRingtoneOrSound(4, TYPE_NOTIFICATION).
     * Otherwise onRequestPermissionsResult gets the request code and reads the index back from
     * permissionItemIndex.
     */
    private void setAsSoundWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, a confirm dialog explains the need first. OK requests
            // the permission with the stored code, while Cancel or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio596250.this, permissions, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The request code doubles as the action code, so onRequestPermissionsResult can
                // tell ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Codes outside 1 to 3 do nothing here but still clear the pending request below.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here keeps a later onActivityResult from replaying a request that already
            // ran.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * accepted age through. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.LOAD", null, this, Audio596250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeFamily(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596250_activity_title);
    }

    /**
     * Stores the fetched info and opens the info dialog. The fetch state is cleared at once, and
     * the dialog work is posted to uiHandler so it runs on the UI thread whoever calls this.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            final AudioItem finalItem = item;
            final StreamInfo finalInfo = info;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded rather than dismissed, so a later
                    // showDialog builds a fresh one and starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // StreamInfo.none() is compared by identity as the marker for no metadata.
                    // With real metadata, a non-empty stream title is added below the item title
                    // after a blank line.
                    if (finalInfo != null && finalInfo != StreamInfo.none())
                    {
                        String eol = System.getProperty("line.separator");
                        if (finalInfo.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = finalItem.title + eol + eol + finalInfo.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = finalItem.title;
                        }
                        // Status 0 reads as offline and any other value as online. The five lines
                        // are joined with the platform line separator into one block for the
                        // shoutcast row.
                        shoutcast = getString((finalInfo.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + eol +
                                getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, finalInfo.bitrate)
                        ;
                    }
                    else
                    {
                        trackInfoTitle = finalItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream items have no tag fields, so these are emptied and onPrepareDialog
                    // hides the artist, album and year rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    // The steps of showTrackInfo that the track-info callbacks take in turn.
    static void clearTrackInfoTask(Audio596250 activity) {
        // Dropping the task reference keeps the progress dialog's cancel listener and onDestroy
        // from cancelling a fetch that already ended.
        activity.trackInfoTask = null;
    }

    static void clearTrackInfoItem(Audio596250 activity) {
        // With no item pending, onSaveInstanceState stops saving it and onCreate no longer treats
        // track info as pending.
        activity.gettingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio596250 activity) {
        // Zero makes onPrepareDialog scroll the description back to the top.
        activity.trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle indicator for the mode. SEQUENTIAL resets the icon and uses
     * activeIconColor, while SHUFFLE keeps the current drawable and uses defaultIconColor. Nothing
     * happens when the layout has no indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button;
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) { return; }

        int tint;

        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = activeIconColor;
                break;
            case SHUFFLE:
                tint = defaultIconColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, refreshes the icon,
     * stores the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when it doesn't already have our order, so a
                // list matching ours isn't shuffled a second time.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away,
                // for example in onPrepareOptionsMenu.
                editor.putString("PLAYLIST_MODE", shuffleMode.name())
                        .commit();
            }
        }
        // The options menu passes null here, so changes made from the menu show no toast while the
        // indicator taps do.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks drawable and tint for the repeat indicator. OFF gets the plain icon with
     * activeIconColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both ending
     * with defaultIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView modeIndicator;
        modeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (modeIndicator == null) { return; }

        int tint;
        switch (repeatMode) {
            case OFF:
                modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = activeIconColor;
                break;
            case ONE_TRACK:
                tint = defaultIconColor;
                modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                tint = defaultIconColor;
                modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                break;
            default:
                modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        modeIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sends the repeat mode to the service first, then to this playlist, then updates the icon,
     * stores it under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name())
                        .commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons, so each caller switches on which; cancelListener covers
     * back-press and outside-touch dismissals.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows pause only when the service reports playing and holds an equivalent playlist; in every
     * other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = isPlaying && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri unless it equals lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the set-as-sound flow when the app may not modify system settings. OK opens
     * the system screen for this package, and onActivityResult then resumes with the stored code
     * and index. Cancel or dismissing drops the request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev905094.app1036326"));
                            startActivityForResult(settingsIntent, PERMISSION_WRITE_SETTINGS_RESULT);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            });
    }

    /**
     * Null or empty messages are ignored; otherwise the single toast is created on first use and
     * its text replaced.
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
     * A background of -1 means no swatch colour; otherwise the controls bar takes it. The text
     * colour goes on to applyToolbarColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Picks the two icon tints and paints the controls. A text colour of -1, as onCreate passes,
     * is taken from the toolbar theme, and if that theme can't be resolved defaultIconColor keeps
     * its value. activeIconColor starts equal to defaultIconColor and becomes the theme's inactive
     * variant when the theme resolves. The play, pause and skip buttons, the title and both times
     * take defaultIconColor; the shuffle and repeat indicators take activeIconColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
                defaultIconColor = textColor;
            }
        } else {
            defaultIconColor = textColor;
        }
        activeIconColor = defaultIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, themeId), defaultIconColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Last step of the set-as-sound flow. It checks, in order, mounted external storage, a valid
     * playlist index, a non-live item and telephony for ringtones, and each failed check ends with
     * a long toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type,
     * and reports back by local broadcast.
     */
    private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
                )
                    .show();
        }
        else {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which falls to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                            )
                                .show();
                        return;
                    }
                    // Only the ringtone needs a phone radio; notification and alarm sounds pass
                    // this check on any device.
                    if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            )
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev905094.app1036326.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev905094.app1036326.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev905094.app1036326.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Only the write-settings screen's result is handled here. If writing is now allowed and a
     * request is pending, the flow continues with the storage permission step; otherwise the
     * pending request is dropped. Every result still goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
                    setAsSoundWithPermission(permissionRequestCode, permissionItemIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the view up once and caches it; a layout without the view makes this a no-op.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Routes control taps by view id. Play, pause and stop always go to the service as start
     * intents. Previous and next go to the service only while it holds this playlist; otherwise
     * they just move the local cursor and redraw the list. The two indicators change shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist and a fresh error count before the play intent,
                // so it plays from our list.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is told to play track 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            // When the service is on another playlist, only the highlighted track changes and
            // nothing starts playing.
            if (isServicePlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            return;
        } else if (id == R.id.next) {
            if (isServicePlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles through three steps: OFF becomes ONE_TRACK, ONE_TRACK becomes
            // ALL_TRACKS and ALL_TRACKS becomes OFF, each with its own toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Starts playback of one track. The playlist cursor moves first, and the item is read through
     * the adapter, so itemIndex is an adapter position. Without a service nothing plays but the
     * cursor has still moved.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter)adapter).getItem(itemIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                // Auto-resume is turned off so the service plays the chosen track instead of
                // resuming an earlier state.
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Nulling titleView makes updatePlayerUi look the view up again and overwrite the
                // title with the service's now-playing text.
                titleView = null;
                // If the service isn't bound yet, the same play intent is used to bind it, and
                // onServiceConnected refreshes the UI later.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Builds the lowercase string audio_event; callers use none of its return values.
     */
    private static String getAnalyticsEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException. Callers only pass the three constants.
     */
    private String getSetTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Carries out the context menu entries built by onCreateTrackContextMenu. The return value is
     * true for every listed group even when a guard stops the action, and only unknown groups
     * reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The item id carries the playlist index, and -1 means the item isn't a track entry. Group
        // ids pick the action.
        switch (item.getGroupId()) {
            // Each sound type first checks whether system settings are writable: if so it goes
            // straight to the storage permission step, and if not it sends the user to the
            // settings screen first. The codes 1, 2 and 3 are the ones setAsSoundWithPermission
            // and onRequestPermissionsResult switch on.
            case MENU_GROUP_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsAndSet(1, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsAndSet(2, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsAndSet(3, index);
                    }
                }
                break;
            // Shares the tapped track's text as plain text, falling back to the brand text when
            // buildNowPlayingText returns empty.
            case MENU_GROUP_SHARE:
                if (canShare)
                {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, Utilities.getBrandName(this, brandLabel));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Only marks the item as pending and opens the progress dialog; the fetch itself
            // starts in onPrepareDialog.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and play. A play intent for AudioService is wrapped in a PendingIntent
            // together with a playlist load intent, and the cache service fires it when the
            // download finishes. The bound cache service is called directly, otherwise a DOWNLOAD
            // intent carries the same data.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, so the system
                        // doesn't merge it with an earlier PendingIntent for an equal intent.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent loadIntent = null;
                        PendingIntent playIntent;
                        Playlist playlistToPlay = playlist;
                        String name = audioItem.title;
                        Intent playServiceIntent = new Intent("com.mivorio.dev905094.app1036326.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("com.mivorio.dev905094.app1036326.extra.TRACK_INDEX", index);
                        playServiceIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            playServiceIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        // The manager prefix and load intent go along because the activity may be
                        // gone when the download finishes.
                        playServiceIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYLIST_MANAGER_PREFIX", Audio596250_PlaylistManager.getPrefsName());
                        if (name != null && !name.isEmpty())
                        {
                            playServiceIntent.putExtra("com.mivorio.dev905094.app1036326.extra.TITLE", name);
                        }
                        Intent intent = Audio596250_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILE);
                        loadIntent = PendingIntent.getService(this, IdGenerator.nextId(), intent, 0);
                        playServiceIntent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            handled = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Download only; live streams and items that aren't downloadable are skipped silently.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev905094.app1036326.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Group 15 is offered when the current track is paused and 14 otherwise; both simply
            // play the track.
            case 14:
            case 15:
                playTrackAt(index);
                handled = true;
                break;
            // Pause and stop only act when the index is the service's current track in an
            // equivalent playlist.
            case 16:
                if ((audioService != null) && (playlist != null) && playlist.isEquivalent(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isEquivalent(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind. For the track the service is on it seeks to 0 and resets the stored
            // position; for any other track it only resets the stored position, which needs the
            // cache service. The list redraws whenever something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean updateList = false;
                    if (playlist.isEquivalent(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or with a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev905094.app1036326.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (handled) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the long-press menu for one track. Every item id is the track index, so
     * onContextItemSelected knows which track was pressed. Ringtone needs telephony, and track
     * info needs a readable item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // The offline entries follow the track's cache entry: download while it has no file,
            // cancel while it downloads, and the player entries once the file is cached.
            if ((item != null) && (audioCacheService != null)) {
                // A track missing from the cache counts as an empty entry, so it falls to the
                // download branch when it can be downloaded.
                CacheItem cacheItem = audioCacheService.isInCache(item.uri) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                if ((cacheItem.status == CacheItem.CacheState.QUEUED) || (cacheItem.status == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.complete) {
                    // current means the service holds an equivalent playlist and this index is its
                    // current track, so audioService is known to be non-null below.
                    boolean current = isServicePlayingThisPlaylist() && playlist.isCurrentIndex(index);
                    if (current && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    } else {
                        menu.add((current && audioService.isPaused()) ? 15 : 14, index, 0, R.string.audio_context_menu_play);
                    }
                    if (current) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                } else if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Inflates the options menu. Share is forced onto the action bar, refresh is removed unless
     * needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the base class's delayed ad load, a content ad is loaded into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Handles the options menu. For share, a prepared service supplies the text, with the uri
     * added for remote items; otherwise the current playlist item does, and the brand text is the
     * last fallback. Items left unhandled, including both shuffle entries, go on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The service's no_track text is treated as nothing to share.
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, Utilities.getBrandName(this, brandLabel));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries act only with a playlist; without one they fall through to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            // handled stays false, so after the mode changes super also gets the item and its
            // result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Nothing extra is restored here; onCreate reads the saved state itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Wires the controls, sets up the list, restores saved state and then gets the playlist. It is
     * either built from resources at once or requested from the playlist manager, whose answer
     * arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596250_activity_title);

        // Make sure music controls (inflated from layout file) are actually inflated
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout root instead of taking
            // the stub's id.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list is used without a null check here and in several handlers, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandLabel == -1) {
            brandLabel = Utilities.getBrandLabel(this);
        }

        Intent intent;
        boolean trackInfoPending = false;
        // An item still being fetched counts as pending track info, even if the info dialog itself
        // wasn't showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title goes back into the title view straight away, before the service
            // connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager isn't already loading, an expandable playlist is loaded from its file and
        // any other is built from the resource arrays on the spot. If a load is running, only the
        // flags are recomputed on a fresh start, and the spinner shows while an expansion runs.
        if (!Audio596250_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596250_track_types, R.array.Audio596250_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start with no track info pending accepts a saved file up to one day old;
                // with track info pending the maximum age is 0.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio596250/playlist_1036326_905094_596250";
                builder = builder.fromResources(this, R.array.Audio596250_track_files, R.array.Audio596250_track_titles, R.array.Audio596250_track_descriptions, R.array.Audio596250_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                // A playlist built from resources is shown at once; nothing comes back by
                // broadcast for it.
                refreshPlaylistView();
            }
        }

        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596250_track_types, R.array.Audio596250_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio596250_PlaylistManager.isExpanding(this)) {

                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist and save it
     * afterwards. The template playlist is handed over through the manager's static slot before
     * the service starts. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596250_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio596250/playlist_1036326_905094_596250";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio596250_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596250_track_files);
        expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596250_track_titles);
        expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596250_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596250_track_types);
        expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        expandIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Points the adapter at the current playlist, starts a cache sync and scrolls back to the
     * saved listIndex. Then it handles pending autoplay, which needs both playlist and service; if
     * either is missing, autoplay waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596250));
        }
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int listIndex;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        // The requested track plays only if the service is stopped, or paused on a different
        // playlist; it is consumed either way. For example, track 3 with the service paused on an
        // equivalent list doesn't play, and autoPlayTrack still becomes -1.
        if (autoPlayTrack >= 0) {
            boolean equivalent = playlist.isEquivalent(audioService.getPlaylist());
            if (audioService.isStopped() || ((audioService.isPaused()) && !equivalent)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (pendingAutoPlay) {
                boolean equivalent = playlist.isEquivalent(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !equivalent)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }
        }
        pendingAutoPlay = false;
    }

    /**
     * Replaces any running sync with a new task and gives it this activity before execute, since
     * the task reads the activity's fields in the background.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Named preference file for shuffle and repeat modes, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev905094.app1036326.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF; valueOf throws for a stored name that isn't
     * a RepeatMode. The playlist, the service and OFF are used in that order only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible,
     * together with the player state and current track.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True whenever the service holds a playlist equivalent to ours, whether it is playing, paused
     * or stopped.
     */
    private boolean isServicePlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isEquivalent(audioService.getPlaylist());
    }

    /**
     * Before Android M, apps may write system settings without asking, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Receives the storage permission answer. The request code picks the sound type, and the index
     * comes from permissionItemIndex. A denial or an empty result array does nothing. The pending
     * request is cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int activePhoneType = tm.getPhoneType();
            result = activePhoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Puts a progress bar in the refresh item; without the item, the request waits in
     * progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            pending = false;
        }
        progressStartPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. While the service holds
     * this playlist, the bar is enabled and, when prepared, sized to the duration. Otherwise
     * everything resets to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if ((audioService != null) && isServicePlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service text replaces the title only when the view was dropped, nothing was
                // shown yet or it shows no_track, so an error message already shown stays.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                final int currentMillis = audioService.getCurrentPosition();
                // A position of -1 shows as 0:00 with the bar at the start.
                if (currentMillis != -1) {
                    seekBar.setProgress(currentMillis);
                    String currentTimeString = TimeFormatter.format(currentMillis);
                    setCurrentTimeText(currentTimeString);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int totalMillis = audioService.getDuration();
                setTotalTimeText(totalMillis != -1 ? TimeFormatter.format(totalMillis) : "0:00");
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater takes over the once-a-second updates.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service holds this playlist; the
                    // time text follows the thumb either way.
                    if (fromUser && (audioService != null)) {
                        if (isServicePlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeText = TimeFormatter.format(progress);
                        setCurrentTimeText(timeText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();
            // Reset the recycler appearance if necessary
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static slot, then asks the manager to write it
     * to the playlist file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.action.SAVE", null, this, Audio596250_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        Audio596250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Carries the service's position and state over to a freshly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is a different object, it must be equivalent to the new
                // one, otherwise the service is left alone. The service's index is kept if it
                // still points at the service's current item. Otherwise that item is looked up in
                // the new list, first as an item and then by uri.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isEquivalent(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a playlist, its playback state is copied onto the new
                // one before the new one goes to the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the parent activity class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        int id = R.array.activity_000_classes;
        Resources res = getResources();
        String[] result = res.getStringArray(id);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player and cache services and registers the three receivers, each only if not
     * already done. updatePlayerUi runs at the end, usually before the service connects, so it
     * shows the no-track state until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev905094.app1036326.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev905094.app1036326.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev905094.app1036326.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev905094.app1036326.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev905094.app1036326.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev905094.app1036326.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev905094.app1036326.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev905094.app1036326.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev905094.app1036326.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters the receivers. Dropping titleView and seekBar makes
     * the next updatePlayerUi look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio596250_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            this.unbindService(this.playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) return;
            if ("com.mivorio.dev905094.app1036326.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.STATE");
                intent.getIntExtra("com.mivorio.dev905094.app1036326.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlayState name.
                AudioService.PlayState playbackState = AudioService.PlayState.valueOf(playbackStateString);
                switch (playbackState)
                {
                    // Playing refreshes the whole player UI and stops the blink; Paused starts
                    // blinking the current time.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped empties the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // The list redraws after every state change so rows can show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev905094.app1036326.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newValue = intent.getIntExtra("com.mivorio.dev905094.app1036326.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newValue);
                    String positionText = TimeFormatter.format(newValue);
                    setCurrentTimeText(positionText);
                }
            } else if ("com.mivorio.dev905094.app1036326.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A real text is blanked while the service is stopped
                // and the title shows something other than no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayState playbackState = audioService.getPlaybackState();
                    if ((playbackState == AudioService.PlayState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev905094.app1036326.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev905094.app1036326.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev905094.app1036326.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev905094.app1036326.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev905094.app1036326.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist manager's answers. LOADED and EXPANDED swap in the manager's playlist,
     * reapply the stored modes, reconcile with the service and redraw. NOT_LOADED falls back to
     * expanding, and only an ERROR_EXPANDING error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistServiceMatchesOurs = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist updatedPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: the service has no playlist or one equivalent to the
                // old list, so it should follow us to the new one.
                playlistServiceMatchesOurs = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isEquivalent(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                updatedPlaylist = Audio596250_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved again right away; an expanded one is already
                    // saved by the manager because of SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playlistServiceMatchesOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    // If the service is paused on this list, the current time starts blinking as
                    // it does after a Paused broadcast.
                    if ((audioService != null) && isServicePlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlayState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistServiceMatchesOurs = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isEquivalent(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                updatedPlaylist = Audio596250_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistServiceMatchesOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev905094.app1036326.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that isn't a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back to an expandable playlist resets the ads and reloads according to the manager's
     * stored status: EXPANDED expands again and SAVED loads a file up to a day old. Any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio596250_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the track info state and the flags onCreate reads. The scroll position is saved only
     * while the dialog shows and has a scroll view; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Starts the info fetch each time the progress dialog is shown, and fills the info dialog from
     * the stored fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            default:
                break;
            // Live streams fetch remote metadata unless the uri matches the last known bad one.
            // Assets are opened from the playlist folder. Other files are read locally. Each path
            // ends by closing this dialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem getInfoItem = gettingTrackInfoItem;
                if (getInfoItem != null) {
                    if (getInfoItem.trackType.isLiveStream()) {
                        if (isNewHtml(getInfoItem.uri)) {
                            gettingTrackInfoItem = getInfoItem;
                            // The stream callback later hands the result to showTrackInfo, which
                            // closes the progress dialog.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio596250_StreamInfoCallback(this, getInfoItem));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(getInfoItem.uri);
                        } else {
                            StreamInfo info = StreamInfo.none();
                            showTrackInfo(getInfoItem, info);
                            return;
                        }
                    } else {
                        gettingTrackInfoItem = getInfoItem;
                        InfoCallback listener = new Audio596250_TrackInfoCallback(this, getInfoItem);
                        boolean isAsset = getInfoItem.isAsset();
                        if (isAsset) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = getInfoItem.uri;
                                // Asset paths are relative to the playlist folder, with the
                                // built-in folder as the fallback when there is no playlist.
                                // Folder Audio596250/playlist_1036326_905094_596250 and uri a.mp3
                                // give Audio596250/playlist_1036326_905094_596250/a.mp3.
                                String folder = (playlist != null) ? playlist.folder : "Audio596250/playlist_1036326_905094_596250";
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio596250_ShowItemInfo(this, getInfoItem));
                                }
                            }
                        } else {
                            LocalInfoTask localTask = new LocalInfoTask(listener);
                            trackInfoTask = localTask;
                            localTask.execute(getInfoItem.uri);
                        }
                    }
                } else {
                    // With no item pending, as after a restore that lost it, the progress dialog
                    // is closed with a toast.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio596250_ShowInfoError(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // The title row always shows, using track_has_no_title when empty. Each other row
                // shows its heading, divider and text only when its value is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    String value;
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            value = trackInfoTitle;
                        } else {
                            value = getString(R.string.track_has_no_title);
                        }
                        textView.setText(value);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text; scrolling at once would hit a view with no height yet.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Creates the two managed dialogs. Cancelling the progress dialog cancels the fetch and
     * discards the dialog. The info dialog clears showingTrackInfo on OK or cancel, so it isn't
     * rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gtiDialog = new ProgressDialog(this);
                gtiDialog.setMessage(getString(R.string.getting_track_info));
                gtiDialog.setIndeterminate(true);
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
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState work
                // on it after the dialog is built.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu repeatModeSubMenu;
        MenuItem repeatModeItem;
        if (repeatModeMenu != null) {
            repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                repeatModeItem = repeatModeSubMenu.findItem(subMenuId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                }
                repeatModeItem = repeatModeSubMenu.findItem(subMenuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stops the blink only when both the blinker and the time view exist, and leaves the time
     * visible.
     */
    private void stopTitleBlink() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the bound service and reconciles playlists. An equivalent non-empty service list
     * replaces ours so both work on one object, while a missing or empty one is given ours.
     * Pending autoplay then runs, and the mode icons refresh.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                if (isServicePlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlayState.Paused)) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Only if not null and non-empty
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopting the service's object keeps its current index and state in this
                    // screen and its adapter.
                    if (playlist.isEquivalent(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }

                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay runs here without the idle check refreshPlaylistView makes, and clears
                // both requests.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Moves the seek bar and current time once a second and posts itself again only while the
     * service is playing, so the loop ends on pause, stop or a missing seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) { return; }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String currentTimeString = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(currentTimeString);
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Once bound, the cache service is told its current data file and to preload this screen's
     * cache file, then a cache sync starts so rows show cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio596250_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its last reference after a disconnect.
            cacheBound = false;
            cacheApi = null;
        }
    };


    /**
     * Walks the playlist in the background and makes each cache entry agree with the files and the
     * player. A complete entry whose file is gone, or whose files can't be accessed, becomes
     * incomplete, and a DOWNLOADED one becomes complete or NONE. With a service, queued downloads
     * restart when allowed, stale play states become STOPPED and the current track gets its live
     * state. It returns whether anything changed, and onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio596250 activity;
        @Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;
            // With no playlist or no cache service, nothing changes and the result is false.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            else {
                boolean allowAccess = ConnectivityChecker.canAccessFiles();
                boolean allowUpdate = ConnectivityChecker.canDownload();
                if (activity.audioService != null) {
                    boolean currentListMatches = activity.playlist.isEquivalent(activity.audioService.getPlaylist());
                    // AudioItem.none() stands in for the current item when the service is on
                    // another list; currentListMatches then blocks the current-track branch below
                    // anyway.
                    AudioItem currentItem = currentListMatches ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int numItems = activity.playlist.size();
                    for (int i = 0; !isCancelled() && (i < numItems); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        boolean itemMatches = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                if (!(allowAccess && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                if (allowAccess && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // cachedStatus comes from the entry read before the updates above, so
                            // a DOWNLOADED entry just set to NONE still counts as DOWNLOADED here.
                            CacheItem.CacheState cachedStatus = cacheItem.status;
                            if (allowUpdate && (cachedStatus == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cachedStatus == CacheItem.CacheState.PLAYING) || (cachedStatus == CacheItem.CacheState.STREAMING)) {
                                if (!currentListMatches || !itemMatches) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while it
                        // plays and PAUSED while paused; a stopped service changes nothing here.
                        if (currentListMatches && itemMatches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; play states are left as they
                    // are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; !isCancelled() && (i < itemCount); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) { continue; }
                        String uri = item.uri;
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                if (!(allowAccess && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                if (allowAccess && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task doesn't
            // touch the list.
            boolean updated = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick flips the current time between visible and invisible; it is started when playback
     * pauses and stopped through stopTitleBlink.
     */
    private TitleBlinker progressBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });
}
